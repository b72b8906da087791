/*
 * Links a stream to its VHost, and through it to the registry of media writers.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.vhost.VHost;

public class MediaStreamMap
{
	private VHost vhost = null;

	public MediaStreamMap(VHost vhost)
	{
		this.vhost = vhost;
	}

	public VHost getVHost()
	{
		return vhost;
	}
}
