package de.pellerio.tine.apps.cdi;

/**
 * Exception used for non-complete or failed parsing of whole or part of CDIFile.
 * Input to exception constructor can be partially parsed CDIEntry or CDIHeader
 * and/or position.
 * 
 * 
 */
public class CDIParseException extends Exception {

	/**
	 * partially parsed / failed entry
	 */
	private CDIEntry partialEntry;

	/**
	 * partially parsed / failed header
	 */
	private CDIHeader partialHeader;

	/**
	 * line in where parsing failed
	 */
	private int line;

	/**
	 * position of line with error
	 */
	private int linePosition;

	/**
	 * next exception in failed entry, for all problems found and reported not only
	 * first of them
	 */
	private CDIParseException nextPeer;

	/**
	 * Initialized exception instance (with no partial data)
	 */
	public CDIParseException() {
		super();
	}

	/**
	 * Wraps exception and extends it with partially parsed instance of CDIEntry and
	 * position in line.
	 * 
	 * @param entry
	 *          partial entry object that is not valid
	 * @param m
	 *          description
	 * @param pos
	 *          character position of parse error in line
	 * @param e
	 *          wrapped exception from parser, can be null
	 */
	public CDIParseException(CDIEntry entry, String m, int pos, Throwable e) {
		super(m, e);
		// No constructor sets both partialEntry and partialHeader; the other one stays null.
		partialEntry = entry;
		// line stays 0 here; CDIParser rewraps the exception with the line number, since entry and
		// header parsing only know the column.
		linePosition = pos;
	}

	/**
	 * Wraps exception and extends it with partially parsed instance of CDIHeader and
	 * position in line.
	 * 
	 * @param entry
	 *          partial header object that is not valid
	 * @param m
	 *          description
	 * @param pos
	 *          character position of parse error in line
	 * @param e
	 *          wrapped exception from parser, can be null
	 */
	public CDIParseException(CDIHeader entry, String m, int pos, Throwable e) {
		super(m, e);
		partialHeader = entry;
		linePosition = pos;
	}

	/**
	 * Wraps exception and extends it with partially parsed instance of CDIEntry and
	 * line position of advanced exception
	 * 
	 * @param entry
	 *          partial entry object that is not valid
	 * @param message
	 *          description
	 * @param line
	 *          line in where parsing failed
	 * @param linePosition
	 *          character position of parse error in line (minimum is one)
	 * @param e
	 *          wrapped exception from parser, can be null
	 */
	public CDIParseException(CDIEntry entry, String message, int line, int linePosition, Throwable e) {
		this(entry, message, linePosition, e);
		// Delegating first keeps message, cause and column handling in one place before the line
		// is added.
		this.line = line;
	}

	/**
	 * Wraps exception and extends it with partially parsed instance of CDIHeader and
	 * line position of advanced exception
	 * 
	 * @param entry
	 *          partial header object that is not valid
	 * @param message
	 *          description
	 * @param line
	 *          line in where parsing failed
	 * @param linePosition
	 *          line position of parse error (minimum is one)
	 * @param e
	 *          wrapped exception from parser, can be null
	 */
	public CDIParseException(CDIHeader entry, String message, int line, int linePosition,
			Throwable e) {
		this(entry, message, linePosition, e);
		this.line = line;
	}

	/**
	 * Return partially parsed instance
	 * 
	 * @return partial entry, can be null
	 */
	public CDIEntry getPartialEntry() {
		return partialEntry;
	}

	/**
	 * Return line in where parsing failed
	 * 
	 * @return in source of failed parsing
	 */
	public int getLine() {
		// Zero when the exception was created without a line number.
		return line;
	}

	/**
	 * Location of error in line
	 * 
	 * @return position of chunk in failed line
	 */
	public int getLinePosition() {
		return linePosition;
	}

	/**
	 * Returns partial instance of CDIHeader, if only partial parsing for line was
	 * achieved, e.g. some parameters were missing. In case of partial header the
	 * getPartialEntry will return null.
	 * 
	 * @return partially parsed header
	 */
	public CDIHeader getPartialHeader() {
		return partialHeader;
	}

	/**
	 * Adds parse error for next failed chunk to the linked list of errors
	 * 
	 * @param e
	 *          exception for next chunk error
	 */
	public void addPeer(CDIParseException e) {
		// Appends at the end of the chain, so peers are reported in the order their chunks appear
		// in the line; each call walks the whole chain.
		if (nextPeer == null) {
			nextPeer = e;
		} else {
			nextPeer.addPeer(e);
		}
	}

	/**
	 * Returns the exception for next chunk of the same line that failed parsing.
	 * 
	 * @return next parsing error
	 */
	public CDIParseException getNextPeer() {
		// null marks the end of the chain.
		return nextPeer;
	}

}
