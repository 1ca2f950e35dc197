package de.pellerio.tine.definitions;

import de.pellerio.tine.server.logger.TFecLog;
import de.pellerio.tine.server.logger.TineLogLevel;

/**
 * TStrings contains a couple of string sizes, names and tags.
 * In addition, it provides here a method for the validation of a string name.
 */
public final class TStrings {

	// Status
	public static final int STATUS_SHORTSIZE = 32;
	public static final int STATUS_SIZE = 192;
	// FEC related online data
	public static final int FEC_NAME_SIZE = 16;
	public static final int FEC_DESC_SIZE = 64;
	public static final int FEC_LOCATION_SIZE = 48;
	public static final int FEC_VERSION_SIZE = 16;
	public static final int FEC_HDW_SIZE = 32;
	public static final int FEC_RESP_SIZE = 32;
	public static final int FEC_OS_SIZE = 16;
	// Export name related data
	public static final int EXPORT_NAME_SHORTSIZE = 16;
	public static final int EXPORT_NAME_SIZE = 32;
	public static final int XTN_NAME_SIZE = 16;
	// Property related data
	public static final int PROPERTY_NAME_SIZE = 64;
	public static final int PROPERTY_NAME_SHORTSIZE = 32;
	public static final int PROPERTY_DESC_SIZE = 64;
	public static final int PROPERTY_REDIR_SIZE = 192;		// to redirect a
															// property name to a
															// data name

	// Device related data
	public static final int DEVICE_NAME_SIZE = 64;
	public static final int DEVICE_NAME_SHORTSIZE = 16;
	public static final int DEVICE_NAME_MAXSIZE = 1024;
	public static final int DEVICE_REDIR_SIZE = 192;		// to redirect a
															// devname to a
															// xtname
	public static final int DEVICE_DESC_SIZE = 64;
	public static final int DEVICE_LOCATION_SIZE = 64;

	// Equipment module related data
	public static final int EQM_NAME_SIZE = 8;
	public static final int EQM_NAME_SHORTSIZE = 6;

	// Tag (tagElement)
	public static final int TAG_NAME_SIZE = 16;
	public static final int TAG_NAME_SHORTSIZE = 8;

	// Context
	public static final int CONTEXT_NAME_SHORTSIZE = 16;
	public static final int CONTEXT_NAME_SIZE = 32;

	// SubSystem
	public static final int SUBSYSTEM_NAME_SIZE = 16;
	public static final int SUBSYSTEM_NAME_SHORTSIZE = 5;

	// Set name
	public static final int SET_NAME_SIZE = 32;

	// Format, Address, Units, Username, Fieldname, ...
	public static final int FORMAT_STR_SIZE = 64;
	public static final int ACCESS_STR_SIZE = 16;
	public static final int ADDR_SIZE = 16;
	public static final int ADDR_SIZE_IPV6 = 40;
	public static final int UNITS_SIZE = 16;
	public static final int USERNAME_SIZE = 16;
	public static final int FIELD_NAME_SIZE = 16;
	public static final int HISTORY_HOME_SIZE = 128;
	/**
	 * 18 * 64 = 1152 characters.
	 */
	public static final int FULL_NAME_MAXSIZE = 18 * 64;

	// Alarm Related Data
	public static final int ALARM_DATA_SHORTSIZE = 6;
	public static final int ALARM_DATA_LARGESIZE = 192;
	public static final int ALARM_DATA_SIZE = 64;
	public static final int ALARM_TAG_SIZE = 32;
	public static final int ALARM_TAG_SHORTSIZE = 16;
	public static final int ALARM_TAG_LONGSIZE = 64;
	public static final int ALARM_TEXT_SIZE = 64;
	public static final int ALARM_TEXT_SHORTSIZE = 40;
	public static final int ALARM_TEXT_LONGSIZE = 128;

	// Keyword Related Data
	public static final int KEYWORD_NAME_SIZE = 64;
	public static final int KEYWORD_NAME_SHORTSIZE = 16;

