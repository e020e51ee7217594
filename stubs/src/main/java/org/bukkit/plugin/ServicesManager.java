package org.bukkit.plugin;

/**
 * Stand-in for Bukkit's ServicesManager; standin.StandInServer is the one implementation.
 */
public interface ServicesManager
{
	<T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
