/*
 * Tests RecordReceiver through a RecordExample stream that writes to a file in a temporary folder.
 * Most tests set the stream's properties and call init and startPublishing. They then feed packets
 * of type 9 (video), 8 (audio) and 18 (data) with send or sendStream, call publish, and parse the
 * FLV file back. The tags helper turns each tag into hex text, with or without its timestamp, so
 * whole recordings compare as lists of strings. Properties are put before start, and the getters
 * checked after init show the receiver picked them up.
 */
package com.lanteza.wms.stream.record;

import static com.lanteza.example.RecordExample.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.example.RecordExample;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class RecordReceiverTest
{
	/**
	 * Each test gets a fresh folder, so the directory listing in
	 * versionFileKeepsTheOlderRecordings holds only that test's files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The file sits in the temporary root, or in a subfolder when the name has one, as in
	 * missing/live.flv.
	 */
	private RecordExample stream(String name)
	{
		return new RecordExample(new File(folder.getRoot(), name));
	}

	/**
	 * init runs before startPublishing. No packets are sent, so callers can feed their own
	 * sequence before publish.
	 */
	private RecordReceiver start(RecordExample stream)
	{
		RecordReceiver recorder = new RecordReceiver(stream);
		recorder.init();
		recorder.startPublishing();
		return recorder;
	}

	/**
	 * Records the packets of sendStream in one go. publish ends the recording, and only then is
	 * the file read.
	 */
	private RecordReceiver record(RecordExample stream)
	{
		RecordReceiver recorder = start(stream);
		sendStream(recorder);
		recorder.publish();
		return recorder;
	}

	/**
	 * Formats a tag as the time, a colon, then the body in two-digit lowercase hex: time 40 with
	 * body {0x17, 0x01} gives "40:1701".
	 */
	static String tag(long time, byte[] body)
	{
		StringBuilder text = new StringBuilder(time + ":");
		for(byte b:body)
			text.append(String.format("%02x", b));
		return text.toString();
	}

	// The tags of one type in the FLV file, as time:body or body
	static List<String> tags(File file, int type, boolean times) throws IOException
	{
		List<String> tags = new ArrayList<String>();
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try
		{
			// These 13 bytes are the 9-byte FLV header (signature, version 1, flags 5 for audio
			// and video, header size 9) plus the 4-byte previous tag size of 0 before the first
			// tag.
			byte[] header = new byte[13];
			in.readFully(header);
			assertArrayEquals(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0}, header);
			while (in.available() > 0)
			{
				int tagType = in.readUnsignedByte();
				// The body size is 24-bit big-endian, read as one byte shifted left 16 combined
				// with a short.
				byte[] body = new byte[in.readUnsignedByte() << 16 | in.readUnsignedShort()];
				// The timestamp's low 24 bits come from a byte and a short, and the next byte
				// supplies bits 24 to 31.
				long time = in.readUnsignedByte() << 16 | in.readUnsignedShort() | in.readUnsignedByte() << 24;
				// Skips the 3-byte stream id.
				in.skipBytes(3);
				in.readFully(body);
				// Each tag is followed by its own size: 11 header bytes plus the body.
				assertEquals(11 + body.length, in.readInt());
				// tag(0, body) starts with "0:", so substring(2) leaves only the hex body.
				if (tagType == type)
					tags.add(times ? tag(time, body) : tag(0, body).substring(2));
			}
		}
		finally
		{
			in.close();
		}
		return tags;
	}

	@Test
	public void recordsEveryPacketInOrderFromZero() throws Exception
	{
		RecordExample stream = stream("live.flv");
		RecordReceiver recorder = record(stream);

		File file = stream.getStreamFileForRead();
		// Video runs 40 ms apart from 0, and the config shares the keyframe's time of 0.
		assertEquals(Arrays.asList(tag(0, AVC_CONFIG), tag(0, AVC_KEYFRAME), tag(40, AVC_INTERFRAMES[0]), tag(80, AVC_INTERFRAMES[1]), tag(120, AVC_INTERFRAMES[2]), tag(160, AVC_INTERFRAMES[3])), tags(file, 9, true));
		List<String> audio = new ArrayList<String>(Arrays.asList(tag(0, AAC_CONFIG)));
		// Eight audio frames, 23 ms apart, from 0 to 161.
		for(int i = 0; i < 8; i++)
			audio.add(tag(i * 23, AAC_FRAME));
		assertEquals(audio, tags(file, 8, true));
		assertEquals(1, tags(file, 18, false).size());
		// The duration matches the latest timestamp, 7 * 23 = 161 ms from the audio, which is
		// above the video's 160. length gives the same value in seconds, 0.161.
		assertEquals(161, recorder.getDuration());
		assertEquals(0.161, recorder.length(), 0.0001);
		// size reports the byte count of the finished file.
		assertEquals(file.length(), recorder.size());
		assertEquals(7, recorder.getVideoCodecId());
		assertEquals(10, recorder.getAudioCodecId());
	}

	static List<String> bodies(byte[]... bodies)
	{
		List<String> list = new ArrayList<String>();
		for(byte[] body:bodies)
			list.add(tag(0, body).substring(2));
		return list;
	}

	/**
	 * Serializes the values back to back into one data message body. Each value wraps the same
	 * byte stream in a new DataOutputStream.
	 */
	static byte[] dataMessage(AMFData... values) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for(AMFData value:values)
			value.serialize(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	/**
	 * Builds an AMF object with a single key, used as the argument of a data message.
	 */
	static AMFDataObj object(String name, Object value)
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put(name, new AMFDataItem(value));
		return obj;
	}

	static final byte[] EMPTY_ONMETADATA = new byte[] {2, 0, 10, 'o', 'n', 'M', 'e', 't', 'a', 'D', 'a', 't', 'a', 8, 0, 0, 0, 0, 0, 0, 9};

	// Joined mid-GOP: inter frames at 0 and 40 before the keyframe at 80, audio every 23 ms from 0,
	// a text and a plain onMetaData data message before the keyframe and a text one after it
	private void sendMidGop(RecordReceiver recorder) throws IOException
	{
		// The data messages go first, at 0, 10 and 100, so only the one at 100 falls after the
		// keyframe at 80.
		send(recorder, 18, dataMessage(new AMFDataItem("onTextData"), object("text", "before")), 0);
		send(recorder, 18, dataMessage(new AMFDataItem("onMetaData"), object("width", 16)), 10);
		send(recorder, 18, dataMessage(new AMFDataItem("onTextData"), object("text", "after")), 100);
		send(recorder, 9, AVC_CONFIG, 0);
		send(recorder, 8, AAC_CONFIG, 0);
		// For i from 0 to 5, video goes at 0, 40, 80 (the keyframe) and 120, and audio at 0, 23,
		// 46, 69, 92 and 115.
		for(int i = 0; i < 6; i++)
		{
			if (i < 4)
				send(recorder, 9, i == 2 ? AVC_KEYFRAME : AVC_INTERFRAMES[i], i * 40);
			send(recorder, 8, AAC_FRAME, i * 23);
		}
	}

	private void assertStartsOnKeyFrame(File file) throws IOException
	{
		// Only what comes from the keyframe at 80 on is kept: video at 80 and 120 and audio at 92
		// and 115. Both configs are kept too, although they were sent at 0.
		assertEquals(bodies(AVC_CONFIG, AVC_KEYFRAME, AVC_INTERFRAMES[3]), tags(file, 9, false));
		assertEquals(bodies(AAC_CONFIG, AAC_FRAME, AAC_FRAME), tags(file, 8, false));
		// The text message at 0 is dropped. The plain onMetaData at 10 is kept and follows
		// EMPTY_ONMETADATA.
		assertEquals(bodies(EMPTY_ONMETADATA, dataMessage(new AMFDataItem("onMetaData"), object("width", 16)), dataMessage(new AMFDataItem("onTextData"), object("text", "after"))), tags(file, 18, false));
	}

	@Test
	public void startsOnTheFirstKeyFrameWithTheConfigs() throws Exception
	{
		RecordExample stream = stream("midgop.flv");
		RecordReceiver recorder = start(stream);
		sendMidGop(recorder);
		recorder.publish();
		assertStartsOnKeyFrame(stream.getStreamFileForRead());
	}

	@Test
	public void aNewRecordingAfterPublishStartsOnAKeyFrameToo() throws Exception
	{
		RecordExample stream = stream("twice.flv");
		RecordReceiver recorder = record(stream);
		// The same receiver starts a second recording. The file must then hold only the mid-GOP
		// packets, so the wait for a keyframe begins again and the first recording's content is
		// gone.
		recorder.startPublishing();
		sendMidGop(recorder);
		recorder.publish();
		assertStartsOnKeyFrame(stream.getStreamFileForRead());
	}

	// Keyframes at 0 and 1000, audio every 100 ms from firstAudio * 100
	private File recordKeyFrameWithoutAudio(int maxDropTime, int firstAudio) throws Exception
	{
		RecordExample stream = stream("skip" + maxDropTime + "_" + firstAudio + ".flv");
		stream.getProperties().put("skipKeyFrameIfNoAudioMaxDropTime", maxDropTime);
		RecordReceiver recorder = start(stream);
		send(recorder, 9, AVC_CONFIG, 0);
		send(recorder, 8, AAC_CONFIG, 0);
		// i runs from 0 to 12. Video comes every 200 ms, with keyframes at 0 and 1000 and inter
		// frames between. Audio comes every 100 ms, from firstAudio * 100 up to 1200.
		for(int i = 0; i <= 12; i++)
		{
			if (i % 2 == 0)
				send(recorder, 9, i % 10 == 0 ? AVC_KEYFRAME : AVC_INTERFRAMES[0], i * 100);
			if (i >= firstAudio)
				send(recorder, 8, AAC_FRAME, i * 100);
		}
		recorder.publish();
		return stream.getStreamFileForRead();
	}

	@Test
	public void skipsAKeyFrameWithoutAudioWithinTheMaxDropTime() throws Exception
	{
		// First audio is at 500, so the keyframe at 0 has none. The next keyframe is 1000 later,
		// within 4000, so recording starts at 1000. Video is kept at 1000 and 1200, and audio at
		// 1000, 1100 and 1200.
		File file = recordKeyFrameWithoutAudio(4000, 5);
		assertEquals(bodies(AVC_CONFIG, AVC_KEYFRAME, AVC_INTERFRAMES[0]), tags(file, 9, false));
		assertEquals(bodies(AAC_CONFIG, AAC_FRAME, AAC_FRAME, AAC_FRAME), tags(file, 8, false));

		// With a limit of 500 nothing is skipped: all 7 video and 8 audio packets are kept, and
		// each count includes one config.
		file = recordKeyFrameWithoutAudio(500, 5);
		assertEquals(8, tags(file, 9, false).size());
		assertEquals(9, tags(file, 8, false).size());

		// Even with audio starting at 1100, the keyframe at 1000 begins the recording, followed by
		// the two audio frames at 1100 and 1200.
		file = recordKeyFrameWithoutAudio(4000, 11);
		assertEquals(bodies(AVC_CONFIG, AVC_KEYFRAME, AVC_INTERFRAMES[0]), tags(file, 9, false));
		assertEquals(bodies(AAC_CONFIG, AAC_FRAME, AAC_FRAME), tags(file, 8, false));
	}

	@Test
	public void keepsEveryPacketWithoutWaitingForAKeyFrame() throws Exception
	{
		RecordExample stream = stream("nowait.flv");
		// The setting is given as text. With it off, nothing before the keyframe is dropped: the
		// video config and four frames, the audio config and six frames, and the three data
		// messages plus one more.
		stream.getProperties().put("waitForVideoKeyFrame", "false");
		RecordReceiver recorder = start(stream);
		sendMidGop(recorder);
		recorder.publish();
		File file = stream.getStreamFileForRead();
		assertEquals(bodies(AVC_CONFIG, AVC_INTERFRAMES[0], AVC_INTERFRAMES[1], AVC_KEYFRAME, AVC_INTERFRAMES[3]), tags(file, 9, false));
		assertEquals(7, tags(file, 8, false).size());
		assertEquals(4, tags(file, 18, false).size());
	}

	@Test
	public void streamMetaDataGoesIntoTheFileOnMetaData() throws Exception
	{
		// Metadata arrives once as an object and once as a mixed array, and the file must hold a
		// mixed array in both cases.
		for(AMFDataObj values:new AMFDataObj[] {new AMFDataObj(), new AMFDataMixedArray()})
		{
			AMFDataMixedArray written = new AMFDataMixedArray();
			for(Object value:new Object[] {16, "encoder", true, null})
			{
				// Both maps take the key from written's size before written grows. Each value
				// therefore lands under the same key, key0 to key3, in both maps.
				values.put("key" + written.getKeys().size(), new AMFDataItem(value));
				written.put("key" + written.getKeys().size(), new AMFDataItem(value));
			}
			// The file is named by AMF type, 3 or 8, so the two runs don't share a file.
			RecordExample stream = stream("meta" + values.getType() + ".flv");
			RecordReceiver recorder = start(stream);
			// The @setDataFrame name is stripped. The only data tag written is onMetaData with the
			// values, and no empty onMetaData is added.
			send(recorder, 18, dataMessage(new AMFDataItem("@setDataFrame"), new AMFDataItem("onMetaData"), values), 0);
			sendStream(recorder);
			recorder.publish();
			assertEquals(bodies(dataMessage(new AMFDataItem("onMetaData"), written)), tags(stream.getStreamFileForRead(), 18, false));
		}
	}

	@Test
	public void otherAndMalformedDataMessagesAreRecordedAsData() throws Exception
	{
		byte[] onTextData = dataMessage(new AMFDataItem("onTextData"), object("text", "hello"));
		// Dropping the last 3 bytes removes the object's 0, 0, 9 end, so the body no longer parses
		// as AMF.
		byte[] cut = Arrays.copyOf(onTextData, onTextData.length - 3);
		RecordExample stream = stream("data.flv");
		RecordReceiver recorder = start(stream);
		sendStream(recorder);
		send(recorder, 18, onTextData, 40);
		send(recorder, 18, cut, 80);
		recorder.publish();
		// Both messages keep their bytes and timestamps and come after EMPTY_ONMETADATA at 0.
		assertEquals(Arrays.asList(tag(0, EMPTY_ONMETADATA), tag(40, onTextData), tag(80, cut)), tags(stream.getStreamFileForRead(), 18, true));
	}

	@Test
	public void initReadsEachSettingAsTextOrValue()
	{
		RecordExample stream = stream("settings.flv");
		WMSProperties properties = stream.getProperties();
		// Settings are given as text, booleans and numbers. " 9 " with spaces still gives 9, and
		// recordVersionFile turns on isVersionFile.
		properties.put("debugRecordWrites", "true");
		properties.put("recordVersionFile", true);
		properties.put("waitForVideoKeyFrame", "false");
		properties.put("audioWaitForVideoKeyFrame", true);
		properties.put("dataWaitForVideoKeyFrame", "true");
		properties.put("useCalculatedAudioTimecodes", false);
		properties.put("skipKeyFrameIfNoAudio", "false");
		properties.put("skipKeyFrameIfNoAudioTolerance", 7);
		properties.put("skipKeyFrameIfNoAudioMaxDropTime", "8");
		properties.put("minBufferTime", " 9 ");
		RecordReceiver recorder = start(stream);
		assertTrue(recorder.isDebugRecordWrites());
		assertTrue(recorder.isVersionFile());
		assertFalse(recorder.isWaitForVideoKeyFrame());
		assertTrue(recorder.isAudioWaitForVideoKeyFrame());
		assertTrue(recorder.isDataWaitForVideoKeyFrame());
		assertFalse(recorder.isUseCalculatedAudioTimecodes());
		assertFalse(recorder.isSkipKeyFrameIfNoAudio());
		assertEquals(7, recorder.getSkipKeyFrameIfNoAudioTolerance());
		assertEquals(8, recorder.getSkipKeyFrameIfNoAudioMaxDropTime());
		assertEquals(9, recorder.getMinBufferTime());
		// Leaving maxWaitingPackets unset keeps the default.
		assertEquals(RecordReceiver.DEFAULT_MAXWAITINGPACKETS, recorder.getMaxWaitingPackets());
	}

	@Test
	public void versionFileKeepsTheOlderRecordings() throws Exception
	{
		// Each value makes three recordings on one receiver. With "true" the older files are kept
		// under the suffixes _0 and _1. With "false" each recording replaces the single file.
		for(String versionFile:new String[] {"true", "false"})
		{
			RecordExample stream = stream(versionFile + ".flv");
			stream.getProperties().put("versionFile", versionFile);
			RecordReceiver recorder = start(stream);
			for(int i = 0; i < 3; i++)
			{
				recorder.startPublishing();
				sendStream(recorder);
				recorder.publish();
			}
		}
		String[] files = folder.getRoot().list();
		Arrays.sort(files);
		assertEquals("[false.flv, true.flv, true_0.flv, true_1.flv]", Arrays.toString(files));
	}

	@Test
	public void loggingValuesDescribeTheFileOnUnpublishOnly() throws Exception
	{
		RecordExample stream = stream("logged.flv");
		RecordReceiver recorder = record(stream);
		File file = stream.getStreamFileForRead();

		// The log values are global, so the test sets x-event itself. On unpublish, the file's
		// path, name, size and length in seconds are filled in.
		WMSLoggerFactory.putGlobalLogValue("x-event", "unpublish");
		recorder.updateLoggingValues();
		assertEquals(file.getPath(), WMSLoggerFactory.getGlobalLogValue("x-file-path"));
		assertEquals("logged.flv", WMSLoggerFactory.getGlobalLogValue("x-file-name"));
		assertEquals(file.length(), WMSLoggerFactory.getGlobalLogValue("x-file-size"));
		assertEquals(0.161, WMSLoggerFactory.getGlobalLogValue("x-file-length"));

		// On connect, size and length are reported as 0.
		WMSLoggerFactory.putGlobalLogValue("x-event", "connect");
		recorder.updateLoggingValues();
		assertEquals(0L, WMSLoggerFactory.getGlobalLogValue("x-file-size"));
		assertEquals(0.0, WMSLoggerFactory.getGlobalLogValue("x-file-length"));
	}

	@Test(timeout = 10000)
	public void writesBufferedPacketsWhileTheStreamGoesOn() throws Exception
	{
		RecordExample stream = stream("buffered.flv");
		// The buffer time is 50, and skipping keyframes without audio is turned off for this
		// stream.
		stream.getProperties().put("minBufferTime", 50);
		stream.getProperties().put("skipKeyFrameIfNoAudio", false);
		RecordReceiver recorder = start(stream);
		sendStream(recorder);
		// Waits longer than the 50 buffer time while the stream stays open, so the earlier packets
		// are written before publish.
		Thread.sleep(100);
		send(recorder, 9, AVC_INTERFRAMES[0], 200);
		File file = stream.getStreamFileForRead();
		// Polls until the background writes show up, and the test timeout stops a hang.
		while (file.length() == 0)
			Thread.sleep(10);
		// The frame at 200 was sent just now, so it is still held back.
		assertFalse(tags(file, 9, true).contains(tag(200, AVC_INTERFRAMES[0])));

		// publish writes what was still held, so the frame at 200 ends the video.
		recorder.publish();
		assertEquals(Arrays.asList(tag(0, AVC_CONFIG), tag(0, AVC_KEYFRAME), tag(40, AVC_INTERFRAMES[0]), tag(80, AVC_INTERFRAMES[1]), tag(120, AVC_INTERFRAMES[2]), tag(160, AVC_INTERFRAMES[3]), tag(200, AVC_INTERFRAMES[0])), tags(file, 9, true));
		assertEquals(9, tags(file, 8, false).size());
	}

	@Test
	public void maxWaitingPacketsDropsWhatOverflowsAQueue() throws Exception
	{
		RecordExample stream = stream("max.flv");
		// Only the first two packets of video and of audio reach the file.
		stream.getProperties().put("maxWaitingPackets", 2);
		record(stream);
		assertEquals(bodies(AVC_CONFIG, AVC_KEYFRAME), tags(stream.getStreamFileForRead(), 9, false));
		assertEquals(bodies(AAC_CONFIG, AAC_FRAME), tags(stream.getStreamFileForRead(), 8, false));
	}

	@Test
	public void partialPacketsTellWhatIsMissingAndUnfinishedOnesAreDropped() throws Exception
	{
		RecordExample stream = stream("partial.flv");
		RecordReceiver recorder = start(stream);
		// Each add passes part of a packet, its length and the full size. 4 of 14, 3 of 8 and 5 of
		// 21 bytes leave 10, 5 and 16 missing.
		recorder.addVideoData(AVC_INTERFRAMES[0], 0, 4, 14, 0);
		recorder.addAudioData(AAC_FRAME, 0, 3, 8, 0);
		recorder.addDataData(EMPTY_ONMETADATA, 0, 5, 21, 0);
		assertEquals(10, recorder.getVideoMissing(14));
		assertEquals(5, recorder.getAudioMissing(8));
		assertEquals(16, recorder.getDataMissing(21));

		// Starting a new packet discards the part, so the whole size is missing again.
		recorder.startVideoPacket();
		recorder.startAudioPacket();
		recorder.startDataPacket();
		assertEquals(14, recorder.getVideoMissing(14));
		assertEquals(8, recorder.getAudioMissing(8));
		assertEquals(21, recorder.getDataMissing(21));

		sendStream(recorder);
		recorder.publish();
		File file = stream.getStreamFileForRead();
		// The discarded parts never reach the file, and the counts match a plain recording of
		// sendStream.
		assertEquals(6, tags(file, 9, false).size());
		assertEquals(9, tags(file, 8, false).size());
		assertEquals(1, tags(file, 18, false).size());
	}

	@Test(timeout = 10000)
	public void recordsNothingForAnUnknownExtensionAndFinishesAfterAFailedWrite() throws Exception
	{
		// A stream whose extension is mp4 gets no file and a size of 0.
		RecordExample mp4 = new RecordExample(new File(folder.getRoot(), "live.mp4"))
		{
			public String getExt()
			{
				return "mp4";
			}
		};
		// The folder named missing does not exist, so the second stream's file is never written.
		// The timeout fails the test if publish never returns.
		for(RecordExample stream:new RecordExample[] {mp4, stream("missing/live.flv")})
		{
			RecordReceiver recorder = record(stream);
			assertFalse(stream.getStreamFileForRead().exists());
			assertEquals(0, recorder.size());
		}
	}
}
