/*
 * Provides a "Show Ave." check box that mirrors and controls the averaging flag of the channel
 * currently selected in a ScopeTraceEngine. The engine's selectedChannel event swaps the channel
 * being watched. Ticking the box calls setAverageEnabled on that channel, and the channel's
 * averageEnabled events set the box on the Swing thread. The box can be used only while the
 * selected channel supports averaging and the panel itself is enabled.
 */
package de.pellerio.tine.apps.scopetraceview;

import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class AveragePanel extends JPanel implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    private JCheckBox averageCheckBox;
    /**
     * This is the channel whose averageEnabled events are followed; it is null until the engine
     * reports a selection.
     */
    private TraceChannel channel;
    private final ScopeTraceEngine engine;

    public AveragePanel(ScopeTraceEngine engine) {
        super();
        this.engine = engine;
        initialize();
        // The listener reads the selection back from the engine rather than from the event.
        this.engine.addPropertyChangeListener("selectedChannel", e -> setChannel(this.engine.getSelectedChannel()));
    }

    private void initialize() {
        this.setLayout(new GridBagLayout());

        averageCheckBox = new JCheckBox("Show Ave.");
        // Clicks made while no channel is selected are ignored.
        averageCheckBox.addItemListener(ItemListenerAdapter.stateChanged(b -> Optional.ofNullable(channel)
                .ifPresent(c -> c.setAverageEnabled(b))));
        this.add(averageCheckBox, Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        averageCheckBox.setEnabled(false);
    }

    private void setChannel(TraceChannel channel) {
        // Detaching from the old channel first keeps the box from following two channels at once.
        Optional.ofNullable(this.channel).ifPresent(c -> this.channel.removePropertyChangeListener("averageEnabled", this));
        this.channel = channel;
        boolean b = channel != null && channel.isAverageSupported();
        averageCheckBox.setEnabled(b && isEnabled());
        averageCheckBox.setSelected(channel == null ? false : channel.isAverageEnabled());
        Optional.ofNullable(this.channel).ifPresent(c -> this.channel.addPropertyChangeListener("averageEnabled", this));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Channel events may arrive on any thread. The channel field is read when the task runs,
        // so the box reflects whichever channel is current at that moment.
        Utilities.executeOnSwingThread(() -> Optional.ofNullable(channel)
                .ifPresent(c -> averageCheckBox.setSelected(c.isAverageEnabled())));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        boolean b = channel != null && channel.isAverageSupported();
        averageCheckBox.setEnabled(enabled && b);
    }
}
