/*
 * Drives the plugin end to end through StandIn. Each test starts a fresh server in a new temporary
 * folder, with the STATE players and either the shipped config or a given one. It feeds lines such
 * as "Alice /ranks", "Alice click 12" or "Alice close" and checks the printed transcript. Each run
 * returns only the output since the previous read.
 */
package garvivex.blocky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.event.HandlerList;
import org.junit.jupiter.api.Test;

import garvivex.util.Helper;

class GarviVexTest
{
	@Test
	void enablesWithTheShippedConfigAndShowsTheRootBranch() throws Exception
	{
		// A null config lets the plugin write its shipped config.yml itself, which the next
		// assertion finds on disk.
		StandIn standIn = new StandIn(StandIn.STATE, null);
		assertTrue(standIn.plugin.isEnabled(), standIn.output());
		assertTrue(new File(standIn.folder, "plugins/GarviVex/config.yml").exists());
		
		String out = standIn.run("Alice /ranks");
		assertTrue(out.contains("[Alice] opens \"Ranks - Starter Branch\" (18 slots)\n  0 LIME_CONCRETE \"Member\""), out);
	}
	
	@Test
	void ranksShowsEachRankAndMarksThePlayersOwn() throws Exception
	{
		StandIn standIn = new StandIn(StandIn.STATE, null);
		String out = standIn.run("Alice /ranks");
		// Alice is in group default, so Member is her next rank: a green icon with prefix, perks,
		// costs and a 1h30m playtime requirement, then the Trade branch icon at slot 12.
		assertTrue(out.contains("""
				  0 LIME_CONCRETE "Member"
				      - PREFIX -
				      [Member]
				      - PERKS -
				      - /home
				      - COST -
				      Money: \u00A4100.00
				      Experience: 5 levels
				      - REQUIREMENTS -
				      Playtime: 1h30m
				  12 CYAN_GLAZED_TERRACOTTA "TRADE BRANCH"
				"""), out);
		
		out = standIn.run("Bob close", "Bob /ranks");
		// Bob already holds member, so the same icon turns black and carries the current-rank
		// marker.
		assertTrue(out.contains("  0 BLACK_GLAZED_TERRACOTTA \"Member\""), out);
		assertTrue(out.contains("YOUR CURRENT RANK"), out);
		
		// A console sender gets no menu; the only line sent back to it reads /ranks.
		assertEquals("> console /ranks\n[console] /ranks\n", standIn.run("console /ranks"));
	}
	
	@Test
	void navigatesBetweenUnnamedBranchesBothWays() throws Exception
	{
		// default and a form the root branch, which forks into b1 to b19 and c; both lead to d
		StringBuilder ranks = new StringBuilder("default-rank: default\nranks:\n  a: {}\n  b1: {predecessors: [a]}\n");
		for (int i = 2; i <= 19; i++)
			ranks.append("  b" + i + ": {}\n");
		ranks.append("  c: {predecessors: [a]}\n  d: {predecessors: [b19, c]}\n");
		StandIn standIn = new StandIn(StandIn.STATE, ranks.toString());
		
		// Clicking slot 12 of the first menu opens a 45-slot menu with D at slot 40, and the
		// cancelled click is reported last, after the new menu has opened.
		String out = standIn.run("Alice /ranks", "Alice click 12");
		assertTrue(out.contains("[Alice] opens \"Ranks\" (45 slots)"), out);
		assertTrue(out.contains("  27 "), out);
		assertTrue(out.contains("  40 CYAN_GLAZED_TERRACOTTA \"D\""), out);
		assertTrue(out.endsWith("Alice's click on slot 12 was cancelled\n"), out);
		
		// Clicking D, which has two predecessors, opens an 18-slot menu offering the B1 and C
		// branches.
		out = standIn.run("Alice click 40");
		assertTrue(out.contains("[Alice] opens \"Ranks\" (18 slots)\n  3 ORANGE_GLAZED_TERRACOTTA \"B1\""), out);
		assertTrue(out.contains("  5 ORANGE_GLAZED_TERRACOTTA \"C\""), out);
		
		// Choosing C shows that short branch between Default at slot 4 and D at slot 22.
		out = standIn.run("Alice click 5");
		assertTrue(out.contains("[Alice] opens \"Ranks\" (27 slots)\n  4 ORANGE_GLAZED_TERRACOTTA \"Default\""), out);
		assertTrue(out.contains("  22 CYAN_GLAZED_TERRACOTTA \"D\""), out);
		
		out = standIn.run("Alice click 4");
		assertTrue(out.contains("[Alice] opens \"Ranks\" (18 slots)\n  0 "), out);
		
		// Slot 0 here opens nothing, and the plugin keeps its listener until the menu closes;
		// closing leaves the plugin with no registered handler.
		out = standIn.run("Alice click 0");
		assertFalse(out.contains("opens"), out);
		assertFalse(HandlerList.getRegisteredListeners(standIn.plugin).isEmpty());
		standIn.run("Alice close");
		assertTrue(HandlerList.getRegisteredListeners(standIn.plugin).isEmpty());
	}
	
