/*
 * Starts a Swing application from launch arguments. It turns off Java2D's Direct3D pipeline and
 * runs JarSignerHardLinker.go(), only printing anything that throws. Then, on the event dispatch
 * thread, it sets the look and feel, launches the app class through Launcher, and enlarges the
 * result where the OS name contains MAC.
 */
package de.pellerio.tine.apps.common.util;

import com.cosylab.gui.laf.CosyLookAndFeel;
import com.cosylab.gui.laf.CosyUtils;

import de.pellerio.acop.launcher.Launcher;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class CommonLauncher {
	public final static String LOOK_AND_FEEL = "lookAndFeel"; //$NON-NLS-1$
	public final static String DEFAULT = "default"; //$NON-NLS-1$
	public final static String OS = "os"; //$NON-NLS-1$
	public final static String EXIT_ON_CLOSE = "exitOnClose"; //$NON-NLS-1$

	public static void launch(final Class<?> app, final String[] args) {
		System.setProperty("sun.java2d.d3d", "false");
		try {
			JarSignerHardLinker.go();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = de.pellerio.acop.launcher.Utilities.argsToParameters(args);
				String laf = params.get(LOOK_AND_FEEL);

				String os = System.getProperty("os.name");
				boolean mac = os.toUpperCase().contains("MAC");
				// "default" keeps Swing's current look and feel and "os" selects the platform one;
				// any other value, or none, picks CosyLookAndFeel except on Mac. A failure to set
				// either look and feel is ignored.
				if (!DEFAULT.equals(laf)) {
					if (OS.equals(laf)) {
						try {
							CosyUtils.setMenuOpacity(220);
							UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
						} catch (Exception e) {
						}
					} else {
						if (!os.toUpperCase().contains("MAC")) {
							try {
								CosyUtils.setMenuOpacity(235);
								UIManager.setLookAndFeel(new CosyLookAndFeel());
							} catch (Exception e) {
							}
						}
					}
				}

				String s = params.get(EXIT_ON_CLOSE);
				// The application exits on close unless the parameter is given and is not "true"
				// in any case.
				boolean exitOnClose = true;
				if (s != null) {
					exitOnClose = Boolean.parseBoolean(s);
				}
				Component c = (Component) Launcher.launch(app, args, exitOnClose);
				// Grows the window by 15% each way, truncated: 800x600 becomes 920x690.
				if (mac) {
					Dimension dim = c.getSize();
					c.setSize((int) (dim.width * 1.15), (int) (dim.height * 1.15));
				}
			}
		});
	}

}
