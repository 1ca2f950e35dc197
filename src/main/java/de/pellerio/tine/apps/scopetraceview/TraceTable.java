/*
 * Shows trace channels as a Swing table and keeps one selected channel, which it reports through a
 * "selectedChannel" property change. The inner TableModel holds the channel list and listens to
 * each channel's property changes so rows refresh on the Swing event thread. Renderers read the
 * model's list and the panel's flags to shade error rows, build labels and tooltips, and show
 * display modes. A right-click menu sends REMOVE and REMOVE_ALL action events to registered
 * listeners. Toggling displayAmplitude inserts or drops an Amplitude column, which rebuilds the
 * columns and reapplies their fixed widths.
 */
package de.pellerio.tine.apps.scopetraceview;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.tools.AcopUtilities;
import de.pellerio.tine.apps.common.ColorTableCellRenderer;
import de.pellerio.tine.apps.common.NonPaintComboBox;
import de.pellerio.tine.apps.common.TooltipTableCellRenderer;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.TooltipDialog;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class TraceTable extends JPanel {
  private static final long serialVersionUID = 1L;
  private JTable table;
  private JScrollPane scroll;
  private TableModel model;
  private TraceChannel selectedChannel;

  /**
   * ComboBox look and feel UI class
   */
  private static class StyledComboBoxUI extends MetalComboBoxUI {

    @Override
    protected ComboPopup createPopup() {
      BasicComboPopup popup = new BasicComboPopup(comboBox) {
        private static final long serialVersionUID = 1L;

        @Override
        protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
          // shift the popup to the left and give it a fixed width
          return super.computePopupBounds(px - 100, py, 120, ph);
        }
      };
      popup.getAccessibleContext().setAccessibleParent(comboBox);
      return popup;
    }

  }

  /**
   * Row shading works by looking up the row's channel in model.channels, so the row index must be
   * a model index; the table has no sorter, so view rows and model rows match.
   */
  private class StringTableCellRenderer extends TooltipTableCellRenderer {
    private static final long serialVersionUID = 1L;

    private final Color ERROR_COLOR = new Color(255, 224, 224);

    @Override
    public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      JLabel l = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      TraceChannel c = model.channels.get(row);
      Color background = extractBackground(c);
      // The selected channel keeps the table's selection background unless it is in error, so an
      // error row stays pink even when selected.
      if (c == selectedChannel) {
        if (background != Color.WHITE) {
          l.setBackground(background);
        }
      } else {
        l.setBackground(background);
      }
      // tool tip
      if (c.getStatus().getStatus() == ChannelStatus.Status.Error) {
        l.setToolTipText("<html>" + (String) value + "<br>" + c.getStatus().getMessage() + "</html>");
      }
      return l;
    }

    /**
     * A channel counts as failed if either its data state type is "Error" or its channel status is
     * Error.
     */
    private Color extractBackground(TraceChannel c) {
      if (c.getDataState().type.equals("Error")) {
        return ERROR_COLOR;
      }
      if (c.getStatus().getStatus() == ChannelStatus.Status.Error) {
        return ERROR_COLOR;
      }
      return Color.WHITE;
    }

  }

  private class TableModel extends AbstractTableModel implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;
    private List<TraceChannel> channels = new ArrayList<>();

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // Channel events may arrive on any thread, so every table refresh is moved onto the Swing
      // event thread.
      SwingUtilities.invokeLater(() -> {
        String propertyName = evt.getPropertyName();
        if ("visible".equals(propertyName)) {
          fireTableDataChanged();
        } else if ("event".equals(propertyName)) {
          fireTableDataChanged();
        } else if ("dataState".equals(propertyName)) {
          fireTableDataChanged();
          repaint();
        } else if ("status".equals(propertyName)) {
          ChannelStatus status = (ChannelStatus) evt.getNewValue();
          ChannelStatus oldStatus = (ChannelStatus) evt.getOldValue();
          // A status refresh only happens when the status enum changes or either side is null, so
          // a new message with the same status does not redraw the table.
          if ((oldStatus == null) || (status == null) || (oldStatus.getStatus() != status.getStatus())) {
            fireTableDataChanged();
          }
        } else if ("amplitudeData".equals(propertyName)) {
          fireTableDataChanged();
        }
      });
    }

    /**
     * Duplicates are ignored, and preview channels are then moved to the end in order: event
     * previews first, then history previews, each group keeping its relative order. Example: [A,
     * E1, H1] plus B becomes [A, E1, H1, B], then [A, H1, B, E1], then [A, B, E1, H1]. A channel
     * that is both kinds counts as an event preview.
     */
    public void addChannel(TraceChannel c) {
      if (channels.contains(c)) {
        return;
      }
      channels.add(c);
      c.addPropertyChangeListener(this);
      List<TraceChannel> eventPreviewChannels = new ArrayList<>();
      List<TraceChannel> historyPreviewChannels = new ArrayList<>();
      for (TraceChannel tc : channels) {
        if (tc.isEventPreviewChannel()) {
          eventPreviewChannels.add(tc);
        } else if (tc.isHistoryPreviewChannel()) {
          historyPreviewChannels.add(tc);
        }
      }

      for (TraceChannel ch : eventPreviewChannels) {
        channels.remove(ch);
        channels.add(ch);
      }
      for (TraceChannel ch : historyPreviewChannels) {
        channels.remove(ch);
        channels.add(ch);
      }

      fireTableDataChanged();
    }

    public void removeChannel(TraceChannel c) {
      channels.remove(c);
      // The listener is detached so a removed channel no longer triggers refreshes.
      c.removePropertyChangeListener(this);
      fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
      // Columns are visible, color, trace, optional amplitude, chart and display mode; the
      // amplitude column shifts chart and mode one index to the right.
      return displayAmplitude ? 6 : 5;
    }

    @Override
    public int getRowCount() {
      return channels.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Guards against rows requested after a channel was removed but before the table processed
      // the change event.
      if (rowIndex >= channels.size()) {
        return null;
      }
      TraceChannel c = channels.get(rowIndex);
      switch (columnIndex) {
      case 0:
        return c.isVisible();
      case 1:
        return c.getColor();
      case 2:
        return c;
      case 3:
        return displayAmplitude ? AcopUtilities.formatValue(c.getAmplitudeData(), false) + " " + c.getYUnits() : c.getChart().getShortName();
      case 4:
        return displayAmplitude ? c.getChart().getShortName() : c.getPreferredDisplayMode();
      case 5:
        return c.getPreferredDisplayMode();
      }
      return null;

    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      switch (columnIndex) {
      case 0:
        return Boolean.class;
      case 1:
        return Color.class;
      case 2:
        return TraceChannel.class;
      case 3:
        return String.class;
      case 4:
        return displayAmplitude ? String.class : AcopDisplayMode.class;
      case 5:
        return AcopDisplayMode.class;
      }
      return super.getColumnClass(columnIndex);
    }

    @Override
    public String getColumnName(int column) {
      switch (column) {
      case 0:
        return "";
      case 1:
        return "";
      case 2:
        return "Trace";
      case 3:
        return displayAmplitude ? "Amplitude" : "Chart";
      case 4:
        return displayAmplitude ? "Chart" : "";
      case 5:
        return "";
      }
      return "";
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Only the visibility checkbox and the display-mode column (index 4 or 5, depending on
      // displayAmplitude) can be edited.
      return (columnIndex == 0) || (displayAmplitude && columnIndex == 5) || (!displayAmplitude && columnIndex == 4);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      if (columnIndex == 0) {
        Boolean visible = (Boolean) value;
        // A null value from an editor leaves the channel unchanged.
        if (visible == null) {
          return;
        }
        channels.get(rowIndex).setVisible(visible);
      } else if (columnIndex == 4 || columnIndex == 5) {
        AcopDisplayMode mode = (AcopDisplayMode) value;
        if (value == null) {
          return;
        }
        channels.get(rowIndex).setPreferredDisplayMode(mode);
      }
      super.setValueAt(value, rowIndex, columnIndex);
    }
  }

  private class ChannelRenderer extends StringTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      TraceChannel channel = (TraceChannel) value;
      // The label reads like "name [mode]", using the short or full name according to
      // displayShortNames.
      String text = (displayShortNames ? channel.getShortName() : channel.getName()) + " [" + channel.getChannelMode() + "]";
      JLabel l = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
      // tool tip
      String s = channel.getDetailedDescription();
      // An HTML description gets a pin hint inserted right after its "<html>" prefix, which is 6
      // characters long; a non-HTML description is used unchanged.
      if ((s != null) && (s.startsWith("<html>"))) {
        StringBuilder sb = new StringBuilder(s.length() + 50);
        sb.append("<html><i>(CTRL + right mouse click to pin)</i><br>");
        sb.append(s.substring(6));
        s = sb.toString();
      }
      // An error status replaces the description tooltip with the label text plus the status
      // message.
      if (channel.getStatus().getStatus() == ChannelStatus.Status.Error) {
        l.setToolTipText(text + " " + channel.getStatus().getMessage());
      } else {
        l.setToolTipText(s);
      }
      return l;
    }

  }

  /**
   * used for Display Mode renderer
   */
  private class DisplayModeRenderer extends NonPaintComboBox<AcopDisplayMode> implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * The same combo instance serves every row; only its tooltip is set from the cell's mode name.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      if (value instanceof AcopDisplayMode) {
        setToolTipText(((AcopDisplayMode) value).name());
      }
      return this;
    }
  }

  private boolean displayShortNames = true;
  private boolean displayAmplitude = false;
  private JPopupMenu popup;
  public static final String REMOVE = "remove";
  public static final String REMOVE_ALL = "remove all";

  /**
   * A copy-on-write list lets listeners be added while an action event is being dispatched.
   */
  private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();

  public TraceTable() {
    super();
    initialize();
  }

  private void initialize() {
    setLayout(new java.awt.BorderLayout());
    // popup menu
    getPopup();
    // table
    model = new TableModel();
    table = new JTable(model);
    initColumnWidths();
    table.setColumnSelectionAllowed(false);
    table.setDefaultRenderer(Color.class, new ColorTableCellRenderer());
    table.getTableHeader().setReorderingAllowed(false);
    table.setDefaultRenderer(String.class, new StringTableCellRenderer());

    // Status and Annotation are left out of the editor's choices, so a user cannot pick them from
    // the table.
    final AcopDisplayMode[] values = Arrays.stream(AcopDisplayMode.values())
        .filter(adm -> adm != AcopDisplayMode.Status)
        .filter(adm -> adm != AcopDisplayMode.Annotation)
        .toArray(AcopDisplayMode[]::new);
    JComboBox<AcopDisplayMode> combo = new JComboBox<>(values);
    combo.setUI(new StyledComboBoxUI());
    table.setDefaultEditor(AcopDisplayMode.class, new DefaultCellEditor(combo));
    table.setDefaultRenderer(AcopDisplayMode.class, new DisplayModeRenderer());

    table.setDefaultRenderer(TraceChannel.class, new ChannelRenderer());
    table.setForeground(getForeground());
    table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The right-click menu only opens while a channel is selected. With CTRL held, it instead
    // shows the detailed description of the row under the mouse, which may differ from the
    // selected row.
    table.addMouseListener(MouseClickAdapter.popup(e -> Optional.ofNullable(getSelectedChannel()).ifPresent(ch -> {
      if (e.isControlDown()) {
        // display details of channel
        int row = table.rowAtPoint(e.getPoint());
        if ((row >= 0) && (row < model.channels.size())) {
          TraceChannel c = model.channels.get(row);
          TooltipDialog d = new TooltipDialog(c.getDetailedDescription());
          d.setLocationRelativeTo(null);
          d.setLocation(e.getLocationOnScreen());
          d.setVisible(true);
        }
      } else {
        getPopup().show(table, e.getPoint().x, e.getPoint().y);
      }
    })));
    table.addMouseListener(MouseClickAdapter.lpress(e -> {
      table.repaint();
      int row = table.rowAtPoint(e.getPoint());
      if ((row > -1) && (model.channels.size() > row)) {
        TraceChannel c = model.channels.get(row);
        // detect click on selected channel - in this case deselect it
        setSelectedChannel(getSelectedChannel() == c ? null : c);
      } else {
        setSelectedChannel(null);
      }
    }));

    scroll = new JScrollPane(table);
    // Clicks on the scroll pane outside the table rows clear the selection.
    scroll.addMouseListener(MouseClickAdapter.click(e -> {
      table.getSelectionModel().clearSelection();
      setSelectedChannel(null);
    }));
    // main presentation
    add(scroll, BorderLayout.CENTER);
  }

  private JPopupMenu getPopup() {
    if (popup == null) {
      popup = new JPopupMenu();
      JMenuItem removeItem = new JMenuItem("Remove Selected");
      removeItem.setActionCommand(REMOVE);
      removeItem.addActionListener(e -> fireActionEvent(e));
      JMenuItem removeAllItem = new JMenuItem("Remove All");
      removeAllItem.setActionCommand(REMOVE_ALL);
      removeAllItem.addActionListener(e -> fireActionEvent(e));

      popup.add(removeItem);
      popup.add(removeAllItem);
    }
    return popup;
  }

  public TraceChannel getSelectedChannel() {
    return selectedChannel;
  }

  public void setSelectedChannel(TraceChannel channel) {
    // Channels not in the table are ignored, so selectedChannel is always null or a listed
    // channel.
    if ((channel != null) && !model.channels.contains(channel)) {
      return;
    }
    TraceChannel oldValue = selectedChannel;
    selectedChannel = channel;
    int index = model.channels.indexOf(selectedChannel);
    if (index > -1) {
      // Only the anchor and lead are moved, not a full selection interval; row highlighting comes
      // from the renderers comparing against selectedChannel.
      table.getSelectionModel().setAnchorSelectionIndex(index);
      table.getSelectionModel().setLeadSelectionIndex(index);
    } else {
      table.clearSelection();
    }
    firePropertyChange("selectedChannel", oldValue, selectedChannel);
  }

  public void addActionListener(ActionListener listener) {
    listeners.add(listener);
  }

  private void fireActionEvent(ActionEvent e) {
    listeners.forEach(l -> l.actionPerformed(e));
  }

  /**
   * Visibility gets 17 pixels and color 20; the trace column stays free to take the remaining
   * width. Without amplitude, chart (index 3) gets 50 and mode (index 4) gets 20; with amplitude,
   * index 3 gets 80, chart moves to 4 with 50, and mode moves to 5 with 20.
   */
  private void initColumnWidths() {
    Utilities.setFixedSize(table.getColumnModel(), 0, 17, false);
    Utilities.setFixedSize(table.getColumnModel(), 1, 20, false);
    int index = 3;
    if (displayAmplitude) {
      Utilities.setFixedSize(table.getColumnModel(), 3, 80, false);
      index++;
    }
    Utilities.setFixedSize(table.getColumnModel(), index, 50, false);
    Utilities.setFixedSize(table.getColumnModel(), ++index, 20, false);
  }

  public void addChannel(TraceChannel channel) {
    model.addChannel(channel);
    // The first channel added to an empty table is selected automatically.
    if (model.channels.size() == 1) {
      // select first channel automatically
      setSelectedChannel(channel);
    }
  }

  public void removeChannel(TraceChannel channel) {
    model.removeChannel(channel);
    // Clearing the selection after removal keeps selectedChannel pointing only at listed channels.
    if (selectedChannel == channel) {
      setSelectedChannel(null);
    }
  }

  public void setDisplayShortNames(boolean shortNames) {
    if (displayShortNames == shortNames) {
      return;
    }
    displayShortNames = shortNames;
    firePropertyChange("displayShortNames", !displayShortNames, displayShortNames);
    // Only a repaint is needed, because ChannelRenderer reads displayShortNames each time it
    // draws.
    table.repaint();
  }

  public boolean isDisplayShortNames() {
    return displayShortNames;
  }

  public void setDisplayAmplitude(boolean displayAmplitude) {
    if (this.displayAmplitude == displayAmplitude) {
      return;
    }
    this.displayAmplitude = displayAmplitude;
    firePropertyChange("displayAmplitude", !displayAmplitude, displayAmplitude);
    // The structure change rebuilds the column model and drops the old fixed widths, so
    // initColumnWidths must run after it.
    model.fireTableStructureChanged();
    initColumnWidths();
  }

  public boolean isDisplayAmplitude() {
    return displayAmplitude;
  }

}
