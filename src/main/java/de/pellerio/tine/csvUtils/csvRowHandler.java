package de.pellerio.tine.csvUtils;

/**
 * Called after the column handlers of a row have run.
 */
public interface csvRowHandler {
	/**
	 * @param index the row number (0 = first row after the header)
	 * @return 0 to go on
	 */
	int process(int index);
}
