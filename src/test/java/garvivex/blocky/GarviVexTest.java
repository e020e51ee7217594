package garvivex.blocky;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class GarviVexTest
{
	@Test
	void enablesWithTheShippedConfigAndShowsTheRootBranch() throws Exception
	{
		StandIn standIn = new StandIn(StandIn.STATE, null);
		assertTrue(standIn.plugin.isEnabled(), standIn.output());
		assertTrue(new File(standIn.folder, "plugins/GarviVex/config.yml").exists());
		
		String out = standIn.run("Alice /ranks");
		assertTrue(out.contains("[Alice] opens \"Ranks - Starter Branch\" (18 slots)\n  0 LIME_CONCRETE \"Member\""), out);
	}
}
