/*
 * A non-modal dialog that plots the trend channels of one WatchdogMasterChannel in a TrendChart.
 * Beside the chart it shows a table of each channel's visibility, colour, name and cursor value,
 * plus controls for the time window and vertical scale. setWatchdogMasterChannel attaches a
 * channel: it moves the "busy" and "lastTouchedValue" listeners from the old channel to the new
 * one, hands the trend channels to the chart and refreshes the table. Chart events come back
 * through Acop listeners, where zooming reloads data and mouse moves update each channel's cursor
 * value. While the channel is busy, the controls are disabled and the glass pane paints a loading
 * message.
 */
package de.pellerio.tine.apps.fecrc.wdog;

import static de.pellerio.tine.apps.common.function.ItemListenerAdapter.selected;
import static de.pellerio.tine.apps.common.function.WindowCloseAdapter.closing;
import static de.pellerio.tine.apps.common.util.AdvancedButtonGroup.of;
import static de.pellerio.tine.apps.common.util.Utilities.addPrintItems;
import static de.pellerio.tine.apps.common.util.Utilities.addToGridPanel;
import static de.pellerio.tine.apps.common.util.Utilities.format;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;
import static de.pellerio.tine.apps.common.util.Utilities.setFixedSize;
import static de.pellerio.tine.apps.common.util.Utilities.stream;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.util.IconHelper;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.about.ApplicationInfo;
import de.pellerio.acop.chart.AcopAdapter;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.displayers.tools.AcopUtilities;
import de.pellerio.acop.print.logbook.PrintCallback;
import de.pellerio.acop.print.logbook.PrintUtilities;
import de.pellerio.acop.print.logbook.PrinterType;
import de.pellerio.tine.apps.common.ColorTableCellRenderer;
import de.pellerio.tine.apps.common.beans.TrendChart;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

