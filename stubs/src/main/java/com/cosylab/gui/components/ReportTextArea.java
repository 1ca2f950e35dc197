/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.ReportTextArea), written from the callers of this tree.
 */
package com.cosylab.gui.components;

import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

/**
 * A read-only area for report and log lines, in a fixed-width font, that follows the text as
 * lines are appended.
 */
public class ReportTextArea extends JTextArea {

	private static final long serialVersionUID = 1L;

	public ReportTextArea() {
		setEditable(false);
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, getFont().getSize()));
		((DefaultCaret) getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
	}
}
