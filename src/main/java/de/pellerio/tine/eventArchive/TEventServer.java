package de.pellerio.tine.eventArchive;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.types.NAME16;
import de.pellerio.tine.types.TCompoundDataObject;

import java.io.ByteArrayOutputStream;

/**
 * <P>
 * TEventServer provides a set of methods for direct manipulation of EVENT Archiving service.
 * </P>
 */
public class TEventServer {
	public int statusCode;
	public String status = "undefined";
	public int debugLevel = 0;
	/**
	 * Every call reuses these instance buffers and status fields, so concurrent calls on one
	 * instance overwrite each other's results.
	 */
	int[] timeRange = new int[2];
	int[] nevents = new int[1];
	short[] ndservers = new short[1];
	short[] naservers = new short[1];
	int[] evnlst;
	NAME16[] aservers;
	NAME16[] dservers;
	AES[] aes;
	AESnotify aesnot;
	TDataType d_null = new TDataType();
	TDataType d_nevent;
	TDataType d_range;
	TDataType d_aes;
	TDataType d_evnlst;
	TDataType d_aesnot;
	TDataType d_ndservers;
	TDataType d_naservers;
	TDataType d_dservers;
	TDataType d_aservers;
	ByteArrayOutputStream dBuffer;

	/**
	 * Returns number of independent archive servers. If error, returns (-1).
	 */
	public int getNumberOfArchiveServers() {
		d_naservers = new TDataType(naservers);
		TLink nas = new TLink("ARCHEVN", "NASERVERS", d_naservers, d_null, (short) 1);
		if ((statusCode = nas.execute(3000)) == 0) {
			nas.cancel();
			return naservers[0];
		} else {
			// status changes only on failure, so after a success it may still hold an earlier
			// error.
			status = nas.getLastError();
			nas.cancel();
			return -1;
		}
	}

	/**
	 * Returns the list of distinct archive servers. If error returns null.
	 */
	public NAME16[] getArchiveServers() {
		int i;
		// Capacity is fixed at 16 names and is not taken from getNumberOfArchiveServers.
		int nas = 16;
		if (nas <= 0)
			return null;
		aservers = new NAME16[nas];
		for (i = 0; i < aservers.length; i++)
			aservers[i] = new NAME16();
		d_aservers = new TDataType((TCompoundDataObject[]) (Object) aservers);
		TLink as = new TLink("ARCHEVN/ALL", "ASERVERS", d_aservers, d_null, (short) 1);
		if ((statusCode = as.execute(3000)) == 0) {
			as.cancel();
			return aservers;
		} else {
			status = as.getLastError();
			as.cancel();
			return null;
		}
	}

	/**
	 * Adds comment for event with number <i>eventNumber</i>. Returns the status code of the call.
	 */
	public int setEventComment(int eventNumber, String comment, String mode) {
		aesnot = new AESnotify();
		aesnot.eventNumber = eventNumber;
		aesnot.comment = comment;
		d_aesnot = new TDataType(aesnot.toByteArray(), "AESNOT");
		// mode is appended to ARCHEVN/ as the server name, and the comment goes out as input data
		// rather than output.
		TLink ec = new TLink("ARCHEVN/" + mode, "SETCOMMENT", d_null, d_aesnot, (short) 2);
		statusCode = ec.execute(3000);
		// status is set even on success, unlike in the query methods.
		status = ec.getLastError();
		ec.cancel();
		return statusCode;
	}

	/**
	 * Returns number of device servers. If error, returns (-1).
	 */
	public int getNumberOfDeviceServers() {
		d_ndservers = new TDataType(ndservers);
		TLink nds = new TLink("ARCHEVN/ALL", "NDSERVERS", d_ndservers, d_null, (short) 1);
		if ((statusCode = nds.execute(3000)) == 0) {
			nds.cancel();
			return ndservers[0];
		} else {
			status = nds.getLastError();
			nds.cancel();
			return -1;
		}
	}

	/**
	 * Returns number of device servers in given archive server. If error, returns (-1).
	 */
	public int getNumberOfDeviceServers(String ArchiveServer) {
		d_ndservers = new TDataType(ndservers);
		TLink nds = new TLink("ARCHEVN/" + ArchiveServer, "NDSERVERS", d_ndservers, d_null, (short) 1);
		if ((statusCode = nds.execute(3000)) == 0) {
			nds.cancel();
			return ndservers[0];
		} else {
			status = nds.getLastError();
			nds.cancel();
			return -1;
		}
	}

	/**
	 * Returns names of device servers. If error, returns null.
	 */
	public NAME16[] getDeviceServers() {
		// The ALL query reserves 16 * 16 = 256 names, while the per-server variant below reserves
		// 16.
		int nds = 16 * 16;
		if (nds <= 0)
			return null;
		dservers = new NAME16[nds];
		for (int i = 0; i < dservers.length; i++)
			dservers[i] = new NAME16();
		d_dservers = new TDataType((TCompoundDataObject[]) (Object) dservers);
		TLink ds = new TLink("ARCHEVN/ALL", "DSERVERS", d_dservers, d_null, (short) 1);
		if ((statusCode = ds.execute(3000)) == 0) {
			ds.cancel();
			return dservers;
		} else {
			status = ds.getLastError();
			ds.cancel();
			return null;
		}
	}

