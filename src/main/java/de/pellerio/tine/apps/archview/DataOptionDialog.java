/*
 * Non-modal options dialog that edits settings held by an ArchiverEngine and an ArchiverChart.
 * Each control writes its edits straight to the engine or chart through a listener added in
 * createContentPanel. initConnections then subscribes to engine and chart property changes so that
 * most controls follow values changed elsewhere, and copies the current values in. The constructor
 * must build the controls before initConnections runs, because every subscription there
 * dereferences a control field. The Filters button opens a FilterDialog that is built on first
 * use, and Autoscale X notifies listeners registered through addActionListener before rescaling
 * the chart.
 */
package de.pellerio.tine.apps.archview;

import static de.pellerio.tine.apps.common.function.ItemListenerAdapter.stateChanged;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.b;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.d;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.i;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.notb;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.p;
import static de.pellerio.tine.apps.common.function.WindowCloseAdapter.closed;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;
import static java.awt.GridBagConstraints.BOTH;
import static java.awt.GridBagConstraints.HORIZONTAL;
import static java.awt.GridBagConstraints.NONE;
import static java.awt.GridBagConstraints.NORTHWEST;
import static java.awt.GridBagConstraints.SOUTHEAST;
import static java.awt.GridBagConstraints.WEST;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.NumberField;

import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

