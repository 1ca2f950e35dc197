package de.pellerio.tine.apps.cdi;

import java.util.Arrays;

/**
 * Format class manages allowed CDI formats.
 * It provides a check for valid CDI properties.
 *
 */
public class Format {
	
	public static final String[] FORMATS;
	
	static {
		FORMATS = new String[]{"BYTE", "SHORT", "INT16", "INT32", "INT64", "LONG", "FLOAT", "DOUBLE", 
							   "TEXT", "BITFIELD8", "BITFIELD16", "BITFIELD32"};
		// isValid scans linearly, so the sort affects only the order callers see in FORMATS.
		Arrays.sort(FORMATS);
	}

	/**
	 * Verifies that s is a valid CDI format, ignoring case.
	 * 
	 * @param s string to test
	 * @return boolean true if is valid
	 */
    public static boolean isValid(String s)
    {
        // A null s throws NullPointerException. The comparison is case-insensitive, for example
        // "int32" matches INT32.
        s = s.toUpperCase();
        for (String str : FORMATS) {
        	if (str.equals(s)){
        		return true;
        	}
        }
        return false;
    }

}
