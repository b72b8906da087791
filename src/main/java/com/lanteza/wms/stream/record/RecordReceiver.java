/*
 * Assembles audio, video and data packets that arrive in chunks, queues each finished packet by
 * kind, and after a buffering delay hands timestamp-ordered batches to a MediaStreamRecordWriter
 * that runs on a one-thread executor. Data flows from addAudioData/addVideoData/addDataData into
 * queueXxxPacket and commitBuffered, which uses shouldCommit to decide and reorderPackets once to
 * trim the start, then to writePackets. The three queues and their counters are shared under
 * queueLock, and the codec ids under codecLock. Nothing is written until startPublishing sets
 * recording; publish() drains every queue, waits for the writer, records the duration and resets
 * all state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Chunk assembly, queueing and commit decisions run on the calling thread. Only
 * MediaStreamRecordWriter runs on the executor, and it is fed through writer.add.
 */
public class RecordReceiver
{			    
	/**
	 * The limit applies to each queue separately. When a queue is full, the newly finished packet
	 * is discarded rather than queued, and one warning is logged until resetRecord.
	 */
	public static final int DEFAULT_MAXWAITINGPACKETS = 100000;		// 0 == unlimited
	/**
	 * Milliseconds a packet must wait after arrival before commitBuffered may write it. The
	 * stream's own buffer time replaces it when larger.
	 */
	public static final int DEFAULT_MINBUFFERTIME = 5000;
	public static final boolean DEFAULT_DEBUGRECORDWRITES = false;
	
	public static final boolean DEFAULT_VERSIONFILE = false;
	public static final boolean DEFAULT_WAITFORVIDEOKEYFRAME = true;
	public static final boolean DEFAULT_AUDIOWAITFORVIDEOKEYFRAME = false;
	public static final boolean DEFAULT_DATAWAITFORVIDEOKEYFRAME = false;
	public static final boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;
	
	/**
	 * The skip settings drive the keyframe choice in reorderPackets. Tolerance is the largest gap
	 * in ms allowed between a keyframe and the first audio after it. Max drop time caps how far
	 * past the first keyframe the choice may move. With skipping on, commitBuffered also waits at
	 * least 500 ms plus the max drop time.
	 */
	public static final boolean DEFAULT_SKIPKEYFRAMEIFNOAUDIO = true;
	public static final int DEFAULT_SKIPKEYFRAMEIFNOAUDIOTOLERANCE = 150;
    public static final int DEFAULT_SKIPKEYFRAMEIFNOAUDIOMAXDROPTIME = 4000;
	
	/**
	 * One finished packet. timestamp is the absolute arrival timestamp and is used for all
	 * ordering. calcTimestamp is what writePackets writes: the full timestamp for the first packet
	 * of a kind since reset, and afterwards the gap to the previous packet of that kind. For video
	 * at 1000, 1040 and 1080 it holds 1000, 40 and 40.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int type = -1;
		int dataType = -1;
		long timestamp = -1;
		long calcTimestamp = -1;
		/**
		 * Wall-clock time of construction, used by shouldCommit and commitBuffered to measure how
		 * long the packet has waited.
		 */
		long arrivalTime = -1;
		/**
		 * Set by reorderPackets to the packet's position in its own queue, so that a later trim
		 * knows how many head entries to remove.
		 */
		int listIndex = -1;
		
		public RecordPacket(int type, ByteBuffer buffer, long absTimestamp, long timestamp, int dataType)
		{
			this.type = type;
			this.buffer = buffer;
			this.timestamp = absTimestamp;
			this.calcTimestamp = timestamp;
			this.dataType = dataType;
			arrivalTime = System.currentTimeMillis();
		}
		
		public RecordPacket(int type, ByteBuffer buffer, long absTimestamp, long timestamp)
		{
			this(type, buffer, absTimestamp, timestamp, -1);
		}
		
		/**
		 * Only type 8 packets, the type queueAudioPacket assigns, are checked. All other packets
		 * answer false without reading the buffer.
		 */
		final boolean isAudioCodecConfig()
		{
			boolean ret = false;
			if (type == 8)
			{
				ret = FLVUtils.isAudioCodecConfig(buffer);
			}
			return ret;
		}
		
		final boolean isVideoCodecConfig()
		{
			boolean ret = false;
			if (type == 9)
			{
				ret = FLVUtils.isVideoCodecConfig(buffer);
			}
			return ret;
		}
		
		final boolean isVideoKeyFrame()
		{
			boolean ret = false;
			if (type == 9)
			{
				ret = FLVUtils.isVideoKeyFrame(buffer);
			}
			return ret;
		}
		
