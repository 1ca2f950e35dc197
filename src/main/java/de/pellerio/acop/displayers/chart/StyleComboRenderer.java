package de.pellerio.acop.displayers.chart;

import de.pellerio.acop.chart.AcopGraphStyleEnum;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders the axis styles of the scale panel's combo box as "X-axis / Y-axis", e.g. "Lin / Log" for
 * LinLog.
 */
public class StyleComboRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Object text = value instanceof AcopGraphStyleEnum ? describe(((AcopGraphStyleEnum) value).name()) : value;
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }

    /**
     * Splits a style name at its capitals: "LinLog" gives "Lin / Log", "TimeLog" gives "Time / Log".
     */
    static String describe(String name) {
        return name.replaceAll("(?<=[a-z])(?=[A-Z])", " / ");
    }
}
