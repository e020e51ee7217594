package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;

import standin.StandInServer;

/**
 * Stand-in for Bukkit's static entry point, handing calls on to the stand-in server.
 */
public final class Bukkit
{
	private static StandInServer server;
	
	public static void setServer(StandInServer server)
	{
		Bukkit.server = server;
	}
	
	public static Server getServer()
	{
		return Bukkit.server;
	}
	
	public static PluginManager getPluginManager()
	{
		return Bukkit.server.getPluginManager();
	}
	
	public static List<World> getWorlds()
	{
		return Bukkit.server.getWorlds();
	}
	
	/**
	 * Like a server, takes sizes that are a multiple of 9, from 9 to 54.
	 */
	public static Inventory createInventory(Player holder, int size, String title)
	{
		if (size < 9 || size > 54 || size % 9 != 0)
			throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54, not " + size);
		return new Inventory(size, title);
	}
	
	public static void broadcastMessage(String message)
	{
		for (Player player : Bukkit.server.getOnlinePlayers())
			player.sendMessage(message);
	}
}
