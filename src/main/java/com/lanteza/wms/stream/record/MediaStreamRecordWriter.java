/*
 * Queues packet batches and writes them later in FIFO order on whatever thread calls run. add
 * wraps each batch in a Callable that hands its lists to the IMediaWriter; run takes one batch at
 * a time under the lock but writes outside it, so add can go on meanwhile, and returns once the
 * queue is empty.
 */
package com.lanteza.wms.stream.record;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

public class MediaStreamRecordWriter implements Runnable
{
	private IMediaStream stream = null;
	private IMediaWriter mediaWriter = null;
	private List<Callable<Object>> batches = new LinkedList<Callable<Object>>();
	private boolean running = false;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter mediaWriter)
	{
		this.stream = stream;
		this.mediaWriter = mediaWriter;
	}

	public synchronized void add(final List<ByteBuffer> audioPackets, final List<ByteBuffer> videoPackets, final List<ByteBuffer> dataPackets, final List<Long> audioTimecodes, final List<Long> videoTimecodes, final List<Long> dataTimecodes, final List<Integer> dataTypes, final boolean isFirst, boolean usedFirstTimecode)
	{
		// The lists are captured, not copied, so the caller must leave them unchanged until run
		// has written them.
		batches.add(new Callable<Object>()
		{
			public Object call() throws Exception
			{
				mediaWriter.writePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, isFirst);
				return null;
			}
		});
	}

	public void run()
	{
		while (true)
		{
			Callable<Object> batch = null;
			synchronized(this)
			{
				if (batches.isEmpty())
				{
					// run only clears the flag, setting it is left to setRunning; notifyAll wakes
					// threads waiting on this object for the drain to end.
					running = false;
					notifyAll();
					return;
				}
				batch = batches.remove(0);
			}

			try
			{
				batch.call();
			}
			catch (Exception e)
			{
				// A failed batch is logged and dropped; later batches are still written.
				WMSLoggerFactory.getLogger(MediaStreamRecordWriter.class).error("MediaStreamRecordWriter.run[" + stream.getContextStr() + "]: cannot write packets", e);
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public long getDuration()
	{
		return mediaWriter.getDuration();
	}
}
