package garvivex.blocky;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bukkit.entity.Player;


import standin.StandInServer;

/**
 * Runs the stand-in server in a fresh folder with GarviVex loaded from target/classes through its
 * plugin.yml, as the server loads a jar.
 */
class StandIn
{
	static final String STATE = """
			worlds: [world]
			plugins: [Vault]
			services: [Permission, Economy, Chat]
			prefixes: {member: '&a[Member]'}
			players:
			  Alice: {groups: [default], balance: 5000, level: 40, play-ticks: 144000, mcmmo: {mining: 120, swords: 80}}
			  Bob: {groups: [member], balance: 50, level: 3, play-ticks: 72000}
			  Carol: {groups: [default], balance: 50}
			  Dave: {groups: [default, trader, member]}
			  Eve: {groups: [guest]}
			""";
	
	final File folder;
	final StandInServer server;
	final GarviVex plugin;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private int read = 0;
	
	/**
	 * @param config written to the data folder first, or null for the shipped config
	 */
	StandIn(String state, String config) throws Exception
	{
		this.folder = Files.createTempDirectory("garvivex").toFile();
		File stateFile = new File(folder, "state.yml");
		Files.write(stateFile.toPath(), state.getBytes(StandardCharsets.UTF_8));
		if (config != null)
		{
			File configFile = new File(folder, "plugins/GarviVex/config.yml");
			configFile.getParentFile().mkdirs();
			Files.write(configFile.toPath(), config.getBytes(StandardCharsets.UTF_8));
		}
		this.server = new StandInServer(folder, stateFile, new PrintStream(this.out, true, "UTF-8"));
		this.plugin = (GarviVex) this.server.load(new File("target/classes"));
	}
	
	static String shippedConfig() throws IOException
	{
		return new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), StandardCharsets.UTF_8);
	}
	
	Player player(String name)
	{
		for (Player player : this.server.getOnlinePlayers())
			if (player.getName().equals(name))
				return player;
		throw new IllegalArgumentException(name);
	}
	
	/**
	 * Runs the lines and returns what the server printed meanwhile.
	 */
	String run(String... lines)
	{
		for (String line : lines)
			this.server.run(line);
		return this.output();
	}
	
	/**
	 * What the server printed since the last call.
	 */
	String output()
	{
		String all = new String(this.out.toByteArray(), StandardCharsets.UTF_8);
		String fresh = all.substring(this.read);
		this.read = all.length();
		return fresh;
	}
}
