package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's FileConfiguration: a configuration that saves itself as YAML.
 */
public abstract class FileConfiguration extends ConfigurationSection
{
	protected FileConfiguration(Map<String, Object> values)
	{
		super(values);
	}
	
	/**
	 * Creates the missing folders, then writes the file.
	 */
	public void save(File file) throws IOException
	{
		File folder = file.getAbsoluteFile().getParentFile();
		if (!folder.exists())
			folder.mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
		{
			new Yaml(options).dump(this.values, writer);
		}
	}
}
