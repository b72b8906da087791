/*
 * String-keyed property map whose typed getters parse the trimmed text of the stored value.
 */
package com.lanteza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, Object>
{
	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		// Non-numeric text throws NumberFormatException rather than falling back to the default.
		return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
	}
}
