package de.pellerio.mst.common.util.cam;

import de.pellerio.mst.libs.framework.mstapp.util.camInstrumentation.CAMframeControl;

import javax.swing.SwingUtilities;

/**
 * Start of the Console Application Manager (CAM). CAM runs as the manager of the frame controls
 * (isCamManager): its own CAMframeControl opens the RMI registry and JMX connector on
 * CAMMANAGER_PORT (50000), where the managed applications register.
 */
public class JFrame_cam {

	public static void main(String[] args) {
		System.setProperty("isCamManager", "true");
		SwingUtilities.invokeLater(() -> {
			CAMMainForm form = new CAMMainForm();
			new CAMframeControl(form, "CAM");
			// A configuration saved with the mini form showing keeps the main form hidden.
			if (!form.miniForm.isVisible()) {
				form.setVisible(true);
			}
		});
	}
}
