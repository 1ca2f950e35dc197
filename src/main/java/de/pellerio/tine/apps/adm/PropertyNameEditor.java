/*
 * Edits one data-collection entry in a Swing panel: four cascading combo boxes pick context,
 * server, device and property through a Selector, and further fields hold array size, format,
 * input data, input format, access rate, archive heartbeat and a filter panel. User choices in the
 * combos go to the selector on the engine's executor, and the selector's change events come back
 * to the combo models on the event dispatch thread. When a selector query finishes,
 * fillAndSelectValue refills the lists, applies any stored target names once, and looks up
 * property information to set format, size, units, limits and description. Changes are reported to
 * outside listeners through firePropertyChange under fixed names. The settingFromSelector flag
 * stops programmatic updates from turning back into selector queries, and workingMode gates drops,
 * requeries and query handling.
 */
package de.pellerio.tine.apps.adm;

import com.cosylab.gui.components.numberfield.IntegerDocument;
import com.cosylab.gui.util.DisplayerParametersSelectorDialog;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.displayers.selector.ExceptionEvent;
import de.pellerio.acop.displayers.selector.ExceptionListener;
import de.pellerio.acop.displayers.selector.QueryEvent;
import de.pellerio.acop.displayers.selector.QueryListener;
import de.pellerio.acop.displayers.selector.Selector;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.FieldListener;
import de.pellerio.tine.apps.common.TooltipComboBoxRenderer;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * Listeners hear these change names: context, server, device, property, arraySize, format,
 * propertyValues, dataInput, inputFormat, pollingRate and archiveHeartBeat. Each is fired with a
 * null old value, so Component.firePropertyChange always delivers it, even when the value has not
 * changed.
 */
