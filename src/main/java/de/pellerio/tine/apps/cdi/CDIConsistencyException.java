/*
 * Checked exception tied to either a CDIEntry or a CDIHeader, depending on the constructor, with
 * the other left null. Several can be linked into a singly linked chain through addNext and walked
 * with getNext.
 */
package de.pellerio.tine.apps.cdi;

public class CDIConsistencyException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * The entry this exception refers to.
	 */
	private CDIEntry entry;
	private CDIHeader header;
	
	private CDIConsistencyException next;

	public CDIConsistencyException() {
		super();
	}

	public CDIConsistencyException(CDIEntry entry, String m) {
		super(m);
		this.entry = entry;
	}

	public CDIConsistencyException(CDIEntry entry, String m, Throwable e) {
		super(m, e);
		this.entry = entry;
	}

	public CDIConsistencyException(CDIHeader entry, String m, Throwable e) {
		super(m, e);
		this.header = entry;
	}
	
	public CDIEntry getEntry() {
		return entry;
	}

	public CDIHeader getHeader() {
		return header;
	}

	/**
	 * Appends the exception to the end of the chain.
	 */
	public void addNext(CDIConsistencyException e) {
		// Recurses to the tail, so appending costs one call per existing link.
		if (next == null) {
			next = e;
		} else {
			next.addNext(e);
		}
	}

	public CDIConsistencyException getNext() {
		return next;
	}

	
}
