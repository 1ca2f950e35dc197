/*
 * Starts the watchdog wizard as an 800 by 670 window whose content is a WizardMasterPanel.
 */
package de.pellerio.tine.apps.wdog.wizard;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.tine.apps.common.util.CommonLauncher;

import javax.swing.JFrame;
import javax.swing.ToolTipManager;

@AutoScalable
public class WatchdogWizard extends JFrame {

    private static final long serialVersionUID = 1L;

    public static void main(String[] args) {
	// Keeps tooltips visible for 10000 ms, long enough to read the long settings tooltips.
	ToolTipManager.sharedInstance().setDismissDelay(10000);
	
	CommonLauncher.launch(WatchdogWizard.class, args);
    }

    public WatchdogWizard() {

	setIconImage(IconHelper.createImage("wctrl.png"));

	setSize(800, 670);
	// Passing null centres the window on the screen.
	setLocationRelativeTo(null);

	setContentPane(new WizardMasterPanel());

    }

}
