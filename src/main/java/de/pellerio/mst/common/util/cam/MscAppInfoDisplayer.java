/*
 * A row panel that mirrors one McsAppInfo. The constructor registers a status listener, and every
 * status change is redrawn on the event thread as a coloured label and enabled buttons. Start and
 * Stop stay disabled and ignore clicks until attach supplies the group; they then call the group's
 * start or stop, on the executor if one was given. The checkbox writes straight into the info's
 * selected flag. detach must be called when the row is dropped, or the info keeps a reference to
 * this panel through its listener.
 */
package de.pellerio.mst.common.util.cam;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * One row of a group: selection box, icon, title, running status and start/stop buttons of an
 * application. The row follows the status changes of its McsAppInfo.
 */
public class MscAppInfoDisplayer extends JPanel {

	private static final long serialVersionUID = 1L;

	private final McsAppInfo info;
	private final JCheckBox selectBox = new JCheckBox();
	private final JLabel statusLabel = new JLabel();
	private final JButton startButton = new JButton("Start");
	private final JButton stopButton = new JButton("Stop");
	private AppGroup group;
	private ExecutorService executor;

	private final PropertyChangeListener statusListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// The status may change on any thread, so the Swing update is deferred to the event
			// dispatch thread.
			SwingUtilities.invokeLater(() -> showStatus());
		}
	};

	public MscAppInfoDisplayer(McsAppInfo info) {
		super(new FlowLayout(FlowLayout.LEFT, 6, 2));
		this.info = info;
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

		selectBox.setSelected(info.isSelected());
		selectBox.setToolTipText("Select (Delete removes the selected applications)");
		selectBox.addActionListener(e -> info.setSelected(selectBox.isSelected()));
		add(selectBox);

		// loadIcon returns null for an empty or unreadable icon, leaving a text-only label.
		JLabel titleLabel = new JLabel(info.getTitle(), loadIcon(info.getIconPath()), JLabel.LEFT);
		titleLabel.setPreferredSize(new Dimension(260, 20));
		titleLabel.setToolTipText("<html>" + info.getDescription() + "<br>" + info.getPath() + "</html>");
		add(titleLabel);

		statusLabel.setOpaque(true);
		statusLabel.setHorizontalAlignment(JLabel.CENTER);
		statusLabel.setPreferredSize(new Dimension(80, 20));
		add(statusLabel);

		startButton.setIcon(new ImageIcon(getClass().getResource("/resources/Play16.gif")));
		// group is read at click time, not at construction, so these buttons act only after
		// attach.
		startButton.addActionListener(e -> run(() -> group.start(info)));
		add(startButton);
		stopButton.setIcon(new ImageIcon(getClass().getResource("/resources/Stop16.gif")));
		stopButton.addActionListener(e -> run(() -> group.stop(info)));
		add(stopButton);

		info.addPropertyChangeListener(statusListener);
		showStatus();
	}

	/**
	 * Connects the buttons to the group that starts and stops the application.
	 */
	void attach(AppGroup group, ExecutorService executor) {
		this.group = group;
		this.executor = executor;
		showStatus();
	}

	/** Stops following the application, when the row is dropped. */
	void detach() {
		info.removePropertyChangeListener(statusListener);
	}

	McsAppInfo getInfo() {
		return info;
	}

	/**
	 * With no executor, the action runs on the event thread and blocks the UI until group.start or
	 * group.stop returns.
	 */
	private void run(Runnable action) {
		if (group == null) {
			return;
		}
		if (executor == null) {
			action.run();
		} else {
			executor.execute(action);
		}
	}

	private void showStatus() {
		McsAppInfo.Info status = info.getRunningStatus();
		statusLabel.setText(status.toString());
		switch (status) {
		case RUN:
			statusLabel.setBackground(new Color(120, 220, 120));
			break;
		case LAUNCHED:
			statusLabel.setBackground(new Color(250, 220, 100));
			break;
		case ERROR:
			statusLabel.setBackground(new Color(240, 110, 110));
			break;
		default:
			statusLabel.setBackground(Color.LIGHT_GRAY);
		}
		// Start is enabled only for STOPPED or ERROR and Stop only for RUN or LAUNCHED, with both
		// disabled while no group is attached.
		startButton.setEnabled(group != null && status.isRunnable());
		stopButton.setEnabled(group != null && !status.isRunnable());
	}

	/**
	 * An icon from a url or a local file, scaled to 18 pixels; none for an empty path.
	 */
	private static ImageIcon loadIcon(String iconPath) {
		if (iconPath == null || iconPath.isEmpty()) {
			return null;
		}
		ImageIcon icon;
		try {
			// A path with no protocol, e.g. "icons/app.png", is not a valid URL and is loaded as a
			// local file instead.
			icon = new ImageIcon(new URL(iconPath));
		} catch (MalformedURLException e) {
			icon = new ImageIcon(iconPath);
		}
		// A width of zero or less means the image did not load.
		if (icon.getIconWidth() <= 0) {
			return null;
		}
		// The negative height keeps the aspect ratio, e.g. a 32x64 image becomes 18x36.
		return new ImageIcon(icon.getImage().getScaledInstance(18, -18, Image.SCALE_SMOOTH));
	}
}
