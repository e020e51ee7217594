package org.bukkit.plugin;

import org.bukkit.event.Listener;

/**
 * Stand-in for Bukkit's PluginManager; standin.StandInServer is the one implementation.
 */
public interface PluginManager
{
	Plugin getPlugin(String name);
	
	void disablePlugin(Plugin plugin);
	
	void registerEvents(Listener listener, Plugin plugin);
}
