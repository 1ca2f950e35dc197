/*
 * Exercises the central log reader and writer. Entries in a two-day window ending five days ago
 * are read and printed with their logging time. Two entries are then written, and after a
 * one-second pause the same window is read again. Finally the first entry for the Watchdog caller
 * and for the EVENTSTORE caller is fetched and checked; a failed check or any exception exits with
 * status 1.
 */
package de.pellerio.tine.test.classes;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.server.logger.Clog;
import de.pellerio.tine.server.logger.ClogFilter;
import de.pellerio.tine.server.logger.ClsLog;

import java.io.IOException;
import java.util.Date;

public class CLogTest implements TLinkCallback
{
	static CLogTest instance = new CLogTest();
	
	/**
	 * Seconds in one day (86400), cast to int and multiplied by 1000 below to get milliseconds.
	 */
	static final double oneday = (24*60*60);
	
	public CLogTest()
	{
	}
	
	public static void main(String[] args) 
	{
		
		ClogFilter[] f = new ClogFilter[1];
		long stp,strt;
        // stp is now minus 5 days: 5*86400*1000 = 432,000,000 ms, which still fits an int; strt is
        // 2 days (172,800,000 ms) before stp.
        stp = System.currentTimeMillis()-(5*(int)oneday)*1000;
        strt = stp-(2*(int)oneday)*1000;
        f[0] = new ClogFilter(null,null,null,null,0,0,strt,stp);
		Clog[] clg = null;
		
		try {
			clg = ClsLog.getEntries(f);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// If getEntries throws, clg stays null, so the listing is skipped instead of failing.
		if (clg != null)
		{
			for(Clog c : clg)
			{
				System.out.println(c.toString());
				Date d = new Date(c.getTimeLogged());
				System.out.println(d.toString());
			}
		}
		
		ClsLog.log("java test entry");
		ClsLog.log("java test entry with a bit more information",
				   "TEST",
				   "TEST",
				   System.getProperty("user.name"),
				   ClsLog.ClogPriority.CLOG_PRIORITY_USEFUL,
				   ClsLog.ClogStatus.CLOG_STATUS_INFO);
		// Pauses one second between writing the two entries and querying the same window again.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		try {
			clg = ClsLog.getEntries(f);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// On an IOException in the second query, clg still holds the first query's result, and
		// that result is printed again.
		if (clg != null)
		{
			for(Clog c : clg)
			{
				System.out.println(c.toString());
			}
		}
		
		final long start = 0;
		// The search window runs from time 0 to 84 seconds past now, and a maximum of 1 entry
		// makes [0] the single match that is returned.
		final long stop = System.currentTimeMillis() + 84 * 1000;
		
		final int maximumNumberOfEntries = 1;
		
		String WATCHDOG = "Watchdog";
		String caller = WATCHDOG;
		Clog firstWDEntry;
		try {
			// An empty or null result makes [0] throw, and the catch below turns that into exit
			// status 1, the same as a failed check.
			firstWDEntry = ClsLog.getEntries(
					new ClogFilter[] { new ClogFilter( null, null, null, caller, 0, 0, start, stop) },
					maximumNumberOfEntries)[0];
			if (!firstWDEntry.toString().contains(WATCHDOG)) {
				throw new Exception("firstWDEntry.toString() has to contain '" + WATCHDOG + "'");
			}
			if (!firstWDEntry.getLogger().contains(WATCHDOG)) {
				throw new Exception("firstWDEntry.getLogger() has to contain '" + WATCHDOG + "'");
			}
			String EVENTSTORE = "EVENTSTORE";
			caller = EVENTSTORE;
			Clog firstESEntry = ClsLog.getEntries(
					new ClogFilter[] { new ClogFilter( null, null, null, caller, 0, 0, start, stop) },
					maximumNumberOfEntries)[0];
			if (!firstESEntry.toString().contains(EVENTSTORE)) {
				throw new Exception("firstESEntry.toString() has to contain '" + EVENTSTORE + "'");
			}
			if (!firstESEntry.getLogger().contains(EVENTSTORE)) {
				throw new Exception("firstESEntry.getLogger() has to contain '" + EVENTSTORE + "'");
			}
			
			ClogFilter[] clogFilters = { new ClogFilter(null, null, null, caller, 0, 0, start, stop) };
			firstWDEntry = ClsLog.getEntries(
					new ClogFilter[] { new ClogFilter( null, null, null, caller, 0, 0, start, stop) },
					maximumNumberOfEntries)[0];
			// caller is EVENTSTORE at this point, so this repeats the EVENTSTORE lookup and checks
			// that the entry's text contains its own logger name.
			String retrievedLogger = firstWDEntry.getLogger();
			System.out.println("The retrieved logger is: '" + retrievedLogger + "'.");
			if (!firstWDEntry.toString().contains(retrievedLogger)) {
				throw new Exception("firstWDEntry.toString() has to contain '" + retrievedLogger + "'");
			}
		} catch (Exception e2) {
			System.out.println("oops!");
			e2.printStackTrace();
			System.exit(1);
		}
		
		System.exit(0);	
	}
	
	
	@Override
	public void callback(TLink link) {
		
	}
}
