/*
 * AMF0 mixed array: an object body written after marker 8 and a 4-byte count of its keys.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

public class AMFDataMixedArray extends AMFDataObj
{
	public int getType()
	{
		return 8;
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(getType());
		out.writeInt(getKeys().size());
		serializeMembers(out);
	}
}
