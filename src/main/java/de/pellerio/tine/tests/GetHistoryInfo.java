/*
 * Runs a fixed sequence of calls against the history, archiver, query and alarm client APIs and
 * prints what each returns to standard output. Most steps build a time window in seconds,
 * preallocate a typed result buffer, call a THistory or TArchiver method and then loop over the
 * points the call reports. Correction entries, viewer configurations, DAQ records and keyword
 * priors are both read and written, and some read results are written straight back. The class
 * also implements a link callback that prints a shared static NAME64 buffer. The run ends with an
 * explicit process exit.
 */
package de.pellerio.tine.tests;

import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.dataUtils.TDataTime;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TArrayType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.AvailCor;
import de.pellerio.tine.histUtils.DAQFltr;
import de.pellerio.tine.histUtils.DAQPrm;
import de.pellerio.tine.histUtils.DAQRec;
import de.pellerio.tine.histUtils.HstCfg;
import de.pellerio.tine.histUtils.HstPrp;
import de.pellerio.tine.histUtils.McaCfg;
import de.pellerio.tine.histUtils.PrfCfg;
import de.pellerio.tine.histUtils.StateCor;
import de.pellerio.tine.histUtils.TArchiver;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.histUtils.THistorySource;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.server.histories.THistoryRecordStruct;
import de.pellerio.tine.stringUtils.KeyAliasPair;
import de.pellerio.tine.types.DBLDBL;
import de.pellerio.tine.types.DBLDBLDBL;
import de.pellerio.tine.types.FLTINT;
import de.pellerio.tine.types.HISTORY;
import de.pellerio.tine.types.INTINT;
import de.pellerio.tine.types.NAME32DBLDBL;
import de.pellerio.tine.types.NAME32I;
import de.pellerio.tine.types.NAME64;
import de.pellerio.tine.types.NAME64DBLDBL;
import de.pellerio.tine.types.NAME64I;
import de.pellerio.tine.types.NAME64TIME;
import de.pellerio.tine.types.USTRING;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * Link callback whose only state is the static buffer below; it prints whatever a link has
 * delivered into that buffer.
 */
public class GetHistoryInfo implements TLinkCallback {

	/**
	 * Receive buffer of 32 entries; callback prints from this array directly, so it must stay the
	 * same array that slfdt wraps.
	 */
	static NAME64[] slf = new NAME64[32];
	/**
	 * Wraps slf at class initialisation; its last data size bounds how many entries the callback
	 * prints.
	 */
	static TDataType slfdt = new TDataType(slf);
	static GetHistoryInfo instance = new GetHistoryInfo();

	/**
	 * Seconds in one day, 1440 minutes times 60 = 86400.0; used as the window length for trend and
	 * archive requests.
	 */
	static final double oneday = 1440*60.0;
	
