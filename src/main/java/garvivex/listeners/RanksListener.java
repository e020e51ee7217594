/*
 * Lets one player browse a set of rank-tree inventories. Clicking an orange or cyan glazed
 * terracotta item looks up the rank placed at that slot and opens the inventory mapped to that
 * rank. Switching views closes the current inventory first, which fires a close event. So the
 * click handler marks that inventory beforehand, and the close handler consumes the mark instead
 * of unregistering. A close without a mark, such as the player leaving the menu, unregisters the
 * listener.
 */
package garvivex.listeners;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import garvivex.blocky.Rank;

public class RanksListener implements Listener
{
    private Player player;
    private Set<Inventory> invs;
    private Map<Rank, Inventory> rankToInventoryMap;
    private Map<Inventory, Map<Integer, Rank>> inventoryIndexToRankPerInventory;
    // Inventories closed only to switch to another view; closing these must not unregister the listener
    private Set<Inventory> closeInventorySet = new HashSet<Inventory>();

    public RanksListener(Player player, Set<Inventory> invs, Map<Rank, Inventory> rankToInventoryMap, Map<Inventory, Map<Integer, Rank>> inventoryIndexToRankPerInventory)
    {
        this.player = player;
        this.invs = invs;
        this.rankToInventoryMap = rankToInventoryMap;
        this.inventoryIndexToRankPerInventory = inventoryIndexToRankPerInventory;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event)
    {
    	if(!this.invs.contains(event.getInventory()))
    		return;

        event.setCancelled(true);
        if(!((Player)event.getWhoClicked()).equals(this.player))
            return;

        int index = event.getRawSlot();
        // Negative raw slots and raw slots past the top inventory, which belong to the player's
        // own inventory, are ignored.
        if(index < 0 || index >= event.getInventory().getSize())
            return;
        ItemStack clickedItem = event.getInventory().getItem(index);
        if(clickedItem == null)
            return;

        // Only these two materials mark navigable branch entries; clicks on any other item do
        // nothing.
        if(!clickedItem.getType().equals(Material.ORANGE_GLAZED_TERRACOTTA) && !clickedItem.getType().equals(Material.CYAN_GLAZED_TERRACOTTA))
            return;

        Rank clickedBranchRank = this.inventoryIndexToRankPerInventory.get(event.getInventory()).get(index);
        Inventory nextInventoryToShow = this.rankToInventoryMap.get(clickedBranchRank);

        // Must come before closeInventory, because the close event is handled during that call and
        // would otherwise unregister this listener.
        this.closeInventorySet.add(event.getInventory());
        this.player.closeInventory();
        this.player.openInventory(nextInventoryToShow);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event)
    {
        if(!this.invs.contains(event.getInventory()))
            return;

        if(this.closeInventorySet.contains(event.getInventory()))
            this.closeInventorySet.remove(event.getInventory());
        else
            HandlerList.unregisterAll(this);
    }
}
