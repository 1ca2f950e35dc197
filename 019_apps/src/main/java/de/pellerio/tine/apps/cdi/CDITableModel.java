package de.pellerio.tine.apps.cdi;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Set of parsed CDI entries together with their header and file name.
 * 
 * 
 */
public class CDITableModel {

	/**
	 * Parsed entries from CSV file
	 */
	private List<CDIEntry> data = new ArrayList<CDIEntry>();

	/**
	 * Parsed file name
	 */
	private String fileName;
	/**
	 * Parsed header from CSV file
	 */
	private CDIHeader header;

	/**
	 * Returns parsed file name
	 * 
	 * @return parsed file name
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Sets parsed file name
	 * 
	 * @param fileName
	 *          parsed file name
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Adds CDI entry to list of parsed entries.
	 * 
	 * @param e
	 *          CDI entry to add
	 */
	public void addEntry(CDIEntry e) {
		// Partial entries from failed lines are accepted, so rows may hold null values.
		data.add(e);
	}

	/**
	 * Returns n-the row
	 * 
	 * @param i
	 *          index of row in accepted records.
	 * @return CDIEntry at index i
	 */
	public CDIEntry getEntry(int i) {
		return data.get(i);
	}

	/**
	 * Returns array of parsed CDIEntries
	 * 
	 * @return array of parsed entries
	 */
	public CDIEntry[] getEntries() {
		return data.toArray(new CDIEntry[data.size()]);
	}

	/**
	 * Returns number of rows in table
	 * 
	 * @return number of rows
	 */
	public int size() {
		return data.size();
	}

	/**
	 * Prints formatted sheet contents to the stream. Uses MarkDown format.
	 * 
	 * @param p
	 *          target stream to write into
	 */
	public void printFormated(PrintWriter p) {
		p.print("# contents of '");
		p.print(fileName);
		p.println('\'');
		p.println();

		// Without a header no rows can be laid out, so entries are not printed at all.
		if (header == null || header.size() == 0) {
			p.print("# Table is empty.");
			return;
		}

		// Each cell is followed by " | ", so a header with columns A and B prints as "| A | B | ".
		p.print("| ");
		p.print(header.getParameter(0));
		p.print(" | ");
		for (int i = 1; i < header.size(); i++) {
			p.print(header.getParameter(i));
			p.print(" | ");
		}
		p.println();

		for (int i = 0; i < data.size(); i++) {
			p.print("| ");
			// Rows are read by column position, so every entry must have at least as many values
			// as the model header has columns; in CDIVerify both share the same header instance.
			data.get(i).printValue(0, p);
			p.print(" | ");
			for (int j = 1; j < header.size(); j++) {
				data.get(i).printValue(j, p);
				p.print(" | ");
			}
			p.println();
		}
	}

	/**
	 * File CDI header definition
	 * 
	 * @return parsed file header
	 */
	public CDIHeader getHeader() {
		return header;
	}

	/**
	 * Sets CDI file header accepted when file parsed.
	 * 
	 * @param header
	 *          parsed file header
	 */
	public void setHeader(CDIHeader header) {
		this.header = header;
	}

}
