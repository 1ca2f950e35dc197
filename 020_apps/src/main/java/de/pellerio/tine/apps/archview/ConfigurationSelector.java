package de.pellerio.tine.apps.archview;

import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Instances of this class provide controls of selecting a configuration among
 * provided list of {@code ConfigurationFile}s.
 *
 * @param <T> the generic type for objects to select
 * @see ConfigurationFile
 */
public class ConfigurationSelector<T> extends JPanel {

  /**
   * The Constant serialVersionUID.
   */
  private static final long serialVersionUID = 1L;

  /** The objects list. */
  private JList<T> list;

  /** The selectable objects. */
  private T[] selectableObjects;

  /** The selected object. */
  private T selectedObject;

  /** The add button. */
  private JButton addButton;

  /** The open button. */
  private JButton openButton;

  /** The popup menu. */
  private JPopupMenu popupMenu;

  /** The listeners. */
  private List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();

  /** The add. */
  public static final String ADD = "add";

  /** The open. */
  public static final String OPEN = "open";

  /**
   * Instantiates a new archiver configuration selector.
   */
  public ConfigurationSelector() {
    super();
    initialize();
  }

  /**
   * Initialize.
   */
  private void initialize() {
    setLayout(new GridBagLayout());
    add(new JScrollPane(getObjectsList()),
        Utilities.gbc(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));
    add(getOpenButton(),
        Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5));
    add(getAddButton(), Utilities.gbc(1, 1, 1, 1, 0, 0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, 5));
  }

  /**
   * Creates list of selectable objects.
   *
   * @see #setSelectableObjects(Object[])
   * @return the objects list
   */
  private JList<T> getObjectsList() {

    if (list == null) {
      // Must be a DefaultListModel, because setSelectableObjects casts the model to that type.
      list = new JList<T>(new DefaultListModel<T>());
      list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // A double click commits the highlighted item as the selected object. It fires only the
      // "selectedObject" property change, not an ADD or OPEN action.
      list.addMouseListener(MouseClickAdapter
          .doubleClick(e -> setSelectedObject(list.getSelectedValue())));
      // A press selects the row under the pointer, so the popup opened by a right click acts on
      // the clicked row.
      list.addMouseListener(MouseClickAdapter
          .press(e -> list.setSelectedIndex(list.locationToIndex(e.getPoint()))));

      list.addMouseListener(MouseClickAdapter.popup(e -> {
        if (list.getSelectedValue() != null) {
          getPopup().show(list, e.getPoint().x, e.getPoint().y);
        }
      }));
      // The list stays disabled until a non-null array is supplied.
      list.setEnabled(false);
      list.setToolTipText("Double click to add configuration");
    }

    return list;
  }

  /**
   * Sets the selectable objects. Property change event is fired if new
   * objects are different from previously set.
   *
   * @param objects new selectable objects
   */
  public void setSelectableObjects(T[] objects) {

    // The comparison is element by element, so a new array with the same contents (or null after
    // null) changes nothing and fires nothing.
    if (Arrays.equals(this.selectableObjects, objects)) {
      return;
    }

    T[] oldValue = this.selectableObjects;
    this.selectableObjects = objects;

    @SuppressWarnings("unchecked")
    DefaultListModel<T> model = ((DefaultListModel<T>) list.getModel());
    model.removeAllElements();
    Utilities.stream(this.selectableObjects).forEach(model::addElement);
    getObjectsList().setEnabled(selectableObjects != null);

    firePropertyChange("selectableObjects", oldValue, selectableObjects);
  }

  /**
   * Returns the selectable objects.
   *
   * @return the selectable objects
   */
  public T[] getSelectableObjects() {
    return this.selectableObjects;
  }

  /**
   * Sets the selected object to {@code file}. Property change event is fired if
   * new value is different from previous.
   *
   * @param file the new selected object
   */
  public void setSelectedObject(T file) {

    if (Objects.equals(this.selectedObject, file)) {
      return;
    }

    T oldSelectedConfigurationFile = this.selectedObject;
    this.selectedObject = file;
    // Scrolls to the value. A null or unlisted value clears the list's selection.
    this.getObjectsList().setSelectedValue(file, true);

    this.firePropertyChange("selectedObject", oldSelectedConfigurationFile,
        this.selectedObject);
  }

  /**
   * Returns the selected object.
   *
   * @return the selected object
   */
  public T getSelectedObject() {
    return this.selectedObject;
  }

  /**
   * Allows to change enabling status of panel controls.
   *
   * @param enabled a {@code boolean} indicating whether panel controls can be enabled or not.
   */
  @Override
  public void setEnabled(final boolean enabled) {
    super.setEnabled(enabled);

    Arrays.asList(getObjectsList(), getAddButton(), getOpenButton())
        .forEach(c -> c.setEnabled(enabled));
  }

  /**
   * Returns the add configuration button which fires an action event
   * "ADD" with this panel as source.
   *
   * @return the adds the button
   */
  private JButton getAddButton() {
    if (addButton == null) {
      addButton = new JButton("Add");
      addButton.setToolTipText("Load Selected Configuration");
      addButton.addActionListener(e -> {
        if (list.getSelectedValue() != null) {
          // The action fires before selectedObject is updated, so listeners calling
          // getSelectedObject still see the previous choice. The event's source is this panel, not
          // the button.
          fireActionEvent(
              new ActionEvent(this, e.getID(), ADD, e.getWhen(), e.getModifiers()));
          // Repeating ADD on the item already selected fires the action again but no property
          // change.
          setSelectedObject(list.getSelectedValue());
        }
      });
      addButton.setActionCommand(ADD);
    }
    return addButton;
  }

  /**
   * Returns the open configuration button which fires an action event
   * "OPEN" with this panel as source.
   *
   * @return the open button
   */
  private JButton getOpenButton() {
    if (openButton == null) {
      openButton = new JButton("Open");
      openButton.setToolTipText("Removes All then Load Selected Configuration");
      openButton.addActionListener(e -> {
        // Same order as ADD: listeners get OPEN before selectedObject changes.
        if (list.getSelectedValue() != null) {
          fireActionEvent(
              new ActionEvent(this, e.getID(), OPEN, e.getWhen(), e.getModifiers()));
          setSelectedObject(list.getSelectedValue());
        }
      });
      openButton.setActionCommand(OPEN);
    }
    return openButton;
  }

  /**
   * Returns the popup menu with commands considered in parent panel as add and
   * open actions.
   *
   * @return the popup
   */
  private JPopupMenu getPopup() {
    if (popupMenu == null) {
      popupMenu = new JPopupMenu();

      JMenuItem addMI = new JMenuItem("Add");
      // Repeats the Add button's behavior, so the popup and the buttons send the same commands.
      addMI.addActionListener(e -> {
        if (list.getSelectedValue() != null) {
          fireActionEvent(
              new ActionEvent(this, e.getID(), ADD, e.getWhen(), e.getModifiers()));
          setSelectedObject(list.getSelectedValue());
        }
      });
      addMI.setActionCommand(ADD);
      popupMenu.add(addMI);

      JMenuItem openMI = new JMenuItem("Open");
      // Repeats the Open button's behavior with the same order of action event and selection
      // update.
      openMI.addActionListener(e -> {
        if (list.getSelectedValue() != null) {
          fireActionEvent(
              new ActionEvent(this, e.getID(), OPEN, e.getWhen(), e.getModifiers()));
          setSelectedObject(list.getSelectedValue());
        }
      });
      openMI.setActionCommand(OPEN);
      popupMenu.add(openMI);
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

  /**
   * Fires action event.
   *
   * @param e the e
   */
  protected void fireActionEvent(final ActionEvent e) {
    // The copy-on-write list lets a listener register another listener during dispatch without
    // breaking this loop.
    listeners.forEach(l -> l.actionPerformed(e));
  }
}
