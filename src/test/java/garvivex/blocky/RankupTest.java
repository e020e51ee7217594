/*
 * Checks the rankup flow end to end through StandIn. /rankup or /ru opens a confirm menu for the
 * next rank, or a chooser where the player's rank forks. Accepting moves the player's Vault group,
 * takes money and levels, and announces the rankup. The parameterised test repeats an accept on
 * each storage type, then checks the stored rank and that no connection stays open.
 */
package garvivex.blocky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.sqlite.SQLiteDataSource;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

class RankupTest
{
	@Test
	void rankupAsksToConfirmTheNextRank() throws Exception
	{
		StandIn standIn = new StandIn(StandIn.STATE, null);
		String out = standIn.run("Alice /rankup");
		assertTrue(out.contains("[Alice] opens \"Rankup to Member\" (9 slots)\n  0 EMERALD_BLOCK \"ACCEPT\""), out);
		// Alice's head shows her funds and stats: 144000 play-ticks at 20 a second are 7200
		// seconds, printed as 2h.
		assertTrue(out.contains("""
				  4 PLAYER_HEAD "Alice" (head of Alice)
				      - FUNDS -
				      Balance: \u00A45,000.00
				      Experience: 40 levels
				      - STATS -
				      Playtime: 2h
				  6 REDSTONE_BLOCK "CANCEL"
				"""), out);
		
		// Carol has 50 money and no levels or playtime against Member's 100, 5 levels and 1h30m,
		// so the accept button is locked and lists each shortfall.
		out = standIn.run("Carol /rankup");
		assertTrue(out.contains("  0 EMERALD_ORE \"ACCEPT (LOCKED)\""), out);
		assertTrue(out.contains("""
				      - YOU NEED -
				      Money: \u00A450.00 more
				      Experience: 5 levels
				      Playtime: 1h30m longer
				"""), out);
	}
	
	@Test
	void ruAtAForkLetsThePlayerChoose() throws Exception
	{
		StandIn standIn = new StandIn(StandIn.STATE, null);
		// Bob holds member, which both trader and fighter follow, so /ru lets him choose before
		// confirming.
		String out = standIn.run("Bob /ru");
		assertTrue(out.contains("[Bob] opens \"Choose next rank\" (9 slots)\n  3 YELLOW_WOOL \"Trader\""), out);
		assertTrue(out.contains("  5 RED_STAINED_GLASS \"Fighter\""), out);
		
		out = standIn.run("Bob click 5");
		assertTrue(out.contains("[Bob] closes \"Choose next rank\"\n[Bob] opens \"Rankup to Fighter\""), out);
	}
	
	@Test
	void acceptMovesTheGroupTakesTheCostsAndAnnounces() throws Exception
	{
		StandIn standIn = new StandIn(StandIn.STATE, null);
		Player alice = standIn.player("Alice");
		// Slot 1 accepts just as slot 0 does, and slot 0 is what Carol and the storage test click.
		String out = standIn.run("Alice /rankup", "Alice click 1");
		assertTrue(out.contains("""
				[INFO] [Permission] Alice removed from group default
				[INFO] [Permission] Alice added to group member
				[Alice] You ranked up to Member!
				[Bob] Alice ranked up to Member!
				[Carol] Alice ranked up to Member!
				"""), out);
		// The announcement reaches the other online players, while the one who ranked up gets only
		// the personal message.
		assertFalse(out.contains("[Alice] Alice ranked up"), out);
		// Member costs 100 money and 5 levels: 5000 − 100 = 4900 and 40 − 5 = 35.
		assertEquals(4900, economy().getBalance(alice));
		assertEquals(35, alice.getLevel());
		assertTrue(out.contains("[Alice] closes \"Rankup to Member\""), out);
		
		// Carol's accept is refused with a message, leaving her groups, her balance and the open
		// menu untouched.
		out = standIn.run("Carol /rankup", "Carol click 0");
		assertTrue(out.contains("[Carol] Unfortunately you do not meet the requirements to rankup to Member"), out);
		assertFalse(out.contains("[Permission]") || out.contains("[Economy]") || out.contains("closes"), out);
		
		// Slot 8 of Bob's rankup menu closes it, and the cancelled click is reported after the
		// close.
		out = standIn.run("Bob /ru", "Bob click 3", "Bob click 8");
		assertTrue(out.endsWith("[Bob] closes \"Rankup to Trader\"\nBob's click on slot 8 was cancelled\n"), out);
	}
	
