/*
 * Builds a read-only, monospaced text report of an AcopVideo: its connection, access mode and
 * rate, live mode, zoom, aspect ratio, overlay, colour map and, when image analysis is on and has
 * a result, the analysed image size, region and threshold. The constructor lays out the text above
 * a Close button and registers a property change listener on the video. That listener redraws the
 * report only while the dialog is visible, so showing the dialog redraws it as well, to catch up
 * on changes made while it was hidden.
 */
package de.pellerio.acop.video;

import de.pellerio.acop.video.analysis.AImage;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows what an {@link AcopVideo} is connected to and how it shows the frames; it follows the
 * video's property changes while it is open.
 */
public class AcopVideoInfoDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final AcopVideo video;
	private final JTextArea text = new JTextArea(14, 48);

	public AcopVideoInfoDialog(AcopVideo video) {
		// getWindowAncestor gives the video's window, or null before the video is placed in one,
		// and the dialog then has no owner.
		super(SwingUtilities.getWindowAncestor(video) instanceof Window ? SwingUtilities.getWindowAncestor(video) : null,
				"AcopVideo Info");
		this.video = video;
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JButton close = new JButton("Close");
		// Close only hides the dialog, so it and its listener on the video stay in place and
		// setVisible(true) can show it again.
		close.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel();
		buttons.add(close);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Changes may be fired off the event dispatch thread, so the redraw is posted there with
		// invokeLater and never runs on the firing thread.
		video.addPropertyChangeListener(e -> {
			if (isVisible()) {
				SwingUtilities.invokeLater(this::update);
			}
		});
		// The text is filled before pack so that the dialog opens with the current report.
		update();
		pack();
		setLocationRelativeTo(video);
	}

	@Override
	public void setVisible(boolean b) {
		// The listener skips changes while the dialog is hidden, so the report is rebuilt here
		// before it shows.
		if (b) {
			update();
		}
		super.setVisible(b);
	}

	/**
	 * Rebuilds the whole text on each call and does not patch single rows.
	 */
	private void update() {
		StringBuilder sb = new StringBuilder();
		sb.append("Connection:        ").append(video.getConnectionParameters() == null ? "none" : video.getConnectionParameters()).append('\n');
		// Without a connection the row above reads "none" and the Access row is left out.
		if (video.getConnectionParameters() != null) {
			sb.append("Access:            ").append(video.getConnectionParameters().getAccessMode()).append(" every ")
					.append(video.getConnectionParameters().getAccessRate()).append(" ms\n");
		}
		sb.append("Live:              ").append(video.isLiveMode()).append('\n');
		sb.append("Zoom:              ").append(video.getImageZoom()).append(video.isAOIZoom() ? ", AOI zoom" : "").append('\n');
		sb.append("Keep aspect ratio: ").append(video.isKeepAspectRatio()).append('\n');
		sb.append("Overlay:           ").append(video.getOverlayState()).append('\n');
		sb.append("Colour map:        ").append(video.getColorMap())
				.append(video.isHistogramEqualisation() ? ", histogram equalisation" : "").append('\n');
		sb.append("Image analysis:    ").append(video.isEnableImageAnalysis()).append('\n');
		AImage ai = video.getAImage();
		// The analysis rows need both the flag and a result, since getAImage may still be null
		// after analysis was switched on.
		if (video.isEnableImageAnalysis() && ai != null) {
			sb.append("Image:             ").append(ai.getImageW()).append(" x ").append(ai.getImageH()).append('\n');
			sb.append("ROI:               ").append(ai.getRoiX()).append(", ").append(ai.getRoiY()).append(", ")
					.append(ai.getRoiW()).append(" x ").append(ai.getRoiH()).append('\n');
			sb.append("Threshold:         ").append(ai.getThreshold()).append('\n');
		}
		text.setText(sb.toString());
	}
}