@AutoScalable
public class HistoryDialog extends JDialog implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private TrendChart<WatchdogTrendChannel> chart;
	private JTable table;
	private ScalePanel scalePanel;
	private JLabel timeLabel;
	/**
	 * Null while no channel is attached; the window-closing listener sets it back to null.
	 */
	private WatchdogMasterChannel channel;
	/**
	 * Read when the chart is built and whenever a channel is attached; setAutoScale takes its own
	 * parameter of the same name and does not write this field.
	 */
	private boolean autoScale = true;

	private PrintUtilities printUtilities;

	/**
	 * One row per trend channel, read live from channel.getChannels(), so the table must be told
	 * with fireTableDataChanged whenever the channel changes.
	 */
	private class Model extends AbstractTableModel {
		private static final long serialVersionUID = 7713601717979710433L;

		@Override public int getColumnCount() {
			return 4;
		}

		@Override public int getRowCount() {
			if(channel == null)
				return 0;
			return channel.getChannels().length;
		}

		@Override public Class<?> getColumnClass(int columnIndex) {
			if(columnIndex == 0)
				return Boolean.class;
			else if(columnIndex == 1)
				return Color.class;
			else if(columnIndex == 2)
				return String.class;
			else if(columnIndex == 3)
				return String.class;

			return Object.class;
		}

		/**
		 * Only called for rows below getRowCount, which is zero without a channel, so channel is
		 * non-null here.
		 */
		@Override public Object getValueAt(int rowIndex, int columnIndex) {
			WatchdogTrendChannel ch = channel.getChannels()[rowIndex];

			if(columnIndex == 0)
				return ch.isVisible();
			else if(columnIndex == 1)
				return ch.getColor();
			else if(columnIndex == 2)
				return ch.getName();
			else if(columnIndex == 3)
				return AcopUtilities.formatValue(ch.getLastTouchedValue(), false);

			return null;
		}

		/**
		 * Columns 0 and 1 have no header text; getTable fixes their width to 20 pixels instead.
		 */
		@Override public String getColumnName(int column) {
			if(column == 2)
				return "Process";
			else if(column == 3)
				return "Cursor";

			return null;
		}

		@Override public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 0;
		}

		/**
		 * Only column 0 is editable, so aValue is always the checkbox Boolean.
		 */
		@Override public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			Boolean b = (Boolean) aValue;
			WatchdogTrendChannel ch = channel.getChannels()[rowIndex];
			ch.setVisible(b);
		}
	}

	/**
	 * A zoom turns vertical auto scale off when the chart reports itself zoomed, then reloads data
	 * for the zoomed X range converted with Utilities.toUTC.
	 */
	private class AcopEventRedirector extends AcopAdapter {
		@Override public void acopMouseZoom(AcopEvent zoom) {
			if(getChart().isZoomed())
				setAutoScale(false);
			reloadData(Utilities.toUTC(zoom.getZoomXMin()), Utilities.toUTC(zoom.getZoomXMax()));
		}
	}

	/**
	 * Holds two groups of radio buttons. The six time-window buttons each set the chart's date
	 * span ending now, and the remaining two choose default or auto vertical scale.
	 */
	private class ScalePanel extends JPanel {
		private static final long serialVersionUID = -7650299756265474336L;

		private JRadioButton last5Minutes;
		private JRadioButton lastHourButton;
		private JRadioButton lastEightHourButton;
		private JRadioButton lastDayButton;
		private JRadioButton lastWeekButton;
		private JRadioButton lastMonthButton;

		private JRadioButton autoScaleButton;
		private JRadioButton defaultScaleButton;

		ScalePanel() {
			last5Minutes = new JRadioButton("Last 5 Minutes");
			lastHourButton = new JRadioButton("Last Hour");
			lastEightHourButton = new JRadioButton("Last 8 Hours");
			lastDayButton = new JRadioButton("Last Day");
			lastWeekButton = new JRadioButton("Last Week");
			lastMonthButton = new JRadioButton("Last Month");

			of(new AbstractButton[] { last5Minutes, lastHourButton, lastEightHourButton, lastDayButton, lastWeekButton, lastMonthButton });

			// Hours are turned into milliseconds by setSelectedTimeInHours; for example, 5.0 /
			// 60.0 hours becomes 300000 ms.
			last5Minutes.addItemListener(selected(e -> setSelectedTimeInHours(5.0 / 60.0)));
			lastHourButton.addItemListener(selected(e -> setSelectedTimeInHours(1.0)));
			lastEightHourButton.addItemListener(selected(e -> setSelectedTimeInHours(8.0)));
			lastDayButton.addItemListener(selected(e -> setSelectedTimeInHours(24.0)));
			lastWeekButton.addItemListener(selected(e -> setSelectedTimeInHours(24.0 * 7.0)));
			lastMonthButton.addItemListener(selected(e -> setSelectedTimeInHours(24.0 * 30.0)));

			JPanel horizontalScalePanel = new JPanel(new GridLayout(6, 1));
			horizontalScalePanel.setBorder(BorderFactory.createTitledBorder("Time Window"));
			addToGridPanel(horizontalScalePanel,
					new Component[] { last5Minutes, lastHourButton, lastEightHourButton, lastDayButton, lastWeekButton, lastMonthButton });

			defaultScaleButton = new JRadioButton("Default Scale");
			autoScaleButton = new JRadioButton("Auto Scale");

			// An item listener fires on both selection and deselection, so auto scale is switched
			// off when this button is deselected and the default button needs no listener.
			autoScaleButton.addItemListener(e -> setAutoScale(e.getStateChange() == ItemEvent.SELECTED));

			of(new AbstractButton[] { defaultScaleButton, autoScaleButton });

			JPanel verticalScalePanel = new JPanel(new GridLayout(2, 1));
			verticalScalePanel.setBorder(BorderFactory.createTitledBorder("Vertical Scale"));
			verticalScalePanel.add(defaultScaleButton);
			verticalScalePanel.add(autoScaleButton);

			setLayout(new GridBagLayout());
			add(horizontalScalePanel, gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 0, 0, 2, 0));
			add(verticalScalePanel, gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 0, 0, 2, 0));

			// These selections fire the listeners during construction, while channel is null and
			// the scalePanel field is still unassigned, so only the chart's span and Y auto scale
			// change.
			lastDayButton.setSelected(true);
			autoScaleButton.setSelected(true);
		}

		/**
		 * JPanel.setEnabled does not cascade to child components, so each button is enabled
		 * individually.
		 */
		@Override public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);

			last5Minutes.setEnabled(enabled);
			lastHourButton.setEnabled(enabled);
			lastEightHourButton.setEnabled(enabled);
			lastDayButton.setEnabled(enabled);
			lastWeekButton.setEnabled(enabled);
			lastMonthButton.setEnabled(enabled);
			defaultScaleButton.setEnabled(enabled);
			autoScaleButton.setEnabled(enabled);
		}

		/**
		 * Example: 8 hours gives 28,800,000 ms, and the chart span runs from now minus that amount
		 * up to now. The channel's live span gets the same length only when a channel is attached.
		 */
		private void setSelectedTimeInHours(double hours) {
			if(channel != null)
				channel.setLiveSpan((long) (hours * 3600000.0));

			long stop = System.currentTimeMillis();
			long start = stop - (long) (hours * 3600000.0);

			getChart().setDateSpan(new DateSpan(new Date(start), new Date(stop)));
		}
	}

	public HistoryDialog(Component parent) {
		setSize(800, 600);
		setIconImage(IconHelper.createImage("wdog/wdog_128.png"));
		setModal(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setContentPane(createContentPane());
		setJMenuBar(createMenuBar());
		setLocationRelativeTo(parent);

		// Stopping and then detaching the channel removes this dialog's listeners from it before
		// DISPOSE_ON_CLOSE disposes the window.
		addWindowListener(closing(e -> {
			if(channel != null)
				channel.stop();
			setWatchdogMasterChannel(null);
		}));

		// Shown and hidden according to the busy state; it paints only while the channel reports
		// busy.
		setGlassPane(new JComponent() {
			private static final long serialVersionUID = 1L;

			@Override protected void paintComponent(Graphics g) {
				if(channel != null && channel.isBusy()) {
					Graphics2D gg = (Graphics2D) g;

					gg.setRenderingHints(Utilities.getRenderingHints());
					gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
					int height = HistoryDialog.this.getHeight() / 3;
					gg.setColor(Color.RED);

					// The font grows with the pane width; for a width of 800, (800*0.8-25)/8.3+3 =
					// 77.09, which truncates to 77.
					int fontSize = (int) ((getWidth() * 0.8 - 25) / 8.3 + 3);

					g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC, fontSize));
					int width = g.getFontMetrics().stringWidth("LOADING DATA...");

					// The text is centred horizontally and drawn at one third of the dialog's
					// height.
					gg.drawString("LOADING DATA...", (getWidth() - width) / 2, height);
				}
			}
		});
	}

	private JMenuBar createMenuBar() {
		JMenu fileMenu = new JMenu("File");

		addPrintItems(fileMenu, this::print);

		fileMenu.addSeparator();

		JMenuItem closeMI = new JMenuItem("Close");
		// Closing through a WINDOW_CLOSING event runs the same closing listener as the window's
		// close button.
		closeMI.addActionListener(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
		fileMenu.add(closeMI);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);

		return menuBar;
	}

	/**
	 * The dialog stays disabled until the print callback's finished re-enables it.
	 * channel.getContext() is dereferenced, so a channel must be attached.
	 */
	private void print(PrinterType printer) {
		setEnabled(false);
		getPrintUtilities().print(printer, channel.getContext(), false);
	}

	/**
	 * Created lazily to print the content pane; errors appear in a message dialog and log messages
	 * are discarded.
	 */
	private PrintUtilities getPrintUtilities() {
		if(printUtilities == null)
			printUtilities = new PrintUtilities(getContentPane(), new PrintCallback() {

				@Override public void reportException(Throwable e, String message) {
					JOptionPane.showMessageDialog(HistoryDialog.this, message, "Printing Error", JOptionPane.ERROR_MESSAGE);
				}

				@Override public void log(String message, int level) {
				}

				@Override public ApplicationInfo getApplicationInfo(String... data) {
					// Parameters parsed from data come first, then every system property
					// overwrites them, and finally app.name is fixed to "Watchdog".
					Map<String, String> params = new HashMap<>(de.pellerio.acop.launcher.Utilities.argsToParameters(data, System.getProperties()));
					System.getProperties().forEach((k, v) -> params.put((String) k, (String) v));
					params.put("app.name", "Watchdog");
					return new ApplicationInfo(params, new String[] { "de/pellerio/tine/apps/apps.version" });
				}

				@Override public void finished() {
					HistoryDialog.this.setEnabled(true);
				}
			}, true);

		return printUtilities;
	}

	/**
	 * Keeps the radio buttons in step when the scale changes from a zoom rather than a click. Auto
	 * mode refits a zoomed view, while manual mode reads its Y range from the channel's min and
	 * max.
	 */
	private void setAutoScale(boolean autoScale) {
		getChart().setYAutoScale(autoScale);

		if(scalePanel != null) {
			scalePanel.autoScaleButton.setSelected(autoScale);
			scalePanel.defaultScaleButton.setSelected(!autoScale);
		}

		if(autoScale) {
			if(getChart().isZoomed())
				getChart().autoScaleZoom();
		} else
			getChart().setYRange(channel.getMin(), channel.getMax());
	}

	private void reloadData(long start, long stop) {
		if(channel != null)
			channel.reloadData(start, stop);
	}

	private JPanel createContentPane() {
		JPanel contentPane = new JPanel(new BorderLayout());
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
		// Deferred because a proportional divider location needs the split pane to have a real
		// size.
		SwingUtilities.invokeLater(() -> splitPane.setDividerLocation(0.75));
		// A resize weight of 0.95 gives most of any extra width to the chart.
		splitPane.setResizeWeight(0.95);
		splitPane.setOneTouchExpandable(true);

		splitPane.setLeftComponent(getChart());

		timeLabel = new JLabel("Cursor: ");

		JScrollPane pane = new JScrollPane(getTable());

		JPanel rightPanel = new JPanel(new GridBagLayout());
		// A zero minimum size lets the divider collapse the right panel completely.
		rightPanel.setMinimumSize(new Dimension());

		rightPanel.add(pane, gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 0, 0, 5, 0));
		rightPanel.add(timeLabel, gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 0, 5, 5, 5));
		rightPanel.add(getScalePanel(), gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 0, 0, 5, 0));

		splitPane.setRightComponent(rightPanel);
		contentPane.add(splitPane, BorderLayout.CENTER);
		return contentPane;
	}

	/**
	 * Returns early for the same channel, so listeners are never added twice.
	 */
	public void setWatchdogMasterChannel(WatchdogMasterChannel channel) {
		if(this.channel == channel)
			return;

		if(this.channel != null) {
			this.channel.removePropertyChangeListener("busy", this);
			stream(this.channel.getChannels()).forEach(c -> c.removePropertyChangeListener("lastTouchedValue", this));
		}

		this.channel = channel;

		if(this.channel != null) {
			// The busy state is applied immediately because "busy" events only report later
			// changes.
			boolean isBusy = channel.isBusy();
			getTable().setEnabled(!isBusy);
			getScalePanel().setEnabled(!isBusy);
			getGlassPane().setVisible(isBusy);

			this.channel.addPropertyChangeListener("busy", this);
			stream(this.channel.getChannels()).forEach(c -> c.addPropertyChangeListener("lastTouchedValue", this));

			getChart().setChannels(this.channel.getChannels());
			// In manual mode this sets the Y range from the new channel's min and max.
			setAutoScale(autoScale);
			getChart().setYAxisLabel(channel.getProperty() + " [" + channel.getUnits() + "]");
			setTitle(channel.getProperty());
		} else
			getChart().setChannels(new WatchdogTrendChannel[0]);

		((Model) getTable().getModel()).fireTableDataChanged();
	}

	private ScalePanel getScalePanel() {
		if(scalePanel == null)
			scalePanel = new ScalePanel();

		return scalePanel;
	}

	/**
	 * tableChanged is overridden so that columns 0 and 1 are fixed to 20 pixels again after every
	 * model event.
	 */
	private JTable getTable() {
		if(table == null) {
			table = new JTable(new Model()) {
				private static final long serialVersionUID = -4462173288504282865L;

				@Override public void tableChanged(TableModelEvent e) {
					super.tableChanged(e);

					setFixedSize(getColumnModel(), 0, 20, false);
					setFixedSize(getColumnModel(), 1, 20, false);
				}
			};

			table.setDefaultRenderer(Color.class, new ColorTableCellRenderer());
		}

		return table;
	}

	private TrendChart<WatchdogTrendChannel> getChart() {
		if(chart == null) {
			chart = new TrendChart<>();
			chart.setShowGrid(true);
			// X auto scale is off because the X range comes from the time-window buttons and from
			// zooming.
			chart.setXAutoScale(false);
			chart.setYAutoScale(autoScale);
			chart.setAxisTraceVisible(true);
			chart.setDefaultLineMode(true, false);
			chart.setRightTimeLabel(true);
			chart.setLive(true);
			chart.setBestScale(true);
			chart.getAcop().addAcopListener(new AcopEventRedirector());
			chart.getAcop().addAcopListener(new AcopAdapter() {
				// The mouse X position is in seconds and is multiplied by 1000 for Date. Each
				// channel then updates its touched value, whose "lastTouchedValue" event refreshes
				// the table through propertyChange.
				@Override public void acopMouseMove(AcopEvent move) {
					double timestamp = move.getMousePositionX();
					timeLabel.setText("Cursor: " + format(new Date((long) (timestamp * 1000.0))));
					stream(channel.getChannels()).forEach(c -> c.updateTouchedValue(timestamp));
				}
			});
		}

		return chart;
	}

	@Override public void propertyChange(PropertyChangeEvent evt) {
		if("busy".equals(evt.getPropertyName())) {
			boolean isBusy = channel.isBusy();
			getTable().setEnabled(!isBusy);
			getScalePanel().setEnabled(!isBusy);
			getGlassPane().setVisible(isBusy);
		} else if("lastTouchedValue".equals(evt.getPropertyName())) {
			Model model = (Model) getTable().getModel();
			// Only column 3 across all rows is refreshed, so the checkboxes and colours are not
			// rebuilt on every mouse move.
			model.fireTableChanged(new TableModelEvent(model, 0, model.getRowCount() - 1, 3));
		}
	}
}
