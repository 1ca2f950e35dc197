/*
 * Describes every column a CDI entry line can carry. Each constant fixes a display name, a maximum
 * character count, the Java type its value parses to, a parsing rule, flags for required, remote
 * and legacy, a default text, and a bit mask of the bus categories (general, manifest, schedule,
 * server) it belongs to. Callers look constants up by text with parseParam, check a value's length
 * with verifyStringLength, and get per-category lists from the static getters. Those getters
 * filter values() once and cache the result.
 */
package de.pellerio.tine.apps.cdi;

import de.pellerio.tine.apps.cdi.rules.AccessParsingRule;
import de.pellerio.tine.apps.cdi.rules.BooleanParsingRule;
import de.pellerio.tine.apps.cdi.rules.BusParsingRule;
import de.pellerio.tine.apps.cdi.rules.FormatParsingRule;
import de.pellerio.tine.apps.cdi.rules.IntArrayParsingRule;
import de.pellerio.tine.apps.cdi.rules.IntegerParsingRule;
import de.pellerio.tine.apps.cdi.rules.MaskRule;
import de.pellerio.tine.apps.cdi.rules.NameParsingRule;
import de.pellerio.tine.apps.cdi.rules.RuleParsingRule;
import de.pellerio.tine.apps.cdi.rules.StringParsingRule;

import java.util.ArrayList;
import java.util.List;

public enum LineParameter implements Comparable<LineParameter> {

