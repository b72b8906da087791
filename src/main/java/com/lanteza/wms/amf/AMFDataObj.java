/*
 * AMF0 object holding named members; serializeMembers and deserializeMembers share one layout of
 * name and value pairs closed by an empty name and marker 9, which AMFDataMixedArray reuses.
 */
package com.lanteza.wms.amf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AMFDataObj extends AMFData
{
	/**
	 * Serialization follows first put order; putting an existing name replaces its value in place.
	 */
	private Map<String, AMFData> members = new LinkedHashMap<String, AMFData>();

	public int getType()
	{
		return 3;
	}

	public Set<String> getKeys()
	{
		return members.keySet();
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public void put(String name, AMFData value)
	{
		members.put(name, value);
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(getType());
		serializeMembers(out);
	}

	void serializeMembers(DataOutputStream out) throws IOException
	{
		for(Map.Entry<String, AMFData> member:members.entrySet())
		{
			writeString(out, member.getKey());
			member.getValue().serialize(out);
		}
		writeString(out, "");
		out.writeByte(9);
	}

	void deserializeMembers(DataInputStream in) throws IOException
	{
		for(String name = readString(in); name.length() > 0; name = readString(in))
			members.put(name, deserialize(in));
		// Consumes the end marker byte without checking its value.
		in.readUnsignedByte();
	}
}
