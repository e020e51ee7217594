/*
 * Builds worlds, players, placeholder plug-ins and Vault providers from the state file, then loads
 * one plug-in jar, registers its plugin.yml commands and aliases, and enables it. main passes each
 * non-blank input line to run, which sends commands through dispatch and clicks or closes to the
 * player, and shutdown then disables the plug-ins. All output, including the Minecraft logger with
 * its handlers replaced, goes to one PrintStream.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Bukkit server. It takes its worlds, its players, which of Vault and mcMMO run,
 * and Vault's services from a state file; loads a plug-in through its plugin.yml and enables it;
 * then reads lines:
 * <ul>
 * <li>{@code <player> /<command> [args]} or {@code console /<command> [args]}: that sender types the command</li>
 * <li>{@code <player> click <slot>}: the player clicks that raw slot of the inventory they have open</li>
 * <li>{@code <player> close}: the player closes it</li>
 * </ul>
 * It prints the log, what each player is sent and shown, and what the providers change.
 */
public class StandInServer implements Server, PluginManager, ServicesManager
{
	/**
	 * The data folder and jar of the plug-in whose constructor is running; JavaPlugin reads them.
	 */
	public static File loadingDataFolder;
	public static URLClassLoader loadingJar;
	
	private static final Logger LOG = Logger.getLogger("Minecraft");
	
	final PrintStream out;
	private final File folder;
	private final List<World> worlds = new ArrayList<World>();
	private final Map<String, StandInPlayer> players = new LinkedHashMap<String, StandInPlayer>();
	private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
	private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final Map<String, JavaPlugin> commandOwners = new HashMap<String, JavaPlugin>();
	private final CommandSender console;
	
	/**
	 * @param folder the working folder; a plug-in's data folder is plugins/<name> inside it
	 */
	public StandInServer(File folder, File stateFile, PrintStream out)
	{
		this.folder = folder;
		this.out = out;
		this.console = message -> out.println("[console] " + strip(message));
		LOG.setUseParentHandlers(false);
		for (Handler handler : LOG.getHandlers())
			LOG.removeHandler(handler);
		LOG.addHandler(new Handler()
		{
			public void publish(LogRecord record)
			{
				out.println("[" + record.getLevel() + "] " + strip(record.getMessage()));
				if (record.getThrown() != null)
					record.getThrown().printStackTrace(out);
			}
			
			public void flush()
			{
				out.flush();
			}
			
			public void close()
			{
			}
		});
		Bukkit.setServer(this);
		
		YamlConfiguration state = YamlConfiguration.loadConfiguration(stateFile);
		for (String name : state.getStringList("worlds"))
			this.worlds.add(() -> name);
		for (String name : state.getStringList("plugins"))
			this.plugins.put(name, () -> true);
		
		Map<String, List<String>> groups = new HashMap<String, List<String>>();
		Map<String, Double> balances = new HashMap<String, Double>();
		ConfigurationSection playerSection = state.getConfigurationSection("players");
		for (String name : keys(playerSection))
		{
			ConfigurationSection section = playerSection.getConfigurationSection(name);
			// A player whose world is missing or not listed gets the first listed world, and
			// get(0) throws when the state file lists no worlds.
			World world = this.worlds.get(0);
			for (World each : this.worlds)
				if (each.getName().equals(section.getString("world")))
					world = each;
			StandInPlayer player = new StandInPlayer(this, name, world, section.getInt("level", 0), section.getInt("play-ticks", 0));
			ConfigurationSection mcmmo = section.getConfigurationSection("mcmmo");
			for (String skill : keys(mcmmo))
				player.mcmmoLevels.put(skill.toUpperCase(), mcmmo.getInt(skill, 0));
			this.players.put(name, player);
			groups.put(name, new ArrayList<String>(section.getStringList("groups")));
			balances.put(name, section.getDouble("balance", 0));
		}
		
		Map<String, String> prefixes = new HashMap<String, String>();
		ConfigurationSection prefixSection = state.getConfigurationSection("prefixes");
		for (String group : keys(prefixSection))
			prefixes.put(group, prefixSection.getString(group));
		List<String> registered = state.getStringList("services");
		if (registered.contains("Permission"))
			this.services.put(Permission.class, new Permission(groups));
		if (registered.contains("Economy"))
			this.services.put(Economy.class, new Economy(balances));
		if (registered.contains("Chat"))
			this.services.put(Chat.class, new Chat(prefixes));
	}
	
	/**
	 * Loads the plug-in in a jar (or classes folder) through its plugin.yml, then enables it. An
	 * exception thrown while enabling is logged and the plug-in is disabled.
	 */
	public JavaPlugin load(File jar) throws Exception
	{
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, StandInServer.class.getClassLoader());
		URL descriptionFile = loader.findResource("plugin.yml");
		if (descriptionFile == null)
			throw new IllegalArgumentException(jar + " holds no plugin.yml");
		Map<String, Object> loaded;
		try (InputStream in = descriptionFile.openStream())
		{
			loaded = new Yaml().load(in);
		}
		ConfigurationSection description = new ConfigurationSection(loaded);
		String name = description.getString("name");
		
