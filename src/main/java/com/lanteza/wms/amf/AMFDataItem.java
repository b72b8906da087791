/*
 * Wraps one AMF0 scalar and picks its marker from the Java type of the value it holds.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem(Object value)
	{
		this.value = value;
	}

	public int getType()
	{
		if (value == null)
			return 5;
		if (value instanceof Number)
			return 0;
		if (value instanceof Boolean)
			return 1;
		// Any other object, not only String, is written as a string through toString.
		return 2;
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(getType());
		// A null value writes the marker byte alone.
		if (value instanceof Number)
			out.writeDouble(((Number)value).doubleValue());
		else if (value instanceof Boolean)
			out.writeBoolean((Boolean)value);
		else if (value != null)
			writeString(out, value.toString());
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
