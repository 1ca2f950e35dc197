package de.pellerio.tine.apps.cdi;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains ordering and definition of parameters expected in line.
 * 
 * 
 */
public final class CDIHeader {

	/**
	 * List of all line parameter identifiers
	 */
	private List<LineParameter> parameters = new ArrayList<LineParameter>(32);

	/**
	 * Header definition hash computed based on definition order. Value is cached
	 * for hashing performance. 0 means not computed yet.
	 */
	private int hash;

	/**
	 * Array of required parameters for quick check during parsing
	 */
	private LineParameter[] required;

	/**
	 * CDI parser defintion. Every CDI file line consists of single parameter names
	 * separated by comma with specific inclusion and ordering.
	 * 
	 * @param s
	 *          CDI file line
	 * @return parsed instance
	 * @throws CDIParseException
	 *           if value is illegal header part or required parameters are
	 *           missing. Mostly contains wraped unknown parameter.
	 * @throws IllegalArgumentException
	 *           if s is null or empty or first character is not letter
	 */
	public static CDIHeader parseLine(String s) throws CDIParseException, IllegalArgumentException {

		CDIHeader head = new CDIHeader();

		if (s == null) {
			throw new IllegalArgumentException("Line is null.");
		}
		if (s.length() == 0) {
			throw new IllegalArgumentException("Line is empty.");
		}
		// The header must start with a letter; CDIParser uses the same rule to find the header
		// line.
		if (!Character.isLetter(s.charAt(0))) {
			throw new IllegalArgumentException("First character in line '" + s
					+ "' is not a letter.");
		}

		String[] param = s.split(",");
		if (param == null) {
			throw new IllegalArgumentException("Failed to split line '" + s + "' by ',' delimeters.");
		}

		// pos is the 1-based column where each untrimmed name starts, e.g. for "A, B" the second
		// name starts at 3.
		int pos = 1;
		for (int i = 0; i < param.length; i++) {
			// The first invalid or duplicate name throws at once, so names after it are not read
			// and the exception carries the header parsed so far.
			head.readChunk(param[i].trim(), pos);
			pos += (param[i].length() + 1);
		}

		// Required parameters may appear in any order; only their presence is checked.
		Set<LineParameter> mis = head.checkRequired();
		if (mis != null) {
			// The reported position lies beyond the end of the line, since no single name is at
			// fault.
			throw new CDIParseException(head, "Following required parameters are missing from header "
					+ mis.toString() + ".", pos, null);
		}

		return head;
	}

	/**
	 * Checks if all required parameters are specified in this header definition.
	 * Uses cached array.
	 * 
	 * @return null if all required parameters defined or collection of mising
	 *         parameters.
	 */
	private Set<LineParameter> checkRequired() {
		LineParameter[] r = getRequiredParameters();
		Set<LineParameter> s = new HashSet<LineParameter>(r.length);

		Collections.addAll(s, r);

		for (LineParameter lp : parameters) {
			s.remove(lp);
		}

		if (s.size() == 0) {
			return null;
		}

		return s;
	}

	/**
	 * Returns quick array of parameters required to successfully validate this
	 * header
	 * 
	 * @return array of required parameters
	 */
	public LineParameter[] getRequiredParameters() {
		// The required list is derived from the LineParameter enum on first use and then reused by
		// this instance.
		if (required == null) {
			LineParameter[] p = LineParameter.values();
			List<LineParameter> l = new ArrayList<LineParameter>(p.length);
			for (LineParameter lp : p) {
				if (lp.isRequired()) {
					l.add(lp);
				}
			}
			required = l.toArray(new LineParameter[l.size()]);
		}
		return required;
	}

	/**
	 * Header part parser part of CDIHeader that parses the name of parameter and
	 * adds it to cached list.
	 * 
	 * @param s
	 *          trimmed chunk between commas
	 * @param pos
	 *          position of the chunk in line
	 * @throws CDIParseException
	 *           if parameter does not match any known or is duplicate
	 */
	private void readChunk(String s, int pos) throws CDIParseException {
		if (s == null || s.length() == 0) {
			throw new CDIParseException(this, "Parameter is empty or missing.", pos, null);
		}

		LineParameter p = null;
		try {
			// valueOf matches the exact, case-sensitive constant name; an unknown name throws
			// IllegalArgumentException, which is wrapped here.
			p = LineParameter.valueOf(s);
		} catch (Exception e) {
			throw new CDIParseException(this, "Parameter '" + s + "' is not valid CDI name.", pos, e);
		}

		if (p == null) {
			throw new CDIParseException(this, "Parameter '" + s + "' is not valid CDI name.", pos, null);
		}

		// Duplicates are rejected so that getIndex always resolves a parameter to a single column.
		if (parameters.contains(p)) {
			throw new CDIParseException(this, "Parameter '" + p + "' is defined twice.", pos, null);
		}

		parameters.add(p);
	}

	/**
	 * Returns instance of parameter of i-the position in this header definition
	 * order
	 * 
	 * @param i
	 *          position of searched parameter
	 * @return instance of parameter
	 */
	public LineParameter getParameter(int i) {
		return parameters.get(i);
	}

	/**
	 * Number of known parameters in header
	 * 
	 * @return number of parameters
	 */
	public int size() {
		return parameters.size();
	}

	/**
	 * Prints header instance to reconstruct original CDI file header line
	 * 
	 * @param p
	 *          target character stream
	 */
	public void printHeaderLine(PrintWriter p) {
		if (parameters.size() > 0) {
			p.print(parameters.get(0));
		}

		for (int i = 1; i < parameters.size(); i++) {
			p.print(',');
			p.print(parameters.get(i));
		}
	}

	/**
	 * Returns position of parameter in parsing
	 * 
	 * @param p
	 *          parameter instance
	 * @return position index in line
	 */
	public int getIndex(LineParameter p) {
		return parameters.indexOf(p);
	}

	/**
	 * Calculates parameter order hash value based on LineParameter.ordinal(). The
	 * value is cached once computed.
	 * 
	 * @return hash based on Line Parameter.
	 */
	@Override
	public int hashCode() {
		int h = hash;

		// Zero is treated as not computed, so an empty header, or one whose hash comes out as 0,
		// is recomputed on each call. Example: ordinals 2 then 5 give 31*2+5 = 67.
		if (h == 0) {
			int len = parameters.size();
			for (int i = 0; i < len; i++) {
				h = 31 * h + parameters.get(i).ordinal();
			}
			hash = h;
		}

		return h;
	}

	/**
	 * Compares on basis of parameter lists
	 * 
	 * @return true if obj is CDIHeader instance and has the same parameters in the same order.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CDIHeader) {
			// Equality follows the parameter list, so it depends on which parameters appear and in
			// what order.
			return parameters.equals(((CDIHeader) obj).parameters);
		}
		return false;
	}

}
