/*
 * Holds one archive request, made up of a target address (context, server, device and property)
 * plus storage and viewer settings, and converts it to and from a text with one labelled line per
 * field. toMailValue writes each field as one of the label constants below, a space and the value.
 * fromString reads such text back by matching the start of each line against the same labels. Both
 * directions share the labels, so changing a label changes both the written text and what is
 * recognised. toString gives the context/server/device[property] form, which the target-address
 * line embeds after a leading slash.
 */
package de.pellerio.tine.apps.archreqfrm;

public class ArchiveRequestEntry {
	private String context;
	private String server;
	private String device;
	private String property;
	private String format;
	private String destinationContext;
	/**
	 * Element count, written on the Size/capacity line and read back with Integer.parseInt.
	 */
	private int size;
	private String units;
	/**
	 * The plotting bounds and both tolerances are doubles, written in Double's default format,
	 * such as 0.0 or 1.0E-4.
	 */
	private double max;
	private double min;
	private String description;
	private double absoluteTolerance;
	private double relativeTolerance;
	private String subsystem;
	private String keyword;
	private String responsible;
	/**
	 * Written only when configureToDisplayInMCA is true and this path is non-null.
	 */
	private String mcaBrowsingPath;
	/**
	 * Each of these three flags is written as a line ending in Yes only when it is true. A false
	 * flag writes no line, and fromString then leaves it false.
	 */
	private boolean configureToDisplayInSTV;
	private boolean configureToDisplayInMCA;
	private boolean getMCADeviceNames;

	/**
	 * Line labels, each ending in a colon and matched with startsWith when parsing. No label is a
	 * prefix of another, so the order of the if-else chain in fromString never decides which label
	 * a line gets.
	 */
	private static final String TARGET_ADDRESS = "Target Address:";
	private static final String DATA_TYPE = "Data Type:";
	private static final String SIZE_CAPACITY = "Size/capacity:";
	private static final String UNITS = "Units:";
	private static final String MIN = "Default Plotting Min:";
	private static final String MAX = "Default Plotting Max:";
	private static final String DESCRIPTION = "Description:";
	private static final String ABSOLUTE_TOLERANCE = "Absolute Tolerance:";
	private static final String RELATIVE_TOLERANCE = "Relative Tolerance:";
	private static final String DESTINATION_CONTEXT = "Destination Context:";
	private static final String SUBSYSTEM = "Subsystem:";
	private static final String SUGGESTED_KEYWORD = "Suggested Keyword:";
	private static final String CONFIGURE_MCA = "Configure to display in the Multi Channel Analyzer:";
	private static final String MCA_BROWSING_PATH = "MCA Browsing Path:";
	private static final String CONFIGURE_STV = "Configure to display in the Scope Trace Viewer:";
	private static final String GET_MCA_NAMES = "Get Multi Channel Array Device Names:";

	public void setConfigureToDisplayInSTV(boolean set) {
		this.configureToDisplayInSTV = set;
	}

	public boolean isConfigureToDisplayInSTV() {
		return this.configureToDisplayInSTV;
	}

	public void setMcaBrowsingPath(String mcaBrowsingPath) {
		this.mcaBrowsingPath = mcaBrowsingPath;
	}

	public String getMcaBrowsingPath() {
		return this.mcaBrowsingPath;
	}

	public void setResponsible(String responsible) {
		this.responsible = responsible;
	}

