package de.pellerio.tine.apps.common;

import java.awt.Rectangle;

import javax.swing.JComboBox;

/**
 * A combo box used as a cell renderer: like DefaultTableCellRenderer it drops the repaint,
 * revalidation and property change notifications that a stamp painted by a table never needs.
 */
public class NonPaintComboBox<T> extends JComboBox<T> {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate() {
    }

    @Override
    public void revalidate() {
    }

    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
    }

    @Override
    public void repaint(Rectangle r) {
    }

    @Override
    public void repaint() {
    }

    @Override
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    }

    @Override
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
    }
}
