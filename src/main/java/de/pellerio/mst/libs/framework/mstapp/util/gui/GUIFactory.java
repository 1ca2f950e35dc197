package de.pellerio.mst.libs.framework.mstapp.util.gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JToolTip;

/**
 * Static factory for commonly used fonts and GUI elements. It can not be
 * instantiated.
 */
public class GUIFactory {

    public final static String FONTFAMILY = Font.DIALOG;
    public final static int BASE_FONT_SIZE = 12;

    /**
     * The constructor always throws, so this class is only used through its static methods.
     */
    public GUIFactory() {
        throw new IllegalStateException(
                "THE 'GUIFactory' IS A PURE STATIC CLASS: CAN NOT INSTANCIATE OBJECTS.");
    }

    /**
     * Creates a plain font that is suitable for buttons.
     * 
     * @return the font, never null
     */
    public static Font createButtonFont() {
        return new Font(FONTFAMILY, Font.PLAIN, BASE_FONT_SIZE);
    };

    /**
     * Creates a font, that is suitable for headers in an application, not for
     * buttons. When in doubt try <code>createButtonFont()</code>.
     * 
     * @return the font, never null
     */
    public static Font createHeaderFont() {
        // Headers use the same family in bold and two points larger than buttons: 12 + 2 = 14
        // point.
        return new Font(FONTFAMILY, Font.BOLD, BASE_FONT_SIZE + 2);
    }

    /**
     * Creates a JCheckBox with color background tooltip.
     * 
     * @return the check box, never null
     */
    public static JCheckBox createCheckBoxWithTooltip() {
        // This anonymous subclass gives every tooltip the box creates a pale yellow background and
        // black text, whatever the look and feel would use.
        JCheckBox checkbox = new JCheckBox() {
            private static final long serialVersionUID = 1L;

            @Override
            public JToolTip createToolTip() {
                JToolTip tip = super.createToolTip();
                tip.setBackground(new Color(255, 255, 200));
                tip.setForeground(Color.black);
                return tip;
            }
        };
        return checkbox;
    }

}
