package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/**
 * Stand-in for Bukkit's Server; standin.StandInServer is the one implementation.
 */
public interface Server
{
	ServicesManager getServicesManager();
	
	PluginManager getPluginManager();
	
	Collection<? extends Player> getOnlinePlayers();
}
