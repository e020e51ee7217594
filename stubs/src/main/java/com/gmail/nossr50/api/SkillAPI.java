package com.gmail.nossr50.api;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for mcMMO's SkillAPI: the names of mcMMO's skills.
 */
public final class SkillAPI
{
	public static List<String> getSkills()
	{
		return Arrays.asList("ACROBATICS", "ALCHEMY", "ARCHERY", "AXES", "EXCAVATION", "FISHING", "HERBALISM", "MINING",
				"REPAIR", "SALVAGE", "SMELTING", "SWORDS", "TAMING", "UNARMED", "WOODCUTTING");
	}
}
