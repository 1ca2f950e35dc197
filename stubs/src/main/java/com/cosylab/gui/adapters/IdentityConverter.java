/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.adapters.IdentityConverter), written from the callers of this tree.
 */
package com.cosylab.gui.adapters;

import java.io.Serializable;

/**
 * Passes values on unchanged.
 */
public class IdentityConverter implements Converter, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public double transform(double value) {
		return value;
	}
}
