/*
 * Shows the alarms of one or more AlarmData sources in a single-selection Swing table, with each
 * row coloured by the alarm descriptor whose severity range holds it. The inner TableModel
 * registers itself as a listener on every source. When alarms are dispatched it rebuilds a
 * filtered, sorted row list on the event dispatch thread, unless it is suspended; while suspended,
 * a changed source only draws a blue border around the table. The renderers map each view row back
 * to its model alarm for colours and tooltips. Double-click and the popup menu pass commands to
 * registered ActionListeners as ActionEvents carrying the CMD_ strings.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.util.ListenerList;

import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.TooltipTableCellRenderer;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * Class contains table representation of the current alarms.
 */
public class AlarmDetailsTable extends JPanel {
  /** Generated UID. */
  private static final long serialVersionUID = 1L;

  /**
   * Class provides protected access to the base table model
   */
  private class TableModel extends AbstractTableModel implements AlarmDataListener {
    /**
     * Puts the newest alarm first, then higher severity, then system names in descending order.
     * For example, two alarms with the same time and severities 3 and 5 give 5-3=2 when the
     * severity-3 alarm is o1, so the severity-5 alarm comes first. This sets the model row order;
     * the row sorter may still reorder the view.
     */
    private transient Comparator<Alarm> comparator = (o1, o2)-> {
      int i = o2.getTime().compareTo(o1.getTime());   
      if (i != 0){
        return i;    
      }
      
      i = o2.getSeverity() - o1.getSeverity();
      
      if (i != 0){
        return i;    
      }
      
      return o2.getSystem().compareTo(o1.getSystem());
    };
    
    
    /** Generated UID. */
    private static final long serialVersionUID = 1L;
    /**
     * Sources the model listens to; setData moves the listener registration whenever this array is
     * replaced.
     */
    private AlarmData[] data;
    
    /**
     * Rows after filtering and sorting; a model row index is a position in this list.
     */
    private final List<Alarm> showableData = new ArrayList<>();
    
    private boolean extendedView = false;
    private boolean suspended = false;
    /**
     * Minimum severity, inclusive; alarms below it are dropped in filterData.
     */
    private int severityFilter = 0;
    /**
     * Null or empty means every alarm passes; otherwise an alarm must pass all of them.
     */
    private Filter[]filters = null;

    /**
     * Empties the rows and unregisters from the old sources before registering with the new ones,
     * so old sources no longer trigger rebuilds. It fires no table event itself; setAlarmData
     * calls refreshData right after.
     */
    public void setData(AlarmData[] data) {
      showableData.clear();
      Utilities.stream(this.data).forEach(d->d.removeAlarmDataListener(this));
      this.data = data;
      Utilities.stream(this.data).forEach(d->d.addAlarmDataListener(this));
    }
    
    /**
     * Extended view inserts "CAS Code" at index 4 and shifts the later columns up by one. The
     * outer collapsed flag renames the time column. Indices outside the range fall back to
     * AbstractTableModel's spreadsheet-style letter names.
     */
    @Override
    public String getColumnName(int columnIndex) {
      if (extendedView) {
        switch(columnIndex){
        case 0 : return "System";
        case 1 : return "Device Name";
        case 2 : return "Message";
        case 3 : return "Sev";
        case 4 : return "CAS Code";
        case 5 : return "Alarm Descriptor";
        case 6 : return collapsed ? "Alarm Start Time" : "Alarm Time";
        case 7 : return "Duration";
        default:break;            
        }
      } else {
        switch(columnIndex){
        case 0 : return "System";
        case 1 : return "Device Name";
        case 2 : return "Message";
        case 3 : return "Sev";
        case 4 : return "Alarm Descriptor";
        case 5 : return collapsed ? "Alarm Start Time" : "Alarm Time";
        case 6 : return "Duration";
        default:break;            
        }
      }
      return super.getColumnName(columnIndex);
    }
    
