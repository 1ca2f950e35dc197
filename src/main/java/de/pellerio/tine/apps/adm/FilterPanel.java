/*
 * Shows one check box per DAQFltr in a grid and combines the selected boxes into an integer bit
 * mask. addFilters rebuilds the grid, and each switch reports its "selected" changes to this
 * panel, which re-fires them as a "mask" property change carrying the OR of the selected mask
 * values. The batch setters raise the suspend flag while they toggle switches, so listeners get
 * one "mask" event rather than one per switch. Each switch is enabled only while both editMode and
 * the panel's own enabled state are true.
 */
package de.pellerio.tine.apps.adm;

import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.DAQFltr;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class FilterPanel extends JPanel implements PropertyChangeListener {

    private static final long           serialVersionUID = 1L;

    /**
     * Switches placed per grid row before addFilters wraps to the next row.
     */
    private static final int            PER_ROW = 4;

    private boolean                     editMode = true;
    private ArrayList<FilterSwitch>     switches = new ArrayList<FilterSwitch>();
    private boolean                     suspend = false;     // suspend property change events

    public FilterPanel() {
        initialize();
    }

    private void initialize() {
        setLayout(new GridBagLayout());
        setBorder(new TitledBorder("Filtering of Data Storage"));
    }

    /**
     * Registers this panel for the switch's "selected" changes and keeps the switch in switches,
     * the list that getMask and the batch setters walk.
     */
    private void addFilter (int xPos, int yPos, String actualFilterName, String panelFilterName, String description,
                            int maskValue, boolean selected) {
        FilterSwitch filter = new FilterSwitch(actualFilterName, panelFilterName, description, maskValue,
                                               editMode, selected);
        filter.addPropertyChangeListener("selected", this);
        add(filter, Utilities.gbc(xPos, yPos, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                  GridBagConstraints.BOTH));
        switches.add(filter);
        filter.setEnabled(editMode && isEnabled());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (suspend)
                return;     // events suspended; a single event is fired after the batch update

        firePropertyChange("mask", 0, getMask());
    }

    /**
     * Replaces all switches, and null or empty input leaves the panel empty. The tag serves as
     * both the actual and the panel name, and every switch starts unselected. Six filters fill
     * cells (0,0) to (3,0), then (0,1) and (1,1).
     */
    public void addFilters(DAQFltr[] filters) {
        this.removeAll();
        switches.clear();

        if (filters == null || filters.length == 0) {
            this.repaint();
            return;
        }

        int xPos = 0;
        int yPos = 0;
        for (int i = 0; i < filters.length; i++) {
            if (xPos == PER_ROW) {
                xPos = 0;
                yPos++;
            }
            addFilter(xPos, yPos, filters[i].getTag(), filters[i].getTag(), filters[i].getDescription(),
                      filters[i].getMask(), false);
            xPos++;
        }
        this.validate();
        this.repaint();
    }

    /**
     * Selects each switch that shares at least one bit with the parsed mask, and non-numeric text
     * counts as 0, which clears all. For "5", a switch of mask 4 is selected (4&5=4) and one of
     * mask 2 is not.
     */
    public void setString(String string) {
        // Each setSelected that changes a check box fires "selected" back into propertyChange, so
        // that event is held back until the loop ends.
        suspend = true;
        int mask = 0;
        try {
            mask = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            // ignore - continue with mask = 0
        }
        for (FilterSwitch fs: switches) {
            if ((fs.getMaskValue() & mask) != 0)
                fs.setSelected(true);
            else
                fs.setSelected(false);
        }
        suspend = false;
        firePropertyChange("mask", 0, getMask());
    }

    /**
     * Matches on the actual name, ignoring case.
     */
    public void clearAllButOnce() {
        suspend = true;
        for (FilterSwitch fs: switches) {
            if (fs.getActualFilterName().equalsIgnoreCase("ONCE"))
                fs.setSelected(true);
            else
                fs.setSelected(false);
        }
        suspend = false;
        firePropertyChange("mask", 0, getMask());
    }

    public void clearAllButAlwaysAndHRT() {
        suspend = true;
        for (FilterSwitch fs: switches) {
            if (fs.getActualFilterName().equalsIgnoreCase("ALWAYS"))
                fs.setSelected(true);
            else if (fs.getActualFilterName().equalsIgnoreCase("HRT"))
                fs.setSelected(true);
            else
                fs.setSelected(false);
        }
        suspend = false;
        firePropertyChange("mask", 0, getMask());
    }

    /**
     * Selected masks 1 and 4 give 5, and no switches or no selection give 0.
     */
    public int getMask() {
        int mask = 0;
        for (FilterSwitch fs: switches) {
            if (fs.isSelected())
                mask |= fs.getMaskValue();
        }
        return mask;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        for (FilterSwitch s : switches)
            s.setEnabled(editMode && isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Unchanged state returns early, leaving the switches untouched.
        if (isEnabled() == enabled)
            return;

        super.setEnabled(enabled);

        for(FilterSwitch s: switches)
            s.setEnabled(enabled && editMode);
    }

    /**
     * Matches on the panel name and returns the state of the first match, or false if no switch is
     * named once.
     */
    public boolean isOnceSelected() {
        for (FilterSwitch s: switches) {
            if (s.getPanelFilterName().equalsIgnoreCase("once"))
                return s.isSelected();
        }
        return false;
    }
}
