/*
 * Command-line check of the event archive for LINAC2 and the RFPIA server over the last 24 hours.
 * It prints the archived event numbers and their string form, the device servers, the properties
 * and the devices. It then reads GRPSTATUS for up to 32 devices and ANODESTATUS for one device at
 * the newest event, and finally sends a test trigger. Results and errors go to standard output,
 * and the run ends with exit code 0.
 */
package de.pellerio.tine.eventArchive;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.types.FLTINT;
import de.pellerio.tine.types.NAME32I;
import de.pellerio.tine.types.TCompoundDataObject;

import java.sql.Date;

/**
 * <P>
 * eventTest - is a utility class for Event Archiving Service (EVENTA) testing.
 * </P>
 */
public class eventTest {
	public static void main(String[] args) {
		// 24 * 3600 = 86400 seconds, one day.
		int cycleTime = 24 * 3600;
		int stop = (int) (System.currentTimeMillis() / 1000);
		int start = stop - cycleTime;
		// The long literal keeps start * 1000 from overflowing int, which any value above 2147483
		// seconds would do.
		System.out.println("looking for events for " + (new Date(start * 1000L)).toString());
		int el[] = TEventArchive.getArchivedDeviceEventList("LINAC2", "RFPIA", start, stop);
		if (el == null) {
			System.out.println("no events found");
			System.exit(0);
		}
		for (int i = 0; i < el.length; i++) {
			System.out.println("event " + i + " : " + el[i]);
		}
		String els[] = TEventArchive.getArchivedDeviceEventListAsString("LINAC2", "RFPIA", start, stop);
		for (int i = 0; i < els.length; i++) {
			System.out.println("event " + i + " : " + els[i]);
		}
		String ds[] = TEventArchive.getDeviceServersAsString("LINAC2");
		for (int i = 0; i < ds.length; i++) {
			System.out.println(ds[i]);
		}
		String pps[] = TEventArchive.getPropertiesAsString("LINAC2", "piarf", "RFPIA", null);
		for (int i = 0; i < pps.length; i++) {
			System.out.println(pps[i]);
		}
		String devs[] = TEventArchive.getDevicesAsString("LINAC2", "RFPIA");
		for (int i = 0; i < devs.length; i++) {
			System.out.println(devs[i]);
		}
		// The last list entry is the event number that both reads below ask for.
		int evn = el[el.length - 1];
		TDataType d;
		int rc = 0;
		d = new TDataType(1, (short) 22);
		// Reads at most the first 32 entries of devs, fewer when the list is shorter.
		for (int i = 0; i < Math.min(32, devs.length); i++) {
			rc = TEventArchive.getArchiveData("piarf", "LINAC2", "HARDWARE", "RFPIA", "GRPSTATUS", devs[i], 0, evn, start,
					stop, d);
			// On failure only the error text is printed; the loop still goes on to print what d
			// holds.
			if (rc != 0) {
				System.out.println("getArchiveData failed : " + TErrorList.getErrorString(rc));
			}
			NAME32I[] n32 = (NAME32I[]) d.getDataObject();
			System.out.println(devs[i] + " name = " + n32[0].getName() + " i = " + n32[0].ival);
		}
		FLTINT[] fi = new FLTINT[1];
		d = new TDataType((TCompoundDataObject[]) (Object) fi);
		TEventArchive.getArchiveData("piarf", "LINAC2", "HARDWARE", "RFPIA", "ANODESTATUS", "HF104ESUANODE", 0, evn,
				start, stop, d);
		System.out.println("flt = " + fi[0].fval + " int = " + fi[0].ival);
		rc = TEventArchive.sendTrigger("LINAC2", "piarf", "event triggered as a test");
		System.out.println("trigger event : " + TErrorList.getErrorString(rc));
		System.exit(0);
	}
}