	/**
	 * Prints received names up to the smaller of 32 and the data size the wrapper reports, so a
	 * short delivery never reads stale or unfilled slots.
	 */
	public void callback(TLink link) {
		// The i<32 bound keeps the index inside slf even if the reported size is larger than the
		// array.
		for (int i=0; i<32 && i<slfdt.getLastDataSize(); i++) {
			System.out.println(slf[i].toString());
		}
	}
	
	
	/**
	 * Command-line arguments are not read; every context, server, property and time span is fixed
	 * in the code below.
	 */
	public static void main(String[] args) {
		// Gates the two optional blocks further down; with false they are skipped, set it to true
		// to run them.
		boolean test1 = false;
		
		int cc;
		int numretpoints;
		DBLDBL[] data = new DBLDBL[2000];
		int npts = 0;
		int cnts = 0;
		cc = 0;
		// cc stays 0 inside this loop, so it ends only through the counter check; the
		// post-increment compares the old value, so the loop runs twelve times (breaks when cnts
		// was 11), each with a one-second pause.
		while (cc == 0) {
		    // Requests a one-day trend, (int)oneday = 86400 seconds, with at most 1000 points into
		    // a 2000-slot buffer; the returned value is used as the number of filled points.
		    npts = THistory.getTrendData("XFEL",
						 "VAC.ION_PUMP", 
						 "P",
						 "I1#.01TR1.01",
						 0,
						 0,
						 (int)oneday,
						 1000,
						 data);
		    try {Thread.sleep(1000);} catch (Exception e) {}
		    System.out.println("found " + npts + " points");
		    // Guard needed because data[npts-1] would index -1 when nothing or an error value
		    // comes back.
		    if (npts > 0) {
		    System.out.println("1st : " + data[0].d1val + " @ " + 
				       TDataTime.toString(data[0].d2val));
		    System.out.println("last : " + data[npts-1].d1val + " @ " + 
				       TDataTime.toString(data[npts-1].d2val));
		    }
		    System.out.println("...");
		    if (cnts++ > 10) break;
		}
		// The deprecated Date constructor takes years since 1900 and a zero-based month, so the
		// arguments are not the calendar numbers they appear to be.
		Date start=new Date((120),3,1);
		Date stop=new Date((120),6,31);
		DBLDBL[] data1 = new DBLDBL[13000];
		// Start and stop are converted from milliseconds to whole seconds with integer division,
		// dropping any fraction.
		int narch = THistory.getArchivedData("PETRA",
					      "HISTORY",
					      "AlarmsISReady",
					      "Vakuum",
					      0,
					      1,
					      start.getTime()/1000,
					      stop.getTime()/1000,
					      data1,
					      2000);
		// Dividing by 1000.0 keeps the boundary as fractional seconds, the same unit the d2val
		// timestamps are compared in below.
		double mayEnd = new Date((120),4,31,23,35,00).getTime()/1000.0;
		// narch is the loop bound; a negative return makes the loop do nothing.
		for (int i=0; i<narch; i++) {
			// Only points at or after the boundary are printed; d2val is taken as seconds and
			// scaled by 1000 for the Date constructor, d1val as the value.
			if (data1[i].d2val>=mayEnd)
				System.out.println(new Date((long)(data1[i].d2val*1000.0)) + " " + data1[i].d1val);
			// Stops once a point lies beyond 32 days past the boundary: 32*24*60*60 = 2764800
			// seconds.
			if (data1[i].d2val>mayEnd+32*24*60*60*1.0)
				break;
		}
		
		start=new Date((120),10,12,00,00,00);
		stop=new Date((120),11,6,00,00,00);
		
		// Asks how many points the interval holds so the count can be compared with what the fetch
		// actually returns at 118.
		int declaredPoints = THistory.getNumPointsInInterval("PETRA","HISTORY", "DeclaredState","#0",start.getTime()/1000, stop.getTime()/1000);
		NAME64TIME data2[] = new NAME64TIME [3000];
		// Same interval, but with double division so the seconds keep their fraction; the
		// 3000-slot buffer is read with a limit of 2000.
		int actualPoints = THistory.getArchivedData("PETRA", "HISTORY", "DeclaredState", "#0", 
				0,1, start.getTime()/1000.0, stop.getTime()/1000.0, (NAME64TIME[]) data2, 2000);
		System.out.println(declaredPoints + " " + actualPoints);
		NAME64DBLDBL[] prs;
		// Any exception from the keyword prior calls is caught and ignored, so a failure here is
		// silent and the run continues at the next block.
		try {
			prs = TArchiver.getKeywordPriorRecords("LAB", "PLCPS.FRM");
			
			for (int i=0; i<prs.length; i++) {
				System.out.println(prs[i].getName() + " " + TDataTime.toString(prs[i].d1val) + " " + TDataTime.toString(prs[i].d2val));
			}
			
			// The keyword/alias pairs read here are reused unchanged as input for the write to
			// another context at 138.
			KeyAliasPair[] kaps = TArchiver.getKeywordPriorDevices("LAB", "PLCPS.FRM", "PLCPS.FRM");
			for (int i=0; i<kaps.length; i++) {
				System.out.println(kaps[i].getKeyword() + " : " + kaps[i].getAlias());
			}
			
			// Replaces the records just read with a single new entry before writing it to the TEST
			// context.
			prs = new NAME64DBLDBL[1];
			prs[0] = new NAME64DBLDBL("PetraUndulatorGap",0,  900000000);
			
			cc = TArchiver.setKeywordPriorRecords("TEST", "PetraLossRates", prs);
			// TErrorList.toString turns the returned completion code into readable text, whether
			// it is zero or an error.
			System.out.println("setKeywordPriorRecords: " + TErrorList.toString(cc));
			
			cc = TArchiver.setKeywordPriorDevices("TEST", "PetraUndulatorGap", kaps);
			System.out.println("setKeywordPriorDevices: " + TErrorList.toString(cc));
			
			// Overload taking only a context, which returns plain keyword strings rather than
			// records.
			String[] keys = TArchiver.getKeywordPriorRecords("XFEL");
			for (String s : keys) {
				System.out.println(s);
			}
		} catch (Exception ee) {
		}
		
		// Fixed window in seconds: stop minus start is 43200, i.e. twelve hours.
		double start2 = 1597363322.291;
		double stop1 = 1597406522.291;
		DBLDBL [] data3 = new DBLDBL[1000];
		
		numretpoints = THistory.getArchivedData("PETRA", "GLOBALS", "BeamCurrent", "keyword", 0, 0, start2, stop1, data3, 5000);
		System.out.println("npts = " + numretpoints);

		// tstart is exactly one day before the current time, in seconds.
		double tstop = TDataTime.nowInSeconds();
		double tstart = tstop-oneday;
		// One source object is passed to both following calls, so the point count is read right
		// after each call.
		THistorySource src = new THistorySource();
		// Static debug setting; once set it stays in force for every later link in this run.
		TLinkFactory.debugLevel = 1;
		cc = THistory.getArchivedData("AMTF",
							    "VAC.HF_ION_PUMP",
							    "P",
							    "XTB3.Cpl.TB1.2",
								  tstart,
								  tstop,
								  data3,
								  src,
								  1000,
								  false);


		System.out.println("cc = " + cc + ", npts = " + src.getNumberOfPointsReturned());
		
		cc = THistory.getArchivedData("AMTF",
				    "VAC.HF_ION_PUMP",
				    "P",
				    "XTB3.Cpl.TB1.3",
					  tstart,
					  tstop,
					  data3,
					  src,
					  1000,
					  false);

System.out.println("cc = " + cc + ", npts = " + src.getNumberOfPointsReturned());

		// Each string is parsed with getDataTimeStamp and printed with its result, covering a
		// two-digit year, a full date and time, a URL-encoded space and a millisecond suffix.
		String stop2 = "04.06.20";
		double t = TDataTime.getDataTimeStamp(stop2);
		System.out.println(stop2 + " -> " + t + " seconds");
		stop2 = "04.06.2020 14:00:00";
		t = TDataTime.getDataTimeStamp(stop2);
		System.out.println(stop2 + " -> " + t + " seconds");
		stop2 = "04.06.2020%2014:00:00";
		t = TDataTime.getDataTimeStamp(stop2);
		System.out.println(stop2 + " -> " + t + " seconds");
		stop2 = "04.06.2020 14:00:00.123";
		t = TDataTime.getDataTimeStamp(stop2);
		System.out.println(stop2 + " -> " + t + " seconds");
		String ds = "1";
		// Converts depth strings to seconds; the inputs cover a bare number, several unit words
		// and an unknown unit, with each result printed.
		double d = THistory.getDepthInSeconds(ds);
		System.out.println(ds + " -> " + d + " seconds");
		ds = "1000 mseconds";
		d = THistory.getDepthInSeconds(ds);
		System.out.println(ds + " -> " + d + " seconds");
		ds = "1000 skoobies";
		d = THistory.getDepthInSeconds(ds);
		System.out.println(ds + " -> " + d + " seconds");
		ds = "1000 min";
		d = THistory.getDepthInSeconds(ds);
		System.out.println(ds + " -> " + d + " seconds");
		ds = "1000 hours";
		d = THistory.getDepthInSeconds(ds);
		System.out.println(ds + " -> " + d + " seconds");
		ds = "1 days";
		d = THistory.getDepthInSeconds(ds);
		System.out.println(ds + " -> " + d + " seconds");
		String ctx = "TEST";
		String srv = "SineServer";
		// Both checks use the same context and server so the archiver and alarm-system answers can
		// be compared side by side.
		boolean monitored = THistory.isMonitoredByCentralArchiver(ctx, srv);
		System.out.println(srv + " monitored by ARCHIVER : " + monitored);
		monitored = TAlarmSystem.isMonitoredByCAS(ctx, srv);
		System.out.println(srv + " monitored by CAS : " + monitored);
		
		// Every one of the 100 entries is given its own TDataType before the link runs; the read
		// loop below dereferences each entry it prints.
		HISTORY[] iihistories = new HISTORY[100];
		double stoptime = System.currentTimeMillis()/1000.0;
		// One-day window: 86400 seconds before now.
		double starttime = stoptime-86400.0;
		for (int i=0; i<100; i++) iihistories[i] = new HISTORY(new TDataType(1,(short)0));
		// The link input is a two-element array holding start and stop in seconds.
		double[] inpt = new double[]{starttime,stoptime};
		String dname = "/TEST/SoSineServer/SineGen0";
		String pname= "Frequency.HIST";
		TDataType dt = new TDataType(iihistories);
		TLink tl = new TLink(dname,pname,dt,new TDataType(inpt),(short)1);
		// Executes synchronously with a 1000 ms timeout; the completion length afterwards gives
		// how many history entries were filled.
		cc = tl.executeAndClose(1000);
		int npts_returned = dt.getCompletionLength();
		for (int i=0; i<npts_returned; i++) {
			TDataType hdt = iihistories[i].getDataObject();
			// dTimestamp is passed straight to the Date constructor, so it is treated as
			// milliseconds since the epoch.
			System.out.print(new Date(hdt.dTimestamp).toString() + " (cycle number " + hdt.sysDataStamp + ") : ");
			// Cast assumes each entry carries an INTINT array; any other payload type would throw
			// ClassCastException.
			System.out.println(((INTINT[]) hdt.getDataObject())[0].toString());
		}
		DBLDBL[] vals = new DBLDBL[200];
		double stpt = System.currentTimeMillis()/1000.0;
		// 345600 seconds = four days back from now.
		double srtt = stpt - 345600.0;
		THistorySource hs = new THistorySource();
		cc = THistory.getArchivedData("FLASH",
									  "DISML.26",
									  "Image",
									  "DS1_CAM1NF",
									  0,
									  0,
									  srtt,
									  stpt,
									  vals,
									  hs,
									  500,
									  false);
		// Here zero means success and the point count comes from the source object, not from the
		// return value.
		if (cc==0) {
	        int npts2 = hs.getNumberOfPointsReturned();
	        for (int i=0; i<npts2; i++) {
	        	System.out.println(vals[i].toString());
	        }
		}


		TPropertyQuery[] query = TQuery.getPropertyInformation ("FLASH",
								      "HISTORY",
								      "keyword",
								      "FLA2PPBL.CAM.BPA_DS1_CAM2FF.IMAGE_EXT");
		// Indexes query[0] directly, so the property lookup must return at least one entry.
		System.out.println(TArrayType.isTrace(query[0].prpArrayType));
		System.out.println(query[0].rowSize);
		// currentTimeMillis()/1000 is integer division, so the stop of this window is truncated to
		// whole seconds before 86400*2 (two days) is subtracted.
		double start3 = System.currentTimeMillis()/1000-86400.0*2;
		double stop3 = System.currentTimeMillis()/1000.0;
		DBLDBL[] data4 = new DBLDBL[2000];
		THistorySource src1 = new THistorySource();
		cc = THistory.getArchivedData("DESY2", "HISTORY", "Particles","#0",start3, stop3, data4, src1, 2000, false);

		double tnow = TDataTime.nowInSeconds();
		// 1728000 seconds = 20 days before now.
		double tthen = tnow-1728000.0;
		double [] tdata = new double[100];
		THistory.getAnnotationTimes("TEST", "SineServer", "", tthen, tnow, tdata, 1000);
		// Prints the first ten slots regardless of how many times were returned; slots not filled
		// keep Java's default 0.0.
		for (int i=0; i<10; i++) System.out.println("time " + i + " : " + tdata[i] );
		// Same parser fed a two-digit year, a four-digit year, milliseconds and time-before-date
		// order, each result printed.
		String dtstr = "29.11.16 12:00:00";
		double dts = TDataTime.getDataTimeStamp(dtstr);
		System.out.println(dtstr + " : " + dts);
		dtstr = "29.11.2016 12:00:00";
		dts = TDataTime.getDataTimeStamp(dtstr);
		System.out.println(dtstr + " : " + dts);
		dtstr = "29.11.2016 12:00:00.123";
		dts = TDataTime.getDataTimeStamp(dtstr);
		System.out.println(dtstr + " : " + dts);
		dtstr = "12:00:00 29.11.2016";
		dts = TDataTime.getDataTimeStamp(dtstr);
		System.out.println(dtstr + " : " + dts);
		// Skipped while test1 is false; reads one field (index 2) of a status keyword over the
		// last day.
		if (test1) {
			int fieldindex = 2;
			String kwd = "Mag.Ex4.Psc.Status";
			String dev = "PCH_OR_29";
			double stoptime1 = System.currentTimeMillis()/1000.0;
			double starttime1 = stoptime1-86400.0;
			DBLDBL[] testData = new DBLDBL[1000];
			THistorySource hsrc = new THistorySource();
			cc = THistory.getArchivedData("PETRA", "HISTORY", kwd, dev, 0, fieldindex, starttime1, stoptime1, testData, hsrc, 1000, false);
			if (cc==0) {
				for (int i=0; i<hsrc.getNumberOfPointsReturned(); i++) {
					System.out.println("val: " + testData[i].d1val + " ts: " + testData[i].d2val);
				}
			}
		}
		// Also gated by test1; same link read as above but on the property name without the
		// history suffix.
		if (test1) {
		HISTORY[] iihistories1 = new HISTORY[100];
		double stoptime1 = System.currentTimeMillis()/1000.0;
		double starttime1 = stoptime1-86400.0;
		for (int i=0; i<100; i++) iihistories1[i] = new HISTORY(new TDataType(1,(short)0));
		double[] inpt1 = new double[]{starttime1,stoptime1};
		String dname1 = "/TEST/SoSineServer/SineGen0";
		String pname1 = "Frequency";
		TDataType dt1 = new TDataType(iihistories1);
		TLink tl1 = new TLink(dname1,pname1,dt1,new TDataType(inpt1),(short)1);
		cc = tl1.executeAndClose(1000);
		int npts_returned1 = dt1.getCompletionLength();
		for (int i=0; i<npts_returned1; i++) {
			TDataType hdt = iihistories1[i].getDataObject();
			System.out.print(new Date(hdt.dTimestamp).toString() + " (cycle number " + hdt.sysDataStamp + ") : ");
			System.out.println(((INTINT[]) hdt.getDataObject())[0].toString());
		}
		}
		// Two-hour window; the correction setters receive millisecond values from getTime(), not
		// seconds.
		Date start4=new Date((116),10,29,14,0,0);
		Date end=new Date((116),10,29,16,0,0);
		StateCor sc = new StateCor();
		sc.setComment("Test");
		sc.setUser("tester1");
		sc.setStartTime(start4.getTime());
		sc.setStopTime(end.getTime());
		sc.setFromState("problems");
		sc.setToState("standby");
		// The written correction's window is reused at 337 to read corrections back, so the new
		// entry should appear in that list.
		cc = THistory.setStateCorrection("TEST", sc);
		System.out.println(cc);
		
		StateCor[] cor = THistory.getStateCorrections("TEST", start4.getTime(), end.getTime());
		System.out.println(Arrays.toString(cor));

		THistorySource source = new THistorySource();
		double[] data5 = new double[10];
		// The snapshot target is passed as a one-element array of seconds.
		double[] targetTime = new double[1];
		Date d1 = new Date(116,10,10,10,0,0);
		targetTime[0] = d1.getTime()/1000.0;
		int cc3 = THistory.getArchivedSnapshot("TEST", "SineServer", "CantaYNoYores",  "SineGen0", targetTime, data5, 1, source);
		// Buffer of ten doubles printed whole, including any slots the snapshot left at 0.0.
		System.out.println(Arrays.toString(data5));
		NAME64[] sdata = new NAME64[4];
		cc3 = THistory.getArchivedSnapshot("TEST", "HISTORY", "CantaYNoYores.NAM.NAM",  "#0", targetTime, sdata, 1, source);
		System.out.println(Arrays.toString(sdata));
		
		// This result is overwritten by the next call before it is used; only the second context's
		// profiles are printed.
		PrfCfg[] cfgs = THistory.getOperationHistoryProfile("PETRA", "PETRA Overview");
		
		cfgs = THistory.getOperationHistoryProfile("LINAC2", "LINAC-2 Overview");
		

		for (PrfCfg c : cfgs) {
			System.out.println(c.getProfileName());
		}
		
		Date start5=new Date((116),9,11,2,8,40);
		Date end2=new Date((116),9,11,2,38,40);
		
		AvailCor ac = new AvailCor();
		ac.setStartTime(start5.getTime());
		ac.setStopTime(end2.getTime());
		ac.setSystem("BAiC");
		ac.setUser("tester2");
		ac.setComment("Testing something");
		ac.setIsAvailable(false);
		// The correction window is 30 minutes, in milliseconds.
		cc = THistory.setAvailabilityCorrection("TEST", ac);
		System.out.println("Correction set: " + cc);
		
		Date startDay = new Date(116,9,11);
		
		// Reads corrections for one day starting at startDay: 86400000 ms.
		AvailCor[] corrections = THistory.getAvailabilityCorrections("TEST", startDay.getTime(), startDay.getTime()+86400000);
		
		System.out.println(Arrays.toString(corrections));
		
		AvailCor cor1 = new AvailCor();
		Date d2 = new Date(116,8,19,0,0);
		long t0 = d2.getTime();
		long t1 = System.currentTimeMillis();
		cor1.setStartTime(t0);
		// One-hour correction: 3600000 ms after t0.
		cor1.setStopTime(t0+3600000);
		cor1.setComment("testing from java API");
		cor1.setUser("TESTER3");
		cor1.setSystem("VAC");
		cor1.setIsAvailable(true);
		cc = THistory.setAvailabilityCorrection("TEST", cor1);
		
		// 86400000*8 = 691200000 still fits in int before being subtracted from the long t1,
		// giving an eight-day window.
		corrections = THistory.getAvailabilityCorrections("TEST", t1-86400000*8, t1);
		for (AvailCor c : corrections) {
			System.out.println(c.toString());
		}
		// Device names are indexed in parallel with the counts below, so the name list must be at
		// least as long as the counts array.
		String[] nams = TQuery.getDeviceNames("TEST", "ALARMSTATE", "CorrectionCounts.Systems");
		int[] counts = THistory.getAvailabilityCorrectionCounts("TEST", t1-86400000*8, t1);
		for (int i=0; i<counts.length; i++) {
			System.out.println(nams[i] + ": " + counts[i]);
		}
		
		Date d3 = new Date(116,4,15);
		long t2 = System.currentTimeMillis();
		
		// Writes four adjacent one-hour corrections going back from now; for i=1 start is
		// t2-3600000 and stop t2-1000, and the 1000 ms trim keeps each stop just before the next
		// interval's start.
		for (int i=1; i<5; i++) {
			StateCor cor2 = new StateCor();
			cor2.setStartTime(t2-3600*i*1000);
			cor2.setStopTime(t2-3600*(i-1)*1000-1000);
			cor2.setComment("test something else");
			cor2.setUser("tester2");
			cor2.setFromState("studies");
			cor2.setToState("problems");
			cc = THistory.setStateCorrection("TEST", cor2);
			System.out.println(TErrorList.toString(cc));
		}
		
		// Window from one day before t2 to one hour after, which covers all four entries written
		// above.
		StateCor[] corrections2 = THistory.getStateCorrections("TEST", t2-86400000, t2+3600000);
		for (StateCor c : corrections2) {
			System.out.println(c.toString());
		}
		
		// A new cor2 is allowed because the loop's cor2 was scoped to the loop body.
		StateCor cor2 = new StateCor();
		Date d4 = new Date(116,5,2,0,0);
		long t01 = d4.getTime();
		long t3 = System.currentTimeMillis();
		cor2.setStartTime(t01);
		cor2.setStopTime(t01+60000);
		cor2.setComment("testing from java API");
		cor2.setUser("TESTER3");
		cor2.setFromState("standby");
		cor2.setToState("running");
		cc = THistory.setStateCorrection("TEST", cor2);
		
		StateCor[] corrections3 = THistory.getStateCorrections("TEST", t3-86400000, t3);
		for (StateCor c : corrections3) {
			System.out.println(c.toString());
		}

		// Names and counts for states are paired by index, as for systems at 395.
		String[] nams1 = TQuery.getDeviceNames("TEST", "STATE", "CorrectionCounts.States");
		int[] counts1 = THistory.getStateCorrectionCounts("TEST", t3-86400000*8, t3);
		for (int i=0; i<counts1.length; i++) {
			System.out.println(nams1[i] + ": " + counts1[i]);
		}
		
		// Same pairing for procedures, reusing nams1 and counts1.
		nams1 = TQuery.getDeviceNames("TEST", "STATE", "CorrectionCounts.Procedures");
		counts1 = THistory.getProcedureCorrectionCounts("TEST", t3-86400000*8, t3);
		for (int i=0; i<counts1.length; i++) {
			System.out.println(nams1[i] + ": " + counts1[i]);
		}
		
		
		FLTINT[] hst = new FLTINT[1000];
		// Integer seconds; the window spans 31536000 seconds, i.e. 365 days.
		int stop4 = (int) (System.currentTimeMillis()/1000L);
		int start6 = stop4 - 31536000;
		int[] stst = new int[]{start6,stop4};
		THistorySource hsrc = new THistorySource();
		cc = THistory.getArchivedData("LINAC2", "VAC.ION_PUMP", "P", "L2_A8_2GPL84", start6, stop4, hst, hsrc, 2000, true);
		if (cc==0) {
			System.out.println("npts: " + hsrc.getNumberOfPointsReturned());
		}
		
		HISTORY[] hist = new HISTORY[1000];
		// Each of the 1000 entries gets its own TDataType before the archive call fills them.
		for (int i=0; i<hist.length; i++) hist[i] = new HISTORY(new TDataType(1,(short)5)); 
		cc = THistory.getArchivedData("LINAC2", "ARCHIVER", "Vac.IonPumps.Pressure", "L2_A3_GP13", 1461757391.539, 1461843791.539, hist);
		System.out.println(cc);
		
		HISTORY[] uhistories = new HISTORY[100];
		stoptime = System.currentTimeMillis()/1000.0;
		starttime = stoptime-86400.0;
		for (int i=0; i<100; i++) {
			// Entries are preallocated with a TDataType before the link call; the read at 481
			// dereferences each one.
			uhistories[i] = new HISTORY(new TDataType(1,(short)24));
		}

		inpt = new double[]{starttime,stoptime};
		dname = "/LINAC2/VAC.ION_PUMP/L2_INJ1_GP6A";
		pname = "P._HIST";
		dt = new TDataType(uhistories);
		tl = new TLink(dname,pname,dt,new TDataType(inpt),(short)1);
		cc = tl.executeAndClose(1000);
		npts_returned = dt.getCompletionLength();
		for (int i=0; i<npts_returned; i++) {
			// Cast assumes each entry carries a USTRING array; another payload type would throw
			// ClassCastException.
			System.out.println(((USTRING[])uhistories[i].getDataObject().getDataObject())[0].toString());
		}
		
		String context = "XFEL";
		String server = "HISTORY";
		String property = "Vac.IonPumps.Pressure";
		String device = "I1#.01TR1.01";
		// The property's format from this query decides the TDataType format of every history
		// entry at 490, so entries match the archived data.
		TPropertyQuery[] tpq = TQuery.getPropertyInformation(context, server, device, property);
		HISTORY[] hsts = new HISTORY[1000];
		for (int i=0; i<1000; i++) hsts[i] = new HISTORY(new TDataType(1,(short)tpq[0].prpFormat));
		start2 = 1448838000.0;
		stop1 = 1449010799.999;
		// The return value is used directly as the number of filled entries.
		npts = THistory.getArchivedData(context, server, property, device, 0, 1, start2, stop1, hsts, 1000);
		System.out.println("Number of points: " + npts);
		
		for (int i=0; i<npts; i++) {
			TDataType tdt = hsts[i].getDataObject();
			// getDataTimeStamp is divided by 1000.0, turning a millisecond stamp into seconds.
			double ts = tdt.getDataTimeStamp()/1000.0;
			System.out.println(ts);
		}
		DBLDBL[] data6 = new DBLDBL[1000];
		THistorySource src2 = new THistorySource();
		// Fixed window of 86399 seconds, one day minus one second.
		start2 = 1445378400.0;
		stop1 = 1445464799.0;
		THistory.getArchivedData("TEST", "HISTORY", "BunchEnergy", "Toroid-1", start2, stop1, data6, src2, 2000, true);
		System.out.println(Arrays.toString(src2.getAnnotationTimes()) + " " + Arrays.toString(src2.getAnnotationActive()));
		DBLDBL[] data21 = new DBLDBL[1000];
		THistorySource src21 = new THistorySource();
		// Shifts start one day later and stop 30 days later (2592000 seconds) to widen the window
		// for a second annotation read.
		start2 += 86400.0;
		stop1 += 2592000.0;
		THistory.getArchivedData("TEST", "HISTORY", "BunchEnergy", "Toroid-1", start2, stop1, data21, src21, 2000, true);
		System.out.println(Arrays.toString(src21.getAnnotationTimes()) + " " + Arrays.toString(src21.getAnnotationActive()));
		
		double t02 = 1367062494.0;
		// Device list at a fixed past time; the second call at 521 passes 0.0 instead, and the
		// lengths of both lists are printed for comparison.
		String[] odevs = THistory.getArchivedDevices("PETRA", "HISTORY", "Main.Soll", t02);
		System.out.println("then (len = " + odevs.length + "): ");
		for (String s : odevs) {
			System.out.println(s);
		}
		
		odevs = THistory.getArchivedDevices("PETRA", "HISTORY", "Main.Soll", 0.0);
		System.out.println("\nnow (len = " + odevs.length + "): ");
		for (String s : odevs) {
			System.out.println(s);
		}
		
		stpt = System.currentTimeMillis()/1000.0;
		srtt = stpt - 345600.0;
		// Null is passed as the third argument; each returned property's four list flags are
		// printed.
		HstPrp[] hpl = THistory.getArchivedPropertyList("PETRA", "HISTORY", null);
		for (int i=0; i<hpl.length; i++) {
			System.out.println(hpl[i].getName() + 
								" name list: " + hpl[i].hasNameList + 
								" src list: " + hpl[i].hasSrcList +
								" enum list: " + hpl[i].hasEnumList +
								" desc list: " + hpl[i].hasDescList);
		}
		THistorySource src3 = new THistorySource();
		DBLDBL[] dd = new DBLDBL[2000];
		THistorySource srckp = new THistorySource();
		cc = THistory.getArchivedData("DESY2", "HISTORY", "Vac.SV.SvSts","V115_L2IN",1407967200.0,System.currentTimeMillis()/1000.0, dd, src3, 3000, false);
		if (cc==0) {
			// Loop bound is the count stored in the source object, not the 2000-slot buffer
			// length.
			for (int i=0; i<src3.getNumberOfPointsReturned(); i++) {
				System.out.println("val: " + dd[i].d1val + " ts: " + dd[i].d2val);
			}
		}
		
		String[] devs = TQuery.getDeviceNames("DESY2", "FECSTATS");
		int ndevs = devs.length;
		// One float slot per device so the snapshot values line up by index with the device names
		// printed below.
		float[] tocounts = new float[ndevs];
		targetTime = new double[1];
		targetTime[0] = 1371589200.0;
		cc = THistory.getArchivedSnapshot("DESY2", "FECSTATS", "TIMEOUTCNT", "#0", targetTime, tocounts);
		for (int i=0; i<ndevs; i++) {
			System.out.println(devs[i] + ": " + tocounts[i]);
		}
		
		double[] atimes = new double[100];
		boolean[] aisa = new boolean[100];
		// The returned count bounds the loop over the times and active flags.
		int nats = THistory.getAnnotationTimes("TEST", "BunchEnergy", srtt, stpt, atimes, aisa, 1000);
		if (nats>0) {
			for (int i=0; i<nats; i++) {
				System.out.println("time " + atimes[i] + " active : " + aisa[i]);
			}
		}
		DBLDBL[] bqdata = new DBLDBL[1000];
		THistory.getArchivedData("PETRA", null, "BeamPositionQuality.X", "Sector 1", 0, srtt, stpt, bqdata);
		
		THistorySource idcsrc = new THistorySource();
		DBLDBLDBL[] idcdat = new DBLDBLDBL[1000];
		// Three-field records; the d3val field is printed as cyc.
		int idcc = THistory.getArchivedData("PETRA","HISTORY","CurDC","keyword",srtt,stpt,idcdat,idcsrc,1000);
		if (idcc==0) {
			int n=0;
			// Walks the whole buffer but breaks after printing as many records as the source
			// reports.
			for (DBLDBLDBL ddd : idcdat) {
				System.out.println("value " + ddd.d1val + " ts " + ddd.d2val + " cyc " + ddd.d3val);
				n++;
				if (n>=idcsrc.getNumberOfPointsReturned())
					break;
			}
		}
		String[] dn = TQuery.getDeviceNames("PETRA", "BLM");
		if (dn!=null) {
			for (String s : dn) {
				System.out.println(s);
			}
		}

		// Link with a ten-element TDataType and no input, run with execute().
		TLink lnk = new TLink("/TEST/SineServer/SineGen0","Name32IntTest", new TDataType(10,(short)22),null,(short)1);
		lnk.execute();
		
		HISTORY[] nihistories = new HISTORY[100];
		TDataType hdtni = null;
		// Starting at 100 makes the paging loop run at least once.
		int npni = 100;
		for (int j=0; j<100; j++) nihistories[j] = new HISTORY(new TDataType(1,(short)22));	
		srtt = stpt - 72000.0;
		// Pages through the archive: the loop repeats only while a call fills all 100 entries,
		// then restarts the window at the last record's timestamp (ms/1000.0) so the next call
		// continues from there.
		while (npni == 100) {
			// Runs once, with index 0.
			for (int i=0; i<1; i++) {
				npni = THistory.getArchivedData("TEST", "JSineServer", "Name32IntTest", "SineGen0", i, 1, srtt, stpt, nihistories, 1000);
				for (int k=0; k<npni; k++) {
					hdtni = nihistories[k].getDataObject();
					System.out.print("index " + i + " " + k + " of " + npni + " @" 
					+ TDataTime.toString(hdtni.getDataTimeStamp()) + " : " + hdtni.toString());
				}
			}
			// Stays on the old start if no record has been read yet.
			if (hdtni != null) srtt = hdtni.getDataTimeStamp()/1000.0;
		}
		
		HISTORY[] ihistories = new HISTORY[10];
		for (int i=0; i<10; i++) ihistories[i] = new HISTORY(new TDataType(1,(short)57));
		THistory.getArchivedData("TEST", "WinSineServer", "StringArray", "#0", 0, srtt, stpt, ihistories, 1000);
		TDataType hdti = ihistories[0].getDataObject();
		System.out.print(TDataTime.toString(hdti.getDataTimeStamp()) + " : " + hdti.toString());
		// Window of 7800 seconds starting 79200 seconds (22 hours) before the previous stop.
		srtt = stpt - 79200.0;
		stpt = srtt + 7800.0;
		int npint = THistory.getNumPointsInInterval("REGAE", "RFRgModulator", "SysInterlockMessages", "#0", srtt, stpt);
		System.out.println("num points ; " + npint);
		// The buffer holds half the declared point count; a negative count would make the array
		// allocation at 617 throw.
		npint /= 2;
		HISTORY[] histories = new HISTORY[npint];
		for (int i=0; i<npint; i++) histories[i] = new HISTORY(new TDataType(new NAME64I[1]));
		// Reads the same buffer for devices #0 to #19 in turn; each call's return value bounds its
		// own print loop.
		for (int k=0; k<20; k++) {
			String devstr = "#"+k;
			System.out.println("history of " + devstr);
			int np = THistory.getArchivedData("REGAE", "RFRgModulator", "SysInterlockMessages", devstr, 0, srtt, stpt, histories, 1000);
			for (int i=0; i<np; i++) {
				TDataType hdt = histories[i].getDataObject();
				System.out.print(TDataTime.toString(hdt.getDataTimeStamp()) + " : " + hdt.toString());
			}
		}
		THistoryRecordStruct hrs = THistory.getLocalHistoryRecord("LINAC2", "L2Beam", "L2ModAlarmsSev10", "Modulator01");
		System.out.println(hrs.toString());
		cc = THistory.setAnnotation("TEST", "SineServer.Sine",1317033352.0,"Wow, have a look at this!!!",100);
		NAME32DBLDBL[] sts = new NAME32DBLDBL[1000];
		// Count of returned status entries; nothing is printed when it is zero or negative.
		int nsts = THistory.getArchivedStatus("PETRA", null, "P13.Misc", "#0", srtt, stpt, sts );
		if (nsts>0) {
			for (int i=0; i<nsts; i++) System.out.println(sts[i].toString());
		}
		
		FLTINT[] data7 = new FLTINT[1000];
		src3 = new THistorySource();
		HstCfg[] hcfgs = THistory.getViewerConfiguration("PETRA", "PETRA Kickers", "TRACE");
		for (HstCfg h : hcfgs) {
			System.out.println(h.getServer() + "/" + h.getDevice() + "[" + h.getProperty() + "]");
		}
		// Writes a null configuration under the TEST context using the same name and group that
		// were read for PETRA.
		cc = THistory.setViewerConfiguration("TEST", "PETRA Kickers", "TRACE", null);
		System.out.println("set config: " + cc);
		// Only IOException is caught here; other exceptions propagate out of main.
		try {
			TArchiver.getDAQKeyInfo("PETRA", "P13.csv");
			DAQRec[] recs = TArchiver.getDAQRecords("TEST");
			System.out.println("got " + recs.length + " records");
			// Indexes recs[0] without a length check, so at least one DAQ record must exist.
			System.out.print(recs[0].toString());
			System.out.println("key file: " + recs[0].getKeyFileName());
			DAQPrm[] prms = TArchiver.getDAQKeyInfo("TEST", recs[0].getKeyFileName());
			System.out.println("got " + prms.length + " parameters");
			System.out.print(prms[0].toString());
			prms[0].getUnits();
			// Changes the units of the first parameter and writes the whole parameter list back to
			// the same key file.
			prms[0].setUnits("doo-dads");
			cc = TArchiver.setDAQKeyInfo("TEST", recs[0].getKeyFileName(), prms);
			// Flips recs[1]'s active flag between 1 and 0 before all records are written back, so
			// at least two records are needed.
			if (recs[1].getActiveFlag()==1) recs[1].setActiveFlag(0); 
			else recs[1].setActiveFlag(1);
			cc = TArchiver.setDAQRecords("TEST", recs);
			DAQFltr[] fltrs = TArchiver.getDAQFilterTable("DORIS");
			for (DAQFltr f : fltrs) {
				System.out.print(f.toString());
			}
			TDataType tdt = TArchiver.getDAQRecInput("DESY2.SIM", recs[0]);
			System.out.println(tdt.toString());
			tdt = TArchiver.getDAQRecInput("DESY2.SIM", new DAQRec());
			for (DAQRec r : recs) {
				// Input is fetched only for records whose input length is positive.
				if (r.getInputLength()>0) {
					tdt = TArchiver.getDAQRecInput("DESY2.SIM", r);
					System.out.println(tdt.toString());
				}
			}
		} catch (IOException e) {
			System.out.println("io exceptin !");
		}
		THistorySource hsrc2 = new THistorySource();
		FLTINT[] hst2 = new FLTINT[500];
		HISTORY[] hstarr = new HISTORY[100];
		// Each slot is preallocated with a one-element FLTINT TDataType.
		for (int i=0; i<100; i++) hstarr[i] = new HISTORY(new TDataType(new FLTINT[1]));
		int npts3 = THistory.getArchivedData("PETRA", "VAC.TSP", "TestFloat", "SOL21.8", 0, srtt, stpt, hstarr, 500);
		for (int i=0; i<npts3; i++) {
			HISTORY h = hstarr[i];
			TDataType rdt = h.getDataObject();
			System.out.print(rdt.getDataTimeStamp() + " : " + rdt.toString());
		}
		cc = THistory.getArchivedData("PETRA", "P3VacTempProxy", "Temperature", "NL_153", srtt, stpt, hst2, hsrc2, 500);
		
		THistory.getOperationHistoryConfigurationNames("DESY2");
		DBLDBL[] hst1 = new DBLDBL[1000];
		// Every slot is filled with a DBLDBL so the print at 702 never hits null, even where the
		// call wrote nothing.
		for (int i=0; i<1000; i++) hst1[i] = new DBLDBL();
		stop1 = System.currentTimeMillis()/1000.0;
		start2 = stop1 - 86400.0;
		long t11 = System.currentTimeMillis();
		// The elapsed time of this call is measured, and its return value is printed as the point
		// count.
		cc = THistory.getArchivedData("LINAC2", "ARCHIVER", "CurL2", "keyword", start2, stop1, hst1);
		long t21 = System.currentTimeMillis();
		System.out.println("time of call: " + (t21-t11) + " msec; num points " + cc);
		cc = THistory.getArchivedData("LINAC2", "ARCHIVER", "CurL2", "keyword", start2, stop1, hst1, src3, 1000);
		// With the source-object overload zero means success; on error the code is turned into
		// text.
		if (cc==0) {
			System.out.println("points Central Archive : " + src3.getCentralArchive().getNumberOfPoints());
			System.out.println("points Local History : " + src3.getLocalHistory().getNumberOfPoints());
			// Reports the central archive's name when it is marked default, otherwise the local
			// history's name.
			System.out.println("archive data from " + (src3.getCentralArchive().isDefault()?src3.getCentralArchive().getName():src3.getLocalHistory().getName()));
			// Prints min(100, 1000) = 100 entries.
			for (int i=0; i<Math.min(100, hst1.length); i++) System.out.println(hst1[i].d1val + " " + hst1[i].d2val);
		} else {
			System.out.println("Thistory oops : " + TErrorList.getErrorString(cc));
		}
		String[] names = THistory.getViewerConfigurationGroups("DESY2");
		HstCfg[] hcfgs1=null;
		
		for (String n : names) {
			hcfgs1 = THistory.getSelectableProptiesConfiguration("DESY2", n);
			// Null result for a group is skipped.
			if (hcfgs1!=null) {
				for (HstCfg c : hcfgs1) {
					System.out.println(c.getServer() + " " + c.getDescription());
				}
			}
		}
		hcfgs1 = THistory.getViewerConfiguration("DORIS", "Doris Overview");
		for (int i=0; i<hcfgs1.length; i++) System.out.println(hcfgs1[i].getServer() + " " + hcfgs1[i].getDescription());
		
		String[] ctxs = THistory.getArchiveServerContexts();
		// Null result means nothing is printed.
		if (ctxs!=null)	for (int i=0; i<ctxs.length; i++) System.out.println(ctxs[i]);
		
		String[] mcacfgs = THistory.getViewerMcaConfigurationNames("HERA");
		if (mcacfgs!=null) for (int i=0; i<mcacfgs.length; i++) System.out.println(mcacfgs[i]);
		
		// Uses the second name in the list, so at least two MCA configuration names must be
		// returned.
		McaCfg[] mcacfg = THistory.getMcaViewerConfiguration("HERA", mcacfgs[1]);
		if (mcacfg!=null) {
			for (int i=0; i<mcacfg.length; i++) System.out.println(mcacfg[i].toString());
			System.out.println(mcacfg[0].getDescription());
		}
		
		String[] str = THistory.getViewerMcaConfigurationNames("DORIS");
		for (String s : str) {
			McaCfg[] configs = THistory.getMcaViewerConfiguration("DORIS", s);
			if (configs!=null) for (int i=0; i<configs.length; i++) System.out.println(configs[i].toString());
		}
		
		
		
		String[] cfgs1 = THistory.getViewerConfigurationNames("DESY2", "RF");
		if ( cfgs1!=null) for (int i=0; i<cfgs1.length; i++) System.out.println(cfgs1[i]);
		String[] grps = THistory.getViewerConfigurationGroups("HERA");
		if ( grps!=null) for (int i=0; i<grps.length; i++) System.out.println(grps[i]);
		// Takes the first configuration name with a null group.
		HstCfg[] cfg = THistory.getViewerConfiguration("DESY2", cfgs1[0],  null);
		if ( cfg!=null) {
			for (int i=0; i<cfg.length; i++) {
				System.out.println(cfg[i].toString());
			}
			System.out.println(cfg[0].getDescription());
		}
		
		// The first group of the second context drives both the name lookup and the configuration
		// read.
		cfgs1 = THistory.getViewerConfigurationNames("HERA", grps[0]);
		cfg = THistory.getViewerConfiguration("HERA", cfgs1[0],  grps[0]);
		if ( cfg!=null) for (int i=0; i<cfg.length; i++) {
			System.out.println(cfg[i].toString());
		}
		cfg = THistory.getSelectableProptiesConfiguration("MHF", "LINAC2");
		if ( cfg!=null)	for (int i=0; i<cfg.length; i++) {
			System.out.println(cfg[i].toString());
		}

		FLTINT[] hst3 = new FLTINT[1000];
		stop1 = System.currentTimeMillis()/1000.0;
		start2 = stop1 - 86400.0;
		THistorySource hsrc1 = new THistorySource();
		cc = THistory.getArchivedData("DORIS", "DoBeam", "DoKlyDT", "NL.Kly-1 Body 1", start2, stop1, hst3, hsrc1, 1000);
		if (cc==0) {
			// Prints the first 100 slots regardless of how many points were returned.
			for (int i=0; i<100; i++) System.out.println(hst3[i].fval + " " + hst3[i].ival);
		} else {
			System.out.println("Thistory oops : " + TErrorList.getErrorString(cc));
		}
		// 360 days in seconds = 31104000.
		double secyr = 360.0 * 86400.0;
		// Window is the single day ending 360 days ago.
		stop1 = System.currentTimeMillis()/1000.0 - secyr;
		start2 = stop1 - 86400.0;
		cc = THistory.getArchivedData("DORIS", "DoBeam", "DoKlyDT", "NL.Kly-1 Body 1", start2, stop1, hst3, hsrc1, 1000);
		if (cc==0) {
			for (int i=0; i<100; i++) System.out.println(hst3[i].fval + " " + hst3[i].ival);
		} else {
			System.out.println("Thistory oops : " + TErrorList.getErrorString(cc));
		}
		
		cc = THistory.getArchivedData("HERA", "HEDIAGLCL.HIST", "HePStrom", "#0", start2, stop1, hst3);
		// With this overload the return value is a point count when non-negative; a negative value
		// is an error code, negated before lookup.
		if (cc>=0) {
			for (int i=0; i<cc; i++) System.out.println(hst3[i].fval + " " + hst3[i].ival);
		} else {
			System.out.println("Thistory oops : " + TErrorList.getErrorString(-cc));
		}

		NAME32I[] nhst = new NAME32I[100];
		cc = THistory.getArchivedData("HERA", "HISTORY", "HPSTATE", "#0", start2, stop1, nhst);
		if (cc>=0) {
			for (int i=0; i<cc; i++) System.out.println(nhst[i].name + " " + nhst[i].ival);
		} else {
			System.out.println("Thistory oops : " + TErrorList.getErrorString(-cc));
		}
		String[] lst = THistory.getArchivedProperties("HERA", "HISTORY");
		if (lst!=null) {
			for (int i=0; i<lst.length; i++) System.out.println("" + lst[i]);
		} else {
			System.out.println("Thistory oops ! ");
		}
		lst = THistory.getArchivedSubsystems("DORIS", "HISTORY");
		if (lst!=null) {
			for (int i=0; i<lst.length; i++) System.out.println("" + lst[i]);
		} else {
			System.out.println("Thistory oops ! ");
		}
		lst = THistory.getArchivedProperties("DORIS", "HISTORY", "Magnets");
		if (lst!=null) {
			for (int i=0; i<lst.length; i++) System.out.println("" + lst[i]);
		} else {
			System.out.println("Thistory oops ! ");
		}
		lst = THistory.getArchivedProperties("HERA", "HEPBPM");
		if (lst!=null) {
			for (int i=0; i<lst.length; i++) System.out.println("" + lst[i]);
		} else {
			System.out.println("Thistory oops ! ");
		}
		
		// 141 slots, matching the fixed loop bound at 828.
		float[] shst = new float[141];
		double[] tgt = new double[1];
		// Snapshot target is one hour before now, in seconds; it is printed both before and after
		// the call.
		tgt[0] = System.currentTimeMillis()/1000.0 - 3600.0;
		System.out.println("find orbit at " + tgt[0]);
		cc = THistory.getArchivedSnapshot("HERA", "HISTORY", "HPOrbitX", "WL197 MX", tgt, shst);
		if (cc==0) {
			System.out.println("got orbit at " + tgt[0]);
			for (int i=0; i<141; i++) System.out.println("" + shst[i]);
		} else {
			System.out.println("Thistory oops : " + TErrorList.getErrorString(cc));
		}
		int n = THistory.getNumPointsInInterval("HERA", "HEHISTORY", "HPDCCur", "#0", start2, stop1);
		System.out.println("fount " + n + " points in time interval");
		
		cc = THistory.getArchivedData("HERA", "HEDIAGLCL.HIST", "HePStrom", "#0", start2, stop1, hst3);
		if (cc>=0) {
			for (int i=0; i<cc; i++) System.out.println(hst3[i].fval + " " + hst3[i].ival);
		} else {
			System.out.println("Thistory oops : " + TErrorList.getErrorString(-cc));
		}
		
		// Pauses one second before exit; an interrupt during the pause is only printed.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Ends the process explicitly so it stops even if other non-daemon threads are still
		// alive.
		System.exit(0);
		
	}

}
