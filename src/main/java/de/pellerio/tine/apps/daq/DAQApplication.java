/*
 * Main Swing window of a DAQ viewer whose content panel is created on first use and supplies the
 * service that every getEngine call returns. Its menu bar gets a Navigate menu with one radio item
 * per linac the service offers, and picking an item passes that linac to the service. A
 * property-change listener on "selectedLinac" keeps the title and the checked menu item in step
 * with the service. Closing the window shuts the service down.
 */
package de.pellerio.tine.apps.daq;

import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.util.CommonLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UnsupportedLookAndFeelException;

public class DAQApplication extends AbstractFrame<DAQService> {
  private static final long serialVersionUID = 1L;
  /**
   * Created on first use by getContentPanel; it also owns the service, so nothing here keeps a
   * separate reference to it.
   */
  private DAQPanel daqPanel;
  private JMenu navigateMenu;

  public DAQApplication(final String[] args) {
    super(args, false);
    setSize(1000, 800);
    setTitle(getApplicationName());
    initEngine();
  }

  @Override
  protected JMenuBar getApplicationMenuBar() {
    final JMenuBar bar = super.getApplicationMenuBar();
    // Navigate is added before the help menu so that help stays the rightmost entry.
    bar.add(getNavigateMenu());
    bar.add(helpMenu);
    return bar;
  }

  private JMenu getNavigateMenu() {
    // The menu is built only once, so the linac list is read at first use and later changes to the
    // available linacs do not show up here.
    if (navigateMenu == null) {
      navigateMenu = new JMenu("Navigate");
      String[] linacs = getEngine().getAvailableLinacs();
      String selectedLinac = getEngine().getSelectedLinac();
      // The ButtonGroup keeps the radio items mutually exclusive, so at most one linac appears
      // checked.
      ButtonGroup bg = new ButtonGroup();
      for (int i = 0; i < linacs.length; i++) {
        JRadioButtonMenuItem b = new JRadioButtonMenuItem(linacs[i]);
        b.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) e.getSource();
            // The item text is the linac name itself; the title and check mark are updated by the
            // listener registered in initEngine rather than here.
            getEngine().setSelectedLinac(item.getText());
          }
        });
        if (linacs[i].equals(selectedLinac)) {
          b.setSelected(true);
        }
        bg.add(b);
        navigateMenu.add(b);
      }
    }
    return navigateMenu;
  }

  private void initEngine() {
    // Reacts to any change of the selected linac, not just menu clicks, so the title and check
    // mark follow changes made elsewhere.
    getEngine().addPropertyChangeListener("selectedLinac", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        String selectedLinac = getEngine().getSelectedLinac();
        setTitle(getApplicationName() + " - " + selectedLinac);
        for (int i = 0; i < getNavigateMenu().getItemCount(); i++) {
          String text = getNavigateMenu().getItem(i).getText();
          // Items are matched by text and the loop stops at the first hit; if no item matches, the
          // current check mark is left as it is.
          if (text.equals(selectedLinac)) {
            getNavigateMenu().getItem(i).setSelected(true);
            break;
          }
        }
      }
    });
    // Sets the initial title, because the listener above only reacts to later changes.
    setTitle(getApplicationName() + " - " + getEngine().getSelectedLinac());
    addWindowListener(new WindowAdapter() {
      // windowClosed runs after the frame is disposed, so the service is shut down only once the
      // window is really gone.
      public void windowClosed(WindowEvent e) {
        getEngine().shutDown();
      }
    });
  }

  @Override
  protected DAQPanel getContentPanel() {
    // Every getEngine call goes through here, so the panel, and with it the service, exists as
    // soon as either is first asked for.
    if (daqPanel == null) {
      daqPanel = new DAQPanel(false);
    }
    return daqPanel;
  }

  protected String getApplicationName() {
    return "Tine Studio DOOCS DAQ";
  }

  @Override
  public DAQService getEngine() {
    return getContentPanel().getService();
  }

  @Override
  protected void setGUIBlocked(boolean block) {
    super.setGUIBlocked(block);
    // While the GUI is blocked the content panel is disabled as well as whatever the superclass
    // blocks.
    getContentPanel().setEnabled(!block);
  }

  public static void main(final String[] args) throws UnsupportedLookAndFeelException {
    CommonLauncher.launch(DAQApplication.class, args);
  }
}