	/**
	 * Returns names of device servers. If error, returns null.
	 */
	public NAME16[] getDeviceServers(String ArchiveServer) {
		int nds = 16;
		if (nds <= 0)
			return null;
		dservers = new NAME16[nds];
		for (int i = 0; i < dservers.length; i++)
			dservers[i] = new NAME16();
		d_dservers = new TDataType((TCompoundDataObject[]) (Object) dservers);
		TLink ds = new TLink("ARCHEVN/" + ArchiveServer, "DSERVERS", d_dservers, d_null, (short) 1);
		if ((statusCode = ds.execute(3000)) == 0) {
			ds.cancel();
			return dservers;
		} else {
			status = ds.getLastError();
			ds.cancel();
			return null;
		}
	}

	/**
	 * Returns number of archived events for given time range. If error, returns (-1).
	 */
	public int getNumberOfEvents(int start, int stop) {
		timeRange[0] = start;
		timeRange[1] = stop;
		d_nevent = new TDataType(nevents);
		d_range = new TDataType(timeRange);
		TLink nevn = new TLink("ARCHEVN", "NEVENTS", d_nevent, d_range, (short) 1);
		if ((statusCode = nevn.execute(3000)) == 0) {
			nevn.cancel();
			return nevents[0];
		} else {
			status = nevn.getLastError();
			nevn.cancel();
			return -1;
		}
	}

	/**
	 * Returns number of archived events for the data set defined in last time range request. Returns 0 if no requests have
	 * been made.
	 */
	public int getNumberOfEvents() {
		// The two list methods also refresh nevents, because both call getNumberOfEvents(start,
		// stop) first.
		return nevents[0];
	}

	/**
	 * Returns information about archived events for given time range.
	 */
	public AES[] getArchivedEvents(int start, int stop) {
		int i, iptr, ptr, nevn, siz, nbytes;
		nevn = getNumberOfEvents(start, stop);
		if (nevn <= 0)
			return null;
		nbytes = 0;
		aes = new AES[nevn];
		for (i = 0; i < aes.length; i++) {
			aes[i] = new AES();
			nbytes += AES.sizeInBytes;
		}
		// Every entry adds AES.sizeInBytes, so siz equals that size.
		siz = nbytes / nevn;
		iptr = ptr = 0;
		// Events arrive in blocks of at most 100, so for 250 events the calls return 100, 100 and
		// 50.
		int blksiz = nevn;
		if (blksiz > 100)
			blksiz = 100;
		byte[] bBuffer = new byte[blksiz * siz];
		timeRange[0] = start;
		timeRange[1] = stop;
		d_aes = new TDataType(bBuffer, "AES");
		d_range = new TDataType(timeRange);
		TLink evn = new TLink("ARCHEVN", "EVENTS", d_aes, d_range, (short) 1);
		i = 0;
		while ((statusCode = evn.execute(1000)) == 0) {

			if (debugLevel > 0)
				System.out.println("get events: nevents = " + nevn + " i = " + i + " iptr = " + iptr + " ptr = " + ptr
						+ " numblks = " + blksiz);
			i = iptr;
			ptr = 0;
			for (; i < (iptr + blksiz); i++) {
				if (i >= nevn)
					break;
				// Bytes are written into the array toByteArray returns. toStruct decodes them only
				// if that is the array it reads.
				byte b[] = aes[i].toByteArray();
				for (int n = 0; n < b.length; n++)
					b[n] = bBuffer[ptr + n];
				ptr += siz;
				aes[i].toStruct();
			}
			if (i >= nevn)
				break;
			iptr = i;
			// The next request starts one past the last event number decoded, so the server
			// returns the following block.
			timeRange[0] = aes[i - 1].eventNumber + 1;
			d_range.putData(timeRange);
		}
		// A failed block discards every event already decoded and returns null.
		if (statusCode == 0) {
			evn.cancel();
			return aes;
		} else {
			status = evn.getLastError();
			evn.cancel();
			return null;
		}
	}

	/**
	 * Returns the list of archived events for given time range.
	 */
	public int[] getArchivedEventList(int start, int stop) {
		int nevn;
		nevn = getNumberOfEvents(start, stop);
		if (nevn <= 0)
			return null;
		// Unlike getArchivedEvents, the whole list is fetched in a single call.
		evnlst = new int[nevn];
		timeRange[0] = start;
		timeRange[1] = stop;
		d_evnlst = new TDataType(evnlst);
		d_range = new TDataType(timeRange);
		TLink evn = new TLink("ARCHEVN", "EVENTS", d_evnlst, d_range, (short) 1);
		if ((statusCode = evn.execute(3000)) == 0) {
			evn.cancel();
			return evnlst;
		} else {
			status = evn.getLastError();
			evn.cancel();
			return null;
		}
	}
}
/* end of TEventServer class */
