/*
 * Holds one read result for a control-system address (context, server, device and property), along
 * with its status, timestamps, format, element count, display hints and value, and is serialized
 * or handed to output writers. setFormat derives data_type from the format code, and setData_type
 * accepts only types that TineDao.isAllowedDataType approves. The private getData performs a read
 * on its own object: it looks up and caches property information and links in TineDao's shared
 * maps, runs the link, and copies status, stamps, format and value text back into the same fields.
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
	 * A single static instance shared by the whole class; nothing in this class adds to it.
	 */
	public static final ArrayList<TineResult> nullList = new ArrayList<TineResult>();

	private String context = null;
	private String server = null;
	private String device = null;
	private String property = null;
	private String address = null;

	/**
	 * Numeric status of the last read; status holds its text form from TErrorList.
	 */
	private int stsCode = 0;

	private String status;

	private long timeStamp;
	private int systemStamp;
	/**
	 * Starts at 255, the code setFormat maps to an unknown type; setFormat, setFormatCode and
	 * getData overwrite it.
	 */
	private int fmtCode = 255;

	private int numElements = 0;

	private String format;

	private String description = "";

	private String units = "";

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
	 * Display hints with defaults: a scalar shown on a 0 to 100 range on both axes, typed as
	 * number until setFormat or setData_type changes it.
	 */
	private String units_x = "";
	private String array_type = "scalar";

	private double minimum = 0;
	private double maximum = 100;
	private double minimum_x = 0;
	private double maximum_x = 100;

	private String data_type = "number";

	public String getData_type() {
		return data_type;
	}

	public void setData_type(String data_type) {
		// Null becomes unknown and anything else is lowercased, then checked with
		// TineDao.isAllowedDataType, so INTEGER is stored as integer only if that spelling is
		// allowed and otherwise as unknown.
		if (data_type == null) {
			data_type = "unknown";
		}
		data_type = data_type.toLowerCase();
		if (TineDao.isAllowedDataType(data_type)) {
			this.data_type = data_type;
		} else {
			this.data_type = "unknown";
		}
	}

	private Object data;

	/**
	 * Every address part is set to an empty string, the format to NULL, the status to empty and
	 * the data to an empty string, so these fields start non-null.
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

		sb.append("Address: " + "/" + this.context + "/" + this.server + "/" + this.device + "[" + this.property + "]");
		sb.append("timestamp: " + TDataTime.toString(this.timeStamp));
		sb.append("status: " + this.status);
		sb.append("data: " + this.data);

		return sb.toString();
	}

	/**
	 * Sets only the four address parts; address, status, format and data stay null and timeStamp
	 * stays 0 until set.
	 */
	public TineResult(String context, String server, String device, String property) {
		this.context = context;
		this.server = server;
		this.device = device;
		this.property = property;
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

	public void setProperty(String property) {
		this.property = property;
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
		return this.format;
	}

	public void setFormat(String format) {

		this.format = format;
		// The format name becomes a code and only the first matching branch sets the type: 255
		// gives unknown, 33 gives boolean, then string, integer and number are tried, and anything
		// else becomes struct.
		this.fmtCode = TFormat.getFormatCode(format);
		if (this.fmtCode == 255) {
			setData_type("unknown");
		} else if (this.fmtCode == 33) {
			setData_type("boolean");
		} else if (TFormat.isSimpleString((short) this.fmtCode) || TFormat.isVariableLengthString((short) this.fmtCode)) {
			setData_type("string");
		} else if (TFormat.getIntegerFormat((short) this.fmtCode) != 255) {
			setData_type("integer");
		} else if (TFormat.isNumberFormat((short) this.fmtCode)) {
			setData_type("number");
		} else {
			setData_type("struct");
		}
	}

	public void setFormatCode(int fmtCode) {
		this.fmtCode = fmtCode;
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
		// The parsed stamp is cut to a whole number before being scaled by 1000, so a parsed 12.7
		// is stored as 12000; the long overload stores its argument unscaled, so it must already
		// be in the scaled unit.
		long ts = (long) TDataTime.getDataTimeStamp(timeStamp);
		ts = ts * 1000L;
		this.timeStamp = ts;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		// Null is replaced so the description is always a string.
		if (description == null) {
			description = "";
		}
		this.description = description;
	}

	private Object getData(int size, String format, String input, String access) {
		// The key has the form /context/server/device[property] and indexes TineDao.prpmap, so
		// property information is queried once per address and then reused.
		String name = "/" + this.context + "/" + this.server + "/" + this.device;
		String key = name + "[" + this.property + "]";
		TPropertyQuery prpInfo = TineDao.prpmap.get(key);
		System.out.println("getData called for " + key);
		if (prpInfo == null) {
			TPropertyQuery[] prp = TQuery.getPropertyInformation(this.context, this.server, this.device, this.property);
			// Without property information no read is attempted; the error text becomes the data
			// and is returned.
			if (prp == null) {
				this.data = "ERR: unavailable";
				return this.data;
			}
			// Only the first entry of the returned array is cached and used.
			TineDao.prpmap.put(key, prp[0]);
			System.out.println("put " + key + " in property map (size = " + TineDao.prpmap.size() + ")");
			prpInfo = prp[0];
		}

		// An explicit format wins over the property's own format; a size of zero or less falls
		// back to the property's size.
		if (format != null) {
			this.fmtCode = TFormat.getFormatCode(format);
		} else {
			this.fmtCode = prpInfo.prpFormat;
		}
		// The access mode starts at 1 and ORs in whatever TAccess returns for the access text.
		int accMode = 1;
		accMode |= TAccess.getAccessCode(access);

		int numElements = size;
		if (numElements <= 0) {
			numElements = prpInfo.prpSize;
		}
		if (format == null) {
			format = TFormat.toString((short) this.fmtCode);
		}

		this.numElements = numElements;

		TLink link = null;
		TDataType inData = null;
		if ((input != null) && (input.length() > 0)) {
			inData = TDataType.toTDataType(input, format);
		}
		// Links are cached per address, element count, format and input, as in
		// /C/S/D[P]o:10FLOATi:null, so requests differing in any of these get separate links; a
		// cached link that is no longer listening is dropped and rebuilt.
		String mapkey = key + "o:" + numElements + format + "i:" + (input == null ? "null" : input);
		link = TineDao.lnkmap.get(mapkey);
		if (link != null && link.isListening() == false) {
			TineDao.lnkmap.remove(mapkey);
			link = null;
		}
		if (link == null) {
			TDataType outData = new TDataType(this.numElements, (short) this.fmtCode);
			link = new TLink(name, this.property, outData, inData, accMode);

			TineDao.lnkmap.put(mapkey, link);
			System.out.println("put " + mapkey + " in link map (size = " + TineDao.lnkmap.size() + ")");
		}
		// Status code and text are stored for every outcome; only when TErrorList.hasData is true
		// are stamps, count, format and value text taken from the output object, with array items
		// joined by comma and space; otherwise data becomes ERR: plus the status text.
		int sts = link.executeAndListen();
		this.stsCode = sts;
		this.status = TErrorList.getErrorString(sts);
		if (TErrorList.hasData(sts)) {
			TDataType data = link.getOutputDataObject();
			this.timeStamp = data.getDataTimeStamp();
			this.systemStamp = data.getSystemDataStamp();
			TFormat.toString(data.getFormat());
			this.numElements = data.getCompletionLength();
			this.fmtCode = data.getFormat();
			data.setArrayDelimiter(", ");
			this.data = data.toString();
		} else {
			this.data = "ERR: " + this.status;
		}
		return this.data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getDataAsString() {
		// Strings come back as they are, other values through toString, and null stays null.
		if (this.data instanceof String) {
			return (String) this.data;
		}
		return this.data == null ? null : this.data.toString();
	}

	public Object getData() {
		return this.data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
