/*
 * Maps extensions to writer classes, starting with flv; keys match case-sensitively.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;

public class MediaWriters extends HashMap<String, Class<? extends IMediaWriter>>
{
	public MediaWriters()
	{
		put("flv", MediaWriterFLV.class);
	}
}