	public String getResponsible() {
		return responsible;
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

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setConfigureToDisplayInMCA(boolean set) {
		this.configureToDisplayInMCA = set;
	}

	public boolean isConfigureToDisplayInMCA() {
		return this.configureToDisplayInMCA;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getAbsoluteTolerance() {
		return absoluteTolerance;
	}

	public void setAbsoluteTolerance(double tolerance) {
		this.absoluteTolerance = tolerance;
	}

	public double getRelativeTolerance() {
		return relativeTolerance;
	}

	public void setRelativeTolerance(double tolerance) {
		this.relativeTolerance = tolerance;
	}

	public String getSubsystem() {
		return subsystem;
	}

	public void setSubsystem(String subsystem) {
		this.subsystem = subsystem;
	}

	public String getDestinationContext() {
		return destinationContext;
	}

	public void setDestinationContext(String destinationContext) {
		this.destinationContext = destinationContext;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public boolean isGetMCADeviceNames() {
		return getMCADeviceNames;
	}

	public void setGetMCADeviceNames(boolean getMCADeviceNames) {
		this.getMCADeviceNames = getMCADeviceNames;
	}

	/**
	 * Each line is label, space, value. A null string field appears as the text null, because
	 * StringBuilder.append writes it that way. The MCA, STV and device-name lines appear only for
	 * set flags, so the line count varies. The result ends with a newline after the keyword line.
	 */
	public String toMailValue() {
		final StringBuilder sb = new StringBuilder(500);
		// The slash before toString gives, for example, "Target Address: /CTX/SRV/DEV[PROP]".
		// fromString removes that slash again with substring(1).
		sb.append(TARGET_ADDRESS).append(' ').append('/').append(toString());
		sb.append('\n').append(DATA_TYPE).append(' ').append(this.format);
		sb.append('\n').append(SIZE_CAPACITY).append(' ').append(this.size);
		if (this.configureToDisplayInMCA) {
			sb.append('\n').append(CONFIGURE_MCA).append(' ').append("Yes");
			// A set MCA flag with a null path writes only the Yes line, without a path line.
			if (mcaBrowsingPath != null) {
				sb.append('\n').append(MCA_BROWSING_PATH).append(' ').append(mcaBrowsingPath);
			}
		}
		if (this.configureToDisplayInSTV) {
			sb.append('\n').append(CONFIGURE_STV).append(' ').append("Yes");
		}
		if (this.getMCADeviceNames) {
			sb.append('\n').append(GET_MCA_NAMES).append(' ').append("Yes");
		}
		sb.append('\n').append(UNITS).append(' ').append(this.units);
		sb.append('\n').append(MIN).append(' ').append(this.min);
		sb.append('\n').append(MAX).append(' ').append(this.max);
		sb.append('\n').append(DESCRIPTION).append(' ').append(this.description);
		sb.append('\n').append(ABSOLUTE_TOLERANCE).append(' ').append(this.absoluteTolerance);
		sb.append('\n').append(RELATIVE_TOLERANCE).append(' ').append(this.relativeTolerance);
		sb.append('\n').append(DESTINATION_CONTEXT).append(' ').append(this.destinationContext);
		sb.append('\n').append(SUBSYSTEM).append(' ').append(this.subsystem);
		sb.append('\n').append(SUGGESTED_KEYWORD).append(' ').append(this.keyword).append('\n');
		return sb.toString();
	}

	@Override
	public String toString() {
		// Produces, for example, A/B/C[D] from context A, server B, device C and property D. Unset
		// fields print as null. JList's default renderer shows entries with this text.
		return new StringBuilder(140).append(this.context).append('/').append(this.server).append('/')
				.append(this.device).append('[').append(this.property).append(']').toString();
	}

	/**
	 * Fields without a matching line keep their defaults (null, 0, 0.0, false). A repeated label
	 * overwrites the earlier value. Lines matching no label are skipped. The text must have at
	 * least two lines and at least one recognised line; otherwise IllegalArgumentException is
	 * thrown.
	 */
	public static ArchiveRequestEntry fromString(String source) {
		// Only the whole text is trimmed before splitting on '\n', so lines after the first must
		// start directly with their label. A trailing '\r' from CRLF text is removed by the trim
		// applied to each value.
		final String[] data = source.trim().split("[\n]");
		if (data.length < 2)
			throw new IllegalArgumentException("Invalid source data");
		final ArchiveRequestEntry are = new ArchiveRequestEntry();
		boolean ok = false;
		for (String s : data) {
			if (s.startsWith(TARGET_ADDRESS)) {
				ok = true;
				// After the label and trim, substring(1) drops the leading slash. The rest is cut
				// at the first '/', the next '/', then at '[' and ']'. Example: "
				// /CTX/SRV/DEV[PROP]" gives CTX, SRV, DEV and PROP. If a separator is missing,
				// indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
				String n = s.substring(TARGET_ADDRESS.length()).trim().substring(1);
				int idx = n.indexOf('/');
				are.context = n.substring(0, idx);
				n = n.substring(idx + 1);
				idx = n.indexOf('/');
				are.server = n.substring(0, idx);
				n = n.substring(idx + 1);
				idx = n.indexOf('[');
				are.device = n.substring(0, idx);
				n = n.substring(idx + 1);
				idx = n.indexOf(']');
				are.property = n.substring(0, idx);
			} else if (s.startsWith(DATA_TYPE)) {
				ok = true;
				String n = s.substring(DATA_TYPE.length()).trim();
				are.format = n;
			} else if (s.startsWith(SIZE_CAPACITY)) {
				ok = true;
				String n = s.substring(SIZE_CAPACITY.length()).trim();
				// Non-integer text throws NumberFormatException, which propagates out of
				// fromString.
				are.size = Integer.parseInt(n);
			} else if (s.startsWith(UNITS)) {
				ok = true;
				String n = s.substring(UNITS.length()).trim();
				are.units = n;
			} else if (s.startsWith(MIN)) {
				ok = true;
				String n = s.substring(MIN.length()).trim();
				// A decimal comma becomes a dot, so "1,5" parses as 1.5. Other non-numeric text
				// makes Double.parseDouble throw NumberFormatException. The same handling is
				// repeated for max and both tolerances.
				n = n.replace(',', '.');
				are.min = Double.parseDouble(n);
			} else if (s.startsWith(MAX)) {
				ok = true;
				String n = s.substring(MAX.length()).trim();
				n = n.replace(',', '.');
				are.max = Double.parseDouble(n);
			} else if (s.startsWith(DESCRIPTION)) {
				ok = true;
				String n = s.substring(DESCRIPTION.length()).trim();
				are.description = n;
			} else if (s.startsWith(ABSOLUTE_TOLERANCE)) {
				ok = true;
				String n = s.substring(ABSOLUTE_TOLERANCE.length()).trim();
				n = n.replace(',', '.');
				are.absoluteTolerance = Double.parseDouble(n);
			} else if (s.startsWith(RELATIVE_TOLERANCE)) {
				ok = true;
				String n = s.substring(RELATIVE_TOLERANCE.length()).trim();
				n = n.replace(',', '.');
				are.relativeTolerance = Double.parseDouble(n);
			} else if (s.startsWith(DESTINATION_CONTEXT)) {
				ok = true;
				String n = s.substring(DESTINATION_CONTEXT.length()).trim();
				are.destinationContext = n;
			} else if (s.startsWith(SUBSYSTEM)) {
				ok = true;
				String n = s.substring(SUBSYSTEM.length()).trim();
				are.subsystem = n;
			} else if (s.startsWith(SUGGESTED_KEYWORD)) {
				ok = true;
				String n = s.substring(SUGGESTED_KEYWORD.length()).trim();
				are.keyword = n;
			} else if (s.startsWith(CONFIGURE_MCA)) {
				ok = true;
				String n = s.substring(CONFIGURE_MCA.length()).trim();
				// Only "yes", in any letter case, sets the flag; any other value, such as "No" or
				// "true", clears it.
				are.configureToDisplayInMCA = n.equalsIgnoreCase("yes");
			} else if (s.startsWith(CONFIGURE_STV)) {
				ok = true;
				String n = s.substring(CONFIGURE_STV.length()).trim();
				are.configureToDisplayInSTV = n.equalsIgnoreCase("yes");
			} else if (s.startsWith(MCA_BROWSING_PATH)) {
				ok = true;
				String n = s.substring(MCA_BROWSING_PATH.length()).trim();
				are.mcaBrowsingPath = n;
			} else if (s.startsWith(GET_MCA_NAMES)) {
				ok = true;
				String n = s.substring(GET_MCA_NAMES.length()).trim();
				are.getMCADeviceNames = n.equalsIgnoreCase("yes");
			}

		}
		// ok is true as soon as any one label matched, even if the target-address line was absent
		// and context stays null.
		if (ok)
			return are;
		throw new IllegalArgumentException("Invalid source data");
	}
}
