/*
 * Wraps a TracesTable in a panel with buttons that invert channel visibility, remove the selected
 * channels, remove all channels and, optionally, refresh all. Table events and button clicks are
 * relayed either to the ArchiverEngine or to registered ActionListeners. Removals, drag-and-drop
 * additions and selection changes go straight to the engine. Refresh clicks and changes of the
 * correlation X or Y channel reach listeners as ActionEvents carrying CMD_REFRESH_ALL, CMD_CORR_X
 * or CMD_CORR_Y. The remaining public methods delegate to the table, which is created lazily on
 * first use.
 */
package de.pellerio.tine.apps.archview;

import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A panel showing the {@link TracesTable} with a couple of buttons for easier
 * manipulation of the table.
 */
public class AddedChannelsTableOverview extends JPanel {

  private static final long serialVersionUID = 1L;

  /**
   * These are the action commands seen by listeners added through addActionListener.
   */
  public static final String CMD_REFRESH_ALL = "refreshAll";

  public static final String CMD_CORR_X = "corrX";

  public static final String CMD_CORR_Y = "corrY";

  private ArchiverEngine engine;

  private TracesTable tracesTable;

  private JButton invertSelectionButton;

  private JButton removeButton;

  private JButton removeAllButton;

  private JButton refreshButton;

  /**
   * A copy-on-write list lets listeners be added while an event is being delivered, without
   * disturbing that iteration.
   */
  private List<ActionListener> eventListeners = new CopyOnWriteArrayList<>();

  /**
   * Fixed at construction. When false, the refresh button is not placed and grid column 1 of the
   * button row stays empty.
   */
  private final boolean refreshButtonVisible;

  public AddedChannelsTableOverview(ArchiverEngine engine, boolean refreshButtonVisible) {
    this.engine = engine;
    this.refreshButtonVisible = refreshButtonVisible;
    initialize();
  }

  public void addActionListener(ActionListener listener) {
    eventListeners.add(listener);
  }

  private void fireActionEvent(ActionEvent e) {
    // Listeners are called in registration order on the calling thread.
    eventListeners.forEach(l -> l.actionPerformed(e));
  }

