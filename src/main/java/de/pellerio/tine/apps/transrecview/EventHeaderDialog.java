/*
 * Shows an event header as a two-column table of label and value inside a dialog titled with the
 * header's remote name. A fixed table model maps row indices to header fields, with labels in
 * column 0 and values from the header's data structure in column 1. showEventHeaderDialog creates
 * the dialog, positions it relative to a parent and shows it; the no-argument JDialog constructor
 * makes it modeless. The close button and the window's close action both dispose the dialog.
 */
package de.pellerio.tine.apps.transrecview;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.util.EventHeader;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TFormat;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Shows the dialog with values of the event header.
 *
 */
@AutoScalable
public class EventHeaderDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  private EventHeader header;

  private JPanel contentPanel;

  private JButton closeButton;

  private JTable headerTable;

  /**
   * Read-only model; rows are fixed positions, so each label case in column 0 must stay aligned
   * with the same case in column 1.
   */
  private static class HeaderTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private EventHeader header;

    public HeaderTableModel(EventHeader header) {
      this.header = header;
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public int getRowCount() {
      // Matches the 13 cases in each switch; indices outside them fall through to null.
      return 13;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

      if (columnIndex == 0) {
        switch (rowIndex) {
        case 0:
          return "Channel ID";
        case 1:
          return "Event Index";
        case 2:
          return "Event Code";
        case 3:
          return "Data Length";
        case 4:
          return "Data Type";
        case 5:
          return "Sampling Rate";
        case 6:
          return "Number of Pretrigger Values";
        case 7:
          return "Time Offset";
        case 8:
          return "Low Count";
        case 9:
          return "High Count";
        case 10:
          return "Low EGU";
        case 11:
          return "High EGU";
        case 12:
          return "Comment";
        }
      } else if (columnIndex == 1) {
        switch (rowIndex) {
        case 0:
          // The channel ID is trimmed before display.
          return header.getDhs().channelID.trim();
        case 1:
          return header.getEvent();
        case 2:
          return header.getDhs().eventCode;
        case 3:
          // A positive data length is shown as is, otherwise the array size is used; for example,
          // length 0 and array size 1024 shows 1024.
          return (header.getDhs().datalength > 0) ? header.getDhs().datalength : (int) header.getDhs().arraysize;
        case 4:
          // The numeric type code is shown as its TFormat name instead of the number.
          return TFormat.toString(header.getDhs().datatype);
        case 5:
          return header.getDhs().SamplingRate;
        case 6:
          return header.getDhs().numPreTriggerValues;
        case 7:
          return header.getDhs().TimeOffset;
        case 8:
          return header.getDhs().LowCount;
        case 9:
          return header.getDhs().HighCount;
        case 10:
          return header.getDhs().LowEGU;
        case 11:
          return header.getDhs().HighEGU;
        case 12:
          return header.getDhs().comment;
        }
      }
      return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      // Every cell is declared as String, so JTable renders numeric values through the string
      // renderer, which shows their toString text.
      return String.class;
    }

    @Override
    public String getColumnName(int column) {
      if (column == 0) {
        return "Property";
      } else if (column == 1) {
        return "Value";
      }
      return super.getColumnName(column);
    }
  }

  public EventHeaderDialog(EventHeader header) {
    this.header = header;
    initialize();
  }

  private void initialize() {

    // Disposing on close frees the dialog, since a new instance is created for each header shown.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setContentPane(getContentPanel());
    setSize(500, 322);

    setTitle(header.getRemoteName());
    setIconImage(Utilities.getImage("transientrecorderviewer.png"));
  }

  /**
   * Built once and reused on later calls. The table fills its cell, while the close button keeps
   * its preferred size anchored to the right.
   */
  private JPanel getContentPanel() {
    if (contentPanel == null) {
      contentPanel = new JPanel(new GridBagLayout());

      headerTable = new JTable(new HeaderTableModel(header));
      headerTable.setFocusable(false);
      // Column reordering is disabled, so the label column stays first.
      headerTable.getTableHeader().setReorderingAllowed(false);

      Utilities.setFixedSize(headerTable.getColumnModel(), 0, 170, true);

      closeButton = new JButton("Close");
      closeButton.addActionListener(e -> dispose());

      contentPanel.add(new JScrollPane(headerTable), Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
          GridBagConstraints.BOTH, 5));
      contentPanel.add(closeButton, Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
          GridBagConstraints.NONE, 0, 5, 5, 6));
    }
    return contentPanel;
  }

  /**
   * Returns right away because the dialog is modeless; each call opens a separate window.
   */
  public static void showEventHeaderDialog(Component parent, EventHeader header) {

    EventHeaderDialog dialog = new EventHeaderDialog(header);
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
  }

}
