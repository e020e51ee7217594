package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's YamlConfiguration, read with SnakeYAML.
 */
public class YamlConfiguration extends FileConfiguration
{
	private YamlConfiguration(Map<String, Object> values)
	{
		super(values);
	}
	
	/**
	 * A missing file loads empty.
	 */
	public static YamlConfiguration loadConfiguration(File file)
	{
		if (!file.exists())
			return new YamlConfiguration(new LinkedHashMap<String, Object>());
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
		{
			return new YamlConfiguration(YamlConfiguration.withTextKeys(new Yaml().load(reader)));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * YAML keys may load as numbers or booleans; paths are text, so every key becomes its text.
	 */
	private static Map<String, Object> withTextKeys(Object loaded)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (loaded instanceof Map)
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet())
				map.put(String.valueOf(entry.getKey()), entry.getValue() instanceof Map ? withTextKeys(entry.getValue()) : entry.getValue());
		return map;
	}
}
