package de.pellerio.tine.apps.cdi;

import java.util.Arrays;
import java.util.List;

/**
 * Auxiliary class to help to manage an entry's access.
 *
 *@see         CDIEntry
 */
public class Access {

	/**
	 * Contains all the access templates that can be handled
	 */
	public static final String[] TEMPLATES = {
        "READ","WRITE","READWRITE","WRITEREAD","WRITEREADWRITE","READREAD","WRITEREADREAD",
        "RD","WR","RDWR","WRRD","WRRDWR","RDRD","WRRDRD",
        "LSN","HIST",
        "LSN", "HIST"};
    
    static {
        Arrays.sort(TEMPLATES);
    }

	/**
	 * Checks the string to be a legal CDI access template.
	 *
	 *@param      input     the string to be checked
	 *@return     The upper-cased string or null if the string is not a correct access template.
	 *@see        #TEMPLATES 
	 */
	public static String getFormattedValue(String input) {
		// A null input throws NullPointerException here.
		input = input.toUpperCase();
		// The pipe is escaped because split takes a regular expression. Each piece must be a
		// template, so "rd|wr" gives "RD|WR" and "" gives null. "read|" passes because split drops
		// trailing empty pieces.
		String[] elements = input.split("\\|");
		
		List<String> list = Arrays.asList(TEMPLATES);
		
		for (String s: elements) {
		  if (!list.contains(s))
			  return null;
		}
		
		return input;
	}
}