    /**
     * These classes pick the renderer: Date columns get DateRenderer, String and Integer get
     * Renderer. Duration has no renderer of its own, so JTable walks up to the Object renderer,
     * which is also Renderer.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
      if (extendedView) {
        
        switch (columnIndex){
        case 0 : return String.class;
        case 1 : return String.class;
        case 2 : return String.class;
        case 3 : return Integer.class;
        case 4 : return Integer.class;
        case 5 : return String.class;
        case 6 : return Date.class;
        case 7 : return Duration.class;
        default: break;
        }
      } else {
        
        switch (columnIndex){
        case 0 : return String.class;
        case 1 : return String.class;
        case 2 : return String.class;
        case 3 : return Integer.class;
        case 4 : return String.class;
        case 5 : return Date.class;
        case 6 : return Duration.class;
        default: break;
        }
      }
      return super.getColumnClass(columnIndex);
    }
    
    /**
     * Must match the switch cases in getColumnName, getColumnClass and getValueAt: 8 columns in
     * extended view, 7 otherwise.
     */
    @Override
    public int getColumnCount() {
      return extendedView ? 8 : 7;
    }
    
    @Override
    public int getRowCount() {
      return showableData.size();
    }
    
    /**
     * Uses the same column layout as getColumnName. The message column falls back to the error
     * when the alarm has no text, and a new Duration wrapper is built on each call.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      Alarm a = getAlarm(rowIndex);
      if (a == null) {
        return null;
      }

      if (extendedView) {
       
        switch (columnIndex) {
          case 0:
            return a.getSystem();
          case 1:
            return a.getDevice();
          case 2:
            return a.getText() != null ? a.getText() : a.getError();
          case 3:
            return a.getSeverity();
          case 4:
            return a.getCasCode();
          case 5:
            return a.getAlarmDescriptor();
          case 6:
            return collapsed ? a.getStartTime(): a.getTime();
          case 7:
            return new Duration(a.getDuration());
          default:
            break;
        }
      } else {

        switch (columnIndex) {
          case 0:
            return a.getSystem();
          case 1:
            return a.getDevice();
          case 2:
            return a.getText() != null ? a.getText() : a.getError();
          case 3:
            return a.getSeverity();
          case 4:
            return a.getAlarmDescriptor();
          case 5:
            return collapsed ? a.getStartTime(): a.getTime();
          case 6:
            return new Duration(a.getDuration());
          default:
            break;
        }
      }
      return null;
    }
    
    /**
     * Returns null for indices at or past the end of the list, so a view that briefly lags behind
     * a shrunken list reads empty cells.
     */
    private Alarm getAlarm(int rowIndex){
      if (showableData.size() <= rowIndex){
        return null;
      }
      return showableData.get(rowIndex);
    }

    /**
     * Sources may notify off the event thread, so the rebuild and table event are deferred with
     * invokeLater. While suspended, events are ignored and the rows stay frozen.
     */
    @Override
    public void alarmsDispatched(AlarmDataEvent e) {
      if (!suspended) {
        SwingUtilities.invokeLater(()->refreshData());
      }
    }

    /**
     * Collects visible alarms from every source for every Severity value. It skips any alarm
     * rejected by filter, any null, or any below severityFilter, then sorts with the comparator.
     * With severityFilter 2, a severity-1 alarm is dropped and severity 2 is kept.
     */
    void filterData() {
      showableData.clear();
      if (data == null) {
        return;
      }

      Severity[] sevs = Severity.values();
      for (AlarmData d : data) {
        for (Severity s : sevs) {
          Alarm[] alarms = d.getVisibleAlarms(s);
          if (alarms != null) {
            for (Alarm a : alarms) {
              if (!filter(a)) {
                if (a != null && a.getSeverity() >= severityFilter) {
                  showableData.add(a);
                }
              }
            }
          }
        }
      }
      Collections.sort(showableData, comparator);
    }

    /**
     * Only marks the view as stale with the blue border; setSuspended(false) removes it.
     */
    @Override
    public void changedWhileSuspended(AlarmDataEvent e) {
      if (suspended) {
        SwingUtilities.invokeLater(()->setBorderToTable(true));
      }
    }

    /**
     * Repaints only the rows equal to the alarm whose text arrived, without rebuilding or
     * re-sorting the list.
     */
    @Override
    public void textLoaded(AlarmEvent e) {
      SwingUtilities.invokeLater(()->{
        for (int i = 0; i < showableData.size(); i++) {
          if (showableData.get(i).equals(e.getAlarm())) {
            fireTableRowsUpdated(i, i);
          }
        } 
      });
    }

