/*
 * Runs a rank-progression plugin: on enable it loads the config, connects the Vault permission,
 * economy and optional chat services, opens the configured player-rank storage, then builds a tree
 * of ranks and chest-style menus for browsing it. Ranks come from the config's ranks section and
 * are linked through predecessor lists, or chained in config order when none are listed, beneath a
 * zero-cost root named by default-rank. The tree is cut into linear branches, and for each world
 * loaded at enable time every branch gets one inventory holding rank items plus buttons to
 * neighbouring branches, together with maps from rank to inventory, from rank to slot and from
 * slot back to rank. The ranks and rankup commands pass the player to a new RanksHandler built on
 * this plugin instance. Setup failures record a message in the static ERROR string, which onEnable
 * logs before disabling the plugin.
 */
package garvivex.blocky;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.sqlite.SQLiteDataSource;

import garvivex.errors.Errors;
import garvivex.util.Helper;

public class GarviVex extends JavaPlugin implements Listener
{
	// Commands Section
	protected final List<String> ranksCommands = new ArrayList<String>(Arrays.asList("Ranks"));
	/**
	 * onCommand compares the typed label case-insensitively against index 0 and index 1 only, so
	 * both entries must keep this order and a third entry would never be matched.
	 */
	protected final List<String> rankupCommands = new ArrayList<String>(Arrays.asList("Rankup", "ru"));
	
	// General Section
	protected final Logger LOGGER = Logger.getLogger("Minecraft");
	/**
	 * Static and shared by all setup steps: a failing step writes its message here before
	 * returning false or null, and onEnable logs it.
	 */
	protected static String ERROR = "";
	
	/**
	 * Caps the shown ranks per branch at four 9-slot rows; with a predecessor row and a successor
	 * row a full branch needs (1 + 4 + 1) * 9 = 54 slots.
	 */
	protected static final int RANKS_PER_BRANCH_LIMIT = 36;
	/**
	 * Five predecessor buttons still fit one row with a gap between each: slots 5 - 5 + 2j give 0,
	 * 2, 4, 6 and 8.
	 */
	protected static final int PREDECESSORS_PER_RANK_COUNT_LIMIT = 5;
	
	/**
	 * Zero-cost rank named by default-rank; it starts the first branch but is never drawn as an
	 * item in any branch inventory.
	 */
	protected Rank ranksRoot = null;
	/**
	 * Ranks in parse order, root first; parseRank looks predecessors up in this list, so a
	 * predecessor defined later in the ranks section is not found.
	 */
	protected List<Rank> allRanks = new ArrayList<Rank>();
	
	/**
	 * Each of these per-world maps gets one entry for every world that was loaded during onEnable,
	 * keyed by the World object; a world loaded afterwards has no entry.
	 */
	protected Map<World, Map<Rank, ItemStack>> rankItemStacksPerWorld = new HashMap<World, Map<Rank, ItemStack>>();
	/**
	 * Branch start rank to the ordered ranks of that branch, start rank first.
	 */
	protected Map<World, Map<Rank, List<Rank>>> rankBranchesPerWorld = new HashMap<World, Map<Rank, List<Rank>>>();
	/**
	 * Any rank to the start rank of its branch; a start rank maps to itself.
	 */
	protected Map<World, Map<Rank, Rank>> rankBranchesStartRankPerWorld = new HashMap<World, Map<Rank, Rank>>();
	/**
	 * Every rank, root included, to the inventory of its branch.
	 */
	protected Map<World, Map<Rank, Inventory>> rankToInventoryPerWorld = new HashMap<World, Map<Rank, Inventory>>();
	/**
	 * Non-root rank to its slot in its branch inventory.
	 */
	protected Map<World, Map<Rank, Integer>> rankToInventoryIndexPerWorld = new HashMap<World, Map<Rank, Integer>>();
	/**
	 * Start rank name to a slot-to-rank map for that branch; navigation button slots map to the
	 * predecessor branch's start rank or to the successor rank they lead to.
	 */
	protected Map<World, Map<String, Map<Integer, Rank>>> inventoryIndexToRankPerInventoryPerWorld = new HashMap<World, Map<String, Map<Integer, Rank>>>();
	
	protected Plugin mcMMO = null; // initialized lazily, only when a rank requires mcmmo levels
	
	// Vault section
	protected Plugin vault = null;
	/**
	 * Required: onEnable disables the plugin when no Economy registration or provider is found,
	 * and the same holds for perm below.
	 */
	protected Economy econ = null;
	protected Permission perm = null;
	/**
	 * Optional; when null, rank items carry no prefix lore and one item map is shared by all
	 * worlds.
	 */
	protected Chat chat = null;
	
	// Messages Section
	protected String rankupBroadcastMessage;
	/**
	 * These message strings are filled by initializeConfigVariables, with an empty string for any
	 * key missing from the messages section.
	 */
	protected String rankupPlayerMessage;	
	protected String errNoRankOnTreeFound;
	protected String errExceptionCaught;
	protected String errHighestRankReached;	
	protected String errSavingRankFailed;
	protected String errRankupUnsuccessful;
	
