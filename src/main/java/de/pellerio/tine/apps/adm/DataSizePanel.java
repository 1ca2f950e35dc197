/*
 * Displays a maximum data size in bytes and how many elements of a chosen format still fit after a
 * list of structure entries is laid out. setRemaining does the whole calculation and updates both
 * labels, and getRemaining returns the last successfully computed value. The remaining count turns
 * red whenever it is not zero or a size cannot be parsed.
 */
package de.pellerio.tine.apps.adm;

import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel showing the maximum data size and the remaining elements.
 */
public class DataSizePanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private final static String ERROR = "Error";

    private JLabel maximumLabel;
    private JLabel remainingLabel;
    /**
     * Last computed result; left unchanged when setRemaining stops on an unparsable size.
     */
    private int remaining = 0;

    public DataSizePanel() {
        initialize();
    }

    private void initialize() {
        setLayout(new GridBagLayout());
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new GridBagLayout());

        JLabel maximumText = new JLabel("Maximum size [bytes]:");
        Utilities.setFixedSize(maximumText, new Dimension(130, 21));

        JLabel remainingText = new JLabel("Remaining elements:");
        Utilities.setFixedSize(remainingText, new Dimension(130, 21));
        remainingText.setMinimumSize(new Dimension(130, 21));
        remainingText.setMaximumSize(new Dimension(130, 21));

        maximumLabel = new JLabel("0");
        Utilities.setFixedSize(maximumLabel, new Dimension(50, 21));

        remainingLabel = new JLabel("0");
        Utilities.setFixedSize(remainingLabel, new Dimension(50, 21));

        contentPanel.add(maximumText, Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, GridBagConstraints.HORIZONTAL));

        contentPanel.add(maximumLabel, Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, GridBagConstraints.HORIZONTAL));

        contentPanel.add(remainingText, Utilities.gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, GridBagConstraints.HORIZONTAL));

        contentPanel.add(remainingLabel, Utilities.gbc(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, GridBagConstraints.HORIZONTAL));

        add(contentPanel, Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                GridBagConstraints.HORIZONTAL));
    }

    /**
     * max counts elements of format, so it is scaled by the format's byte size; a null format or a
     * size of 0 leaves it as given. Example: max 10 of a 4-byte format gives 40 bytes. Entries of
     * 3 elements at 4 bytes and 2 elements at 2 bytes use 16, leaving 24, which a 4-byte remaining
     * format shows as 6.
     */
    public void setRemaining(int max, TFormat format, TFormat remainingFormat, List<StructureEntry> list) {
        if (format != null) {
            int formatSize = TFormat.formatSizeOf(format.getValue());
            if (formatSize != 0) {
                max *= formatSize;
            }
            maximumLabel.setText(String.valueOf(max));
        } else {
            maximumLabel.setText(String.valueOf(max));
        }
        // The colour is reset first, so a previous red state does not stick when the result is
        // zero.
        remainingLabel.setForeground(Color.black);
        int size = 0;
        for (StructureEntry se : list) {
            int entrySize;
            try {
                // A non-numeric size aborts the calculation, shows the error text in red and keeps
                // the previous remaining value.
                entrySize = Integer.valueOf(se.getSize()).intValue();
            } catch (NumberFormatException e) {
                remainingLabel.setForeground(Color.red);
                remainingLabel.setText(ERROR);
                return;
            }
            int fSize = TFormat.formatSizeOf(se.getFormat().getValue());
            // Entries whose format size is 0 contribute nothing to the used bytes.
            if (fSize != 0) {
                size += entrySize * fSize;
            }
        }
        size = max - size;
        if (remainingFormat != null) {
            int fSize = TFormat.formatSizeOf(remainingFormat.getValue());
            if (fSize != 0) {
                // Integer division truncates, so leftover bytes too few for a whole element are
                // dropped; a negative result means the entries exceed the maximum.
                size /= fSize;
            }
        }
        // Red marks any mismatch, whether space is left over or overrun.
        if (size != 0) {
            remainingLabel.setForeground(Color.red);
        }
        remainingLabel.setText(Integer.toString(size));
        remaining = size;
    }

    public int getRemaining() {
        return remaining;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (isEnabled() == enabled) {
            return;
        }
        super.setEnabled(enabled);
        // Only the value labels follow the panel's enabled state; the caption labels keep theirs.
        maximumLabel.setEnabled(enabled);
        remainingLabel.setEnabled(enabled);
    }

}
