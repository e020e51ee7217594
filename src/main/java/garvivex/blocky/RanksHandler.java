package garvivex.blocky;

import com.gmail.nossr50.api.ExperienceAPI;
import com.gmail.nossr50.api.SkillAPI;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import garvivex.listeners.AcceptRankupListener;
import garvivex.listeners.ChooseRankListener;
import garvivex.listeners.RanksListener;
import garvivex.util.Helper;

public class RanksHandler {

	private GarviVex plugin;
	
	public RanksHandler(GarviVex plugin){
		this.plugin = plugin;
	}
	
	protected void showRanks(Player player){
		Rank playerRank = null;
		
		try {
			// A database error is treated like having no rank: the menu still opens, just without
			// the player's head.
			playerRank = lookupPlayerRank(player);
		} catch (SQLException e) {
			e.printStackTrace();
			playerRank = null;
		}
		
		//Set up inventory layout
		World world = player.getWorld();
		Map<Rank, List<Rank>> branches = plugin.rankBranchesPerWorld.get(world);
		Set<Rank> startRanks = branches.keySet();
		
		//allInventories holds all the root-level inventories. This is a set (no duplicates)
		Set<Inventory> allInventories = new HashSet<Inventory>();
		//rankToInventoryMap holds references to inventories the player is shown, for every rank in the tree. Duplicates inevitable
		Map<Rank, Inventory> listenerRankToInventoryMap = new HashMap<Rank, Inventory>();
		//Map that helps in mapping inventory spots to ranks, one map per inventory for the entire inventory set
		Map<Inventory, Map<Integer,Rank>> listenerInventoryIndexToRankPerInventory = new HashMap<Inventory, Map<Integer,Rank>>();
		
		for(Rank startRank : startRanks){
			//Create a new inventory and ensure player doesn't get the original because it may have player specific data
			Inventory startRankInventory = plugin.rankToInventoryPerWorld.get(world).get(startRank);
			// The template inventory is shared by all players, so its contents are copied into a
			// fresh inventory before the player's head item is placed in it.
			Inventory playerSpecificInventory = Bukkit.createInventory(player, startRankInventory.getSize(), startRankInventory.getTitle());
			playerSpecificInventory.setContents(startRankInventory.getContents());
			
			//Check if player is in this branch
			if(playerRank != null 
					&& !playerRank.equals(plugin.ranksRoot) 
					&& plugin.rankToInventoryPerWorld.get(world).get(playerRank).equals(startRankInventory)){ //Player is in tree
				
				//Get the inventory index that player's head item maps to
				int playerHeadIndex = plugin.rankToInventoryIndexPerWorld.get(world).get(playerRank);
				ItemStack playerHead = getItemRepresentingPlayerRank(playerRank, player);
				
				playerSpecificInventory.setItem(playerHeadIndex, playerHead);
			}
			
			//Fetch all the ranks in this tree so the listener may assert valid return inventories at selection
			List<Rank> ranksInBranch = branches.get(startRank);
			for(Rank rankInBranch : ranksInBranch){
				// Every rank of the branch maps to this player's copy, not to the template, so the
				// listener can return to the right per-player inventory.
				listenerRankToInventoryMap.put(rankInBranch, playerSpecificInventory);
			}
			
			//Load the inventory index to rank map
			Map<Integer, Rank> inventoryIndexToRankMap = new HashMap<Integer, Rank>(
					plugin.inventoryIndexToRankPerInventoryPerWorld.get(world).get(startRank.getName())
					);
			listenerInventoryIndexToRankPerInventory.put(playerSpecificInventory, inventoryIndexToRankMap);
			
			allInventories.add(playerSpecificInventory);
		}
		
		//Set up listener, open inventory to root-level of tree and buy/back button on each
		RanksListener rlistener = new RanksListener(
				player,
				allInventories,
				listenerRankToInventoryMap,
				listenerInventoryIndexToRankPerInventory
				);
		// A new listener is registered each time the menu opens, holding this player's own
		// inventory copies.
		plugin.getServer().getPluginManager().registerEvents(rlistener, plugin);
		// Opening relies on ranksRoot being listed in one of the branch lists. Otherwise this
		// lookup finds no inventory.
		player.openInventory(listenerRankToInventoryMap.get(plugin.ranksRoot));
	}
	
