package de.pellerio.tine.apps.fecrc;

/**
 * Implemented by table models whose contents are dragged as a single string.
 */
public interface DNDTableModel {

	/**
	 * Used to export the DnD data
	 */
	public String exportData();
}
