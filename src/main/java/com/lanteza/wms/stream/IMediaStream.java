/*
 * Describes a stream to its writers: target file, extension, log label, properties and the map
 * leading to the writer registry.
 */
package com.lanteza.wms.stream;

import java.io.File;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaStream
{
	public WMSProperties getProperties();

	public String getExt();

	public MediaStreamMap getStreams();

	public String getContextStr();

	public int getDataType();

	public int getBufferTime();

	public File getStreamFileForRead();
}