	private ItemStack getItemRepresentingPlayerRank(Rank rank, Player player){
		Rank playerRank = null;
		
		//Try to look up player's current rank in VAULT and database
		try{
			playerRank = lookupPlayerRank(player);
		}catch(SQLException e){
			// On a storage error the display name falls back to the root rank. Prefix and perks
			// below still come from the rank passed in.
			playerRank = plugin.ranksRoot;
		}

		//Initialize displayed item
		ItemStack representingItem = new ItemStack(Material.BLACK_GLAZED_TERRACOTTA, 1);
		
		//Initialize meta data for displayed item
		ItemMeta meta = representingItem.getItemMeta();
		meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&6&l" + Helper.toCamelCase(playerRank.getName())));
		List<String> lore = new ArrayList<String>();
		
		//Prefix
		if(plugin.chat != null){
			String prefix = plugin.chat.getGroupPrefix(player.getWorld(), rank.getName());
			if(prefix != null && !prefix.equals("")){ //If there is a prefix for that rank
				lore.add("");
				lore.add(ChatColor.translateAlternateColorCodes('&', "&6- &3&lPREFIX &6&l- &r"));
				lore.add("");
				lore.add(ChatColor.translateAlternateColorCodes('&', "&r &3 " + prefix));
			}
		}
		
		if(rank.getPerks().size() > 0){ //If there are perks for that rank
			lore.add("");
			lore.add(ChatColor.translateAlternateColorCodes('&', "&6- &3&lPERKS &6&l- &r"));
			lore.add("");
			
			for(String perk: rank.getPerks()){
				lore.add(ChatColor.translateAlternateColorCodes('&', "&r &7 - " + perk));
			}
		}
		
		lore.add("");
		lore.add(ChatColor.translateAlternateColorCodes('&', "&7&o- YOUR CURRENT RANK -"));


		meta.setLore(lore);
		
		//Finalize changes
		representingItem.setItemMeta(meta);
		return representingItem;
	}
	
