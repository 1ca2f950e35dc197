/*
 * Backs a four-column table of received mapped variables: name, value, update time and a per-row
 * plot button. Each button toggles its own plot window, kept in plotPanel at the button's row
 * index. When a window closes, plotClosed resets that slot and the button's caption.
 */
package brabeNor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.table.AbstractTableModel;

/* ************************
 * TPDOvariablesTableModel
 * --------------------- */
public class TPDOvariablesTableModel extends AbstractTableModel {
  private PlotPanel[] plotPanel;
  private PdoMappedVariable[] pmv;
  private Mbutton[] button;
  private CanNodeDevice owner;

  @Override
  public boolean isCellEditable(int rowIndex, int colIndex) {
    return (colIndex == 3);
  }

  public JButton[] getButtons() {
    return button;
  }

  public TPDOvariablesTableModel(CanNodeDevice owner, PdoMappedVariable[] pmv) {
    this.pmv = pmv;
    this.owner = owner;
    button = new Mbutton[  pmv.length ];
    plotPanel = new PlotPanel[  pmv.length ];
    // Keeps a reference to this model for the anonymous listener, where "this" would mean the
    // listener itself.
    TPDOvariablesTableModel windowCreator = this;
    for (int i=0; i<button.length; i++) {
      String caption = "show";
      // Each button carries its own selection of server path, device name and variable, so the
      // listener needs no lookup.
      PlotPanel.deviceSelection ds = new PlotPanel.deviceSelection(TicomView.BrabeNor.getServerPath()+"/"+owner.getName(), pmv[i]);
      button[i] = new Mbutton( caption, i, ds);
      button[i].addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Mbutton b = (Mbutton)e.getSource();
          // The row comes from the clicked button, not from the loop variable, which this local
          // shadows.
          int i = b.getIndex();
          // A null slot means no open window, so the click opens one and sets the caption to
          // "hide". Otherwise the click disposes the window, clears the slot and sets the caption
          // back to "show".
          if (plotPanel[i] == null) {
            PlotPanel.deviceSelection ds = (PlotPanel.deviceSelection)b.getObject();
            System.out.println(" Opening plot for connection: " + ds.getServerPath() + "/" + ds.getV().variableName);
            plotPanel[i] = new PlotPanel(windowCreator,ds);
            plotPanel[i].setVisible(true);
            b.setText("hide");
          }
          else {
            plotPanel[i].dispose();
            plotPanel[i] = null;
            b.setText("show");
          }
        }
      });
    }
  }

  /**
   * Clears the slot holding the given window and resets its caption, so the next click opens a new
   * window instead of disposing a closed one.
   */
  public void plotClosed(PlotPanel p) {
    for (int i=0; i<plotPanel.length; i++) {
      if (p.equals(plotPanel[i])) {
        plotPanel[i] = null;
        button[i].setText("show");
      }
    }
  }

  public void rowChanged(int row) {
    fireTableRowsUpdated(row, row);
  }

  public int getRowCount() {
    for (int i=0; i<pmv.length; i++)
      if (pmv[i].index[0] == 0) return i;
    return pmv.length;
  }

  public int getColumnCount() {
    return 4;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    switch (columnIndex) {
      case 0: // variable name
        return (pmv[rowIndex].variableName.toString());
      case 1: // value
        return (CanData.bytesArrayToLong(pmv[rowIndex].dataValue));
      case 2: // update time
        // The stored updateTime bytes are turned into a long before being formatted as a
        // timestamp.
        return (CanNodeDevice.getTimeStamp(CanData.bytesArrayToLong(pmv[rowIndex].updateTime)));
      case 3: // button
        return (button[rowIndex]);
      default:
        return (null);
    }
  }

  private String[] ColumnHeaders = {"Variable","Value","Update time","Plot"};
  @Override
  public String getColumnName(int columnNo) {
    return ColumnHeaders[columnNo];
  }
}
