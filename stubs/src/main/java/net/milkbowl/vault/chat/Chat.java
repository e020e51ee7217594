package net.milkbowl.vault.chat;

import java.util.Map;

import org.bukkit.World;

/**
 * Stand-in for Vault's Chat service: each group's prefix, in memory, the same in every world.
 */
public class Chat
{
	private final Map<String, String> prefixes;
	
	public Chat(Map<String, String> prefixes)
	{
		this.prefixes = prefixes;
	}
	
	public String getGroupPrefix(World world, String group)
	{
		return this.prefixes.get(group);
	}
}
