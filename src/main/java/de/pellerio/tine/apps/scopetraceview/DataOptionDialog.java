/*
 * Shows a non-modal dialog that edits the data loading options held by a ScopeTraceEngine, its
 * event helper and an STVTrendChart, keeping widgets and models bound in both directions.
 * createContentPanel builds each widget and wires its edits straight into the engine or chart.
 * initConnections then registers property listeners so outside changes update the widgets, and
 * copies the current model values in. The constructor must run initialize before initConnections,
 * because initConnections dereferences the widget fields that initialize creates. The Autoscale X
 * button also notifies any listener added through addActionListener, passing the AUTOSCALE_COMMAND
 * string.
 */
package de.pellerio.tine.apps.scopetraceview;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.NumberField;

import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

/**
 * <code>DataOptionDialog</code> is a dialog which displays simple data load options.
 */
@AutoScalable
public class DataOptionDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JRadioButton automaticWindowSizeButton;

	private JRadioButton normalWindowSizeButton;

	private JButton autoscaleXButton;

	private NumberField numberOfHistoryPointsField;

	private NumberField liveDataAppendBufferSizeField;

	private JCheckBox useAbsoluteXScaleBox;

	private NumberField timeoutField;

	private NumberField spanField;

	private NumberField numberOfEventsField;

	public static final String AUTOSCALE_COMMAND = "autoscale";

	/**
	 * Copy-on-write list, so fireActionEvent iterates a snapshot; a listener added during dispatch
	 * does not disturb the loop and only hears later events.
	 */
	private List<ActionListener> actionListeners = new CopyOnWriteArrayList<>();

	private final ScopeTraceEngine engine;
	private final STVTrendChart chart;

	public DataOptionDialog(ScopeTraceEngine engine, STVTrendChart chart) {
		this.engine = engine;
		this.chart = chart;
		initialize();
		initConnections();
	}

	private void initConnections() {
		// Model-to-widget direction: each listener mirrors a property of the engine, its event
		// helper or the chart into the matching widget, so changes made elsewhere show here while
		// the dialog is open.
		engine.addPropertyChangeListener("timeout", PropertyChangeListenerAdapter.i(timeoutField::setValue));
		// The window size choice can only be edited when the engine is not in live mode; notb
		// hands setEnabled the inverted boolean, so liveMode true disables both buttons.
		engine.addPropertyChangeListener("liveMode", PropertyChangeListenerAdapter.notb(automaticWindowSizeButton::setEnabled));
		engine.addPropertyChangeListener("liveMode", PropertyChangeListenerAdapter.notb(normalWindowSizeButton::setEnabled));
		// extendedRange true selects the Automatic button and false selects No Extra Time, so the
		// pair follows the engine's current choice.
		engine.addPropertyChangeListener("extendedRange", PropertyChangeListenerAdapter.b(v -> (v ? automaticWindowSizeButton : normalWindowSizeButton).setSelected(true)));
		engine.addPropertyChangeListener("liveDataAppendBufferSize", PropertyChangeListenerAdapter.i(liveDataAppendBufferSizeField::setValue));
		engine.addPropertyChangeListener("defaultSpan", PropertyChangeListenerAdapter.d(spanField::setValue));
		engine.getEventHelper().addPropertyChangeListener("numberOfEvents", PropertyChangeListenerAdapter.i(numberOfEventsField::setValue));
		chart.addPropertyChangeListener("absoluteTimeScaleEnabled", PropertyChangeListenerAdapter.b(useAbsoluteXScaleBox::setSelected));
		// Property listeners only react to later changes, so the current values are copied in once
		// here; numberOfHistoryPointsField has no model listener and keeps the value it received
		// in createContentPanel.
		useAbsoluteXScaleBox.setSelected(chart.isAbsoluteTimeScaleEnabled());
		liveDataAppendBufferSizeField.setValue(engine.getLiveDataAppendBufferSize());
		timeoutField.setValue(engine.getTimeout());
		// Both buttons are set explicitly from the same flag, so the selection matches the engine
		// even before any extendedRange event arrives.
		automaticWindowSizeButton.setSelected(engine.isUseExtendedRange());
		automaticWindowSizeButton.setEnabled(!engine.isLiveMode());
		normalWindowSizeButton.setEnabled(!engine.isLiveMode());
		normalWindowSizeButton.setSelected(!engine.isUseExtendedRange());
		spanField.setValue(engine.getDefaultSpan());
		numberOfEventsField.setValue(engine.getEventHelper().getNumberOfEvents());
	}

	/**
	 * Initializes the dialog and all of its components.
	 */
	private void initialize() {
		// Non-modal, so the chart and main window stay usable while the options are open; closing
		// disposes the dialog rather than hiding it.
		setModal(false);
		setTitle("Data Options");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(Utilities.getImage("archiveviewer.png"));
		setContentPane(createContentPanel());
		setResizable(false);
		setSize(330, 360);
	}

	/**
	 * Creates the components and lays them out in the content panel.
	 *
	 * @return the built content panel
	 */
	private JPanel createContentPanel() {
		JPanel contentPanel = new JPanel(new GridBagLayout());

		//Create window size buttons
		automaticWindowSizeButton = new JRadioButton("Automatic (+/- heartbeat)");
		// The No Extra Time button has no listener of its own, so the engine learns of either
		// choice solely through changes to this button's state.
		automaticWindowSizeButton.addItemListener(ItemListenerAdapter.stateChanged(engine::setUseExtendedRange));
		automaticWindowSizeButton.setToolTipText("One hour is added to each end of the timespan when gathering data");
		normalWindowSizeButton = new JRadioButton("No Extra Time");
		normalWindowSizeButton.setToolTipText("Data is loaded using the exact selected timespan");
		AdvancedButtonGroup.of(new AbstractButton[]{automaticWindowSizeButton, normalWindowSizeButton});

		//Create window size panel
		JPanel windowSizePanel = new JPanel(new GridLayout(2, 1));
		Utilities.addToGridPanel(windowSizePanel, new Component[]{automaticWindowSizeButton, normalWindowSizeButton});
		windowSizePanel.setBorder(BorderFactory.createTitledBorder("Horizontal Axis Window Size"));

		autoscaleXButton = new JButton("Autoscale X");
		autoscaleXButton.addActionListener(e -> {
			// Listeners are told first, with this dialog as source and AUTOSCALE_COMMAND as
			// command; then the chart rescales its horizontal axis a single time.
			fireActionEvent(new ActionEvent(this, e.getID(), AUTOSCALE_COMMAND));
			chart.autoScaleXOnce();
		});
		autoscaleXButton.setToolTipText("Autoscale Horizontal Axis Once");

		timeoutField = new NumberField();
		timeoutField.setNumberType(Integer.class);
		timeoutField.setFormat("%d");
		// Timeout is bounded to 100..20000 ms; the listener narrows the long value to int, which
		// holds for any value in that range.
		timeoutField.setMinimum(100);
		timeoutField.setMaximum(20000);
		timeoutField.addPropertyChangeListener("value", evt -> engine.setTimeout((int) timeoutField.getLongValue()));
		timeoutField.setToolTipText("Sets Timeout for All History Server Calls");

		useAbsoluteXScaleBox = new JCheckBox();
		useAbsoluteXScaleBox.setMargin(new Insets(0, 0, 0, 0));
		useAbsoluteXScaleBox.setToolTipText("Display Horizontal Axis in Absolute/Relative Scale");
		// Widget-to-model direction: toggling the box sets the chart's absolute time scale, which
		// in turn fires absoluteTimeScaleEnabled back to the listener registered in
		// initConnections.
		useAbsoluteXScaleBox.addItemListener(ItemListenerAdapter.stateChanged(chart::setAbsoluteTimeScaleEnabled));

		numberOfHistoryPointsField = new NumberField();
		numberOfHistoryPointsField.setNumberType(Integer.class);
		numberOfHistoryPointsField.setFormat("%d");
		// The history point count is kept at 10 or more; the listener passes each new value to the
		// engine as an int.
		numberOfHistoryPointsField.setMinimum(10);
		numberOfHistoryPointsField.setMaximum(Integer.MAX_VALUE);
		numberOfHistoryPointsField.setValue(engine.getNumberOfHistoryPoints());
		numberOfHistoryPointsField.setToolTipText("Enter new max number of points for history data");
		numberOfHistoryPointsField.addPropertyChangeListener("value",
				PropertyChangeListenerAdapter.p(v ->
						engine.setNumberOfHistoryPoints(((Number) v).intValue())));
		numberOfEventsField = new NumberField();
		numberOfEventsField.setNumberType(Integer.class);
		numberOfEventsField.setFormat("%d");
		// At least one event is required; edits go to the engine's event helper rather than to the
		// engine itself.
		numberOfEventsField.setMinimum(1);
		numberOfEventsField.setMaximum(Integer.MAX_VALUE);
		numberOfEventsField.setValue(engine.getEventHelper().getNumberOfEvents());
		numberOfEventsField.setToolTipText("Enter new max number of events");
		numberOfEventsField.addPropertyChangeListener("value",
				PropertyChangeListenerAdapter.p(v ->
						engine.getEventHelper().setNumberOfEvents(((Number) v).intValue())));
		liveDataAppendBufferSizeField = new NumberField();
		liveDataAppendBufferSizeField.setNumberType(Integer.class);
		liveDataAppendBufferSizeField.setFormat("%d");
		// The append buffer needs at least 2 entries; each new value is handed to the engine as an
		// int.
		liveDataAppendBufferSizeField.setMinimum(2);
		liveDataAppendBufferSizeField.setMaximum(Integer.MAX_VALUE);
		liveDataAppendBufferSizeField.setValue(engine.getLiveDataAppendBufferSize());
		liveDataAppendBufferSizeField.setToolTipText("Enter new max live data append buffer size");
		liveDataAppendBufferSizeField.addPropertyChangeListener("value",
				PropertyChangeListenerAdapter.p(v ->
						engine.setLiveDataAppendBufferSize(((Number) v).intValue())));

		spanField = new NumberField();
		// The span is a double in days, shown with two decimals, with 0.01 day as its lower bound;
		// Integer.MAX_VALUE serves only as a large upper bound.
		spanField.setNumberType(Double.class);
		spanField.setFormat("%3.2f");
		spanField.setMinimum(0.01);
		spanField.setMaximum(Integer.MAX_VALUE);
		spanField.setValue(engine.getDefaultSpan());
		spanField.setToolTipText("Enter the default time span in days to be used when archiver starts");
		spanField.addPropertyChangeListener("value",
				PropertyChangeListenerAdapter.p(v ->
						engine.setDefaultSpan(((Number) v).doubleValue())));

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> dispose());

		JTextArea warningLabel = new JTextArea("A large number of points could result in truncation unless the targeted server is known to have increased its transport buffer size");
		warningLabel.setFont(warningLabel.getFont().deriveFont(Font.ITALIC));
		warningLabel.setEditable(false);
		warningLabel.setLineWrap(true);
		warningLabel.setWrapStyleWord(true);
		// Matching the dialog background and disabling editing makes the wrapped text area read
		// like a multi-line label under the history points field.
		warningLabel.setBackground(getBackground());

		// Rows jump from 2 to 5; GridBagLayout gives empty rows no height, so the gap is not
		// visible.
		contentPanel.add(windowSizePanel, Utilities.gbc(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 5));
		contentPanel.add(new JLabel("Use Absolute X Scale:"), Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 5, 5, 5));
		contentPanel.add(useAbsoluteXScaleBox, Utilities.gbc(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
		contentPanel.add(autoscaleXButton, Utilities.gbc(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 5, 5, 5));
		contentPanel.add(new JLabel("Live Data Append Buffer Size:"), Utilities.gbc(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 5, 5, 5));
		contentPanel.add(liveDataAppendBufferSizeField, Utilities.gbc(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
		contentPanel.add(new JLabel("Number of History Points:"), Utilities.gbc(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 5, 5, 5));
		contentPanel.add(numberOfHistoryPointsField, Utilities.gbc(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
		contentPanel.add(warningLabel, Utilities.gbc(0, 7, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0, 5, 5, 5));
		contentPanel.add(new JLabel("Number of Events:"), Utilities.gbc(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 5, 5, 5));
		contentPanel.add(numberOfEventsField, Utilities.gbc(1, 8, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
		contentPanel.add(new JLabel("Connection Timeout [ms]:"), Utilities.gbc(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 5, 5, 5));
		contentPanel.add(timeoutField, Utilities.gbc(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
		contentPanel.add(new JLabel("Default Time Span [days]:"), Utilities.gbc(0, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 5, 5, 5));
		contentPanel.add(spanField, Utilities.gbc(1, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
		// weighty 1.0 on the last row gives all spare height to the close button's cell, so with
		// SOUTHEAST it sits in the bottom-right corner while the other rows stay packed at the
		// top.
		contentPanel.add(closeButton, Utilities.gbc(0, 11, 2, 1, 0.0, 1.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, 5));

		return contentPanel;
	}

	/**
	 * Runs each listener on the calling thread, which for the autoscale button is the Swing event
	 * thread.
	 */
	private void fireActionEvent(ActionEvent e) {
		actionListeners.forEach(l -> l.actionPerformed(e));
	}

	public void addActionListener(ActionListener listener) {
		actionListeners.add(listener);
	}
}
