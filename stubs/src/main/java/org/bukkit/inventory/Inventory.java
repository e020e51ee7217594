/*
 * A titled, fixed-size slot array; setContents empties every slot past the given array.
 */
package org.bukkit.inventory;

/**
 * Stand-in for Bukkit's Inventory: a titled chest menu of numbered slots.
 */
public class Inventory
{
	private final String title;
	private ItemStack[] contents;
	
	public Inventory(int size, String title)
	{
		this.title = title;
		this.contents = new ItemStack[size];
	}
	
	public int getSize()
	{
		return this.contents.length;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public ItemStack getItem(int index)
	{
		return this.contents[index];
	}
	
	public void setItem(int index, ItemStack item)
	{
		this.contents[index] = item;
	}
	
	public ItemStack[] getContents()
	{
		return this.contents.clone();
	}
	
	public void setContents(ItemStack[] items)
	{
		if (items.length > this.contents.length)
			throw new IllegalArgumentException("Invalid inventory size; expected " + this.contents.length + " or less");
		this.contents = new ItemStack[this.contents.length];
		System.arraycopy(items, 0, this.contents, 0, items.length);
	}
}
