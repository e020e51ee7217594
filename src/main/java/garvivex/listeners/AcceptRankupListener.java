/*
 * Handles one player's rankup confirmation menu. While registered, it blocks every click in the
 * given inventory. For the owning player it maps raw slot numbers to cancel, which closes the
 * menu, or to accept, which ranks up through RanksHandler and closes or else sends a refusal
 * message. Whether the requirements are met is fixed at construction and not rechecked on click.
 * Closing that inventory by any means unregisters the listener, so each instance serves a single
 * opening.
 */
package garvivex.listeners;

import java.util.Set;

import net.md_5.bungee.api.ChatColor;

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
import garvivex.util.Helper;

public class AcceptRankupListener implements Listener
{
	private Player player;
	private Rank rank;
	Set<Integer> acceptButtonIndices;
	Set<Integer> cancelButtonIndices;
	private Inventory inv;
	private RanksHandler rHandler;
	private boolean requirementsMet;
	
	public AcceptRankupListener(Player player, Rank rank, Set<Integer> acceptButtonIndices, Set<Integer> cancelButtonIndices, Inventory inv,
								RanksHandler rHandler, boolean requirementsMet)
	{
		this.player = player;
		this.rank = rank;
		this.acceptButtonIndices = acceptButtonIndices;
		this.cancelButtonIndices = cancelButtonIndices;
		this.inv = inv;
		this.rHandler = rHandler;
		this.requirementsMet = requirementsMet;
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onInventoryClick(InventoryClickEvent event)
	{
		if(!event.getInventory().equals(this.inv))
			return;
		
		// Cancelled before the player check, so no viewer, including other players, can take or
		// move the menu items.
		event.setCancelled(true);
		if(!((Player)event.getWhoClicked()).equals(this.player))
			return;
		
		int index = event.getRawSlot();
		if(this.cancelButtonIndices.contains(index))
		{
			this.player.closeInventory();
		}
		// Not an else branch: a slot listed in both sets runs the close logic and then the accept
		// logic.
		if(this.acceptButtonIndices.contains(index))
		{
			if(this.requirementsMet)
			{
				this.rHandler.rankupAccepted(player, rank);
				this.player.closeInventory();
			}
			else
			{
				this.player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUnfortunately you do not meet the requirements to rankup to " + Helper.toCamelCase(rank.getName())));
			}
		}
	}
	
	@EventHandler
	public void onInventoryClose(InventoryCloseEvent event)
	{
		if(!event.getInventory().equals(this.inv))
			return;
		
		HandlerList.unregisterAll(this);
	}
}
