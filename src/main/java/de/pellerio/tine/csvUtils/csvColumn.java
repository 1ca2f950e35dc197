package de.pellerio.tine.csvUtils;

/**
 * A column to read: its header name, the text an empty cell stands for, and the handler of its
 * cells.
 */
public class csvColumn {

	final String name;
	final String defaultValue;
	final csvHandler handler;

	public csvColumn(String name, String defaultValue, csvHandler handler) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.handler = handler;
	}
}