	// Configuration section
	private FileConfiguration config;

	// Storage section
	protected String tablePrefix = "";
	/**
	 * Player rank table name; the MySQL setup prepends tablePrefix, the SQLite setup uses it bare.
	 */
	protected String tablename = "players";
	/**
	 * One of none, mysql, sqlite or yaml, compared case-insensitively; set by initializeStorage.
	 */
	protected String storageType;
		
	/**
	 * Both data sources exist from construction, but only the one matching storage-type is
	 * configured and connected.
	 */
	protected MysqlDataSource mysql = new MysqlDataSource();
	protected SQLiteDataSource sqlite = new SQLiteDataSource();
	/**
	 * Single connection kept for the plugin's lifetime, opened by the MySQL or SQLite setup and
	 * closed in onDisable; stays null for none and yaml.
	 */
	protected Connection sqlconnection = null;

	/**
	 * Set only when storage-type is yaml.
	 */
	protected File yml = null;
	protected FileConfiguration ymldataconfig = null;
	
	/**
	 * Built from getDataFolder() while the plugin object is constructed, before onEnable runs.
	 */
	protected final String ymlStorage = this.getDataFolder() + "/data/playerranks.yml";
	
	protected final String sqliteStorageLocation = this.getDataFolder() + "/data/";
	protected final String sqliteFileName = "playerranks.db";
	
	/**
	 * Setup runs in a fixed order: config, Vault, the permission, economy and chat services,
	 * storage, then rank data.
	 */
	public void onEnable()
	{		
		this.saveDefaultConfig(); // write the default config to disk if none exists yet
		this.config = this.getConfig(); // retrieve the config from memory now		
		
		if (this.config == null)
			Bukkit.getPluginManager().disablePlugin(this);
		
		// Initialize vault
		this.vault = Bukkit.getPluginManager().getPlugin("Vault");
		if (this.vault == null || this.vault.isEnabled() == false) // try to retrieve the Vault plugin
		{
			ERROR = Errors.NO_VAULT;
			LOGGER.severe(ERROR);
			Bukkit.getPluginManager().disablePlugin(this);
			return;
		}
		
		// Permission and Economy each need both a registration and a non-null provider; either gap
		// disables the plugin, and both checks log the same message.
		RegisteredServiceProvider<Permission> permrsp = getServer().getServicesManager().getRegistration(Permission.class);
		if (permrsp == null)
		{
			ERROR = Errors.NO_PERMISSION_PROVIDER;
			LOGGER.severe(ERROR);
			Bukkit.getPluginManager().disablePlugin(this);
			return;
		}
		
		this.perm = permrsp.getProvider();
		if (this.perm == null)
		{
			ERROR = Errors.NO_PERMISSION_PROVIDER;
			LOGGER.severe(ERROR);
			Bukkit.getPluginManager().disablePlugin(this);
			return;
		}
		
		RegisteredServiceProvider<Economy> econrsp = getServer().getServicesManager().getRegistration(Economy.class);
		if (econrsp == null)
		{
			ERROR = Errors.NO_ECONOMY_PROVIDER;
			LOGGER.severe(ERROR);
			Bukkit.getPluginManager().disablePlugin(this);
			return;
		}
		
		this.econ = econrsp.getProvider();
		if (this.econ == null)
		{
			ERROR = Errors.NO_ECONOMY_PROVIDER;
			LOGGER.severe(ERROR);
			Bukkit.getPluginManager().disablePlugin(this);
			return;
		}
		
		// Chat is optional: without a provider, chat stays null and rank items omit the prefix
		// section.
		RegisteredServiceProvider<Chat> chatrsp = getServer().getServicesManager().getRegistration(Chat.class);
		if (chatrsp != null)
		{
			this.chat = chatrsp.getProvider();
		}
		
		// Initialize storage
		try
		{
			// initializeStorage sets ERROR itself before returning false, so only logging is
			// needed here.
			if (!this.initializeStorage())		
			{
				LOGGER.severe(ERROR);
				Bukkit.getPluginManager().disablePlugin(this);
			}
		}
		catch (ClassNotFoundException | SQLException | IOException e)
		{
			// Appending the exception puts its class and message into the logged text.
			ERROR = Errors.DISABLE_EXCEPTION + e;
			LOGGER.severe(ERROR);
			Bukkit.getPluginManager().disablePlugin(this);
		}
		
		// Initialize remaining items, stopping at the first step that fails
		try
		{
			// Order matters: the tree fills allRanks, items are built from allRanks, branches from
			// the tree links, and inventories read both the branch maps and the item maps.
			if (!this.initializeConfigVariables() || !this.initializeRankTree() || !this.initializeRankRepresentingUIItems()
					|| !this.initializeRankBranches() || !this.initializeBranchInventories())
			{
				LOGGER.severe(ERROR);
				Bukkit.getPluginManager().disablePlugin(this);
			}
		}
		catch (NumberFormatException e)
		{
			// getPlayTimeFromConfig sets ERROR to the offending config path before rethrowing, so
			// the log names the bad min-play-time key.
			LOGGER.severe(ERROR);
			Bukkit.getPluginManager().disablePlugin(this);
		}
	}
	