    /**
     * Returns true when the alarm must be hidden: the first filter that does not accept it hides
     * it. With two filters where only the second rejects, the alarm is hidden.
     */
    private boolean filter(Alarm a) {
      if (filters == null || filters.length == 0) {
        return false;
      }

      for (Filter s : filters) {
        if (!s.isAccepted(a)) {
          return true;
        }
      }

      return false;
    }

    private void setFilters(Filter[] filters) {
      this.filters = filters;
    }

    /**
     * Rebuilds the rows, then tells the table and its sorter that all data changed.
     */
    private void refreshData() {
      filterData();
      fireTableDataChanged();
    }

    private void setExtendedView(boolean extendedView) {
      this.extendedView = extendedView;
    }

    private void setSuspended(boolean suspended) {
      this.suspended = suspended;
    }

    private void setSeverityFilter(int severityFilter) {
      this.severityFilter = severityFilter;
    }
  }

  /**
   * Renderer for the String, Integer and Object columns. It colours cells by the severity of the
   * alarm behind the row, and draws the selected alarm with a darker background instead of the
   * standard selection colour.
   */
  private class Renderer extends TooltipTableCellRenderer {
    /** Generated UID. */
    private static final long serialVersionUID = 1L;

    @Override
    public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      JLabel c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      if (row >= 0 && row < model.getRowCount()) {
        // The view row must be converted because the row sorter reorders rows, and the view column
        // because the user may drag columns around.
        Alarm a = getModel().getAlarm(table.convertRowIndexToModel(row));
        column = table.convertColumnIndexToModel(column);

        // The last model column is Duration in both layouts, because the column count grows
        // together with the layout.
        if (column == table.getModel().getColumnCount() - 1) {
          c.setToolTipText("<html>Duration = Alarm Time - Alarm Start Time<br/>Duration = 0 if transient alarm</html>");
        } else {
          c.setToolTipText(null);
        }
        
        if (a != null) {
          Color back = extractColor(a.getSeverity());
          Color fore = extractFGColor(a.getSeverity());
          
          if (isSelected(a)) {
            c.setBackground(back.darker());
          } else {
            c.setBackground(back);
          }
          
          c.setForeground(fore);
          
        } else {
          // Gray marks a row whose alarm is missing from the list.
          c.setBackground(Color.GRAY);
        }
        return c;
      }

