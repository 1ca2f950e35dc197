/*
 * Shows a list of alarm definitions in a sortable table inside a dialog, with a File menu that
 * prints the view or closes the dialog. The constructor builds the content panel, which lazily
 * creates the table and its model; after that, updateAlarmDefinitions supplies the data. A red "NO
 * DEFINITIONS" glass pane covers the table while there is no data. Printing runs on its own thread
 * and calls back into the Printable method, which scales the content panel onto one page. The
 * AlarmEngine supplies the print attributes and receives every exception caught here.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.gui.components.util.IconHelper;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RepaintManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * The dialog displaying the current Alarm Definitions.
 */
@Deprecated
public class AlarmDefinitionsDialog extends JDialog implements Printable {
	/**
	 * serial version UID
	 */
	private static final long serialVersionUID = 1L;
	private JTable table;
	/**
	 * Created on first use by getModel; by the time initialize reads its data it exists, because
	 * building the content panel builds the table.
	 */
	private TableModel model;
	private JPanel contentPanel;
	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenuItem defaultPrintMI;
	private JMenuItem printMI;
	private JMenuItem closeMI;
	/**
	 * Supplies the print request attributes and receives the exceptions caught during printing and
	 * URL opening.
	 */
	private AlarmEngine engine;

	/**
	 * Default renderer for the String and Integer columns; the tooltip shows the whole value when
	 * the column is too narrow for it.
	 */
	private class TableRenderer extends DefaultTableCellRenderer {
		/**
		 * serial version UID
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null) {
				l.setToolTipText(String.valueOf(value));
			}
			return l;
		}
	}

	/**
	 * Renderer for the Object column 10, which holds the URL: it shows an icon instead of the
	 * text.
	 */
	private class ObjectRenderer extends DefaultTableCellRenderer {
		/**
		 * serial version UID
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// Passing "" instead of the value keeps the raw URL out of the cell, so only the icon
			// and tooltip show it.
			JLabel l = (JLabel) super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
			// The same blank, "not supplied" and "not applicable" values that the double-click
			// handler ignores leave the cell empty here, so an icon appears only where a click
			// would open something.
			if (value == null || !(value instanceof String) || ((String) value).trim().length() == 0
					|| ((String) value).trim().equalsIgnoreCase("not supplied")
					|| ((String) value).trim().equalsIgnoreCase("not applicable")) {
				l.setToolTipText(null);
				l.setText(null);
				l.setIcon(null);
			} else {
				l.setToolTipText((String) value);
				l.setIcon(IconHelper.createIcon("url.png"));
				l.setHorizontalAlignment(JLabel.CENTER);
			}
			return l;
		}
	}

	/**
	 * Read-only model over the definitions array: it has eleven columns, and each row reads one
	 * array element through its getters.
	 */
	private class TableModel extends AbstractTableModel {
		/**
		 * serial version UID
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * Null until the first setData; then getRowCount gives 0 and getValueAt gives null.
		 */
		private AlarmDefinition[] data;

		/**
		 * Keeps the array as given rather than copying it; firing the change makes the table and
		 * its row sorter query all rows again.
		 */
		public void setData(AlarmDefinition[] data) {
			this.data = data;
			fireTableDataChanged();
		}

		@Override
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return "Tag";
			case 1:
				return "Sys";
			case 2:
				return "Code";
			case 3:
				return "Mask";
			case 4:
				return "Sev";
			case 5:
				return "Format/dim";
			case 6:
				return "Alarm text";
			case 7:
				return "Device text";
			case 8:
				return "Data text";
			case 9:
				return "Url";
			case 10:
				return "";
			}
			return super.getColumnName(columnIndex);
		}

