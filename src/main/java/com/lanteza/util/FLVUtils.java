/*
 * Classifies FLV audio and video tag bodies and script payloads by their leading bytes, reading
 * from index 0 up to limit whatever the position.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class FLVUtils
{
	public static boolean isAudioCodecConfig(ByteBuffer buffer)
	{
		return buffer.limit() >= 2 && ((buffer.get(0) >> 4) & 0x0F) == 10 && buffer.get(1) == 0;
	}

	public static boolean isVideoCodecConfig(ByteBuffer buffer)
	{
		return buffer.limit() >= 2 && (buffer.get(0) & 0x0F) == 7 && buffer.get(1) == 0;
	}

	public static boolean isVideoKeyFrame(ByteBuffer buffer)
	{
		return buffer.limit() >= 1 && ((buffer.get(0) >> 4) & 0x0F) == 1;
	}

	public static boolean isOnMetadata(byte[] data)
	{
		int offset = (data.length > 0 && data[0] == 0) ? 1 : 0;
		// Skips one leading zero byte if present, then expects an AMF string marker, a 10-byte
		// length and the ASCII name onMetaData.
		return data.length >= offset + 13 && data[offset] == 2 && data[offset + 1] == 0 && data[offset + 2] == 10
			&& new String(data, offset + 3, 10, StandardCharsets.US_ASCII).equals("onMetaData");
	}
}
