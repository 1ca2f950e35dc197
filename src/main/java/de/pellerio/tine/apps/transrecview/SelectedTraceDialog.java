/*
 * Lets the user edit the vertical scale of one selected trace channel through a ScalePanel, and
 * keeps panel and channel in step both ways. setChannel swaps the channel: it moves one shared
 * property listener from the old channel to the new one and copies limits, style, auto-scale and
 * log flags into the panel. Panel edits go back to the channel through listeners that are added
 * once, when the panel is first built. Channel changes come back through the shared listener and
 * are applied on the Swing thread. Closing the window calls setChannel(null), which detaches the
 * listener and disables the panel.
 */
package de.pellerio.tine.apps.transrecview;

import com.cosylab.application.AutoScalable;

import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.chart.ScalePanel;
import de.pellerio.acop.displayers.chart.StyleComboRenderer;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.function.WindowCloseAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

@AutoScalable
public class SelectedTraceDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private TRVChannel channel;
	private ScalePanel scalePanel;
	private JPanel contentPanel;
	private PropertyChangeListener selectedChannelListener;

	public SelectedTraceDialog() {
		initialize();
	}

	public void setChannel(TRVChannel channel) {
		// Returning on the same instance stops the shared listener from being added to one channel
		// twice.
		if (this.channel == channel) {
			return;
		}
		if (this.channel != null) {
			// The lazily created listener is always the same object, so this removes exactly what
			// an earlier call added.
			this.channel.removePropertyChangeListener(getSelectedChannelListener());
		}
		this.channel = channel;
		getScalePanel().setEnabled(channel != null);
		// Relative mode is reset first and turned on again below only for a channel with scaled
		// data.
		getScalePanel().setRelativeScaleMode(false);
		if (channel == null) {
			getContentPanel().setBorder(BorderFactory.createTitledBorder("Selected Trace: "));
			getScalePanel().setDefaultMin(0);
			getScalePanel().setDefaultMax(0);
			getScalePanel().setLogCritical(false);
		} else {
			channel.addPropertyChangeListener(getSelectedChannelListener());
			getScalePanel().setRelativeScaleMode(channel.isScaledData());
			getContentPanel().setBorder(BorderFactory.createTitledBorder("Selected Trace: " + channel.getShortName()));
			getScalePanel().setAutoScale(channel.isAutoScale());
			// scaled channels show the limits of the unscaled data
			if (channel.isScaledData()) {
				getScalePanel().setDefaultMax(channel.getOriginalDefaultMax());
				getScalePanel().setDefaultMin(channel.getOriginalDefaultMin());
			} else {
				getScalePanel().setDefaultMax(channel.getDefaultMax());
				getScalePanel().setDefaultMin(channel.getDefaultMin());
			}
			getScalePanel().setMax(channel.getMax());
			getScalePanel().setMin(channel.getMin());
			// LIN maps to TimeLin and any other style maps to TimeLog, matching the two styles the
			// panel offers.
			getScalePanel().setStyle(channel.getStyle() == LinLogStyle.LIN
					? AcopGraphStyleEnum.TimeLin : AcopGraphStyleEnum.TimeLog);
			getScalePanel().setLogCritical(channel.isLogCritical());
		}
	}

	private void initialize() {
		setLayout(new GridBagLayout());
		setTitle("Channel Scale");
		setContentPane(getContentPanel());
		setSize(300, 250);
		setIconImage(Utilities.getImage("transientrecorderviewer.png"));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Clearing the channel on close detaches the listener, so a disposed dialog no longer
		// tracks the channel.
		addWindowListener(WindowCloseAdapter.closed(e -> setChannel(null)));
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());
			contentPanel.setBorder(new TitledBorder("Selected Trace:"));
			contentPanel.add(getScalePanel(), Utilities.gbc(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, 1));
		}
		return contentPanel;
	}

	private ScalePanel getScalePanel() {
		if (scalePanel == null) {
			scalePanel = new ScalePanel();
			AcopGraphStyleEnum[] styles = { AcopGraphStyleEnum.TimeLin, AcopGraphStyleEnum.TimeLog };
			scalePanel.setAvailableStyles(styles);
			scalePanel.setStyleComboRenderer(new StyleComboRenderer());
			// These listeners read the channel field when an event arrives, not when they are
			// added, so they always write to the channel that is current at that moment.
			scalePanel.addPropertyChangeListener("autoScale",
					PropertyChangeListenerAdapter.b(autoScale -> channel.setAutoScale(autoScale)));
			scalePanel.addPropertyChangeListener("max", PropertyChangeListenerAdapter.d(value -> channel.setMax(value)));
			scalePanel.addPropertyChangeListener("min", PropertyChangeListenerAdapter.d(value -> channel.setMin(value)));
			scalePanel.addPropertyChangeListener("style",
					PropertyChangeListenerAdapter.p(style -> channel.setStyle(style == AcopGraphStyleEnum.TimeLin
					? LinLogStyle.LIN : LinLogStyle.LOG)));
			// The panel starts disabled and is enabled only by setChannel with a non-null channel.
			scalePanel.setEnabled(false);
		}
		return scalePanel;
	}

	public void setExtraDigits(boolean extraDigits) {
		getScalePanel().setExtraDigits(extraDigits);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the panel's state changes here, and it stays disabled while no channel is set,
		// whatever is passed.
		getScalePanel().setEnabled(enabled && channel != null);
	}

	private PropertyChangeListener getSelectedChannelListener() {
		if (selectedChannelListener == null) {
			selectedChannelListener = (PropertyChangeEvent evt) -> {
				// The channel is taken from the event source, not from the field, so the update
				// reads the channel that fired the event.
				final TRVChannel channel = (TRVChannel) evt.getSource();
				if (channel == null) {
					return;
				}
				final String propertyName = evt.getPropertyName();
				// The property name is copied into a local before the work is handed to the Swing
				// thread, and each branch re-reads the current value from the channel.
				Utilities.executeOnSwingThread(() -> {
					if ("max".equals(propertyName)) {
						getScalePanel().setMax(channel.getMax());
					} else if ("min".equals(propertyName)) {
						getScalePanel().setMin(channel.getMin());
					} else if ("autoScale".equals(propertyName)) {
						getScalePanel().setAutoScale(channel.isAutoScale());
					} else if ("logCritical".equals(propertyName)) {
						getScalePanel().setLogCritical(channel.isLogCritical());
					} else if ("defaultMin".equals(propertyName)) {
						if (channel.isScaledData()) {
							getScalePanel().setDefaultMin(channel.getOriginalDefaultMin());
						} else {
							getScalePanel().setDefaultMin(channel.getDefaultMin());
						}
					} else if ("defaultMax".equals(propertyName)) {
						if (channel.isScaledData()) {
							getScalePanel().setDefaultMax(channel.getOriginalDefaultMax());
						} else {
							getScalePanel().setDefaultMax(channel.getDefaultMax());
						}
					} else if ("style".equals(propertyName)) {
						getScalePanel().setStyle(channel.getStyle() == LinLogStyle.LIN ? AcopGraphStyleEnum.TimeLin
								: AcopGraphStyleEnum.TimeLog);
					} else if ("scaledData".equals(propertyName)) {
						// Scaled data puts the panel into relative mode with the original default
						// limits. Unscaled data restores the plain defaults and also turns
						// auto-scale off before leaving relative mode.
						final boolean normalized = channel.isScaledData();
						if (normalized) {
							getScalePanel().setRelativeScaleMode(true);
							getScalePanel().setDefaultMin(channel.getOriginalDefaultMin());
							getScalePanel().setDefaultMax(channel.getOriginalDefaultMax());
						} else {
							getScalePanel().setDefaultMin(channel.getDefaultMin());
							getScalePanel().setDefaultMax(channel.getDefaultMax());
							getScalePanel().setAutoScale(false);
							getScalePanel().setRelativeScaleMode(false);
						}
					}
				});
			};
		}
		return selectedChannelListener;
	}

	public void setForcedDxFraction(double dx) {
		getScalePanel().setForcedDxFraction(dx);
	}

}