	protected void tryRankupPlayer(Player player){

		try{
			Rank playerRank = lookupPlayerRank(player);
			if(playerRank == null){ //Current rank was not found in database/vault that matches any ranks in the rank tree
				// An empty configured message means the player is told nothing. The log line is
				// still written.
				if(!plugin.errNoRankOnTreeFound.equals(""))
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.errNoRankOnTreeFound));
				plugin.LOGGER.info("Current player rank was not found in database/vault that matches any ranks in the rank tree.");
			}else{ //Current rank was found as a successor/predecessor under the tree's root
				List<Rank> nextRanks = playerRank.getNexts();
				
				// The number of successors picks the dialog: none ends the tree, one asks for
				// confirmation, several let the player choose.
				switch(nextRanks.size()){
				case 0: //End of tree, either dummy or non-dummy
					promptEndOfRankTree(player, playerRank);
					break;
				case 1: //One rank lies above current rank, ASK TO ACCEPT/REJECT
					promptPlayerRankupToRank(player, nextRanks.get(0));
					break;
				default: //Multiple ranks lie above current rank, DISPLAY OPTIONS, ask to choose
					promptPlayerChooseNextRank(player, nextRanks);
					break;
				}
			}
		}catch(Exception e){
			if(!plugin.errExceptionCaught.equals(""))
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.errExceptionCaught));
			if(!plugin.errRankupUnsuccessful.equals(""))
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.errRankupUnsuccessful));
			plugin.LOGGER.info("Rankup not successful due to an exception:");
			e.printStackTrace();
		}
	}
	
	protected Rank lookupPlayerRank(Player player) throws SQLException{
		
		//Check database first
		String playerRank = getPlayerRankFromDatabase(player);
		
	    //If we didn't find a match in the database, proceed with trying to match player rank via vault
	    if (playerRank == null) {

	        //Try to get a rank from group or groups available to player
	        String[] playerGroups = plugin.perm.getPlayerGroups(player);
			
	        //Compare all groups to ranks that exist under the root, find the deepest one (deepest successor rank)
		    int maxDepth = -1;
		    for (int i = 0; i < playerGroups.length; i++) {
		    	int depth = Rank.getRankDepth(playerGroups[i], plugin.ranksRoot);
		    	
		    	// A negative depth means the group is not in the rank tree. The deepest matching
		    	// group wins, and among equal depths the first group listed is kept because the
		    	// comparison is strict.
		    	if(depth >= 0 && depth > maxDepth){
		    		maxDepth = Math.max(depth, maxDepth);
		    		playerRank = playerGroups[i];
		    	}
		    }//end vault rank search. Either null or found
	    }
	    
	    if(playerRank == null) return null; //No rank from tree was found in vault or database
	    
	    // Both a stored name and a group name are resolved to the Rank object under the root here.
	    return plugin.ranksRoot.getRankSuccessorByName(playerRank);
	}
	
	private String getPlayerRankFromDatabase(Player player) throws SQLException{
	    switch (plugin.storageType.toLowerCase()) {
	        case "mysql": return getPlayerRankFromMySQL(player);
	        case "sqlite": return getPlayerRankFromSQLite(player);
	        case "yaml": return getPlayerRankFromYML(player);
        	// Both "none" and unknown storage types read as no stored rank, which leaves the
        	// lookup to vault groups.
        	case "none": return null;
	        default: return null;
	    }
	}
	
	private boolean savePlayerRankToDatabase(Player player, Rank rank) throws SQLException, IOException{
	    switch (plugin.storageType.toLowerCase()) {
	        case "mysql": return setPlayerRankInMySQL(player, rank.getName());
	        case "sqlite": return setPlayerRankInSQLite(player, rank.getName());
	        case "yaml": return setPlayerRankInYML(player, rank.getName());
        	// "none" stores nothing but reports success, so rankups still go through on permission
        	// groups alone. An unrecognised storage type reports failure and blocks every rankup.
        	case "none": return true;
	        default: return false;
	    }
	}
	
	private void promptEndOfRankTree(Player player, Rank rank){
		if(!plugin.errHighestRankReached.equals("")){
			String errHighestRankReachedMessage = Helper.applyPlaceholders(plugin.errHighestRankReached, player, rank);
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', errHighestRankReachedMessage));
		}
	}
	
	/**
	 * Inventory will have accept buttons to the left, the player's head in the middle and cancel buttons to the right
	 * @param player
	 * @param rank
	 */
	public void promptPlayerRankupToRank(Player player, Rank rank){
		//Inventory temporarily holds the pop-up ask menu
				
		ItemStack playerHead = getPlayerHeadItem(player, rank);
		ItemStack leftAccept = getAcceptItem(player, rank);
		ItemStack rightCancel = getCancelItem();
        //Holds the rankup screen before the player picks the rank
        Inventory promptRankupInventory = Bukkit.createInventory(player, 9, ChatColor.translateAlternateColorCodes('&', "&6&lRankup to " + Helper.toCamelCase(rank.getName())));

        // Slots 0-2 accept, slot 4 shows the head, slots 6-8 cancel, and 3 and 5 stay empty. The
        // accept and cancel sets below must list exactly these slots for clicks to be recognised.
        promptRankupInventory.setItem(0, leftAccept);
        promptRankupInventory.setItem(1, leftAccept);
        promptRankupInventory.setItem(2, leftAccept);
        promptRankupInventory.setItem(3, null);
        promptRankupInventory.setItem(4, playerHead);
        promptRankupInventory.setItem(5, null);
        promptRankupInventory.setItem(6, rightCancel);
        promptRankupInventory.setItem(7, rightCancel);
        promptRankupInventory.setItem(8, rightCancel);

        Set<Integer> acceptSet = new HashSet<Integer>();
        acceptSet.add(0);
        acceptSet.add(1);
        acceptSet.add(2);
        Set<Integer> cancelSet = new HashSet<Integer>();
        cancelSet.add(6);
        cancelSet.add(7);
        cancelSet.add(8);
        
        // Requirements are evaluated once, when the menu opens, and handed to the listener along
        // with the menu.
        boolean requirementsMet = Helper.areRankupRequirementsMet(player, rank, plugin.econ);
        
        AcceptRankupListener arlistener = new AcceptRankupListener(
        		player,
        		rank,
        		acceptSet,
        		cancelSet,
        		promptRankupInventory,
        		this,
        		requirementsMet
        		);
        plugin.getServer().getPluginManager().registerEvents(arlistener, plugin);
        player.openInventory(promptRankupInventory);
	}
	
	private ItemStack getPlayerHeadItem(Player player, Rank rank){
		// Player Head
		ItemStack head = new ItemStack(Material.PLAYER_HEAD, 1);
	    SkullMeta headMeta = (SkullMeta) head.getItemMeta();
	    headMeta.setOwningPlayer(player);
	    headMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&6&l" + player.getDisplayName()));
	    
	    boolean fundsNeeded = false;
	    List<String> fundsLore = new ArrayList<String>();
	    fundsLore.add("");
	    fundsLore.add(ChatColor.translateAlternateColorCodes('&', "&6&l- &3&lFUNDS &6&l- &r"));
	    fundsLore.add("");
	    
	    boolean statsNeeded = false;
	    List<String> statsLore = new ArrayList<String>();
	    statsLore.add("");
	    statsLore.add(ChatColor.translateAlternateColorCodes('&', "&6&l- &3&lSTATS &6&l- &r"));
	    statsLore.add("");

	    if(rank.getMoneyCost() > 0){
	    	fundsNeeded = true;
		    double playerBalance = plugin.econ.getBalance(player);
		    String balanceString = Helper.formatCurrency(playerBalance);
		    fundsLore.add(ChatColor.translateAlternateColorCodes('&', " &6 Balance: &r&3" + balanceString));
	    }
	    if(rank.getXpCost() > 0){
	    	fundsNeeded = true;

		    int playerXP = player.getLevel();
		    fundsLore.add(ChatColor.translateAlternateColorCodes('&', " &6 Experience: &r&3" + playerXP + " levels"));
	    }
	    
	    if(rank.getPlayTime() > 0){
	    	statsNeeded = true;

		    int timePlayed = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
		    // Uses the same tick-to-seconds conversion as the requirement check, so the shown
		    // playtime compares directly with a rank's requirement.
		    String timeString = Helper.getTimeString(timePlayed/20);
		    statsLore.add(ChatColor.translateAlternateColorCodes('&', " &6 Playtime: &r&3" + timeString));
	    }
	    
	    if(rank.getMcmmoLevels() > 0){
	    	statsNeeded = true;

		    List<String> skills = SkillAPI.getSkills();
		    int mcMMOLevels = 0;
		    for(String skill: skills){
		    	// mcMMO levels are summed over all skills. For example, 50 in one skill and 30 in
		    	// another count as 80 against the requirement.
		    	mcMMOLevels += ExperienceAPI.getLevel(player, skill);
		    }
		    statsLore.add(ChatColor.translateAlternateColorCodes('&', " &6 mcMMO: &r&3" + mcMMOLevels + " levels"));
	    }
	    
	    List<String> lore = new ArrayList<String>();
	    if(fundsNeeded)
	    	lore.addAll(fundsLore);
	    if(statsNeeded)
	    	lore.addAll(statsLore);
	    // Shown only when the rank has no positive cost or stat requirement, since only values
	    // above zero add lines.
	    if(!fundsNeeded && !statsNeeded){
	    	lore.add("");
	    	lore.add(ChatColor.translateAlternateColorCodes('&', "&7&oNo funds or stats"));
	    	lore.add(ChatColor.translateAlternateColorCodes('&', "&7&orequired to rank up"));
	    }
	    
	    headMeta.setLore(lore);
	    
	    
	    head.setItemMeta(headMeta);
	    
	    return head;
	}
	
	private ItemStack getAcceptItem(Player player, Rank rank){
		boolean playerMeetsRequirements = true; //Cleared as soon as any requirement is not met
		List<String> lore = new ArrayList<String>();
		
		//Prefix
		if(plugin.chat != null){
			String prefix = plugin.chat.getGroupPrefix(player.getWorld(), rank.getName());
			if(prefix != null && !prefix.equals("")){ //If there is a prefix for that rank
				lore.add("");
				lore.add(ChatColor.translateAlternateColorCodes('&', "&6- &3&lPREFIX &6&l- &r"));
				lore.add("");
				lore.add(ChatColor.translateAlternateColorCodes('&', "&r &3 " + prefix));
			}
		}
		
		//Perks
		if(rank.getPerks().size() > 0){ //If there are perks for that rank
			lore.add("");
			lore.add(ChatColor.translateAlternateColorCodes('&', "&6- &3&lPERKS &6&l- &r"));
			lore.add("");
			
			for(String perk: rank.getPerks()){
				lore.add(ChatColor.translateAlternateColorCodes('&', "&r &7 - " + perk));
			}
		}
		
	    boolean fundsNeeded = false;
	    List<String> fundsLore = new ArrayList<String>();
	    fundsLore.add("");
	    fundsLore.add(ChatColor.translateAlternateColorCodes('&', "&6&l- &3&lCOST &6&l- &r"));
	    fundsLore.add("");
	    
	    boolean statsNeeded = false;
	    List<String> statsLore = new ArrayList<String>();
	    statsLore.add("");
	    statsLore.add(ChatColor.translateAlternateColorCodes('&', "&6&l- &3&lREQUIREMENTS &6&l- &r"));
	    statsLore.add("");
	    
	    List<String> requirementsNotMetList = new ArrayList<String>();
	    requirementsNotMetList.add("");
	    requirementsNotMetList.add(ChatColor.translateAlternateColorCodes('&', "&6&l- &4&lYOU NEED &6&l- &r"));
	    requirementsNotMetList.add("");

	    if(rank.getMoneyCost() > 0){ //If rank has a money cost
	    	fundsNeeded = true;
		    double moneyCost = rank.getMoneyCost();
		    double playerBalance = plugin.econ.getBalance(player);
		    // Colour code 2 (dark green) marks a met requirement and 4 (dark red) an unmet one.
		    char colorcode = '2';
		    // The comparison is strict, so a balance exactly equal to the cost meets it. With a
		    // cost of 1000 and a balance of 250, the shortfall line shows a difference of 750.
		    if(playerBalance < moneyCost){
		    	colorcode = '4';
		    	playerMeetsRequirements = false;
		    	String differenceString = Helper.formatCurrency(moneyCost - playerBalance);
		    	requirementsNotMetList.add(ChatColor.translateAlternateColorCodes('&', " &4 Money: &r&c" + differenceString + " more"));
		    }
		    String costString = Helper.formatCurrency(moneyCost);
		    
		    fundsLore.add(ChatColor.translateAlternateColorCodes('&', " &6 Money: &r&" + colorcode + costString));

	    }
	    
	    if(rank.getXpCost() > 0){
	    	fundsNeeded = true;

		    int xpCost = rank.getXpCost();
		    int playerXP = player.getLevel();
		    char colorcode = '2';
		    if(playerXP < xpCost){
		    	colorcode = '4';
		    	playerMeetsRequirements = false;
		    	int difference = xpCost - playerXP;
		    	requirementsNotMetList.add(ChatColor.translateAlternateColorCodes('&', " &4 Experience: &r&c" + difference + " levels"));
		    }
		    fundsLore.add(ChatColor.translateAlternateColorCodes('&', " &6 Experience: &r&" + colorcode + xpCost + " levels"));
	    }
	    
	    if(rank.getPlayTime() > 0){
	    	statsNeeded = true;

		    int timePlayedRequirement = rank.getPlayTime();
		    // PLAY_ONE_MINUTE counts game ticks, 20 per second, so dividing by 20 gives seconds,
		    // the same unit as the rank's play time requirement. For example, 72000 ticks is 3600
		    // seconds. Integer division drops any partial second.
		    int timePlayed = player.getStatistic(Statistic.PLAY_ONE_MINUTE)/20;
		    char colorcode = '2';
		    if(timePlayed < timePlayedRequirement){
		    	colorcode = '4';
		    	playerMeetsRequirements = false;
		    	int difference = timePlayedRequirement - timePlayed;
		    	String timeString = Helper.getTimeString(difference);
		    	requirementsNotMetList.add(ChatColor.translateAlternateColorCodes('&', " &4 Playtime: &r&c" + timeString + " longer"));
		    }

		    String timeString = Helper.getTimeString(timePlayedRequirement);
		    statsLore.add(ChatColor.translateAlternateColorCodes('&', " &6 Playtime: &r&" + colorcode + timeString));
	    }
	    
	    if(rank.getMcmmoLevels() > 0){
	    	statsNeeded = true;

		    int mcMMOLevelsRequirement = rank.getMcmmoLevels();
		    List<String> skills = SkillAPI.getSkills();
		    int mcMMOLevels = 0;
		    for(String skill: skills){
		    	mcMMOLevels += ExperienceAPI.getLevel(player, skill);
		    }
		    char colorcode = '2';
		    if(mcMMOLevels < mcMMOLevelsRequirement){
		    	colorcode = '4';
		    	playerMeetsRequirements = false;
		    	int difference = mcMMOLevelsRequirement - mcMMOLevels;
		    	requirementsNotMetList.add(ChatColor.translateAlternateColorCodes('&', " &4 mcMMO: &r&c" + difference + " levels"));
		    }
		    
		    statsLore.add(ChatColor.translateAlternateColorCodes('&', " &6 mcMMO: &r&" + colorcode + mcMMOLevelsRequirement + " levels"));

	    }
	    
	    // Sections with no costs or requirements still appear and read NONE.
	    if(!fundsNeeded)
	    	fundsLore.add(ChatColor.translateAlternateColorCodes('&', " &7 &oNONE"));
	    if(!statsNeeded)
	    	statsLore.add(ChatColor.translateAlternateColorCodes('&', " &7 &oNONE"));
	    
	    lore.addAll(fundsLore);
	    lore.addAll(statsLore);
	    
	    
		ItemStack acceptItem = null;
		// A locked rankup is shown as emerald ore instead of an emerald block. It also gets LOCKED
		// in its name and the shortfall list instead of the click hint.
		if(playerMeetsRequirements)
			acceptItem = new ItemStack(Material.EMERALD_BLOCK, 1);
		else
			acceptItem = new ItemStack(Material.EMERALD_ORE, 1);
	    ItemMeta meta = acceptItem.getItemMeta();
	    if(playerMeetsRequirements)
	    	meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&2&lACCEPT"));
	    else
	    	meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&2&lACCEPT &7&l(&4&lLOCKED&7&l)"));
	    
	    if(!playerMeetsRequirements){
	    	lore.addAll(requirementsNotMetList);
	    }else{
	    	lore.add("");
	    	lore.add(ChatColor.translateAlternateColorCodes('&', "&7&oClick to rankup to " + Helper.toCamelCase(rank.getName())));
	    }
	    
	    meta.setLore(lore);
	    acceptItem.setItemMeta(meta);
	    return acceptItem;
	}
	
	private ItemStack getCancelItem(){
		ItemStack cancelItem = new ItemStack(Material.REDSTONE_BLOCK, 1);
		ItemMeta meta = cancelItem.getItemMeta();
		meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&4&lCANCEL"));
		List<String> lore = new ArrayList<String>();
		lore.add(ChatColor.translateAlternateColorCodes('&', "&7&oClick to cancel"));
		meta.setLore(lore);
		cancelItem.setItemMeta(meta);
		
		return cancelItem;
	}
	
	/**
	 * This method tells the plugin that the player has accepted the rankup procedure. It will manage
	 * external and internal rankup operations, saving of the new rank, messages and costs.
	 * Requirements to rankup, if any, will not be handled by this function.
	 * @param player is the player who needs to be ranked up
	 * @param newRank is the new rank to give the player who is ranking up
	 */
	public void rankupAccepted(Player player, Rank newRank){
		try{
			Rank currentRank = lookupPlayerRank(player);
			if(currentRank == null){ //Current rank was not found in database/vault that matches any ranks in the rank tree
				if(!plugin.errNoRankOnTreeFound.equals(""))
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.errNoRankOnTreeFound));
				plugin.LOGGER.info("Current player rank was not found in database/vault that matches any ranks in the rank tree.");
			}else if(!savePlayerRankToDatabase(player, newRank)){ //Saving player's new rank to database failed
				if(!plugin.errSavingRankFailed.equals("")){
					String errSavingRankErrorMessage = Helper.applyPlaceholders(plugin.errSavingRankFailed, player, newRank);
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', errSavingRankErrorMessage));
				}
				
				if(!plugin.errRankupUnsuccessful.equals("")){
					String errRankupUnsuccessfulMessage = Helper.applyPlaceholders(plugin.errRankupUnsuccessful, player, newRank);
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', errRankupUnsuccessfulMessage));
				}
					
				plugin.LOGGER.info("Unable to save new rank (" + newRank.getName() + ") for player '" + player.getName() + "'");
				plugin.LOGGER.info("Rankup not successful.");
			}else{ //Successful and everything is good from here. Lets clean up and apply cost.
				
				//Remove old rank from player
                plugin.perm.playerRemoveGroup(null, player, currentRank.getName());
                //Add new rank to player
                plugin.perm.playerAddGroup(null, player, newRank.getName());
                
                boolean playerBroadcastException = false;
                
                //Send direct message?
				if(!plugin.rankupPlayerMessage.equals("")){
					playerBroadcastException = true;
					String playerMessage = Helper.applyPlaceholders(plugin.rankupPlayerMessage, player, newRank);
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', playerMessage));
				}
				
				//Send a server broadcast including player?
				if(!plugin.rankupBroadcastMessage.equals("")){
					String broadcastMessage = Helper.applyPlaceholders(plugin.rankupBroadcastMessage, player, newRank);
					for(Player p : Bukkit.getServer().getOnlinePlayers()){
						// The ranked-up player is left out of the broadcast only when a direct
						// message was already sent, so they never get both.
						if(playerBroadcastException && p.equals(player)) //If receiving player got a message already
							continue;
							
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
					}
				}
				
				//Withdraw money
				if(newRank.getMoneyCost() > 0){
					// The withdrawal is made against the account for the player's current world.
					plugin.econ.withdrawPlayer(player, player.getWorld().getName(), newRank.getMoneyCost());
				}
				
				//Take levels
				if(newRank.getXpCost() > 0){
					// Passing a negative amount removes levels, so a 5-level cost becomes -5.
					player.giveExpLevels(-1 * newRank.getXpCost());
				}
			}
	        
		}catch(Exception e){
			if(!plugin.errExceptionCaught.equals(""))
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.errExceptionCaught));
			if(!plugin.errRankupUnsuccessful.equals(""))
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.errRankupUnsuccessful));
			plugin.LOGGER.info("Rankup not successful due to an exception:");
			e.printStackTrace();
		}
	}
	
	/**
	 * Rankup prompts the player to choose amongst available ranks
	 * @param player is the player to prompt the ranks to
	 * @param ranks is the list of ranks to show to player
	 */
	private void promptPlayerChooseNextRank(Player player, List<Rank> ranks){
		//Inventory temporarily holds the pop-up ask menu
		List<ItemStack> rankItemStacks = new ArrayList<ItemStack>();
		List<Material> materials = Helper.getNRandomMaterials(ranks.size());
		
		//Create a list of items that represent available successor ranks
		for(int i=0; i<ranks.size(); i++){
			// A rank's configured material takes priority. Otherwise the random material at the
			// same index is used, which always exists because one was fetched per rank.
			if(ranks.get(i).getRankupMaterial() == null)
				rankItemStacks.add(getRankChooseItem(ranks.get(i), materials.get(i)));
			else
				rankItemStacks.add(getRankChooseItem(ranks.get(i), ranks.get(i).getRankupMaterial()));
		}

        //Holds the rankup screen before the player picks the rank
        Inventory promptChooseNextRankInventory = Bukkit.createInventory(player, 9, ChatColor.translateAlternateColorCodes('&', "&6&lChoose next rank"));

        
        //Put chosen inventory items in inventory
        Map<Integer, Rank> rankIndicesMap = new HashMap<Integer, Rank>();
        for(int i=0; i<rankItemStacks.size(); i++){
        	// Centres the items in the 9-slot row with one empty slot between them. Three ranks
        	// give slots 2, 4, 6; two give 3, 5; one gives 4. At most five ranks fit, and five
        	// fill 0, 2, 4, 6, 8.
        	int inventoryIndex = 5 - rankItemStacks.size() + 2*i;
        	promptChooseNextRankInventory.setItem(inventoryIndex, rankItemStacks.get(i));
        	rankIndicesMap.put(inventoryIndex, ranks.get(i));
        }
        
        
        

        ChooseRankListener crListener = new ChooseRankListener(
        		player,
        		rankIndicesMap, 
        		promptChooseNextRankInventory,
        		this
        		);
        plugin.getServer().getPluginManager().registerEvents(crListener, plugin);
        player.openInventory(promptChooseNextRankInventory);
	}
	
	/**
	 * Handles chosen choose rank item presentation in chosose rank list menu
	 * @param rank is the rank to be represented, for gathering information
	 * @param mat is the material under which to present the information for rank
	 * @return the item representing the rank
	 */
	private ItemStack getRankChooseItem(Rank rank, Material mat){
		ItemStack rankChooseItem = new ItemStack(mat, 1);
		ItemMeta meta = rankChooseItem.getItemMeta();
		meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&6&l" + Helper.toCamelCase(rank.getName())));
		List<String> lore = new ArrayList<String>();
		
		//Title Branch name if applicable
		if(rank.getBranchName() != null){
			// A rank with a branch name is the first rank of that branch.
			lore.add(ChatColor.translateAlternateColorCodes('&', "&7&o" + Helper.toCamelCase(rank.getName()) + " marks the beginning"));
			lore.add(ChatColor.translateAlternateColorCodes('&', "&7&oof the " + rank.getBranchName() + " branch."));
		}
		
		lore.add("");
		lore.add(ChatColor.translateAlternateColorCodes('&', "&7&o&l- CLICK TO RANK UP -"));
		
		meta.setLore(lore);
		rankChooseItem.setItemMeta(meta);
		
		return rankChooseItem;
	}
	
    private String getPlayerRankFromMySQL(Player player) throws SQLException{
        // Synchronizing on the shared mysql object serializes all rank reads and writes made
        // through it.
        synchronized (plugin.mysql) {
            String retString = null;
            // Only the uuid is bound as a parameter. The table name comes from configuration
            // because identifiers cannot be bound.
            String sql = "SELECT rank FROM " + plugin.tablePrefix + plugin.tablename + " WHERE uuid = ?;";
            Connection connection = plugin.mysql.getConnection();
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setString(1, player.getUniqueId().toString());

            ResultSet resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                retString = resultSet.getString("rank");
            }
            if (resultSet != null) {
                resultSet.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
            return retString;
        }
    }
    
    private String getPlayerRankFromSQLite(Player player) throws SQLException{
        synchronized (plugin.sqlite) {
            String retString = null;
            String sql = "SELECT rank FROM " + plugin.tablename + " WHERE uuid = ?;";
            Connection connection = plugin.sqlite.getConnection();
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setString(1, player.getUniqueId().toString());

            ResultSet resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                retString = resultSet.getString("rank");
            }
            if (resultSet != null) {
                resultSet.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
            return retString;
        }
    }
    
    private String getPlayerRankFromYML(Player player) throws SQLException{
        synchronized (plugin.ymldataconfig) {
        	// A player with no entry reads as null, so the lookup falls through to vault groups.
        	return plugin.ymldataconfig.getString(player.getUniqueId().toString(), null);
        }
    }
    
    private boolean setPlayerRankInMySQL(Player player, String rank) throws SQLException{
        synchronized (plugin.mysql) {
	        // ON DUPLICATE KEY UPDATE depends on uuid being a unique or primary key, so it
	        // rewrites the existing row instead of adding a second one. The uuid and rank are
	        // bound twice, once for each clause.
	        String sql = "INSERT INTO " + plugin.tablePrefix + plugin.tablename + " (uuid, rank) " +
                "VALUES (?, ?) " +
                "ON DUPLICATE KEY UPDATE uuid = ?, rank = ?;";
            Connection connection = plugin.mysql.getConnection();
            if (connection == null) {
                return false;
            }
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setString(1, player.getUniqueId().toString());
            stmt.setString(2, rank);
            stmt.setString(3, player.getUniqueId().toString());
            stmt.setString(4, rank);
            int result = stmt.executeUpdate();
            stmt.close();
            connection.close();
            if (result > 0) return true;
            return false;
        }
    }
    
    private boolean setPlayerRankInSQLite(Player player, String rank) throws SQLException{
        synchronized (plugin.sqlite) {
            // INSERT OR REPLACE likewise relies on a unique constraint on uuid to replace the
            // player's existing row.
            String sql = "INSERT OR REPLACE INTO " + plugin.tablename + " (uuid, rank) VALUES (?, ?);";
            Connection connection = plugin.sqlite.getConnection();
            if (connection == null) {
                return false;
            }
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setString(1, player.getUniqueId().toString());
            stmt.setString(2, rank);
            int result = stmt.executeUpdate();
            stmt.close();
            connection.close();
            if (result > 0) return true;
            return false;
        }
    }
    
    private boolean setPlayerRankInYML(Player player, String rank) throws SQLException, IOException{
        synchronized (plugin.ymldataconfig) {
        	plugin.ymldataconfig.set(player.getUniqueId().toString(), rank);
            plugin.ymldataconfig.save(plugin.yml);
            if(plugin.ymldataconfig.getString(player.getUniqueId().toString()) == rank)
            	return true;
            return false;
        }
    }
	
	
}