		/**
		 * The classes chosen here select the renderers: String and Integer columns get
		 * TableRenderer, and column 10, with class Object, gets ObjectRenderer.
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return String.class;
			case 1:
				return String.class;
			case 2:
				return Integer.class;
			case 3:
				return Integer.class;
			case 4:
				return Integer.class;
			case 5:
				return String.class;
			case 6:
				return String.class;
			case 7:
				return String.class;
			case 8:
				return String.class;
			case 9:
				return String.class;
			case 10:
				return Object.class;
			}
			return super.getColumnClass(columnIndex);
		}

		@Override
		public int getColumnCount() {
			return 11;
		}

		@Override
		public int getRowCount() {
			if (data == null) {
				return 0;
			}
			return data.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (data == null) {
				return null;
			}
			// Row indexes are model indexes and are not range-checked, so callers must convert
			// view rows first.
			switch (columnIndex) {
			case 0:
				return data[rowIndex].getTag();
			case 1:
				return data[rowIndex].getSystem();
			case 2:
				return data[rowIndex].getCode();
			case 3:
				return data[rowIndex].getRegion();
			case 4:
				return data[rowIndex].getSeverity();
			case 5:
				// Joins the two values with a slash, for example format 3 and data size 5 give
				// "3/5".
				return String.valueOf(data[rowIndex].getFormat()) + "/" + data[rowIndex].getDataSize();
			case 6:
				return data[rowIndex].getAlarmText();
			case 7:
				return data[rowIndex].getDeviceText();
			case 8:
				return data[rowIndex].getDataText();
			case 9:
				return data[rowIndex].getUrl();
			// Columns 9 and 10 show the same URL, once as text and once as a clickable icon.
			case 10:
				return data[rowIndex].getUrl();
			}
			return null;
		}
	}

	public AlarmDefinitionsDialog(AlarmEngine engine) {
		this.engine = engine;
		initialize();
		setJMenuBar(getMyMenuBar());
	}

	/**
	 * The content panel must be built before the glass-pane visibility check, because that check
	 * reads the model's data directly.
	 */
	private void initialize() {
		setSize(1000, 300);
		setContentPane(getContentPanel());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("Alarm Definitions");
		setGlassPane(new JComponent() {
			/**
			 * serial version UID
			 */
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D stringGraphics = (Graphics2D) g;
				stringGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
				stringGraphics.setColor(Color.RED);

				// The font size grows with the width: a 1000-pixel dialog gives (800 - 25) / 8.3 +
				// 3 = 96.
				int fontSize = (int) (((getWidth() * 0.8) - 25.0) / 8.3 + 3.0);
				// Puts the baseline halfway between the panel height and the font size, for
				// example (240 + 96) / 2 = 168 for a 240-pixel panel.
				int height = (getContentPanel().getHeight() + fontSize) / 2;

				g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC, fontSize));
				stringGraphics.drawString("NO DEFINITIONS", (int) (getWidth() * 0.1), height);
			}
		});
		// No data has been set yet at this point, so the overlay starts out visible.
		getGlassPane().setVisible(model.data == null || model.data.length == 0);
	}

	/**
	 * Builds the menu bar once; later calls return the same instance.
	 */
	private JMenuBar getMyMenuBar() {
		if (menuBar == null) {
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
	 * Runs on a new thread so that the printer dialog and the print job do not block the Swing
	 * event thread; any failure is reported to the engine.
	 */
	private void print(final boolean toDefaultPrinter) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				PrinterJob printerJob = PrinterJob.getPrinterJob();
				printerJob.setJobName(getTitle());
				printerJob.setPrintable(AlarmDefinitionsDialog.this);
				try {
					if (toDefaultPrinter) {
						printerJob.setPrintService(PrintServiceLookup.lookupDefaultPrintService());
						Thread.yield();
						printerJob.print(engine.getPrintRequestAttributeSet());
					} else if (printerJob.printDialog(engine.getPrintRequestAttributeSet())) {
						Thread.yield();
						printerJob.print(engine.getPrintRequestAttributeSet());
					}
				} catch (Exception e) {
					engine.reportException(e);
				}
			}
		}).start();
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Everything is drawn onto a single page, so every index after 0 ends the job.
		if (pageIndex > 0) {
			return NO_SUCH_PAGE;
		}

		Graphics2D g2d = (Graphics2D) graphics;

		int height = getHeight();
		int width = getWidth();

		// Example: for a 1000x300 dialog on a 468x648 imageable area, xscale is 0.468 and yscale
		// is 2.16, so 0.468 keeps the whole panel on the paper.
		double w = pageFormat.getImageableWidth();
		double h = pageFormat.getImageableHeight();

		// 1.should always fit in the paper width and height
		// 2. use the min value
		double xscale = w / width;
		double yscale = h / height;
		double scale = Math.min(xscale, yscale);

		// 3.translate from origin point to the imageable area point
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

		// 4.perform scale transformation
		g2d.scale(scale, scale);

		// Double buffering is turned off while printing, so components paint straight into the
		// printer graphics; the earlier setting is restored afterwards.
		boolean doubleBuffer = RepaintManager.currentManager(AlarmDefinitionsDialog.this).isDoubleBufferingEnabled();
		RepaintManager.currentManager(AlarmDefinitionsDialog.this).setDoubleBufferingEnabled(false);
		getContentPanel().printAll(g2d);
		// Draws a frame around the printed panel in the scaled coordinates.
		g2d.drawRect(0, 0, getContentPanel().getWidth(), getContentPanel().getHeight());
		RepaintManager.currentManager(AlarmDefinitionsDialog.this).setDoubleBufferingEnabled(doubleBuffer);

		return PAGE_EXISTS;
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new BorderLayout());
			JScrollPane scroll = new JScrollPane(getTable());
			contentPanel.add(scroll, BorderLayout.CENTER);
		}
		return contentPanel;
	}

	/**
	 * Columns 2 to 4 and 10 get fixed widths, so extra width goes to the text columns.
	 */
	private JTable getTable() {
		if (table == null) {
			table = new JTable(getModel());

			table.getColumnModel().getColumn(2).setWidth(40);
			table.getColumnModel().getColumn(2).setMaxWidth(40);
			table.getColumnModel().getColumn(2).setMinWidth(40);

			table.getColumnModel().getColumn(3).setWidth(40);
			table.getColumnModel().getColumn(3).setMaxWidth(40);
			table.getColumnModel().getColumn(3).setMinWidth(40);

			table.getColumnModel().getColumn(4).setWidth(40);
			table.getColumnModel().getColumn(4).setMaxWidth(40);
			table.getColumnModel().getColumn(4).setMinWidth(40);

			table.getColumnModel().getColumn(10).setWidth(30);
			table.getColumnModel().getColumn(10).setMaxWidth(30);
			table.getColumnModel().getColumn(10).setMinWidth(30);

			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						// The view column can be used as the model column here only because
						// reordering of columns is turned off below.
						int col = table.columnAtPoint(e.getPoint());
						int row = table.rowAtPoint(e.getPoint());
						if (col == 10 && row >= 0) {
							// the view row differs from the model row once the table is sorted
							String url = (String) getModel().getValueAt(table.convertRowIndexToModel(row), col);
							// Opens only real URLs; blank and placeholder values are ignored,
							// matching what ObjectRenderer shows.
							if (url != null && url.trim().length() > 0 && !url.trim().equalsIgnoreCase("not supplied")
									&& !url.trim().equalsIgnoreCase("not applicable")) {
								try {
									URI uri = new URI(url);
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

			// With selection and focus turned off, the table works as a read-only display whose
			// only interaction is the double-click on the URL icon.
			table.setRowSelectionAllowed(false);
			table.setColumnSelectionAllowed(false);
			table.getTableHeader().setReorderingAllowed(false);
			table.setFocusable(false);
			// The sorter changes the order of view rows, which is why the click handler converts
			// rows to model indexes.
			table.setRowSorter(new TableRowSorter<TableModel>(getModel()));
			table.setDefaultRenderer(String.class, new TableRenderer());
			table.setDefaultRenderer(Integer.class, new TableRenderer());
			table.setDefaultRenderer(Object.class, new ObjectRenderer());
		}
		return table;
	}

	private TableModel getModel() {
		if (model == null) {
			model = new TableModel();
		}
		return model;
	}

	/**
	 * Replaces all rows and shows the "NO DEFINITIONS" overlay when the array is null or empty.
	 */
	public void updateAlarmDefinitions(AlarmDefinition[] defs) {
		getModel().setData(defs);
		getGlassPane().setVisible(defs == null || defs.length == 0);
	}
}
