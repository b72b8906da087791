/*
 * Virtual host owning its own writer registry, created along with it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.stream.MediaWriters;

public class VHost
{
	private MediaWriters mediaWriters = new MediaWriters();

	public MediaWriters getMediaWriters()
	{
		return mediaWriters;
	}
}
