/*
 * Contract for a container writer that MediaWriterFactory builds and MediaStreamRecordWriter
 * drives batch by batch.
 */
package com.lanteza.wms.stream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import com.lanteza.wms.amf.AMFData;

public interface IMediaWriter
{
	public void setStream(IMediaStream stream);

	public void setVersionFile(boolean versionFile);

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);

	public void setAudioWaitForVideoKeyFrame(boolean audioWaitForVideoKeyFrame);

	public void setDataWaitForVideoKeyFrame(boolean dataWaitForVideoKeyFrame);

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes);

	public void putMetaData(String name, AMFData value);

	/**
	 * The lists run in parallel: each packet has the timecode at the same index, each data packet
	 * a tag type in dataTypes, and isFirst marks the batch that starts the file.
	 */
	public void writePackets(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List<Integer> dataTypes, boolean isFirst) throws IOException;

	public long getDuration();
}
