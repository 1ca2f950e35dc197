/*
 * Fixed-look push button for the preference dialog: light grey raised bevel, bold 12-point Dialog
 * font, and an 85 by 25 pixel size set as preferred, minimum and maximum, so box layouts keep
 * every button the same size.
 */
package de.pellerio.mst.libs.framework.mstapp.preferences.implementation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.BevelBorder;

class NiceButton extends JButton {

    /** Klassenkennung */
	private static final long serialVersionUID = 8000839763751656723L;

	public NiceButton() {

        super();
        setBackground(new Color(210, 210, 210));
        setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        setFont(new Font("Dialog", Font.BOLD, 12));
        setPreferredSize(new Dimension(85, 25));
        setMaximumSize(new Dimension(85, 25));
        setMinimumSize(new Dimension(85, 25));

    }

}
