/*
 * Shows a non-modal window holding a watchdog panel for one context and server, with a Close
 * button below it. The Close button and the window frame both end in dispose, and dispose and
 * hiding each call the panel's destroy, so the panel is released however the window is closed.
 */
package de.pellerio.tine.apps.fecrc.wdog;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

@AutoScalable
public class WatchdogDialog extends JDialog {
  private static final long serialVersionUID = 1L;

  private WatchdogPanel watchdogPanel;
  
  public WatchdogDialog(String context, String server, String processName) {
    setTitle("Watchdog: " + context + "/" + server);
    setIconImage(IconHelper.createImage("wdog/wdog_128.png"));
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setSize(800, 610);
    setModal(false);

    JButton closeButton = new JButton("Close");
    closeButton.addActionListener(e -> dispose());

    watchdogPanel = new WatchdogPanel(context, server, processName);

    JPanel content = new JPanel(new GridBagLayout());

    // The panel gets all extra space (weights 1.0) and fills it, while the button keeps its size
    // at the right edge.
    content.add(watchdogPanel, Utilities.gbc(0,0, 1,1, 1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 3));
    content.add(closeButton, Utilities.gbc(0,1, 1,1, 0.0,0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 3, 3, 6, 6));

    
    setContentPane(content);
  }

  @Override
  public void dispose() {
    watchdogPanel.destroy();
    super.dispose();
  }

  @Override
  public void setVisible(boolean b) {
    super.setVisible(b);
    if (!b) {
      watchdogPanel.destroy();
    }
  }
}
