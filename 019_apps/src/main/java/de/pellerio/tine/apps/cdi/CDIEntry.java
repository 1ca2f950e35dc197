package de.pellerio.tine.apps.cdi;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Parsed instance of one line from CSV file based on known header
 * 
 * 
 */
public final class CDIEntry {

	/**
	 * Parsed values from CSV line based on cached header
	 */
	private Object[] data;

	/**
	 * Header ordering and type instance of parsed values
	 */
	private CDIHeader header;

	/**
	 * CDI parser defintion. Every CDI file line consists of single parameter values
	 * separated by comma.
	 * 
	 * @param s
	 *          CDI file line
	 * @param header
	 *          previously parsed header instance
	 * @return parsed instance
	 * @throws CDIParseException
	 *           if value cannot be parsed or is illegal format or value(s) is/are
	 *           missing but part of CDI file is obligatory. Mostly wrapped
	 *           NumberFormatException.
	 * @throws IllegalArgumentException
	 *           if s is null or empty or if header is null
	 */
	public static CDIEntry parseLine(String s, CDIHeader header) throws CDIParseException,
			IllegalArgumentException {
		CDIEntry entry = new CDIEntry();

		if (header == null) {
			throw new IllegalArgumentException("Header is null.");
		}

		if (s == null) {
			throw new IllegalArgumentException("Line is null.");
		}
		if (s.length() == 0) {
			throw new IllegalArgumentException("Line is empty.");
		}

		// A negative limit keeps trailing empty fields, so for "A,B,," four chunks are read.
		String[] param = s.split(",", -1);
		if (param == null) {
			throw new IllegalArgumentException("Failed to split line '" + s + "' by ',' delimeters.");
		}

		entry.header = header;
		// data is sized by the header, not by the number of chunks; columns without a chunk stay
		// null.
		entry.data = new Object[header.size()];

		// Errors from all chunks are gathered: the first becomes the thrown exception and later
		// ones are chained as peers, so one line reports every bad field.
		CDIParseException ex = null;
		// pos is the 1-based column where the untrimmed chunk starts. For "a,bb,c" the chunks
		// start at 1, 3 and 6.
		int pos = 1;
		for (int i = 0; i < header.size(); i++) {
			String chunk = i < param.length ? param[i] : "";
			try {
				entry.readChunk(chunk.trim(), i, header.getParameter(i), pos);
			} catch (CDIParseException e2) {
				if (ex == null) {
					ex = e2;
				} else {
					ex.addPeer(e2);
				}
			}
			// One is added for the comma removed by split.
			pos += (chunk.length() + 1);
		}

		if (ex != null) {
			throw ex;
		}

		return entry;
	}

	/**
	 * Returns header used to parse this entry
	 * 
	 * @return header instance of this entry
	 */
	public CDIHeader getHeader() {
		return header;
	}

	/**
	 * Parses one chunk between commas in parsed line and converts it to expected
	 * object type, stored in data[].
	 * 
	 * @param s
	 *          trimmed chunk between commas
	 * @param index
	 *          parameter order index
	 * @param ent
	 *          parameter instance of the chunk
	 * @param pos
	 *          position of the chunk in line
	 * @throws CDIParseException
	 *           if parsing of the chunk failed
	 */
	private void readChunk(String s, int index, LineParameter ent, int pos) throws CDIParseException {
		// An empty chunk is an error only for required parameters; otherwise the slot stays null.
		if (s == null || s.length() == 0) {
			if (ent.isRequired()) {
				throw new CDIParseException(this, "Required parameter " + ent + " is empty or missing.",
						pos, null);
			}
		} else {

			if (ent.getDataType() == String.class) {
				data[index] = s;
			} else if (ent.getDataType() == Integer.class) {
				Integer i = null;
				try {
					i = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					throw new CDIParseException(this, "Parameter string '" + s
							+ "' could not be parsed as integer for " + ent + ".", pos, e);
				}
				data[index] = i;
			} else {

				// legal only for int[]
				if (ent.getDataType() != int[].class) {
					throw new CDIParseException(this, "Possible serious internal error, inform person responsible for software immediatelly. Parameter '"
							+ s + "', element " + ent + ".", pos, null);
				}

				// Such values must be exactly two integers around one colon, e.g. "3:7" becomes
				// {3, 7}; "3", "3:" and "3:7:9" are rejected.
				String[] ss = s.split(":");
				if (ss == null || ss.length != 2) {
					throw new CDIParseException(this, "Parameter string '" + s
							+ "' could not be split with ':' delimiter for " + ent + ".", pos, null);
				}

				int[] ii = new int[2];

				try {
					ii[0] = Integer.parseInt(ss[0]);
				} catch (NumberFormatException e) {
					throw new CDIParseException(this, "Parameter string '" + ss[0]
							+ "' could not be parsed as integer for " + ent + ".", pos, e);
				}

				try {
					ii[1] = Integer.parseInt(ss[1]);
				} catch (NumberFormatException e) {
					throw new CDIParseException(this, "Parameter string '" + ss[1]
							+ "' could not be parsed as integer for " + ent + ".", pos, e);
				}

				data[index] = ii;
			}

			// The length limit is checked after the value is stored, so an over-long value stays
			// in data although the line is reported as failed. A limit of zero or less means no
			// limit.
			int size = ent.getMaxCharacters();
			if (size > 0 && s.length() > size) {
				throw new CDIParseException(this, "Character length " + s.length() + " of element "
						+ ent + " exceeds " + size + ".", pos, null);
			}
		}
	}

	/**
	 * Returns i-th parsed value
	 * 
	 * @param i
	 *          position of value
	 * @return parsed record value
	 */
	public Object getValue(int i) {
		return data[i];
	}

	/**
	 * Returns parsed value for parameter p
	 * 
	 * @param p
	 *          parameter to identify value
	 * @return parsed value for p
	 */
	public Object getValue(LineParameter p) {
		int i = header.getIndex(p);
		// Parameters absent from the header are rejected instead of yielding null.
		if (i < 0) {
			throw new IllegalArgumentException("Parameter '" + p + "' is not define for this entry.");
		}
		return data[i];
	}

	/**
	 * Retruns string representation of passed parameter value cached by this entry
	 * instance
	 * 
	 * @param e
	 *          parameter identification
	 * @return string representation of parsed value for passed parameter
	 */
	public String getValueAsString(LineParameter e) {
		StringWriter sw = new StringWriter();
		printValue(e, new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Prints entry value for passed parameter to the stream
	 * 
	 * @param e
	 *          parameter identification
	 * @param p
	 *          target stream
	 */
	public void printValue(LineParameter e, PrintWriter p) {
		int i = header.getIndex(e);
		if (i < 0) {
			throw new IllegalArgumentException("Parameter '" + e + "' is not define for this entry.");
		}
		printValue(i, p);
	}

	/**
	 * Prints i-th parsed value of this entry to the stream. LIMIT values are
	 * printed as two integers separated by colon, other values by their toString
	 * method.
	 * 
	 * @param i
	 *          position in entry data
	 * @param p
	 *          target stream
	 */
	public void printValue(int i, PrintWriter p) {
		Object o = data[i];
		// Empty slots print as nothing so table cells stay in their columns.
		if (o == null) {
			p.print("");
		} else {
			// LIMIT values are printed back in the same "a:b" form they were parsed from.
			if (header.getParameter(i) == LineParameter.LIMIT) {
				int[] d = (int[]) o;
				p.print(d[0]);
				p.print(':');
				p.print(d[1]);
			} else {
				p.print(o);
			}
		}
	}

}
