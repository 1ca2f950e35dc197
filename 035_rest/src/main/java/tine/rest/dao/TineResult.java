/*
 * Holds the outcome of one read of a context/server/device/property address: status code and text,
 * format, element count, time stamps, display ranges, units and the data value. The private
 * getData method does the read. It looks up property information in TineDao.prpmap, querying
 * TQuery on a miss. It takes format and size defaults from that information and reuses a TLink
 * from TineDao.lnkmap keyed by every request parameter, replacing it if it has stopped listening.
 * It then fills status, stamps, format and data from the link's output. Both maps are static and
 * shared with the rest of the program.
 */
package tine.rest.dao;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataTime;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.io.Serializable;
import java.util.ArrayList;

public class TineResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One static list shared by every user of this class, so anything added to it is seen
	 * everywhere.
	 */
	public static final ArrayList<TineResult> nullList = new ArrayList<TineResult>();

	private String context = null;
	private String server = null;
	private String device = null;
	private String property = null;

	private String address = null;

	/**
	 * Stays 0 until getData stores the status returned by the link.
	 */
	private int stsCode = 0;
	private String status;
	private String description = "";
	private String units = "";
	private String units_x = "";
	private String array_type = "scalar";

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getUnits_x() {
		return units_x;
	}

	public void setUnits_x(String units_x) {
		this.units_x = units_x;
	}

	public String getArray_type() {
		return array_type;
	}

	public void setArray_type(String array_type) {
		this.array_type = array_type;
	}

	public double getMinimum() {
		return minimum;
	}

	public void setMinimum(double minimum) {
		this.minimum = minimum;
	}

	public double getMaximum() {
		return maximum;
	}

	public void setMaximum(double maximum) {
		this.maximum = maximum;
	}

	public double getMinimum_x() {
		return minimum_x;
	}

	public void setMinimum_x(double minimum_x) {
		this.minimum_x = minimum_x;
	}

	public double getMaximum_x() {
		return maximum_x;
	}

	public void setMaximum_x(double maximum_x) {
		this.maximum_x = maximum_x;
	}

	/**
	 * Display ranges default to 0..100 on both axes unless a caller sets them.
	 */
	private double minimum = 0.;
	private double maximum = 100.;
	private double minimum_x = 0.;
	private double maximum_x = 100.;

	/**
	 * Kept in milliseconds: setTimeStamp(String) scales the parsed value by 1000, and getTimeStamp
	 * turns it back into text via TDataTime.
	 */
	private long timeStamp;
	private int systemStamp;

	/**
	 * 0xFF until setFormat, setFormatCode or getData assigns a real format code.
	 */
	private int fmtCode = 0xFF;
	private int numElements = 0;
	private String format;
	private Object data;

	/**
	 * Fills every text field and data with non-null defaults, so toString and getDataAsString work
	 * on a fresh instance.
	 */
	public TineResult() {
		this.context = "";
		this.server = "";
		this.device = "";
		this.property = "";
		this.address = "";
		this.timeStamp = 0;
		this.systemStamp = 0;
		this.format = "NULL";
		this.status = "empty";
		this.data = "";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The sections are appended with no separator between them, so the address runs straight
		// into "timestamp:".
		sb.append("Address: /" + context + "/" + server + "/" + device + "[" + property + "]");
		sb.append("timestamp: " + TDataTime.toString(timeStamp));
		sb.append("status: " + status);
		sb.append("data: " + data);
		return sb.toString();
	}

	/**
	 * Sets only the address parts; status, format and data stay null here, unlike the no-argument
	 * constructor.
	 */
	public TineResult(String context, String server, String device, String prp) {
		this.context = context;
		this.server = server;
		this.device = device;
		this.property = prp;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String prp) {
		this.property = prp;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getStsCode() {
		return stsCode;
	}

	public void setStsCode(int stsCode) {
		this.stsCode = stsCode;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
		// Keeps the numeric code in step with the format name; setFormatCode changes only the code
		// and leaves the name as it was.
		this.fmtCode = TFormat.getFormatCode(format);
	}

	public void setFormatCode(int code) {
		this.fmtCode = code;
	}

	public int getFormatCode() {
		return this.fmtCode;
	}

	public int getNumElements() {
		return numElements;
	}

	public void setNumElements(int numElements) {
		this.numElements = numElements;
	}

	public int getSystemStamp() {
		return systemStamp;
	}

	public void setSystemStamp(int systemStamp) {
		this.systemStamp = systemStamp;
	}

	public String getTimeStamp() {
		return TDataTime.toString(this.timeStamp);
	}

	public void setTimeStamp(String timeStamp) {
		// The parsed value is cast to long before scaling, so any fraction is dropped: a parsed
		// 12.75 becomes 12, then 12000.
		this.timeStamp = ((long) TDataTime.getDataTimeStamp(timeStamp)) * 1000l;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String info) {
		// A null description is stored as an empty string, so getDescription never returns null
		// after this call.
		if (info == null) {
			info = "";
		}
		this.description = info;
	}

	/**
	 * Performs the read and returns the new data value; it also overwrites fmtCode, numElements,
	 * stsCode, status and the stamps as side effects. nelem <= 0 and a null ftype mean "use the
	 * device's own size and format".
	 */
	private Object getData(int nelem, String ftype, String ptype, String acc) {
		/*
		* first build a unique candidate tag 
		*/
		String context_server_device = "/" + this.context + "/" + this.server + "/" + this.device;
		String prop_address = context_server_device + "[" + property + "]";

		// Property information is cached under the full address, so only the first request for an
		// address queries the server.
		TPropertyQuery tpq = TineDao.prpmap.get(prop_address);
		System.out.println("getData called for " + prop_address);

		if (tpq == null) {
			TPropertyQuery[] tpqa = TQuery.getPropertyInformation(this.context, this.server, this.device, this.property);
			// On failure only data changes; status and stsCode keep their earlier values.
			if (tpqa == null) {
				this.data = "ERR: unavailable";
				return this.data;
			}
			// Only the first returned entry is used and cached.
			tpq = tpqa[0];
			TineDao.prpmap.put(prop_address, tpq); //  cache it for the next time 
			System.out.println("put " + prop_address + " in property map (size = " + TineDao.prpmap.size() + ")");
		}

		/*
		* next choose a format and establish default size
		*/
		short fmt;
		if (ftype != null) {
			fmt = TFormat.getFormatCode(ftype);
		} else {
			fmt = tpq.prpFormat; // take the device's standard format 
		}
		this.fmtCode = fmt;
		// Bit 1 is always OR-ed in, so an empty or unknown access string still gives read access
		// (1).
		int access = 1 | TAccess.getAccessCode(acc); // read access is always requested

		if (nelem <= 0) {
			nelem = tpq.prpSize; // take the device's standard size 
		}
		// A format name is needed for the cache key and for the input TDataType, so it is derived
		// from the device's format code when none was given.
		if (ftype == null) {
			ftype = TFormat.toString(fmt);
		}

		this.numElements = nelem;

		TDataType idt = null;

		if (ptype != null && ptype.length() > 0) {
			idt = TDataType.toTDataType(ptype, ftype);
		}

		/*
		* combine all parameters into a unique link cache key
		*/

		String hkey = prop_address + "o:" + nelem + ftype + "i:" + (ptype == null ? "null" : ptype) + "a:" + access;

		/*
		* next search for it in the link cache 
		*/
		TLink tl = TineDao.lnkmap.get(hkey);

		// The key joins address, size, format name, input type and access, e.g. "/c/s/d[p]o:10"
		// followed by the format name, then "i:nulla:1". Any change in those values gets its own
		// link. A cached link that is no longer listening is dropped and rebuilt below.
		if (tl != null) {
			/* if found but inactive, remove entry from map and search again */
			if (tl.isListening() == false) {
				TineDao.lnkmap.remove(hkey); // entry removed
				tl = null;
			}
		}

		/*
		* finally create the link if needed
		*/
		if (tl == null) {
			// The output buffer is sized by numElements, which is the caller's size or the
			// device's default, in the chosen format.
			tl = new TLink(context_server_device, this.property, new TDataType(this.numElements, fmt), idt, access);
			TineDao.lnkmap.put(hkey, tl); //  cache it for the next time 
			System.out.println("put " + hkey + " in link map (size = " + TineDao.lnkmap.size() + ")");
		}

		// Both the numeric code and its text from TErrorList are stored, so callers can report
		// either.
		int sts = tl.executeAndListen();

		this.stsCode = sts;
		this.status = TErrorList.getErrorString(sts);

		// On success the element count and format code are replaced by what actually arrived, and
		// arrays are rendered with ", " between elements.
		if (TErrorList.hasData(sts) == true) { /* succeeded ?? */
			TDataType cc = tl.getOutputDataObject();
			this.timeStamp = cc.getDataTimeStamp();
			this.systemStamp = cc.getSystemDataStamp();
			String typ = TFormat.toString(cc.getFormat());
			this.numElements = cc.getCompletionLength();
			this.fmtCode = cc.getFormat();
			cc.setArrayDelimiter(", ");
			this.data = cc.toString();
		} else {
			// On failure data carries the status text, e.g. "ERR: " followed by the error string.
			this.data = "ERR: " + this.status;
		}
		return this.data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Non-string data, such as values set through setData(Object), is shown via its toString.
	 */
	public String getDataAsString() {
		return (this.data instanceof String ? (String) this.data : this.data.toString());
	}

	public Object getData() {
		return this.data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
