package net.milkbowl.vault.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Stand-in for Vault's Permission service: each player's groups, in memory. Logs each change.
 */
public class Permission
{
	private final Map<String, List<String>> groups;
	
	public Permission(Map<String, List<String>> groups)
	{
		this.groups = groups;
	}
	
	public String[] getPlayerGroups(Player player)
	{
		return this.groupsOf(player).toArray(new String[0]);
	}
	
	/**
	 * Groups are not kept per world, so world is not used.
	 */
	public boolean playerAddGroup(String world, Player player, String group)
	{
		if (this.groupsOf(player).contains(group))
			return false;
		this.groupsOf(player).add(group);
		Logger.getLogger("Minecraft").info("[Permission] " + player.getName() + " added to group " + group);
		return true;
	}
	
	public boolean playerRemoveGroup(String world, Player player, String group)
	{
		if (!this.groupsOf(player).remove(group))
			return false;
		Logger.getLogger("Minecraft").info("[Permission] " + player.getName() + " removed from group " + group);
		return true;
	}
	
	private List<String> groupsOf(Player player)
	{
		return this.groups.computeIfAbsent(player.getName(), name -> new ArrayList<String>());
	}
}
