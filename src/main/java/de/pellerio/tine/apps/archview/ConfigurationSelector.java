/*
 * Swing panel that lists configurations of any type, lets the user pick one and reports picks to
 * registered listeners as "add" or "open" action events. It also reports changes as
 * "selectableObjects" and "selectedObject" property changes. Callers fill the list with
 * setSelectableObjects, which enables it. Buttons, popup items and a double click all take the
 * value highlighted in the list, and only the Add and Open paths raise action events. The New
 * button and the Update popup item build history settings from the engine's current channels and
 * store them on the server under a typed or selected name.
 */
package de.pellerio.tine.apps.archview;

import static de.pellerio.tine.apps.common.util.Utilities.gbc;
import static de.pellerio.tine.apps.common.util.Utilities.stream;
import static java.util.Arrays.asList;

import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.ArchiveViewer;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.HstCfg;
import de.pellerio.tine.histUtils.TArchiver;
import de.pellerio.tine.histUtils.THistory;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The Class ConfigurationSelector.
 *
 * @param <T> the generic type
 */
public class ConfigurationSelector<T> extends JPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Created lazily by getObjectsList, which the constructor calls, so later methods may use it
   * directly.
   */
  private JList<T> list;

  /**
   * Kept so the next call can compare against it and skip rebuilding the model when the contents
   * are unchanged.
   */
  private T[] selectableObjects;

  /**
   * Chosen value, kept apart from the list highlight and changed only through setSelectedObject so
   * that each change fires one property event.
   */
  private T selectedObject;

  private JButton addButton;

  private JButton openButton;

  protected JButton editButton;

  private JPopupMenu popupMenu;

  /**
   * Copy-on-write, so listeners added during dispatch do not disturb the ongoing iteration.
   */
  private List<ActionListener> listeners = new CopyOnWriteArrayList<>();

  private static final String ADD = "add";

  /** The Constant OPEN. */
  public static final String OPEN = "open";

  /** The Constant EDIT. */
  public static final String EDIT = "edit";

  /**
   * Created with the popup on its first showing, so it may still be null when admin rights are
   * toggled.
   */
  private JMenuItem editMI;

  /**
   * Instantiates a new configuration selector.
   */
  public ConfigurationSelector() {
    initialize();
  }

  private void initialize() {
    setLayout(new GridBagLayout());
    // The list spans all three columns and takes every bit of extra space; the buttons sit below
    // it in one row.
    add(new JScrollPane(getObjectsList()), gbc(0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
    add(getOpenButton(), gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 5, 2, 2));
    add(getAddButton(), gbc(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 5, 2, 2));
    add(getEditButton(), gbc(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 5, 2, 2));
  }

  private JList<T> getObjectsList() {
    if (list == null) {
      list = new JList<>(new DefaultListModel<T>());
      list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // A double click changes only the selection and raises no action event.
      list.addMouseListener(MouseClickAdapter.doubleClick(e -> setSelectedObject(list.getSelectedValue())));
      // Selects the row under the pointer on any press, so a right click acts on the row clicked
      // rather than the old highlight.
      list.addMouseListener(MouseClickAdapter.press(e -> list.setSelectedIndex(list.locationToIndex(e.getPoint()))));
      list.addMouseListener(MouseClickAdapter.popup(e -> {
        if (list.getSelectedValue() != null) {
          getPopup().show(list, e.getPoint().x, e.getPoint().y);
        }
      }));
      // Disabled until setSelectableObjects supplies a non-null array.
      list.setEnabled(false);
      list.setToolTipText("Double click to add configuration");
    }
    return list;
  }

  /**
   * Sets the selectable objects.
   *
   * @param objects the new selectable objects
   */
  public void setSelectableObjects(T[] objects) {
    // Arrays.equals is true when both are null, so repeated or null-to-null calls return early and
    // fire nothing.
    if (Arrays.equals(selectableObjects, objects)) {
      return;
    }
    T[] oldValue = selectableObjects;
    selectableObjects = objects;
    DefaultListModel<T> model = (DefaultListModel<T>)list.getModel();
    // Emptying the model clears the list highlight but leaves selectedObject as it was.
    model.removeAllElements();
    stream(selectableObjects).forEach(model::addElement);
    getObjectsList().setEnabled(selectableObjects != null);
    firePropertyChange("selectableObjects", oldValue, selectableObjects);
  }

  /**
   * Gets the selectable objects.
   *
   * @return the selectable objects
   */
  public T[] getSelectableObjects() {
    return selectableObjects;
  }

  /**
   * Sets the selected object.
   *
   * @param file the new selected object
   */
  public void setSelectedObject(T file) {
    // An equal value returns early, which stops the list update below from echoing back into
    // another property event.
    if (Objects.equals(selectedObject, file)) {
      return;
    }
    T oldSelectedConfigurationFile = selectedObject;
    selectedObject = file;
    // Highlights and scrolls to the value; a null value clears the highlight.
    getObjectsList().setSelectedValue(file, true);
    firePropertyChange("selectedObject", oldSelectedConfigurationFile, selectedObject);
  }

  /**
   * Gets the selected object.
   *
   * @return the selected object
   */
  public T getSelectedObject() {
    return selectedObject;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // The New button and Update item are not switched here; setAdminOnlyButtonsEnabled controls
    // them.
    asList(getObjectsList(), getAddButton(), getOpenButton()).forEach(c -> c.setEnabled(enabled));
  }

  private JButton getAddButton() {
    if (addButton == null) {
      addButton = new JButton("Add");
      addButton.setToolTipText("Load Selected Configuration");
      addButton.addActionListener(e -> {
        if (list.getSelectedValue() != null) {
          // Listeners get the ADD command before selectedObject changes, and the property event
          // follows only if the value differs.
          fireActionEvent(new ActionEvent(this, e.getID(), ADD, e.getWhen(), e.getModifiers()));
          setSelectedObject(list.getSelectedValue());
        }
      });
      addButton.setActionCommand(ADD);
    }
    return addButton;
  }

  private JButton getOpenButton() {
    if (openButton == null) {
      openButton = new JButton("Open");
      openButton.setToolTipText("Removes All then Load Selected Configuration");
      openButton.addActionListener(e -> {
        if (list.getSelectedValue() != null) {
          // Same order as Add, with the OPEN command.
          fireActionEvent(new ActionEvent(this, e.getID(), OPEN, e.getWhen(), e.getModifiers()));
          setSelectedObject(list.getSelectedValue());
        }
      });
      openButton.setActionCommand(OPEN);
    }
    return openButton;
  }

  private JButton getEditButton() {
    if (editButton == null) {
      editButton = new JButton("New");
      editButton.setToolTipText("<html>Add current displayed Items as New or Editied Configuration<br>"
          + "<em>(Requires Administrative Privileges)</em></html>");
      editButton.addActionListener(e -> {
        // Uses the shared engine instance, while the Update item instead takes the engine from the
        // enclosing ArchiveViewer.
        ArchiverEngine engine = ArchiverEngine.getInstance();

        ArchiverChannel[] chns = engine.getChannels();
        // With no channels displayed there is nothing to store, so no dialog appears.
        if ((chns == null) || (chns.length == 0)) {
          return;
        }

        HstCfg[] hstCfgs = new HstCfg[chns.length];

        ConnectionParameters prms = null;
        String srv = null;
        for (int i = 0; i < hstCfgs.length; i++) {
          hstCfgs[i] = new HstCfg();
          prms = chns[i].getConnectionParameters();
          hstCfgs[i].setContext(prms.getDeviceContext());
          srv = prms.getDeviceGroup();
          // A device group of "ARCHIVER", in any letter case, is stored as the "HISTORY" server;
          // any other group is kept unchanged.
          if (srv.equalsIgnoreCase("ARCHIVER")) {
            srv = "HISTORY";
          }

          hstCfgs[i].setServer(srv);
          hstCfgs[i].setDevice(prms.getDeviceName());
          hstCfgs[i].setProperty(prms.getDeviceProperty());
          // Channel limits are narrowed to float, and the scale is always 1.0.
          hstCfgs[i].setMax((float)chns[i].getMax());
          hstCfgs[i].setMin((float)chns[i].getMin());
          hstCfgs[i].setUnits(chns[i].getYUnits());
          hstCfgs[i].setScale(1.0f);
          hstCfgs[i].setDescription(chns[i].getDescription());
        }

        // Pre-fills the dialog with the highlighted entry's text, or an empty field if nothing is
        // highlighted.
        String hint = ((list.getSelectedValue() == null) ? "" : list.getSelectedValue().toString());
        String cfgName = JOptionPane.showInputDialog(this, "Please enter the desired configuration name: ", hint);

        boolean needsRemoteReload = true;
        // A null name means the dialog was cancelled, and nothing is stored.
        if (cfgName != null) {
          for (int i = 0; i < list.getModel().getSize(); i++) {
            System.out.println(list.getModel().getElementAt(i));
            // Names match without regard to case. For example, typing "vacuum" matches an entry
            // "Vacuum", asks before overwriting and, if confirmed, saves under "vacuum".
            if (list.getModel().getElementAt(i).toString().equalsIgnoreCase(cfgName)) {
              needsRemoteReload = false;
              int rc = JOptionPane.showConfirmDialog(this,
                  "The configuration " + cfgName + " already exists.\n" + "Do you wish to overwrite it?", "Configuration Name",
                  JOptionPane.YES_NO_OPTION);
              if (rc != JOptionPane.YES_OPTION) {
                return;
              }
              break; // Break out and create or overwrite data ...
            }
          }

          String ctx = engine.getSelector().getSelectedMachineData().getMachine();
          int cc = THistory.setViewerConfiguration(ctx, cfgName, null, hstCfgs);
          // A non-zero result is an error code; TErrorList turns it into the message text.
          if (cc != 0) {
            JOptionPane.showMessageDialog(this, "Could not add or edit configuration: " + TErrorList.toString(cc),
                "Add/Edit configuration", JOptionPane.ERROR_MESSAGE);
            return;
          }

          // Reloads the machine data so the stored configuration is shown.
          engine.getSelector().reloadSelectedMachineData();
          // Only new names trigger TArchiver.updateServer. An IOException there is reported in an
          // error dialog.
          if (needsRemoteReload) {
            try {
              TArchiver.updateServer(ctx);
            } catch (IOException e1) {
              JOptionPane.showMessageDialog(this, "Configuration saved, but the server could not be updated: " + e1.getMessage(),
                  "Add/Edit configuration", JOptionPane.ERROR_MESSAGE);
              return;
            }
          }
        }
      });
      editButton.setActionCommand(EDIT);
    }
    return editButton;
  }

  /**
   * Sets the admin only buttons enabled.
   *
   * @param value the new admin only buttons enabled
   */
  public void setAdminOnlyButtonsEnabled(boolean value) {
    if (editButton != null) {
      editButton.setEnabled(value);
    }
    if (editMI != null) {
      editMI.setEnabled(value);
    }
  }

  private JPopupMenu getPopup() {
    if (popupMenu == null) {
      popupMenu = new JPopupMenu();
      JMenuItem addMI = new JMenuItem("Add");
      addMI.addActionListener(e -> {
        // Same order as the Add button: the ADD event first, then the selection update.
        if (list.getSelectedValue() != null) {
          fireActionEvent(new ActionEvent(this, e.getID(), ADD, e.getWhen(), e.getModifiers()));
          setSelectedObject(list.getSelectedValue());
        }
      });
      addMI.setActionCommand(ADD);
      popupMenu.add(addMI);
      JMenuItem openMI = new JMenuItem("Open");
      openMI.addActionListener(e -> {
        // Same order as the Open button, with the OPEN command.
        if (list.getSelectedValue() != null) {
          fireActionEvent(new ActionEvent(this, e.getID(), OPEN, e.getWhen(), e.getModifiers()));
          setSelectedObject(list.getSelectedValue());
        }
      });
      openMI.setActionCommand(OPEN);
      popupMenu.add(openMI);

      // Overwrites the highlighted configuration in place without asking for a name, and never
      // calls TArchiver.updateServer.
      editMI = new JMenuItem("Update");
      editMI.addActionListener(e -> {
        if (list.getSelectedValue() != null) {
          Container p;
          // Climbs to the root container, which must be an ArchiveViewer; any other root makes the
          // cast below throw ClassCastException.
          for (p = getParent(); p.getParent() != null; p = p.getParent()) {
            ;
          }
          ArchiverEngine engine = ((ArchiveViewer) p).getEngine();

          ArchiverChannel[] chns = engine.getChannels();
          if ((chns == null) || (chns.length == 0)) {
            return;
          }

          HstCfg[] hstCfgs = new HstCfg[chns.length];

          ConnectionParameters prms = null;
          String srv = null;
          for (int i = 0; i < hstCfgs.length; i++) {
            hstCfgs[i] = new HstCfg();
            prms = chns[i].getConnectionParameters();
            hstCfgs[i].setContext(prms.getDeviceContext());
            srv = prms.getDeviceGroup();
            // Same group-to-server mapping as the New button.
            if (srv.equalsIgnoreCase("ARCHIVER")) {
              srv = "HISTORY";
            }

            hstCfgs[i].setServer(srv);
            hstCfgs[i].setDevice(prms.getDeviceName());
            hstCfgs[i].setProperty(prms.getDeviceProperty());
            hstCfgs[i].setMax((float)chns[i].getMax());
            hstCfgs[i].setMin((float)chns[i].getMin());
            hstCfgs[i].setUnits(chns[i].getYUnits());
            hstCfgs[i].setScale(1.0f);
            hstCfgs[i].setDescription(chns[i].getDescription());
          }

          String ctx = engine.getSelector().getSelectedMachineData().getMachine();
          // The highlighted entry's toString is used as the configuration name.
          int cc = THistory.setViewerConfiguration(ctx, list.getSelectedValue().toString(), null, hstCfgs);
          if (cc != 0) {
            JOptionPane.showMessageDialog(this, "Could not update configuration: " + TErrorList.toString(cc),
                "Add/Edit configuration", JOptionPane.ERROR_MESSAGE);
            return;
          }

          engine.getSelector().reloadSelectedMachineData();
        }
      });
      editMI.setActionCommand(EDIT);
      // getPopup runs only after initialize has created editButton, so reading its state here is
      // valid.
      editMI.setEnabled(editButton.isEnabled());
      popupMenu.add(editMI);

    }
    return popupMenu;
  }

  /**
   * Adds the action listener.
   *
   * @param listener the listener
   */
  public void addActionListener(ActionListener listener) {
    listeners.add(listener);
  }

  protected void fireActionEvent(ActionEvent e) {
    // Listeners run in the order they were added, on the calling thread.
    listeners.forEach(l -> l.actionPerformed(e));
  }

}
