/*
 * Swing panel with a labelled combo box for choosing how the traces table shows bits. A selection
 * in the box goes to setBitsRepresentation, which stores it, keeps the box in step and fires a
 * "bitsRepresentation" property change for listeners. Disabling the panel also disables the box.
 */
package de.pellerio.tine.apps.archview;

import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 
 * A panel with table traces chart options
 *
 */
public class TracesTableOptionsPanel extends JPanel
{
    private static final long serialVersionUID = 8213476314404566091L;
    private JComboBox<BitsRepresentation> bitsRepresentationBox;
    private BitsRepresentation bitsRepresentation;

    /**
     * Creates a new instance of TracesTableOptionsPanel
     */
    public TracesTableOptionsPanel()
    {
        initialize();
    }

    private void initialize()
    {
        setLayout(new GridBagLayout());
        bitsRepresentationBox = new JComboBox<>(BitsRepresentation.values());
        bitsRepresentationBox.addItemListener(ItemListenerAdapter.sel(this::setBitsRepresentation));
        // The listener is registered first so this initial selection can reach
        // setBitsRepresentation.
        bitsRepresentationBox.setSelectedItem(BitsRepresentation.HEXADECIMAL);

        add(new JLabel("Bits Representation:"), Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 5, 0, 4));
        add(bitsRepresentationBox, Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 2, 4, 4, 4));
    }

    /**
     * <p>
     * Sets the bit representation type used in the TracesTable.
     * </p>
     * 
     * @param bitsRepresentation The bits representation.
     */
    public void setBitsRepresentation(BitsRepresentation bitsRepresentation)
    {
        if(this.bitsRepresentation == bitsRepresentation) 
        {
            return;
        }

        BitsRepresentation oldValue = this.bitsRepresentation;
        this.bitsRepresentation = bitsRepresentation;
        // Needed when the setter is called from code rather than from the box.
        bitsRepresentationBox.setSelectedItem(this.bitsRepresentation);
        firePropertyChange("bitsRepresentation", oldValue, this.bitsRepresentation);
    }

    public BitsRepresentation getBitsRepresentation()
    {
        return bitsRepresentation;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // JPanel.setEnabled does not pass the state on to child components, so the box is set
        // explicitly.
        bitsRepresentationBox.setEnabled(enabled);
    }
}
