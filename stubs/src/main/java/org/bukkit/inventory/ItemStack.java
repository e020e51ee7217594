package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Stand-in for Bukkit's ItemStack. Like Bukkit, it hands out and takes copies of its meta.
 */
public class ItemStack
{
	private final Material type;
	private ItemMeta meta;
	
	public ItemStack(Material type, int amount)
	{
		this.type = type;
		this.meta = type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
	}
	
	public Material getType()
	{
		return this.type;
	}
	
	public ItemMeta getItemMeta()
	{
		return this.meta.clone();
	}
	
	public void setItemMeta(ItemMeta meta)
	{
		this.meta = meta.clone();
	}
}
