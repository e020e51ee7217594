package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;

/**
 * Stand-in for Bukkit's JavaPlugin. Its data folder and jar come from the stand-in server that is
 * constructing it, so they are known while the plug-in's own field initialisers run.
 */
public abstract class JavaPlugin implements Plugin
{
	private final File dataFolder = StandInServer.loadingDataFolder;
	private final URLClassLoader jar = StandInServer.loadingJar;
	private boolean enabled = false;
	private FileConfiguration config = null;
	
	public void onEnable()
	{
	}
	
	public void onDisable()
	{
	}
	
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		return false;
	}
	
	public final boolean isEnabled()
	{
		return this.enabled;
	}
	
	/**
	 * Called by the server: flips the state, then calls onEnable or onDisable.
	 */
	public final void setEnabled(boolean enabled)
	{
		if (this.enabled == enabled)
			return;
		this.enabled = enabled;
		if (enabled)
			this.onEnable();
		else
			this.onDisable();
	}
	
	public File getDataFolder()
	{
		return this.dataFolder;
	}
	
	public Server getServer()
	{
		return Bukkit.getServer();
	}
	
	/**
	 * Copies config.yml from the plug-in's jar into the data folder when it is not there yet.
	 */
	public void saveDefaultConfig()
	{
		File file = new File(this.dataFolder, "config.yml");
		URL resource = this.jar.findResource("config.yml");
		if (file.exists() || resource == null)
			return;
		this.dataFolder.mkdirs();
		try (InputStream in = resource.openStream())
		{
			Files.copy(in, file.toPath());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
	
	public FileConfiguration getConfig()
	{
		if (this.config == null)
			this.config = YamlConfiguration.loadConfiguration(new File(this.dataFolder, "config.yml"));
		return this.config;
	}
}
