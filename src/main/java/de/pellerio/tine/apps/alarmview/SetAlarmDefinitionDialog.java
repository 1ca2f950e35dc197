/*
 * A non-modal dialog that writes an alarm definition to a server through TAlarmSystem. Context,
 * server and system are shown read-only and set through the three-argument setValues. The
 * AlarmDefinition overload also fills the editable fields: format, size, severity, code, mask,
 * tag, texts and URL. On Add, every field is read and parsed on the calling thread. The engine's
 * executor then resolves the system number, builds a TAlarmDefinition and sends it. A completion
 * code of 0 is reported as success, and any other code is shown with its TErrorList text.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.numberfield.IntegerDocument;

import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.apps.common.TooltipComboBoxRenderer;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.server.alarms.TAlarmDefinition;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The dialog that provides an interface for adding the new alarm definition to the alarm system
 */
@AutoScalable
public class SetAlarmDefinitionDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JButton addButton;
	private JButton closeButton;
	private JPanel contentPanel;
	private JTextField contextField;
	private JTextField serverField;
	private JTextField systemField;
	/**
	 * Used only for its executor service, so the remote call runs off the calling thread.
	 */
	private final AlarmEngine engine;
	private JTextField tagField;
	private JTextField textField;
	private JTextField devTextField;
	private JTextField codeField;
	private JTextField severityField;
	private JTextField maskField;
	private JTextField dataTextField;
	private JTextField urlTextField;
	private JTextField dataSizeField;
	private JComboBox<String> dataFormatCombo;


	/**
	 * Constructor
	 * 
	 * @param engine the engine instance
	 */
	public SetAlarmDefinitionDialog(AlarmEngine engine) {
		// Assigned before initialize so the engine is available to any listener the panel creates.
		this.engine = engine;
		initialize();
	}


	private void initialize() {
		setSize(500, 440);
		setModal(false);
		setResizable(false);
		setTitle("Edit Alarm Definition");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(Utilities.getImage("alarmviewer.png"));
		setContentPane(getContentPanel());
	}

	/**
	 * Built once; the calls at the end need every field to exist, which is why they come after all
	 * components are created.
	 */
	private JPanel getContentPanel() {
		if(contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());

			JTextArea area = new JTextArea();
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			area.setEditable(false);
			area.setBackground(getBackground());
			area.setText("Any editorial changes will be lost upon the next server restart. " +
					"Please notify the responsible parties if your edits need to be made permanent!");
			area.setForeground(Color.RED);
			area.setFont(area.getFont().deriveFont(Font.BOLD));
			contentPanel.add(area, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 5, 5, 3, 5));

			contextField = new JTextField();
			contextField.setEditable(false);
			JPanel contextPanel = Utilities.makeBorder(contextField, "Context", false);

			serverField = new JTextField();
			serverField.setEditable(false);
			JPanel serverPanel = Utilities.makeBorder(serverField, "Server", false);

			systemField = new JTextField();
			systemField.setEditable(false);
			JPanel systemPanel = Utilities.makeBorder(systemField, "System", false);

			dataSizeField = new JTextField();
			dataSizeField.setDocument(new IntegerDocument());
			JPanel sizePanel = Utilities.makeBorder(dataSizeField, "Data Size", false);

			JPanel formatPanel = Utilities.makeBorder(getFormatCombo(), "Format", false);

			severityField = new JTextField();
			severityField.setDocument(new IntegerDocument());
			JPanel severityPanel = Utilities.makeBorder(severityField, "Severity", false);

			tagField = new JTextField();
			JPanel tagPanel = Utilities.makeBorder(tagField, "Tag", false);

			textField = new JTextField();
			JPanel textPanel = Utilities.makeBorder(textField, "Text", false);

			devTextField = new JTextField();
			JPanel devTextPanel = Utilities.makeBorder(devTextField, "Device Text", false);

			codeField = new JTextField();
			codeField.setDocument(new IntegerDocument());
			JPanel codePanel = Utilities.makeBorder(codeField, "Alarm Code", false);

			maskField = new JTextField();
			maskField.setDocument(new IntegerDocument());
			JPanel maskPanel = Utilities.makeBorder(maskField, "Mask", false);

			dataTextField = new JTextField();
			JPanel dataTextPanel = Utilities.makeBorder(dataTextField, "Data Text", false);

			urlTextField = new JTextField();
			JPanel urlTextPanel = Utilities.makeBorder(urlTextField, "URL", false);

			// Seven rows by two columns give 14 cells: 13 labelled panels plus the trailing empty
			// JPanel, which keeps the last row filled.
			JPanel topPanel = new JPanel(new GridLayout(7, 2, 3, 3));
			Utilities.addToGridPanel(topPanel,
					contextPanel,
					systemPanel,
					serverPanel,
					formatPanel,
					sizePanel,
					severityPanel,
					codePanel,
					maskPanel,
					tagPanel,
					textPanel,
					devTextPanel,
					dataTextPanel,
					urlTextPanel,
					new JPanel()
					);

			contentPanel.add(topPanel, Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 5, 5, 3, 5));

			addButton = new JButton("Add");
			addButton.addActionListener(e -> addAlarmDefinition());
			closeButton = new JButton("Close");
			closeButton.addActionListener(e -> dispose());
			JPanel buttonPanel = new JPanel(new GridBagLayout());
			buttonPanel.add(addButton, Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 0, 0, 5));
			buttonPanel.add(closeButton, Utilities.gbc(1, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE));
			contentPanel.add(buttonPanel, Utilities.gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5));

			setDefaultValues();
			// Starts with empty context, server and system fields until a caller supplies real
			// values.
			setValues("", "", "");
		}
		return contentPanel;
	}

	/**
	 * @return Jcombo box containing format information
	 */
	private JComboBox<String> getFormatCombo() {
		if (dataFormatCombo == null) {
			// The combo is editable but its editor text field is read-only, so the chosen format
			// shows in a text field that cannot be typed into.
			dataFormatCombo = new JComboBox<String>(TFormat.availableFormats);
			dataFormatCombo.setEditable(true);
			((JTextField) dataFormatCombo.getEditor().getEditorComponent()).setEditable(false);
			Utilities.setFixedSize(dataFormatCombo, new Dimension(120, 21));
			dataFormatCombo.setRenderer(new TooltipComboBoxRenderer());
		}
		return dataFormatCombo;
	}

	/**
	 * @param definition the alarm definition
	 */
	public void setValues(AlarmDefinition definition) {
		// A null definition leaves every field as it was.
		if (definition != null) {
			// Runs the three-argument overload first, which clears and sets the read-only fields;
			// the remaining fields are then overwritten from the definition.
			setValues(definition.getContext(), definition.getServer(), definition.getSystem());
			// The format is held as an int and narrowed to short to look up its name, which must
			// match an entry in TFormat.availableFormats to be selected.
			dataFormatCombo.setSelectedItem(TFormat.toString((short) definition.getFormat()));
			dataSizeField.setText(String.valueOf(definition.getDataSize()));
			codeField.setText(String.valueOf(definition.getCode()));
			// The Mask field shows the definition's region value, and addAlarmDefinition sends
			// that same number back as the mask.
			maskField.setText(String.valueOf(definition.getRegion()));
			severityField.setText(String.valueOf(definition.getSeverity()));
			tagField.setText(definition.getTag());
			textField.setText(definition.getAlarmText());
			devTextField.setText(definition.getDeviceText());
			dataTextField.setText(definition.getDataText());
			urlTextField.setText(definition.getUrl());
		}
	}

	/**
	 * @param sContext the server context
	 * @param sServer the server name
	 * @param sSystem the system number
	 */
	public void setValues(String sContext, String sServer, String sSystem) {
		setDefaultValues();
		// Null inputs become empty strings so the text fields never receive null.
		String context = (sContext != null)? sContext : "";
		String server = (sServer != null)? sServer : "";
		String system = (sSystem != null)? sSystem : "";

		contextField.setText(context);
		serverField.setText(server);
		systemField.setText(system);
	}

	private void setDefaultValues() {

	}

	private void addAlarmDefinition() {
		// All values are captured here, on the calling thread, as finals; the background task uses
		// this snapshot and later edits in the dialog do not affect it.
		final String context = contextField.getText().trim();
		final String server = serverField.getText().trim();
		final String tag = tagField.getText().trim();
		final String txt = textField.getText().trim();
		final String devTxt = devTextField.getText().trim();
		// Integer.parseInt throws NumberFormatException on empty or non-numeric text, so such
		// input stops the method here before any task is submitted.
		final int code = Integer.parseInt(codeField.getText());
		final int severity = Integer.parseInt(severityField.getText());
		final int mask = Integer.parseInt(maskField.getText());
		// Maps the selected format name back to its numeric code, the reverse of the
		// TFormat.toString lookup in setValues.
		final short dataFormat = TFormat.getFormatCode((String) dataFormatCombo.getSelectedItem());
		final int dataSize = Integer.parseInt(dataSizeField.getText());
		final String dataTxt = dataTextField.getText().trim();
		final String urlTxt = urlTextField.getText().trim();
		final String systemValue = systemField.getText().trim();

		engine.getExecutorService().execute(() -> {
			// The system number is resolved inside the task from the context and the system text,
			// so that lookup also runs on the executor.
			int system = TAlarmSystem.getAlarmSystemNumber(context, systemValue);
			TAlarmDefinition definition = new TAlarmDefinition(tag, txt, devTxt,
					code, severity, system, mask,
					dataFormat, dataSize, dataTxt, urlTxt);
			// The completion code decides the message: 0 means saved, and any other value is
			// turned into readable text by TErrorList.getErrorString.
			int cc = TAlarmSystem.setAlarmDefinition(context, server, definition);
			if (cc == 0) {
				JOptionPane.showMessageDialog(SetAlarmDefinitionDialog.this,
						"Alarm definition successfully saved.",
						"Completed",
						JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(SetAlarmDefinitionDialog.this,
						"There was an error setting the alarm definition. Tine error: " + TErrorList.getErrorString(cc),
						"Error",
						JOptionPane.ERROR_MESSAGE);
			}
		});
	}
}