	/**
	 * Constructor arguments in order are: display name, maximum characters (0 means no length
	 * check), value type, required, description, parsing rule, exists remotely, bus category mask,
	 * legacy, default value text. UNKNOWN is general, not remote and not required, and prints as
	 * "???" rather than its own name.
	 */
	UNKNOWN("UNKNOWN", 0, String.class, false, "Unknown",StringParsingRule.getInstance(), false, 
			CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    //general devDb parameters
    NAME("NAME", 32, String.class, true, "Name", NameParsingRule.getInstance(), true,
    		CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    TARGET("TARGET", 132, String.class, false, "Target",StringParsingRule.getInstance(), true, 
    		CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    /**
     * BUS is the only constant whose mask combines GENERAL with MANIFEST, so it shows up in both
     * getRemoteParameters and getManifestParameters.
     */
    BUS("BUS", 132, CDIBus.class, true, "Bus", BusParsingRule.getInstance(), true, 
    		CDIBus.PublicBusType.GENERAL.getCode() | CDIBus.PublicBusType.MANIFEST.getCode(), false, ""), 
	LINE("LINE", 0, Integer.class, false, "Bus line", IntegerParsingRule.getInstance(), true, 
			CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    /**
     * ADDRESS is legacy and not remote; getLegacyReplacementName maps it to the pair ADDRESS_BASE
     * and ADDRESS_PARAMETERS.
     */
    ADDRESS("ADDRESS", 132, String.class, false, "Bus address", StringParsingRule.getInstance(), false, 
    		CDIBus.PublicBusType.GENERAL.getCode(), true, ""), 
    ADDRESS_BASE("ADDRESS_BASE", 96, String.class, true, "Bus address", StringParsingRule.getInstance(),
    		true, CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    ADDRESS_PARAMETERS("ADDRESS_PARAMETERS", 96, String.class, false, "Additional Bus parameters",
    		StringParsingRule.getInstance(), true, CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    FORMAT("FORMAT", 32, Format.class, false, "Data format for the device", FormatParsingRule.getInstance(), 
    		true, CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    //num
    NUMBER("NUMBER", 0, Integer.class, false, "Number", IntegerParsingRule.getInstance(), true, 
    		CDIBus.PublicBusType.GENERAL.getCode(), false, "0"), 
    MASK("MASK", 64, Integer.class, false, "Bit mask", MaskRule.getInstance(), true, 
    		CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    ACCESS("ACCESS", 64, Access.class, false, "Access rights", AccessParsingRule.getInstance(), true, 
    		CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    INPUT("INPUT", 132, String.class, false, "Input", StringParsingRule.getInstance(), true, 
    		CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    ADDRESS_MAP("ADDRESS_MAP", 64, String.class, false, "Extended bus address", StringParsingRule.getInstance(), 
    		true, CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    /**
     * LONG_NAME has the same size and description as ADDRESS_MAP, but it is legacy and not remote,
     * and ADDRESS_MAP is its replacement name.
     */
    LONG_NAME("LONG_NAME", 64, String.class, false, "Extended bus address", StringParsingRule.getInstance(), 
    		false, CDIBus.PublicBusType.GENERAL.getCode(), true, ""), 
    LIMIT("LIMIT", 64, int[].class, false, "Array of read/write packet limit sizes in FORMAT units", 
    		IntArrayParsingRule.getInstance(), true, CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    PATTERN("PATTERN", 64, String.class, false, "Bit pattern", StringParsingRule.getInstance(), true, 
    		CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    TOLERANCE("TOLERANCE", 16, String.class, false, "Tolerance", StringParsingRule.getInstance(), true,
    		CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    RULE_RECV("RULE_RECV", 132, Rule.class, false, "Receive rule", RuleParsingRule.getInstance(), 
    		true, CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    RULE_SEND("RULE_SEND", 132, Rule.class, false, "Send rule", RuleParsingRule.getInstance(), true,
    		CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    DESCRIPTION("DESCRIPTION", 96, String.class, false, "Description", 
    		StringParsingRule.getInstance(), true, CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    //_dev
    RULE("RULE", 0, Rule.class, false, "Rule", RuleParsingRule.getInstance(), false,
    		CDIBus.PublicBusType.GENERAL.getCode(), true, ""), 
    //dbm
    LIBRARY("LIBRARY", 64, String.class, false, "Library", StringParsingRule.getInstance(), false, 
    		CDIBus.PublicBusType.MANIFEST.getCode(), false, ""), 
    /**
     * INDEX is general but not remote, required or legacy, so none of the static list getters ever
     * returns it.
     */
    INDEX("INDEX", 0, String.class, false, "Obsolete", StringParsingRule.getInstance(), false, 
    		CDIBus.PublicBusType.GENERAL.getCode(), false, ""), 
    /**
     * INTERVAL ("1000") and NUMBER ("0") are the only constants with a non-empty default value;
     * every other default is an empty string.
     */
    INTERVAL("INTERVAL", 0, Integer.class, false, "Interval", IntegerParsingRule.getInstance(), true,
    		CDIBus.PublicBusType.GENERAL.getCode(), false, "1000"), 
    ENVIRONMENT("ENVIRONMENT", 128, String.class, false, "Environment", StringParsingRule.getInstance(), 
    		false, CDIBus.PublicBusType.MANIFEST.getCode(), false, ""), 
    ID("ID", 0, Integer.class, false, "Interval", IntegerParsingRule.getInstance(), false,
    		CDIBus.PublicBusType.MANIFEST.getCode(), false, ""), 
    SIMULATE("SIMULATE", 0, Integer.class, false, "Simulate", IntegerParsingRule.getInstance(), false, 
    		CDIBus.PublicBusType.MANIFEST.getCode(), false, ""), 
    THRESHOLD("THRESHOLD", 0, Integer.class, false, "Threshold", IntegerParsingRule.getInstance(), false, 
    		CDIBus.PublicBusType.MANIFEST.getCode(), false, ""), 
    //dev_sch
    PROPERTY("PROPERTY", 64, String.class, false, "Property", StringParsingRule.getInstance(), true, 
    		CDIBus.PublicBusType.SCHEDULE.getCode() | CDIBus.PublicBusType.SERVER.getCode(), false, ""), 
    DEVICE("DEVICE", 64, String.class, false, "Device", StringParsingRule.getInstance(), true, 
    		CDIBus.PublicBusType.SCHEDULE.getCode() | CDIBus.PublicBusType.SERVER.getCode(), false, ""), 
    /**
     * TOLERANCE_LARGE has the display name "TOLERANCE", as FORMAT_SHORT has "FORMAT", so each
     * shares its text with a general constant while allowing a different length and belonging to
     * schedule or server entries. parseParam("TOLERANCE") resolves to TOLERANCE, not to this
     * constant.
     */
    TOLERANCE_LARGE("TOLERANCE", 64, String.class, false, "Tolerance" , StringParsingRule.getInstance(), true, 
    		CDIBus.PublicBusType.SCHEDULE.getCode() | CDIBus.PublicBusType.SERVER.getCode(), false, ""), 
    //dev_srv
    FORMAT_SHORT("FORMAT", 16, String.class, false, "Format", StringParsingRule.getInstance(), true,
    		CDIBus.PublicBusType.SERVER.getCode(), false, ""), 
    SIZE("SIZE", 0, Integer.class, false, "Size", IntegerParsingRule.getInstance(), true, 
    		CDIBus.PublicBusType.SERVER.getCode(), false, ""), 
    TIMER("TIMER", 0, Integer.class, false, "Timer", IntegerParsingRule.getInstance(), true,
    		CDIBus.PublicBusType.SERVER.getCode(), false, ""), 
    /**
     * HISTORY is the only Boolean-typed parameter and the only one parsed with BooleanParsingRule.
     */
    HISTORY("HISTORY", 0, Boolean.class, false, "History", BooleanParsingRule.getInstance(), true, 
    		CDIBus.PublicBusType.SERVER.getCode(), false, ""); 
	 
	/**
	 * Maximum character count checked by verifyStringLength; 0 disables the check.
	 */
	final private int size;
    final private Class<?> type;
    final private boolean required;
    final private String description;
    final private CDIRule parsingRule;
    final private boolean existsRemotely;
    /**
     * Bit mask of CDIBus.PublicBusType codes; the is...Parameter methods each test one category's
     * bits against it.
     */
    final private int parameterType;
    /**
     * Marks old parameter names that getLegacyReplacementName maps to newer ones.
     */
    final private boolean legacy;
    /**
     * Display text returned by toString and getName; it can differ from the constant identifier,
     * as for TOLERANCE_LARGE and FORMAT_SHORT.
     */
    final private String name;
    final private String defaultValue;
    
    LineParameter(String name, int size, Class<?> type, boolean required, String description, CDIRule parsingRule, 
    		boolean existsRemotely, int parameterType, boolean legacy, String defaultValue) {
    	this.name = name;
        this.size = size;
        this.type = type;
        this.required = required;
        this.description = description;
        this.parsingRule = parsingRule;
        this.existsRemotely = existsRemotely;
        this.parameterType = parameterType;
        this.legacy = legacy;
        this.defaultValue = defaultValue;
    }
    
    
    public String getDefaultValue() {
    	return defaultValue;
    }
    
    
    /**
     * Trims and upper-cases the text, then resolves it through valueOf, which matches constant
     * identifiers, not display names. For example, " tolerance_large " gives TOLERANCE_LARGE. Null
     * or blank input returns null, while text matching no identifier makes valueOf throw
     * IllegalArgumentException.
     */
    public static final LineParameter parseParam(String s) {
    	if (s == null) {
    		return null;
    	}
    	s = s.trim().toUpperCase();
    	if (s.length() == 0) {
    		return null;
    	}
    	return valueOf(s);
    }
	
	/**
	 * Goes through toString, so UNKNOWN yields "???" and TOLERANCE_LARGE yields "TOLERANCE".
	 */
	public String getName() {
		return toString();
	}
	
	public int getMaxCharacters() {
		return size;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Class<?> getDataType() {
		return type;
	}
	
	public boolean isRequired() {
		return required;
	}
	
	public boolean existsRemotely() {
		return existsRemotely;
	}
	
	/**
	 * A null or empty string always passes. Otherwise the length must not exceed getMaxCharacters
	 * unless that is 0. For NAME (32), a 33-character string fails, while any length passes for
	 * LINE (0).
	 */
	public boolean verifyStringLength(String s) {
		if (s == null || s.length() == 0) {
			return true;
		}
		int size = getMaxCharacters();
		if (size > 0) {
			if (s.length() > size) {
				return false;
			}
		}
		return true;
	}
	
	public CDIRule getParsingRule() {
		return parsingRule;
	}
	
	/**
	 * True when every bit of the MANIFEST code is set in the mask, so a combined mask such as
	 * BUS's GENERAL|MANIFEST counts for both categories; the three methods below test their codes
	 * the same way.
	 */
	public boolean isManifestParameter() {
		return (parameterType & CDIBus.PublicBusType.MANIFEST.getCode()) == CDIBus.PublicBusType.MANIFEST.getCode();
	}
	
	public boolean isScheduleParameter() {
		return (parameterType & CDIBus.PublicBusType.SCHEDULE.getCode()) == CDIBus.PublicBusType.SCHEDULE.getCode();
	}
	
	public boolean isServerParameter() {
		return (parameterType & CDIBus.PublicBusType.SERVER.getCode()) == CDIBus.PublicBusType.SERVER.getCode();
	}
	
	public boolean isGeneralParameter() {
		return (parameterType & CDIBus.PublicBusType.GENERAL.getCode()) == CDIBus.PublicBusType.GENERAL.getCode();
	}
	
	public boolean isLegacy() {
		return legacy;
	}
	
	/**
	 * Non-legacy constants return their own name. ADDRESS maps to the comma-joined text
	 * "ADDRESS_BASE,ADDRESS_PARAMETERS", and any legacy constant not listed here falls through to
	 * its own name.
	 */
	public String getLegacyReplacementName() {
		if (!legacy) {
			return getName();
		}
		if (this == LONG_NAME) {
			return ADDRESS_MAP.getName();
		}
		if (this == RULE) {
			return RULE_SEND.getName();
		}
		if (this == ADDRESS) {
			return ADDRESS_BASE.getName() + "," + ADDRESS_PARAMETERS.getName();
		}
		return getName();
	}
	
	/**
	 * Cache for getRemoteParameters, filled on the first call; after that the same array instance
	 * is handed to every caller, as with the other cached lists below.
	 */
	private static LineParameter[] remoteParameters;
	/**
	 * Keeps, in declaration order, only parameters that both exist remotely and carry the GENERAL
	 * bit. For example, NAME and BUS qualify, while ADDRESS (not remote) and PROPERTY (schedule
	 * and server only) do not.
	 */
	public static LineParameter[] getRemoteParameters() {
		if (remoteParameters == null) {
			LineParameter[] p = LineParameter.values();
			List<LineParameter> l = new ArrayList<LineParameter>(p.length);
			for (LineParameter lp : p) {
				if (lp.existsRemotely() && lp.isGeneralParameter()) {
					l.add(lp);
				}
			}
			remoteParameters = l.toArray(new LineParameter[l.size()]);
		}
		return remoteParameters;
	}
	
	
	private static LineParameter[] manifestParameters;
	/**
	 * Collects the constants with the MANIFEST bit: BUS, LIBRARY, ENVIRONMENT, ID, SIMULATE and
	 * THRESHOLD, the same set getMFValue in TineToModel reads.
	 */
	public static LineParameter[] getManifestParameters() {
		if (manifestParameters == null) {
			LineParameter[] p = LineParameter.values();
			List<LineParameter> l = new ArrayList<LineParameter>(p.length);
			for (LineParameter lp : p) {
				if (lp.isManifestParameter()) {
					l.add(lp);
				}
			}
			manifestParameters = l.toArray(new LineParameter[l.size()]);
		}
		return manifestParameters;
	}
	
	private static LineParameter[] scheduleParameters;
	/**
	 * Yields PROPERTY, DEVICE and TOLERANCE_LARGE, the three parameters TineToModel reads from a
	 * schedule entry.
	 */
	public static LineParameter[] getScheduleParameters() {
		if (scheduleParameters == null) {
			LineParameter[] p = LineParameter.values();
			List<LineParameter> l = new ArrayList<LineParameter>(p.length);
			for (LineParameter lp : p) {
				if (lp.isScheduleParameter()) {
					l.add(lp);
				}
			}
			scheduleParameters = l.toArray(new LineParameter[l.size()]);
		}
		return scheduleParameters;
	}

	private static LineParameter[] serverParameters;
	/**
	 * Yields PROPERTY, DEVICE, TOLERANCE_LARGE, FORMAT_SHORT, SIZE, TIMER and HISTORY, matching
	 * the cases in getSrvValue.
	 */
	public static LineParameter[] getServerParameters() {
		if (serverParameters == null) {
			LineParameter[] p = LineParameter.values();
			List<LineParameter> l = new ArrayList<LineParameter>(p.length);
			for (LineParameter lp : p) {
				if (lp.isServerParameter()) {
					l.add(lp);
				}
			}
			serverParameters = l.toArray(new LineParameter[l.size()]);
		}
		return serverParameters;
	}
	
	private static LineParameter[] defRequired;
	/**
	 * With the constants as declared, only NAME, BUS and ADDRESS_BASE are marked required.
	 */
	public static LineParameter[] getDefaultRequiredParameters() {
		if (defRequired == null) {
			LineParameter[] p = LineParameter.values();
			List<LineParameter> l = new ArrayList<LineParameter>(p.length);
			for (LineParameter lp : p) {
				if (lp.isRequired()) {
					l.add(lp);
				}
			}
			defRequired = l.toArray(new LineParameter[l.size()]);
		}
		return defRequired;
	}
	
	/**
	 * Returns the display name field, except for UNKNOWN, which prints as "???"; getName relies on
	 * this.
	 */
	@Override
	public String toString() {
		if (this == UNKNOWN) {
			return "???";
		}
		return this.name;
	}
	
}
