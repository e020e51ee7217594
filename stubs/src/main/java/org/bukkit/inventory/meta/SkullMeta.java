package org.bukkit.inventory.meta;

import org.bukkit.entity.Player;

/**
 * Stand-in for Bukkit's SkullMeta: the meta of a player head.
 */
public class SkullMeta extends ItemMeta
{
	private Player owner;
	
	public Player getOwningPlayer()
	{
		return this.owner;
	}
	
	public void setOwningPlayer(Player owner)
	{
		this.owner = owner;
	}
}
