/*
 * Records a short stream to an FLV file with no live source: RecordExample answers the
 * IMediaStream questions, main wraps it in a RecordReceiver, and sendStream feeds fixed AVC and
 * AAC tag bodies into it before publishing. The target file is the first argument, or example.flv
 * when none is given.
 */
package com.lanteza.example;

import java.io.File;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.record.RecordReceiver;
import com.lanteza.wms.vhost.VHost;

// Plays the server for one stream: records a short H.264 and AAC stream to the FLV file given
public class RecordExample implements IMediaStream
{
	// A 16x16 H.264 stream and silent AAC, as FLV tag bodies
	public static final byte[] AVC_CONFIG = hex("17000000000142c00affe100156742c00ada7b011000000300100000030320f1226a01000468ce0fc8");
	public static final byte[] AVC_KEYFRAME = hex("17010000000000000a6588843a2628000902e0");
	public static final byte[][] AVC_INTERFRAMES = {hex("270100000000000005419a202694"), hex("270100000000000005419a402a94"), hex("270100000000000005419a602a94"), hex("270100000000000005419a802a94")};
	public static final byte[] AAC_CONFIG = hex("af001210");
	public static final byte[] AAC_FRAME = hex("af01211004608c1c");

	private File file = null;
	private WMSProperties properties = new WMSProperties();
	private MediaStreamMap streams = new MediaStreamMap(new VHost());

	public RecordExample(File file)
	{
		this.file = file;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getExt()
	{
		return "flv";
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public String getContextStr()
	{
		// Label used in log messages, e.g. example/example.flv for the default file.
		return "example/" + file.getName();
	}

	public int getDataType()
	{
		// 18 is the FLV script data tag type.
		return 18;
	}

	public int getBufferTime()
	{
		return 0;
	}

	public File getStreamFileForRead()
	{
		return file;
	}

	private static byte[] hex(String hex)
	{
		// Two hex digits make one byte; an odd trailing digit is dropped and a non-hex pair throws
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for(int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

	// Hands one packet to the receiver in two chunks
	public static void send(RecordReceiver recorder, int type, byte[] packet, long timestamp)
	{
		// Chunk size rounds up: a 19-byte packet goes as 10 then 9 bytes, a 1-byte packet as one
		// chunk, and an empty packet sends nothing.
		int half = (packet.length + 1) / 2;
		for(int offset = 0; offset < packet.length; offset += half)
		{
			int size = Math.min(half, packet.length - offset);
			// 8 and 9 are the FLV audio and video tag types; any other type goes as data.
			if (type == 8)
				recorder.addAudioData(packet, offset, size, packet.length, timestamp);
			else if (type == 9)
				recorder.addVideoData(packet, offset, size, packet.length, timestamp);
			else
				recorder.addDataData(packet, offset, size, packet.length, timestamp);
		}
	}

	// The AVC and AAC configs, a keyframe and four inter frames 40 ms apart, eight audio frames 23 ms apart
	public static void sendStream(RecordReceiver recorder)
	{
		send(recorder, 9, AVC_CONFIG, 0);
		send(recorder, 8, AAC_CONFIG, 0);
		for(int i = 0; i < 8; i++)
		{
			// Video stops after five frames, at 0, 40, 80, 120 and 160 ms, while audio runs on to
			// 161; within a step the video frame goes first.
			if (i < 5)
				send(recorder, 9, i == 0 ? AVC_KEYFRAME : AVC_INTERFRAMES[i - 1], i * 40);
			send(recorder, 8, AAC_FRAME, i * 23);
		}
	}

	public static void main(String[] args)
	{
		RecordExample stream = new RecordExample(new File(args.length > 0 ? args[0] : "example.flv"));
		RecordReceiver recorder = new RecordReceiver(stream);
		recorder.init();
		recorder.startPublishing();
		sendStream(recorder);
		recorder.publish();
		System.out.println("Recorded " + stream.getStreamFileForRead() + ": " + recorder.length() + " s, " + recorder.size() + " bytes");
	}
}
