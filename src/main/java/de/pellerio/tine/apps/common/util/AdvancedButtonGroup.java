package de.pellerio.tine.apps.common.util;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * A button group that takes its buttons when it is made, so a group of radio buttons or radio
 * menu items is one line.
 */
public class AdvancedButtonGroup extends ButtonGroup {

	private static final long serialVersionUID = 1L;

	public AdvancedButtonGroup(AbstractButton... buttons) {
		for (AbstractButton b : buttons)
			add(b);
	}

	/**
	 * Groups the buttons, so that only one of them can be selected at a time.
	 */
	public static AdvancedButtonGroup of(AbstractButton... buttons) {
		return new AdvancedButtonGroup(buttons);
	}
}
