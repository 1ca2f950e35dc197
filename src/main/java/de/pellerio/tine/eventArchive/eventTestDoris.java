/*
 * The same kind of command-line check, here for DORIS and DOTRCRF over the last 24 hours. Besides
 * the lists, it prints the archive contexts and reads the SAMPLE header for CHANNEL2 and the
 * comment of the newest event. It then reads SAMPLE data for CHANNEL8 into a short array. Output
 * goes to standard output, and the run exits with code 0.
 */
package de.pellerio.tine.eventArchive;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

import java.sql.Date;

/**
 * <P>
 * eventTestDoris - is a utility class for Event Archiving Service (EVENTA) testing.
 * </P>
 */
public class eventTestDoris {
	public static void main(String[] args) {
		int cycleTime = 24 * 3600;
		int stop = (int) (System.currentTimeMillis() / 1000);
		int start = stop - cycleTime;
		System.out.println("looking for events for " + (new Date(start * 1000L)).toString());
		int el[] = TEventArchive.getArchivedDeviceEventList("DORIS", "DOTRCRF", start, stop);
		// Exiting here keeps el non-null for the last-entry lookup below.
		if (el == null) {
			System.out.println("no events found");
			System.exit(0);
		}
		for (int i = 0; i < el.length; i++) {
			System.out.println("event " + i + " : " + el[i]);
		}
		String els[] = TEventArchive.getArchivedDeviceEventListAsString("DORIS", "DOTRCRF", start, stop);
		for (int i = 0; i < els.length; i++) {
			System.out.println("event " + i + " : " + els[i]);
		}
		String ds[] = TEventArchive.getDeviceServersAsString("DORIS");
		for (int i = 0; i < ds.length; i++) {
			System.out.println(ds[i]);
		}
		String ctxs[] = TEventArchive.getArchiveContexts("DORIS");
		for (int i = 0; i < ctxs.length; i++) {
			System.out.println(ctxs[i]);
		}
		String pps[] = TEventArchive.getPropertiesAsString("DORIS", "dotrcrf", "DOTRCRF", null);
		for (int i = 0; i < pps.length; i++) {
			System.out.println(pps[i]);
		}
		String devs[] = TEventArchive.getDevicesAsString("DORIS", "DOTRCRF");
		for (int i = 0; i < devs.length; i++) {
			System.out.println(devs[i]);
		}
		// The newest listed event number drives the header, comment and data reads.
		int evn = el[el.length - 1];
		DHS hdr = TEventArchive.getArchiveHeader("DORIS", "DOTRCRF", "SAMPLE", "CHANNEL2", evn, start, stop);
		System.out.println("header : \n" + hdr.toString());
		String cmt = TEventArchive.getArchiveComment("DORIS", "dotrcrf", evn);
		System.out.println("comment :" + cmt);
		int rc = 0;
		// The buffer length comes from the CHANNEL2 header's arraysize; only fi[0] is printed.
		short[] fi = new short[hdr.arraysize];
		TDataType d = new TDataType(fi);
		TEventArchive.getArchiveData("dotrcrf", "DORIS", "DORIS", "DOTRCRF", "SAMPLE", "CHANNEL8", 0, evn, start, stop, d);
		System.out.println("short val = " + (int) fi[0]);
		// The test trigger goes to LINAC2 and piarf, not to DORIS.
		rc = TEventArchive.sendTrigger("LINAC2", "piarf", "event triggered as a test");
		System.out.println("trigger event : " + TErrorList.getErrorString(rc));
		System.exit(0);
	}
}
