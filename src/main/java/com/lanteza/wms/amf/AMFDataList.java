/*
 * Decodes AMF0 values packed back to back in one byte range, such as a script tag body, into an
 * indexed list.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AMFDataList
{
	private List<AMFData> values = new ArrayList<AMFData>();

	public AMFDataList(byte[] data, int offset, int length) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
		// Reads until the range is used up; a value cut off at the end throws EOFException.
		while (in.available() > 0)
			values.add(AMFData.deserialize(in));
	}

	public int size()
	{
		return values.size();
	}

	public AMFData get(int index)
	{
		return values.get(index);
	}

	public String getString(int index)
	{
		return values.get(index).toString();
	}
}
