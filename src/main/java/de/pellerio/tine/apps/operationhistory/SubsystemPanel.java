/*
 * Lists the non-virtual availability channels with a colour icon and their accumulated time, and
 * lets the user pick subsystems and switch between subsystem and group view. It also shows the
 * summed time of the virtual channels as the non-available total. Channels arrive through
 * addChannel, which subscribes to their "tineData" changes. Each change queues refresh on the
 * event thread, which recomputes the total and repaints the rows. Selection changes fire
 * "selectedSubsystems" with device names, and the radio buttons fire "subsystemSelected".
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class SubsystemPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JList<AvailabilityChannel> list;
	private Model model;
	private JRadioButton subsystemRadioButton;
	private JRadioButton groupRadioButton;

	/**
	 * Draws a filled 16-pixel square, or diagonal hatching in the same colour when strafe is set.
	 */
	private static class PaintIcon implements Icon {
		private Color color;
		private boolean strafe;

		public PaintIcon(Color c, boolean strafe) {
			color = c;
			this.strafe = strafe;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Color col = g.getColor();
			g.setColor(color);

			if (strafe) {
				// Draws lines every 3 pixels from the top-left and bottom-right corners; at i 16
				// both sets would draw the same full diagonal, so the second line is skipped.
				for (int i = 1; i <= 16; i += 3) {
					g.drawLine(x, y + i, x + i, y);
					if (i != 16)
						g.drawLine(x + 16 - i, y + 16, x + 16, y + 16 - i);
				}
			} else {
				g.fillRect(x, y, 16, 16);
			}
			g.setColor(col);
		}
	}

	private static class Renderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		public Renderer() {
			setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			AvailabilityChannel channel = (AvailabilityChannel) value;
			double time = channel.getDifferenceAll();
			c.setText(channel.getConnectionParameters().getDeviceName() + ": " + getTimeAsString(time));
			// Combined channels get the hatched icon, other channels a solid one.
			c.setIcon(new PaintIcon(channel.getColor(), channel instanceof CombinedGanttChannel));
			return c;
		}
	}

	private static class Model extends DefaultListModel<AvailabilityChannel> {

		private static final long serialVersionUID = -9055642288180546879L;

		public void refresh() {
			// Marks every row as changed so the renderer reads the fresh times.
			super.fireContentsChanged(this, 0, getSize() - 1);
		}

	}

	private boolean subsystemSelected = true;
	private JLabel timeAvailableLabel;
	private JLabel timeAvailableDisplayer;
	private double timeNonAvailable;
	private List<AvailabilityChannel> channels = new ArrayList<>();

	/**
	 * The refresh is queued on the Swing event thread, whichever thread fires the change.
	 */
	private PropertyChangeListener channelListener = e -> SwingUtilities.invokeLater(() -> refresh());

	public SubsystemPanel() {
		initialize();
		
	}

	private void initialize() {
		setLayout(new GridBagLayout());

		model = new Model();
		list = new JList<>(model);
		list.setCellRenderer(new Renderer());
		list.addListSelectionListener(ListSelectionAdapter
				.nonAdjusting(e -> firePropertyChange("selectedSubsystems", null, getSelectedSubsystems())));
		JScrollPane scroll = new JScrollPane(list);
		add(scroll, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 1));

		subsystemRadioButton = new JRadioButton("Alarm Server Subsystem");
		// Only this button has a listener. Item events also fire when it loses selection, so
		// choosing the group button reaches setSubsystemSelected(false).
		subsystemRadioButton.addItemListener(e -> {
			setSubsystemSelected(subsystemRadioButton.isSelected());
		});
		subsystemRadioButton.setToolTipText("Show Subsystems Availability");

		groupRadioButton = new JRadioButton("Components Groups");
		groupRadioButton.setToolTipText("Show Groups Availability");

		ButtonGroup bg = new ButtonGroup();
		bg.add(subsystemRadioButton);
		bg.add(groupRadioButton);
		subsystemRadioButton.setSelected(true);

		add(subsystemRadioButton,
				Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
		add(groupRadioButton,
				Utilities.gbc(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));

		timeAvailableLabel = new JLabel("Total Non-Available Time (CAS)");
		Font f = timeAvailableLabel.getFont().deriveFont(Font.PLAIN);
		timeAvailableLabel.setFont(f);
		add(timeAvailableLabel, Utilities.gbc(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				5, 1, 1, 1));

		timeAvailableDisplayer = new JLabel("N/A");
		add(timeAvailableDisplayer, Utilities.gbc(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, 1, 1, 5, 1));
	}

	public String[] getSelectedSubsystems() {
		List<AvailabilityChannel> channels = list.getSelectedValuesList();
		// The set drops duplicate device names, and the resulting array order is not defined.
		Set<String> subsystems = new HashSet<>(channels.size());
		for (AvailabilityChannel c : channels)
			subsystems.add(c.getConnectionParameters().getDeviceName());

		return subsystems.toArray(new String[subsystems.size()]);

	}

	public boolean isSubsystemSelected() {
		return subsystemSelected;
	}

	public void setSubsystemSelected(boolean subsystemSelected) {
		// The early return ends the loop through the item listener, which calls back here when
		// setSelected switches the buttons.
		if (this.subsystemSelected == subsystemSelected)
			return;
		this.subsystemSelected = subsystemSelected;
		if (subsystemSelected)
			subsystemRadioButton.setSelected(true);
		else
			groupRadioButton.setSelected(true);
		// The old value is the opposite of the new one, since only a real change gets this far.
		firePropertyChange("subsystemSelected", !subsystemSelected, subsystemSelected);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		groupRadioButton.setEnabled(enabled);
		subsystemRadioButton.setEnabled(enabled);
		timeAvailableDisplayer.setEnabled(enabled);
		timeAvailableLabel.setEnabled(enabled);
		list.setEnabled(enabled);

	}

	public void addChannel(AvailabilityChannel channel) {
		// Virtual channels only count toward the total. Listed channels are inserted at the top,
		// so the list shows the newest first.
		if (!channel.isVirtual()) {
			model.add(0, channel);
		}
		channels.add(channel);
		channel.addPropertyChangeListener("tineData", channelListener);
		updateTimeNonAvailable();

	}

	public void removeAllChannels() {
		// Unsubscribes from every channel before forgetting it, then shows the total as 0.0 hr.
		for (int i = 0; i < channels.size(); i++) {
			channels.get(i).removePropertyChangeListener("tineData", channelListener);
		}
		channels.clear();
		model.clear();
		timeNonAvailable = 0;
		timeAvailableDisplayer.setText(String.valueOf(timeNonAvailable) + " hr");

	}

	public void refresh() {
		updateTimeNonAvailable();
		model.refresh();
		list.repaint();
	}

	private void updateTimeNonAvailable() {
		// The total sums getDifferenceAll over virtual channels only.
		timeNonAvailable = 0;
		for (AvailabilityChannel ch : channels) {
			if (ch.isVirtual())
				timeNonAvailable += ch.getDifferenceAll();
		}

		timeAvailableDisplayer.setText(getTimeAsString(timeNonAvailable));
	}

	private static String getTimeAsString(double time) {
		String units = null;

		// Uses hours above 3600, minutes above 60, and seconds otherwise; 5400 gives 1.5 hr, 90
		// gives 1.5 min, and exactly 3600 gives 60.0 min.
		if (time > 3600) {
			time = time / 3600;
			units = "hr";
		} else if (time > 60) {
			time = time / 60.0;
			units = "min";
		} else {
			units = "s";
		}

		// Round to one decimal place
		if (time > 0)
			time = ((int) ((time * 10) + 0.5)) / 10.0;
		else
			time = ((int) ((time * 10) - 0.5)) / 10.0;

		return time + " " + units;
	}
}
