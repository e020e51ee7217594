package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

/**
 * An online player of the stand-in server, with the level, play time, mcMMO levels and world that
 * the state file gives. Prints what the player is sent and shown.
 */
public class StandInPlayer implements Player
{
	private final StandInServer server;
	private final String name;
	private final World world;
	private int level;
	private final int playTicks;
	/**
	 * mcMMO levels by skill name in capitals, read by the mcMMO stand-in.
	 */
	public final Map<String, Integer> mcmmoLevels = new HashMap<String, Integer>();
	private Inventory openInventory = null;
	
	StandInPlayer(StandInServer server, String name, World world, int level, int playTicks)
	{
		this.server = server;
		this.name = name;
		this.world = world;
		this.level = level;
		this.playTicks = playTicks;
	}
	
	public World getWorld()
	{
		return this.world;
	}
	
	public int getLevel()
	{
		return this.level;
	}
	
	public void giveExpLevels(int amount)
	{
		int before = this.level;
		this.level = Math.max(0, this.level + amount);
		this.server.out.println(this.name + "'s level: " + before + " -> " + this.level);
	}
	
	/**
	 * The stand-in keeps only the play time, in ticks.
	 */
	public int getStatistic(Statistic statistic)
	{
		return this.playTicks;
	}
	
	/**
	 * The offline-mode UUID, as a server without sign-in gives.
	 */
	public UUID getUniqueId()
	{
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + this.name).getBytes(StandardCharsets.UTF_8));
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getDisplayName()
	{
		return this.name;
	}
	
	public void sendMessage(String message)
	{
		this.server.out.println("[" + this.name + "] " + StandInServer.strip(message));
	}
	
	/**
	 * Closes the open inventory first, then shows the new one.
	 */
	public void openInventory(Inventory inventory)
	{
		this.closeInventory();
		this.server.print(this.name, inventory);
		this.openInventory = inventory;
	}
	
	public void closeInventory()
	{
		if (this.openInventory == null)
			return;
		HandlerList.call(new InventoryCloseEvent(this.openInventory));
		this.server.out.println("[" + this.name + "] closes \"" + StandInServer.strip(this.openInventory.getTitle()) + "\"");
		this.openInventory = null;
	}
	
	void click(int slot)
	{
		if (this.openInventory == null || slot < 0 || slot >= this.openInventory.getSize())
		{
			this.server.out.println(this.name + " has no inventory open with a slot " + slot);
			return;
		}
		InventoryClickEvent event = new InventoryClickEvent(this, this.openInventory, slot);
		HandlerList.call(event);
		this.server.out.println(this.name + "'s click on slot " + slot + (event.isCancelled() ? " was cancelled" : " went through"));
	}
}