public class PropertyNameEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private JComboBox<String> contextCombo;

	private JComboBox<String> serverCombo;

	private JComboBox<String> deviceCombo;

	private JComboBox<String> propertyCombo;

	private JTextField sizeField;

	private JComboBox<TFormat> formatCombo;

	/**
	 * The four models are built at the start of initialize, before the combo getters that install
	 * them. The selector listener, setValues and fillAndSelectValue write to these models rather
	 * than to the combos.
	 */
	private AcopComboBoxModel<String> contextModel;

	private AcopComboBoxModel<String> serverModel;

	private AcopComboBoxModel<String> deviceModel;

	private AcopComboBoxModel<String> propertyModel;

	private JPanel inputPanel;

	private JTextArea dataInputArea;
	/**
	 * Only stored and returned here; no code in this class reads it.
	 */
	private String structureTag;

	private JComboBox<TFormat> inputFormatCombo;

	private JTextField accessRateField;

	private JTextField archiveHeartbeatField;

	private FilterPanel filterPanel;

	/**
	 * Created in initSelector, which the constructor runs after initialize. The combo and transfer
	 * listeners built earlier only use it when events fire.
	 */
	private Selector selector;

	/**
	 * Supplies the executor that runs selector calls off the event thread, the busy flag used by
	 * requery, and exception reporting for failed drops.
	 */
	private final ADMEngine engine;

	/**
	 * True while values are pushed in by code (setValues, requery, fillAndSelectValue). Combo
	 * action listeners still fire their change event but do not forward to the selector, and the
	 * query-finished listener skips fillAndSelectValue.
	 */
	private boolean settingFromSelector = false;

	/**
	 * When false, drops are refused, requery does nothing and finished queries are ignored. Only
	 * setEditMode changes it.
	 */
	private boolean workingMode = true;

	/**
	 * When true, size and format cannot be edited, and fillAndSelectValue neither forces stored
	 * selections nor looks up property information.
	 */
	private boolean tweakMode = false;

	/**
	 * When true, fillAndSelectValue skips the property lookup, so format, size and property values
	 * set earlier are kept. A user action in the context, server, device or property combo resets
	 * it to false.
	 */
	private boolean keepInfo = false;

	/**
	 * When true, the panel disables itself at query start and re-enables after a finished query
	 * that leaves the selector idle.
	 */
	private boolean guiDisabling = false;

	/**
	 * The context, server, name and property fields hold the target address from setValues.
	 * fillAndSelectValue applies each one once and then nulls it, so later queries follow the
	 * selector's own choice.
	 */
	private String context;

	private String server;

	private String name;

	private String property;

	/**
	 * Length and format are not cleared after use. They stay as the fallback for nullValues and
	 * requery.
	 */
	private int length;

	private TFormat format;

	/**
	 * Units, max, min and description come from the property lookup and are reset by nullValues.
	 * getPropertyValues exports them in that order.
	 */
	private String units;

	private float max;

	private float min;

	private String description;

	/**
	 * While true, checkArchiveHeartbeat returns at once without parsing or warning.
	 */
	private boolean suspended;

	/**
	 * Order matters here: the combos and their models must exist before initSelector registers
	 * listeners and selects a protocol, because that selection can already fire events into the
	 * models.
	 */
	public PropertyNameEditor(ADMEngine engine) {
		super();
		this.engine = engine;
		initialize();
		setBorder(new TitledBorder("Data Collection Configuration"));
		initSelector();
	}

	/**
	 * Layout: the 2x2 selector grid spans both columns of the top row. Format, size and input
	 * format sit in row 1 and the filter panel in row 2 of the left column. The right column spans
	 * rows 1 and 2 and holds data input, access rate and heartbeat.
	 */
	private void initialize() {
		contextModel = new AcopComboBoxModel<String>(String.class);
		serverModel = new AcopComboBoxModel<String>(String.class);
		deviceModel = new AcopComboBoxModel<String>(String.class);
		propertyModel = new AcopComboBoxModel<String>(String.class);
		this.setLayout(new GridBagLayout());
		// Panel for context
		JPanel contextPanel = new JPanel();
		contextPanel.setLayout(new GridBagLayout());
		contextPanel.add(getContextCombo(), new GridBagConstraints(0, 0, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 1, 0, 1), 0, 0));
		contextPanel.setBorder(new TitledBorder("Device Context"));
		// Panel for server
		JPanel serverPanel = new JPanel();
		serverPanel.setLayout(new GridBagLayout());
		serverPanel.add(getServerCombo(), new GridBagConstraints(0, 0, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 1, 0, 1), 0, 0));
		serverPanel.setBorder(new TitledBorder("Device Server"));
		// Panel for name
		JPanel namePanel = new JPanel();
		namePanel.setLayout(new GridBagLayout());
		namePanel.add(getDeviceCombo(), new GridBagConstraints(0, 0, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 1, 0, 1), 0, 0));
		namePanel.setBorder(new TitledBorder("Device Name"));
		// Panel for property
		JPanel propertyPanel = new JPanel();
		propertyPanel.setLayout(new GridBagLayout());
		propertyPanel.add(getPropertyCombo(), new GridBagConstraints(0, 0, 1,
				1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 1, 0, 1), 0, 0));
		propertyPanel.setBorder(new TitledBorder("Device Property"));
		// Panel for size
		JPanel sizePanel = new JPanel();
		sizePanel.setLayout(new GridBagLayout());
		sizePanel.add(getSizeField(), new GridBagConstraints(0, 0, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 1, 0, 1), 0, 0));
		sizePanel.setBorder(new TitledBorder("Array Size"));

		JPanel formatPanel = new JPanel();
		formatPanel.setLayout(new GridBagLayout());
		formatPanel.add(getFormatCombo(), new GridBagConstraints(0, 0, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 1, 0, 1), 0, 0));
		formatPanel.setBorder(new TitledBorder("Format"));

		// The label has weightx 0, so any extra width goes to the rate field.
		JPanel accessRatePanel = new JPanel(new GridBagLayout());
		accessRatePanel.add(getAccessRateField(), new GridBagConstraints(0, 0,
				1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		accessRatePanel.setBorder(BorderFactory
				.createTitledBorder("Access Rate"));
		accessRatePanel.add(new JLabel("ms"), new GridBagConstraints(1, 0, 1,
				1, 0, 1, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));

		JPanel archiveHeartbetPanel = new JPanel(new GridBagLayout());
		archiveHeartbetPanel.add(getArchiveHeartbeatField(),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));
		archiveHeartbetPanel.setBorder(BorderFactory
				.createTitledBorder("Archive Heartbeat"));
		archiveHeartbetPanel.add(new JLabel("sec"), new GridBagConstraints(1,
				0, 1, 1, 0, 1, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));

		JPanel inputFormatPanel = new JPanel(new BorderLayout());
		inputFormatPanel.add(getInputFormatCombo(), BorderLayout.CENTER);
		inputFormatPanel.setBorder(BorderFactory
				.createTitledBorder("Input Format"));

		// GridLayout fills row by row: context and server on top, device and property below.
		JPanel selectorPanel = new JPanel(new GridLayout(2, 2, 1, 1));
		selectorPanel.add(contextPanel);

		selectorPanel.add(serverPanel);
		selectorPanel.add(namePanel);
		selectorPanel.add(propertyPanel);

		JPanel dataPanel = new JPanel(new GridLayout(1, 3, 1, 1));
		dataPanel.add(formatPanel);
		dataPanel.add(sizePanel);
		dataPanel.add(inputFormatPanel);

		// Adding stuff to the main panel
		this.add(selectorPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		this.add(dataPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.add(getFilterPanel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		JPanel p = new JPanel(new GridBagLayout());
		p.add(getInputPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 1, 0), 0, 0));
		p.add(accessRatePanel, new GridBagConstraints(0, 1, 1, 1, 0, 1,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		p.add(archiveHeartbetPanel, new GridBagConstraints(0, 2, 1, 1, 0, 1,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(2, 0, 0, 0), 0, 0));

		this.add(p, new GridBagConstraints(1, 1, 1, 2, 0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Lets text be dropped or pasted onto the panel to choose an address. Each line becomes
		// one ConnectionParameters candidate (poll mode, 1000), the user picks one in a dialog,
		// and its four parts go to the selector.
		this.setTransferHandler(new TransferHandler() {

			private static final long serialVersionUID = 1L;
			// Built lazily on the first import and reused afterwards, so repeated drops share one
			// dialog.
			private DisplayerParametersSelectorDialog dialog;
			private ConnectionParameters c;

			// Refuses all drops outside working mode. Otherwise any text flavor is accepted here,
			// even though importData then reads only stringFlavor.
			@Override
			public boolean canImport(JComponent comp,
					DataFlavor[] transferFlavors) {
				if (!workingMode)
					return false;
				for (DataFlavor df : transferFlavors) {
					if (df.isFlavorTextType())
						return true;
				}
				return false;
			}

			@Override
			public boolean importData(JComponent comp, Transferable t) {
				if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					try {
						String input = t.getTransferData(DataFlavor.stringFlavor).toString();
						// StringTokenizer skips empty tokens, so "X\n\nY" yields two candidates, X
						// and Y, and a trailing newline adds none.
						StringTokenizer st = new StringTokenizer(input, "\n");
						ArrayList<ConnectionParameters> al = new ArrayList<ConnectionParameters>(3);
						while (st.hasMoreTokens())
							al.add(new ConnectionParameters(st.nextToken(), AccessMode.POLL, 1000));
						ConnectionParameters[] cp = al.toArray(new ConnectionParameters[0]);
						// A negative index ends the import without changing the selection.
						int idx = selectByDialog(PropertyNameEditor.this, cp);
						if (idx < 0)
							return false;
						// Stored in a field so the runnable can read it. A later drop overwrites
						// it.
						c = cp[idx];
						// Runs on the executor rather than the event thread, and sets the four
						// parts in the same context-to-property order requery uses.
						engine.getExecutor().execute(new Runnable() {
							public void run() {
								selector.setSelectedContext(c.getDeviceContext());
								selector.setSelectedServer(c.getDeviceGroup());
								selector.setSelectedDevice(c.getDeviceName());
								selector.setSelectedProperty(c.getDeviceProperty());
							}
						});
						return true;
					} catch (UnsupportedFlavorException | IOException e) {
						engine.reportException(e);
						return false;
					}
				}
				return false;
			}

			// Shows each candidate by its remote name. The returned index points into dp, which
			// matches the order of the shown names.
			protected int selectByDialog(Component c, ConnectionParameters[] dp) {
				if (dialog == null) {
					dialog = new DisplayerParametersSelectorDialog(c, "Adding Source", "Select Source:");
				}
				String[] s = new String[dp.length];
				for (int i = 0; i < s.length; i++) {
					s[i] = dp[i].getRemoteName();
				}
				return dialog.showSelectionDialog(c, s);
			}
		});
	}

	/**
	 * Width and height are fixed at 140x80 for minimum, maximum and preferred size, so the text
	 * area scrolls instead of stretching the right column.
	 */
	private JPanel getInputPanel() {
		if (inputPanel == null) {
			inputPanel = new JPanel();
			inputPanel.setBorder(new TitledBorder("Data Input"));
			inputPanel.setLayout(new GridBagLayout());
			JScrollPane scrollPane = new JScrollPane(getDataInputArea());
			inputPanel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0,
					1.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			inputPanel.setMinimumSize(new Dimension(140, 80));
			inputPanel.setMaximumSize(new Dimension(140, 80));
			inputPanel.setPreferredSize(new Dimension(140, 80));

		}
		return inputPanel;
	}

	/**
	 * Each insert, remove or attribute change fires dataInput with the full text. setData
	 * therefore fires once for each document event that setText causes.
	 */
	private JTextArea getDataInputArea() {
		if (dataInputArea == null) {
			dataInputArea = new JTextArea();
			dataInputArea.getDocument().addDocumentListener(
					new DocumentListener() {

						public void changedUpdate(DocumentEvent e) {
							firePropertyChange("dataInput", null, getData());
						}

						public void insertUpdate(DocumentEvent e) {
							firePropertyChange("dataInput", null, getData());
						}

						public void removeUpdate(DocumentEvent e) {
							firePropertyChange("dataInput", null, getData());
						}
					});
		}
		return dataInputArea;
	}

	/**
	 * The item listener reacts only to SELECTED events, because a change also sends a DESELECTED
	 * event for the old item. This gives one inputFormat event per change.
	 */
	private JComboBox<TFormat> getInputFormatCombo() {
		if (inputFormatCombo == null) {
			inputFormatCombo = new JComboBox<TFormat>(
					ADMHelper.getTineInputFormats());
			inputFormatCombo.setPreferredSize(new Dimension(120, 21));
			inputFormatCombo.setMinimumSize(new Dimension(120, 21));
			inputFormatCombo.setMaximumSize(new Dimension(120, 21));
			inputFormatCombo.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED)
						firePropertyChange("inputFormat", null,
								getDataFormat());
				}
			});
		}
		return inputFormatCombo;
	}

	/**
	 * The access rate defaults to 1000 ms. On Enter or loss of focus the text is parsed, and
	 * unparsable text, such as an empty field, is reset to FieldListener's initialText instead of
	 * firing pollingRate.
	 */
	private JTextField getAccessRateField() {
		if (accessRateField == null) {
			accessRateField = new JTextField();
			accessRateField.setDocument(new IntegerDocument());
			accessRateField.setText("1000");
			FieldListener listener = new FieldListener(accessRateField) {
				protected void action() {
					try {
						Integer.parseInt(accessRateField.getText());
						firePropertyChange("pollingRate", null, getPollingRate());
					} catch (NumberFormatException e) {
						accessRateField.setText(initialText);
					}
				}
			};
			accessRateField.addActionListener(listener);
			accessRateField.addFocusListener(listener);
		}
		return accessRateField;
	}

	/**
	 * The heartbeat defaults to 900 s. A NumberFormatException thrown by checkArchiveHeartbeat for
	 * text such as an empty field resets the field to initialText. A value that parses but breaks
	 * the limit only shows a warning and still fires archiveHeartBeat.
	 */
	private JTextField getArchiveHeartbeatField() {
		if (archiveHeartbeatField == null) {
			archiveHeartbeatField = new JTextField();
			archiveHeartbeatField.setDocument(new IntegerDocument());
			archiveHeartbeatField.setText("900");
			FieldListener listener = new FieldListener(archiveHeartbeatField) {
				protected void action() {
					try {
						checkArchiveHeartbeat();
						firePropertyChange("archiveHeartBeat", null,
								getArchiveHeartbeat());
					} catch (NumberFormatException e) {
						archiveHeartbeatField.setText(initialText);
					}
				}
			};
			archiveHeartbeatField.addActionListener(listener);
			archiveHeartbeatField.addFocusListener(listener);
		}
		return archiveHeartbeatField;
	}

	/**
	 * Limits the heartbeat to 1800 s unless the filter panel reports once-mode. For example, 2000
	 * in continuous mode shows the message and refocuses the field, while 2000 with once selected
	 * passes. Non-integer text throws NumberFormatException to the caller.
	 */
	private void checkArchiveHeartbeat() {
		if (suspended)
			return;
		String rate = getArchiveHeartbeatField().getText();
		boolean error = false;
		int v = Integer.parseInt(rate);
		if (!getFilterPanel().isOnceSelected() && v > 1800)
			error = true;

		if (error) {
			JOptionPane
					.showMessageDialog(
							PropertyNameEditor.this,
							"The current value of the Archive Heartbeat is "
									+ rate
									+ ".\nThe maximum value for continuous links is 1800 seconds. Please, correct the value.");
			getArchiveHeartbeatField().requestFocus();
			return;
		}

	}

	/**
	 * Returns 1000 when the field text does not parse, for example when it is empty.
	 */
	public int getPollingRate() {
		try {
			return Integer.parseInt(getAccessRateField().getText());
		} catch (NumberFormatException e) {
			return 1000;
		}
	}

	public void setPollingRate(int rate) {
		getAccessRateField().setText(String.valueOf(rate));
	}

	/**
	 * Returns 900 when the field text does not parse.
	 */
	public int getArchiveHeartbeat() {
		try {
			return Integer.parseInt(getArchiveHeartbeatField().getText());
		} catch (NumberFormatException e) {
			return 900;
		}
	}

	public void setArchiveHeartbeat(int rate) {
		getArchiveHeartbeatField().setText(String.valueOf(rate));
	}

	/**
	 * Rebuilds the format from the selected item's numeric code instead of returning the item
	 * itself.
	 */
	public TFormat getDataFormat() {
		return TFormat.valueOf(((TFormat) getInputFormatCombo().getSelectedItem())
				.getValue());
	}

	/**
	 * Selecting a different item fires inputFormat through the item listener.
	 */
	public void setDataFormat(TFormat format) {
		getInputFormatCombo().setSelectedItem(format);
	}

	/** The tag of the structure the entry's data input names (null: keep the entry's own). */
	public void setStructureTag(String tag) {
		structureTag = tag;
	}

	public String getStructureTag() {
		return structureTag;
	}

	public void setData(String data) {
		getDataInputArea().setText(data);
	}

	public String getData() {
		return getDataInputArea().getText();
	}

	/**
	 * Three paths forward a context choice to the selector. Enter in the editor and closing the
	 * popup always do, running on the executor. The action listener does so only for user changes
	 * that differ from the selector's current context.
	 */
	private JComboBox<String> getContextCombo() {
		if (contextCombo == null) {
			contextCombo = new JComboBox<String>();
			contextCombo.setModel(contextModel);
			contextCombo.setEditable(false);
			AutoCompleteDecorator.decorate(contextCombo);
			contextCombo.setLightWeightPopupEnabled(false);
			contextCombo.setAutoscrolls(true);
			contextCombo.setFocusCycleRoot(false);
			contextCombo.getEditor().getEditorComponent().addKeyListener(
					new KeyAdapter() {
						public void keyPressed(KeyEvent e) {
							if (e.getKeyCode() == KeyEvent.VK_ENTER) {
								engine.getExecutor().execute(
										new Runnable() {
											public void run() {
												String context = (String) contextCombo.getSelectedItem();
												firePropertyChange("context", null, context);
												selector.setSelectedContext(context);
											}
										});
							}
						}
					});
			contextCombo.addPopupMenuListener(new PopupMenuListener() {

				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					engine.getExecutor().execute(new Runnable() {
						public void run() {
							String context = (String) contextCombo.getSelectedItem();
							firePropertyChange("context", null, context);
							selector.setSelectedContext(context);
						}
					});
				}
			});
			contextCombo.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// The event is fired before the settingFromSelector check, so programmatic
					// selections still reach listeners.
					firePropertyChange("context", null, contextCombo.getSelectedItem());
					if (settingFromSelector)
						return;
					// A user change makes the next finished query reload property information.
					keepInfo = false;
					String s = (String) contextCombo.getSelectedItem();
					// Skips a query when the model only echoes the selector's own choice, or when
					// nothing is selected.
					if (s != null && !s.equals(selector.getSelectedContext()))
						engine.getExecutor().execute(new Runnable() {
							public void run() {
								selector.setSelectedContext((String) contextCombo.getSelectedItem());
							}
						});
				}
			});
			contextCombo.setPreferredSize(new Dimension(120, 21));
			contextCombo.setMinimumSize(new Dimension(120, 21));
			contextCombo.setMaximumSize(new Dimension(120, 21));
			contextCombo.setRenderer(new TooltipComboBoxRenderer());
		}
		return contextCombo;
	}

	/**
	 * Same pattern as the context combo: Enter, popup closing and differing action events send the
	 * server choice to the selector.
	 */
	private JComboBox<String> getServerCombo() {
		if (serverCombo == null) {
			serverCombo = new JComboBox<String>();
			serverCombo.setModel(serverModel);
			serverCombo.setPreferredSize(new Dimension(120, 21));
			serverCombo.setMinimumSize(new Dimension(120, 21));
			serverCombo.setMaximumSize(new Dimension(120, 21));
			serverCombo.setEditable(false);
			AutoCompleteDecorator.decorate(serverCombo);
			serverCombo.setLightWeightPopupEnabled(false);
			serverCombo.setAutoscrolls(true);
			serverCombo.setRenderer(new TooltipComboBoxRenderer());
			serverCombo.getEditor().getEditorComponent().addKeyListener(
					new KeyAdapter() {
						public void keyPressed(KeyEvent e) {
							if (e.getKeyCode() == KeyEvent.VK_ENTER) {
								engine.getExecutor().execute(
										new Runnable() {
											public void run() {
												String server = (String) serverCombo.getSelectedItem();
												firePropertyChange("server", null, server);
												selector.setSelectedServer(server);
											}
										});
							}
						}
					});
			serverCombo.addPopupMenuListener(new PopupMenuListener() {

				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					engine.getExecutor().execute(new Runnable() {
						public void run() {
							String server = (String) serverCombo.getSelectedItem();
							firePropertyChange("server", null, server);
							selector.setSelectedServer(server);
						}
					});
				}
			});
			// Like the context combo, it fires first, then forwards only user changes that differ
			// from the selector's server.
			serverCombo.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					firePropertyChange("server", null, serverCombo.getSelectedItem());
					if (settingFromSelector)
						return;
					keepInfo = false;
					String s = (String) serverCombo.getSelectedItem();
					if (s != null && !s.equals(selector.getSelectedServer()))
						engine.getExecutor().execute(new Runnable() {
							public void run() {
								selector.setSelectedServer((String) serverCombo.getSelectedItem());
							}
						});
				}
			});
		}
		return serverCombo;
	}

	/**
	 * Editable, so a device name missing from the list can be typed and sent with Enter.
	 */
	private JComboBox<String> getDeviceCombo() {
		if (deviceCombo == null) {
			deviceCombo = new JComboBox<String>();
			deviceCombo.setModel(deviceModel);
			deviceCombo.setPreferredSize(new Dimension(120, 21));
			deviceCombo.setMinimumSize(new Dimension(120, 21));
			deviceCombo.setMaximumSize(new Dimension(120, 21));
			deviceCombo.setEditable(true);
			deviceCombo.setAutoscrolls(true);
			AutoCompleteDecorator.decorate(deviceCombo);
			deviceCombo.setLightWeightPopupEnabled(false);
			deviceCombo.setRenderer(new TooltipComboBoxRenderer());
			deviceCombo.getEditor().getEditorComponent().addKeyListener(
					new KeyAdapter() {
						public void keyPressed(KeyEvent e) {
							if (e.getKeyCode() == KeyEvent.VK_ENTER) {
								engine.getExecutor().execute(
										new Runnable() {
											public void run() {
												String device = (String) deviceCombo.getSelectedItem();
												firePropertyChange("device", null, device);
												selector.setSelectedDevice(device);
											}
										});
							}
						}
					});
			deviceCombo.addPopupMenuListener(new PopupMenuListener() {

				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					engine.getExecutor().execute(new Runnable() {
						public void run() {
							String device = (String) deviceCombo.getSelectedItem();
							firePropertyChange("device", null, device);
							selector.setSelectedDevice(device);
						}
					});

				}
			});
			// Fires first and then forwards only user changes that differ from the selector's
			// device.
			deviceCombo.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					firePropertyChange("device", null, deviceCombo.getSelectedItem());
					if (settingFromSelector)
						return;
					keepInfo = false;
					String s = (String) deviceCombo.getSelectedItem();
					if (s != null && !s.equals(selector.getSelectedDevice()))
						engine.getExecutor().execute(new Runnable() {
							public void run() {
								selector.setSelectedDevice((String) deviceCombo.getSelectedItem());
							}
						});
				}
			});
		}
		return deviceCombo;
	}

	/**
	 * Editable like the device combo. Its action listener only resets keepInfo and fires, so a
	 * property reaches the selector only through Enter or popup closing.
	 */
	private JComboBox<String> getPropertyCombo() {
		if (propertyCombo == null) {
			propertyCombo = new JComboBox<String>();
			propertyCombo.setModel(propertyModel);
			propertyCombo.setPreferredSize(new Dimension(120, 21));
			propertyCombo.setMinimumSize(new Dimension(120, 21));
			propertyCombo.setMaximumSize(new Dimension(120, 21));
			propertyCombo.setEditable(true);
			propertyCombo.setAutoscrolls(true);
			AutoCompleteDecorator.decorate(propertyCombo);
			propertyCombo.setLightWeightPopupEnabled(false);
			propertyCombo.setRenderer(new TooltipComboBoxRenderer());
			propertyCombo.getEditor().getEditorComponent().addKeyListener(
					new KeyAdapter() {
						public void keyPressed(KeyEvent e) {
							if (e.getKeyCode() == KeyEvent.VK_ENTER) {
								engine.getExecutor().execute(
										new Runnable() {
											public void run() {
												String property = (String) propertyCombo.getSelectedItem();
												firePropertyChange("property", null, property);
												selector.setSelectedProperty(property);
											}
										});
							}
						}
					});
			propertyCombo.addPopupMenuListener(new PopupMenuListener() {

				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					engine.getExecutor().execute(new Runnable() {
						public void run() {
							String property = (String) propertyCombo.getSelectedItem();
							firePropertyChange("property", null, property);
							selector.setSelectedProperty(property);
						}
					});
				}
			});
			propertyCombo.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					keepInfo = false;
					firePropertyChange("property", null, propertyCombo.getSelectedItem());
				}
			});
		}
		return propertyCombo;
	}

	/**
	 * Has no integer document, so any text can be typed. Invalid text is reset to initialText on
	 * Enter or loss of focus, and getArraySize reads unparsable text as 0.
	 */
	private JTextField getSizeField() {
		if (sizeField == null) {
			sizeField = new JTextField();
			sizeField.setPreferredSize(new Dimension(120, 21));
			sizeField.setMinimumSize(new Dimension(120, 21));
			sizeField.setMaximumSize(new Dimension(120, 21));
			FieldListener listener = new FieldListener(sizeField) {
				protected void action() {
					try {
						Integer.parseInt(textField.getText());
						firePropertyChange("arraySize", null, getArraySize());
					} catch (NumberFormatException e) {
						textField.setText(initialText);
					}
				}
			};
			sizeField.addActionListener(listener);
			sizeField.addFocusListener(listener);
		}
		return sizeField;
	}

	/**
	 * The combo is editable but its text editor is read-only. The chosen item is shown as text,
	 * yet only list entries can be picked. getFormat handles a selected item that is not a
	 * TFormat.
	 */
	private JComboBox<TFormat> getFormatCombo() {
		if (formatCombo == null) {
			formatCombo = new JComboBox<TFormat>(
					ADMHelper.getTineFormats());
			formatCombo.setEditable(true);
			((JTextField) formatCombo.getEditor().getEditorComponent())
					.setEditable(false);
			formatCombo.setPreferredSize(new Dimension(120, 21));
			formatCombo.setMinimumSize(new Dimension(120, 21));
			formatCombo.setMaximumSize(new Dimension(120, 21));
			formatCombo.setRenderer(new TooltipComboBoxRenderer());
			formatCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					firePropertyChange("format", null, getFormat());
				}
			});
		}
		return formatCombo;
	}

	/**
	 * The four name getters return "" instead of null when nothing is selected.
	 */
	public String getContext() {
		String result = (String) getContextCombo().getSelectedItem();
		if (result == null)
			result = "";
		return result;
	}

	public String getServer() {
		String result = (String) getServerCombo().getSelectedItem();
		if (result == null)
			result = "";
		return result;
	}

	public String getDevice() {
		String result = (String) getDeviceCombo().getSelectedItem();
		if (result == null)
			result = "";
		return result;
	}

	public String getProperty() {
		String result = (String) getPropertyCombo().getSelectedItem();
		if (result == null)
			result = "";
		return result;
	}

	public int getArraySize() {
		try {
			return Integer.parseInt(getSizeField().getText());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * A non-TFormat item is converted through its string form. String.valueOf turns a missing
	 * selection into the text "null" before the code lookup.
	 */
	public TFormat getFormat() {
		Object s = getFormatCombo().getSelectedItem();
		if (s instanceof TFormat)
			return (TFormat) s;
		return TFormat.valueOf(TFormat.getFormatCode(String.valueOf(s)));
	}

	/**
	 * max and min are boxed to Float. Before any lookup the array holds the fields' defaults: null
	 * units and description, and 0.0 limits.
	 */
	public Object[] getPropertyValues() {
		return new Object[] { units, max, min, description };
	}

	/**
	 * Stores the arguments as targets and gives each model a one-entry list, so the combos show
	 * the values before any query. For example, length 10 puts "10" in the size field. The flag is
	 * held only around the model updates, so those selections fire events but start no selector
	 * calls.
	 */
	public void setValues(String context, String server, String name,
			String property, int length, TFormat format) {
		this.context = context;
		this.server = server;
		this.name = name;
		this.property = property;
		this.length = length;
		this.format = format;
		settingFromSelector = true;
		contextModel.setElements(new String[] { context });
		contextModel.setSelectedItem(context);
		serverModel.setElements(new String[] { server });
		serverModel.setSelectedItem(server);
		deviceModel.setElements(new String[] { name });
		deviceModel.setSelectedItem(name);
		propertyModel.setElements(new String[] { property });
		propertyModel.setSelectedItem(property);
		settingFromSelector = false;
		getSizeField().setText(String.valueOf(length));
		getFormatCombo().setSelectedItem(format);
		firePropertyChange("arraySize", null, getArraySize());
		firePropertyChange("format", null, getFormat());
		firePropertyChange("propertyValues", null, getPropertyValues());
	}

	/**
	 * Pushes the stored targets into the selector on the calling thread, in context, server,
	 * device, property order. A null or empty target falls back to the selector's first available
	 * entry, or to null if there is none. Query results are skipped by the listener while the flag
	 * is set.
	 */
	public void requery(boolean reloadInfo) {
		if (workingMode == false)
			return;
		engine.setBusy(true);
		settingFromSelector = true;
		if (context != null && !context.equals(""))
			selector.setSelectedContext(context);
		else {
			String[] availableContexts = selector.getAvailableContexts();
			if (availableContexts != null && availableContexts.length > 0)
				selector.setSelectedContext(availableContexts[0]);
			else
				selector.setSelectedContext(null);
		}
		if (server != null && !server.equals(""))
			selector.setSelectedServer(server);
		else {
			String[] availableServers = selector.getAvailableServers();
			if (availableServers != null && availableServers.length > 0)
				selector.setSelectedServer(availableServers[0]);
			else
				selector.setSelectedServer(null);
		}
		if (name != null && !name.equals(""))
			selector.setSelectedDevice(name);
		else {
			String[] availableDevices = selector.getAvailableDevices();
			if (availableDevices != null && availableDevices.length > 0)
				selector.setSelectedDevice(availableDevices[0]);
			else
				selector.setSelectedDevice(null);
		}
		if (property != null && !property.equals(""))
			selector.setSelectedProperty(property);
		else {
			String[] availableProperties = selector.getAvailableProperties();
			if (availableProperties != null && availableProperties.length > 0)
				selector.setSelectedProperty(availableProperties[0]);
			else
				selector.setSelectedProperty(null);
		}
		// With reloadInfo the flag is cleared before the device is selected again, so queries
		// finishing from here on are no longer skipped by the listener.
		if (reloadInfo)
			settingFromSelector = false;
		if (name != null && !name.equals(""))
			selector.setSelectedDevice(name);
		else {
			String[] availableDevices = selector.getAvailableDevices();
			if (availableDevices != null && availableDevices.length > 0)
				selector.setSelectedDevice(availableDevices[0]);
			else
				selector.setSelectedDevice(null);
		}
		// A length of 0 counts as unset and leaves the size field as it is. Otherwise size and
		// format are reapplied later on the event thread.
		if (length != 0)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getSizeField().setText(String.valueOf(length));
					firePropertyChange("arraySize", null, getArraySize());
				}
			});
		if (format != null)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getFormatCombo().setSelectedItem(format);
					firePropertyChange("format", null, getFormat());
				}
			});
		settingFromSelector = false;
		firePropertyChange("arraySize", null, getArraySize());
		firePropertyChange("propertyValues", null, getPropertyValues());
		// With reloadInfo the lists and property information are fully refreshed. Otherwise only
		// the four combo selections are synced to the selector's current choices.
		if (reloadInfo)
			fillAndSelectValue();
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					contextModel.setSelectedItem(selector.getSelectedContext());
					serverModel.setSelectedItem(selector.getSelectedServer());
					deviceModel.setSelectedItem(selector.getSelectedDevice());
					propertyModel.setSelectedItem(selector.getSelectedProperty());
				}
			});
		}
		engine.setBusy(false);
	}

	/**
	 * Does nothing if the mode is unchanged or the selector is missing or busy, so a call during a
	 * query is dropped, not queued. Entering working mode with reload requeries on the executor
	 * with guiDisabling set, and only when all four targets are non-null.
	 */
	public synchronized void setEditMode(boolean workingMode, boolean tweakMode,
			boolean reload, boolean keepInfo) {
		if (workingMode == this.workingMode)
			return;
		if (selector == null || selector.isBusy())
			return;
		this.keepInfo = keepInfo;
		this.tweakMode = tweakMode;
		this.workingMode = workingMode;
		setEnabled(workingMode);
		if (workingMode && reload)
			engine.getExecutor().execute(new Runnable() {
				public void run() {
					try {
						guiDisabling = true;
						if (context != null && server != null && name != null
								&& property != null)
							requery(true);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});

		else
			guiDisabling = false;

		// isEnabled now reflects the setEnabled call above, so each condition below follows
		// workingMode. The size field also stays disabled in tweak mode.
		boolean enabled = isEnabled();

		getDataInputArea().setEnabled(workingMode && enabled);
		getInputFormatCombo().setEnabled(workingMode && enabled);
		getSizeField().setEnabled(workingMode && enabled && !tweakMode);
		getAccessRateField().setEnabled(workingMode && enabled);
		getAccessRateField().setEditable(workingMode && enabled);
		getArchiveHeartbeatField().setEnabled(workingMode && enabled);
		getArchiveHeartbeatField().setEditable(workingMode && enabled);
		getFilterPanel().setEnabled(workingMode && enabled);
		getFilterPanel().setEditMode(workingMode);

	}

	/**
	 * Returns early when the state is unchanged. Size and format stay disabled in tweak mode even
	 * when the panel is enabled.
	 */
	public void setEnabled(boolean enabled) {
		if (isEnabled() == enabled)
			return;
		super.setEnabled(enabled);
		getContextCombo().setEnabled(enabled);
		getServerCombo().setEnabled(enabled);
		getDeviceCombo().setEnabled(enabled);
		getPropertyCombo().setEnabled(enabled);
		getSizeField().setEnabled(enabled && !tweakMode);
		getFormatCombo().setEnabled(enabled && !tweakMode);
		getDataInputArea().setEnabled(enabled);
		getInputFormatCombo().setEnabled(enabled);
		getAccessRateField().setEnabled(enabled);
		getAccessRateField().setEditable(enabled);
		getArchiveHeartbeatField().setEnabled(enabled);
		getArchiveHeartbeatField().setEditable(enabled);
		getFilterPanel().setEnabled(enabled);
	}

	/**
	 * Selector events update the models only while the property combo is enabled. While the panel
	 * is disabled, for example during a guiDisabling query, they are dropped, and
	 * fillAndSelectValue refills the lists afterwards.
	 */
	private synchronized void initSelector() {
		selector = new Selector(false);
		selector.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				if (!getPropertyCombo().isEnabled())
					return;
				final String name = evt.getPropertyName();
				// The event name is copied into a final local so the runnable can branch on it on
				// the event thread. Selection events also select the editor text.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if ("selectedContext".equals(name)) {
							contextModel.setSelectedItem(selector.getSelectedContext());
							((JTextField) getContextCombo().getEditor().getEditorComponent())
									.selectAll();
						} else if ("selectedServer".equals(name)) {
							serverModel.setSelectedItem(selector.getSelectedServer());
							((JTextField) getServerCombo().getEditor().getEditorComponent())
									.selectAll();
						} else if ("selectedDevice".equals(name)) {
							deviceModel.setSelectedItem(selector.getSelectedDevice());
							((JTextField) getDeviceCombo().getEditor().getEditorComponent())
									.selectAll();
						} else if ("selectedProperty".equals(name)) {
							propertyModel.setSelectedItem(selector.getSelectedProperty());
							((JTextField) getPropertyCombo().getEditor().getEditorComponent())
									.selectAll();
						} else if ("availableContexts".equals(name)) {
							String[] contexts = selector.getAvailableContexts();
							contextModel.setElements(contexts);
						} else if ("availableServers".equals(name)) {
							String[] servers = selector.getAvailableServers();
							serverModel.setElements(servers);
						} else if ("availableDevices".equals(name)) {
							deviceModel.setElements(selector.getAvailableDevices());
						} else if ("availableProperties".equals(name)) {
							String[] properties = selector.getAvailableProperties();
							propertyModel.setElements(properties);
						}

					}
				});
			}
		});
		// Both callbacks lock on the selector. A finished query refreshes through
		// fillAndSelectValue only in working mode and outside programmatic updates.
		selector.addQueryListener(new QueryListener() {
			public void queryFinished(QueryEvent e) {
				if (selector == null)
					return;
				synchronized (selector) {
					if (!workingMode)
						return;
					if (settingFromSelector)
						return;
					fillAndSelectValue();
					if (guiDisabling && !selector.isBusy())
						PropertyNameEditor.this.setEnabled(true);
				}
			}

			// Disables the panel for the length of the query when guiDisabling is set.
			// queryFinished turns it back on.
			public void queryStarted(QueryEvent e) {
				if (selector == null)
					return;
				synchronized (selector) {
					if (guiDisabling)
						PropertyNameEditor.this.setEnabled(false);
				}
			}
		});
		// Selector errors are only printed, not sent to the engine.
		selector.addExceptionListener(new ExceptionListener() {
			public void exceptionReceived(ExceptionEvent e) {
				e.getThrowable().printStackTrace();
			}
		});
		// Runs after all listeners are registered, so the events this selection causes are
		// delivered to them.
		selector.setSelectedProtocol("TINE", true);
	}

	/**
	 * The first part runs later on the event thread. It refills all four lists and, outside tweak
	 * mode, selects each stored target once and then nulls it, or else takes the selector's
	 * current choice. The second part runs on the calling thread and looks up property information
	 * unless tweak mode or keepInfo is set.
	 */
	private void fillAndSelectValue() {
		settingFromSelector = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				contextModel.setElements(selector.getAvailableContexts());
				if (!tweakMode)
					if (context != null && !context.isEmpty()) {
						contextModel.setSelectedItem(context);
						context = null;
					} else
						contextModel.setSelectedItem(selector.getSelectedContext());
				serverModel.setElements(selector.getAvailableServers());
				if (!tweakMode)
					if (server != null && !server.isEmpty()) {
						serverModel.setSelectedItem(server);
						server = null;
					} else
						serverModel.setSelectedItem(selector.getSelectedServer());
				deviceModel.setElements(selector.getAvailableDevices());
				if (!tweakMode)
					if (name != null && !name.isEmpty()) {
						deviceModel.setSelectedItem(name);
						name = null;
					} else
						deviceModel.setSelectedItem(selector.getSelectedDevice());
				propertyModel.setElements(selector.getAvailableProperties());
				if (!tweakMode)
					if (property != null && !property.isEmpty()) {
						propertyModel.setSelectedItem(property);
						property = null;
					} else
						propertyModel.setSelectedItem(selector.getSelectedProperty());
				// After filling, focus moves to the data input area.
				getDataInputArea().requestFocus();
			}
		});

		if (workingMode && !tweakMode) {
			if (!keepInfo)
				try {
					final String selectedContext = selector.getSelectedContext();
					final String selectedServer = selector.getSelectedServer();
					final String selectedDevice = selector.getSelectedDevice();
					final String selectedProperty = selector.getSelectedProperty();
					// If any of the four names is null or blank there is nothing to look up, so
					// the values fall back to the stored defaults.
					if (selectedContext == null || selectedServer == null
							|| selectedDevice == null
							|| selectedProperty == null
							|| selectedContext.trim().equals("")
							|| selectedServer.trim().equals("")
							|| selectedDevice.trim().equals("")
							|| selectedProperty.trim().equals("")) {
						nullValues();
					} else {
						TPropertyQuery[] info = TQuery.getPropertyInformation(
								selectedContext, selectedServer, selectedDevice,
								selectedProperty);
						// When the regular lookup returns null, the stock lookup is tried. If both
						// return null, the defaults apply.
						if (info == null)
							info = TQuery.getStockPropertyInformation(
									selectedContext, selectedServer,
									selectedDevice, selectedProperty);
						if (info != null) {
							// Only the first entry of the result is used.
							final TPropertyQuery inf = info[0];
							try {
								// invokeAndWait makes format and size take effect before the
								// change events fired at the end of this method.
								SwingUtilities.invokeAndWait(new Runnable() {
									public void run() {
										// set format
										getFormatCombo().setSelectedItem(
												TFormat.valueOf((short) inf.prpFormat));
										// set array size
										getSizeField().setText(
												Integer.toString(inf.prpSize));
										firePropertyChange("arraySize", null,
												getArraySize());
										firePropertyChange("format", null,
												getFormat());
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
							units = inf.prpUnits;
							max = inf.prpMaxValue;
							min = inf.prpMinValue;
							description = inf.prpDescription;
						} else {
							nullValues();
						}
					}
				} catch (RuntimeException e) {
					nullValues();
				}
		}

		firePropertyChange("arraySize", null, getArraySize());
		firePropertyChange("propertyValues", null, getPropertyValues());
		settingFromSelector = false;
	}

	/**
	 * Restores the format and length last given to setValues, and clears units and description to
	 * "" and both limits to 0. For example, after length 10, a blank device name puts "10" back in
	 * the size field.
	 */
	private void nullValues() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getFormatCombo().setSelectedItem(format);
				getSizeField().setText(String.valueOf(length));
				firePropertyChange("arraySize", null, getArraySize());
				firePropertyChange("format", null, getFormat());
			}
		});
		units = "";
		max = 0;
		min = 0;
		description = "";
	}

	/**
	 * Selecting the item fires a format event through the combo's action listener.
	 */
	public void setSelectedFormat(TFormat format) {
		getFormatCombo().setSelectedItem(format);
	}

	/**
	 * Created lazily. Each change of the filter's mask re-checks the heartbeat, so switching to
	 * continuous mode with a heartbeat of 2000 shows the warning.
	 */
	public FilterPanel getFilterPanel() {
		if (this.filterPanel == null) {
			this.filterPanel = new FilterPanel();
			this.filterPanel.addPropertyChangeListener("mask", new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							checkArchiveHeartbeat();
						}
					});
		}
		return this.filterPanel;
	}

	/**
	 * Re-checks at once, so resuming with an out-of-range heartbeat shows the warning right away.
	 */
	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
		checkArchiveHeartbeat();
	}
}
