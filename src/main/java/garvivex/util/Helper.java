/*
 * Static helpers for formatting durations, rank names and currency. Others pick distinct random
 * concrete colours, find a rank by name, parse materials, give the total experience for a level
 * and fill message placeholders. A rankup requirement check reads the player's balance from a
 * Vault Economy and their mcMMO skill levels. The concrete list, random generator and currency
 * formatter are built once in the static initializer and shared by all calls.
 */
package garvivex.util;

import com.gmail.nossr50.api.ExperienceAPI;
import com.gmail.nossr50.api.SkillAPI;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

import garvivex.blocky.Rank;

public class Helper {
	private static List<Material> concreteList;
	private static Random rand;
	private static NumberFormat formatter;
	
	static
	{
		Helper.concreteList = new ArrayList<Material>();
		Helper.rand = new Random();
		Helper.formatter = NumberFormat.getCurrencyInstance();
		Helper.concreteList.add(Material.ORANGE_CONCRETE);
		Helper.concreteList.add(Material.WHITE_CONCRETE);
		Helper.concreteList.add(Material.PURPLE_CONCRETE);
		Helper.concreteList.add(Material.LIGHT_BLUE_CONCRETE);
		Helper.concreteList.add(Material.RED_CONCRETE);
		Helper.concreteList.add(Material.LIME_CONCRETE);
		Helper.concreteList.add(Material.YELLOW_CONCRETE);
		Helper.concreteList.add(Material.PINK_CONCRETE);
		Helper.concreteList.add(Material.BLUE_CONCRETE);
		Helper.concreteList.add(Material.MAGENTA_CONCRETE);
		Helper.concreteList.add(Material.CYAN_CONCRETE);
		Helper.concreteList.add(Material.GRAY_CONCRETE);
	}
	
	/**
	 * Splits seconds into days, hours, minutes and seconds and drops zero units. For 3725: 0 days,
	 * 1 hour, 62-60=2 minutes and 3725-3720=5 seconds, giving "1h2m5s". An input of 0 gives an
	 * empty string.
	 */
	public static String getTimeString(int seconds)
    {
        String retstr = "";

        int day = (int)TimeUnit.SECONDS.toDays(seconds);
        long hours = + TimeUnit.SECONDS.toHours(seconds) - (day * 24);
        long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds)* 60);
        long second = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) *60);

        if(day > 0)
        	retstr += day + "d";
        if(hours > 0)
        	retstr += hours + "h";
        if(minute > 0)
        	retstr += minute + "m";
        if(second > 0)
        	retstr += second + "s";

        return retstr;
    }
	
	/**
	 * Turns an underscore-separated name into space-separated words with only each first letter
	 * upper case, so "IRON_miner" gives "Iron Miner". Every part must be non-empty, because
	 * toProperCase takes the first character.
	 */
	public static String toCamelCase(String s)
	{
		String[] parts = s.split("_");
		String camelCaseString = "";
		for (String part : parts){
			if(!camelCaseString.equals(""))
				camelCaseString = camelCaseString + " ";
			camelCaseString = camelCaseString + toProperCase(part);
		}
		return camelCaseString;
	}
	
	private static String toProperCase(String s) {
	    return s.substring(0, 1).toUpperCase() +
	               s.substring(1).toLowerCase();
	}
	
	/**
	 * Draws n distinct materials by removing each pick from a copy of the twelve-entry concrete
	 * list. With n above 12, nextInt receives 0 and throws.
	 */
	public static List<Material> getNRandomMaterials(int n)
	{
		List<Material> mats = new ArrayList<Material>();
		List<Material> concreteCopy = new ArrayList<Material>();
		concreteCopy.addAll(Helper.concreteList);
		for(int i=0; i<n; i++)
		{
			int random = Helper.rand.nextInt(concreteCopy.size());
			mats.add(concreteCopy.get(random));
			concreteCopy.remove(random);
		}
		
		return mats;
	}
	
	public static Rank getRankFromListByName(String name, List<Rank> ranks)
	{
		for(Rank r : ranks)
			if(r.getName().equals(name))
				return r;
		return null;
	}
	
	/**
	 * Checks money, experience level, play time and total mcMMO level, in that order, and returns
	 * false on the first shortfall. A requirement of zero or less is skipped, so a rank with all
	 * four at zero always passes.
	 */
	public static boolean areRankupRequirementsMet(Player player, Rank rank, Economy econ)
    {
        if(rank.getMoneyCost() > 0)
        {
            double moneyCost = rank.getMoneyCost();
            double playerBalance = econ.getBalance(player);
            if(playerBalance < moneyCost)
            {
                return false;
            }
        }

        if(rank.getXpCost() > 0)
        {
            int xpCost = rank.getXpCost();
            int playerXP = player.getLevel();
            if(playerXP < xpCost)
            {
                return false;
            }
        }

        if(rank.getPlayTime() > 0)
        {
            int timePlayedRequirement = rank.getPlayTime();
            // Statistic is counted in ticks; 20 ticks per second
            int timePlayed = player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20;
            if(timePlayed < timePlayedRequirement)
            {
                return false;
            }
        }

        if(rank.getMcmmoLevels() > 0)
        {
            int mcMMOLevelsRequirement = rank.getMcmmoLevels();
            List<String> skills = SkillAPI.getSkills();
            int mcMMOLevels = 0;
            for(String skill : skills)
            {
                // Adds up the player's level in every skill mcMMO lists, so the requirement is a
                // total across skills rather than a level in one skill.
                mcMMOLevels += ExperienceAPI.getLevel(player, skill);
            }
            if(mcMMOLevels < mcMMOLevelsRequirement)
            {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Accepts only names containing "_concrete", "stained_glass" or "_wool", in any case, and
	 * returns null otherwise. For example, "red_wool" becomes RED_WOOL. A name that passes the
	 * check but matches no Material constant makes valueOf throw.
	 */
	public static Material materialFromString(String string)
	{
		if(string == null)
			return null;
		
		string = string.toLowerCase();
		if(!string.contains("_concrete") && !string.contains("stained_glass") && !string.contains("_wool"))
			return null;
		
		return Material.valueOf(string.toUpperCase());
	}
	
	public static String formatCurrency(double amount)
	{
		// Formats with the currency symbol and rules of the JVM's default locale.
		return Helper.formatter.format(amount);
	}

    // Total experience points needed to reach the given level from zero
    public static int getTotalExperienceFromLevel(int level)
    {
        // Worked values: level 10 gives 100+60=160, level 20 gives 1000-810+360=550, and level 40
        // gives 7200-6500+2220=2920.
        if (level < 0)
        {
            return 0;
        }
        else if (level <= 16)
        {
            return (level * level) + (6 * level);
        }
        else if (level >= 17 && level <= 31)
        {
            return (int)Math.round((2.5 * (level * level)) - (40.5 * level) + 360);
        }
        else
        {
            return (int)Math.round((4.5 * (level * level)) - (162.5 * level) + 2220);
        }
    }

    public static String applyPlaceholders(String input, Player p, Rank r)
    {
        // quoteReplacement keeps any $ or \ in a player or rank name literal, instead of letting
        // replaceAll read them as group references.
        return input.replaceAll("\\{nickname\\}", Matcher.quoteReplacement(p.getDisplayName())).replaceAll("\\{name\\}", Matcher.quoteReplacement(p.getName())).replaceAll("\\{rank\\}", Matcher.quoteReplacement(Helper.toCamelCase(r.getName())));
    }
}