	@Test
	void rankupAtTheTopOrOffTheTreeSendsTheConfiguredMessage() throws Exception
	{
		StandIn standIn = new StandIn(StandIn.STATE, null);
		// Dave's deepest group, trader, has no successor, while Eve holds no group that is a rank.
		assertTrue(standIn.run("Dave /rankup").contains("[Dave] Dave, you already hold the highest rank: Trader."));
		assertTrue(standIn.run("Eve /rankup").contains("[Eve] None of your groups is a rank on the rank tree."));
	}
	
	@ParameterizedTest
	@ValueSource(strings = { "none", "yaml", "sqlite", "mysql" })
	void storedRankComesBeforeTheGroups(String storage) throws Exception
	{
		// The mysql case needs a local MySQL database garvivex_test with user and password
		// garvivex; its table is dropped first so no rank survives from an earlier run.
		MysqlDataSource mysql = new MysqlDataSource();
		mysql.setURL("jdbc:mysql://localhost:3306/garvivex_test?user=garvivex&password=garvivex&useSSL=false");
		if (storage.equals("mysql"))
			try (Connection connection = mysql.getConnection())
			{
				connection.createStatement().execute("DROP TABLE IF EXISTS test_players");
			}
		String config = StandIn.shippedConfig().replace("storage-type: none", "storage-type: " + storage)
				.replace("database: garvivex", "database: garvivex_test").replace("password: change-me", "password: garvivex")
				.replace("table_prefix: garvivex_", "table_prefix: test_");
		StandIn standIn = new StandIn(StandIn.STATE, config);
		Player alice = standIn.player("Alice");
		File data = new File(standIn.folder, "plugins/GarviVex/data");
		// The connection counts taken before and after one rankup must match, so each storage
		// operation releases what it opened.
		long connections = connections(storage, mysql, data);
		String out = standIn.run("Alice /rankup", "Alice click 0");
		assertTrue(out.contains("[Alice] You ranked up to Member!"), out);
		long after = connections(storage, mysql, data);
		// The server may still list a connection for a moment after the client has closed it.
		for (int wait = 0; after != connections && wait < 50; wait++, after = connections(storage, mysql, data))
			Thread.sleep(100);
		assertEquals(connections, after);
		
		String uuid = alice.getUniqueId().toString();
		if (storage.equals("yaml"))
			assertTrue(new String(Files.readAllBytes(new File(data, "playerranks.yml").toPath()), StandardCharsets.UTF_8).contains(uuid + ": member"));
		if (storage.equals("sqlite"))
		{
			SQLiteDataSource sqlite = new SQLiteDataSource();
			sqlite.setUrl("jdbc:sqlite:" + new File(data, "playerranks.db"));
			assertEquals("member", stored(sqlite, "SELECT rank FROM players WHERE uuid = ?", uuid));
		}
		if (storage.equals("mysql"))
			assertEquals("member", stored(mysql, "SELECT rank FROM test_players WHERE uuid = ?", uuid));
		
		// Moving Alice back to default in Vault shows where her rank comes from: with storage none
		// her groups decide and Member is offered again, while a stored member rank wins and she
		// sees the member fork.
		Permission permission = Bukkit.getServer().getServicesManager().getRegistration(Permission.class).getProvider();
		permission.playerRemoveGroup(null, alice, "member");
		permission.playerAddGroup(null, alice, "default");
		out = standIn.run("Alice /rankup");
		assertTrue(out.contains(storage.equals("none") ? "opens \"Rankup to Member\"" : "opens \"Choose next rank\""), out);
	}
	
	private static Economy economy()
	{
		return Bukkit.getServer().getServicesManager().getRegistration(Economy.class).getProvider();
	}
	
	/**
	 * The connections open to the storage: MySQL's own count for the test user, else this
	 * process's open files on the SQLite database.
	 */
	private static long connections(String storage, DataSource mysql, File data) throws Exception
	{
		if (storage.equals("mysql"))
			return Long.parseLong(stored(mysql, "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = ?", "garvivex"));
		// Canonical paths resolve the descriptor links, so the count only rises while this
		// database file is held open.
		String database = new File(data, "playerranks.db").getCanonicalPath();
		long count = 0;
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(database))
				count++;
		return count;
	}
	
	private static String stored(DataSource source, String sql, String uuid) throws Exception
	{
		// Binds the one parameter and returns the first column of the first row, or null when
		// there is no row; connections binds a user name here, not a UUID.
		try (Connection connection = source.getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
		{
			statement.setString(1, uuid);
			ResultSet result = statement.executeQuery();
			return result.next() ? result.getString(1) : null;
		}
	}
}
