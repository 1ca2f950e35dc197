/*
 * A JLabel that shows plain text, with its tooltip built from the given string by
 * Utilities.createTooltip.
 */
package de.pellerio.tine.apps.wdog.wizard;

import javax.swing.JLabel;

public class TooltipLabel extends JLabel {
    private static final long serialVersionUID = -3656555307847197474L;

    /**
     * Constructor.
     */
    public TooltipLabel(String text, String tooltip) {
        super(text);
        setToolTipText(Utilities.createTooltip(tooltip));
    }
}
