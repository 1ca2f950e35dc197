package de.pellerio.mst.common.util.cam;

import de.pellerio.mst.libs.framework.mstapp.util.camInstrumentation.CAMframeControl;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A Swing application instrumented for CAM, launched by CamJobTest as a managed application.
 */
public class CamManagedTestApp {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("managed");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(300, 150);
			frame.setVisible(true);
			new CAMframeControl(frame);
		});
	}
}
