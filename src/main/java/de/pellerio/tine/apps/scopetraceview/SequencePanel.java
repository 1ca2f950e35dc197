/*
 * Mirrors one TraceChannel's sequence settings in a small panel: a checkbox that turns sequences
 * on, a Linear/Overlap choice, and a list with an "ALL" row plus one row per sequence. Channel
 * state comes in through setSelectedChannel and the channel's property events, and user actions go
 * out as this panel's own "useSequence", "linear" and "selectedSequence" property changes. Each
 * setter returns early when the value is unchanged, which breaks the loops between control
 * listeners and setters. The channel field is shared by the legend icons, setEnabled and the list
 * rebuild, and the panel is kept disabled while it is null.
 */
package de.pellerio.tine.apps.scopetraceview;

import com.cosylab.gui.components.util.ColorManager;

import de.pellerio.acop.displayers.tools.AcopUtilities;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class SequencePanel extends JPanel implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    /**
     * Draws a 12-pixel colored square beside each list row. Row 0 ("ALL") uses the channel's own
     * color, or black when there is no channel. Each row i from 1 on takes palette entry
     * (cm.getColorIndex() + i - 1) modulo the palette length, so with index 3, row 1 uses entry 3
     * and row 2 uses entry 4, wrapping at the end.
     */
    private class LegendIcon implements Icon {
        private final Color color;

        LegendIcon(int index) {
            if (index == 0) {
                color = channel == null ? Color.BLACK : channel.getColor();
            } else {
                color = ColorManager.DEFAULT_COLORS[(cm.getColorIndex() + (index - 1)) % ColorManager.DEFAULT_COLORS.length];
            }
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            g.fillRect(x, y, getIconWidth(), getIconHeight());
        }

        @Override
        public int getIconWidth() {
            return 12;
        }

        @Override
        public int getIconHeight() {
            return 12;
        }
    }

    private JCheckBox useSequenceBox;

    private JRadioButton linearButton;
    private JRadioButton overlapButton;
    private JLabel numberOfSequencesLabel;

    private JList<String> sequenceSelectionList;

    /**
     * Set from channel.isSeqSupported(); the checkbox is enabled only while this flag and the
     * panel's own enabled state are both true.
     */
    private boolean enableSequence = false;
    private boolean linear = false;
    private boolean useSequence = false;
    /**
     * Holds indices into the list; {0} is the "ALL" row, used as the default and in place of any
     * empty selection.
     */
    private int[] selectedSequence = new int[] {0};
    private final ColorManager cm = new ColorManager();

    public SequencePanel() {
        initialize();
    }

    private void initialize() {
        setLayout(new GridBagLayout());

        useSequenceBox = new JCheckBox("Sequence");
        useSequenceBox.addItemListener(ItemListenerAdapter.stateChanged(this::setUseSequence));

        linearButton = new JRadioButton("Linear");
        // Only Linear has a listener; choosing Overlap reaches setLinear(false) only through the
        // group deselecting Linear.
        linearButton.addItemListener(ItemListenerAdapter.stateChanged(this::setLinear));

        overlapButton = new JRadioButton("Overlap");
        AdvancedButtonGroup.of(linearButton, overlapButton);

        overlapButton.setSelected(true);

        numberOfSequencesLabel = new JLabel("Seq.: ");
        sequenceSelectionList = new JList<String>(new DefaultListModel<>());
        sequenceSelectionList.setCellRenderer(new DefaultListCellRenderer() {

            private static final long serialVersionUID = 4316976404499742863L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // A new icon is made on each render, so row colors follow the current channel and
                // cm index every time the list repaints.
                label.setIcon(new LegendIcon(index));
                return label;
            }

        });
        sequenceSelectionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        sequenceSelectionList.addListSelectionListener(
              ListSelectionAdapter.nonAdjusting(e -> setSelectedSequence(sequenceSelectionList.getSelectedIndices())));

        JScrollPane listScroll = new JScrollPane(sequenceSelectionList);

        add(useSequenceBox, Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 1, 0));
        add(numberOfSequencesLabel,
              Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 4, 1, 0));
        add(linearButton, Utilities.gbc(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 1, 0));
        add(overlapButton, Utilities.gbc(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        add(listScroll, Utilities.gbc(0, 4, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        useSequenceBox.setSelected(false);
        // Everything starts disabled; setEnabled enables the controls only once a channel is set.
        Arrays.asList(linearButton, overlapButton, sequenceSelectionList).forEach(c -> {
            c.setEnabled(false);
        });
    }

    public void setLinear(boolean linear) {
        // This guard ends the echo: selecting the buttons below fires the Linear listener, which
        // calls back here with the same value.
        if (this.linear == linear) {
            return;

        }
        this.linear = linear;

        linearButton.setSelected(linear);
        overlapButton.setSelected(!linear);

        this.firePropertyChange("linear", !linear, linear);
    }

    public boolean isLinear() {
        return linear;
    }

    /**
     * Set while this code drives the list, so the selection events fired by setSelectedIndices are
     * not taken as user input and fed back into setSelectedSequence.
     */
    private boolean busy = false;

    public void setSelectedSequence(int[] sequences) {
        if (busy) {
            return;
        }

        // If the selection is empty, default to display all sequences
        if ((sequences == null) || (sequences.length == 0)) {
            // For example, deselecting every row gives an empty array, which becomes {0}; the list
            // then reselects "ALL" unless {0} was already stored, in which case the check below
            // returns first.
            sequences = new int[] {0};
        }

        // Arrays.equals compares contents, so a new array holding the same indices fires nothing.
        if (Arrays.equals(selectedSequence, sequences)) {
            return;
        }

        int[] oldValue = selectedSequence;
        selectedSequence = sequences;

        busy = true;
        sequenceSelectionList.setSelectedIndices(sequences);
        busy = false;

        this.firePropertyChange("selectedSequence", oldValue, selectedSequence);
    }

    public int[] getSelectedSequence() {
        return selectedSequence;
    }

    public void setUseSequence(boolean useSequence) {
        if (this.useSequence == useSequence) {
            return;
        }
        this.useSequence = useSequence;

        // Each control needs both flags; while the panel is disabled they stay off, and setEnabled
        // later derives them again from useSequence.
        linearButton.setEnabled(useSequence && isEnabled());
        overlapButton.setEnabled(useSequence && isEnabled());
        sequenceSelectionList.setEnabled(useSequence && isEnabled());

        useSequenceBox.setSelected(useSequence);

        this.firePropertyChange("useSequence", !useSequence, useSequence);
    }

    public boolean isUseSequence() {
        return useSequence;
    }

    public void setEnableSequence(boolean enable) {
        enableSequence = enable;
        useSequenceBox.setEnabled(isEnabled() && enable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A panel without a channel stays disabled even when asked to enable, and each control's
        // state is then derived from the flags.
        enabled &= channel != null;
        super.setEnabled(enabled);
        useSequenceBox.setEnabled(enabled && enableSequence);
        linearButton.setEnabled(enabled && useSequence);
        overlapButton.setEnabled(enabled && useSequence);
        sequenceSelectionList.setEnabled(enabled && useSequence);
    }

    private void setUpSequences() {
        // Runs later on the Swing thread, so the channel is checked again there, since it may have
        // been cleared in between.
        SwingUtilities.invokeLater(() -> {
            if (channel == null) {
                return;
            }
            int numSequences = channel.getTraceHeader().getNumberOfSequence();
            String s = "Seq.: ";
            if (numSequences > 0) {
                s += numSequences;
            }
            numberOfSequencesLabel.setText(s);
            numberOfSequencesLabel.setToolTipText(s);

            if (channel.isEventChannel() && channel.getEventPulses() != null) {

                double[] pulses = channel.getEventPulses();
                double[] timestamps = channel.getEventTimestamps();
                // Row 1 shows its timestamp relative to this base, and each later row shows the
                // gap to the previous timestamp; for example, timestamps 10.5 and 10.7 with base
                // 10.0 give 0.5 and 0.2.
                double base = channel.getEventTimestamp() / 1000.0;

                DefaultListModel<String> model = (DefaultListModel<String>) sequenceSelectionList.getModel();
                model.removeAllElements();
                model.addElement("ALL");
                // If the array lengths don't match, only "ALL" is listed and no row is reselected.
                if (numSequences != pulses.length || numSequences != timestamps.length) {
                    return;
                }
                if (numSequences > 0) {
                    model.addElement((long) pulses[0] + "  " + AcopUtilities.formatValue(timestamps[0] - base, false));
                }
                for (int i = 1; i < numSequences; i++) {
                    model.addElement((long) pulses[i] + "  " + AcopUtilities.formatValue(timestamps[i] - timestamps[i - 1], false));
                }
                // Selecting row 0 goes through the list listener, which passes {0} to
                // setSelectedSequence.
                sequenceSelectionList.setSelectedIndex(0);
            } else {
                DefaultListModel<String> model = (DefaultListModel<String>) sequenceSelectionList.getModel();
                model.removeAllElements();
                model.addElement("ALL");
                for (int i = 0; i < numSequences; i++) {
                    model.addElement("Idx. " + (i + 1));
                }
                sequenceSelectionList.setSelectedIndex(0);
            }
        });
    }


    private TraceChannel channel;

    public void setSelectedChannel(TraceChannel channel) {
        // Detaches from the old channel first, so its events no longer rebuild this panel.
        if (this.channel != null) {
            this.channel.removePropertyChangeListener(this);
        }

        this.channel = channel;
        if (this.channel != null) {
            // Sets cm's index from the channel color; LegendIcon takes its per-row palette offsets
            // from that index.
            cm.setIndexByColor(channel.getColor());
            this.channel.addPropertyChangeListener(this);
            setEnableSequence(channel.isSeqSupported());
            setUseSequence(channel.isUseSequence());
            setLinear(channel.isLinearSequence());
            // This call comes after the three setters: they may run while the panel is still
            // disabled, and it recomputes every control's enabled state.
            setEnabled(true);
            setUpSequences();

        } else {
            setEnableSequence(false);
            setEnabled(false);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        final String propertyName = evt.getPropertyName();
        // The property name is read before the task is handed to the Swing thread, and the channel
        // is checked again inside in case it was cleared meanwhile.
        Utilities.executeOnSwingThread(() -> {
            if (channel == null) {
                return;
            }
            // Header, sequence-count and event changes all rebuild the list; other property names
            // are ignored.
            if ("useSequence".equals(propertyName)) {
                setUseSequence(channel.isUseSequence());
            } else
                if ("linearSequence".equals(propertyName)) {
                    setLinear(channel.isLinearSequence());
                } else
                    if ("traceHeader".equals(propertyName)) {
                        setUpSequences();
                    } else
                        if ("numberOfSequence".equals(propertyName)) {
                            setUpSequences();
                        } else
                            if ("event".equals(propertyName)) {
                                setUpSequences();
                            }
        });
    }
}
