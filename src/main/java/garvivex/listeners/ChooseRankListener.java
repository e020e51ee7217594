/*
 * Handles one player's rank-choice menu, and every click in the given inventory is cancelled. When
 * the owning player clicks a raw slot that the map links to a rank, the menu closes and
 * RanksHandler is asked to prompt a rankup to that rank. Closing the inventory unregisters the
 * listener.
 */
package garvivex.listeners;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

import garvivex.blocky.Rank;
import garvivex.blocky.RanksHandler;

public class ChooseRankListener implements Listener
{
	private Player player;
	private Map<Integer, Rank> ranks;
	private Inventory inv;
	private RanksHandler rHandler;
	
	public ChooseRankListener(Player player, Map<Integer, Rank> ranks, Inventory inv, RanksHandler rHandler)
	{
		this.player = player;
		this.ranks = ranks;
		this.inv = inv;
		this.rHandler = rHandler;
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onInventoryClick(InventoryClickEvent event)
	{
		if(!event.getInventory().equals(inv))
			return;

		event.setCancelled(true);
		if(!((Player)event.getWhoClicked()).equals(this.player))
			return;

		int index = event.getRawSlot();
		Rank clickedRank = this.ranks.get(index);
		// Empty or decorative slots have no map entry, so clicking them is ignored and the menu
		// stays open.
		if(clickedRank == null)
			return;

		this.player.closeInventory();
		this.rHandler.promptPlayerRankupToRank(player, clickedRank);
	}
	
	@EventHandler
	public void onInventoryClose(InventoryCloseEvent event)
	{
		if(!event.getInventory().equals(inv))
			return;
		
		HandlerList.unregisterAll(this);
	}
}