@AutoScalable
public class DataOptionDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * initConnections and the extendedRange listener select whichever of these two buttons matches
	 * the engine's extended-range flag; only the automatic button carries a listener that writes
	 * back to the engine.
	 */
	private JRadioButton automaticWindowSizeButton;
	private JRadioButton normalWindowSizeButton;
	
	/**
	 * Enabled only while the engine's history browsing type is a central archive, both in the
	 * initial sync and on each historyBrowsingType change.
	 */
	private JButton filtersButton;
	
	/**
	 * Loaded from the engine when the control is built, and edits go back through
	 * setNumberOfHistoryPoints.
	 */
	private NumberField numberOfHistoryPointsField;
	 
	/**
	 * Edits the chart's live future offset in seconds, not an engine setting, and is loaded from
	 * the chart once in createContentPanel.
	 */
	private NumberField liveDataTimeOffsetField;
	private NumberField liveDataAppendBufferSizeField;
	private NumberField pollingRateField;
	
	private JCheckBox useAbsoluteXScaleBox;
	private JCheckBox plotBitChannelsAtZeroBox;

	
	/**
	 * Connection timeout in milliseconds, bounded to 100..20000 and mirrored from the engine's
	 * timeout property.
	 */
	private NumberField timeoutField;
	
	/**
	 * Default span in days, held as a Double; it is the only number field here that is not typed
	 * as Integer.
	 */
	private NumberField spanField;
	
	private JCheckBox displayUnknownDeviceNamesBox;

	/**
	 * Null until getFilterDialog first builds it; after that the same instance is reused.
	 */
	private FilterDialog filterDialog;
	
	/**
	 * Action command carried by the event sent to registered listeners when Autoscale X is
	 * pressed, so a listener can tell this event apart by its command.
	 */
	public static final String AUTOSCALE_COMMAND = "autoscale";
	/**
	 * Copy-on-write, so a listener may register while fireActionEvent iterates without a
	 * ConcurrentModificationException; each fire walks a snapshot, and a listener added twice is
	 * notified twice.
	 */
	private List<ActionListener> actionListeners =
			new CopyOnWriteArrayList<ActionListener>();

	private final ArchiverEngine engine;
	private final ArchiverChart chart;
	
	/**
	 * Both arguments are dereferenced at once by initialize and initConnections, so neither may be
	 * null.
	 */
	public DataOptionDialog(ArchiverEngine engine, ArchiverChart chart)
	{
		this.engine = engine;
		this.chart = chart;
		// initialize must come first: it builds every control that initConnections subscribes and
		// writes to, and those fields are still null before it runs.
		initialize();
		initConnections();

		//dispose the filter dialog together with this dialog
		addWindowListener(closed(e -> getFilterDialog().dispose()));
	}

	/**
	 * Registers the listeners that push outside changes into the controls, then copies current
	 * values so the controls reflect the state now rather than at construction; because listeners
	 * are added before the sync, a change arriving in between is still shown.
	 */
	private void initConnections() {
		// Enabled for a central archive, disabled for any other browsing type.
		engine.addPropertyChangeListener("historyBrowsingType", p((ArchiverEngine.BrowsingType t) -> filtersButton.setEnabled(t.isCentralArchive())));
		engine.addPropertyChangeListener("timeout", i(timeoutField::setValue));
		engine.addPropertyChangeListener("liveMode", notb(automaticWindowSizeButton::setEnabled));
		engine.addPropertyChangeListener("liveMode",notb(normalWindowSizeButton::setEnabled));
		// true selects the automatic button and false the normal one; for example, the engine
		// switching extendedRange to false selects No Extra Time.
		engine.addPropertyChangeListener("extendedRange", b(v -> (v ? automaticWindowSizeButton : normalWindowSizeButton).setSelected(true)));
		engine.addPropertyChangeListener("plotAllBitsAtZero", b(plotBitChannelsAtZeroBox::setSelected));
		engine.addPropertyChangeListener("liveDataAppendBufferSize", i(liveDataAppendBufferSizeField::setValue));
		engine.addPropertyChangeListener("defaultSpan", d(spanField::setValue));
		engine.addPropertyChangeListener("displayUnknownDeviceNames", b(displayUnknownDeviceNamesBox::setSelected));
		// This is the only subscription made on the chart rather than on the engine.
		chart.addPropertyChangeListener("absoluteTimeScaleEnabled", b(useAbsoluteXScaleBox::setSelected));
		engine.addPropertyChangeListener("pollingRate", i(pollingRateField::setValue));

		// This initial sync overrides the defaults chosen while building the controls.
		useAbsoluteXScaleBox.setSelected(chart.isAbsoluteTimeScaleEnabled());
		liveDataAppendBufferSizeField.setValue(engine.getLiveDataAppendBufferSize());
		pollingRateField.setValue(engine.getPollingRate());
		plotBitChannelsAtZeroBox.setSelected(engine.isPlotBitsAtZero());
		displayUnknownDeviceNamesBox.setSelected(engine.isDisplayUnknownDeviceNames());
		timeoutField.setValue(engine.getTimeout());
		(engine.isUseExtendedRange() ? automaticWindowSizeButton : normalWindowSizeButton).setSelected(true);
		// Same rule as the liveMode listeners: while live mode is on, neither window-size button
		// can be changed.
		automaticWindowSizeButton.setEnabled(!engine.isLiveMode());
		normalWindowSizeButton.setEnabled(!engine.isLiveMode());
		filtersButton.setEnabled(engine.getHistoryBrowsingType().isCentralArchive());
		spanField.setValue(engine.getDefaultSpan());
	}

	/**
	 * Sets the fixed window properties and installs the content panel; it must run before
	 * initConnections.
	 */
	private void initialize()
	{
	
		this.setModal(false);
		this.setTitle("Data Options");
		// Closing disposes the dialog rather than hiding it, just as the Close button does.
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setIconImage(Utilities.getImage("archiveviewer.png"));
		
		this.setContentPane(createContentPanel());
		this.setResizable(false);
		// Fixed 330 by 425 size; setResizable(false) above keeps the user from changing it.
		this.setSize(330, 425);
	}

	/**
	 * Creates every control, wires each one to write its edits to the engine or chart, and lays
	 * them out one setting per row with its label on the left.
	 */
	private JPanel createContentPanel()
	{		
		 
		JPanel contentPanel = new JPanel(new GridBagLayout());
		
		automaticWindowSizeButton = new JRadioButton("Automatic (+/- archive heartbeat)");
		automaticWindowSizeButton.addItemListener(stateChanged(engine::setUseExtendedRange));
		automaticWindowSizeButton.setToolTipText("One hour is added to each end of the timespan when gathering data");
		
		normalWindowSizeButton = new JRadioButton("No Extra Time");
		normalWindowSizeButton.setToolTipText("Data is loaded using the exact selected timespan");
		
		AdvancedButtonGroup.of(automaticWindowSizeButton, normalWindowSizeButton);
		// Starts from the engine's value, so the listener above passes no other value to the engine;
		// initConnections selects the matching button.
		automaticWindowSizeButton.setSelected(engine.isUseExtendedRange());
		
		JPanel windowSizePanel = new JPanel(new GridLayout(2, 1));
		Utilities.addToGridPanel(windowSizePanel, automaticWindowSizeButton, normalWindowSizeButton);
		windowSizePanel.setBorder(BorderFactory.createTitledBorder("Horizontal Axis Window Size"));
		
		filtersButton = new JButton("Filters...");
		// Opens the shared FilterDialog, building it on the first click.
		filtersButton.addActionListener(e -> getFilterDialog().setVisible(true));

		JButton autoscaleXButton = new JButton("Autoscale X");
		autoscaleXButton.addActionListener(e -> {
			// Listeners get an event whose source is this dialog and whose command is
			// AUTOSCALE_COMMAND, reusing the button event's ID; they are notified before the chart
			// rescales.
			fireActionEvent(new ActionEvent(this, e.getID(), AUTOSCALE_COMMAND));
			chart.autoScaleXOnce();
		});
		autoscaleXButton.setToolTipText("Autoscale Horizontal Axis Once");
		
		timeoutField = new NumberField();
		timeoutField.setNumberType(Integer.class);
		timeoutField.setFormat("%d");
		timeoutField.setMinimum(100);
		timeoutField.setMaximum(20000);
		// getLongValue is cast to int, and every value within the 100..20000 bounds set above fits
		// in an int.
		timeoutField.addPropertyChangeListener("value", e -> engine.setTimeout((int)timeoutField.getLongValue()));
		timeoutField.setToolTipText("Sets Timeout for All History Server Calls");
		
		
		useAbsoluteXScaleBox = new JCheckBox();
		useAbsoluteXScaleBox.setMargin(new Insets(0, 0, 0, 0));
		useAbsoluteXScaleBox.setToolTipText("Display Horizontal Axis in Absolute/Relative Scale");
		// Writes to the chart; the chart's absoluteTimeScaleEnabled listener in initConnections
		// reports later changes back to this box.
		useAbsoluteXScaleBox.addItemListener(stateChanged(chart::setAbsoluteTimeScaleEnabled));

		numberOfHistoryPointsField = new NumberField();
		numberOfHistoryPointsField.setNumberType(Integer.class);
		numberOfHistoryPointsField.setFormat("%d");
		numberOfHistoryPointsField.setMinimum(10);
		numberOfHistoryPointsField.setMaximum(Integer.MAX_VALUE);
		numberOfHistoryPointsField.setValue(engine.getNumberOfHistoryPoints());
		numberOfHistoryPointsField.setToolTipText("Enter new max number of points for history data");
		// The new value arrives as the event's value and is narrowed with intValue before reaching
		// the engine.
		numberOfHistoryPointsField.addPropertyChangeListener("value", p(v -> engine.setNumberOfHistoryPoints(((Number)v).intValue())));
		
		liveDataAppendBufferSizeField = new NumberField();
		liveDataAppendBufferSizeField.setNumberType(Integer.class);
		liveDataAppendBufferSizeField.setFormat("%d");
		liveDataAppendBufferSizeField.setMinimum(2);
		liveDataAppendBufferSizeField.setMaximum(Integer.MAX_VALUE);
		liveDataAppendBufferSizeField.setValue(engine.getLiveDataAppendBufferSize());
		liveDataAppendBufferSizeField.setToolTipText("Enter new max live data append buffer size");
		liveDataAppendBufferSizeField.addPropertyChangeListener("value", p(v -> engine.setLiveDataAppendBufferSize(((Number)v).intValue())));
		
		liveDataTimeOffsetField = new NumberField();
		liveDataTimeOffsetField.setNumberType(Integer.class);
		liveDataTimeOffsetField.setFormat("%d");
		liveDataTimeOffsetField.setMinimum(0);
		liveDataTimeOffsetField.setMaximum(Integer.MAX_VALUE);
		// Read from the chart, not the engine, and no later chart change updates this field.
		liveDataTimeOffsetField.setValue(chart.getLiveFutureOffset());
		liveDataTimeOffsetField.setToolTipText("Enter the offset in seconds between present" +
				" and right chart frame in live mode");
		liveDataTimeOffsetField.addPropertyChangeListener("value", p(v -> chart.setLiveFutureOffset(((Number)v).intValue())));

		pollingRateField = new NumberField();
		pollingRateField.setNumberType(Integer.class);
		pollingRateField.setFormat("%d");
		pollingRateField.setMinimum(100);
		pollingRateField.setMaximum(Integer.MAX_VALUE);
		// The engine value set here is set again in initConnections, which also subscribes to
		// later pollingRate changes.
		pollingRateField.setValue(engine.getPollingRate());
		pollingRateField.setToolTipText("Enter the polling rate for live data." +
				" Archiver usually doesn't have data at a rate faster than 1000 ms");
		pollingRateField.addPropertyChangeListener("value", p(v -> engine.setPollingRate(((Number)v).intValue())));
		
		plotBitChannelsAtZeroBox = new JCheckBox();
		plotBitChannelsAtZeroBox.setMargin(new Insets(0, 0, 0, 0));
		plotBitChannelsAtZeroBox.setMnemonic(KeyEvent.VK_P);
		plotBitChannelsAtZeroBox.addItemListener(stateChanged(engine::setPlotAllBitsAtZero));
		plotBitChannelsAtZeroBox.setToolTipText("Plot all Bit-Channels at 0 Y value (no offset for individual bits)");
		
		spanField = new NumberField();
		spanField.setNumberType(Double.class);
		// Two decimals: a span of 7 days shows as 7.00 and 0.5 shows as 0.50; the smallest
		// accepted value is 0.01.
		spanField.setFormat("%3.2f");
		spanField.setMinimum(0.01);
		spanField.setMaximum(Integer.MAX_VALUE);
		spanField.setValue(engine.getDefaultSpan());
		spanField.setToolTipText("Enter the default time span in days to be used when archiver starts");
		// Reads the field's own current value rather than the event's new value, then passes it to
		// the engine as a double.
		spanField.addPropertyChangeListener("value", e -> engine.setDefaultSpan(spanField.getValue().doubleValue()));
		
		// Disposes the dialog, the same as closing its window.
		JButton b = new JButton("Close");
		b.addActionListener(e -> this.dispose());
		
		JTextArea warningLabel = new JTextArea("A large number of points could result in truncation unless the targeted "
				+ "server is known to have increased its transport buffer size");
		warningLabel.setFont(warningLabel.getFont().deriveFont(Font.ITALIC));
		warningLabel.setEditable(false);
		warningLabel.setLineWrap(true);
		warningLabel.setWrapStyleWord(true);
		// Uses the dialog's background so the read-only, word-wrapped text area looks like a
		// label.
		warningLabel.setBackground(getBackground());
		
		displayUnknownDeviceNamesBox = new JCheckBox();
		displayUnknownDeviceNamesBox.setMargin(new Insets(0, 0, 0, 0));
		displayUnknownDeviceNamesBox.setMnemonic(KeyEvent.VK_U);
		displayUnknownDeviceNamesBox.addItemListener(stateChanged(engine::setDisplayUnknownDeviceNames));
		displayUnknownDeviceNamesBox.setToolTipText("Display devices without defined names in the selector as #N");

		contentPanel.add(windowSizePanel, gbc(0, 0, 2, 1, 1, 0, NORTHWEST, HORIZONTAL, 5));	
		contentPanel.add(new JLabel("Use Absolute X Scale:"), gbc(0, 1, 1, 1, 0, 0, NORTHWEST, NONE, 0, 5, 5, 5));
		contentPanel.add(useAbsoluteXScaleBox, gbc(1, 1, 1, 1, 1, 0, NORTHWEST, HORIZONTAL, 0, 0, 5, 5));
		contentPanel.add(autoscaleXButton, gbc(0, 2, 2, 1, 0, 0, NORTHWEST, NONE, 0, 5, 5, 5));	
		contentPanel.add(new JLabel("Live Mode Time Offset [s]:"), gbc(0, 3, 1, 1, 0, 0, NORTHWEST, NONE, 0, 5, 5, 5));
		contentPanel.add(liveDataTimeOffsetField, gbc(1, 3, 1, 1, 1, 0, NORTHWEST, HORIZONTAL, 0, 0, 5, 5));
		contentPanel.add(new JLabel("Plot Bit Channels At Zero:"), gbc(0, 4, 1, 1, 0, 0, NORTHWEST, NONE, 0, 5, 5, 5));
		contentPanel.add(plotBitChannelsAtZeroBox, gbc(1, 4, 1, 1, 0, 0, NORTHWEST, NONE, 0, 0, 5, 5));
		contentPanel.add(new JLabel("Live Data Append Buffer Size:"), gbc(0, 5, 1, 1, 0, 0, NORTHWEST, NONE, 0, 5, 5, 5));
		contentPanel.add(liveDataAppendBufferSizeField, gbc(1, 5, 1, 1, 1, 0, NORTHWEST, HORIZONTAL, 0, 0, 5, 5));
		contentPanel.add(new JLabel("Number of History Points:"), gbc(0, 6, 1, 1, 0, 0, NORTHWEST, NONE, 0, 5, 5, 5));
		contentPanel.add(numberOfHistoryPointsField, gbc(1, 6, 1, 1, 1, 0, NORTHWEST, HORIZONTAL, 0, 0, 5, 5));
		contentPanel.add(warningLabel, gbc(0, 7, 2, 1, 1, 0, WEST, BOTH, 0, 5, 5, 5));
		contentPanel.add(new JLabel("Polling rate [ms]:"), gbc(0, 8, 1, 1, 0, 0, WEST, NONE, 0, 5, 5, 5));
		contentPanel.add(pollingRateField, gbc(1, 8, 1, 1, 0, 0, WEST, HORIZONTAL, 0, 0, 5, 5));
		contentPanel.add(new JLabel("Connection Timeout [ms]:"), gbc(0, 9, 1, 1, 0, 0, WEST, NONE, 0, 5, 5, 5));
		contentPanel.add(timeoutField, gbc(1, 9, 1, 1, 0, 0, WEST, HORIZONTAL, 0, 0, 5, 5));
		contentPanel.add(new JLabel("Default Time Span [days]:"), gbc(0, 10, 1, 1, 0, 0, WEST, NONE, 0, 5, 5, 5));
		contentPanel.add(spanField, gbc(1, 10, 1, 1, 0, 0, WEST, HORIZONTAL, 0, 0, 5, 5));
		contentPanel.add(filtersButton, gbc(0, 11, 2, 1, 0, 0, WEST, NONE, 0, 5, 5, 5));
		contentPanel.add(new JLabel("Display Unknown Device Names:"), gbc(0, 12, 1, 1, 0, 0, NORTHWEST, NONE, 0, 5, 5, 5));
		contentPanel.add(displayUnknownDeviceNamesBox, gbc(1, 12, 1, 1, 0, 0, NORTHWEST, NONE, 0, 0, 5, 5));
		contentPanel.add(b, gbc(0, 13, 2, 1, 0, 1, SOUTHEAST, NONE, 5));
		return contentPanel;
	}

	/**
	 * Creates the filter dialog for the engine and centres it on this dialog only when it is
	 * created; later calls return the same instance wherever it has since been moved.
	 */
	private FilterDialog getFilterDialog()
	{
		if(filterDialog == null){
			filterDialog = new FilterDialog(engine);
			filterDialog.setLocationRelativeTo(this);
		}
		return filterDialog;
	}

	/**
	 * Notifies listeners in registration order on the calling thread; with none registered,
	 * nothing happens.
	 */
	private void fireActionEvent(ActionEvent e)
	{
		actionListeners.forEach(l -> l.actionPerformed(e));
	}

	/**
	 * This class never removes listeners, so each one added here receives every later autoscale
	 * event.
	 */
	public void addActionListener(ActionListener listener)
	{
		actionListeners.add(listener);
	}
}
