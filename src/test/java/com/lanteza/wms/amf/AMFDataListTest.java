/*
 * Round-trips AMF0 values through AMFDataList. A message holding a number, a boolean, a string, a
 * null, an object and a mixed array must parse into six items of matching types. Serializing those
 * items one after another must give back the same bytes. A marker outside these six, or a message
 * cut short, must throw IOException.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class AMFDataListTest
{
	@Test
	public void readsAndWritesTheSixAMF0Types() throws Exception
	{
		// Each value starts with its marker: 0 with the 8-byte double 0x4030000000000000 (16.0), 1
		// with 1, 2 with length 2 and "hi", and 5 alone. Marker 3 has key "a" holding null, and
		// marker 8 has count 1 and key "b" holding false. Objects and arrays end with 0, 0, 9.
		byte[] data = {0, 0x40, 0x30, 0, 0, 0, 0, 0, 0, 1, 1, 2, 0, 2, 'h', 'i', 5,
			3, 0, 1, 'a', 5, 0, 0, 9,
			8, 0, 0, 0, 1, 0, 1, 'b', 1, 0, 0, 0, 9};
		AMFDataList list = new AMFDataList(data, 0, data.length);
		assertEquals(6, list.size());
		int[] types = {0, 1, 2, 5, 3, 8};
		for(int i = 0; i < types.length; i++)
			assertEquals(types[i], list.get(i).getType());
		assertEquals("16.0", list.getString(0));
		assertEquals("true", list.getString(1));
		assertEquals("hi", list.getString(2));
		assertEquals("[a]", ((AMFDataObj)list.get(4)).getKeys().toString());
		assertEquals(5, ((AMFDataObj)list.get(4)).get("a").getType());
		assertEquals("false", ((AMFDataMixedArray)list.get(5)).get("b").toString());

		ByteArrayOutputStream written = new ByteArrayOutputStream();
		for(int i = 0; i < list.size(); i++)
			list.get(i).serialize(new DataOutputStream(written));
		assertArrayEquals(data, written.toByteArray());
	}

	@Test
	public void anotherMarkerOrACutMessageThrows()
	{
		// Marker 10 is none of the six types above. The string declares 5 bytes but carries 1. The
		// object lacks its 0, 0, 9 end.
		for(byte[] data:new byte[][] {{10, 0, 0, 0, 0}, {2, 0, 5, 'h'}, {3, 0, 1, 'a', 5}})
		{
			try
			{
				new AMFDataList(data, 0, data.length);
				fail();
			}
			catch (IOException e)
			{
			}
		}
	}
}
