/*
 * Puts a two-list picker on top of a PropertySelector. The left list mirrors the selector's
 * property list and selection, and the user moves entries to a right-hand list of chosen
 * properties with the arrow buttons or a double click. Selector events refill the left list, while
 * moves work directly on the two list models, keeping the left side sorted and appending to the
 * right. getSelectedProperties and setSelectedProperties read and replace the right-hand list,
 * which is the panel's result.
 */
package de.pellerio.tine.doocs.configurator;

import com.cosylab.gui.components.util.IconHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class PropertySelectorPanel extends SelectorPanel {

    private static final long serialVersionUID = 1L;
    private JList propertyList;
    private JList selectedPropertyList;
    private JButton leftButton;
    private JButton rightButton;

    public PropertySelectorPanel() {
        super(new PropertySelector());
        initialize();
        initializeConnections();
    }

    /**
     * Triggers the selector's full reload on its worker thread; the lists refill when its events
     * arrive.
     */
    public void reload() {
        this.selector.reloadNames();
    }

    private void initializeConnections() {
        this.selector.addPropertyChangeListener(new PropertyChangeListener() {

            // The selector delivers events on the Swing event thread, so the list models can be
            // changed here directly.
            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("properties".equals(propertyName)) {
                    Property[] properties = selector.getProperties();
                    DefaultListModel model = (DefaultListModel) getPropertyList().getModel();
                    // Rebuilt from the selector's full list each time, regardless of what the
                    // right list already holds.
                    model.clear();
                    if (properties != null)
                        for (int i = 0; i < properties.length; i++) {
                            model.addElement(properties[i]);
                        }
                } else if ("selectedProperty".equals(propertyName)) {
                    Property property = selector.getSelectedProperty();
                    // Selects the matching entry in the left list and scrolls it into view; a null
                    // property clears the left selection.
                    getPropertyList().setSelectedValue(property, true);
                }
            }
        });
    }

    private void initialize() {
        JPanel contentPanel = new JPanel(new GridBagLayout());
        JScrollPane leftPane = new JScrollPane(getPropertyList());
        JScrollPane rightPane = new JScrollPane(getSelectedPropertyList());
        // Both panes get the same small preferred size and equal horizontal weight, so they share
        // extra width evenly instead of sizing to their content.
        Dimension dim = new Dimension(120, 10);
        leftPane.setPreferredSize(dim);
        rightPane.setPreferredSize(dim);
        contentPanel.add(leftPane, new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The right arrow sits at the bottom of row 0 and the left arrow at the top of row 1, so
        // the pair meets midway between the two lists.
        contentPanel.add(getRightButton(), new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        contentPanel.add(getLeftButton(), new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        contentPanel.add(rightPane, new GridBagConstraints(2, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        add(contentPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
    }

    private JButton getLeftButton() {
        if (this.leftButton == null) {
            this.leftButton = new JButton(IconHelper.createIcon("icons/navigation/Back16.gif"));
            this.leftButton.setToolTipText("Move Selected Properties to the Left");
            this.leftButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    moveToLeft();
                }
            });
        }
        return this.leftButton;
    }

    private JButton getRightButton() {
        if (this.rightButton == null) {
            this.rightButton = new JButton(IconHelper.createIcon("icons/navigation/Forward16.gif"));
            this.rightButton.setToolTipText("Move Selected Properties to the Right");
            this.rightButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    moveToRight();
                }
            });
        }
        return this.rightButton;
    }

    private JList getPropertyList() {
        if (this.propertyList == null) {
            this.propertyList = new JList(new DefaultListModel());
            this.propertyList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            this.propertyList.setToolTipText("Select Properties and move them to Selected List");
            this.propertyList.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double left click moves the selected entries, the same as the right-arrow
                    // button.
                    if (e.getClickCount() > 1 && SwingUtilities.isLeftMouseButton(e))
                        moveToRight();
                }
            });
        }
        return this.propertyList;
    }

    private JList getSelectedPropertyList() {
        if (this.selectedPropertyList == null) {
            this.selectedPropertyList = new JList(new DefaultListModel());
            this.selectedPropertyList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            this.selectedPropertyList.setToolTipText("Select Property and remove them from the Selected List");
            this.selectedPropertyList.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() > 1 && SwingUtilities.isLeftMouseButton(e))
                        moveToLeft();
                }
            });
        }
        return this.selectedPropertyList;
    }

    @SuppressWarnings("unchecked")
    private void moveToLeft() {
        // Returns entries to their sorted place: left entries and moved ones are sorted together,
        // the left model is rebuilt, and the moved ones are reselected. Example: with left [A, C],
        // moving B gives [A, B, C] with index 1 selected.
        Object[] values = getSelectedPropertyList().getSelectedValues();
        DefaultListModel model = (DefaultListModel) getPropertyList().getModel();
        ArrayList<Property> props = new ArrayList<Property>();

        for (int i = 0; i < model.size(); ++i)
            props.add((Property) model.get(i));
        for (int i = 0; i < values.length; ++i)
            props.add((Property) values[i]);

        // Uses Property's natural order, the same order the selector sorts by, so returned entries
        // land where a refill would put them.
        Collections.sort(props);

        model.clear();
        int[] indices = new int[values.length];
        int index = 0;
        for (int i = 0; i < props.size(); ++i) {
            model.addElement(props.get(i));
            // Matches by reference, so only the exact objects taken from the right list are
            // marked.
            if (contains(values, props.get(i)))
                indices[index++] = i;
        }
        DefaultListModel oldModel = (DefaultListModel) getSelectedPropertyList().getModel();
        for (Object o : values)
            oldModel.removeElement(o);

        // With nothing selected on the right, the left list is still re-sorted and its selection
        // cleared.
        getPropertyList().setSelectedIndices(indices);
    }

    @SuppressWarnings("unchecked")
    private void moveToRight() {
        // Appends in left-list index order without sorting. Moved entries take the last positions:
        // moving 3 entries onto a list of 2 selects indices 2, 3 and 4.
        Object[] values = getPropertyList().getSelectedValues();
        DefaultListModel model = (DefaultListModel) getSelectedPropertyList().getModel();
        int startSize = model.size();
        for (Object o : values)
            model.addElement(o);
        int[] indices = new int[values.length];
        for (int i = startSize; i < model.size(); ++i)
            indices[i - startSize] = i;
        DefaultListModel oldModel = (DefaultListModel) getPropertyList().getModel();
        // For each moved value, removeElement drops its first equal entry from the left model.
        for (Object o : values)
            oldModel.removeElement(o);

        getSelectedPropertyList().setSelectedIndices(indices);
    }

    /**
     * Identity test, not equals.
     */
    private boolean contains(Object[] values, Property property) {
        for (Object o : values)
            if (o == property) return true;
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getPropertyList().setEnabled(enabled);
        getSelectedPropertyList().setEnabled(enabled);
        getLeftButton().setEnabled(enabled);
        getRightButton().setEnabled(enabled);
    }

    public Property[] getSelectedProperties() {
        // Returns a new array in the right list's display order; it is empty when nothing has been
        // chosen.
        DefaultListModel model = (DefaultListModel) getSelectedPropertyList().getModel();
        Property[] properties = new Property[model.size()];
        for (int i = 0; i < model.size(); ++i)
            properties[i] = (Property) model.get(i);
        return properties;
    }

    public void setSelectedProperties(Property[] properties) {
        // Replaces only the right list; null just clears it, and the left list is not changed to
        // remove these entries.
        DefaultListModel model = (DefaultListModel) getSelectedPropertyList().getModel();
        model.clear();
        if (properties != null)
            for (Property p : properties)
                model.addElement(p);
    }
}
