/*
 * Holds one check box at a fixed size of 100 by 21, labelled with the panel name, with the
 * description as its tooltip. It also carries the actual name and the bit value that FilterPanel
 * reads to build its mask. Every state change of the box, whether by the user or through
 * setSelected, is re-fired as a "selected" property change on this panel, which FilterPanel
 * listens to.
 */
package de.pellerio.tine.apps.adm;

import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class FilterSwitch extends JPanel {

    private static final long     serialVersionUID = 1L;

    private final String          actualFilterName;
    private final String          panelFilterName;
    private final String          description;
    /**
     * Bits this switch adds to FilterPanel's mask while selected.
     */
    private final int             maskValue;

    private JCheckBox             checkBox;

    FilterSwitch(String actualFilterName, String panelFilterName, String description, int maskValue,
                 boolean enabled, boolean selected) {
        this.actualFilterName = actualFilterName;
        this.panelFilterName = panelFilterName;
        this.description = description;
        this.maskValue = maskValue;
        initialize(enabled, selected);
    }

    private void initialize(boolean enabled, boolean selected) {
        setLayout(new BorderLayout());
        Utilities.setFixedSize(this, new Dimension(100, 21));
        add(getCheckBox(), BorderLayout.WEST);
        getCheckBox().setEnabled(enabled);
        getCheckBox().setSelected(selected);
    }

    /**
     * Builds the box on first use, and initialize calls this first, so every later call returns
     * the same instance. The listener passes the new state with its negation as the old value, so
     * the two always differ.
     */
    private JCheckBox getCheckBox() {
        if (checkBox == null) {
            checkBox = new JCheckBox(panelFilterName);
            checkBox.addItemListener(ItemListenerAdapter.stateChanged((s) ->
                firePropertyChange("selected", !s, s.booleanValue())));
            checkBox.setToolTipText(description);
        }
        return checkBox;
    }

    String getActualFilterName() {
        return actualFilterName;
    }

    String getPanelFilterName() {
        return panelFilterName;
    }

    void setSelected(boolean selected) {
        getCheckBox().setSelected(selected);
    }

    boolean isSelected() {
        return getCheckBox().isSelected();
    }

    /**
     * Only the check box changes state. FilterPanel passes in its edit mode combined with its own
     * enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        getCheckBox().setEnabled(enabled);
    }

    int getMaskValue() {
        return maskValue;
    }
}
