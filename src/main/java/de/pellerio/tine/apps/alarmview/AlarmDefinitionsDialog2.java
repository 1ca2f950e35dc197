/*
 * Shows a dialog for browsing alarm definitions. updateAlarmDefinitions fills a combo box, and
 * selecting an entry loads that definition into a two-column property table and a wrapped,
 * read-only text area. A translucent red "NO DEFINITIONS" glass pane covers the dialog while the
 * array is null or empty. The File menu prints on a background thread, either to the default print
 * service or after a print dialog, using the engine's print attributes. The dialog itself is the
 * Printable that scales the content panel onto one page, and double-clicking the URL row opens the
 * link in the desktop browser.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.gui.components.util.IconHelper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.print.PrintServiceLookup;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

@Deprecated
public class AlarmDefinitionsDialog2 extends JDialog implements Printable {

	private static final long serialVersionUID = 1L;
	private JComboBox definitionCombo;
	private TableModel tableModel;
	private JTable dataTable;
	private JTextArea alarmDataArea;
	private JPanel contentPanel;
	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenuItem defaultPrintMI;
	private JMenuItem printMI;
	private JMenuItem closeMI;
	private AlarmEngine engine;
	private AlarmDefinition data[];
	private class Renderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel l=(JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Row 8 is the URL row of TableModel. A link icon is shown only for a non-blank value
			// that does not begin with "not".
			if (row==8 && column==1 && value!=null && ((String)value).trim().length()>0 && !((String)value).startsWith("not")) {
				l.setIcon(IconHelper.createIcon("url.png"));
			}
			else{
				// The same renderer component is reused for every cell, so the icon must be
				// cleared explicitly or it would carry over into other rows.
				l.setIcon(null);
			}
			return l;
		}
	}
	/**
	 * Presents one AlarmDefinition as 13 fixed rows of property name and value. The row indices in
	 * both columns of getValueAt must stay aligned, and row 8 must stay the URL because the
	 * renderer and the double-click handler refer to it by number.
	 */
	private class TableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private AlarmDefinition data;

		public void setData(AlarmDefinition data) {
			this.data = data;
			// Makes the JTable re-query getRowCount, which switches between 0 and 13 depending on
			// whether a definition is set.
			fireTableDataChanged();
		}
		
		@Override
		public String getColumnName(int columnIndex) {
			switch(columnIndex){
			case 0: return "Property";
			case 1: return "Value";
			}
			return super.getColumnName(columnIndex);
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch(columnIndex){
			// Both columns report String so that the Renderer registered for String.class in
			// getDataTable draws every cell.
			case 0 : return String.class;
			case 1 : return String.class;
			}
			return super.getColumnClass(columnIndex);
		}
		
		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			if(data==null) return 0;
			// One row per case in getValueAt.
			return 13;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if(data==null) return null;
			if(columnIndex==0) {
				switch (rowIndex) {
				case 0: return "Alarm System";
				case 1: return "Alarm Device";
				case 2: return "Device Text";
				case 3: return "Alarm Text";
				case 4: return "Device Server";
				case 5: return "Severity";
				case 6: return "Alarm Data Text";
				case 7: return "Alarm Tag";
				case 8: return "URL";
				case 9: return "Code";
				case 10: return "Format";
				case 11: return "Dimension";
				case 12: return "Mask";
				}
			} else
			if(columnIndex==1) {
				switch (rowIndex) {
				case 0: return data.getSystem();
				case 1: return data.getDevice();
				case 2: return data.getDeviceText();
				// Falls back to the tag when the definition has no alarm text.
				case 3: return data.getAlarmText()!=null ? data.getAlarmText() : data.getTag();
				case 4: return data.getServer();
				case 5: return data.getSeverity();
				case 6: return data.getDataText();
				case 7: return data.getTag();
				case 8: return data.getUrl();
				case 9: return data.getCode();
				case 10: return data.getFormat();
				case 11: return data.getDataSize();
				case 12: return data.getRegion();
				}
			}
			return null;
		}
	}
	@SuppressWarnings("unchecked")
	public AlarmDefinitionsDialog2(AlarmEngine engine) {
		super();
		this.engine=engine;
		initialize();
		setJMenuBar(getMyMenuBar());
	}

	private void initialize() {
		setSize(500, 500);
		setContentPane(getContentPanel());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Alarm Definitions");
		setGlassPane(new JComponent() {
			private static final long serialVersionUID = 1L;
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D stringGraphics=(Graphics2D) g;
				stringGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
				stringGraphics.setColor(Color.RED);
				// The font size scales with the pane width. For example, a width of 500 gives (400
				// - 25) / 8.3 + 3 ≈ 48.2, so 48 points; the text starts at 10% of the width.
				int fontSize=(int)((getWidth() * 0.8 - 25) / (0.5 * 16.6)+3);
				// Puts the baseline about half a font size below the vertical middle of the
				// content panel, which roughly centres the text.
				int height=(AlarmDefinitionsDialog2.this.getContentPanel().getHeight()+fontSize)/2;
				g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC,fontSize));
				stringGraphics.drawString("NO DEFINITIONS",(int) (getWidth() * 0.1),height);
			}
		});
		// At construction data is still null, so the overlay stays visible until
		// updateAlarmDefinitions supplies a non-empty array.
		getGlassPane().setVisible(data==null || data.length == 0);
	}

	private JMenuBar getMyMenuBar() {
		if(menuBar==null) {
			menuBar = new JMenuBar();
			fileMenu = new JMenu("File");
			fileMenu.setMnemonic('F');
			defaultPrintMI = new JMenuItem("Default Printer");
			defaultPrintMI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					print(true);
				}
			});
			defaultPrintMI.setToolTipText("Print To Default Printer");
			defaultPrintMI.setMnemonic('D');
			fileMenu.add(defaultPrintMI);
			printMI = new JMenuItem("Print...");
			printMI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					print(false);
				}
			});
			printMI.setToolTipText("Print Current View");
			printMI.setMnemonic('P');
			fileMenu.add(printMI);
			fileMenu.addSeparator();
			closeMI = new JMenuItem("Close");
			closeMI.setMnemonic('C');
			closeMI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			closeMI.setToolTipText("Close This Dialog Window");
			fileMenu.add(closeMI);
			menuBar.add(fileMenu);
		}
		return menuBar;
	}

	/**
	 * Printing runs on a new thread, off the Swing event thread. Any exception from looking up,
	 * dialog or spooling is passed to engine.reportException instead of propagating.
	 */
	private void print(final boolean toDefaultPrinter) {
		(new Thread(new Runnable(){
			@Override
			public void run() {
				PrinterJob printerJob = PrinterJob.getPrinterJob();
				printerJob.setJobName(getTitle());
				printerJob.setPrintable(AlarmDefinitionsDialog2.this);
				try{
				if (toDefaultPrinter){
			        printerJob.setPrintService(PrintServiceLookup.lookupDefaultPrintService());
					Thread.yield();
					printerJob.print(engine.getPrintRequestAttributeSet());
				}
				else
				if (printerJob.printDialog(engine.getPrintRequestAttributeSet())) {
					Thread.yield();
					printerJob.print(engine.getPrintRequestAttributeSet());
				}
				} catch (Exception e) {
					engine.reportException(e);
				}
			}
		})).start();
	}
	
    
	/**
	 * Only page index 0 exists. The content panel, without the menu bar, is scaled uniformly by
	 * the smaller of the two imageable-to-dialog ratios, which keeps its aspect ratio. For
	 * example, a 500x500 dialog on a 468x648 imageable area gives xscale 0.936 and yscale 1.296,
	 * so scale is 0.936.
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {        
        if (pageIndex > 0) {
        	return NO_SUCH_PAGE;
        }
        Graphics2D g2d = (Graphics2D)graphics;

        // Get the actual size of the dialog
        int height = getHeight();
        int width = getWidth();

        // Get the size of the printable area
        double w = pageFormat.getImageableWidth();
        double h = pageFormat.getImageableHeight();

        double xscale = w/width; 
        double yscale = h/height;

        double scale=Math.min(xscale,yscale);

        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

        g2d.scale(scale, scale);

        // Double buffering is switched off during printAll and afterwards restored to its previous
        // state, not simply re-enabled.
        boolean doubleBuffer=RepaintManager.currentManager(this).isDoubleBufferingEnabled();
        // Turn off double buffering
        RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
        getContentPanel().printAll(g2d);  // Print the panel!
        // Draws a frame around the printed panel in the scaled coordinates.
        g2d.drawRect(0,0,getContentPanel().getWidth(),getContentPanel().getHeight());
        // Turn double buffering back on.
        RepaintManager.currentManager(this).setDoubleBufferingEnabled(doubleBuffer);
        return PAGE_EXISTS;
      }

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());
			// The combo takes row 0 and does not grow vertically (weighty 0).
			contentPanel.add(getDefinitionCombo(), new GridBagConstraints(0, 0, 1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
			JScrollPane scroll=new JScrollPane(getDataTable());
			// Extra height is split between the table (weighty 1.0) and the alarm data area
			// (weighty 0.3), roughly 10 to 3.
			contentPanel.add(scroll, new GridBagConstraints(0, 1, 1,1,1.0,1.0,GridBagConstraints.NORTH,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0));
			JScrollPane scroll2=new JScrollPane(getAlarmDataArea());
			contentPanel.add(scroll2, new GridBagConstraints(0, 2, 1,1,1.0,0.3,GridBagConstraints.NORTH,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0));
		}
		return contentPanel;
	}
	
	private JTable getDataTable(){
		if (dataTable==null){
			dataTable=new JTable(getTableModel());
			dataTable.setFocusable(false);
			dataTable.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseClicked(MouseEvent e) {
					// A double-click on the value cell of row 8 opens its URL. Values beginning
					// with "not " in any case are skipped, and a syntax error or browse failure is
					// reported to the engine.
					if(e.getClickCount()==2) {
						int col=dataTable.columnAtPoint(e.getPoint());
						int row=dataTable.rowAtPoint(e.getPoint());
						if(col==1 && row==8) {
							String url=(String) getTableModel().getValueAt(row, col);
							if(url!=null && url.length()>0 && !url.toLowerCase().startsWith("not ")) {
								try {
									URI uri=new URI(url);
									Desktop.getDesktop().browse(uri);
								} catch (URISyntaxException e1) {
									engine.reportException(e1);
								} catch (IOException e1) {
									engine.reportException(e1);
								}
							}
						}
					}
				}
			});
			dataTable.setDefaultRenderer(String.class, new Renderer());
		}
		return dataTable;
	}
	private TableModel getTableModel() {
		if (tableModel==null){
			tableModel=new TableModel();
		}
		return tableModel;
	}
	public void updateAlarmDefinitions(AlarmDefinition[] defs){
		data = defs;
		// Clearing and refilling the combo makes the item listener load the selected definition
		// into the table and text area.
		getDefinitionCombo().removeAllItems();
        if( defs != null ) {
            for( AlarmDefinition d : defs ) {
            	getDefinitionCombo().addItem(d);
            }
            if (defs.length>0) {
            	getDefinitionCombo().setSelectedIndex(0);
            }
        }
        // Keeps the overlay in step with the new array, hiding it only when there is at least one
        // definition.
        getGlassPane().setVisible(defs==null || defs.length == 0);
    }
	private JTextArea getAlarmDataArea(){
		if(alarmDataArea==null){
			alarmDataArea=new JTextArea();
			alarmDataArea.setBorder(BorderFactory.createTitledBorder("Alarm Data: "));
			alarmDataArea.setEditable(false);
			alarmDataArea.setFocusable(false);
			alarmDataArea.setWrapStyleWord(true);
			alarmDataArea.setLineWrap(true);
		}
		return alarmDataArea;
	}
	private JComboBox getDefinitionCombo(){
		if(definitionCombo==null){
			definitionCombo=new JComboBox();
			definitionCombo.addItemListener(new ItemListener(){
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Only SELECTED events are handled; the matching DESELECTED event for the
					// previous item is ignored.
					if(e.getStateChange()==ItemEvent.SELECTED){
						final AlarmDefinition d=(AlarmDefinition) definitionCombo.getSelectedItem();
						getTableModel().setData(d);
						final String s=d.getAlarmData();
						// The alarm data is trimmed; a null value is passed through unchanged.
						getAlarmDataArea().setText(s!=null ? s.trim() : s);
						// The border title is rebuilt on each selection so that it shows the data
						// text of the chosen definition.
						getAlarmDataArea().setBorder(BorderFactory.createTitledBorder("Alarm Data: "+d.getDataText()));
					}
				}
			});
			definitionCombo.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					if (value!=null){
						AlarmDefinition d=(AlarmDefinition) value;
						// The list shows each definition as "system/device: code" instead of its
						// toString.
						value=d.getSystem()+"/"+d.getDevice()+": "+d.getCode();
					}
					return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				}
			});
			definitionCombo.setBorder(BorderFactory.createTitledBorder("Select Definition: "));
		}
		return definitionCombo;
	}
}
