/*
 * Models a node in a directed graph of ranks. Each rank holds its own requirement values (money,
 * experience levels, play time, mcMMO levels), an optional display material, a branch name and
 * perk strings. It also keeps lists of predecessor and successor ranks, linked by addPrev and
 * addNext. Lookups walk only the successor links, so the root passed to them must be a rank from
 * which every searched rank is reachable.
 */
package garvivex.blocky;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;

public class Rank {
	private List<Rank> previous;
	private List<Rank> next;
	private double moneyCost;
	private int xpCost;
	private int playTime;
	private int mcmmoLevels;
	private Material rankupMat;
	private String branchName;
	private List<String> perks;
	private String name;
	
	public Rank(String name, double moneyCost, int xpCost, int playTime, int mcmmoLevels)
	{
		this.previous = new ArrayList<Rank>();
		this.next = new ArrayList<Rank>();
		this.moneyCost = 0.0;
		this.xpCost = 0;
		this.playTime = 0;
		this.mcmmoLevels = 0;
		this.rankupMat = null;
		this.branchName = null;
		this.perks = new ArrayList<String>();
		this.name = name;
		this.moneyCost = moneyCost;
		this.xpCost = xpCost;
		this.playTime = playTime;
		this.mcmmoLevels = mcmmoLevels;
	}
	
	public void addPrev(Rank prev)
	{
		this.previous.add(prev);
	}
	
	public void addNext(Rank next)
	{
		this.next.add(next);
	}
	
	/**
	 * Returns the internal list itself, as does getNexts, so callers that add or remove entries
	 * change this rank's links directly.
	 */
	public List<Rank> getPrevs()
	{
		return this.previous;
	}
	
	public List<Rank> getNexts()
	{
		return this.next;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Searches depth-first along successor links. It returns this rank on a name match, otherwise
	 * the first match found in the subtrees in list order. It returns null when nothing matches or
	 * rankName is null.
	 */
	public Rank getRankSuccessorByName(String rankName)
	{
		if(rankName == null)
			return null;
		
		if(this.name.equals(rankName))
			return this;
		
		Rank result = null;
		for(Rank successor : this.next)
		{
			result = successor.getRankSuccessorByName(rankName);
			if(result != null)
				break;
		}
		return result;
	}
	
	/**
	 * The root counts as depth 0: with root → A → B, a search for B passes levels 0 and 1 and
	 * returns 2.
	 */
	public static int getRankDepth(String name, Rank root)
	{
		return Rank.rankDepth(0, name, Collections.singletonList(root));
	}
	
	// Breadth-first search; returns -1 if no rank with that name exists in the tree
	private static int rankDepth(int level, String searchedForName, List<Rank> currentDepthRanks)
	{
		List<Rank> ranksAtNextLevel = new ArrayList<Rank>();
		for(Rank rank : currentDepthRanks)
		{
			if(rank.name.equals(searchedForName))
				return level;
			ranksAtNextLevel.addAll(rank.next);
		}
		
		if(!ranksAtNextLevel.isEmpty())
			return Rank.rankDepth(level + 1, searchedForName, ranksAtNextLevel);
		return -1;
	}
	
	/**
	 * Broadcasts successor names to the server in pre-order: each child's name first, then, when
	 * recursive, all of that child's descendants before the next sibling.
	 */
	public static void listAllChildren(Rank root, boolean recursive)
	{
		for(Rank child : root.next)
		{
			Bukkit.broadcastMessage(child.getName());
			if(recursive)
			{
				Rank.listAllChildren(child, true);
			}
		}
	}
	
	public void setRankupMaterial(Material material)
	{
		this.rankupMat = material;
	}
	
	public Material getRankupMaterial()
	{
		return this.rankupMat;
	}
	
	public void setBranchName(String branchName)
	{
		this.branchName = branchName;
	}
	
	public String getBranchName()
	{
		return this.branchName;
	}
	
	public void setPerks(List<String> perks)
	{
		this.perks = perks;
	}
	
	public List<String> getPerks()
	{
		return this.perks;
	}
	
	public final double getMoneyCost()
	{
		return this.moneyCost;
	}
	
	public final int getXpCost()
	{
		return this.xpCost;
	}
	
	public final int getPlayTime()
	{
		return this.playTime;
	}
	
	public final int getMcmmoLevels()
	{
		return this.mcmmoLevels;
	}
}
