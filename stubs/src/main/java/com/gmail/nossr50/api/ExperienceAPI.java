package com.gmail.nossr50.api;

import org.bukkit.entity.Player;

import standin.StandInPlayer;

/**
 * Stand-in for mcMMO's ExperienceAPI: a player's level in a skill, from the stand-in server's
 * state.
 */
public final class ExperienceAPI
{
	public static int getLevel(Player player, String skillType)
	{
		return ((StandInPlayer) player).mcmmoLevels.getOrDefault(skillType.toUpperCase(), 0);
	}
}
