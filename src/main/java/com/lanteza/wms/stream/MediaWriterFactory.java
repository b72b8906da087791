/*
 * Builds the writer registered for an extension through its public no-argument constructor and
 * binds it to the stream before returning it.
 */
package com.lanteza.wms.stream;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriters mediaWriters, String ext, IMediaStream stream)
	{
		Class<? extends IMediaWriter> writerClass = mediaWriters.get(ext);
		// Unknown extensions return null rather than throwing.
		if (writerClass == null)
			return null;

		try
		{
			IMediaWriter mediaWriter = writerClass.newInstance();
			mediaWriter.setStream(stream);
			return mediaWriter;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