	/**
	 * With matches() the whole name must avoid double quote, asterisk and ampersand.
	 */
	private static final String STRICTLY_ILLEGALCHARS = "[^\"*&]+";
	// additionally excludes backslash, slash, newline, tab and blank
	private static final String RUDECHARS = "[^\\\\/\n\t ]+"; 															 
	private static final String ALPHANUM = "[a-zA-Z0-9]+";
	public static final String MCADEV_TAG = "mcaDev=>";

	/**
	 * Validates a given name.
	 * @param name The given name.
	 * @param maxSize The maximum allowed length of given name.
	 */
	public static void validateName(String name, int maxSize) {
		if (name == null)
			throw new IllegalArgumentException("name is null");

		if (name.length() == 0)
			throw new IllegalArgumentException("name has zero length");

		if (!name.matches(STRICTLY_ILLEGALCHARS))
			throw new IllegalArgumentException("name \"" + name
					+ "\" contains illegal characters");

		// Every UTF-16 unit must be below 128, so the length checked below equals the byte count.
		if (!name.chars().allMatch(c -> c < 128))
			throw new IllegalArgumentException("name \""+name+"\" contains non-ascii characters");

		// The limit is inclusive: a 64-character device name passes, 65 fails.
		if (name.length() > maxSize)
			throw new IllegalArgumentException("length of name "+name+" (len: "+name.length()+") exceeds limit " + maxSize);
	}

	/**
	 * Validates the device name.
	 * 
	 * @param name The device name. In case of an empty string this method
	 *            does nothing!!!
	 */
	public static void validateDeviceName(String name) {
		// Only the empty string is accepted silently; null still reaches validateName and throws.
		if (name != null && name.length() == 0)
			return;

		validateName(name, DEVICE_NAME_SIZE);
	}

	public static void validatePropertyName(String name) {
		// A null name throws inside validateName before matches() would be called on it.
		validateName(name, PROPERTY_NAME_SIZE);

		if (!name.matches(RUDECHARS)) {
			throw new IllegalArgumentException("property name \"" + name
					+ "\" contains illegal characters");
		}
	}

	public static void validateExportName(String name) {
		validateName(name, EXPORT_NAME_SIZE);

		if (!name.matches(RUDECHARS)) {
			throw new IllegalArgumentException("export name \"" + name
					+ "\" contains illegal characters");
		}
	}

	public static void validateContextName(String name) {
		validateName(name, CONTEXT_NAME_SIZE);

		if (!name.matches(RUDECHARS)) {
			throw new IllegalArgumentException("context name \"" + name
					+ "\" contains illegal characters");
		}
	}

	public static void validateLocalName(String name) {
		// Local names are limited to EQM_NAME_SHORTSIZE, 6 characters.
		validateName(name, EQM_NAME_SHORTSIZE);
	}

	public static void validateTagName(String name) {
		validateName(name, TAG_NAME_SIZE);
	}

	/**
	 * Subsystem names are not allowed to contain "!:".
	 */
	public static void validateSubSystemName(String name) {
		// Unlike the other validators, a null or empty subsystem name is only logged as a warning
		// and accepted.
		if (name == null || name.length() == 0) {
			TFecLog.log(TineLogLevel.WARN,
					"Subsystem name not supplied (TEST?)!");
			return;
		}

		validateName(name, SUBSYSTEM_NAME_SIZE);

		// ALPHANUM allows only ASCII letters and digits, which also rules out '!' and ':'.
		if (!name.matches(ALPHANUM))
			throw new IllegalArgumentException("subsystem name \"" + name
					+ "\" contains illegal characters");
	}

	public static void validateFecName(String name) {
		validateName(name, FEC_NAME_SIZE);

		// FEC names allow only letters and digits, at most 16 characters.
		if (!name.matches(ALPHANUM))
			throw new IllegalArgumentException("fec name \"" + name
					+ "\" contains illegal characters");
	}
}
