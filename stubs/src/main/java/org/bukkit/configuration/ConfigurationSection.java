/*
 * Walks nested maps along dotted paths; set creates any missing maps, and a null value removes the
 * key.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Bukkit's ConfigurationSection: values read and written by dotted paths over the
 * maps that YAML loads, keeping the file's key order.
 */
public class ConfigurationSection
{
	protected final Map<String, Object> values;
	
	public ConfigurationSection(Map<String, Object> values)
	{
		this.values = values;
	}
	
	/**
	 * The direct keys only; the stand-in does not list deep keys.
	 */
	public Set<String> getKeys(boolean deep)
	{
		return this.values.keySet();
	}
	
	public String getString(String path)
	{
		return this.getString(path, null);
	}
	
	public String getString(String path, String def)
	{
		Object value = this.get(path);
		return value != null ? value.toString() : def;
	}
	
	public int getInt(String path, int def)
	{
		Object value = this.get(path);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}
	
	public double getDouble(String path, double def)
	{
		Object value = this.get(path);
		return value instanceof Number ? ((Number) value).doubleValue() : def;
	}
	
	/**
	 * Unlike Bukkit, which keeps only strings and primitive wrappers, this turns every list
	 * element into text, nulls and maps included.
	 */
	public List<String> getStringList(String path)
	{
		List<String> list = new ArrayList<String>();
		Object value = this.get(path);
		if (value instanceof List)
			for (Object element : (List<?>) value)
				list.add(String.valueOf(element));
		return list;
	}
	
	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path)
	{
		Object value = this.get(path);
		return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
	}
	
	@SuppressWarnings("unchecked")
	public void set(String path, Object value)
	{
		String[] keys = path.split("\\.");
		Map<String, Object> map = this.values;
		for (int i = 0; i < keys.length - 1; i++)
		{
			Object child = map.get(keys[i]);
			if (!(child instanceof Map))
			{
				child = new LinkedHashMap<String, Object>();
				map.put(keys[i], child);
			}
			map = (Map<String, Object>) child;
		}
		if (value == null)
			map.remove(keys[keys.length - 1]);
		else
			map.put(keys[keys.length - 1], value);
	}
	
	private Object get(String path)
	{
		Object value = this.values;
		for (String key : path.split("\\."))
		{
			if (!(value instanceof Map))
				return null;
			value = ((Map<?, ?>) value).get(key);
		}
		return value;
	}
}
