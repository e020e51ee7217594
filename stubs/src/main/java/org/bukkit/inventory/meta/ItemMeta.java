/*
 * Holds a display name and lore, both copied on read and write.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Bukkit's ItemMeta: an item's display name and lore.
 */
public class ItemMeta implements Cloneable
{
	private String displayName;
	private List<String> lore = new ArrayList<String>();
	
	public String getDisplayName()
	{
		return this.displayName;
	}
	
	public void setDisplayName(String name)
	{
		this.displayName = name;
	}
	
	public List<String> getLore()
	{
		return new ArrayList<String>(this.lore);
	}
	
	public void setLore(List<String> lore)
	{
		this.lore = new ArrayList<String>(lore);
	}
	
	@Override
	public ItemMeta clone()
	{
		try
		{
			return (ItemMeta) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
}
