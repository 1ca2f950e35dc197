package de.pellerio.tine.csvUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a comma-separated file whose first line names the columns. Cells are trimmed; a cell in
 * double quotes may hold commas ("" stands for a quote). Blank lines and lines starting with '#'
 * are skipped.
 */
public class csv {

	private final BufferedReader reader;

	/** @param reader the file; null (a file that could not be opened) reads as empty */
	public csv(BufferedReader reader) {
		this.reader = reader;
	}

	/**
	 * Reads every row: for each column, its handler gets the row's cell of the column with that
	 * header name (case does not matter; the column's default for an empty cell, null where the
	 * row or the header lacks it), then the row handler runs. Stops when a handler returns
	 * non-zero.
	 * @return the number of rows read, or -1 if there is no file or header
	 */
	public int readFile(csvColumn[] columns, csvRowHandler rowHandler) {
		if (reader == null) {
			return -1;
		}
		try {
			String[] header = null;
			int rows = 0;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.trim().isEmpty() || line.trim().startsWith("#")) {
					continue;
				}
				String[] cells = split(line);
				if (header == null) {
					header = cells;
					continue;
				}
				for (csvColumn c : columns) {
					String v = null;
					for (int i = 0; i < header.length && i < cells.length; i++) {
						if (header[i].equalsIgnoreCase(c.name)) {
							v = cells[i].isEmpty() ? c.defaultValue : cells[i];
						}
					}
					if (c.handler.process(v, rows) != 0) {
						return rows;
					}
				}
				if (rowHandler.process(rows++) != 0) {
					return rows;
				}
			}
			return header == null ? -1 : rows;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Closes the file. */
	public void close() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				return;
			}
		}
	}

	static String[] split(String line) {
		List<String> cells = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (quoted) {
				if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					sb.append('"');
					i++;
				} else if (ch == '"') {
					quoted = false;
				} else {
					sb.append(ch);
				}
			} else if (ch == '"') {
				quoted = true;
			} else if (ch == ',') {
				cells.add(sb.toString().trim());
				sb.setLength(0);
			} else {
				sb.append(ch);
			}
		}
		cells.add(sb.toString().trim());
		return cells.toArray(new String[0]);
	}
}
