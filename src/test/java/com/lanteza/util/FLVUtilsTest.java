/*
 * Checks FLVUtils' packet tests on hand-built bodies. A body that is too short, or has a different
 * first byte, is neither a codec config nor a video key frame. onMetaData is recognised only as a
 * complete leading AMF string.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

public class FLVUtilsTest
{
	@Test
	public void shortPacketsAndOtherCodecsAreNotConfigsOrKeyFrames()
	{
		// A lone first byte is too short to count. 0x2f, 0x12 and 0x27 each differ from 0xaf or
		// 0x17 in one nibble.
		assertFalse(FLVUtils.isAudioCodecConfig(ByteBuffer.wrap(new byte[] {(byte)0xaf})));
		assertFalse(FLVUtils.isAudioCodecConfig(ByteBuffer.wrap(new byte[] {0x2f, 0})));
		assertFalse(FLVUtils.isVideoCodecConfig(ByteBuffer.wrap(new byte[] {0x17})));
		assertFalse(FLVUtils.isVideoCodecConfig(ByteBuffer.wrap(new byte[] {0x12, 0})));
		assertFalse(FLVUtils.isVideoKeyFrame(ByteBuffer.allocate(0)));
		assertFalse(FLVUtils.isVideoKeyFrame(ByteBuffer.wrap(new byte[] {0x27})));
	}

	@Test
	public void onMetadataIsTheFirstValueAfterAnOptionalZeroByte()
	{
		// Each message is marker 2, then a two-byte length of 10, then the name. The first has a
		// leading zero byte and a trailing value. The third declares 10 characters but holds only
		// two.
		assertTrue(FLVUtils.isOnMetadata(new byte[] {0, 2, 0, 10, 'o', 'n', 'M', 'e', 't', 'a', 'D', 'a', 't', 'a', 5}));
		assertFalse(FLVUtils.isOnMetadata(new byte[] {2, 0, 10, 'o', 'n', 'T', 'e', 'x', 't', 'D', 'a', 't', 'a'}));
		assertFalse(FLVUtils.isOnMetadata(new byte[] {2, 0, 10, 'o', 'n'}));
		assertFalse(FLVUtils.isOnMetadata(new byte[0]));
	}
}
