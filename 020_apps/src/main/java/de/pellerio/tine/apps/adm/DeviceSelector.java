/*
 * Provides a Swing panel for choosing a device by context, server, name and property, plus an
 * array size and a format. The four name combos mirror a shared Selector: user picks are forwarded
 * to it on a single background thread, and its property-change and query events flow back into the
 * combo models. After a query finishes in edit mode, fillAndSelectValue reloads every list and
 * looks up format, size, units, limits and description for the chosen property. The
 * settingFromSelector flag keeps programmatic model updates from being sent back to the selector.
 * Strings dropped as text become candidate addresses that are picked through a dialog.
 */
package de.pellerio.tine.apps.adm;

import com.cosylab.gui.util.DisplayerParametersSelectorDialog;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.displayers.selector.ExceptionEvent;
import de.pellerio.acop.displayers.selector.ExceptionListener;
import de.pellerio.acop.displayers.selector.QueryEvent;
import de.pellerio.acop.displayers.selector.QueryListener;
import de.pellerio.acop.displayers.selector.Selector;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.TitledBorder;

/**
 * Works in two modes: in edit mode the combos track the live selector, and otherwise each combo
 * holds only the single stored value set through setValues.
 */
public class DeviceSelector extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * The four name combos are editable and backed by the AcopComboBoxModel fields below, so
     * selector updates reach them through those models.
     */
    private JComboBox contextCombo;
    private JComboBox serverCombo;
    private JComboBox nameCombo;
    private JComboBox propertyCombo;
    private JTextField sizeField;
    /**
     * Its list comes from ADMHelper's format list rather than from the selector, and it is never
     * changed by fillAndSelectValue except to select an entry.
     */
    private JComboBox formatCombo;
    //models
    private AcopComboBoxModel<String> contextModel;
    private AcopComboBoxModel<String> serverModel;
    private AcopComboBoxModel<String> nameModel;
    private AcopComboBoxModel<String> propertyModel;
    //selector
    private volatile Selector selector;
    private PropertyChangeListener selectorPropertyListener;
    private QueryListener selectorQueryListener;
    private ExceptionListener exceptionListener;
    /**
     * While true, combo action listeners do not forward selections to the selector, and
     * queryFinished does nothing, so filling models from code does not loop back into new queries.
     */
    private boolean settingFromSelector = false;
    //data fields
    private boolean editMode = false;
    /**
     * Once true, query start and finish events disable and re-enable the whole panel; it is set
     * after the edit-mode refill completes and cleared when edit mode is left.
     */
    private boolean guiDisabling = false;
    private DEEventSource eventSource;
    /**
     * These six fields hold the last values passed to setValues, so setEditMode can reapply them
     * to the selector when edit mode is entered again.
     */
    private String context;
    private String server;
    private String name;
    private String property;
    private String length;
    private String format;
    /**
     * Units, max, min and description are only written by fillAndSelectValue and are returned in
     * that order by getPropertyValues.
     */
    private String units;
    private String max;
    private String min;
    private String description;
    /**
     * Created lazily by getExecutorService and shut down in removeNotify.
     */
    private ExecutorService executorService;

    /**
     * The event source must not be null: every combo action, size change and property lookup fires
     * through it.
     */
    @SuppressWarnings("unchecked")
    public DeviceSelector(final DEEventSource eventSource) {
	super();
	this.eventSource = eventSource;
	initialize();
    }

    /** This method initializes this */
    private void initialize() {
	// The models must exist before setSelector and the combo getters run, because the selector
	// listeners and the combos refer to them.
	contextModel = new AcopComboBoxModel<String>(String.class);
	serverModel = new AcopComboBoxModel<String>(String.class);
	nameModel = new AcopComboBoxModel<String>(String.class);
	propertyModel = new AcopComboBoxModel<String>(String.class);
	// Registers this panel's listeners on a fresh selector and switches it to the TINE protocol.
	setSelector(new Selector());

	setLayout(new GridBagLayout());

	JPanel contextPanel = new JPanel();
	contextPanel.setLayout(new GridBagLayout());
	contextPanel.add(getContextCombo(), new GridBagConstraints(0, 0, 1, 1,
		1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		new Insets(0, 1, 0, 1), 0, 0));
	contextPanel.setBorder(new TitledBorder("Device Context"));

	JPanel serverPanel = new JPanel();
	serverPanel.setLayout(new GridBagLayout());
	serverPanel.add(getServerCombo(), new GridBagConstraints(0, 0, 1, 1, 1,
		1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		new Insets(0, 1, 0, 1), 0, 0));
	serverPanel.setBorder(new TitledBorder("Device Server"));

	JPanel namePanel = new JPanel();
	namePanel.setLayout(new GridBagLayout());
	namePanel.add(getNameCombo(), new GridBagConstraints(0, 0, 1, 1, 1, 1,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		new Insets(0, 1, 0, 1), 0, 0));
	namePanel.setBorder(new TitledBorder("Device Name"));

	JPanel propertyPanel = new JPanel();
	propertyPanel.setLayout(new GridBagLayout());
	propertyPanel.add(getPropertyCombo(), new GridBagConstraints(0, 0, 1, 1,
		1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		new Insets(0, 1, 0, 1), 0, 0));
	propertyPanel.setBorder(new TitledBorder("Device Property"));

	JPanel sizePanel = new JPanel();
	sizePanel.setLayout(new GridBagLayout());
	sizePanel.add(getSizeField(), new GridBagConstraints(0, 0, 1, 1, 1, 1,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		new Insets(0, 1, 0, 1), 0, 0));
	sizePanel.setBorder(new TitledBorder("Array Size"));

	JPanel formatPanel = new JPanel();
	formatPanel.setLayout(new GridBagLayout());
	formatPanel.add(getFormatCombo(), new GridBagConstraints(0, 0, 1, 1, 1,
		1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		new Insets(0, 1, 0, 1), 0, 0));
	formatPanel.setBorder(new TitledBorder("Format"));

	// Lays the six titled panels out as a 3 by 2 grid: context, server and name on the first row,
	// and property, size and format on the second.
	add(contextPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		new Insets(0, 0, 0, 0), 0, 0));
	add(serverPanel, new GridBagConstraints(1, 0, 1, 1, 1, 1,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		new Insets(0, 0, 0, 0), 0, 0));
	add(namePanel, new GridBagConstraints(2, 0, 1, 1, 1, 1,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		new Insets(0, 0, 0, 0), 0, 0));
	add(propertyPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		new Insets(0, 0, 0, 0), 0, 0));
	add(sizePanel, new GridBagConstraints(1, 1, 1, 1, 1, 1,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		new Insets(0, 0, 0, 0), 0, 0));
	add(formatPanel, new GridBagConstraints(2, 1, 1, 1, 1, 1,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		new Insets(0, 0, 0, 0), 0, 0));
	// Runs while editMode is still false, so this only puts one empty entry into each model
	// without touching the selector.
	setValues("", "", "", "", "", "");
	editMode = true;
	// Lets text be dropped onto the panel; each line of the text is taken as one candidate device
	// address.
	setTransferHandler(new TransferHandler() {
	    private static final long serialVersionUID = 1L;
	    private DisplayerParametersSelectorDialog dialog;
	    // Holds the chosen parameters so the runnable queued below can read them after importData
	    // returns.
	    ConnectionParameters c;

	    @Override
	    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
		// Drops are refused outside edit mode, because the combos then show fixed values rather
		// than the live selector.
		if (!editMode)
		    return false;
		for (DataFlavor df : transferFlavors) {
		    if (df.isFlavorTextType()) {
			return true;
		    }
		}
		return false;
	    }

	    @Override
	    public boolean importData(JComponent comp, Transferable t) {
		// canImport accepts any text flavor, but only the plain string flavor is actually read
		// here; other text types fall through to return false.
		if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
		    try {
			String input = t.getTransferData(DataFlavor.stringFlavor).toString();
			// Splitting on newlines means a drop of three lines yields three ConnectionParameters
			// and a three-entry dialog; blank lines produce no tokens.
			StringTokenizer st = new StringTokenizer(input, "\n");
			ArrayList<ConnectionParameters> al = new ArrayList<ConnectionParameters>(0);
			while (st.hasMoreTokens()) {
			    // Each line is wrapped with polling access and 1000 as the last argument; only the
			    // context, group, name and property parts are used afterwards.
			    al.add(new ConnectionParameters(st.nextToken(), AccessMode.POLL, 1000));
			}
			final ConnectionParameters cp[] = al.toArray(new ConnectionParameters[0]);
			// A negative index means no entry was chosen, and the drop is then reported as failed.
			int idx = selectByDialog(DeviceSelector.this, cp);
			if (idx < 0)
			    return false;
			c = cp[idx];
			// The selector is updated off the event thread in context, server, device, property
			// order, since each choice narrows the lists offered for the next.
			getExecutorService().execute(new Runnable() {

			    @Override
			    public void run() {
				getSelector().setSelectedContext(c.getDeviceContext());
				getSelector().setSelectedServer(c.getDeviceGroup());
				getSelector().setSelectedDevice(c.getDeviceName());
				getSelector().setSelectedProperty(c.getDeviceProperty());
			    }
			});
			return true;
		    } catch (UnsupportedFlavorException e) {
			e.printStackTrace();
			return false;
		    } catch (IOException e) {
			e.printStackTrace();
			return false;
		    }
		}
		return false;
	    }

	    // Shows the remote name of each candidate and returns the chosen index from the dialog.
	    protected int selectByDialog(Component c, ConnectionParameters[] dp) {
		if (dialog == null) {
		    // The dialog is built once on first use and reused for later drops.
		    dialog = new DisplayerParametersSelectorDialog(c, "Adding Source", "Select Source:");
		}

		String s[] = new String[dp.length];
		for (int i = 0; i < s.length; i++) {
		    s[i] = dp[i].getRemoteName();
		}
		return dialog.showSelectionDialog(c, s);
	    }
	});
    }

    /**
     * The combo getters all build their component on first call, so initialize and the public
     * getters share one instance.
     */
    private JComboBox getContextCombo() {
	if (contextCombo == null) {
	    contextCombo = new JComboBox();
	    contextCombo.setModel(contextModel);
	    contextCombo.setPreferredSize(new Dimension(120, 21));
	    contextCombo.setMinimumSize(new Dimension(120, 21));
	    contextCombo.setMaximumSize(new Dimension(120, 21));
	    contextCombo.setEditable(true);
	    contextCombo.setRenderer(new TooltipComboBoxRenderer());
	    contextCombo.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // The event is fired before the flag check, so listeners hear about programmatic
		    // changes too; only forwarding to the selector is skipped.
		    eventSource.fireDEEvent(this, "CONTEXT");
		    if (settingFromSelector)
			return;
		    // Selector calls may run queries, so they are queued on the single-thread executor to
		    // keep the event thread free and apply picks in the order they were made.
		    getExecutorService().execute(new Runnable() {
			
			@Override
			public void run() {
			    getSelector().setSelectedContext((String) contextModel.getSelectedItem());
			}
		    });
		}
	    });
	}
	return contextCombo;
    }

    private JComboBox getServerCombo() {
	if (serverCombo == null) {
	    serverCombo = new JComboBox();
	    serverCombo.setModel(serverModel);
	    serverCombo.setPreferredSize(new Dimension(120, 21));
	    serverCombo.setMinimumSize(new Dimension(120, 21));
	    serverCombo.setMaximumSize(new Dimension(120, 21));
	    serverCombo.setEditable(true);
	    serverCombo.setRenderer(new TooltipComboBoxRenderer());
	    serverCombo.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    eventSource.fireDEEvent(this, "SERVER");
		    if (settingFromSelector)
			return;
		    getExecutorService().execute(new Runnable() {
			
			@Override
			public void run() {
			    getSelector().setSelectedServer((String) serverModel.getSelectedItem());
			}
		    });
		}
	    });
	}
	return serverCombo;
    }

    private JComboBox getNameCombo() {
	if (nameCombo == null) {
	    nameCombo = new JComboBox();
	    nameCombo.setModel(nameModel);
	    nameCombo.setPreferredSize(new Dimension(120, 21));
	    nameCombo.setMinimumSize(new Dimension(120, 21));
	    nameCombo.setMaximumSize(new Dimension(120, 21));
	    nameCombo.setEditable(true);
	    nameCombo.setRenderer(new TooltipComboBoxRenderer());
	    nameCombo.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    eventSource.fireDEEvent(this, "NAME");
		    if (settingFromSelector)
			return;
		    getExecutorService().execute(new Runnable() {
			
			@Override
			public void run() {
			    getSelector().setSelectedDevice((String) nameModel.getSelectedItem());
			}
		    });
		}
	    });
	}
	return nameCombo;
    }

    private JComboBox getPropertyCombo() {
	if (propertyCombo == null) {
	    propertyCombo = new JComboBox();
	    propertyCombo.setModel(propertyModel);
	    propertyCombo.setPreferredSize(new Dimension(120, 21));
	    propertyCombo.setMinimumSize(new Dimension(120, 21));
	    propertyCombo.setMaximumSize(new Dimension(120, 21));
	    propertyCombo.setEditable(true);
	    propertyCombo.setRenderer(new TooltipComboBoxRenderer());
	    propertyCombo.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    eventSource.fireDEEvent(this, "PROPERTY");
		    if (settingFromSelector)
			return;
		    getExecutorService().execute(new Runnable() {
			
			@Override
			public void run() {
			    // Reads the editor text first so a property typed by hand is used even if it is
			    // not in the list; only when the editor holds null does it fall back to the
			    // selected list item, or to null if nothing is selected.
			    String obj=(String)propertyCombo.getEditor().getItem();
			    if (obj!=null) {
				getSelector().setSelectedProperty(obj);
			    }
			    else {
				if ((propertyCombo.getSelectedIndex()>=0)&&(propertyCombo.getSelectedItem()!=null))
				    getSelector().setSelectedProperty((String) propertyModel.getSelectedItem());
				else
				    getSelector().setSelectedProperty(null);
			    }
			}
		    });
		}
	    });
	}
	return propertyCombo;
    }

    private JTextField getSizeField() {
	if (sizeField == null) {
	    sizeField = new JTextField();
	    sizeField.setPreferredSize(new Dimension(120, 21));
	    sizeField.setMinimumSize(new Dimension(120, 21));
	    sizeField.setMaximumSize(new Dimension(120, 21));

	    // Both Enter and focus loss run the same check, so a non-numeric size is rejected either
	    // way.
	    SizeFieldListener listener = new SizeFieldListener(sizeField);
	    sizeField.addActionListener(listener);
	    sizeField.addFocusListener(listener);
	}
	return sizeField;
    }

    private JComboBox getFormatCombo() {
	if (formatCombo == null) {
	    // The combo is made editable but its editor field is made read-only, so a value can be
	    // selected from the list or set from code but not typed.
	    formatCombo = new JComboBox(ADMHelper.getInstance().loadTineFormats());
	    formatCombo.setEditable(true);
	    ((JTextField) formatCombo.getEditor().getEditorComponent()).setEditable(false);
	    formatCombo.setPreferredSize(new Dimension(120, 21));
	    formatCombo.setMinimumSize(new Dimension(120, 21));
	    formatCombo.setMaximumSize(new Dimension(120, 21));
	    formatCombo.setRenderer(new TooltipComboBoxRenderer());
	    formatCombo.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    eventSource.fireDEEvent(this, "FORMAT");
		}
	    });
	}
	return formatCombo;
    }

    /**
     * Each combo getter returns an empty string instead of null when nothing is selected.
     */
    public String getContext() {
	String result = (String) getContextCombo().getSelectedItem();
	if (result == null) {
	    result = "";
	}
	return result;
    }

    public String getServer() {
	String result = (String) getServerCombo().getSelectedItem();
	if (result == null) {
	    result = "";
	}
	return result;
    }

    @Override
    public String getName() {
	String result = (String) getNameCombo().getSelectedItem();
	if (result == null) {
	    result = "";
	}
	return result;
    }

    public String getProperty() {
	String result = (String) getPropertyCombo().getSelectedItem();
	if (result == null) {
	    result = "";
	}
	return result;
    }

    /**
     * Returns the raw text, which SizeFieldListener keeps to either a parsable integer or the
     * restored text.
     */
    public String getArraySize() {
	return getSizeField().getText();
    }

    public String getFormat() {
	String result = (String) getFormatCombo().getSelectedItem();
	if (result == null) {
	    result = "";
	}
	return result;
    }

    /**
     * The values come from the last property lookup in fillAndSelectValue and are null until that
     * has run in edit mode.
     */
    public String[] getPropertyValues() {
	return new String[] { units, max, min, description };
    }

    /**
     * All six arguments must be non-null, since the edit-mode branch calls equals on them.
     */
    public void setValues(String context, String server, String name, String property, String length, String format) {
	this.context = context;
	this.server = server;
	this.name = name;
	this.property = property;
	this.length = length;
	this.format = format;
	// In edit mode an empty value stands for the first entry the selector currently offers, or
	// null if it offers none; for example an empty server with available servers A and B selects
	// A.
	if (editMode) {
	    // Suppresses the combo listeners and queryFinished while the four levels are pushed into
	    // the selector one after another.
	    settingFromSelector = true;
	    if (!context.equals("")) {
		getSelector().setSelectedContext(context);
	    } else {
		String[] availableContexts = getSelector().getAvailableContexts();
		if ((availableContexts != null) && (availableContexts.length > 0))
		    getSelector().setSelectedContext(availableContexts[0]);
		else
		    getSelector().setSelectedContext(null);
	    }

	    if (!server.equals("")) {
		getSelector().setSelectedServer(server);
	    } else {
		String[] availableServers = getSelector().getAvailableServers();
		if ((availableServers != null) && (availableServers.length > 0))
		    getSelector().setSelectedServer(availableServers[0]);
		else
		    getSelector().setSelectedServer(null);
	    }

	    if (!name.equals("")) {
		getSelector().setSelectedDevice(name);
	    } else {
		String[] availableDevices = getSelector().getAvailableDevices();
		if ((availableDevices != null) && (availableDevices.length > 0))
		    getSelector().setSelectedDevice(availableDevices[0]);
		else
		    getSelector().setSelectedDevice(null);
	    }

	    if (!property.equals("")) {
		getSelector().setSelectedProperty(property);
	    } else {
		String[] availableProperties = getSelector().getAvailableProperties();
		if ((availableProperties != null) && (availableProperties.length > 0))
		    getSelector().setSelectedProperty(availableProperties[0]);
		else
		    getSelector().setSelectedProperty(null);
	    }

	    settingFromSelector = false;

	    // The device is chosen a second time with the flag cleared, so if this call makes the
	    // selector report a finished query, queryFinished now runs fillAndSelectValue and
	    // refreshes lists and property details.
	    if (!name.equals("")) {
		getSelector().setSelectedDevice(name);
	    } else {
		String[] availableDevices = getSelector().getAvailableDevices();
		if ((availableDevices != null) && (availableDevices.length > 0))
		    getSelector().setSelectedDevice(availableDevices[0]);
		else
		    getSelector().setSelectedDevice(null);
	    }
	} else {
	    // Outside edit mode each model is reduced to exactly the stored value, and the flag stops
	    // those changes from reaching the selector.
	    settingFromSelector = true;
	    contextModel.setElements(new String[] { context });
	    contextModel.setSelectedItem(context);
	    serverModel.setElements(new String[] { server });
	    serverModel.setSelectedItem(server);
	    nameModel.setElements(new String[] { name });
	    nameModel.setSelectedItem(name);
	    propertyModel.setElements(new String[] { property });
	    propertyModel.setSelectedItem(property);
	    settingFromSelector = false;
	}
	// Size and format are set in both modes; in edit mode a later property lookup may overwrite
	// them.
	getSizeField().setText(length);
	getFormatCombo().setSelectedItem(format);
    }

    /**
     * Calling with the current mode does nothing.
     */
    public void setEditMode(boolean editMode) {
	if (editMode == this.editMode)
	    return;
	this.editMode = editMode;
	// The panel is disabled on every real mode change; leaving edit mode leaves it disabled, and
	// entering edit mode relies on a later queryFinished to enable it again.
	setEnabled(false);
	if (editMode) {
	    // BUSY is fired before the stored values are reapplied on a separate thread, because
	    // setValues may run several selector queries.
	    eventSource.fireDEEvent(this, "BUSY");
	    new Thread() {
		@Override
		public void run() {
		    try {
			// The outer name is qualified because the thread is an anonymous Thread subclass,
			// whose own name members would otherwise be used instead.
			setValues(context, server, DeviceSelector.this.name, property, length, format);
		    } catch (Throwable e) {
			e.printStackTrace();
		    }
		    // NORMAL is fired and guiDisabling is set on the event thread only after the reapply
		    // finishes, so query events from that reapply do not yet toggle the panel.
		    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    eventSource.fireDEEvent(this, "NORMAL");
			    guiDisabling = true;
			}
		    });
		}
	    }.start();
	} else
	    guiDisabling = false;
    }

    @Override
    public void setEnabled(boolean enabled) {
	// Skipping an unchanged state avoids repeating the work on all six child components.
	if (isEnabled() == enabled)
	    return;
	super.setEnabled(enabled);
	getContextCombo().setEnabled(enabled);
	getServerCombo().setEnabled(enabled);
	getNameCombo().setEnabled(enabled);
	getPropertyCombo().setEnabled(enabled);
	getSizeField().setEnabled(enabled);
	getFormatCombo().setEnabled(enabled);
    }

    /**
     * Moves the three listeners from the old selector to the new one so only one selector drives
     * this panel at a time; a selector equal to the current one is ignored.
     */
    protected void setSelector(Selector selector) {
	if ((this.selector != null) && this.selector.equals(selector))
	    return;
	if (this.selector != null) {
	    this.selector.removePropertyChangeListener(getSelectorPropertyListener());
	    this.selector.removeQueryListener(getSelectorQueryListener());
	    this.selector.removeExceptionListener(getExceptionListener());
	}
	Selector old = this.selector;
	this.selector = selector;
	if (this.selector != null) {
	    this.selector.addPropertyChangeListener(getSelectorPropertyListener());
	    this.selector.addQueryListener(getSelectorQueryListener());
	    this.selector.addExceptionListener(getExceptionListener());
	}
	this.selector.setSelectedProtocol("TINE");
	// Fires a property change, letting outside listeners follow a switch of selector.
	firePropertyChange("selector", old, this.selector);
    }

    protected Selector getSelector() {
	return selector;
    }

    private ExceptionListener getExceptionListener() {
	if (exceptionListener == null) {
	    exceptionListener = new ExceptionListener() {
		public void exceptionReceived(ExceptionEvent e) {
		    // Selector errors are only printed and do not change the panel's state.
		    e.getThrowable().printStackTrace();
		}
	    };
	}
	return exceptionListener;
    }

    private PropertyChangeListener getSelectorPropertyListener() {
	if (selectorPropertyListener == null) {
	    selectorPropertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
		    if (getSelector() == null)
			return;
		    // While the panel is disabled during a query, selector changes are not mirrored one by
		    // one; the full refill in fillAndSelectValue covers them afterwards.
		    if (!getPropertyCombo().isEnabled())
			return;
		    String name = evt.getPropertyName();
		    // Names starting with selected move only the selection of the matching model, while
		    // names starting with available replace its list.
		    if ("selectedContext".equals(name))
			contextModel.setSelectedItem(getSelector().getSelectedContext());
		    else if ("selectedServer".equals(name))
			serverModel.setSelectedItem(getSelector().getSelectedServer());
		    else if ("selectedDevice".equals(name))
			nameModel.setSelectedItem(getSelector().getSelectedDevice());
		    else if ("selectedProperty".equals(name))
			propertyModel.setSelectedItem(getSelector().getSelectedProperty());
		    else if ("availableContexts".equals(name))
			contextModel.setElements(getSelector().getAvailableContexts());
		    else if ("availableServers".equals(name))
			serverModel.setElements(getSelector().getAvailableServers());
		    else if ("availableDevices".equals(name))
			nameModel.setElements(getSelector().getAvailableDevices());
		    else if ("availableProperties".equals(name))
			propertyModel.setElements(getSelector().getAvailableProperties());
		}
	    };
	}
	return selectorPropertyListener;
    }

    /**
     * Called from queryFinished in edit mode; it copies all four lists and selections from the
     * selector with the combo listeners muted, so refilling does not start new selector calls.
     */
    private void fillAndSelectValue() {
	settingFromSelector = true;
	contextModel.setElements(getSelector().getAvailableContexts());
	contextModel.setSelectedItem(getSelector().getSelectedContext());
	serverModel.setElements(getSelector().getAvailableServers());
	serverModel.setSelectedItem(getSelector().getSelectedServer());
	nameModel.setElements(getSelector().getAvailableDevices());
	nameModel.setSelectedItem(getSelector().getSelectedDevice());
	propertyModel.setElements(getSelector().getAvailableProperties());
	propertyModel.setSelectedItem(getSelector().getSelectedProperty());

	if (editMode) {
	    try {
		String selectedContext = getSelector().getSelectedContext();
		String selectedServer = getSelector().getSelectedServer();
		String selectedDevice = getSelector().getSelectedDevice();
		String selectedProperty = getSelector().getSelectedProperty();
		// A missing or blank level means no property can be looked up, so the stored format and
		// length are restored and the details reset to empty units, limits of 0.0 and empty
		// description.
		if ((selectedContext == null) || (selectedServer == null) || (selectedDevice == null) || (selectedProperty == null) || selectedContext.trim().equals("") || selectedServer.trim().equals("") || selectedDevice.trim().equals("") || selectedProperty.trim().equals("")) {
		    getFormatCombo().setSelectedItem(format);
		    getSizeField().setText(length);
		    units = "";
		    max = "0.0";
		    min = "0.0";
		    description = "";
		} else {
		    // Falls back to the stock property information when the first lookup returns null;
		    // only the first entry of the result is used.
		    TPropertyQuery[] info = TQuery.getPropertyInformation(selectedContext, selectedServer, selectedDevice, selectedProperty);
		    if (info == null) {
			info = TQuery.getStockPropertyInformation(selectedContext, selectedServer, selectedDevice, selectedProperty);
		    }
		    if (info != null) {
			getFormatCombo().setSelectedItem(TFormat.toString(info[0].prpFormat));
			getSizeField().setText(Integer.toString(info[0].prpSize));
			units = info[0].prpUnits;
			max = Float.toString(info[0].prpMaxValue);
			min = Float.toString(info[0].prpMinValue);
			description = info[0].prpDescription;
		    } else {
			getFormatCombo().setSelectedItem(format);
			getSizeField().setText(length);
			units = "";
			max = "0.0";
			min = "0.0";
			description = "";
		    }
		}
	    } catch (RuntimeException e) {
		getFormatCombo().setSelectedItem(format);
		getSizeField().setText(length);
		units = "";
		max = "0.0";
		min = "0.0";
		description = "";
	    }
	}
	// SIZE and PROPERTY_VALUES are fired in both modes, so listeners reread size and property
	// details after every refill.
	eventSource.fireDEEvent(this, "SIZE");
	eventSource.fireDEEvent(this, "PROPERTY_VALUES");
	settingFromSelector = false;
    }

    private QueryListener getSelectorQueryListener() {
	if (selectorQueryListener == null) {
	    selectorQueryListener = new QueryListener() {
		public void queryFinished(QueryEvent e) {
		    if (getSelector() == null)
			return;
		    // Locks on the selector so the start and finish handlers of overlapping queries do not
		    // interleave their enable and refill steps.
		    synchronized (selector) {
			if (editMode) {
			    if (settingFromSelector)
				return;
			    fillAndSelectValue();
			    // Re-enables the panel only after the refill, and only once edit mode has finished
			    // its startup reapply.
			    if (guiDisabling)
				setEnabled(true);
			}
		    }
		}

		public void queryStarted(QueryEvent e) {
		    if (getSelector() == null)
			return;
		    synchronized (selector) {
			if (guiDisabling)
			    setEnabled(false);
		    }
		}
	    };
	}
	return selectorQueryListener;
    }
    
    /**
     * One worker thread runs selector updates one at a time, in the order the combos queued them;
     * it is created again if needed after removeNotify.
     */
    private ExecutorService getExecutorService() {
	if (executorService==null)
	    executorService = Executors.newSingleThreadExecutor();
	return executorService;
    }

    @Override
    public void removeNotify() {
	super.removeNotify();
	if (executorService != null) {
	    executorService.shutdown();
	    executorService = null;
	}
    }

    private class SizeFieldListener extends FieldListener {
	public SizeFieldListener(JTextField textField) {
	    super(textField);
	}

	@Override
	protected void action() {
	    try {
		Integer.parseInt(textField.getText());
		eventSource.fireDEEvent(this, "SIZE");
	    } catch (NumberFormatException e) {
		textField.setText(initialText);
	    }
	}
    }
}