      return c;
    }
  }
  
  /**
   * Renders the time column with the pattern hour:minute:second.millis, month, day and time zone,
   * and applies the same severity colours as Renderer.
   */
  private class DateRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;
    
    /**
     * One formatter per renderer instance, used while painting.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS - MMM dd z");
    
    @Override
    public Component getTableCellRendererComponent(JTable table, 
        Object value, boolean isSelected, 
        boolean hasFocus, int row, int column) {
      
      JLabel c = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      if (row >= 0 && row < getModel().getRowCount()){ 
        Alarm a = getModel().getAlarm(table.convertRowIndexToModel(row));
        String val = formatter.format(value);
        c.setText(val);
        c.setToolTipText(val);
        
        Color back = extractColor(a.getSeverity());
        Color fore = extractFGColor(a.getSeverity());
        
        if (isSelected(a)) {
          c.setBackground(back.darker());
        } else {
          c.setBackground(back);
        }
        
        c.setForeground(fore);
        
      }
      return c;
    }

  }
  
  /** On this command we should open the alarm definitions dialog. */
  public static final String CMD_OPEN_DEFINITIONS = "OpenDef";
  
  /** On this command we should open FEC app. */
  public static final String CMD_OPEN_FEC = "OpenFEC";
  
  /** On this command we should open Operation History app. */
  public static final String CMD_OPEN_OH = "OpenOperationHistory";
  
  /** On this command we should open Event Archive Viewer app. */
  public static final String CMD_OPEN_EAV = "OpenEventArchiveViewer";
  
  private JTable table;
  private TableModel model;
  private TableRowSorter<TableModel> rowSorter;
  private JScrollPane scrollPane;
  private JLabel titleLabel;
  /**
   * Selected alarms are compared by equalsIncludeStartTime and pure time rather than identity, so
   * the selection survives rebuilds that create new Alarm objects.
   */
  private Alarm[] selectedAlarm;
  
  /**
   * Mirrors the model's suspended flag so setSuspended can skip repeated values and the menu
   * checkbox stays in sync.
   */
  private boolean suspend = false;
  private AlarmDescriptor[] descriptors;
  
  /**
   * View row of the last mouse press; the selection listener forces the table selection back to
   * it.
   */
  private int selectedIndex = -1;
  
  /**
   * Receives the CMD_ action events; guarded by its own monitor while fireActionEvent copies it.
   */
  private final ListenerList listeners = new ListenerList(ActionListener.class);
  
  private JPopupMenu popup;
  private JCheckBoxMenuItem suspendMI;
  private JMenuItem openDefinitionsMI;
  private JMenuItem disableAlarmMI;
  private JMenuItem fecMI;
  private JMenuItem ohMI;
  private JMenuItem eavMI;
  
  /**
   * Three-pixel blue border shown while suspended if a source changed.
   */
  private Border chagedWhileSuspendedBorder = BorderFactory.createLineBorder(Color.BLUE, 3);

  /**
   * Also read by the table's tableChanged override and the initial sort key to find the time
   * column index.
   */
  private boolean extendedView = false;

  /**
   * Read directly by the inner model to pick start time or alarm time for the time column.
   */
  private boolean collapsed = false;
  
  
  /** Creates new alarm list, without alarms. */
  public AlarmDetailsTable() {
    initialize();
  }
  
  /**
   * getTable creates the model, renderers and sorter lazily on first call.
   */
  private void initialize() {
    this.setLayout(new BorderLayout());
    scrollPane = new JScrollPane(getTable());
    this.add(scrollPane, BorderLayout.CENTER);
  }

  /**
   * An alarm counts as selected when some selected entry matches it including its start time and
   * has the same pure time.
   */
  private boolean isSelected(Alarm a) {
    if (selectedAlarm == null) {
      return false;
    }
    
    for (Alarm sel : selectedAlarm) {
      if (sel.equalsIncludeStartTime(a) && sel.getPureTime() == a.getPureTime()) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * The first descriptor whose half-open range [lower, higher) contains the severity decides. With
   * lower 0 and higher 10, severity 9 matches and 10 does not. No descriptors or no match gives
   * white; a matching Severity other than Warning, Error or Fatal gives the normal colour.
   */
  private Color extractColor(int severity) {
    
    if (descriptors == null) {
      return Color.WHITE;
    }
    
    for (AlarmDescriptor d : descriptors) {
      if (d.getLower() <= severity && d.getHigher() > severity) {
        Severity sev = d.getSeverity();
        if (sev == Severity.Warning) {
          return OfficialColorRecomendations.WARNING_BACKGROUND_COLOR;
        }
        
        if (sev == Severity.Error) {
          return OfficialColorRecomendations.ERROR_BACKGROUND_COLOR;
        }
        
        if (sev == Severity.Fatal) {
          return OfficialColorRecomendations.FATAL_ERROR_BACKGROUND_COLOR;
        }
        
        return OfficialColorRecomendations.NORMAL_BACKGROUND_COLOR;
      }
    }

    return Color.WHITE;
  }
  
  /**
   * Same range lookup as extractColor, but picks the font colour, with black as the fallback.
   */
  private Color extractFGColor(int severity) {
    if (descriptors == null) {
      return Color.BLACK;
    }
    
    for (AlarmDescriptor d : descriptors) {
      if (d.getLower() <= severity && d.getHigher() > severity) {
        Severity sev = d.getSeverity();
        if (sev == Severity.Warning) {
          return OfficialColorRecomendations.WARNING_FONT_COLOR;
        }
        
        if (sev == Severity.Error) {
          return OfficialColorRecomendations.ERROR_FONT_COLOR;
        }
        
        if (sev == Severity.Fatal) {
          return OfficialColorRecomendations.FATAL_ERROR_FONT_COLOR;
        }
        
        return OfficialColorRecomendations.NORMAL_FONT_COLOR;
      }
    }

    return Color.BLACK;
  }
  
  private JLabel getTitleLabel() {
    if (titleLabel == null) {
      titleLabel = new JLabel();
    }  
    return titleLabel;
  }
  
  /**
   * The JTable subclass reapplies the width of the severity column (index 3, 30 px) and the time
   * column (index 6 or 5, 150 px) after every model event. A structure change rebuilds the
   * columns, which would otherwise lose these widths.
   */
  private JTable getTable(){
    if (table == null) {
      table = new JTable(getModel()) {
        /** Generated UID. */
        private static final long serialVersionUID = 1L;

        @Override
        public void tableChanged(TableModelEvent e) {
          super.tableChanged(e);
          
          Utilities.setFixedSize(getColumnModel(), 3, 30, true); // severity column
          Utilities.setFixedSize(getColumnModel(), extendedView? 6:5, 150, true); // alarm time column
        }
      };
      table.setColumnSelectionAllowed(false);
      table.setRowSelectionAllowed(true);
      table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.addMouseListener(MouseClickAdapter.press(e -> {
        Point p = e.getPoint();
        // rowAtPoint gives -1 below the last row, and the range check then leaves the selected
        // alarm unchanged.
        selectedIndex = table.rowAtPoint(p);

        if (selectedIndex >= 0 && selectedIndex < getModel().getRowCount()) {
          setSelectedAlarm(getModel().getAlarm(table.convertRowIndexToModel(selectedIndex)));
        }

        // A double-click still fires after the press updated the selection, so listeners can read
        // getSelectedAlarm for the clicked row.
        if (e.getClickCount() >= 2) {
          fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CMD_OPEN_DEFINITIONS));
        }
      }));

      table.addMouseListener(MouseClickAdapter.popup(e ->{
          getPopup().show(table, e.getPoint().x, e.getPoint().y);
      }));

      // Any selection change is snapped back to the pressed row, so the highlighted row follows
      // mouse presses only.
      table.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
          table.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);
      }));

      table.setDefaultRenderer(String.class, new Renderer());
      table.setDefaultRenderer(Integer.class, new Renderer());
      table.setDefaultRenderer(Object.class, new Renderer());
      table.setDefaultRenderer(Date.class, new DateRenderer());
      
      // Sorts the view by the time column, newest first. The index is computed from extendedView
      // once, when the table is first built.
      rowSorter = new TableRowSorter<>(getModel());
      table.setRowSorter(rowSorter);

      RowSorter.SortKey sortKey = new RowSorter.SortKey(
          extendedView ? 6 : 5,
              SortOrder.DESCENDING);

      List<RowSorter.SortKey> keys = new ArrayList<>();
      keys.add(sortKey);
      rowSorter.setSortKeys(keys);
      
    }
    return table;
  }
  
  /**
   * @return the popup
   */
  protected JPopupMenu getPopup() {
    if (popup == null) {
      popup = new JPopupMenu();

      openDefinitionsMI = new JMenuItem("Open Definitions Dialog");
      openDefinitionsMI.addActionListener(
          e ->fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CMD_OPEN_DEFINITIONS)));
      openDefinitionsMI.setToolTipText("Opens an Alarm Definitions Dialog and Loads Definitions for Selected Alarm");
      popup.add(openDefinitionsMI);
      popup.addSeparator();

      disableAlarmMI = new JMenuItem("Disable (Suppress) Alarm");
      disableAlarmMI.setToolTipText("Disable (Suppress) All Alarms of This Type");
      // Shows the disable dialog for the selected alarms; a null result means it was cancelled.
      // The request then goes to the first source whose context and system equal those of the
      // first alarm in the result.
      disableAlarmMI.addActionListener(e->{
        Alarm[] selected = getSelectedAlarm();
        if (selected != null && selected.length > 0) {
          DisableAlarmRequest result = DisableAlarmsDialog.showDialog(AlarmDetailsTable.this, null,
              selected[0].getContext(), true, selected);
          if (result == null) {
            return;
          }
          
          Alarm alarm = result.alarms[0].alarm;
          AlarmData[] data = getModel().data;
          for (int i = 0; i < data.length; i++) {
            if (alarm.getContext().equals(data[i].getContext()) && alarm.getSystem().equals(data[i].getSystem())) {
              data[i].disableAlarms(result);
              return;
            }            
          }
        }
      });
      
      popup.add(disableAlarmMI);

      popup.addSeparator();
      popup.add(getSuspendMI());
      popup.addSeparator();
      
      fecMI = new JMenuItem("FEC Remote Control");
      fecMI.addActionListener(e
          ->fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CMD_OPEN_FEC)));
      
      fecMI.setToolTipText("Opens FEC Remote Control with Selected Context and Device");
      popup.add(fecMI);
      
      ohMI = new JMenuItem("Operation History");
      ohMI.addActionListener(e
          ->fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CMD_OPEN_OH)));
      
      ohMI.setToolTipText("Opens Operation History Viewer with Selected Context");
      popup.add(ohMI);
      
      eavMI = new JMenuItem("Event Archive Viewer");
      eavMI.addActionListener(e
          ->fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CMD_OPEN_EAV)));
      
      eavMI.setToolTipText("Open Event Archive Viewer with Selected Context");
      popup.add(eavMI);
    }

    return popup;
  }
  
  /**
   * Used both by the popup and by setSuspended, which keeps the checkbox in step with programmatic
   * changes.
   */
  private JCheckBoxMenuItem getSuspendMI() {
    if (suspendMI == null) {
      suspendMI = new JCheckBoxMenuItem("Suspend");
      suspendMI.addActionListener(e->setSuspended(suspendMI.isSelected()));
      suspendMI.setToolTipText("Suspends All Tables");
    }
    return suspendMI;
  }

  private TableModel getModel(){
    if (model == null) {
      model = new TableModel();
    }
    
    return model;
  }
  
  /**
   * Sets selected alarm in the table
   * @param data will be selected
   */
  public void setSelectedAlarm(Alarm... data){
    if (equals(selectedAlarm, data)) {
      return;
    }
    
    Alarm[] oldValue = this.selectedAlarm;
    this.selectedAlarm = data;
    
    firePropertyChange("selectedAlarm", oldValue, selectedAlarm);
    getTable().repaint();
  }
  
  /**
   * Element-wise comparison in order: both null is equal, exactly one null is not, and differing
   * lengths are not.
   */
  private boolean equals(Alarm[] a, Alarm[] b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    
    if (a.length != b.length) {
      return false;
    }
    
    for (int i = 0; i < a.length; i++) {
      if (!a[i].equalsIncludeStartTime(b[i]) || a[i].getPureTime() != b[i].getPureTime())
        return false;
    }
    
    return true;
  }
  
  public Alarm[] getSelectedAlarm() {
    return selectedAlarm;
  }
  
  /**
   * Sets new alarm descriptors. Will cause repainting of the table.
   * @param desc alarm descriptors to set.
   */
  public void setAlarmDescriptors(AlarmDescriptor[] desc) {
    if (Arrays.equals(descriptors, desc)) {
      return;
    }
    
    AlarmDescriptor[] oldValue = descriptors;
    descriptors = desc;
    
    firePropertyChange("alarmDescriptors", oldValue, descriptors);
    repaint();
  }
  
  /**
   * @return the descriptors
   */
  public AlarmDescriptor[] getAlarmDescriptors() {
    return descriptors;
  }

  /**
   * Sets new Alarm Data to represent
   * @param data to set
   */
  public void setAlarmData(AlarmData... data) {
    getModel().setData(data);
    
    if (data == null) {
      getTitleLabel().setText(null);
    } else if (data.length == 1) {
      getTitleLabel().setText("Alarm list for " + data[0].getSystem() + ":");
    } else {
      getTitleLabel().setText("Alarm list for all alarm subsystems:");
    }
    
    getModel().refreshData();
  }
  
  
  /**
   * @return the extendedView
   */
  public boolean isExtendedView() {
    return extendedView;
  }
  
  /**
   * Extended view determines should all columns be visible or not.
   * <br/>In case if extended view is <code>true</code>, following columns are visible:<br/>
   * "System, Device Name, Message, Sev, CAS Code, Alarm Descriptor, Alarm Time, Duration"<br/>
   * In other case, following are visible: <br/>
   * "System, Device Name, Message, Sev, Alarm Descriptor, Alarm Time, Duration".
   *
   */
  public void setExtendedView(boolean extendedView) {
    if (this.extendedView == extendedView) {
      return;
    }
    
    this.extendedView = extendedView;
    getModel().setExtendedView(extendedView);
    
    firePropertyChange("extendedView", !extendedView, extendedView);
    
    getModel().fireTableStructureChanged();
  }
  
  /**
   * Sets if table will be suspended or not
   * @param suspend
   */
  public void setSuspended(boolean suspend) {
    if (this.suspend == suspend) {
      return;
    }
    this.suspend = suspend;
    getSuspendMI().setSelected(suspend);
    
    getModel().setSuspended(suspend);
    firePropertyChange("suspended", !suspend, suspend);
    
    if (!suspend) {
      setBorderToTable(false);
    }
  }

  public void setSuspendedEnabled(boolean enabled) {
    getSuspendMI().setEnabled(enabled);
  }
  
  private void setBorderToTable(boolean changedOnSuspended){
    if (changedOnSuspended) {
      scrollPane.setBorder(chagedWhileSuspendedBorder);
    } else {
      scrollPane.setBorder(null);
    }
  }

  /**
   * Indicates if the table is suspended.
   * @return <code>true</code> incase if the table is suspended.
   * <br/><code>false</code> in other case.
   */
  public boolean isSuspended() {
    return suspend;
  }
  
  /**
   * Copies the listeners under the lock and calls them outside it, so listeners added during
   * dispatch miss only the current event.
   */
  private void fireActionEvent(ActionEvent event) {
    
    ActionListener[] list = null;
    
    synchronized (listeners) {
      list = (ActionListener[]) listeners.toArray(new ActionListener[listeners.size()]);
    }
    
    for(ActionListener l : list) {
      l.actionPerformed(event);
    }
  }

  /**
   * Sets alarm filters for this table
   * @param filters to set
   */
  public void setFilters(Filter[] filters) {
    if (Arrays.equals(getModel().filters, filters)) {
      return;
    }
    
    Filter[] oldValue = getModel().filters;
    
    getModel().setFilters(filters);
    firePropertyChange("filters", oldValue, getModel().filters);
    
    getModel().refreshData();
  }

  /**
   * @return the filters
   */
  public Filter[] getFilters() {
    return getModel().filters;
  }
  
  /**
   * Adds Action listener for events dispatched be this table
   * @param listener
   */
  public void addActionListener(ActionListener listener) {
    listeners.add(listener);
  }

  /**
   * Returns the actual table state
   * @return the stored table state.
   */
  public TableState getTableState() {
    // Captures the current state of the JTable into a new TableState.
    TableState state = new TableState();
    state.applyModel(getTable());
    return state;
  }
  
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    getTable().setEnabled(enabled);
  }
  
  /**
   * Applies the previously stored table state
   * @param state to apply.
   */
  public void setTableState(TableState state) {
    // Applies a state previously captured by getTableState to the table.
    state.applyState(getTable());
  }
  
  /**
   * Sets severity filter for the alarms displayed
   * @param severityFilter to set.
   */
  public void setSeverityFilter(int severityFilter) {
    if (getModel().severityFilter == severityFilter) {
      return;
    }
    
    getModel().setSeverityFilter(severityFilter);
    getModel().refreshData();
  }

  /**
   * @return currently visible alarms
   */
  public Alarm[] getVisibleAlarms() {
    // Returns a copy of the rows in model order (newest first by the comparator), not the view's
    // sort order.
    return getModel().showableData.toArray(new Alarm[getModel().showableData.size()]);
  }


  /**
   * Switches the time column between the alarm start time (collapsed) and the alarm time.<br>
   * By default this is set to false.
   * @param collapsed
   */
  public void setCollapsed(boolean collapsed) {
    // Always fires a structure change, with no equality check, so the header and cells switch
    // between start time and alarm time; the row list is not rebuilt.
    this.collapsed = collapsed;
    getModel().fireTableStructureChanged();
  }

}