	/**
	 * Closes the shared connection only if one was opened and it is still open.
	 */
	public void onDisable()
	{
		if (this.sqlconnection != null)
		{
			try
			{
				if (!this.sqlconnection.isClosed())
					this.sqlconnection.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Matches on the label as typed, case-insensitively; any other label still returns true.
	 * Returning false for a non-player sender makes Bukkit show the command's usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args)
	{	
		if (commandLabel.equalsIgnoreCase(this.ranksCommands.get(0)))
		{
			Player player = null;
			if (sender instanceof Player)			
				player = (Player) sender;
			else			
				return false;
			
			RanksHandler rHandler = new RanksHandler(this);
			rHandler.showRanks(player);
		}
		else if (commandLabel.equalsIgnoreCase(this.rankupCommands.get(0)) || commandLabel.equalsIgnoreCase(this.rankupCommands.get(1) ))
		{
			Player player = null;
			if (sender instanceof Player)			
				player = (Player) sender;
			else			
				return false;
			
			RanksHandler rHandler = new RanksHandler(this);
			rHandler.tryRankupPlayer(player);
		}
				
		return true;
	}
	
	private boolean initializeStorage() throws ClassNotFoundException, SQLException, IOException
	{
		// A missing storage-type counts as none, which skips storage setup and succeeds.
		this.storageType = this.config.getString("storage-type", "none");
		if (this.storageType.equalsIgnoreCase("none"))
			return true;
		else if (this.storageType.equalsIgnoreCase("mysql"))
			return this.initializeMySQLStorage();
		else if (this.storageType.equalsIgnoreCase("sqlite"))
			return this.initializeSQLiteStorage();
		else if (this.storageType.equalsIgnoreCase("yaml"))
			return this.initializeYMLStorage();
		else
		{
			// Quotes the unknown value so the log shows it exactly as written in the config.
			ERROR = Errors.INVALID_STORAGE_TYPE + 
					"'" + this.storageType + "'";
			return false;
		}		
	}
	
	/**
	 * Always returns true, so it never stops the setup chain in onEnable.
	 */
	private boolean initializeConfigVariables()
	{
		this.rankupBroadcastMessage = this.config.getString("messages.rankup-broadcast", "");
		this.rankupPlayerMessage = this.config.getString("messages.player-rankup", "");
		this.errRankupUnsuccessful = this.config.getString("messages.rankup-unsuccessful", "");
		this.errHighestRankReached = this.config.getString("messages.highest-rank-reached-err", "");
		this.errNoRankOnTreeFound = this.config.getString("messages.no-rank-on-tree-err", "");
		this.errExceptionCaught = this.config.getString("messages.exception-err", "");
		this.errSavingRankFailed = this.config.getString("messages.saving-rank-err", "");
		return true;
	}
	
	/**
	 * Builds the rank graph: the root, then each key of the ranks section in order via parseRank.
	 * Example: A and B list no predecessors and C lists A; A is chained to the root, B to A, C
	 * hangs off A, and a following D with no predecessors is chained to C. Returns false, keeping
	 * ERROR from parseRank, as soon as one rank fails.
	 */
	private boolean initializeRankTree()
	{		
		String defaultRank = this.config.getString("default-rank", null);
		if (defaultRank == null)
		{
			ERROR = Errors.INVALID_CONFIG_DEFAULT_MISSING;
			return false;
		}
		// May be null; the root branch inventory then gets the plain title.
		String defaultRankBranchName = this.config.getString("default-rank-branch-name", null);
		
		this.ranksRoot = new Rank(defaultRank, 0, 0, 0, 0); // Initialize root		
		this.ranksRoot.setBranchName(defaultRankBranchName);
		this.allRanks.add(this.ranksRoot);
		
		ConfigurationSection rankNamesSection = this.config.getConfigurationSection("ranks");
		// getKeys(false) returns only the rank names, not their nested settings.
		Set<String> rankNames = rankNamesSection != null ? rankNamesSection.getKeys(false) : null;
		if (rankNames == null)
		{
			ERROR = Errors.INVALID_CONFIG_RANKS_MISSING;
			return false;
		}
		
		Rank lastrank = this.ranksRoot;
		for (String rankName : rankNames)
		{
			Rank rank = this.parseRank(rankName);
			if (rank != null) 
			{
				// A rank that lists no predecessors is chained to the rank parsed just before it,
				// so config order forms the default path. The first parsed rank is chained to the
				// root.
				if (rank.getPrevs().size() == 0) // we will create a virtual path to the previous rank from the config.
				{
					rank.addPrev(lastrank);
					lastrank.addNext(rank);
				}
				lastrank = rank;
				// predecessor / next entries are preemptively handled by parseRank method as needed
			}
			else		
				return false;
		}
		
		return true;
	}
	
	/**
	 * Reads one rank's settings, adds it to allRanks and links it both ways to its listed
	 * predecessors. Returns null with ERROR set when mcMMO is needed but not enabled, more than
	 * five predecessors are listed, or a predecessor name matches no rank parsed so far.
	 */
	private Rank parseRank(String rankName)
	{
		// Missing numeric keys default to 0, which later means no requirement and hides that line
		// in the rank item.
		double moneyCost = this.config.getDouble("ranks." + rankName + ".money-cost", 0);
		int xpCost = this.config.getInt("ranks." + rankName + ".xp-cost", 0);
		// Throws NumberFormatException for an unparsable play time; onEnable catches it.
		int playTime = this.getPlayTimeFromConfig(rankName);
		int mcmmoLevels = this.config.getInt("ranks." + rankName + ".min-mcmmo", 0);
		String branchName = this.config.getString("ranks." + rankName + ".branch-name", null);
		Material rankupMaterial = Helper.materialFromString(this.config.getString("ranks." + rankName + ".gui-material", null));		
		List<String> rankPerks = this.config.getStringList("ranks." + rankName + ".rank-perks");
		
		// mcMMO is looked up once, by the first rank needing levels; later ranks reuse the stored
		// plugin.
		if (mcmmoLevels > 0 && this.mcMMO == null)
		{
			this.mcMMO = Bukkit.getPluginManager().getPlugin("mcMMO");
			if (this.mcMMO == null || this.mcMMO.isEnabled() == false) // try to retrieve the mcMMO plugin
			{
				ERROR = Errors.NO_MCMMO;				
				return null;
			}
		}
		
		Rank rank = new Rank(rankName, moneyCost, xpCost, playTime, mcmmoLevels);
		rank.setRankupMaterial(rankupMaterial);
		rank.setBranchName(branchName);
		rank.setPerks(rankPerks);
		
		this.allRanks.add(rank);

		// An empty list here leaves the rank for initializeRankTree to chain to the previously
		// parsed rank.
		List<String> predecessorNames = this.config.getStringList("ranks." + rankName + ".predecessors");
		if (predecessorNames.size() > GarviVex.PREDECESSORS_PER_RANK_COUNT_LIMIT)
		{
			ERROR = Errors.INVALID_PREDECESSOR_COUNT +
					"'" + predecessorNames.size() + "'";
			return null;
		}
		
		for (String predName : predecessorNames)
		{
			Rank predecessor = Helper.getRankFromListByName(predName, this.allRanks);
			if (predecessor != null)
			{
				rank.addPrev(predecessor);
				predecessor.addNext(rank);
			}
			else
			{
				ERROR = Errors.INVALID_PREDECESSOR +
						"'" + predName + "' (predecessor of " + rankName + ")";						
				return null;
			}
		}
		
		return rank; 
	}		
	
	/**
	 * Without a chat provider no item depends on the world, so one map is built and put under
	 * every world; with one, each world gets its own items because group prefixes are looked up
	 * per world.
	 */
	private boolean initializeRankRepresentingUIItems()
	{
		if (this.chat == null)
		{
			Map<Rank, ItemStack> worldMap = new HashMap<Rank, ItemStack>();
			for (Rank rank : this.allRanks)
				worldMap.put(rank, this.getItemRepresentingRank(rank, null));
			
			for (World world : Bukkit.getWorlds())
				this.rankItemStacksPerWorld.put(world, worldMap);
			
			return true;
		}
				
		// Each getItemRepresentingRank call resolves the fallback material again, so items for the
		// same rank are built separately for each world.
		for (World world : Bukkit.getWorlds())
		{
			Map<Rank, ItemStack> worldMap = new HashMap<Rank, ItemStack>();
			for (Rank rank : this.allRanks)			
				worldMap.put(rank, this.getItemRepresentingRank(rank, world));			
			
			this.rankItemStacksPerWorld.put(world, worldMap);
		}		
		
		return true;
	}
	
	private boolean initializeRankBranches()
	{
		// Group the ranks into linear branches. A new branch starts at the root, at a rank with several
		// predecessors, or after a rank that splits into several successors. Each rank is mapped to the
		// start rank of its branch.
		for (World world : Bukkit.getWorlds())
		{
			Map<Rank, List<Rank>> branchMap = new HashMap<Rank, List<Rank>>();
			Map<Rank, Rank> rankToBranchStartMap = new HashMap<Rank, Rank>();
			for (Rank rank : this.allRanks)
			{		
				// Example: root, A, B, with B leading to C and D. Root starts a branch; A and B
				// continue it since each has one predecessor with one successor; C and D each
				// start their own branch because B has two successors. Every non-root rank has a
				// predecessor, set by parseRank or by chaining in initializeRankTree, so get(0)
				// finds an element.
				if (rank.equals(ranksRoot) || rank.getPrevs().size() > 1 || rank.getPrevs().get(0).getNexts().size() > 1)
				{
					// a new branch will start with this rank
					List<Rank> newBranch = new ArrayList<Rank>(); 
					newBranch.add(rank);
					branchMap.put(rank, newBranch);
					rankToBranchStartMap.put(rank, rank);
				}
				else
				{
					// linear relationship: this rank continues the branch of its previous rank
					Rank previousRank = rank.getPrevs().get(0);
					Rank startOfBranchRank = rankToBranchStartMap.get(previousRank);
					while (startOfBranchRank == null && previousRank.getPrevs().size() != 0)
					{
						previousRank = previousRank.getPrevs().get(0);
					}
					
					// A missing branch list is reported as an invalid config rather than thrown.
					List<Rank> branch = branchMap.get(startOfBranchRank);
					if (branch == null)
					{
						ERROR = Errors.INVALID_CONFIG;
						return false;
					}
					// The root is not shown in its branch, so it does not count towards the limit.
					else if (branch.size() - (startOfBranchRank == this.ranksRoot ? 1 : 0) >= GarviVex.RANKS_PER_BRANCH_LIMIT)
					{
						ERROR = Errors.INVALID_BRANCH_RANK_COUNT + 
								" near '" + startOfBranchRank.getName() + "' + rank";
						return false;
					}

					rankToBranchStartMap.put(rank, startOfBranchRank);
					branch.add(rank);
				}
			}			
									
			// Rebuilt from the same allRanks for each world, so every world gets equal but
			// separate branch maps.
			this.rankBranchesStartRankPerWorld.put(world, rankToBranchStartMap);
			this.rankBranchesPerWorld.put(world, branchMap);
		}
		
		return true;
	}
	
	/**
	 * Needs rankBranchesPerWorld, rankBranchesStartRankPerWorld and rankItemStacksPerWorld already
	 * filled; builds one inventory per branch per world and records which rank or target branch
	 * each used slot stands for.
	 */
	private boolean initializeBranchInventories()
	{
		// Creation of custom guis for each ranking branch						
		for (World world : Bukkit.getWorlds())
		{
			Map<Rank, Inventory> rankInventoryMap = new HashMap<Rank, Inventory>();
			this.rankToInventoryPerWorld.put(world, rankInventoryMap);
			Map<Rank, Integer> rankInventoryIndexMap = new HashMap<Rank, Integer>();
			this.rankToInventoryIndexPerWorld.put(world, rankInventoryIndexMap);
			Map<String, Map<Integer, Rank>> inventoryIndexRankPerInventoryMap = new HashMap<String, Map<Integer, Rank>>();
			this.inventoryIndexToRankPerInventoryPerWorld.put(world, inventoryIndexRankPerInventoryMap);
			
			Map<Rank, List<Rank>> branches = this.rankBranchesPerWorld.get(world);
			// HashMap key order, so branch inventories are not built in config order.
			Set<Rank> startRanks = branches.keySet();
			
			for (Rank startRank : startRanks)
			{
				List<Rank> allRanksInBranch = branches.get(startRank);
				// name is based on start rank
				String inventoryTitle = "&6&lRanks";
				// Color codes use & and are converted when the inventory is created; a branch
				// named Mining gets the title &6&lRanks&7 - &3Mining Branch.
				if (startRank.getBranchName() != null)
				{
					inventoryTitle += "&7 - &3" + startRank.getBranchName() + " Branch";
				}
				// Inventory size will depend on 3 things:
				// - If the first rank in the branch has a predecessor, we add a row for the buttons navigating to the preceeding branches
				// - If the last rank in the branch has a next rank, we add a row for the buttons navigating to the following branches
				// - One row for every 9 ranks in the branch.
				int prevsIndices = 0;
				if (allRanksInBranch.get(0).getPrevs().size() > 0)
					prevsIndices = 1;
				int nextsIndices = 0;
				if (allRanksInBranch.get(allRanksInBranch.size() - 1).getNexts().size() > 0)
					nextsIndices = 1;
				
				// Example: a branch of 10 ranks with both a predecessor and a successor needs (1 +
				// ceil(10/9) + 1) * 9 = (1 + 2 + 1) * 9 = 36 slots. The root branch list includes
				// the root, so a root followed by 9 ranks still takes two rows.
				int inventorySize = (prevsIndices + (int) Math.ceil((double) allRanksInBranch.size() / 9) + nextsIndices) * 9;
				if (startRank == this.ranksRoot)
				{
					inventorySize = (prevsIndices + (int) Math.ceil((double) allRanksInBranch.size() / 9) + nextsIndices) * 9;
				}
				
				// Create the inventory
				Inventory branchInventory = Bukkit.createInventory(null, inventorySize, ChatColor.translateAlternateColorCodes('&', inventoryTitle));
			
				// Ranks fill the slots after the predecessor button row; the root branch starts one slot earlier since the root itself is not shown.
				int inventoryIndex = prevsIndices * 9;	
				// Example: the root branch has no predecessor row, so inventoryIndex is -1 and the
				// rank at i = 1 lands in slot 0.
				if (startRank == this.ranksRoot)
					inventoryIndex -= 1;
				
				Map<Integer, Rank> inventoryIndexRankMap = new HashMap<Integer, Rank>();
				// Click lookups are keyed by the start rank's name, since branches may share a title.
				inventoryIndexRankPerInventoryMap.put(startRank.getName(), inventoryIndexRankMap);
				
				// Rank i goes to slot inventoryIndex + i, filling rows left to right.
				for (int i = 0; i < allRanksInBranch.size(); i++)
				{
					Rank rank = allRanksInBranch.get(i);
					if (rank != this.ranksRoot)
					{
						branchInventory.setItem(inventoryIndex + i, this.rankItemStacksPerWorld.get(world).get(rank));
					}
						
					// The first rank's predecessors lie in other branches, so their buttons go in
					// the top row that prevsIndices reserved.
					if (i == 0)
					{
						// Add a navigation/preceeding branch button, 1 for each immediate predecessor
						for (int j = 0; j < rank.getPrevs().size(); j++)
						{
							// The preceeding branch button leads to the start of the predecessor's branch
							Rank predecessorLastInPrevBranch = rank.getPrevs().get(j);							
							Rank preceedingBranchStart = this.rankBranchesStartRankPerWorld.get(world).get(predecessorLastInPrevBranch);
							
							List<String> lore = new ArrayList<String>();
							ItemStack prevBranchItem = new ItemStack(Material.ORANGE_GLAZED_TERRACOTTA, 1);
							ItemMeta prevBranchMeta = prevBranchItem.getItemMeta();
							String modifiedBranchName = "";
							// The start rank of a start rank is itself, so this reads the branch
							// name of the predecessor's branch; without one, that start rank's
							// name is shown.
							String rankBranchName = this.rankBranchesStartRankPerWorld.get(world).get(preceedingBranchStart).getBranchName();
							if (rankBranchName != null)
								modifiedBranchName = rankBranchName.toUpperCase() + " BRANCH";
							else
								modifiedBranchName = Helper.toCamelCase(preceedingBranchStart.getName());
							
							prevBranchMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&6&l" + modifiedBranchName));
							lore.add("");
							lore.add(ChatColor.translateAlternateColorCodes('&', "&7- CLICK TO VIEW PREVIOUS RANKS -"));
							prevBranchMeta.setLore(lore);
							prevBranchItem.setItemMeta(prevBranchMeta);
							
							// Centres the buttons in row 0 with one empty slot between them: one
							// predecessor gives slot 4, two give 3 and 5, three give 2, 4 and 6.
							int prevBranchIndex = 5 + - rank.getPrevs().size() + 2 * j; // leaves 1 tile gap between prev ranks
							branchInventory.setItem(prevBranchIndex, prevBranchItem);
							inventoryIndexRankMap.put(prevBranchIndex, preceedingBranchStart);
						}
					}
					
					// The last rank's successors each start another branch, so their buttons go in
					// the bottom row that nextsIndices reserved.
					if (i == allRanksInBranch.size() - 1)
					{
						// Add a navigation/following branch button, 1 for each immediate successor
						for (int j = 0; j < rank.getNexts().size(); j++)
						{
							Rank successor = rank.getNexts().get(j);							
							List<String> lore = new ArrayList<String>();
							ItemStack nextBranchItem = new ItemStack(Material.CYAN_GLAZED_TERRACOTTA, 1);
							ItemMeta nextBranchMeta = nextBranchItem.getItemMeta();
							String modifiedBranchName = "";
							// A successor is the start of its own branch, so this reads the
							// successor's branch name, falling back to its rank name.
							String rankBranchName = this.rankBranchesStartRankPerWorld.get(world).get(successor).getBranchName();
							if (rankBranchName != null)
								modifiedBranchName = rankBranchName.toUpperCase() + " BRANCH";
							else
								modifiedBranchName = Helper.toCamelCase(successor.getName());
							
							nextBranchMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&6&l" + modifiedBranchName));
							lore.add("");
							lore.add(ChatColor.translateAlternateColorCodes('&', "&7- CLICK TO VIEW SUBSEQUENT RANKS -"));
							nextBranchMeta.setLore(lore);
							nextBranchItem.setItemMeta(nextBranchMeta);
							
							// last row; leaves 1 tile gap between the successor branch buttons
							int nextBranchIndex = inventorySize - 9 + 5 - rank.getNexts().size() + 2 * j;
							// Example: a 36-slot inventory with three successors puts buttons at
							// 27 + 5 - 3 + 2j, slots 29, 31 and 33. When the root is its branch's
							// last rank, the branch holds only the root and its 18-slot inventory
							// has an empty first row, so the buttons go there: two successors give
							// slots 3 and 5.
							if (rank == this.ranksRoot)
								nextBranchIndex = prevsIndices * 9 + 5 - rank.getNexts().size() + 2 * j;							
							branchInventory.setItem(nextBranchIndex, nextBranchItem);
							inventoryIndexRankMap.put(nextBranchIndex, successor);
						}
					}
					
					// Add that rank to the rank-inventory mapping
					rankInventoryMap.put(rank, branchInventory);
					// The root is mapped to its inventory but gets no slot, since it has no item
					// there.
					if (rank != this.ranksRoot)
					{
						rankInventoryIndexMap.put(rank, inventoryIndex + i);
						inventoryIndexRankMap.put(inventoryIndex + i, rank);
					}					
				}
			}
			
		}
		
		return true;
	}
	
	/**
	 * Builds the display item for one rank: a bold title from the rank name, then optional prefix
	 * and perks sections, then COST and REQUIREMENTS sections that show NONE when nothing applies.
	 * world is read only for the chat prefix, so the null passed when there is no chat provider is
	 * never used.
	 */
	private ItemStack getItemRepresentingRank(Rank rank, World world)
	{
		Material rankMaterial = rank.getRankupMaterial();
		// Without a gui-material setting, the first material returned by
		// Helper.getNRandomMaterials(1) is used.
		if (rankMaterial == null)
			rankMaterial = Helper.getNRandomMaterials(1).get(0); // default material					
		ItemStack representingItem = new ItemStack(rankMaterial, 1);
		
		ItemMeta meta = representingItem.getItemMeta();
		meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&6&l" + Helper.toCamelCase(rank.getName())));
				
		List<String> lore = new ArrayList<String>();
		if (this.chat != null)
		{
			// Prefix of the permission group named after the rank in this world; a null result
			// leaves the prefix section out.
			String prefix = this.chat.getGroupPrefix(world, rank.getName());
			if (prefix != null)
			{				
				lore.add("");
				lore.add(ChatColor.translateAlternateColorCodes('&', "&6- &3&lPREFIX &6&l- &r"));
				lore.add("");
				lore.add(ChatColor.translateAlternateColorCodes('&', "&r &3 " + prefix));
			}
		}
		
		if (rank.getPerks().size() > 0)
		{
			lore.add("");
			lore.add(ChatColor.translateAlternateColorCodes('&', "&6- &3&lPERKS &6&l- &r"));
			lore.add("");
			
			for (String perk : rank.getPerks())
			{
				lore.add(ChatColor.translateAlternateColorCodes('&', "&r &7 - " + perk));
			}
		}
		
		// The two sections are built in separate lists so each can get a NONE line when empty.
		// Example: a rank with only money-cost 500 shows one Money line under COST and NONE under
		// REQUIREMENTS.
		boolean fundsNeeded = false;
		List<String> fundsLore = new ArrayList<String>();
		fundsLore.add("");
		fundsLore.add(ChatColor.translateAlternateColorCodes('&', "&6- &3&lCOST &6&l- &r"));
		fundsLore.add("");
		
		boolean statsNeeded = false;
		List<String> statsLore = new ArrayList<String>();
		statsLore.add("");
		statsLore.add(ChatColor.translateAlternateColorCodes('&', "&6- &3&lREQUIREMENTS &6&l- &r"));
		statsLore.add("");
		
		// Values show only when above zero, so 0 and negative settings both count as no
		// requirement.
		double moneyCost = rank.getMoneyCost();
		int xpCost = rank.getXpCost();
		int timePlayedRequirement = rank.getPlayTime();
		int mcMMOLevelsRequirement = rank.getMcmmoLevels();	
		
		if (moneyCost > 0)
		{
			fundsNeeded = true;
			String costString = Helper.formatCurrency(moneyCost);			
			fundsLore.add(ChatColor.translateAlternateColorCodes('&', " &6 Money: &r&3" + costString));
		}			
		if (xpCost > 0)
		{			
			fundsNeeded = true;
			fundsLore.add(ChatColor.translateAlternateColorCodes('&', " &6 Experience: &r&3" + xpCost + " levels"));
		}				
		if (timePlayedRequirement > 0)
		{
			statsNeeded = true;
			String timeString = Helper.getTimeString(timePlayedRequirement);
			statsLore.add(ChatColor.translateAlternateColorCodes('&', " &6 Playtime: &r&3" + timeString));
		}							
		if (mcMMOLevelsRequirement > 0)
		{
			statsNeeded = true;						
			statsLore.add(ChatColor.translateAlternateColorCodes('&', " &6 mcMMO: &r&3" + mcMMOLevelsRequirement + " levels"));
		}
		
		if (fundsNeeded == false)				
			fundsLore.add(ChatColor.translateAlternateColorCodes('&', " &7 &oNONE"));
		if (statsNeeded == false)
			statsLore.add(ChatColor.translateAlternateColorCodes('&', " &7 &oNONE"));
		lore.addAll(fundsLore);
		lore.addAll(statsLore);
		
		meta.setLore(lore);
		representingItem.setItemMeta(meta);
		
		return representingItem;
	}
	
	/**
	 * Turns min-play-time into seconds: each number is followed by a unit letter y, w, d, h, m or
	 * s, and a bare number counts as seconds. Example: 1d2h becomes 1:d;2:h; after the
	 * replacements, splits into 1:d and 2:h, and sums to 86400 + 7200 = 93600; the default 0 gives
	 * 0.
	 */
	private int getPlayTimeFromConfig(String rankName) throws NumberFormatException
	{
		try
		{
			int playTimeSeconds = 0;

			// y = year = 365 days = 31536000 seconds
			// w = week = 7 days = 604800 seconds
			// d = day = 24 hours = 86400 seconds
			// h = hour = 60 minutes = 3600 seconds
					
			String playTime = this.config.getString("ranks." + rankName + ".min-play-time", "0");
			playTime = playTime.replace("y", ":y;");
			playTime = playTime.replace("w", ":w;");
			playTime = playTime.replace("d", ":d;");
			playTime = playTime.replace("h", ":h;");
			playTime = playTime.replace("m", ":m;");
			playTime = playTime.replace("s", ":s;");
			
			String[] playTimeParts = playTime.split(";"); // split into "1:y", "2:w", "3:d", "4:h", "5:m", "6:s"

			for (String playTimePart : playTimeParts)
			{
				String[] ptpSplit = playTimePart.split(":"); // split into time value and time magnitude parts
				// Any non-numeric text before a unit makes parseInt throw: an unknown letter as in
				// 1x stays in the number, and a space as in 1d 2h leaves " 2".
				int number = Integer.parseInt(ptpSplit[0]);				
				int multiplier = 1; // time magnitude
				// A part without a unit has length 1 and keeps multiplier 1, counting as seconds.
				if (ptpSplit.length == 2)
				{
					switch (ptpSplit[1])
					{
						case "y": multiplier = 31536000;
							break;
						case "w": multiplier = 604800;
							break;
						case "d": multiplier = 86400;
							break;
						case "h": multiplier = 3600;
							break;
						case "m": multiplier = 60;
							break;
						case "s": multiplier = 1;
							break;
					}
				}

				int portion = number * multiplier;
				playTimeSeconds += portion;
			}

			return playTimeSeconds;
		}
		catch (NumberFormatException e)
		{
			// Records the config path before rethrowing so onEnable can log which key was bad.
			ERROR = Errors.INVALID_CONFIG_NUMBER_EXCEPTION
					+ "ranks." + rankName + ".min-play-time";
			throw e;
		}
	}
	
	/**
	 * Connects with the mysql section's settings and creates the prefixed players table if it does
	 * not exist; returns false with ERROR set when no valid connection results.
	 */
	private boolean initializeMySQLStorage() throws SQLException, ClassNotFoundException
	{		
		String host = this.config.getString("mysql.host");
		String database = this.config.getString("mysql.database");
		String port = this.config.getString("mysql.port");
		String user = this.config.getString("mysql.user");
		String password = this.config.getString("mysql.password");
		this.tablePrefix = this.config.getString("mysql.table_prefix");

		this.mysql.setUser(user);
		this.mysql.setPassword(password);
		this.mysql.setServerName(host);
		this.mysql.setPortNumber(Integer.parseInt(port));
		this.mysql.setDatabaseName(database);

		this.sqlconnection = this.mysql.getConnection();

		if (this.sqlconnection != null && this.sqlconnection.isValid(2000))		
		{
			// uuid is the primary key, so the table holds at most one rank per player; VARCHAR(36)
			// fits the hyphenated UUID text form.
			String createTableQuery = "CREATE TABLE IF NOT EXISTS "
					+ this.tablePrefix
					+ this.tablename
					+ " (uuid VARCHAR(36) not NULL, "
					+ "rank VARCHAR(255) not NULL, "
					+ "PRIMARY KEY ( uuid ))";
			Statement createTableStatement = this.sqlconnection.createStatement();
			createTableStatement.executeUpdate(createTableQuery);
										
			if (createTableStatement != null)
				createTableStatement.close();

			return true;
		}
		else
		{
			ERROR = Errors.MYSQL_DATABASE_CONNECTION_ERROR;
			return false;
		}		
	}
	
	/**
	 * Makes sure the data folder and database file exist, connects through the SQLite data source
	 * and creates the players table, whose name carries no prefix here.
	 */
	private boolean initializeSQLiteStorage() throws SQLException
	{		
		// Create folder if it doesnt exist
		File dataFolder = new File(this.sqliteStorageLocation);
		if (!dataFolder.exists())
			dataFolder.mkdirs();
		
		// Create the datafile if it doesnt exist
		File dbFile = new File(this.sqliteStorageLocation, this.sqliteFileName);
		if (!dbFile.exists())
		{
			try
			{
				dbFile.createNewFile();
			}
			catch (IOException e)
			{
				ERROR = Errors.SQLITE_FILE_CREATION_ERROR;
				return false;
			}
		}
		
		// Configure and connect to the database
		this.sqlite.setUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
		// The URL uses the absolute file path, so the same file opens whatever the server's
		// working directory.
		this.sqlconnection = this.sqlite.getConnection();
		if (this.sqlconnection == null)
		{
			ERROR = Errors.SQLITE_DATABASE_CONNECTION_ERROR;
			return false;
		}

		// Create the table if it doesnt exist
		String createTableQuery = "CREATE TABLE IF NOT EXISTS "
				+ this.tablename
				+ " (uuid text PRIMARY KEY, "
				+ "rank text not NULL);";
		Statement createTableStatement = this.sqlconnection.createStatement();
		createTableStatement.execute(createTableQuery);
		createTableStatement.close();
		
		return true;
	}
	
	/**
	 * Points yml at data/playerranks.yml in the plugin folder; loading a missing file gives an
	 * empty configuration, which save then writes out.
	 */
	private boolean initializeYMLStorage() throws IOException
	{
		// Load the datafile and write it back, creating it if needed
		this.yml = new File(this.ymlStorage);
		this.ymldataconfig = YamlConfiguration.loadConfiguration(this.yml);
		this.ymldataconfig.save(this.yml);
		
		return true;
	}
}
