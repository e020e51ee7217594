package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Stand-in for Vault's Economy service: each player's balance, in memory. Logs each change.
 */
public class Economy
{
	private final Map<String, Double> balances;
	
	public Economy(Map<String, Double> balances)
	{
		this.balances = balances;
	}
	
	public double getBalance(Player player)
	{
		return this.balances.getOrDefault(player.getName(), 0.0);
	}
	
	/**
	 * Refuses to take more than the player has. Balances are not kept per world.
	 */
	public boolean withdrawPlayer(Player player, String worldName, double amount)
	{
		double balance = this.getBalance(player);
		if (amount < 0 || amount > balance)
			return false;
		this.balances.put(player.getName(), balance - amount);
		Logger.getLogger("Minecraft").info("[Economy] " + player.getName() + " paid " + amount + ", balance " + (balance - amount));
		return true;
	}
}
