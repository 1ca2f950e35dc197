/*
 * Lets the user pick a context, server, device and property with a Selector and its SelectorPanel,
 * enter the size, format, intervals, depths, heartbeat and tolerances of a local history entry,
 * and submit them through ArchiverEngine.addToLocalHistory. Changes of the selector's "busy"
 * property enable or disable the dialog and queue loadInfo on the engine's executor. loadInfo
 * refills the fields from an existing local history record or from the property query. setValues
 * presets the selection from outside: before the content panel is finished it only places the
 * names silently, and afterwards it drives the selector and loads the info. The OK action also
 * runs on the executor, parses every field and disposes the dialog only when the engine returns 0.
 */
package de.pellerio.tine.apps.archview;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.numberfield.DoubleDocument;
import com.cosylab.gui.components.numberfield.IntegerDocument;

import de.pellerio.tine.apps.common.Selector;
import de.pellerio.tine.apps.common.SelectorPanel;
import de.pellerio.tine.apps.common.TooltipComboBoxRenderer;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.server.histories.THistoryRecordStruct;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 *         Class wrapping the function of adding a device property to local history
 *
 */
@AutoScalable
public class AddToLocalHistoryDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private SelectorPanel selectorPanel;
	private Selector selector;
	private JTextField dataSizeField;
	private JComboBox<String> dataFormatCombo;
	private JTextField pollIntervalField;
	private JTextField archIntervalField;
	private JTextField depthShortField;
	private JTextField depthLongField;
	private JTextField heartBeatField;
	private JTextField relativeToleranceField;
	private JTextField absoluteToleranceField;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Supplies the executor that runs loadInfo and the OK action, and performs the
	 * addToLocalHistory call itself.
	 */
	private final ArchiverEngine engine;
	/**
	 * Stays false while the content panel is still being built.
	 */
	private boolean initialized = false;

	public AddToLocalHistoryDialog(final ArchiverEngine engine) {
		this.engine = engine;
		initialize();
	}

	private void initialize() {
		setSize(400, 460);
		setTitle("Add To Local History"); //$NON-NLS-1$
		// The selector must exist before createContentPanel, which wraps it in the SelectorPanel
		// and then calls setValues.
		setUpSelector();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setContentPane(createContentPanel());
		setIconImage(Utilities.getImage("archiveviewer.png"));
	}

	private void setUpSelector() {
		selector = new Selector(Optional.of((Supplier<ExecutorService>) engine::getExecutorService), true, true, false);
		// Both listeners get the "busy" value through PropertyChangeListenerAdapter.notb; this
		// first one hands that value to setEnabled, so the dialog's enabled state follows the
		// selector.
		selector.addPropertyChangeListener("busy", PropertyChangeListenerAdapter.notb(this::setEnabled));
		selector.addPropertyChangeListener("busy", PropertyChangeListenerAdapter.notb(b -> {
			// Only a true value goes on. It queues loadInfo for the current selection and turns
			// off again the stop-searching flag that setValues turned on for its preselection.
			if (!b) {
				return;
			}
			engine.getExecutorService().execute(() -> loadInfo());
			selector.setStopSearchingIfPreselectionNotFound(false);
		}));
	}

	private JPanel createContentPanel() {
		selectorPanel = new SelectorPanel(selector, false, true);
		JPanel contentPanel = new JPanel(new GridBagLayout());
		// A read-only text area with the dialog's background shows the warning in bold red across
		// the full width of row 0.
		JTextArea area = new JTextArea();
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
		area.setBackground(getBackground());

		area.setText("Any editorial changes will be lost upon the next server restart. "
				+ "Please notify the responsible parties if your edits need to be made permanent!");
		area.setForeground(Color.RED);
		area.setFont(area.getFont().deriveFont(Font.BOLD));
		contentPanel.add(area, Utilities.gbc(0, 0, 1, 1, 1f, 0f, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				5, 5, 3, 5));
		JPanel sizePanel = Utilities.makeBorder(getSizeField(), "Data Size", 10, 1);
		JPanel formatPanel = Utilities.makeBorder(getFormatCombo(), "Format", 10, 1);
		// Every field starts empty here; setDefaultValues and loadInfo fill them in later.
		depthLongField = new JTextField(new IntegerDocument(), "", 5);
		JPanel depthLongPanel = Utilities.makeBorder(depthLongField, "Depth Long (months)", 10, 1);
		depthShortField = new JTextField(new IntegerDocument(), "", 5);
		JPanel depthShortPanel = Utilities.makeBorder(depthShortField, "Depth Short (ring buffer)", 10, 1);
		heartBeatField = new JTextField(new IntegerDocument(), "", 5);
		JPanel heartBeatPanel = Utilities.makeBorder(heartBeatField, "Heart Beat (seconds)", 10, 1);
		pollIntervalField = new JTextField(new IntegerDocument(), "", 5);
		JPanel pollIntervalPanel = Utilities.makeBorder(pollIntervalField, "Polling Interval (msec)", 10, 1);
		archIntervalField = new JTextField(new IntegerDocument(), "", 5);
		JPanel archIntervalPanel = Utilities.makeBorder(archIntervalField, "Archiving Interval (msec)", 10, 1);
		relativeToleranceField = new JTextField(new DoubleDocument(), "", 5);
		JPanel relativeTolerancePanel = Utilities.makeBorder(relativeToleranceField, "Relative Tolerance", 10, 1);
		absoluteToleranceField = new JTextField(new DoubleDocument(), "", 5);
		JPanel absoluteTolerancePanel = Utilities.makeBorder(absoluteToleranceField, "Absolute Tolerance", 10, 1);

		// The lower 3x2 grid holds, row by row, size, archiving interval, format, relative
		// tolerance, an empty filler panel and absolute tolerance. The upper row puts the selector
		// panel beside a 4x1 column with the depths, heartbeat and polling interval.
		JPanel controlPanel = new JPanel(new GridLayout(3, 2, 3, 3));
		JPanel rightPanel = new JPanel(new GridLayout(4, 1));
		Utilities.addToGridPanel(rightPanel,
				new Component[]{depthLongPanel, depthShortPanel, heartBeatPanel, pollIntervalPanel});
		Utilities.addToGridPanel(controlPanel, new Component[]{sizePanel, archIntervalPanel, formatPanel,
				relativeTolerancePanel, new JPanel(), absoluteTolerancePanel});
		JPanel topPanel = new JPanel(new GridLayout(1, 2));
		Utilities.addToGridPanel(topPanel, new Component[]{selectorPanel, rightPanel});
		contentPanel.add(topPanel, Utilities.gbc(0, 1, 1, 1, 1f, 0f, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, 5, 5, 0, 5));
		contentPanel.add(controlPanel, Utilities.gbc(0, 2, 1, 1, 1f, 0f, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, 0, 5, 0, 5));

		okButton = new JButton("OK");
		// The whole submit runs on the engine's executor rather than in the listener, so parsing,
		// the engine call and the message dialogs all happen there.
		okButton.addActionListener(e -> engine.getExecutorService().execute(() -> {
			try {
				// Any blank or non-numeric field makes parseInt or parseFloat throw
				// NumberFormatException, which the catch below reports. For example, an empty
				// depth field stops the submit before the engine is called.
				int dataSize = Integer.parseInt(dataSizeField.getText().trim());
				// The combo's editor text field is read-only, so the selection is a name from the
				// format list or the TFormat that loadInfo set; either gives the format by its name.
				int dataFormat = TFormat.getFormatCode(String.valueOf(dataFormatCombo.getSelectedItem()));
				int pollInterval = Integer.parseInt(pollIntervalField.getText().trim());
				int archInterval = Integer.parseInt(archIntervalField.getText().trim());
				int heartBeat = Integer.parseInt(heartBeatField.getText().trim());
				int depthShort = Integer.parseInt(depthShortField.getText().trim());
				int depthLong = Integer.parseInt(depthLongField.getText().trim());
				float pTolerance = Float.parseFloat(relativeToleranceField.getText().trim());
				float aTolerance = Float.parseFloat(absoluteToleranceField.getText().trim());
				// The engine returns a completion code. A value of 0 closes the dialog. Any other
				// value is turned into text by TErrorList and shown, and the dialog stays open for
				// corrections.
				int cc = engine.addToLocalHistory(selectorPanel.getSelectedContext(), selectorPanel.getSelectedServer(),
						selectorPanel.getSelectedDevice(), selectorPanel.getSelectedProperty(), dataSize, dataFormat,
						pollInterval, archInterval, heartBeat, depthShort, depthLong, pTolerance, aTolerance);
				if (cc != 0) {
					JOptionPane.showMessageDialog(this,
							"Error adding data to local history.\n" + TErrorList.getErrorString(cc), //$NON-NLS-1$
							"Add To History Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
				} else {
					dispose();
				}
			} catch (RuntimeException ex) {
				// Parse failures and runtime errors from the engine call are printed and shown,
				// and the dialog stays open.
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, "Error adding data to local history.\n" + ex.getMessage(),
						"Add To History Error", JOptionPane.ERROR_MESSAGE);
			}
		}));

		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(okButton, Utilities.gbc(0, 0, 1, 1, 1f, 1f, GridBagConstraints.EAST, GridBagConstraints.NONE,
				0, 0, 0, 5));
		buttonPanel.add(cancelButton, Utilities.gbc(1, 0, 1, 1, 0f, 1f, GridBagConstraints.EAST,
				GridBagConstraints.NONE));
		contentPanel.add(buttonPanel, Utilities.gbc(0, 3, 1, 1, 1f, 1f, GridBagConstraints.SOUTHEAST,
				GridBagConstraints.NONE, 5));
		// Order matters here. The defaults are written, and then setValues runs while initialized
		// is still false, so it only places empty names silently in the selector panel. Only after
		// that does initialized become true.
		setDefaultValues();
		setValues("", "", "", "");
		initialized = true;
		return contentPanel;
	}

	/**
	 * Resets only the interval, depth, heartbeat and tolerance fields. Data size and format are
	 * left as they are, which is why loadInfo can fall through to this method after setting them
	 * from the property query.
	 */
	private void setDefaultValues() {
		// 		"Depth Long (months)"
		depthLongField.setText("1");
		// 		"Depth Short (ring buffer)"
		depthShortField.setText("600");
		// 		"Heart Beat (seconds)"
		heartBeatField.setText("1800");
		// 		"Polling Interval (msec)"
		pollIntervalField.setText("1000");
		// 		"Archiving Interval (msec)"
		archIntervalField.setText("1000");
		// 		"Relative Tolerance"
		relativeToleranceField.setText("0");
		// Both tolerances default to 0.
		absoluteToleranceField.setText("0");
	}

	/**
	 * Created lazily so that setEnabled and loadInfo can reach the field through this getter. The
	 * first call fixes its size at 120 by 21 pixels.
	 */
	private JTextField getSizeField() {
		if (dataSizeField == null) {
			dataSizeField = new JTextField();
			dataSizeField.setDocument(new IntegerDocument());
			Dimension d = new Dimension(120, 21);
			Utilities.setFixedSize(dataSizeField, d);
		}

		return dataSizeField;
	}

	private JComboBox<String> getFormatCombo() {
		if (dataFormatCombo == null) {
			dataFormatCombo = new JComboBox<>(TFormat.availableFormats);
			// Making the combo editable lets setSelectedItem accept a value that is not in the
			// format list, such as the TFormat object that loadInfo passes. The read-only editor
			// field keeps free text out.
			dataFormatCombo.setEditable(true);

			JTextField field = (JTextField) dataFormatCombo.getEditor().getEditorComponent();

			field.setEditable(false);

			Dimension d = new Dimension(120, 21);
			Utilities.setFixedSize(dataFormatCombo, d);
			dataFormatCombo.setRenderer(new TooltipComboBoxRenderer());
		}

		return dataFormatCombo;
	}

	/**
	 * Presets the selection. Null names become empty strings, and the numeric fields go back to
	 * their defaults first.
	 */
	public void setValues(String sContext, String sServer, String sName, String sProperty) {
		setDefaultValues();
		String context = sContext != null ? sContext : "";
		String server = sServer != null ? sServer : "";
		String name = sName != null ? sName : "";
		String property = sProperty != null ? sProperty : "";
		if (initialized) {
			// Turned on for this preselection only; the busy listener turns it off again.
			selector.setStopSearchingIfPreselectionNotFound(true);
			selector.setPreselection(context, null, server, name, property);
			selectorPanel.refreshFromSelector();
			// After the preselection is set, the context is always pushed back into the selector:
			// reselected when it is unchanged, and selected when it is different.
			if (Objects.equals(context, selector.getSelectedContext())) {
				selector.reselectContext(true);
			} else {
				selector.setSelectedContext(context, true);
			}
			// Besides the run started by the busy listener, loadInfo is also queued directly here.
			engine.getExecutorService().execute(() -> loadInfo());
		} else {
			// Before initialization the names are only written into the panel, without starting a
			// selection or a load.
			selectorPanel.setSilently(context, server, name, property, false);
		}
	}

	/**
	 * Enables the components of this dialog
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Returns early when the state is unchanged. Only the selector panel, size field and
		// format combo are switched along with the dialog; the other fields keep their own state.
		if (isEnabled() == enabled) {
			return;
		}
		super.setEnabled(enabled);
		selectorPanel.setEnabled(enabled);
		getSizeField().setEnabled(enabled);
		getFormatCombo().setEnabled(enabled);
	}

	/**
	 * Loads the information about the property, if a property is available.
	 */
	private void loadInfo() {
		try {
			// The four names are read once and must all be non-null and non-blank. Otherwise no
			// lookup happens and only the defaults are written at the end.
			String selectedContext = selector.getSelectedContext();
			String selectedServer = selector.getSelectedServer();
			String selectedDevice = selector.getSelectedDevice();
			String selectedProperty = selector.getSelectedProperty();
			if (selectedContext != null && selectedServer != null && selectedDevice != null
					&& selectedProperty != null && !selectedContext.trim().isEmpty()
					&& !selectedServer.trim().isEmpty() && !selectedDevice.trim().isEmpty()
					&& !selectedProperty.trim().isEmpty()) {
				// The argument order here puts property before device.
				THistoryRecordStruct hs = THistory.getLocalHistoryRecord(selectedContext, selectedServer,
						selectedProperty, selectedDevice);
				// An existing local history record fills every field. Without one, only format and
				// size are taken from the property query and the other fields get their defaults.
				if (hs != null) {
					// The record's format code is cast to short to get the TFormat shown in the
					// combo. Tolerances are written with Double.toString, so 0.5 becomes "0.5",
					// which Float.parseFloat reads back on OK.
					getFormatCombo().setSelectedItem(TFormat.valueOf((short) hs.getFormat()));
					getSizeField().setText(Integer.toString(hs.getSize()));
					pollIntervalField.setText(Integer.toString(hs.getPollingRate()));
					archIntervalField.setText(Integer.toString(hs.getArchiveRate()));
					depthShortField.setText(Integer.toString(hs.getDepthShort()));
					depthLongField.setText(Integer.toString(hs.getDepthLong()));
					heartBeatField.setText(Integer.toString(hs.getHeartbeat()));
					relativeToleranceField.setText(Double.toString(hs.getPercentTolerance()));
					absoluteToleranceField.setText(Double.toString(hs.getAbsoluteTolerance()));
					// Returning here skips the defaults at the end, so the record's values stay in
					// the fields.
					return;
				} else {
					TPropertyQuery[] info = selector.getPropertyQuery();
					if (info != null) {
						// Only the first query entry supplies format and size. The method then
						// falls through to setDefaultValues, which leaves these two fields
						// untouched.
						getFormatCombo().setSelectedItem(TFormat.valueOf((short) info[0].prpFormat));
						getSizeField().setText(Integer.toString(info[0].prpSize));
					}
				}
			}
		} catch (RuntimeException e) {
			// A failed lookup is printed, and the fields still get their defaults.
			e.printStackTrace();
		}
		setDefaultValues();
	}
}