  private void initialize() {
    setLayout(new GridBagLayout());
    // The table spans all four columns of row 0 and takes all extra space. The invert button has
    // the only horizontal weight in row 1, so the other buttons are pushed to the right.
    add(getTracesTable(), Utilities.gbc(0, 0, 4, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 11, 11,
      5, 11));
    add(getInvertSelectionButton(), Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, 5, 11, 11, 5));
    if (refreshButtonVisible) {
      add(getRefreshButton(),
        Utilities.gbc(1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 11, 11, 5));
    }
    add(getRemoveButton(),
      Utilities.gbc(2, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 5, 11, 5));
    add(getRemoveAllButton(),
      Utilities.gbc(3, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 5, 11, 11));
  }

  private JButton getRemoveAllButton() {
    if (removeAllButton == null) {
      removeAllButton = new JButton("Remove All");
      removeAllButton.addActionListener(e -> engine.removeAllChannels());
      removeAllButton.setToolTipText("Remove All Traces");
    }
    return removeAllButton;
  }

  private JButton getRemoveButton() {
    if (removeButton == null) {
      removeButton = new JButton("Remove Selected");
      removeButton.setName("removeButton");
      // Hands the table's current selection to the engine.
      removeButton.addActionListener(e -> engine.removeChannel(getTracesTable().getSelectedChannel()));
      removeButton.setToolTipText("Remove Selected Traces");

    }
    return removeButton;
  }

  private JButton getInvertSelectionButton() {
    if (invertSelectionButton == null) {
      invertSelectionButton = new JButton("Invert Selection");
      invertSelectionButton.addActionListener(e -> {
        // Every channel's visibility is flipped between setSuspended(true) and
        // setSuspended(false). For example, three channels that are visible, hidden and visible
        // become hidden, visible and hidden.
        engine.setSuspended(true);
        Arrays.stream(engine.getChannels()).forEach(c -> c.setVisible(!c.isVisible()));
        engine.setSuspended(false);
      });
      invertSelectionButton.setToolTipText("Select or unselected traces and unselect all selected traces");
    }
    return invertSelectionButton;
  }

  private JButton getRefreshButton() {
    if (refreshButton == null) {
      refreshButton = new JButton("Refresh All");
      // The refresh button does nothing itself. It forwards its own event, whose command is
      // CMD_REFRESH_ALL, to the listeners.
      refreshButton.addActionListener(e -> fireActionEvent(e));
      refreshButton.setToolTipText("Refresh All Channels");
      refreshButton.setActionCommand(CMD_REFRESH_ALL);
    }
    return refreshButton;
  }

  private TracesTable getTracesTable() {
    if (tracesTable == null) {
      tracesTable = new TracesTable();
      // The table's selection is pushed to the engine as an ArchiverChannel array.
      tracesTable.addPropertyChangeListener("selectedChannel",
        PropertyChangeListenerAdapter.<ArchiverChannel[]>p(engine::setSelectedChannel));
      // The event carries only the command; the channel itself is available from getCorrXChannel
      // or getCorrYChannel.
      tracesTable.addPropertyChangeListener("corrXChannel",
        e -> fireActionEvent(new ActionEvent(tracesTable, ActionEvent.ACTION_FIRST, CMD_CORR_X)));
      tracesTable.addPropertyChangeListener("corrYChannel",
        e -> fireActionEvent(new ActionEvent(tracesTable, ActionEvent.ACTION_FIRST, CMD_CORR_Y)));
      // Dropped data is added on the engine's executor rather than in the listener.
      tracesTable.addDnDListener(
        e -> engine.getExecutorService().execute(() -> engine.addChannel(e.getReceivedData())));

      tracesTable.addActionListener(e -> {
        // The table's own "remove all" and "remove" commands do the same as the two remove
        // buttons, and any other command is ignored.
        if ("remove all".equals(e.getActionCommand())) {
          engine.removeAllChannels();
        } else if ("remove".equals(e.getActionCommand())) {
          engine.removeChannel(tracesTable.getSelectedChannel());
        }

      });
      tracesTable.setMinimumSize(new Dimension(1, 30));
    }
    return tracesTable;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Switches the table and the three buttons other than invert selection. getRefreshButton
    // creates the refresh button here even when it was not added to the panel, and
    // super.setEnabled is not called.
    Arrays.asList(getTracesTable(), getRemoveAllButton(), getRemoveButton(), getRefreshButton())
      .forEach(c -> c.setEnabled(enabled));
  }

  public void setCorrelation(final boolean correlation) {
    getTracesTable().setCorrelation(correlation);
  }

  public void updateValueTimestamp(long timestamp) {
    getTracesTable().updateValueTimestamp(timestamp);
  }

  public void updateValueSystemStamp(long systemstamp) {
    getTracesTable().updateSystemStamp(systemstamp);
  }

  public void setExtraDigits(final boolean extraDigits) {
    getTracesTable().setExtraDigits(extraDigits);
  }

  public void setLiveMode(boolean live) {
    getTracesTable().setLiveMode(live);
  }

  public void addChannel(final ArchiverChannel channel) {
    getTracesTable().addChannel(channel);
  }

  public void removeChannel(ArchiverChannel channel) {
    getTracesTable().removeChannel(channel);
  }

  public TrendChannel getCorrXChannel() {
    return getTracesTable().getCorrXChannel();
  }

  public TrendChannel getCorrYChannel() {
    return getTracesTable().getCorrYChannel();
  }

  public void setCorrXChannel(TrendChannel c) {
    getTracesTable().setCorrXChannel(c);
  }

  public void setCorrYChannel(TrendChannel c) {
    getTracesTable().setCorrYChannel(c);
  }

  public void setSelectedChannel(ArchiverChannel[] channels) {
    getTracesTable().setSelectedChannel(channels);
  }

}
