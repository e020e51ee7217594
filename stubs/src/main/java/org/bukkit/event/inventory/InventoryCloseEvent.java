package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;

/**
 * Stand-in for Bukkit's InventoryCloseEvent: the inventory a player closes.
 */
public class InventoryCloseEvent
{
	private final Inventory inventory;
	
	public InventoryCloseEvent(Inventory inventory)
	{
		this.inventory = inventory;
	}
	
	public Inventory getInventory()
	{
		return this.inventory;
	}
}
