package de.pellerio.tine.apps.daq.ui;

import de.pellerio.tine.apps.daq.DAQChannel;
import de.pellerio.tine.apps.daq.data.DataContainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows what is known of the selected slow channel: its name, units and description, the time
 * range of its samples and their statistics (count, minimum, maximum, mean, standard deviation,
 * rms). With no channel every value is blank.
 */
public class SlowChannelInfoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final String[] NAMES = { "Channel", "Units", "Description", "From", "To", "Samples", "Min", "Max",
			"Mean", "Std", "RMS" };

	private final JLabel[] values = new JLabel[NAMES.length];

	private DAQChannel channel;

	public SlowChannelInfoPanel() {
		super(new GridBagLayout());
		for (int i = 0; i < NAMES.length; i++) {
			values[i] = new JLabel(" ");
			// Two label/value pairs per row.
			int x = (i % 2) * 2;
			int y = i / 2;
			add(new JLabel(NAMES[i] + ":"), new GridBagConstraints(x, y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE, new Insets(1, 4, 1, 2), 0, 0));
			add(values[i], new GridBagConstraints(x + 1, y, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets(1, 2, 1, 8), 0, 0));
		}
		setBorder(BorderFactory.createTitledBorder("Slow Channel Info"));
	}

	public DAQChannel getDAQChannel() {
		return channel;
	}

	/**
	 * Shows the channel's first data container, where slow channels keep all their samples.
	 */
	public void setDAQChannel(DAQChannel channel) {
		this.channel = channel;
		String[] text = new String[NAMES.length];
		if (channel != null) {
			text[0] = channel.getName();
			text[1] = channel.getDescriptor().getUnits();
			text[2] = channel.getDescriptor().getDescription();
			DataContainer[] dc = channel.getDataContainers();
			if (dc.length > 0 && dc[0].getXSlow() != null && dc[0].getXSlow().length > 0) {
				double[] x = dc[0].getXSlow();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				// The x values are seconds.
				text[3] = format.format(new Date((long) (x[0] * 1000)));
				text[4] = format.format(new Date((long) (x[x.length - 1] * 1000)));
				text[5] = String.valueOf(x.length);
				text[6] = format(dc[0].getMin());
				text[7] = format(dc[0].getMax());
				text[8] = format(dc[0].getMean());
				text[9] = format(dc[0].getStd());
				text[10] = format(dc[0].getRms());
			}
		}
		for (int i = 0; i < values.length; i++) {
			values[i].setText(text[i] == null || text[i].isEmpty() ? " " : text[i]);
		}
	}

	private static String format(double value) {
		return String.format("%.5g", value);
	}
}
