/*
 * Hands out SLF4J loggers and keeps one process-wide name to value map shared by all callers.
 */
package com.lanteza.wms.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMSLoggerFactory
{
	/**
	 * ConcurrentHashMap rejects null names and values with NullPointerException.
	 */
	private static final Map<String, Object> globalLogValues = new ConcurrentHashMap<String, Object>();

	public static Logger getLogger(Class<?> cls)
	{
		return LoggerFactory.getLogger(cls == null ? WMSLoggerFactory.class : cls);
	}

	public static Object getGlobalLogValue(String name)
	{
		return globalLogValues.get(name);
	}

	public static void putGlobalLogValue(String name, Object value)
	{
		globalLogValues.put(name, value);
	}
}
