package Globals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The globals window lists the keywords of TINE_HOME/nglobals.csv and receives their values from the stand-in. */
public class TineGlobalsTest
{
	@Test(timeout = 20000)
	public void listsTheKeywordsOfTheFileWithLiveValues() throws Exception
	{
		StandInForTests.start();
		TineGlobals w = new TineGlobals();
		assertEquals(7, w.nglobals);
		assertEquals("HECur", w.globals[0].getName());
		assertEquals("PeState", w.globals[5].getName());
		// Status 0 marks a global whose value has arrived, so the value checks below wait for
		// every one of them; the test timeout bounds this busy wait.
		for (int i = 0; i < w.nglobals; i++)
			while (w.globals[i].getStatus() != 0) Thread.sleep(50);
		assertEquals("6.0", w.globalData[2].toString().trim());
		assertEquals("user run", w.globalData[5].toString().trim());
		// The current changes over time, so only its range of 0 to 100 is checked, not an exact
		// value.
		float cur = Float.parseFloat(w.globalData[0].toString().trim());
		assertTrue(cur >= 0 && cur <= 100);
		w.dispose();
	}

	@Test(timeout = 20000)
	public void aRowWithoutSizeTakesTheColumnDefault() throws Exception
	{
		StandInForTests.start();
		TineGlobals w = new TineGlobals();
		File home = Files.createTempDirectory("globals").toFile();
		Files.write(new File(home, "nglobals.csv").toPath(), "KEYWORD,FORMAT,SIZE\nHECur,float,\n".getBytes());
		String tineHome = System.getProperty("TINE_HOME");
		// The reload below looks up nglobals.csv under this property, so it must be changed before
		// the call.
		System.setProperty("TINE_HOME", home.getPath());
		try
		{
			// Resetting the count first means that the single row expected afterwards comes from
			// the new file alone, not from the rows already loaded.
			w.nglobals = 0;
			assertEquals(0, w.getGlbListFromFile());
		}
		finally
		{
			// Restored in finally so that a failed reload still leaves later tests with the
			// original home.
			System.setProperty("TINE_HOME", tineHome);
		}
		assertEquals(1, w.nglobals);
		// The row "HECur,float," has an empty SIZE field, so the array length of 1 is the column
		// default, not a value from the file.
		assertEquals(1, w.globalData[0].getArrayLength());
		w.dispose();
	}
}
