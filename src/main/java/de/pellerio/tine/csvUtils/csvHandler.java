package de.pellerio.tine.csvUtils;

/**
 * Receives the cells of one column.
 */
public interface csvHandler {
	/**
	 * @param value the cell's text, null when the row has no such cell
	 * @param index the row number (0 = first row after the header)
	 * @return 0 to go on
	 */
	int process(String value, int index);
}