	@Test
	void enableErrorsLeaveThePluginDisabledWithTheirMessage() throws Exception
	{
		// Each case edits the shipped config to break one rule, and the plugin must end disabled
		// after logging the given text; the mysql case points at port 1 so the connection fails.
		String config = StandIn.shippedConfig();
		String[][] cases = {
			{ config.replace("storage-type: none", "storage-type: redis"), "invalid storage type specified: 'redis'" },
			{ config.replace("storage-type: none", "storage-type: mysql").replace("port: 3306", "port: 1"),
				"Disabling due to a critical exception: \ncom.mysql.jdbc.exceptions.jdbc4.CommunicationsException: Communications link failure" },
			{ config.replace("[member]\n    branch-name: Trade", "[nobody]\n    branch-name: Trade"),
				"invalid predecessor specified: 'nobody' (predecessor of trader)" },
			{ config.replace("[member]\n    branch-name: Trade", "[member, member, member, member, member, member]\n    branch-name: Trade"),
				"too many specified predecessors: '6'" },
			{ config.replace("1h30m", "1x30m"), "Check the number format around ranks.member.min-play-time" },
			{ config.replace("default-rank: default\n", ""), "missing default-rank" },
			{ config.substring(0, config.indexOf("ranks:\n")), "missing or corrupt ranks section" },
			{ config.replace("min-mcmmo: 0", "min-mcmmo: 100"), "not finding a running mcMMO plugin" },
		};
		for (String[] each : cases)
		{
			StandIn standIn = new StandIn(StandIn.STATE, each[0]);
			assertFalse(standIn.plugin.isEnabled(), each[1]);
			String out = standIn.output();
			assertTrue(out.contains(each[1]), out);
		}
		String[][] states = {
			{ "plugins: []\nservices: []", "a running Vault plugin" },
			{ "plugins: [Vault]\nservices: [Economy, Chat]", "a Permission provider" },
			{ "plugins: [Vault]\nservices: [Permission, Chat]", "an Economy provider" },
		};
		for (String[] each : states)
		{
			// These cases keep the shipped config and instead drop Vault or one of its providers
			// from the server state.
			StandIn standIn = new StandIn(StandIn.STATE.replace("plugins: [Vault]\nservices: [Permission, Economy, Chat]", each[0]), null);
			assertFalse(standIn.plugin.isEnabled());
			String out = standIn.output();
			assertTrue(out.contains("[SEVERE] Disabling due to not finding " + each[1] + "."), out);
			assertFalse(out.contains("Error occurred while enabling"), out);
		}
	}
	
	@Test
	void rulesTheRanksRestOn() throws Exception
	{
		StandIn standIn = new StandIn(StandIn.STATE, StandIn.shippedConfig().replace("1h30m", "1d12h"));
		// 1d12h is 86400 + 43200 = 129600, so play times are parsed into seconds.
		assertEquals(129600, Helper.getRankFromListByName("member", standIn.plugin.allRanks).getPlayTime());
		
		// Alice's mcMMO levels are 120 in mining and 80 in swords
		assertTrue(Helper.areRankupRequirementsMet(standIn.player("Alice"), new Rank("x", 0, 0, 0, 200), standIn.plugin.econ));
		// The mcMMO threshold is met at 200 and missed at 201, matching the sum 120 + 80 of
		// Alice's two skills.
		assertFalse(Helper.areRankupRequirementsMet(standIn.player("Alice"), new Rank("x", 0, 0, 0, 201), standIn.plugin.econ));
		
		// Dave's groups are default, trader and member: the deepest wins
		assertEquals("trader", new RanksHandler(standIn.plugin).lookupPlayerRank(standIn.player("Dave")).getName());
		
		// 90061 = 86400 + 3600 + 60 + 1 gives one of each unit; 3600 shows that zero units are
		// dropped, and 0 gives an empty string.
		assertEquals("1d1h1m1s", Helper.getTimeString(90061));
		assertEquals("1h", Helper.getTimeString(3600));
		assertEquals("", Helper.getTimeString(0));
		
		// These match the three bands of Minecraft's experience formula: 16² + 6·16 = 352, 2.5·17²
		// − 40.5·17 + 360 = 394, 4.5·32² − 162.5·32 + 2220 = 1628.
		assertEquals(352, Helper.getTotalExperienceFromLevel(16));
		assertEquals(394, Helper.getTotalExperienceFromLevel(17));
		assertEquals(1628, Helper.getTotalExperienceFromLevel(32));
	}
}
