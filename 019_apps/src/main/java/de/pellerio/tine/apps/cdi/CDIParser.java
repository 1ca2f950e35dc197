package de.pellerio.tine.apps.cdi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Main class for initial parsing of CDI file. The header line is the first
 * non-comment line starting with a letter; its column names are delimited by
 * comma. All lines starting with hash are comments and are collected.
 * 
 * 
 */
public class CDIParser {

	/**
	 * CSV file reader, buffered on input
	 */
	private BufferedReader reader;

	/**
	 * number of line in file for error reference
	 */
	private int line = 0;

	/**
	 * next unparsed line (string) from file, null when end of file is reached.
	 */
	private String nextLine;

	/**
	 * on-demand readed and parsed header
	 */
	private CDIHeader header;

	/**
	 * comments lines collected in file from beginning till current position in file
	 */
	private List<String> comments = new ArrayList<String>();

	/**
	 * Instance of CDIParser that reads lines and returns parsed entries based on
	 * parsed header. Header is found automatically in file and returned on
	 * demand..
	 * 
	 * @param r
	 *          CSV file to read.
	 * @throws IOException
	 *           if failed to read next line.
	 */
	public CDIParser(Reader r) throws IOException {
		// An existing BufferedReader is used as is instead of being wrapped again.
		if (r instanceof BufferedReader) {
			reader = (BufferedReader) r;
		} else {
			reader = new BufferedReader(r);
		}
		// line always holds the 1-based number of the line in nextLine. The first line is waited
		// for, as a pipe or socket may not have delivered it yet; on an empty stream nextLine stays
		// null and hasNext is false from the start.
		if ((nextLine = reader.readLine()) != null) {
			line++;
		}
	}

	/**
	 * Returns cached or parses header from CDI file. If header is not found null is
	 * returned.
	 * 
	 * @return CDI parsed header for this file.
	 * @throws IOException
	 *           if failed to read CSV file
	 * @throws IllegalArgumentException
	 *           if header is illegal but CDIHeader parsing failed for different
	 *           reason
	 * @throws CDIParseException
	 *           if header parsed but it is probably partial
	 */
	public CDIHeader getHeader() throws IOException, IllegalArgumentException, CDIParseException {
		if (header == null && nextLine != null) {
			String trim = nextLine.trim();
			// Lines before the header that are blank, comments or do not start with a letter are
			// skipped; only comments are kept.
			while (trim.length() == 0 || trim.startsWith("#") || !Character.isLetter(trim.charAt(0))) {
				if (trim.startsWith("#")) {
					comments.add(trim);
				}
				line++;
				nextLine = reader.readLine();
				if (nextLine == null) {
					// End of file without a header leaves header null, and later calls return null
					// because nextLine is null.
					return null;
				}

				trim = nextLine.trim();
			}

			if (nextLine != null && Character.isLetter(trim.charAt(0))) {
				try {
					header = CDIHeader.parseLine(trim);
				} catch (CDIParseException e1) {
					// The partial header is kept so entry parsing can proceed with it and later
					// calls do not retry the header line.
					header = e1.getPartialHeader();
					// The catch builds the new exception before finally advances, so line is still
					// the number of the header line.
					throw new CDIParseException(e1.getPartialHeader(), e1.getMessage(), line,
							e1.getLinePosition(), e1.getCause());
				} finally {
					// The next line is read whether or not parsing failed, so the parser never
					// stalls on a bad line.
					nextLine = reader.readLine();
					line++;
				}
			}

		}
		return header;
	}

	/**
	 * Returns true if more CDI lines can be read
	 * 
	 * @return true if more lines can be read
	 */
	public boolean hasNext() {
		return nextLine != null;
	}

	/**
	 * Parses next CDI line and returns instance of CDIEntry
	 * 
	 * @return parsed entry based on ready file header found
	 * @throws IOException
	 *           if failed to read CDI file
	 * @throws IllegalArgumentException
	 *           if line is not valid and parsing details failed
	 * @throws CDIParseException
	 *           if parsing failed
	 */
	public CDIEntry nextEntry() throws IOException, CDIParseException {
		if (nextLine == null) {
			return null;
		}
		// Ensures the header has been consumed before the first entry, so the header line is never
		// parsed as data.
		if (getHeader() == null) {
			return null;
		}

		String trim = nextLine.trim();

		// skip empty lines, comments and lines starting with the NUMBER column name
		while (trim.length() == 0 || trim.startsWith("#") || trim.startsWith("NUMBER,")) {
			if (trim.startsWith("#")) {
				comments.add(trim);
			}
			line++;
			nextLine = reader.readLine();
			if (nextLine == null) {
				// End of file after skipped lines yields null, which the caller treats as no
				// entry.
				return null;
			}

			trim = nextLine.trim();
		}

		CDIEntry e = null;
		try {
			// The untrimmed line is passed; each field is trimmed separately, so reported columns
			// count leading whitespace.
			e = CDIEntry.parseLine(nextLine, header);
		} catch (CDIParseException e1) {
			// Rewrapped to add the line number; catch runs before finally, so it is still the
			// number of the failing line.
			throw new CDIParseException(e1.getPartialEntry(), e1.getMessage(), line, e1
					.getLinePosition(), e1.getCause());
		} finally {
			nextLine = reader.readLine();
			line++;
		}

		return e;
	}

	/**
	 * Current line counter for error reporting
	 * 
	 * @return current position in parsing of file
	 */
	public int getLine() {
		return line;
	}

	/**
	 * Returns remembered comment lines
	 * 
	 * @return all comment lines from begining of file to current position
	 */
	public String[] getComments() {
		return comments.toArray(new String[comments.size()]);
	}

}
