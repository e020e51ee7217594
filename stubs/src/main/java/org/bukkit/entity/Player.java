/*
 * Declares player calls only; it holds no behaviour.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

/**
 * Stand-in for Bukkit's Player; standin.StandInPlayer is the one implementation.
 */
public interface Player extends CommandSender
{
	World getWorld();
	
	int getLevel();
	
	void giveExpLevels(int amount);
	
	int getStatistic(Statistic statistic);
	
	UUID getUniqueId();
	
	String getName();
	
	String getDisplayName();
	
	void openInventory(Inventory inventory);
	
	void closeInventory();
}
