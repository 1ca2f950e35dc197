/*
 * Backs a four-column Swing table of mapped variables that can be written to a device: name,
 * value, send status and a per-row send button. Each button carries its row number and reports to
 * this model's actionPerformed. That method converts the row's stored bytes into a typed value and
 * writes it through a one-shot link. Editing the value column changes those bytes, so the next
 * send uses the new value.
 */
package brabeNor;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.table.AbstractTableModel;

/* ************************
 * RPDOvariablesTableModel
 * --------------------- */
public class RPDOvariablesTableModel extends AbstractTableModel
                                      implements ActionListener {
  private PdoMappedVariable[] pmv;
  private Mbutton[] button;
  private String[] variableStatus;
  private String deviceName;

  @Override
  public boolean isCellEditable(int rowIndex, int colIndex) {
    // Column 3 is editable only so the button editor can pass clicks on to the button; setValueAt
    // ignores it.
    return (colIndex == 1 || colIndex == 3);
  }

  public JButton[] getButtons() {
    return button;
  }

  public RPDOvariablesTableModel(String deviceName, PdoMappedVariable[] pmv) {
    this.pmv = pmv;
    this.deviceName = deviceName;
    // A button and a status string are made for every array entry, even entries past the row
    // count.
    button = new Mbutton[  pmv.length ];
    variableStatus = new String[ pmv.length ];
    for (int i=0; i<button.length; i++) {
      String caption = "send";
      button[i] = new Mbutton( caption, i );
      button[i].addActionListener(this);
    }
    for (int i=0; i<variableStatus.length; i++) {
      // Every status starts as a non-null string, so column 2 can render before any send.
      variableStatus[i] = "";
    }
  }

  public void rowChanged(int row) {
    fireTableRowsUpdated(row, row);
  }

  public int getRowCount() {
    // Rows end at the first entry whose index[0] is zero: five entries with the third one zero
    // give two rows, and with no zero all five show.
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
      case 2: // status
        return variableStatus[rowIndex];
      case 3: // button
        return (button[rowIndex]);
      default:
        return (null);
    }
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex)  {
    if (columnIndex == 1) {
      // Example: "0x1F" parses to 31. Every byte of the converted array is copied into dataValue,
      // so dataValue must be at least that long.
      byte[] b = CanData.longToByteArray(parseLong(value.toString()));
      for (int i=0; i<b.length; i++)
        pmv[rowIndex].dataValue[i] = b[i];
    } else if (columnIndex == 2) {
      variableStatus[rowIndex] = value.toString();
    }
  }

  private String[] ColumnHeaders = {"Variable","Value","Variable status","Action"};
  @Override
  public String getColumnName(int columnNo) {
    return ColumnHeaders[columnNo];
  }

  public void actionPerformed(ActionEvent e) {
    int index = ((Mbutton)e.getSource()).getIndex();
    // The status column changes only on a zero result; a failure is only printed inside sendValue.
    if (sendValue(pmv[index]) == 0) {
      setValueAt("sent at: "+CanNodeDevice.getTimeStamp(new Date().getTime()), index, 2);
      this.fireTableCellUpdated(index, 2);
    }
  }

  public int sendValue(PdoMappedVariable p) {
    TDataType din;
    // The target device path is the server path, a slash, then this table's device name.
    String devname = new String(TicomView.BrabeNor.getServerPath() +"/"+deviceName);
    // data format codes are offset by 512
    switch (p.dataFormat[0]-512) {
      case 1:
        din = new TDataType( (short)CanData.bytesArrayToLong(p.dataValue) );
        break;
      case 2:
        din = new TDataType( new byte[] {p.dataValue[0]} );
        break;
      case 3:
        int[] ia = new int[1];
        ia[0] = (int)CanData.bytesArrayToLong(p.dataValue);
        din = new TDataType( ia );
        break;
      default:
        System.out.println("sendValue : unsupported format: "+p.dataFormat[0]);
        din = null;
        // An unsupported format returns -1 before any link is opened.
        return -1;
    }
    TLink link = new TLink(devname, p.variableName.toString(), null, din, (short) 2);
    int error;
    // A non-zero result from execute is logged and also returned; the link is closed in both
    // cases.
    if ((error = link.execute(1000)) != 0) {
      System.out.println("sendValue "+error+", :"+link.getError(error)+", "+link.getLinkStatus());
    }
    link.close();
    return error;
  }

  private long parseLong(String string) {
    // A string under three characters cannot hold a 0x prefix plus a digit, so it is parsed as
    // decimal.
    if (string.length() < 3)
      return (Long.parseLong(string));

    String prefix = string.substring(0, 2);
    if (prefix.equalsIgnoreCase("0x"))
      return (Long.parseLong(string.substring(2), 16));

    return (Long.parseLong(string));
  }
}
