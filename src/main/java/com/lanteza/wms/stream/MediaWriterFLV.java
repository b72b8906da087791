/*
 * Writes batches of audio, video and data packets to the stream's FLV file. The first batch
 * truncates the file and starts it with the FLV header and an onMetaData script tag built from the
 * metadata put so far; later batches append. Each batch merges the three tracks by absolute time,
 * kept per track in trackTimes, so timecodes are deltas and the running times carry over between
 * batches.
 */
package com.lanteza.wms.stream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataMixedArray;

public class MediaWriterFLV implements IMediaWriter
{
	private IMediaStream stream = null;
	/**
	 * Reaches the file only with the first batch; later puts are kept but never written.
	 */
	private AMFDataMixedArray metaData = new AMFDataMixedArray();
	private long[] trackTimes = new long[3];
	private long duration = 0;

	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	private boolean audioWaitForVideoKeyFrame = false;
	private boolean dataWaitForVideoKeyFrame = false;
	private boolean useCalculatedAudioTimecodes = false;

	public synchronized void writePackets(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List<Integer> dataTypes, boolean isFirst) throws IOException
	{
		File file = stream.getStreamFileForRead();
		// Moves an existing file to the lowest free name_n.ext, e.g. example.flv to example_0.flv,
		// or example_1.flv when _0 is taken.
		if (isFirst && versionFile && file.exists())
		{
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			File oldFile = null;
			for(int n = 0; oldFile == null || oldFile.exists(); n++)
				oldFile = new File(file.getParentFile(), name.substring(0, dot) + "_" + n + name.substring(dot));
			file.renameTo(oldFile);
		}

		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, !isFirst)));
		try
		{
			if (isFirst)
			{
				// FLV signature, version 1, audio and video flags, 9-byte header length, then a
				// zero previous-tag size.
				out.write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
				ByteArrayOutputStream script = new ByteArrayOutputStream();
				new AMFDataItem("onMetaData").serialize(new DataOutputStream(script));
				metaData.serialize(new DataOutputStream(script));
				writeTag(out, 18, 0, ByteBuffer.wrap(script.toByteArray()));
			}

			List<List<ByteBuffer>> packets = Arrays.asList(audioPackets, videoPackets, dataPackets);
			List<List<Long>> timecodes = Arrays.asList(audioTimecodes, videoTimecodes, dataTimecodes);
			int[] next = new int[3];
			while (true)
			{
				int track = -1;
				for(int i = 0; i < 3; i++)
				{
					// Takes the track with the smallest running time plus next delta; ties keep
					// the lower index, so audio precedes video precedes data. E.g. audio at 0 plus
					// 23 beats video at 40 plus 40.
					if (next[i] < packets.get(i).size() && (track < 0 || trackTimes[i] + timecodes.get(i).get(next[i]) < trackTimes[track] + timecodes.get(track).get(next[track])))
						track = i;
				}
				if (track < 0)
					break;

				trackTimes[track] += timecodes.get(track).get(next[track]);
				int type = track == 0 ? 8 : track == 1 ? 9 : dataTypes.get(next[track]);
				writeTag(out, type, trackTimes[track], packets.get(track).get(next[track]));
				next[track]++;
			}
		}
		finally
		{
			out.close();
		}
	}

	private void writeTag(DataOutputStream out, int type, long time, ByteBuffer buffer) throws IOException
	{
		// The buffer must be array-backed with its data from array index 0 to limit; position is
		// ignored.
		int size = buffer.limit();
		out.writeByte(type);
		// Size and timestamp take 24 bits each, the timestamp's top byte following as the extended
		// byte, then a zero 3-byte stream id.
		out.writeByte(size >> 16);
		out.writeShort(size);
		out.writeByte((int)(time >> 16));
		out.writeShort((int)time);
		out.writeByte((int)(time >> 24));
		out.write(new byte[3]);
		out.write(buffer.array(), 0, size);
		// Previous tag size is 11 header bytes plus the body, e.g. 30 for a 19-byte body.
		out.writeInt(11 + size);
		duration = Math.max(duration, time);
	}

	public synchronized void putMetaData(String name, AMFData value)
	{
		metaData.put(name, value);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public void setAudioWaitForVideoKeyFrame(boolean audioWaitForVideoKeyFrame)
	{
		this.audioWaitForVideoKeyFrame = audioWaitForVideoKeyFrame;
	}

	public void setDataWaitForVideoKeyFrame(boolean dataWaitForVideoKeyFrame)
	{
		this.dataWaitForVideoKeyFrame = dataWaitForVideoKeyFrame;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}
}
