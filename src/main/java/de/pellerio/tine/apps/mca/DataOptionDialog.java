/*
 * Non-modal settings dialog that shows and edits data-acquisition options held by an MCAEngine and
 * display options of one or more trend charts. Construction builds every widget in
 * getContentPanel, through initialize, and then initConnections binds engine and chart property
 * changes back onto the widgets and pushes the current values in. Edits flow the other way: each
 * field's "value" listener writes straight to the engine or to every chart, so there is no apply
 * step and Close only disposes the dialog. The Autoscale X button also notifies listeners
 * registered through addActionListener before rescaling each chart.
 */
package de.pellerio.tine.apps.mca;

import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.b;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.d;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.i;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.notb;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.p;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.NumberField;

import de.pellerio.tine.apps.common.beans.AnnotatedTrendChart;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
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

	private JRadioButton automaticWindowSizeButton;
	private JRadioButton normalWindowSizeButton;
	private JPanel windowSizePanel;
	private JButton autoscaleXButton;

	private NumberField numberOfHistoryPointsField;
	private NumberField liveDataTimeOffsetField;
	private NumberField liveDataAppendBufferSizeField;
	private NumberField pollingRateField;
	private JCheckBox useAbsoluteXScaleBox;
	private NumberField timeoutField;
	private NumberField spanField;		//the default span used in history mode when mca starts
	private NumberField liveSpanField;	//the default span used in live mode when mca starts
	private JPanel contentPanel;

	public static final String AUTOSCALE_COMMAND = "autoscale";
	/**
	 * Copy-on-write list, so a listener may be added while fireActionEvent is iterating without a
	 * ConcurrentModificationException.
	 */
	private List<ActionListener> actionListeners = new CopyOnWriteArrayList<ActionListener>();
	
	private final MCAEngine engine;

	/**
	 * Every chart receives the edits, but the displayed absolute-scale state and live offset are
	 * read from charts[0] only, so at least one chart must be passed or construction fails with an
	 * index error.
	 */
	private final AnnotatedTrendChart<?>[] charts;
	
	public DataOptionDialog(MCAEngine engine, AnnotatedTrendChart<?>... charts) {
		this.engine = engine;
		this.charts = charts;
		// Must run before initConnections, which dereferences the fields that getContentPanel
		// creates; swapping the two calls throws a NullPointerException.
		initialize();
		initConnections();
	}

	private void initConnections() {
		// Keeps the dialog in step when the engine is changed elsewhere; the field's own "value"
		// listener then writes the same value back to the engine.
		engine.addPropertyChangeListener("timeout", i(timeoutField::setValue));
		// Window-size choice is disabled while the engine is in live mode and enabled otherwise.
		engine.addPropertyChangeListener("liveMode", notb(automaticWindowSizeButton::setEnabled));
		engine.addPropertyChangeListener("liveMode", notb(normalWindowSizeButton::setEnabled));

		// A true extendedRange selects "Automatic", false selects "No Extra Time".
		engine.addPropertyChangeListener("extendedRange", b(v -> (v ? automaticWindowSizeButton : normalWindowSizeButton).setSelected(true)));
		engine.addPropertyChangeListener("liveDataAppendBufferSize", i(liveDataAppendBufferSizeField::setValue));
		engine.addPropertyChangeListener("defaultSpan", d(spanField::setValue));
		engine.addPropertyChangeListener("defaultLiveSpan", i(liveSpanField::setValue));
		
		// Only charts[0] is observed; the checkbox assumes all charts share that chart's setting.
		charts[0].addPropertyChangeListener("absoluteTimeScaleEnabled", b(useAbsoluteXScaleBox::setSelected));
		engine.addPropertyChangeListener("pollingRate", i(pollingRateField::setValue));
		
		// Listeners above react only to later changes, so the current state is copied in once here
		// as well.
		pollingRateField.setValue(engine.getPollingRate());
		useAbsoluteXScaleBox.setSelected(charts[0].isAbsoluteTimeScaleEnabled());
		liveDataAppendBufferSizeField.setValue(engine.getLiveDataAppendBufferSize());
		timeoutField.setValue(engine.getTimeout());
		(engine.isUseExtendedRange() ? automaticWindowSizeButton : normalWindowSizeButton).setSelected(true);
		automaticWindowSizeButton.setEnabled(!engine.isLiveMode());
		normalWindowSizeButton.setEnabled(!engine.isLiveMode());
		spanField.setValue(engine.getDefaultSpan());
		liveSpanField.setValue(engine.getDefaultLiveSpan());
	}

	private void initialize() {
		this.setModal(false);
		this.setTitle("Data Options");
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setIconImage(Utilities.getImage("multichannelanalyzer.png"));
		setContentPane(getContentPanel());
		this.setResizable(false);
		pack();

		// Width is fixed at 330 px while the height keeps the packed height plus 25 px, which
		// leaves room for the wrapping warning text.
		this.setSize(330, this.getHeight() + 25);
	}

	private JPanel getContentPanel() {
		// Lazily built once; a second call returns the same panel, so the widgets and their
		// listeners are never created twice.
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());
			this.automaticWindowSizeButton = new JRadioButton("Automatic (+/- archive heartbeat)");
			// Only this button carries a listener, and its selection state is passed straight to
			// the engine, so selecting "No Extra Time" reaches the engine only through this button
			// changing state.
			automaticWindowSizeButton.addItemListener(ItemListenerAdapter.stateChanged(this.engine::setUseExtendedRange));
			automaticWindowSizeButton.setToolTipText("One hour is added to each end of the timespan when gathering data");

			normalWindowSizeButton = new JRadioButton("No Extra Time");
			normalWindowSizeButton.setToolTipText("Data is loaded using the exact selected timespan");
			AdvancedButtonGroup.of(automaticWindowSizeButton, normalWindowSizeButton);
			// Starts from the engine's value, so the listener above passes no other value to the
			// engine; initConnections selects the matching button.
			automaticWindowSizeButton.setSelected(engine.isUseExtendedRange());

			windowSizePanel = new JPanel(new GridLayout(2, 1));
			Utilities.addToGridPanel(windowSizePanel, automaticWindowSizeButton, normalWindowSizeButton);
			windowSizePanel
					.setBorder(BorderFactory.createTitledBorder("Horizontal Axis Window Size"));

			autoscaleXButton = new JButton("Autoscale X");
			autoscaleXButton.addActionListener(e -> {
				// Listeners are notified first, with this dialog as the source and the original
				// event id, then each chart autoscales once.
				fireActionEvent(new ActionEvent(this, e.getID(), AUTOSCALE_COMMAND));
				for (AnnotatedTrendChart<?> c : charts)
					c.autoScaleXOnce();
			});
			autoscaleXButton.setToolTipText("Autoscale Horizontal Axis Once");

			timeoutField = new NumberField();
			timeoutField.setNumberType(Integer.class);
			timeoutField.setFormat("%d");
			timeoutField.setMinimum(100);
			timeoutField.setMaximum(20000);
			timeoutField
					.addPropertyChangeListener("value", e -> engine.setTimeout((int) timeoutField.getLongValue()));
			timeoutField.setToolTipText("Sets Timeout for All History Server Calls");

			useAbsoluteXScaleBox = new JCheckBox();
			useAbsoluteXScaleBox.setMargin(new Insets(0, 0, 0, 0));
			useAbsoluteXScaleBox.setToolTipText("Display Horizontal Axis in Absolute/Relative Scale");
			// The checked state is applied to every chart; initConnections mirrors charts[0] back
			// into the box.
			useAbsoluteXScaleBox.addItemListener(ItemListenerAdapter.stateChanged(e -> 
				Arrays.stream(charts).forEach(c -> c.setAbsoluteTimeScaleEnabled(e))));

			numberOfHistoryPointsField = new NumberField();
			numberOfHistoryPointsField.setNumberType(Integer.class);
			numberOfHistoryPointsField.setFormat("%d");
			numberOfHistoryPointsField.setMinimum(10);
			numberOfHistoryPointsField.setMaximum(Integer.MAX_VALUE);
			// Unlike most fields, this one gets no engine listener in initConnections, so it shows
			// the value read here when the dialog was built.
			numberOfHistoryPointsField.setValue(this.engine.getNumberOfHistoryPoints());
			numberOfHistoryPointsField.setToolTipText("Enter new max number of points for history data");

			numberOfHistoryPointsField.addPropertyChangeListener("value", 
					p(v -> engine.setNumberOfHistoryPoints(((Number)v).intValue())));

			liveDataAppendBufferSizeField = new NumberField();
			liveDataAppendBufferSizeField.setNumberType(Integer.class);
			liveDataAppendBufferSizeField.setFormat("%d");
			liveDataAppendBufferSizeField.setMinimum(2);
			liveDataAppendBufferSizeField.setMaximum(Integer.MAX_VALUE);
			liveDataAppendBufferSizeField.setValue(this.engine.getLiveDataAppendBufferSize());
			liveDataAppendBufferSizeField.setToolTipText("Enter new max live data append buffer size");
			liveDataAppendBufferSizeField.addPropertyChangeListener("value", 
					p(v -> engine.setLiveDataAppendBufferSize(((Number)v).intValue())));

			liveDataTimeOffsetField = new NumberField();
			liveDataTimeOffsetField.setNumberType(Integer.class);
			liveDataTimeOffsetField.setFormat("%d");
			liveDataTimeOffsetField.setMinimum(0);
			liveDataTimeOffsetField.setMaximum(Integer.MAX_VALUE);
			// Initial value comes from charts[0] only; edits below overwrite the offset on all
			// charts.
			liveDataTimeOffsetField.setValue(charts[0].getLiveFutureOffset());
			liveDataTimeOffsetField
					.setToolTipText("Enter the offset in seconds between present and right chart frame in live mode");

			liveDataTimeOffsetField.addPropertyChangeListener("value", 
					p(v -> Arrays.stream(charts).forEach(c -> c.setLiveFutureOffset(((Number)v).intValue()))));
					
			pollingRateField = new NumberField();
			pollingRateField.setNumberType(Integer.class);
			pollingRateField.setFormat("%d");
			pollingRateField.setMinimum(100);
			pollingRateField.setMaximum(Integer.MAX_VALUE);
			pollingRateField.setValue(this.engine.getPollingRate());
			pollingRateField.setToolTipText("Enter the polling rate for live data. Archiver usually doesn't have data at a rate faster than 1000 ms");

			pollingRateField.addPropertyChangeListener("value", 
					p(v -> engine.setPollingRate(((Number)v).intValue())));

			spanField = new NumberField();
			// Unlike the other fields, the span is a Double, so fractional days such as 0.5 are
			// allowed, with 0.01 days as the smallest value.
			spanField.setNumberType(Double.class);
			spanField.setFormat("%3.2f");
			spanField.setMinimum(0.01);
			spanField.setMaximum(Integer.MAX_VALUE);
			spanField.setValue(this.engine.getDefaultSpan());
			spanField.setToolTipText("Enter the default time span in days to be used for history browsing when MCA starts");

			spanField.addPropertyChangeListener("value", 
					p(v -> engine.setDefaultSpan(((Number)v).doubleValue())));
			
			liveSpanField = new NumberField();
			liveSpanField.setNumberType(Integer.class);
			liveSpanField.setFormat("%d");
			// Whole minutes only, at least 1.
			liveSpanField.setMinimum(1);
			liveSpanField.setMaximum(Integer.MAX_VALUE);
			liveSpanField.setValue(this.engine.getDefaultLiveSpan());
			liveSpanField.setToolTipText("Enter the default time span in minutes to be used in live mode when MCA starts");

			liveSpanField.addPropertyChangeListener("value", 
					p(v -> engine.setDefaultLiveSpan(((Number)v).intValue())));
			
			JButton closeButton = new JButton("Close");
			// Only disposes; every setting was already applied as it was edited.
			closeButton.addActionListener(e -> dispose());
			// A read-only, line-wrapping text area is used instead of a JLabel so the long warning
			// wraps at the fixed dialog width.
			JTextArea warningLabel = new JTextArea(
					"A large number of points could result in truncation unless the targeted server is known to have increased its transport buffer size");
			warningLabel.setFont(warningLabel.getFont().deriveFont(Font.ITALIC));
			warningLabel.setEditable(false);
			warningLabel.setLineWrap(true);
			warningLabel.setWrapStyleWord(true);
			// Matches the dialog background so the text area reads as a label.
			warningLabel.setBackground(getBackground());

			// Two-column grid: labels in column 0 and editors in column 1, with full-width rows
			// for the window-size group, the autoscale button, the warning and Close.
			contentPanel.add(windowSizePanel, gbc(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, 5));
			contentPanel.add(new JLabel("Use Absolute X Scale:"), gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE, 0, 5, 5, 5));
			contentPanel.add(useAbsoluteXScaleBox, gbc(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
			contentPanel.add(autoscaleXButton, gbc(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE, 0, 5, 5, 5));
			contentPanel.add(new JLabel("Live Mode Time Offset [s]:"), gbc(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE, 0, 5, 5, 5));
			contentPanel.add(liveDataTimeOffsetField, gbc(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
			contentPanel.add(new JLabel("Live Data Append Buffer Size:"), gbc(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE, 0, 5, 5, 5));
			contentPanel.add(liveDataAppendBufferSizeField, gbc(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
			contentPanel.add(new JLabel("Number of History Points:"), gbc(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE, 0, 5, 5, 5));
			contentPanel.add(numberOfHistoryPointsField, gbc(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
			contentPanel.add(warningLabel, gbc(0, 7, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, 0, 5, 5, 5));
			contentPanel.add(new JLabel("Polling rate [ms]:"), gbc(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 0, 5, 5, 5));
			contentPanel.add(pollingRateField, gbc(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
			contentPanel.add(new JLabel("Connection Timeout [ms]:"), gbc(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 0, 5, 5, 5));
			contentPanel.add(timeoutField, gbc(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
			contentPanel.add(new JLabel("Default Time Span [days]:"), gbc(0, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 0, 5, 5, 5));
			contentPanel.add(spanField, gbc(1, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));
			contentPanel.add(new JLabel("Default Live Span [min]:"), gbc(0, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 0, 5, 5, 5));
			contentPanel.add(liveSpanField, gbc(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, 0, 0, 5, 5));

			// The only row with vertical weight 1.0, so any extra height collects above Close and
			// pushes it to the bottom-right corner.
			contentPanel.add(closeButton, gbc(0, 12, 2, 1, 0.0, 1.0, GridBagConstraints.SOUTHEAST,
					GridBagConstraints.NONE, 5));
		}
		return contentPanel;
	}
	
	private void fireActionEvent(ActionEvent e) {
		// Runs synchronously on the caller's thread, in registration order.
		actionListeners.forEach(l -> l.actionPerformed(e));
	}

	public void addActionListener(ActionListener listener) {
		actionListeners.add(listener);
	}
}
