/*
 * Carries who clicked, the inventory and raw slot, plus a settable cancel flag.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Stand-in for Bukkit's InventoryClickEvent: a player clicks a raw slot of the inventory they
 * have open.
 */
public class InventoryClickEvent
{
	private final Player whoClicked;
	private final Inventory inventory;
	private final int rawSlot;
	private boolean cancelled = false;
	
	public InventoryClickEvent(Player whoClicked, Inventory inventory, int rawSlot)
	{
		this.whoClicked = whoClicked;
		this.inventory = inventory;
		this.rawSlot = rawSlot;
	}
	
	public Inventory getInventory()
	{
		return this.inventory;
	}
	
	public Player getWhoClicked()
	{
		return this.whoClicked;
	}
	
	public int getRawSlot()
	{
		return this.rawSlot;
	}
	
	public boolean isCancelled()
	{
		return this.cancelled;
	}
	
	public void setCancelled(boolean cancel)
	{
		this.cancelled = cancel;
	}
}
