/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.util.DisplayerParametersFlavor), written from the callers of this tree.
 */
package com.cosylab.gui.util;

import java.awt.datatransfer.DataFlavor;

import com.cosylab.gui.displayers.DisplayerParameters;

/**
 * The flavor of dragged displayer settings: an array of DisplayerParameters. Subclasses name
 * arrays of their own parameter classes.
 */
public class DisplayerParametersFlavor extends DataFlavor {

	private static final long serialVersionUID = 1L;

	public static final DisplayerParametersFlavor FLAVOR = new DisplayerParametersFlavor(DisplayerParameters[].class,
			"Displayer Parameters");

	/** Needed by Externalizable; use FLAVOR. */
	public DisplayerParametersFlavor() {
		super();
	}

	protected DisplayerParametersFlavor(Class<?> representationClass, String humanPresentableName) {
		super(representationClass, humanPresentableName);
	}
}
