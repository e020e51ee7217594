package org.bukkit;

/**
 * Stand-in for Bukkit's Statistic. PLAY_ONE_MINUTE is counted in ticks, 20 a second.
 */
public enum Statistic
{
	PLAY_ONE_MINUTE
}