		LOG.info("Loading " + name);
		// These statics must be set before newInstance, because JavaPlugin's field initialisers
		// copy them while the constructor runs.
		loadingDataFolder = new File(this.folder, "plugins/" + name);
		loadingJar = loader;
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader).getDeclaredConstructor().newInstance();
		this.plugins.put(name, plugin);
		
		ConfigurationSection commandSection = description.getConfigurationSection("commands");
		for (String label : keys(commandSection))
		{
			Command command = new Command(commandSection.getString(label + ".usage", "/" + label));
			List<String> labels = new ArrayList<String>(commandSection.getStringList(label + ".aliases"));
			labels.add(label);
			for (String each : labels)
			{
				// Labels are stored in lower case, and a repeated label replaces the earlier
				// entry; unlike Bukkit, no pluginname:label form is registered.
				this.commands.put(each.toLowerCase(), command);
				this.commandOwners.put(each.toLowerCase(), plugin);
			}
		}
		
		LOG.info("Enabling " + name);
		try
		{
			plugin.setEnabled(true);
		}
		catch (Throwable t)
		{
			LOG.log(Level.SEVERE, "Error occurred while enabling " + name + ": " + t, t);
			this.disablePlugin(plugin);
		}
		return plugin;
	}
	
	public void run(String line)
	{
		this.out.println("> " + line);
		String[] words = line.trim().split("\\s+");
		CommandSender sender = words[0].equalsIgnoreCase("console") ? this.console : this.players.get(words[0]);
		if (sender == null)
			this.out.println("No player named " + words[0] + " is online");
		else if (words.length > 1 && words[1].startsWith("/"))
			this.dispatch(sender, words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
		else if (sender instanceof StandInPlayer && words.length == 3 && words[1].equals("click"))
			((StandInPlayer) sender).click(Integer.parseInt(words[2]));
		else if (sender instanceof StandInPlayer && words.length == 2 && words[1].equals("close"))
			((StandInPlayer) sender).closeInventory();
		else
			this.out.println("Lines read: <player> /<command> [args], console /<command> [args], <player> click <slot>, <player> close");
	}
	
	/**
	 * Disables every plug-in.
	 */
	public void shutdown()
	{
		for (Plugin plugin : this.plugins.values())
			this.disablePlugin(plugin);
	}
	
	private void dispatch(CommandSender sender, String label, String[] args)
	{
		Command command = this.commands.get(label.toLowerCase());
		JavaPlugin owner = this.commandOwners.get(label.toLowerCase());
		// Unlike Bukkit, no permission declared in plugin.yml is checked before onCommand runs.
		if (command == null)
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
		else if (!owner.isEnabled())
			sender.sendMessage("Cannot execute command '" + label + "': its plug-in is disabled.");
		else
		{
			try
			{
				if (!owner.onCommand(sender, command, label, args))
					for (String usageLine : command.getUsage().replace("<command>", label).split("\n"))
						sender.sendMessage(usageLine);
			}
			catch (Throwable t)
			{
				LOG.log(Level.SEVERE, "Unhandled exception executing command '" + label + "': " + t, t);
			}
		}
	}
	
	void print(String playerName, Inventory inventory)
	{
		this.out.println("[" + playerName + "] opens \"" + strip(inventory.getTitle()) + "\" (" + inventory.getSize() + " slots)");
		for (int slot = 0; slot < inventory.getSize(); slot++)
		{
			ItemStack item = inventory.getItem(slot);
			if (item == null)
				continue;
			ItemMeta meta = item.getItemMeta();
			String owner = meta instanceof SkullMeta && ((SkullMeta) meta).getOwningPlayer() != null
					? " (head of " + ((SkullMeta) meta).getOwningPlayer().getName() + ")" : "";
			this.out.println("  " + slot + " " + item.getType() + " \"" + strip(meta.getDisplayName()) + "\"" + owner);
			for (String lore : meta.getLore())
			{
				String line = strip(lore).trim();
				if (!line.isEmpty())
					this.out.println("      " + line);
			}
		}
	}
	
	/**
	 * The section's direct keys; none for a missing section.
	 */
	private static Collection<String> keys(ConfigurationSection section)
	{
		return section != null ? section.getKeys(false) : new ArrayList<String>();
	}
	
	/**
	 * Drops colour codes, as a console without colours shows them.
	 */
	static String strip(String text)
	{
		// Only lowercase codes after the section sign are removed, and null gives an empty string.
		return text == null ? "" : text.replaceAll("\u00A7[0-9a-fk-or]", "");
	}
	
	public List<World> getWorlds()
	{
		return this.worlds;
	}
	
	public Collection<? extends Player> getOnlinePlayers()
	{
		return this.players.values();
	}
	
	public PluginManager getPluginManager()
	{
		return this;
	}
	
	public ServicesManager getServicesManager()
	{
		return this;
	}
	
	public Plugin getPlugin(String name)
	{
		return this.plugins.get(name);
	}
	
	public void disablePlugin(Plugin plugin)
	{
		// Placeholder plug-ins from the state file are not JavaPlugins, so they are skipped and
		// stay enabled.
		if (!(plugin instanceof JavaPlugin) || !plugin.isEnabled())
			return;
		LOG.info("Disabling " + plugin.getClass().getSimpleName());
		try
		{
			((JavaPlugin) plugin).setEnabled(false);
		}
		catch (Throwable t)
		{
			LOG.log(Level.SEVERE, "Error occurred while disabling " + plugin.getClass().getSimpleName() + ": " + t, t);
		}
		HandlerList.unregisterAll(plugin);
	}
	
	public void registerEvents(Listener listener, Plugin plugin)
	{
		HandlerList.register(listener, plugin);
	}
	
	@SuppressWarnings("unchecked")
	public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service)
	{
		// Each service class has one provider, fixed when the state file is read, whereas Bukkit
		// chooses among registrations by priority.
		Object provider = this.services.get(service);
		return provider == null ? null : new RegisteredServiceProvider<T>((T) provider);
	}
	
	public static void main(String[] args) throws Exception
	{
		if (args.length != 2)
		{
			System.err.println("Usage: StandInServer <plugin jar> <state file>");
			return;
		}
		StandInServer server = new StandInServer(new File("."), new File(args[1]), System.out);
		server.load(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine())
			if (!line.trim().isEmpty())
				server.run(line);
		server.shutdown();
	}
}