		/**
		 * Passes the whole backing array to FLVUtils. It is sized exactly to the packet because
		 * addDataData allocates the buffer with totalSize.
		 */
		final boolean isOnMetadata() {
			boolean ret = false;
			if (type == 18)
			{
				ret= FLVUtils.isOnMetadata(buffer.array());
			}
			return ret;
		}
	}
	
	/**
	 * One batch taken from the queues in a single commit, split by kind but keeping the take order
	 * within each kind. firstTimestamp is the timestamp of the first packet added to any list, and
	 * writePackets uses it once to set baseTime.
	 */
	class CommitData
	{
		List<RecordPacket> audioPackets = null;
		List<RecordPacket> videoPackets = null;
		List<RecordPacket> dataPackets = null;
		boolean inited = false;
		long firstTimestamp = -1;
		
		/**
		 * The lists are created lazily and only once. isInited() being false after a take loop
		 * means no packet was taken, so no write happens.
		 */
		public void init()
		{
			if (!inited)
			{
				audioPackets = new ArrayList<RecordPacket>();
				videoPackets = new ArrayList<RecordPacket>();
				dataPackets = new ArrayList<RecordPacket>();
				inited = true;
			}
		}
		
		public void addAudio(RecordPacket packet)
		{
			init();
			audioPackets.add(packet);
			if (firstTimestamp < 0)
				firstTimestamp = packet.timestamp;
		}

		public void addVideo(RecordPacket packet)
		{
			init();
			videoPackets.add(packet);
			if (firstTimestamp < 0)
				firstTimestamp = packet.timestamp;
		}

		public void addData(RecordPacket packet)
		{
			init();
			dataPackets.add(packet);
			if (firstTimestamp < 0)
				firstTimestamp = packet.timestamp;
		}

		public boolean isInited()
		{
			return inited;
		}
	}
	
    /**
     * Supplies the properties, file extension, buffer time, data type, log context and output
     * file.
     */
    IMediaStream stream = null;
    
    // From the stream receiver
    private ByteBuffer audioBuffer = null;
    private ByteBuffer videoBuffer = null;
    private ByteBuffer dataBuffer = null;

    	    
    // Packets waiting to be written
    private List<RecordPacket> audioQueue = new LinkedList<RecordPacket>();
    private List<RecordPacket> videoQueue = new LinkedList<RecordPacket>();
    private List<RecordPacket> dataQueue = new LinkedList<RecordPacket>();
    /**
     * The counts only rise and are set back to zero in resetRecord. commitBuffered reads
     * videoCount.
     */
    private long audioCount = 0;				// total audio packets buffered will reset
    private long videoCount = 0; 				// total video packets buffered will reset
    private long dataCount = 0; 				// total data packets buffered will reset
    private Object queueLock = new Object();
    
    // Last sent times
    private long lastAudioTime = -1;
    private long lastVideoTime = -1;
    private long lastDataTime = -1;
    
    // Last written 
    private boolean firstCommit = true;
    /**
     * Only the first packet ever written of each kind has baseTime subtracted. Later packets carry
     * gaps, which need no rebasing.
     */
    private boolean audioBaseSet = false;		// first time setting audio packet base time
    private boolean videoBaseSet = false;		// first time setting video packet base time
    private boolean dataBaseSet = false;		// first time setting data packet base time
    private long baseTime = -1; // base for normalizing timecodes

    // Reordering state
    private boolean needsFlush = true;
    
    // Track total duration
    private long duration = 0;
    
    
    // Write thread
    private ThreadPoolExecutor executor = null;
    private MediaStreamRecordWriter writer = null;
    private IMediaWriter mediaWriter = null;
    
    // State
    private boolean publishing = true;
    private boolean recording = false;
    /**
     * Codec ids are written when a packet completes and read through the getters. Every access
     * holds this lock.
     */
    private Object codecLock = new Object();
    private int videoCodecId = -1;
    private int audioCodecId = -1;

    // Warn about queue full once
    private boolean queueFullWarning = true;
	
	// Configuration
    private boolean debugRecordWrites = DEFAULT_DEBUGRECORDWRITES;
    private int maxWaitingPackets = DEFAULT_MAXWAITINGPACKETS;	// packets buffered per queue
	private int minBufferTime = DEFAULT_MINBUFFERTIME;			// default 5000
	private boolean versionFile = DEFAULT_VERSIONFILE;
	
    private boolean waitForVideoKeyFrame = DEFAULT_WAITFORVIDEOKEYFRAME;
    private boolean audioWaitForVideoKeyFrame = DEFAULT_AUDIOWAITFORVIDEOKEYFRAME;
    private boolean dataWaitForVideoKeyFrame = DEFAULT_DATAWAITFORVIDEOKEYFRAME;
	private boolean useCalculatedAudioTimecodes = DEFAULT_USECALCULATEDAUDIOTIMECODES;

	private boolean skipKeyFrameIfNoAudio = DEFAULT_SKIPKEYFRAMEIFNOAUDIO;
	private int skipKeyFrameIfNoAudioTolerance = DEFAULT_SKIPKEYFRAMEIFNOAUDIOTOLERANCE;
	private int skipKeyFrameIfNoAudioMaxDropTime = DEFAULT_SKIPKEYFRAMEIFNOAUDIOMAXDROPTIME;
    
    /**
     * Reads no properties. Call init() so that stream properties override the defaults.
     */
    public RecordReceiver(IMediaStream stream)
    {
        this.stream = stream;
    }
    
    /**
     * Each property falls back to the current field value. versionFile is read under two keys in
     * turn: "recordVersionFile" wins when set, and otherwise "versionFile" or the default is kept.
     */
    public void init()
    {
		publishing = true;
		
    	WMSProperties props = stream.getProperties();
    	if (props != null)
    	{
    		debugRecordWrites = props.getPropertyBoolean("debugRecordWrites", debugRecordWrites);
    		versionFile = props.getPropertyBoolean("versionFile", versionFile);
    		versionFile = props.getPropertyBoolean("recordVersionFile", versionFile);
    		waitForVideoKeyFrame = props.getPropertyBoolean("waitForVideoKeyFrame", waitForVideoKeyFrame);            
    		audioWaitForVideoKeyFrame = props.getPropertyBoolean("audioWaitForVideoKeyFrame", audioWaitForVideoKeyFrame);            
    		dataWaitForVideoKeyFrame = props.getPropertyBoolean("dataWaitForVideoKeyFrame", dataWaitForVideoKeyFrame);            
    		useCalculatedAudioTimecodes = props.getPropertyBoolean("useCalculatedAudioTimecodes", useCalculatedAudioTimecodes);            
    		skipKeyFrameIfNoAudio = props.getPropertyBoolean("skipKeyFrameIfNoAudio", skipKeyFrameIfNoAudio);
    		skipKeyFrameIfNoAudioTolerance = props.getPropertyInt("skipKeyFrameIfNoAudioTolerance", skipKeyFrameIfNoAudioTolerance);
    		skipKeyFrameIfNoAudioMaxDropTime = props.getPropertyInt("skipKeyFrameIfNoAudioMaxDropTime", skipKeyFrameIfNoAudioMaxDropTime);
            maxWaitingPackets = props.getPropertyInt("maxWaitingPackets", maxWaitingPackets);
    		minBufferTime = props.getPropertyInt("minBufferTime", minBufferTime);
    	}

    }
    
    /**
     * With core and maximum size both 1 and an unbounded queue, submitted writers run one at a
     * time, in order, on a single thread.
     */
    private final ThreadPoolExecutor getExecutor()
    {
    	if (executor == null)
    	{
    		executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    	}
    	return executor;
    }

    /**
     * shutdown() lets already queued tasks finish but accepts no new ones. The field is cleared
     * even if shutdown fails, so the next getExecutor builds a new pool.
     */
    private final void shutdownExecutor()
    {
    	if (executor != null)
    	{
    		try
            {
            	executor.shutdown();
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(RecordReceiver.class).error("RecordReceiver.shutdownExecutor: cannot shut down the write thread: "+e.toString());
            }
    	}
    	executor = null;
    }
    
    /**
     * The extension is lower-cased before the factory lookup. Keyframe waiting is turned off in
     * the writer because reorderPackets trims the start here. versionFile and
     * useCalculatedAudioTimecodes are read only now, so later setter calls affect only the next
     * writer. Exceptions other than the caught one propagate to ensureMediaWriter, which logs
     * them.
     */
    private final IMediaWriter createMediaWriter(IMediaStream stream)
    {
    	IMediaWriter mediaWriter = null;
    	
		try
		{
			String ext = stream.getExt();
			ext = ext.toLowerCase();
			
			mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
			mediaWriter.setVersionFile(versionFile);
			mediaWriter.setWaitForVideoKeyFrame(false);	// handled here
			mediaWriter.setAudioWaitForVideoKeyFrame(false);  // n/a
			mediaWriter.setDataWaitForVideoKeyFrame(false); // n/a
			mediaWriter.setUseCalculatedAudioTimecodes(useCalculatedAudioTimecodes);
		}
		catch (ParseException e) {
		}
    	
		return mediaWriter;
    }
    

    /**
     * Starting publishing
     */
    public void startPublishing()
    {
		// publish() leaves publishing false, so a new publish first clears the state left from the
		// previous one. Setting recording is what lets the commit methods write at all.
		if (!publishing)
			resetRecord();
		
    	publishing = true;
    	recording = true;
    }

    /**
     * Stopping publishing
     */
    public void stopPublishing()
    {
    }

	/**
	 * Reset the recorder for a new publish
	 */
	public void resetRecord() {
		
		// The queues and counters change under queueLock, as the commit paths expect. The
		// remaining fields are plain resets.
		synchronized(queueLock)
		{
			audioQueue = new LinkedList<RecordPacket>();
			videoQueue = new LinkedList<RecordPacket>();
			dataQueue = new LinkedList<RecordPacket>();
			audioCount = 0;
			videoCount = 0;
			dataCount = 0;
		}
		
		queueFullWarning = true;
		
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		
	    firstCommit = true;
		audioBaseSet = false;
		videoBaseSet = false;
		dataBaseSet = false;
		baseTime = -1;
		needsFlush = true;
		
        // Dropping the writers makes the next ensureMediaWriter build new ones and set duration
        // back to 0. Partially assembled buffers, the codec ids and the executor are not touched
        // here.
        mediaWriter = null;
        writer = null;
	}


    /**
     * Called at the top of every add and commit method, so the writer is created with the first
     * chunk. While mediaWriter stays null, each call tries again.
     */
    private final void ensureMediaWriter()
    {
    	if (mediaWriter != null)
    		return;
    	
    	try
    	{
    	    mediaWriter = createMediaWriter(stream);
    	    writer = new MediaStreamRecordWriter(stream, mediaWriter);
    	    duration = 0;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RecordReceiver.class).error("RecordReceiver.ensureMediaWriter: cannot create media writer", e);
    	}
    }
    

    /**
     * A new packet start discards any packet still being assembled, so its chunks are never
     * queued.
     */
    public void startVideoPacket()
    {
        if (videoBuffer != null)
        {
            WMSLoggerFactory.getLogger(null).warn("RecordReceiver.startVideoPacket: dropping unfinished video packet");
            videoBuffer = null;
        }
    }
    
    /**
     * Chunks are appended until position reaches totalSize. A 300-byte packet sent as 128, 128 and
     * 44 completes on the third call. Any exception is logged and the call returns without
     * queueing.
     */
    public void addVideoData(byte[] data, int offset, int size, int totalSize, long timestamp)
    {
    	ensureMediaWriter();
    	
        try
        {
            if (videoBuffer == null) {
                videoBuffer = ByteBuffer.allocate(totalSize);
            }
            videoBuffer.put(data, offset, size);
            if (videoBuffer.position() == totalSize)
            {
                if (totalSize > 0)
                {
                	// The low four bits of the first byte become the video codec id: a first byte
                	// of 0x17 gives 7. A zero-size packet leaves the id unchanged.
                	int videoCodecId = videoBuffer.get(0) & 0xF;
                	synchronized(codecLock)
                	{
                		this.videoCodecId = videoCodecId;
                	}
                }
                
                queueVideoPacket(timestamp);
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RecordReceiver.class).error("RecordReceiver.addVideoData: cannot queue video packet", e);
        }
    }

    /**
     * Same rule as startVideoPacket: an unfinished data packet is discarded.
     */
    public void startDataPacket() {
    	if (dataBuffer != null) {
    		WMSLoggerFactory.getLogger(null).warn("RecordReceiver.startDataPacket: dropping unfinished data packet");
    		dataBuffer = null;
    	}
    }
    
    /**
     * Assembles a data packet like addVideoData. When it completes, the packet is parsed as AMF to
     * decide whether it is an onMetaData frame or ordinary data to queue.
     */
    public void addDataData(byte[] data, int offset, int size, int totalSize, long timestamp) {
    	ensureMediaWriter();
    	
        try
        {
            if (dataBuffer == null) {
                dataBuffer = ByteBuffer.allocate(totalSize);
            }
            dataBuffer.put(data, offset, size);
            if (dataBuffer.position() == totalSize)
            {
    		boolean commitData = true; // onMetaData packets are not queued; their values go to the writer
    	    	
    	    	try
    	    	{
            	    // flip() moves position to 0 before parsing. array() returns the whole backing
            	    // array, which holds exactly totalSize bytes.
            	    dataBuffer.flip();
    	    		byte[] dataArray = dataBuffer.array();
    	    		
    	    		if (dataArray != null && dataArray.length > 0)
    	    		{
    	    			int amfOffset = 0;
    	    			// A first byte of 0 is skipped, so parsing starts at offset 1.
    	    			if (dataArray[0] == 0)
    	    				amfOffset++;
    	    			
        				AMFDataList dataList = new AMFDataList(dataArray, amfOffset, dataArray.length-amfOffset);
        				// At least three values are needed, and the first two must report type 2.
        				// getString reads those two as the command and its name.
        				if (dataList.size() >= 3 && dataList.get(0).getType() == 2 && dataList.get(1).getType() == 2)
        				{
        					String cmd = dataList.getString(0);
        					String type = dataList.getString(1);
        					if (cmd.equals("@setDataFrame") && type.equals("onMetaData"))
        					{
        						commitData = false;
        						
        						// Copy the stream provided metadata into the writer
        	            		if (dataList.get(2).getType() == 3)
        	            		{
        	            			AMFDataObj amfObj = (AMFDataObj)dataList.get(2);
        	            			for(String propName:amfObj.getKeys()) {
        	            				AMFData propValue = amfObj.get(propName);
        	            				if (mediaWriter != null) {
        	            					mediaWriter.putMetaData(propName, propValue);
        	            				}
        	            			}
        	            		}
        	            		
        	            		if (dataList.get(2).getType() == 8)
        	            		{
        	            			AMFDataMixedArray amfObj = (AMFDataMixedArray)dataList.get(2);
        	               	 		for(String propName:amfObj.getKeys()) {
        	            				AMFData propValue = amfObj.get(propName);
        	            				if (mediaWriter != null) {
        	            					mediaWriter.putMetaData(propName, propValue);
        	            				}
        	            			}
        	            		}
        					}
        				}
    	            }
    	    	}
    	    	catch (Exception e)
    	    	{
    	    		// A parse failure leaves commitData true, so the bytes are still recorded as
    	    		// an ordinary data packet.
    	    		WMSLoggerFactory.getLogger(RecordReceiver.class).warn("RecordReceiver.addDataData: data packet is not AMF0, recording it as data", e);
    	    	}
    	    	
    	    	// Metadata frames never enter the queue or advance lastDataTime. Their buffer is
    	    	// released here because queueDataPacket, which normally does it, is not called.
    	    	if (commitData)
    	    	{
                	queueDataPacket(timestamp, stream.getDataType());
    	    	}
    	    	else
    	    	{
                	dataBuffer = null;
    	    	}
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RecordReceiver.class).error("RecordReceiver.addDataData: cannot queue data packet", e);
        }
    }

    
    /**
     * Same rule as startVideoPacket: an unfinished audio packet is discarded.
     */
    public void startAudioPacket()
    {
        if (audioBuffer != null)
        {
            WMSLoggerFactory.getLogger(null).warn("RecordReceiver.startAudioPacket: dropping unfinished audio packet");
            audioBuffer = null;
        }
    }
    
    public void addAudioData(byte[] data, int offset, int size, int totalSize, long timestamp)
    {
    	ensureMediaWriter();
    	
        try
        {
            if (audioBuffer == null) {
                audioBuffer = ByteBuffer.allocate(totalSize);
            }
            // Zero-length chunks skip the put. With totalSize 0 the packet completes at once,
            // empty, and the codec id is left unchanged.
            if (size > 0)
            {
                audioBuffer.put(data, offset, size);
            }
            
            if (audioBuffer.position() == totalSize)
            {
                if (totalSize > 0)
                {
                	// The high four bits of the first byte become the audio codec id: a first byte
                	// of 0x2B gives 2.
                	int audioCodecId = (audioBuffer.get(0) >> 4) & 0x0F;
                    synchronized(codecLock)
                    {
                    	this.audioCodecId = audioCodecId;
                    }
                }
                
                queueAudioPacket(timestamp);
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RecordReceiver.class).error("RecordReceiver.addAudioData: cannot queue audio packet", e);
        }
    }
   
    /**
     * Computes the packet's gap, queues it unless the cap is hit, then lets commitBuffered decide
     * whether anything can be written.
     */
    private final void queueVideoPacket(long timestamp)
    {
		// On the first packet the full timestamp is kept, otherwise the gap: timestamps 5000 then
		// 5033 give 5000 then 33. lastVideoTime advances even when the packet is dropped or
		// publishing is off, so the next gap is measured from the dropped packet.
		boolean timecodeReset = lastVideoTime == -1;	// In case new publish
		long timecode = timecodeReset?0:timestamp - lastVideoTime;
		
		if (timecodeReset)			
			timecode = timestamp;
		lastVideoTime = timestamp;

        if (publishing)
        {
            // Rewinding sets position back to 0, so the writer reads the packet from its first
            // byte.
            videoBuffer.rewind();
            
			// A cap of 0 or less queues every packet without limit.
			if (maxWaitingPackets > 0)
			{
				if (videoQueue.size() >= maxWaitingPackets)
				{
		    		if (maxWaitingPackets > 0 && queueFullWarning)
		    		{
		    			WMSLoggerFactory.getLogger(RecordReceiver.class).warn("RecordReceiver.queueVideoPacket["+stream.getContextStr()+"]: video queue full, dropping packets: max/size: "+maxWaitingPackets+"/"+videoQueue.size());
		    			queueFullWarning = false;
		    		}
				}
				else
				{
					RecordPacket packet = new RecordPacket(9, videoBuffer, timestamp, timecode);
					videoQueue.add(packet);
					videoCount++;
				}
			}
			else
			{
				RecordPacket packet = new RecordPacket(9, videoBuffer, timestamp, timecode);
				videoQueue.add(packet);
				videoCount++;
			}
        	commitBuffered();
        }
        
        // The queued packet now owns this buffer, so the next chunk must allocate a fresh one
        // instead of appending to it.
        videoBuffer = null;
    }
    
    /**
     * Same flow as queueVideoPacket. The packet also stores the stream's data type, which
     * writePackets passes to the writer.
     */
    private final void queueDataPacket(long timestamp, int dataType) {
		boolean timecodeReset = lastDataTime == -1;	// In case new publish
		long timecode = timecodeReset?0:timestamp - lastDataTime;
		
		if (timecodeReset)			
			timecode = timestamp;
		lastDataTime = timestamp;

        if (publishing)
        {
        	dataBuffer.rewind();
            
			if (maxWaitingPackets > 0)
			{
				if (dataQueue.size() >= maxWaitingPackets)
				{
		    		if (maxWaitingPackets > 0 && queueFullWarning)
		    		{
		    			WMSLoggerFactory.getLogger(RecordReceiver.class).warn("RecordReceiver.queueDataPacket["+stream.getContextStr()+"]: data queue full, dropping packets: max/size: "+maxWaitingPackets+"/"+dataQueue.size());
		    			queueFullWarning = false;
		    		}
				}
				else
				{
					RecordPacket packet = new RecordPacket(18, dataBuffer, timestamp, timecode, dataType);
					dataQueue.add(packet);
					dataCount++;
				}
			}
			else
			{
				RecordPacket packet = new RecordPacket(18, dataBuffer, timestamp, timecode, dataType);
				dataQueue.add(packet);
				dataCount++;
			}
        	commitBuffered();
        }
        
    	dataBuffer = null;
    }

    /**
     * Same flow as queueVideoPacket, except that the queue check and the add are made under
     * queueLock.
     */
    private final void queueAudioPacket(long timestamp)
    {
		boolean timecodeReset = lastAudioTime == -1;	// In case new publish
		long timecode = timecodeReset?0:timestamp - lastAudioTime;
		
		if (timecodeReset)			
			timecode = timestamp;
		lastAudioTime = timestamp;

        if (publishing)
        {
            audioBuffer.rewind();

    		// The full state is recorded inside the lock, and the warning is logged after the lock
    		// is released.
    		boolean queueFull = false;
            synchronized(queueLock)
            {
				if (maxWaitingPackets > 0)
				{
					if (audioQueue.size() >= maxWaitingPackets)
					{
			    		if (maxWaitingPackets > 0)
			    		{
			    			queueFull = true;
			    		}
					}
					else
					{
						RecordPacket packet = new RecordPacket(8, audioBuffer, timestamp, timecode);
						audioQueue.add(packet);
						audioCount++;
					}
				}
				else
				{
					RecordPacket packet = new RecordPacket(8, audioBuffer, timestamp, timecode);
					audioQueue.add(packet);
					audioCount++;
				}
            }

            if (queueFull && queueFullWarning)
    		{
    			WMSLoggerFactory.getLogger(RecordReceiver.class).warn("RecordReceiver.queueAudioPacket["+stream.getContextStr()+"]: audio queue full, dropping packets: max/size: "+maxWaitingPackets+"/"+audioQueue.size());
    			queueFullWarning = false;
    		}

            commitBuffered();
        }
        
        audioBuffer = null;
    }
  
    /**
     * The final drain used by publish(). Unlike commitBuffered it ignores packet age and takes
     * everything queued. If reorderPackets has not yet run, it runs first, so the start is trimmed
     * even when the recording never reached the buffer time.
     */
    private final void commitPackets()
    {
    	ensureMediaWriter();
    	MediaStreamRecordWriter writer = this.writer;

        synchronized(queueLock)
        {
            int audioLength = audioQueue.size();
            int videoLength = videoQueue.size();
            int dataLength = dataQueue.size();
            // The first check runs under the lock only to bail out early. The queues are measured
            // again before taking because reorderPackets may shrink them.
            if (!recording || writer == null || (audioLength <= 0 && videoLength <= 0 && dataLength <= 0))
            {
                return;
            }
        }

    	try
    	{
	        synchronized(queueLock)
	        {
	        	if (needsFlush)
	        	{
		        	reorderPackets();
		        	needsFlush = false;
	        	}
	        }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RecordReceiver.class).error("RecordReceiver.commitPackets: cannot reorder packets", e);
    	}
    	
    	// Suck current set for later processing
    	CommitData commitData = new CommitData();
    	try
    	{
            // Suck the written audio/video packets out and timecode order
	        synchronized(queueLock)
	        {
	            int audioLength = audioQueue.size();
	            int videoLength = videoQueue.size();
	            int dataLength = dataQueue.size();
	            
	            // Merges the three queues by head timestamp. On ties data goes first, then audio,
	            // then video. With heads data 100, audio 100 and video 90, the order taken is
	            // video, then data, then audio.
	            while (audioLength > 0 || videoLength > 0 || dataLength > 0)
	            {
	                long smallestAudioTimecode = Long.MAX_VALUE;
	                long smallestVideoTimecode = Long.MAX_VALUE;
	                long smallestDataTimecode = Long.MAX_VALUE;

	                if (audioLength > 0) {
	                	smallestAudioTimecode = audioQueue.get(0).timestamp;
	                }
	                
	                if (videoLength > 0) {
	                	smallestVideoTimecode = videoQueue.get(0).timestamp;
	                }
	                
	                if (dataLength > 0) {
	                	smallestDataTimecode = dataQueue.get(0).timestamp;
	                }

	                
	                // Data is smallest
	                if (dataLength > 0 && (smallestDataTimecode <= smallestVideoTimecode) && (smallestDataTimecode <= smallestAudioTimecode)) {
	                    RecordPacket packet = dataQueue.remove(0);
	                    dataLength--;
	                    commitData.addData(packet);
	                }
	                
	                
	                // Audio is smallest
	                else if (audioLength > 0 && (smallestAudioTimecode <= smallestVideoTimecode) && (smallestAudioTimecode <= smallestDataTimecode))
	                {
	                    RecordPacket packet = audioQueue.remove(0);
	                    audioLength--;
	                    commitData.addAudio(packet);
	                }
	                
	                // Video is smallest
	                else if (videoLength > 0 && (smallestVideoTimecode <= smallestAudioTimecode) && (smallestVideoTimecode <= smallestDataTimecode))
	                {
	                    RecordPacket packet = videoQueue.remove(0);
	                    videoLength--;
	                    commitData.addVideo(packet);
	                }
	                
	                // Something wrong
	                else
	                	break;
	            }
	        }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RecordReceiver.class).error("RecordReceiver.commitPackets: cannot take packets out of the queues", e);
    	}

        // Write the data
    	if (commitData.isInited())
    	{
    		// The drain passes true for usedFirstTimecode, and commitBuffered passes false.
    		boolean usedFirstTimecode = true;
    		boolean first = firstCommit;
	        
    		// firstCommit is cleared before writing, so a failure inside writePackets does not
    		// cause a second "first" batch.
    		firstCommit = false;
    		
	        writePackets(writer, commitData, first, usedFirstTimecode);
    	}
    }

    /**
     * Caller holds queueLock, and the nested synchronized re-enters it. Returns true if any queue
     * head has waited longer than forceCommitLimit. Otherwise only the queue whose head has the
     * smallest timestamp is tested against commitLimit. With a limit of 5000, an audio head at ts
     * 180 that waited 3000 ms blocks the write, even if the video head at ts 200 waited 6000 ms,
     * until some head passes the force limit.
     */
    private final boolean shouldCommit(long currentTime, int commitLimit, int forceCommitLimit)
    {
    	boolean result = false;
    	
        synchronized(queueLock)
        {
        	int audioLength = audioQueue.size();
        	int videoLength = videoQueue.size();
        	int dataLength = dataQueue.size();

            if (audioLength > 0 || videoLength > 0 || dataLength > 0)
            {
            	// An empty queue counts as age 0, so it never triggers a forced commit.
            	long audioForceCommitTime = 0;
            	long videoForceCommitTime = 0;
            	long dataForceCommitTime = 0;
            	
            	if (audioLength > 0)
            		audioForceCommitTime = currentTime - audioQueue.get(0).arrivalTime;
            	
            	if (videoLength > 0) 
            		videoForceCommitTime = currentTime - videoQueue.get(0).arrivalTime;
            	
            	if (dataLength > 0)
            		dataForceCommitTime = currentTime - dataQueue.get(0).arrivalTime;
            	
            	long smallestAudioTimecode = Long.MAX_VALUE;
            	long smallestVideoTimecode = Long.MAX_VALUE;
            	long smallestDataTimecode = Long.MAX_VALUE;
            	
            	if (audioLength > 0) 
            		smallestAudioTimecode = audioQueue.get(0).timestamp;
				
            	if (videoLength > 0)
            		smallestVideoTimecode = videoQueue.get(0).timestamp;
				
            	if (dataLength > 0)
            		smallestDataTimecode = dataQueue.get(0).timestamp;

            	if (audioForceCommitTime > forceCommitLimit || videoForceCommitTime > forceCommitLimit || dataForceCommitTime > forceCommitLimit)
            	{
            		result = true;
            	}
            	else
            	{
            		// Check the queue holding the smallest timecode
            		if (dataLength > 0 && (smallestDataTimecode <= smallestVideoTimecode) && (smallestDataTimecode <= smallestAudioTimecode))
            		{
                        result = dataForceCommitTime > commitLimit;
            		}
            		else if (audioLength > 0 && (smallestAudioTimecode <= smallestVideoTimecode) && (smallestAudioTimecode <= smallestDataTimecode)) {
                        result = audioForceCommitTime > commitLimit;
            		}
            		else if (videoLength > 0 && (smallestVideoTimecode <= smallestAudioTimecode) && (smallestVideoTimecode <= smallestDataTimecode))
            		{
                        result = videoForceCommitTime > commitLimit;
            		}
            	}
            }
        }
        
        return result;
    }
    
    /**
     * Runs after every queued packet. It writes, in timestamp order, packets older than
     * commitLimit. It then forces out, oldest first, any packets older than forceCommitLimit, so
     * one stalled kind cannot hold up the others forever.
     */
    private final void commitBuffered()
    {
    	ensureMediaWriter();
    	MediaStreamRecordWriter writer = this.writer;
    	
        synchronized(queueLock)
        {
            int audioLength = audioQueue.size();
            int videoLength = videoQueue.size();
            int dataLength = dataQueue.size();
            if (!recording || writer == null || (audioLength <= 0 && videoLength <= 0 && dataLength <= 0))
            {
                return;
            }
        }

        // The wait is the larger of minBufferTime and the stream's buffer time. With skipping on,
        // it is raised to at least 500 plus the max drop time. Defaults give max(5000, 4500) =
        // 5000 ms, and forceCommitLimit is 5000*3/2 = 7500 in integer arithmetic.
        int commitLimit = minBufferTime;
		int bt = stream.getBufferTime();
		if (bt > commitLimit)
			commitLimit = bt;
		
		if (skipKeyFrameIfNoAudio)
		{
			if (commitLimit < (500+skipKeyFrameIfNoAudioMaxDropTime))
				commitLimit = (500+skipKeyFrameIfNoAudioMaxDropTime);
		}
		
		int forceCommitLimit = commitLimit*3/2;
        // A single clock reading is shared by the decision and both take loops, so packet ages
        // stay consistent within one call.
        long currentTime = System.currentTimeMillis();

    	boolean doWrite = false;

    	try
    	{
	        synchronized(queueLock)
	        {
	        	// The decision and the one-time reorder happen under one lock hold, so the trimmed
	        	// queues are what the take loops see.
	        	doWrite = shouldCommit(currentTime, commitLimit, forceCommitLimit);
	        	if (doWrite && needsFlush)
	        	{
		        	reorderPackets();
		        	needsFlush = false;
	        	}
	        }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RecordReceiver.class).error("RecordReceiver.commitBuffered: cannot reorder packets", e);
    	}
    	
    	if (doWrite)
    	{
        	CommitData commitData = new CommitData();
	        try
	        {
	            // Suck the written audio/video packets out and timecode order
		        synchronized(queueLock)
		        {
	                int audioLength = audioQueue.size();
	                int videoLength = videoQueue.size();
	                int dataLength = dataQueue.size();
	                
	                // Takes heads in timestamp order, with the same tie order as commitPackets,
	                // but stops at the first smallest-timestamp head that is not yet older than
	                // commitLimit. This keeps the written stream ordered instead of skipping past
	                // a young head.
	                while (audioLength > 0 || videoLength > 0 || dataLength > 0)
	                {
	                    long smallestAudioTimecode = Long.MAX_VALUE;
	                    long smallestVideoTimecode = Long.MAX_VALUE;
	                    long smallestDataTimecode = Long.MAX_VALUE;
	                    
	                	long audioForceCommitTime = 0;
	                	long videoForceCommitTime = 0;
	                	long dataForceCommitTime = 0;
	                	
	                	if (audioLength > 0)
	                		audioForceCommitTime = currentTime - audioQueue.get(0).arrivalTime;
	                	
	                	if (videoLength > 0) 
	                		videoForceCommitTime = currentTime - videoQueue.get(0).arrivalTime;
	                	
	                	if (dataLength > 0)
	                		dataForceCommitTime = currentTime - dataQueue.get(0).arrivalTime;
	                	
	                    if (audioLength > 0)
	                    	smallestAudioTimecode = audioQueue.get(0).timestamp;
	                    	
	                    if (videoLength > 0)
	                    	smallestVideoTimecode = videoQueue.get(0).timestamp;
	                    	
	                    if (dataLength > 0)
	                    	smallestDataTimecode = dataQueue.get(0).timestamp;

	                    // Data is smallest
	                    if (dataLength > 0 && (smallestDataTimecode <= smallestVideoTimecode) && (smallestDataTimecode <= smallestAudioTimecode))
	                    {
	                    	if (dataForceCommitTime > commitLimit)
	                    	{
			                    RecordPacket packet = dataQueue.remove(0);
	    	                    dataLength--;
				                commitData.addData(packet);
	                    	}
	                    	else
	                    		break;
	                    }
	                    
	                    // Audio is smallest
	                    else if (audioLength > 0 && (smallestAudioTimecode <= smallestVideoTimecode) && (smallestAudioTimecode <= smallestDataTimecode))
	                    {
	                    	if (audioForceCommitTime > commitLimit)
	                    	{
			                    RecordPacket packet = audioQueue.remove(0);
	    	                    audioLength--;
				                commitData.addAudio(packet);
	                    	}
	                    	else
	                    		break;
	                    }
	                    
	                    // Video is smallest
	                    else if (videoLength > 0 && (smallestVideoTimecode <= smallestAudioTimecode) && (smallestVideoTimecode <= smallestDataTimecode))
	                    {
	                    	if (videoForceCommitTime > commitLimit)
	                    	{
			                    RecordPacket packet = videoQueue.remove(0);
	    	                    videoLength--;
				                commitData.addVideo(packet);
	                    	}
	                    	else
	                    		break;
	                    }
	                    
	                    // Something wrong
	                    else
	                    	break;
	                }
		        }
	        }
	        catch (Exception e)
	        {
	    		WMSLoggerFactory.getLogger(RecordReceiver.class).error("RecordReceiver.commitBuffered: cannot take buffered packets out of the queues", e);
	        }
	        
	    	try
	    	{
	            // Force out the longest waiting packets once past the force limit
		        synchronized(queueLock)
		        {
	                int audioLength = audioQueue.size();
	                int videoLength = videoQueue.size();
	                int dataLength = dataQueue.size();
	                
	                // Runs only while some head is past forceCommitLimit, and takes whichever head
	                // waited longest regardless of timestamp. With video and data waiting equally,
	                // data wins, and audio wins over video.
	                while (audioLength > 0 || videoLength > 0 || dataLength > 0)
	                {
	                	long audioForceCommitTime = 0;
	                	long videoForceCommitTime = 0;
	                	long dataForceCommitTime = 0;
	                	
	                	if (audioLength > 0)
	                		audioForceCommitTime = currentTime - audioQueue.get(0).arrivalTime;
	                	
	                	if (videoLength > 0) 
	                		videoForceCommitTime = currentTime - videoQueue.get(0).arrivalTime;
	                	
	                	if (dataLength > 0)
	                		dataForceCommitTime = currentTime - dataQueue.get(0).arrivalTime;
	                	
	                	if (audioForceCommitTime > forceCommitLimit || videoForceCommitTime > forceCommitLimit || dataForceCommitTime > forceCommitLimit)
	                	{
		                    // Data waited longest
		                    if (dataLength > 0 && (dataForceCommitTime >= videoForceCommitTime) && (dataForceCommitTime >= audioForceCommitTime))
		                    {
				                RecordPacket packet = dataQueue.remove(0);
		                        dataLength--;
					            commitData.addData(packet);
		                    }		                    
		                    
		                    // Audio waited longest
		                    else if (audioLength > 0 && (audioForceCommitTime >= videoForceCommitTime) && (audioForceCommitTime >= dataForceCommitTime))
		                    {
				                RecordPacket packet = audioQueue.remove(0);
		                        audioLength--;
					            commitData.addAudio(packet);
		                    }
		                    
		                    // Video waited longest
		                    else if (videoLength > 0 && (videoForceCommitTime >= audioForceCommitTime) && (videoForceCommitTime >= dataForceCommitTime))
		                    {
				                RecordPacket packet = videoQueue.remove(0);
		                        videoLength--;
					            commitData.addVideo(packet);
		                    }		                    
		                    
		                    // Something wrong
		                    else
		                    	break;
	                	}
	                	else
	                		break;
	                }
		        }
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(RecordReceiver.class).error("RecordReceiver.commitBuffered: cannot force out waiting packets", e);
	    	}
	        
	        // Write the data
	    	if (commitData.isInited())
	    	{
	    		// Batches from the buffered path are marked as not using the first timecode.
	    		boolean usedFirstTimecode = false;
	    		boolean first = firstCommit;
		        
	    		firstCommit = false;
	    		
		        if (first && waitForVideoKeyFrame)
		        {
		        	if (videoCount >= 2)
		        	{
		        	}
		        }
		        
		        writePackets(writer, commitData, first, usedFirstTimecode);
	    	}
    	}
    }
    
    /**
     * Runs once per recording, under queueLock, and only when waitForVideoKeyFrame is on. It picks
     * a video keyframe to start from, drops the video, audio and data queued before that start
     * while keeping the last codec config and onMetaData packet, and pulls early data timestamps
     * up to the first media timestamp.
     */
    private final void reorderPackets()
    {
        synchronized(queueLock)
        {
            if (!waitForVideoKeyFrame)
            	return;
        	
            // Move audio that needs to be thrown away 
        	// Flip the keyframe and the audio
        	// Merge audio and video timecode order
        	
            int audioLength = audioQueue.size();
            int videoLength = videoQueue.size();
            int dataLength = dataQueue.size();
            
            int audioIndex = 0;
            int videoIndex = 0;
            int dataIndex = 0;
            
            // Builds a merged view without removing anything. On ties video goes first, then data,
            // then audio. This differs from the take loops, which put data first.
            List<RecordPacket> interleaved = new ArrayList<RecordPacket>();
            while (audioLength > 0 || videoLength > 0|| dataLength > 0)
            {
                long smallestAudioTimecode = Long.MAX_VALUE;
                long smallestVideoTimecode = Long.MAX_VALUE;
                long smallestDataTimecode = Long.MAX_VALUE;

                if (audioLength > 0) {
                	smallestAudioTimecode = audioQueue.get(audioIndex).timestamp;
                }
                
                if (videoLength > 0) {
                	smallestVideoTimecode = videoQueue.get(videoIndex).timestamp;
                }
                
                if (dataLength > 0) {
                	smallestDataTimecode = dataQueue.get(dataIndex).timestamp;
                }
                
                // Video is smallest
                if (videoLength > 0 && smallestVideoTimecode <= smallestAudioTimecode && smallestVideoTimecode <= smallestDataTimecode)
                {
	                RecordPacket packet = videoQueue.get(videoIndex);
	                // listIndex keeps the packet's position in its own queue, and the trimming
	                // below uses it as a count of head entries to remove.
	                packet.listIndex = videoIndex;
	                interleaved.add(packet);
	                videoIndex++;
	                videoLength--;
                }
                
                // Data is smallest
                else if (dataLength > 0 && smallestDataTimecode <= smallestAudioTimecode && smallestDataTimecode <= smallestVideoTimecode) {
                	RecordPacket packet = dataQueue.get(dataIndex);
                	packet.listIndex = dataIndex;
                	interleaved.add(packet);
                	dataIndex++;
                	dataLength--;
                }
                
                // Audio is smallest
                else if (audioLength > 0)
                {
	                RecordPacket packet = audioQueue.get(audioIndex);
	                packet.listIndex = audioIndex;
	                interleaved.add(packet);
	                audioIndex++;
	                audioLength--;
                }
                
                // No more
                else
                	break;
            }
            
            if (debugRecordWrites)
            {
			    long videoTs = -1;
			    long audioTs = -1;
			    long dataTs = -1;
			    
			    long videoCalcTs = -1;
			    long audioCalcTs = -1;
			    long dataCalcTs = -1;

            	if (videoQueue.size() > 0)
            	{
            	    videoTs = videoQueue.get(0).timestamp;
            	    videoCalcTs = videoQueue.get(0).calcTimestamp;
            	}
            	
            	if (audioQueue.size() > 0)
            	{
            	    audioTs = audioQueue.get(0).timestamp;
            	    audioCalcTs = audioQueue.get(0).calcTimestamp;
            	}
            	
            	if (dataQueue.size() > 0)
            	{
            	    dataTs = dataQueue.get(0).timestamp;
            	    dataCalcTs = dataQueue.get(0).calcTimestamp;
            	}
            	
    			WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: before reorder"+" first ts video/audio/data: "+videoTs+"/"+audioTs+"/"+dataTs+" calc: "+videoCalcTs+"/"+audioCalcTs+"/"+dataCalcTs);
            }
            
            if (interleaved.size() > 0)
            {
            	// One entry per keyframe: its video index and time, the audio and data packets
            	// since the previous keyframe, and the first audio and data packet after it with
            	// their indexes.
            	class KeyFrameItem
            	{
            		int keyFrameIndex = -1;
            		long keyFrameTime = -1;
            		
            		int audioBeforeKey = 0;
            		int audioAfterKey = 0;
            		long firstAudioTime = -1;
            		int firstAudioIndex = -1;
            		
            		int dataBeforeKey = 0;
            		int dataAfterKey = 0;
            		long firstDataTime = -1;
            		int firstDataIndex = -1;
            	}
                List<KeyFrameItem> keyFrames = new ArrayList<KeyFrameItem>();
            	
            	KeyFrameItem kfitem = new KeyFrameItem();
            	KeyFrameItem lastKfItem = null;
            	
            	// kfitem is replaced right after its keyframe is recorded. So each non-config
            	// audio or data packet counts toward the before-count of the next keyframe's item
            	// and the after-count of the latest keyframe's item. For video key@0, audio@20,
            	// audio@40, key@1000, audio@1010, the first item has 2 audio after, with the first
            	// at 20, and the second item has 2 before and 1 after.
            	for(RecordPacket packet:interleaved)
            	{
            		switch(packet.type)
            		{
            			case 9:
            				// Codec config packets are excluded even if they test as keyframes, so
            				// a start is always a real frame.
            				if (!packet.isVideoCodecConfig() && packet.isVideoKeyFrame())
            				{
                        		kfitem.keyFrameTime = packet.timestamp;
                        		kfitem.keyFrameIndex = packet.listIndex;
                        		
                        		keyFrames.add(kfitem);
                        		lastKfItem = kfitem;
                        		kfitem = new KeyFrameItem();      			
            				}
            				break;
            			case 8:
            				if (!packet.isAudioCodecConfig())
            				{
            					if (kfitem.keyFrameTime >= 0)
            					{
            						kfitem.audioAfterKey++;
            						if (kfitem.firstAudioTime <= 0)
            						{
                						kfitem.firstAudioTime = packet.timestamp;
                						kfitem.firstAudioIndex = packet.listIndex;
            						}
            					}
            					else 
        					    	kfitem.audioBeforeKey++;
            					
            					if (lastKfItem != null)
            					{
            						lastKfItem.audioAfterKey++;
            						if (lastKfItem.firstAudioTime < 0)
            						{
            							lastKfItem.firstAudioTime = packet.timestamp;
            							lastKfItem.firstAudioIndex = packet.listIndex;
            						}
            					}
            				}
            				break;
            			case 18:
            				if (kfitem.keyFrameTime >= 0)
            				{
            					kfitem.dataAfterKey++;
            					if (kfitem.firstDataTime < 0)
            					{
            						kfitem.firstDataTime = packet.timestamp;
            						kfitem.firstDataIndex = packet.listIndex;
            					}
            				}
            				else 
        					    kfitem.dataBeforeKey++;
            				
        					if (lastKfItem != null)
        					{
        						lastKfItem.dataAfterKey++;
        						if (lastKfItem.firstDataTime < 0)
        						{
        							lastKfItem.firstDataTime = packet.timestamp;
        							lastKfItem.firstDataIndex = packet.listIndex;
        						}
        					}
            				break;
            		}
            	}
            	
        		if (debugRecordWrites)
        			WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: "+"keyFrames: "+keyFrames.size()+" span: "+(interleaved.get(interleaved.size()-1).timestamp-interleaved.get(0).timestamp)+" skipKeyFrameIfNoAudio: "+skipKeyFrameIfNoAudio+" tolerance: "+skipKeyFrameIfNoAudioTolerance+" maxDropTime: "+skipKeyFrameIfNoAudioMaxDropTime);
            	
        		if (debugRecordWrites)
            	{
                	for(int i = 0; i < keyFrames.size(); i++)
                	{
                		KeyFrameItem item = keyFrames.get(i);
                		
                		WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: keyFrame["+i+"]"+" video index: "+item.keyFrameIndex+" time: "+item.keyFrameTime);
                		WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: keyFrame["+i+"]"+" first audio index: "+item.firstAudioIndex+" time: "+item.firstAudioTime+" before key: "+item.audioBeforeKey+" after key: "+item.audioAfterKey);
                		WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: keyFrame["+i+"]"+" first data index: "+item.firstDataIndex+" time: "+item.firstDataTime+" before key: "+item.dataBeforeKey+" after key: "+item.dataAfterKey);
                	}
            	}
                
                // Make sure we have a KeyFrame
                if (keyFrames.size() > 0)
                {
            		// The default start is the first keyframe. droppedTime stays 0 unless the max
            		// drop time stops the search.
            		KeyFrameItem kfitemUse = keyFrames.get(0);
            		long droppedTime = 0;
            		
            		// Skip keyframes without nearby audio as long as the max drop time is not reached
            		if (skipKeyFrameIfNoAudio && audioQueue.size() > 0)
            		{
                		int keyItem = 0;
                		boolean foundAudio = false;
                    	long droppedTimestamp = kfitemUse.keyFrameTime;

                    	for(;;)
                    	{
                    		// A keyframe qualifies if audio arrived since the previous keyframe,
                    		// or if its first following audio is within the tolerance. With
                    		// tolerance 150, a keyframe at 0 whose first audio comes at 200 fails.
                    		// A keyframe at 2000 with earlier audio passes, because 2000 - 0 is
                    		// within a max drop time of 4000.
                    		if (kfitemUse.audioBeforeKey > 0 || (kfitemUse.firstAudioTime >= 0 && (kfitemUse.firstAudioTime-kfitemUse.keyFrameTime) <= skipKeyFrameIfNoAudioTolerance))
                    		{
                    			if (debugRecordWrites)
            			        	WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: keyframe has audio: before key: "+kfitemUse.audioBeforeKey+" first audio after key (ms): "+(kfitemUse.firstAudioTime-kfitemUse.keyFrameTime));
                    			foundAudio = true;
                    			break;
                    		}
                    		
                    		keyItem++;
                    		// No keyframe qualified, so the code falls back to the first one.
                    		if (keyItem >= keyFrames.size())
                    		{
                    			if (debugRecordWrites)
                    				WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: no keyframe with audio, using the first of: "+keyFrames.size());
                    			keyItem = 0;
            					kfitemUse = keyFrames.get(keyItem);
                    			break;
                    		}
                    		
                			kfitemUse = keyFrames.get(keyItem);
            				
            				// Can not keep dropping past max
            				if ((kfitemUse.keyFrameTime - droppedTimestamp) > skipKeyFrameIfNoAudioMaxDropTime)
            				{
            					if (debugRecordWrites)
            						WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: max drop time reached: dropped/max: "+(kfitemUse.keyFrameTime-droppedTimestamp)+"/"+skipKeyFrameIfNoAudioMaxDropTime);
            					
            					droppedTime = kfitemUse.keyFrameTime - droppedTimestamp;
            					
            					// Reset back to first one
            					keyItem = 0;
            					kfitemUse = keyFrames.get(keyItem);
            					break;
            				}
                    	}
                    	
                    	// Found a keyframe with audio
                    	if (foundAudio)
                    	{
                    		if (keyItem > 0)
                    			WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: skipped keyframes without audio: "+keyItem+" dropped (ms): "+(kfitemUse.keyFrameTime - droppedTimestamp));
                    	}
                    	else if (droppedTime > 0)
                    	{
                    		WMSLoggerFactory.getLogger(RecordReceiver.class).warn("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: keyframe without audio kept, dropped (ms): "+droppedTime+" max drop time: "+skipKeyFrameIfNoAudioMaxDropTime+" first audio after key (ms): "+(kfitemUse.firstAudioTime - kfitemUse.keyFrameTime));
                    	}
                    	else
                    	{
                    		WMSLoggerFactory.getLogger(RecordReceiver.class).warn("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: no keyframe with audio found"+", first audio after key (ms): "+(kfitemUse.firstAudioTime - kfitemUse.keyFrameTime));
                    	}
            		}
            		
                	if (kfitemUse != null)
                	{
                        audioLength = audioQueue.size();
                        videoLength = videoQueue.size();
                        dataLength = dataQueue.size();
                        
                        // Drop the video before the keyframe and just keep the codec config
                        if (kfitemUse.keyFrameIndex >= 0)
                        {
                        	RecordPacket lastCodecPacket = null;
	                		for(int i = 0; i < kfitemUse.keyFrameIndex; i++)
	                		{
	                			RecordPacket packet = videoQueue.remove(0);
	                			if (packet.isVideoCodecConfig())
	                			{
	                				lastCodecPacket = packet;
	                			}
	                		}
                    		if (lastCodecPacket != null)
                    		{
                    			long oldTimestamp = lastCodecPacket.timestamp;
                    			
                    			long newTimestamp = lastCodecPacket.timestamp;
                    			if (videoQueue.size() > 0)
                    				newTimestamp = videoQueue.get(0).timestamp;
                    			
                    			lastCodecPacket.timestamp = newTimestamp;
                        		// calcTimestamp is set to the absolute time as well. Packets
                        		// re-stamped here reach the head of their queue, so the
                        		// first-written rebasing in writePackets subtracts baseTime from
                        		// them.
                        		lastCodecPacket.calcTimestamp = newTimestamp;
                        		
                        		if (debugRecordWrites)
                        			WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: moved video codec config: queue: "+videoQueue.size()+" from: "+oldTimestamp+" to: "+lastCodecPacket.timestamp+" shift: "+(lastCodecPacket.timestamp-oldTimestamp));
                    			videoQueue.add(0, lastCodecPacket);
                    		}
                        }
                        
                    	// Remove the audio so the first audio will hit after the first video keyframe and just keep the codec config
                        if (kfitemUse.firstAudioIndex >= 0)
                        {
                        	RecordPacket lastCodecPacket = null;
	                		for(int i = 0; i < kfitemUse.firstAudioIndex; i++)
	                		{
	                			RecordPacket packet = audioQueue.remove(0);
	                			if (packet.isAudioCodecConfig())
	                			{
	                				lastCodecPacket = packet;
	                			}
	                		}
                    		if (lastCodecPacket != null)
                    		{
                    			long oldTimestamp = lastCodecPacket.timestamp;
                    			
                    			long newTimestamp = lastCodecPacket.timestamp;
                    			if (audioQueue.size() > 0)
                    				newTimestamp = audioQueue.get(0).timestamp;
                    			
                    			lastCodecPacket.timestamp = newTimestamp;
                        		lastCodecPacket.calcTimestamp = newTimestamp;
                        		
                        		if (debugRecordWrites)
                        			WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: moved audio codec config: queue: "+audioQueue.size()+" from: "+oldTimestamp+" to: "+lastCodecPacket.timestamp+" shift: "+(lastCodecPacket.timestamp-oldTimestamp));
                    			audioQueue.add(0, lastCodecPacket);
                    		}
                        }

                        // After audio appended rewrite data just keep the onMetaData packet
                        if (kfitemUse.firstDataIndex >= 0)
                        {
                        	RecordPacket lastOnMetaData = null;
	                		for(int i = 0; i < kfitemUse.firstDataIndex; i++)
	                		{
	                			RecordPacket packet = dataQueue.remove(0);
	                			if (packet.isOnMetadata())
	                			{
	                				lastOnMetaData = packet;
	                			}
	                		}
                    		if (lastOnMetaData != null)
                    		{
                    			dataQueue.add(0, lastOnMetaData);
                    		}
                        }
                        
                		// Move data packets ahead of the first media packet up to its timestamp
                		if (dataQueue.size() > 0)
                		{
                			long mediaFirstTimestamp = Long.MAX_VALUE;
                			
                    		if (audioQueue.size() > 0)
                    		{
                    			RecordPacket packet = audioQueue.get(0);
                    			if (packet.timestamp < mediaFirstTimestamp)
                    				mediaFirstTimestamp = packet.timestamp;
                    		}
                    		
                    		if (videoQueue.size() > 0)
                    		{
                    			RecordPacket packet = videoQueue.get(0);
                    			if (packet.timestamp < mediaFirstTimestamp)
                    				mediaFirstTimestamp = packet.timestamp;
                    		}

                    		if (mediaFirstTimestamp < Long.MAX_VALUE)
                    		{
                    			for(int i = 0; i < dataQueue.size(); i++)
                    			{
                        			RecordPacket packet = dataQueue.get(i);
                        			if (packet.timestamp >= mediaFirstTimestamp)
                        				break;
                        			else
                        			{
                            	        if (debugRecordWrites)
                            	        	WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: moving data packet["+i+"] from: "+packet.timestamp+" to: "+mediaFirstTimestamp);
                        				packet.timestamp = mediaFirstTimestamp;
                        				if (i == 0)
                        					packet.calcTimestamp = packet.timestamp;
                        			}
                    			}
                    		}
                		}
                    		
                        if (debugRecordWrites)
                        {
        			        long videoTs = -1;
        			        long audioTs = -1;
        			        long dataTs = -1;
        			        
        			        long videoCalcTs = -1;
        			        long audioCalcTs = -1;
        			        long dataCalcTs = -1;

                        	if (videoQueue.size() > 0)
                        	{
                        	    videoTs = videoQueue.get(0).timestamp;
                        	    videoCalcTs = videoQueue.get(0).calcTimestamp;
                        	}
                        	
                        	if (audioQueue.size() > 0)
                        	{
                        	    audioTs = audioQueue.get(0).timestamp;
                        	    audioCalcTs = audioQueue.get(0).calcTimestamp;
                        	}
                        	
                        	if (dataQueue.size() > 0)
                        	{
                        	    dataTs = dataQueue.get(0).timestamp;
                        	    dataCalcTs = dataQueue.get(0).calcTimestamp;
                        	}
                        	
                			WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: after reorder"+" video before/after: "+videoLength+"/"+videoQueue.size()+" audio: "+audioLength+"/"+audioQueue.size()+" data: "+dataLength+"/"+dataQueue.size());
                			WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.reorderPackets["+stream.getContextStr()+"]: after reorder"+" first ts video/audio/data: "+videoTs+"/"+audioTs+"/"+dataTs+" calc: "+videoCalcTs+"/"+audioCalcTs+"/"+dataCalcTs);
                        }
                	}
                }
            }
        }
    }
    
    /**
     * Turns a batch into per-kind buffer and timecode lists and hands them to the writer in one
     * add call. The first call also starts the writer on the executor.
     */
    private final void writePackets(MediaStreamRecordWriter writer, CommitData commitData, boolean first, boolean usedFirstTimecode)
    {
    	try
    	{
	        // Base time is the first committed timestamp so written timecodes start at zero
	        if (baseTime < 0)
	        {
	            baseTime = commitData.firstTimestamp;
	        }
	
			if (debugRecordWrites)
			{
				if (first)
					WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.writePackets["+stream.getContextStr()+"]: baseTime: "+baseTime);
			}
	        
	        List<ByteBuffer> audioPackets = new ArrayList<ByteBuffer>();
	        List<ByteBuffer> videoPackets = new ArrayList<ByteBuffer>();
	        List<ByteBuffer> dataPackets = new ArrayList<ByteBuffer>();

	        List<Long> audioTimecodes = new ArrayList<Long>();
	        List<Long> videoTimecodes = new ArrayList<Long>();
	        List<Long> dataTimecodes = new ArrayList<Long>();
	        List<Integer> dataTypes = new ArrayList<Integer>();
	
			// Three passes cover audio, video and data. All three lists exist because callers
			// invoke this only when isInited() is true.
			for(int i = 0; i < 3; i++)
			{
				List<RecordPacket> packets = null;
	            
	            switch(i)
	            {
	            	case 0:
	            		packets = commitData.audioPackets;
	            		break;
	            	case 1:
	            		packets = commitData.videoPackets;
	            		break;
	            	case 2:
	            		packets = commitData.dataPackets;
	            		break;
	            }

	            int numSent = 0;

	            if (packets.size() > 0)
	            {
		            for(RecordPacket packet:packets)
		            {
		                // Only the first packet of each kind ever written is rebased. With
		                // baseTime 5000, a first video at 5000 is written as 0 and a first audio
		                // at 5020 as 20, while later packets keep their gaps. Negative results are
		                // clamped to 0.
		                long writeTimecode = packet.calcTimestamp;

		            	switch(i)
		            	{
		            		case 0:
		            			if (!audioBaseSet)
		            			{
		            				writeTimecode -= baseTime;
		                			if (writeTimecode < 0)
		                				writeTimecode = 0;
		            				audioBaseSet = true;
		            			}
		            			
		                    	// numSent only limits debug output to ten lines per kind for the
		                    	// first batch.
		                    	if (debugRecordWrites && first && numSent < 10)
		                    	{
		                		    WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.writePackets["+stream.getContextStr()+"]: audio["+numSent+"] timecode: "+writeTimecode);
		                    		numSent++;
		                    	}
		                    	
		                		// The packet's own ByteBuffer object goes into the list handed to
		                		// the writer.
		                		audioPackets.add(packet.buffer);
		                		audioTimecodes.add(new Long(writeTimecode));
		            			break;
		            		case 1:
		            			if (!videoBaseSet)
		            			{
		            				writeTimecode -= baseTime;
		                			if (writeTimecode < 0)
		                				writeTimecode = 0;
		            				videoBaseSet = true;
		            			}
		            			
		            			if (debugRecordWrites && first && numSent < 10)
		            			{
		                		    WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.writePackets["+stream.getContextStr()+"]: video["+numSent+"] timecode: "+writeTimecode);
		                    		numSent++;
		            			}

		            			videoPackets.add(packet.buffer);
		            			videoTimecodes.add(new Long(writeTimecode));
		                		break;
		            		case 2:
		            			if (!dataBaseSet)
		            			{
		            				writeTimecode -= baseTime;
		                			if (writeTimecode < 0)
		                				writeTimecode = 0;
		            				dataBaseSet = true;
		            			}
		            			
		            			if (debugRecordWrites && first && numSent < 10)
		            			{
		        					WMSLoggerFactory.getLogger(RecordReceiver.class).info("RecordReceiver.writePackets["+stream.getContextStr()+"]: data["+numSent+"] timecode: "+writeTimecode);
		            				numSent++;
		            			}
		            			
		            			dataPackets.add(packet.buffer);
		            			dataTimecodes.add(new Long(writeTimecode));
		            			dataTypes.add(new Integer(packet.dataType));
		                		break;
		            	}
		            }
	            }
			}

            synchronized(queueLock)
            {
                if (debugRecordWrites)
                {
                	int bufferTime = minBufferTime;
            		int bt = stream.getBufferTime();
            		if (bt > bufferTime)
            			bufferTime = bt;
                	
                	WMSLoggerFactory.getLogger(RecordReceiver.class).info(
                		"RecordReceiver.writePackets: first/usedFirstTimecode: "+
                		first+"/"+
                		usedFirstTimecode+" bufferTime/stream: "+bufferTime+"/"+stream.getBufferTime()+
                		" audio packets/timecodes: "+audioPackets.size()+"/"+audioTimecodes.size()+
                		" video: "+videoPackets.size()+"/"+videoTimecodes.size()+
                		" data: "+dataPackets.size()+"/"+dataTimecodes.size()+"/"+dataTypes.size()+
                		" queues audio/video/data: "+audioQueue.size()+"/"+videoQueue.size()+"/"+dataQueue.size()
                	);
                }
            }
            
            // Adding and the running check share the writer's monitor, which publish() also uses
            // to wait. The writer is submitted only when not already running, so batches added
            // while it runs are left to that run.
            synchronized(writer)
            {
		        writer.add(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, first, usedFirstTimecode);
	            if (!writer.isRunning())
	            {
	            	writer.setRunning(true);
	            	getExecutor().execute(writer);
	            }
            }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RecordReceiver.class).error("RecordReceiver.writePackets: cannot hand packets to the write thread", e);
    	}
    }
    

    

    /**
     * Bytes still needed to finish the current audio packet. With audioSize 400 and 256 bytes
     * assembled, this returns 144. With no packet in progress, the full size is returned.
     */
    public int getAudioMissing(int audioSize)
    {
        if (audioBuffer != null) {
            return audioSize - this.audioBuffer.position();
        }
        else {
            return audioSize;
        }
    }

    /**
     * Same as getAudioMissing, for the video packet being assembled.
     */
    public int getVideoMissing(int videoSize)
    {
        if (videoBuffer != null) {
            return videoSize - this.videoBuffer.position();
        }
        else {
            return videoSize;
        }
    }
    
    /**
     * Same as getAudioMissing, for the data packet being assembled.
     */
    public int getDataMissing(int dataSize) {
    	if (dataBuffer != null) {
    		return dataSize - this.dataBuffer.position();
    	}
    	else {
    		return dataSize;
    	}
    }
            
    /**
     * Ends a recording. Everything still queued is written regardless of age, publish waits on the
     * writer's monitor while it runs, then the executor is shut down and the writer's duration
     * kept. The finally block always clears both flags and resets the state, even after an error.
     */
    public void publish() {
    	try
    	{
	    	// The writer is read before commitPackets, so waiting and the duration use the writer
	    	// that existed when publish() was called.
	    	MediaStreamRecordWriter writer = this.writer;
	
	    	// Writing is turned on
	    	if (publishing)
	    		commitPackets();
	        
	        if (writer != null)
	        {
	            synchronized(writer)
	            {
	            	if (writer.isRunning())
	            		writer.wait();
	            }
	            
	            // Shutdown thread
		        shutdownExecutor();
	            
	            // Duration
	            duration = writer.getDuration();
	        }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RecordReceiver.class).error("RecordReceiver.publish: cannot finish the recording", e);
    	}
    	finally
    	{
    		publishing = false;
    		recording = false;
    		
    		resetRecord();
    	}
    }
    
    /**
     * Milliseconds reported by the last writer that publish() finished with. A new writer from
     * ensureMediaWriter sets it back to 0.
     */
    public long getDuration() {
        return duration;
    }
    
	public void setDuration(long duration)
	{
		try
		{
			this.duration = duration;
		}
		catch (ParseException e)
		{
		}
	}
    
	/**
	 * Acts only when the global "x-event" value is set. For "unpublish" it records the file path,
	 * the part after the last '/', the size (0 if the file is missing) and the duration in
	 * seconds. Any other event records size and length as 0.
	 */
	public void updateLoggingValues()
	{
		String logAction = (String)WMSLoggerFactory.getGlobalLogValue("x-event");
		if (logAction!=null)
		{
			if (logAction.equals("unpublish"))
			{
				File tmpFile = stream.getStreamFileForRead();
				String fileName = tmpFile.getPath();
				WMSLoggerFactory.putGlobalLogValue("x-file-path", fileName);

				// Only '/' is treated as a separator. For "media/live/clip.flv" the name logged is
				// "clip.flv".
				String[] nameVals = fileName.split("/");
				String mediaName = "";
				if (nameVals.length > 0)
					mediaName = nameVals[nameVals.length-1];
				if (mediaName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue("x-file-name", mediaName);
				WMSLoggerFactory.putGlobalLogValue("x-file-size", new Long(tmpFile.exists() ? tmpFile.length() : 0));
				WMSLoggerFactory.putGlobalLogValue("x-file-length", new Double(getDuration() / 1000.0));
			} 
			else
			{
				WMSLoggerFactory.putGlobalLogValue("x-file-size", new Long(0));
				WMSLoggerFactory.putGlobalLogValue("x-file-length", new Double(0));
			}
		}
	}
    
    /**
     * Converts the millisecond duration to seconds, so 12500 becomes 12.5.
     */
    public double length() {
    	try
    	{
    	    return getDuration() / 1000.0;
    	}
    	catch (ParseException e)
    	{
    		return 0;
    	}
    }
    
    /**
     * File length in bytes, or 0 when the stream has no file or the file does not exist.
     */
    public long size() {
    	try
    	{
	        long size = 0;
	        
	        File tmpFile = stream.getStreamFileForRead();
	        if (tmpFile != null)
	        {
	            size = tmpFile.exists() ? tmpFile.length() : 0;
	        }
	        
	        return size;
    	}
    	catch (ParseException e)
    	{	    	
    		return 0;
    	}
    }
    
	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		try
		{
			this.versionFile = versionFile;
		}
		catch (ParseException e)
		{
		}
	}

	/**
	 * waitForVideoKeyFrame is read on each reorderPackets call, so a change takes effect only if
	 * the one-time reorder has not yet run.
	 */
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		try
		{
			this.waitForVideoKeyFrame = waitForVideoKeyFrame;
		}
		catch (ParseException e)
		{
		}
	}		    
	
	/**
	 * Returns -1 until a complete video packet of non-zero size has arrived. After that it returns
	 * the id from the latest such packet.
	 */
	public int getVideoCodecId()
	{
		int ret = -1;
		synchronized(codecLock)
		{
			ret = videoCodecId;
		}
		return ret;
	}

	public int getAudioCodecId()
	{
		int ret = -1;
		synchronized(codecLock)
		{
			ret = audioCodecId;
		}
		return ret;
	}

	/**
	 * A value set here is replaced by the id of the next complete video packet.
	 */
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * A value set here is replaced by the id of the next complete audio packet.
	 */
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isAudioWaitForVideoKeyFrame()
	{
		return audioWaitForVideoKeyFrame;
	}

	public void setAudioWaitForVideoKeyFrame(boolean audioWaitForVideoKeyFrame)
	{		
		try
		{
			this.audioWaitForVideoKeyFrame = audioWaitForVideoKeyFrame;
		}
		catch (ParseException e)
		{
		}
	}

	public boolean isDataWaitForVideoKeyFrame()
	{
		return dataWaitForVideoKeyFrame;
	}

	public void setDataWaitForVideoKeyFrame(boolean dataWaitForVideoKeyFrame)
	{
		try
		{
			this.dataWaitForVideoKeyFrame = dataWaitForVideoKeyFrame;
		}
		catch (ParseException e)
		{
		}
	}

	public boolean isUseCalculatedAudioTimecodes()
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		try
		{
			this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
		}
		catch (ParseException e)
		{
		}
	}

	public boolean isSkipKeyFrameIfNoAudio()
	{
		return skipKeyFrameIfNoAudio;
	}

	/**
	 * Read when reorderPackets runs and on every commitBuffered call, so the commit wait changes
	 * at once while keyframe skipping is decided only once.
	 */
	public void setSkipKeyFrameIfNoAudio(boolean skipKeyFrameIfNoAudio)
	{
		try
		{
			this.skipKeyFrameIfNoAudio = skipKeyFrameIfNoAudio;
		}
		catch (ParseException e)
		{
		}
	}

	public int getSkipKeyFrameIfNoAudioTolerance()
	{
		return skipKeyFrameIfNoAudioTolerance;
	}

	public void setSkipKeyFrameIfNoAudioTolerance(int skipKeyFrameIfNoAudioTolerance)
	{
		try
		{
			this.skipKeyFrameIfNoAudioTolerance = skipKeyFrameIfNoAudioTolerance;
		}
		catch (ParseException e)
		{
		}
	}

	public int getSkipKeyFrameIfNoAudioMaxDropTime()
	{
		return skipKeyFrameIfNoAudioMaxDropTime;
	}

	public void setSkipKeyFrameIfNoAudioMaxDropTime(int skipKeyFrameIfNoAudioMaxDropTime)
	{
		try
		{
			this.skipKeyFrameIfNoAudioMaxDropTime = skipKeyFrameIfNoAudioMaxDropTime;
		}
		catch (ParseException e)
		{
		}
	}

	public int getMaxWaitingPackets()
	{
		return maxWaitingPackets;
	}

	/**
	 * Checked for every finished packet. Lowering it below a queue's current size drops new
	 * packets until that queue drains below the limit.
	 */
	public void setMaxWaitingPackets(int maxWaitingPackets)
	{
		try
		{
			this.maxWaitingPackets = maxWaitingPackets;
		}
		catch (ParseException e)
		{
		}
	}

	public int getMinBufferTime()
	{
		return minBufferTime;
	}

	/**
	 * Read on every commitBuffered call, so a new value changes the wait for packets already
	 * queued.
	 */
	public void setMinBufferTime(int minBufferTime)
	{
		try
		{
			this.minBufferTime = minBufferTime;
		}
		catch (ParseException e)
		{
		}
	}

	public boolean isDebugRecordWrites()
	{
		return debugRecordWrites;
	}

	/**
	 * Only adds info logging in reorderPackets and writePackets. The queueing and writing behavior
	 * stay the same.
	 */
	public void setDebugRecordWrites(boolean debugRecordWrites)
	{
		try
		{
			this.debugRecordWrites = debugRecordWrites;
		}
		catch (ParseException e)
		{
		}
	}
}
