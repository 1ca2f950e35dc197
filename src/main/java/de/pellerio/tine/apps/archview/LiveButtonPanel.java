/*
 * Two buttons switch the service between live and history mode, with an AcopSpider fixed at 40 by
 * 40 pixels beside them. A click hands setLiveMode to the service's executor and returns at once.
 * The buttons change only when the service fires "liveMode" or when the panel's own setEnabled is
 * called. In both cases at most one button is enabled: Live Mode when not live, History Mode when
 * live, and neither while the panel is disabled.
 */
package de.pellerio.tine.apps.archview;

import de.pellerio.acop.displayers.AcopSpider;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

public class LiveButtonPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private DefaultApplicationService<?> service;
	private JButton startLiveButton;
	private JButton stopLiveButton;
	private AcopSpider spider;

	public LiveButtonPanel(DefaultApplicationService<?> s) {
		service = s;
		initialize();
		initializeEngineConnections();
	}

	/**
	 * The listener combines the new mode with the panel's own enabled state, so a mode change
	 * never re-enables buttons in a disabled panel.
	 */
	private void initializeEngineConnections() {
		service.addPropertyChangeListener("liveMode", evt -> {
			getStartLiveButton().setEnabled(!service.isLiveMode() && isEnabled());
			getStopLiveButton().setEnabled(service.isLiveMode() && isEnabled());
		});
	}

	private void initialize() {
		setLayout(new GridBagLayout());
		JPanel left = new JPanel(new GridBagLayout());
		left.add(getStopLiveButton(),
				Utilities.gbc(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 5, 0, 5));
		left.add(getStartLiveButton(),
				Utilities.gbc(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 5, 0, 5));
		// The left panel takes all the horizontal weight, which pushes the spider to the east
		// edge.
		add(left, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 0, 1, 0));
		add(getSpider(), Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 1, 0, 1, 0));
	}

	private JButton getStartLiveButton() {
		if (startLiveButton == null) {
			startLiveButton = new JButton("Live Mode");
			startLiveButton.addActionListener(e -> 
				service.getExecutorService().execute(()-> {
					service.setLiveMode(true);
				})
			);
			// The initial state comes from the current mode only; the panel's enabled state is
			// applied on a later setEnabled call.
			startLiveButton.setEnabled(!service.isLiveMode());
			startLiveButton.setToolTipText("Start Live Data Acquisition");
		}
		return startLiveButton;
	}

	private JButton getStopLiveButton() {
		if (stopLiveButton == null) {
			stopLiveButton = new JButton("History Mode");
			stopLiveButton.addActionListener(e -> 
				service.getExecutorService().execute(()-> {
					service.setLiveMode(false);
				})
			);
			stopLiveButton.setEnabled(service.isLiveMode());
			stopLiveButton.setToolTipText("Stop Live Data Acquisition");
		}
		return stopLiveButton;
	}

	private AcopSpider getSpider() {
		if (spider == null) {
			spider = new AcopSpider();
			Utilities.setFixedSize(spider, new Dimension(40,40));
		}
		return spider;
	}

	/**
	 * Records the state through super.setEnabled so that isEnabled() follows it. Of the children,
	 * only the two buttons change.
	 */
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		getStartLiveButton().setEnabled(!service.isLiveMode() && enable);
		getStopLiveButton().setEnabled(service.isLiveMode() && enable);
	}
}
