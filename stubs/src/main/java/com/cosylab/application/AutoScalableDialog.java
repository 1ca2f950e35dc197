/*
 * Stands in for the outside com.cosylab library (com.cosylab.application.AutoScalableDialog), written from the callers of this tree.
 */
package com.cosylab.application;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * A dialog that the application's size handler scales when it opens.
 */
@AutoScalable
public class AutoScalableDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public AutoScalableDialog(Window owner) {
		super(owner);
	}
}
