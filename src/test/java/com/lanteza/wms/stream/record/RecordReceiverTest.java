package com.lanteza.wms.stream.record;

import static com.lanteza.example.RecordExample.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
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

public class RecordReceiverTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private RecordExample stream(String name)
	{
		return new RecordExample(new File(folder.getRoot(), name));
	}

	private RecordReceiver start(RecordExample stream)
	{
		RecordReceiver recorder = new RecordReceiver(stream);
		recorder.init();
		recorder.startPublishing();
		return recorder;
	}

	static String tag(long time, byte[] body)
	{
		StringBuilder text = new StringBuilder(time + ":");
		for(byte b:body)
			text.append(String.format("%02x", b));
		return text.toString();
	}

	// The tags of one type in the FLV file, as time:body
	static List<String> tags(File file, int type) throws IOException
	{
		List<String> tags = new ArrayList<String>();
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try
		{
			byte[] header = new byte[13];
			in.readFully(header);
			assertArrayEquals(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0}, header);
			while (in.available() > 0)
			{
				int tagType = in.readUnsignedByte();
				byte[] body = new byte[in.readUnsignedByte() << 16 | in.readUnsignedShort()];
				long time = in.readUnsignedByte() << 16 | in.readUnsignedShort() | in.readUnsignedByte() << 24;
				in.skipBytes(3);
				in.readFully(body);
				assertEquals(11 + body.length, in.readInt());
				if (tagType == type)
					tags.add(tag(time, body));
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
		RecordReceiver recorder = start(stream);
		sendStream(recorder);
		recorder.publish();

		File file = stream.getStreamFileForRead();
		assertEquals(Arrays.asList(tag(0, AVC_CONFIG), tag(0, AVC_KEYFRAME), tag(40, AVC_INTERFRAMES[0]), tag(80, AVC_INTERFRAMES[1]), tag(120, AVC_INTERFRAMES[2]), tag(160, AVC_INTERFRAMES[3])), tags(file, 9));
		List<String> audio = new ArrayList<String>(Arrays.asList(tag(0, AAC_CONFIG)));
		for(int i = 0; i < 8; i++)
			audio.add(tag(i * 23, AAC_FRAME));
		assertEquals(audio, tags(file, 8));
		assertEquals(1, tags(file, 18).size());
		assertEquals(161, recorder.getDuration());
		assertEquals(0.161, recorder.length(), 0.0001);
		assertEquals(file.length(), recorder.size());
		assertEquals(7, recorder.getVideoCodecId());
		assertEquals(10, recorder.getAudioCodecId());
	}
}
