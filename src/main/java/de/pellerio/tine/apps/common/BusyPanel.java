package de.pellerio.tine.apps.common;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Ellipse2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.painter.BusyPainter;

/**
 * Transparent panel that shows a spinner above a text label, and only while busy.
 */
public class BusyPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JXBusyLabel busyLabel;
	private JLabel busyTextLabel;
	private boolean busy = false;

	public BusyPanel() {
		initialize();
		initializeConnections();
	}

	private void initializeConnections() {
		addComponentListener(new ComponentAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * java.awt.event.ComponentAdapter#componentResized(java.awt.event
			 * .ComponentEvent)
			 */
			@Override
			public void componentResized(ComponentEvent e) {
				// Rescales the spinner to the new panel size on every resize.
				initializeBusyLabel();
			}
		});

	}

	/**
	 * Sets if the panel is busy.
	 * 
	 * @param busy
	 */
	public void setBusy(boolean busy) {
		this.busy = busy;
		getBusyLabel().setBusy(busy);
	}

	/**
	 * Initialization routine. Creates and adds the needed components to the
	 * panel.
	 */
	private void initialize() {
		setLayout(new GridBagLayout());
		setOpaque(false);

		add(getBusyLabel(), new GridBagConstraints(0, 0, 1, 1, 1, 1,
				GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		add(getBusyTextLabel(), new GridBagConstraints(0, 1, 1, 1, 1, 0.7,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(10, 0, 0, 0), 0, 0));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.JComponent#paintChildren(java.awt.Graphics)
	 */
	@Override
	protected void paintChildren(Graphics g) {
		// Children are painted only while busy. Because the panel is not opaque, an idle panel
		// draws nothing and whatever is behind it shows through.
		if (busy) {
			super.paintChildren(g);
		}
	}

	/**
	 * Returns the child label, which has to tell the user the reason for the
	 * busy state.
	 * 
	 * @return The busy state indicating label.
	 */
	private JLabel getBusyTextLabel() {
		if (busyTextLabel == null) {
			busyTextLabel = new JLabel(
					"Query in Progress. Please Wait...");
			// The first call sets the size to 15 points. deriveFont(int) then changes only the
			// style and keeps that size, so the two calls must stay separate.
			busyTextLabel.setFont(busyTextLabel.getFont().deriveFont(15F));
			busyTextLabel.setFont(busyTextLabel.getFont().deriveFont(
					Font.BOLD | Font.ITALIC));

			busyTextLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			busyTextLabel.setVerticalTextPosition(SwingConstants.TOP);
			busyTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
			busyTextLabel.setVerticalAlignment(SwingConstants.TOP);
		}
		return busyTextLabel;
	}

	/**
	 * Returns the busy label object. Configures the object if it was not yet
	 * created
	 * 
	 * @return The busy label.
	 */
	private JXBusyLabel getBusyLabel() {
		if (busyLabel == null) {
			busyLabel = new JXBusyLabel(new Dimension(150, 150));
			busyLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
			busyLabel.setVerticalAlignment(SwingConstants.BOTTOM);
			busyLabel.setHorizontalAlignment(SwingConstants.CENTER);
			busyLabel.setOpaque(false);
			// busyLabel is assigned before this call. initializeBusyLabel calls getBusyLabel,
			// which would recurse if the field were still null.
			initializeBusyLabel();
		}
		return busyLabel;
	}

	/**
	 * Initializes the busy label when the size of the panel changes.
	 */
	private void initializeBusyLabel() {
		Dimension dim = getSize();
		// The spinner side is a third of the smaller panel dimension, e.g. a 600x450 panel gives
		// 150x150. Before the first layout the size is 0x0, so the preferred size is 0x0 until a
		// resize event arrives.
		int min = Math.min(dim.height, dim.width) / 3;
		getBusyLabel().setPreferredSize(new Dimension(min, min));
		BusyPainter painter = getBusyLabel().getBusyPainter();
		Shape s = new Ellipse2D.Double(0, 0, 20, 20);
		painter.setPointShape(s);
		painter.setPoints(12);
		getBusyLabel().setBusyPainter(painter);
	}
}
