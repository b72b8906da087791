/*
 * Base of the AMF0 value types: each subclass writes itself after a type marker, while deserialize
 * reads a marker and builds the matching item, object or mixed array, recursing into members.
 */
package com.lanteza.wms.amf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class AMFData
{
	public abstract int getType();

	public abstract void serialize(DataOutputStream out) throws IOException;

	static AMFData deserialize(DataInputStream in) throws IOException
	{
		int type = in.readUnsignedByte();
		// Markers handled are 0 number, 1 boolean, 2 string, 3 object, 5 null and 8 mixed array;
		// any other marker throws IOException.
		switch(type)
		{
			case 0:
				return new AMFDataItem(in.readDouble());
			case 1:
				return new AMFDataItem(in.readBoolean());
			case 2:
				return new AMFDataItem(readString(in));
			case 3:
				AMFDataObj obj = new AMFDataObj();
				obj.deserializeMembers(in);
				return obj;
			case 5:
				return new AMFDataItem(null);
			case 8:
				// The mixed array's 4-byte count is read and ignored; members are read up to the
				// end marker instead.
				in.readInt();
				AMFDataMixedArray array = new AMFDataMixedArray();
				array.deserializeMembers(in);
				return array;
		}
		throw new IOException("AMF0 type not supported: " + type);
	}

	static String readString(DataInputStream in) throws IOException
	{
		// Strings carry an unsigned 16-bit byte length before their UTF-8 bytes.
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static void writeString(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
