/*
 * Builds the Watchdog frame: context and server combo boxes, a Reload button, a subsystem-only
 * checkbox, a spider and a WatchdogPanel, all wired to one lazily created ProcessController. User
 * choices in the combos go to the controller as the selected context and server. The controller's
 * "contexts", "servers", "selectedContext" and "selectedServer" property changes come back to
 * refill or reselect the combos. The suspended flag mutes the combo item listeners while a model
 * is replaced in code. A startup context and server, taken from the arguments or found by a query
 * for a WDOG server on the local host, are applied once, after the first context and server lists
 * arrive.
 */
package de.pellerio.tine.apps.fecrc.wdog;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.acop.about.AboutDialog;
import de.pellerio.acop.about.ApplicationInfo;
import de.pellerio.acop.displayers.AcopSpider;
import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.KeyPressAdapter;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * GUI definition for the Watchdog Subsystem Application.<br>
 * The following parameters can be passed to the main:
 * <ul>
 * <li><b>context</b> &ndash; defines TINE context (<b>SERVICE</b> by default);</li>
 * <li><b>server</b> &ndash; defines the Watchdog server to be displayed at startup</li>
 * </ul>
 */
@AutoScalable
public class WatchdogGUI extends JFrame {

	private static final long serialVersionUID = -2732431382608914667L;

	/**
	 * Application entry point
	 * 
	 * @param args
	 *            the command line parameters:<br>
	 *            <ul>
	 *            <li>context - set initial context</li>
	 *            <li>server - a watchdog server to show after start</li>
	 *            </ul>
	 * 
	 */
	public static void main(String[] args) {
		CommonLauncher.launch(WatchdogGUI.class, args);
	}

	/**
	 * True only while the controller listener swaps a combo model and selects index 0, so the
	 * combos' item listeners do not send that change back to the controller as a user choice.
	 */
	private boolean suspended = false;
	private ProcessController processController;

	private WatchdogPanel watchdogPanel;
	private JComboBox<String> contextCombo;
	private JComboBox<String> serverCombo;
	private JCheckBox watchdogCheckbox;
	private AboutDialog aboutDialog;

	/**
	 * Shared fixed size for both combo boxes.
	 */
	private final Dimension dim = new Dimension(200, 20);

	public WatchdogGUI(String[] args) {
		super("Watchdog");
		// Must run before loadContexts, because the "contexts" handler reads preSelectedContext
		// when the first list arrives.
		applyParameters(args);
		setIconImage(IconHelper.createImage("wdog/wdog_128.png"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(850, 650);
		createGUI();
		// Starts the startup chain: the resulting "contexts" event is handled by the listener
		// installed in getProcessController, which fills the combo and applies the preselection.
		getProcessController().loadContexts();
		// Shared ToolTipManager, so every tooltip in the application stays up for 10 * 1000 ms,
		// which is 10 seconds.
		ToolTipManager.sharedInstance().setDismissDelay(10 * 1000);
	}

	public WatchdogGUI() {
		// With no arguments the preselected context falls back to "SERVICE", and readPreselection
		// looks up the server.
		this(new String[0]);
	}

	private void createGUI() {

		watchdogPanel = new WatchdogPanel();
		// The panel and the GUI share the same controller instance, so selections made here drive
		// what the panel shows.
		watchdogPanel.setProcessController(getProcessController());

		JPanel contextPanel = new JPanel(new BorderLayout());
		contextPanel.add(getContextCombo(), BorderLayout.CENTER);
		contextPanel.setBorder(BorderFactory.createTitledBorder("Context:"));

		JPanel serverPanel = new JPanel(new BorderLayout());
		serverPanel.add(getServerCombo(), BorderLayout.CENTER);
		serverPanel.setBorder(BorderFactory.createTitledBorder("Server:"));

		JButton refreshButton = new JButton("Reload", IconHelper.createIcon("icons/general/Refresh16.gif"));
		// Reload does not change the selection; it asks the controller to apply the current one
		// again.
		refreshButton.addActionListener(e -> getProcessController().reselect());

		watchdogCheckbox = new JCheckBox("Watchdog Subsystem Only", true);
		watchdogCheckbox.setToolTipText("Search only for servers in WDOG subsystem");
		// Only changes of the checkbox state are forwarded. The initial true passed to the
		// constructor fires no item event.
		watchdogCheckbox.addItemListener(ItemListenerAdapter.stateChanged(getProcessController()::setWatchdogServersOnly));

		watchdogPanel.setBorder(BorderFactory.createTitledBorder("Selected Watchdog Server"));

		JPanel contentPanel = new JPanel(new GridBagLayout());

		AcopSpider spider = new AcopSpider();
		Utilities.setFixedSize(spider, new Dimension(40, 40));

		// Row 0 holds context, server, Reload, checkbox and spider. Only the spider has weightx 1,
		// so it takes the spare width and sits at the right edge. Row 1 is the watchdog panel,
		// which spans all five columns and takes the remaining height.
		contentPanel.add(contextPanel, Utilities.gbc(0, 0, 1, 1, 0., 0., GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL,
		        5, 5, 5, 0));
		contentPanel.add(serverPanel, Utilities.gbc(1, 0, 1, 1, 0., 0., GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, 5,
		        5, 5, 0));
		contentPanel.add(refreshButton, Utilities.gbc(2, 0, 1, 1, 0., 0., GridBagConstraints.CENTER,
		        GridBagConstraints.NONE, 5, 5, 0, 0));
		contentPanel.add(watchdogCheckbox, Utilities.gbc(3, 0, 1, 1, 0., 0., GridBagConstraints.WEST,
		        GridBagConstraints.NONE, 5, 5, 0, 5));
		contentPanel.add(spider, Utilities.gbc(4, 0, 1, 1, 1., 0., GridBagConstraints.NORTHEAST, GridBagConstraints.VERTICAL, 5));
		contentPanel.add(watchdogPanel, Utilities.gbc(0, 1, 5, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		        0, 5, 5, 5));

		setContentPane(contentPanel);

		createMenuBar();

	}

	private void createMenuBar() {

		JMenuBar menubar = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		JMenuItem exitMI = new JMenuItem("Exit");
		// Sending WINDOW_CLOSING makes Exit take the same path as the window's close button, so
		// DISPOSE_ON_CLOSE and any window listeners apply.
		exitMI.addActionListener(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
		fileMenu.add(exitMI);
		menubar.add(fileMenu);

		JMenu helpMenu = new JMenu("Help");
		JMenuItem aboutMI = new JMenuItem("About");
		aboutMI.addActionListener(e -> getAboutDialog().setVisible(true));
		helpMenu.add(aboutMI);
		menubar.add(helpMenu);

		setJMenuBar(menubar);

	}

	/**
	 * Builds the dialog once, on first use. All system properties are copied into the parameters,
	 * and then app.name is set, so it overrides any property of that name.
	 */
	private AboutDialog getAboutDialog() {
		if (aboutDialog == null) {
			Map<String, String> params = new HashMap<>();
			System.getProperties().forEach((k, v) -> params.put((String)k, (String)v));
			params.put("app.name", "Watchdog");
			ApplicationInfo applicationInfo = new ApplicationInfo(params, new String[] {
			        "de/pellerio/tine/apps/apps.version"
			});
			aboutDialog = new AboutDialog(this, applicationInfo);
			aboutDialog.setModal(true);
			aboutDialog.setLocationRelativeTo(this);
			aboutDialog.setApplicationTitle("Watchdog GUI");
		}
		return aboutDialog;
	}

	private JComboBox<String> getContextCombo() {
		if (contextCombo == null) {

			contextCombo = new JComboBox<>();
			contextCombo.addItemListener(ItemListenerAdapter.selected(e -> {
				// A null selection is still forwarded. Only an empty string is dropped.
				if (!suspended) {
					String s = (String)contextCombo.getSelectedItem();
					if (s != null && s.isEmpty())
						return;
					getProcessController().setSelectedContext((String)contextCombo.getSelectedItem());
				}
			}));
			contextCombo.setModel(new AcopComboBoxModel(String.class));
			contextCombo.setEditable(true);
			contextCombo.setToolTipText("Select Context");
			AutoCompleteDecorator.decorate(contextCombo);
			contextCombo.setMaximumRowCount(8);
			// A heavyweight popup, so the list can draw over heavyweight components.
			contextCombo.setLightWeightPopupEnabled(false);
			contextCombo.setAutoscrolls(true);

			// Pressing Enter on the context that is already selected forces a reload of it. Any
			// other text becomes the new selection.
			contextCombo.getEditor().getEditorComponent().addKeyListener(KeyPressAdapter.pressEnter(e -> {
				String s = (String)contextCombo.getSelectedItem();
				if (s != null && s.equals(getProcessController().getSelectedContext()))
					getProcessController().reloadContext();
				else getProcessController().setSelectedContext(s);
			}));

			contextCombo.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				// Closing the popup commits the current item even when the item listener stayed
				// silent, for example when the same item was chosen again. This path skips both
				// the suspended check and the empty-string check.
				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					getProcessController().setSelectedContext((String)contextCombo.getSelectedItem());
				}

			});

			Utilities.setFixedSize(contextCombo, dim);

		}
		return contextCombo;
	}

	private JComboBox<String> getServerCombo() {
		if (serverCombo == null) {

			serverCombo = new JComboBox<>();
			serverCombo.addItemListener(ItemListenerAdapter.selected(e -> {
				if (!suspended) {
					// The context is read from the context combo's current item, not from the
					// controller.
					getProcessController().setSelectedServer((String)contextCombo.getSelectedItem(),
					        (String)serverCombo.getSelectedItem());
				}
			}));
			serverCombo.setModel(new AcopComboBoxModel(String.class));
			serverCombo.setEditable(true);
			serverCombo.setToolTipText("Select Server");
			AutoCompleteDecorator.decorate(serverCombo);
			serverCombo.setMaximumRowCount(8);
			serverCombo.setLightWeightPopupEnabled(false);
			serverCombo.setAutoscrolls(true);
			serverCombo.setFocusCycleRoot(false);

			serverCombo.getEditor().getEditorComponent().addKeyListener(KeyPressAdapter.pressEnter(e -> {
				String s = (String)serverCombo.getSelectedItem();
				// Unlike the context combo, Enter on the server that is already selected does
				// nothing. A null text is still passed on.
				if (s == null || !s.equals(getProcessController().getSelectedServer()))
					getProcessController().setSelectedServer((String)contextCombo.getSelectedItem(), s);
			}));

			serverCombo.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					getProcessController().setSelectedServer((String)contextCombo.getSelectedItem(),
					        (String)serverCombo.getSelectedItem());
				}
			});

			Utilities.setFixedSize(serverCombo, dim);

		}
		return serverCombo;
	}

	/**
	 * Creates the controller on first call and installs a listener that mirrors its properties
	 * into the combos. The listener uses the contextCombo and serverCombo fields directly, and
	 * createGUI builds both before the constructor calls loadContexts.
	 */
	private ProcessController getProcessController() {
		if (processController == null) {
			processController = new ProcessController(this);
			processController.addPropertyChangeListener(evt -> {
				String name = evt.getPropertyName();
				if ("contexts".equals(name)) {
					// Suspending here stops setModel and setSelectedIndex(0) from pushing
					// selections to the controller. The real choice is made afterwards by
					// applyContext.
					suspended = true;
					DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(getProcessController()
					        .getContexts());
					contextCombo.setModel(model);
					if (model.getSize() > 0)
						contextCombo.setSelectedIndex(0);
					suspended = false;
					// On the first list, readPreselection runs on the controller's executor, off
					// the event thread, because it does network lookups. applyContext then goes
					// back to the event thread. Later lists are applied directly.
					if (preselectionApplied)
						applyContext();
					else getProcessController().getExecutor().execute(() -> {
						readPreselection();
						SwingUtilities.invokeLater(this::applyContext);
					});
				} else if ("servers".equals(name)) {
					suspended = true;
					DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(getProcessController().getServers());
					serverCombo.setModel(model);
					if (model.getSize() > 0)
						serverCombo.setSelectedIndex(0);
					suspended = false;
					if (preselectionApplied)
						applyServer();
					else getProcessController().getExecutor().execute(() -> {
						readPreselection();
						SwingUtilities.invokeLater(this::applyServer);
					});
				} else if ("selectedContext".equals(name)) {
					// This call is not wrapped in suspended, so the combo's item listener passes
					// the value back to setSelectedContext.
					contextCombo.setSelectedItem(getProcessController().getSelectedContext());
				} else if ("selectedServer".equals(name)) {
					serverCombo.setSelectedItem(getProcessController().getSelectedServer());
				}
			});
		}
		return processController;
	}

	/**
	 * A preselected context is used only if the controller's list contains it. Otherwise the
	 * combo's current item is used, which is the first entry after a reload. For example,
	 * context=FOO missing from the list selects entry 0. Clearing preSelectedContext means the
	 * preselection applies only once.
	 */
	private void applyContext() {
		if (preSelectedContext == null)
			getProcessController().setSelectedContext((String)contextCombo.getSelectedItem());
		else {
			if (Arrays.asList(getProcessController().getContexts()).contains(preSelectedContext))
				getProcessController().setSelectedContext(preSelectedContext);
			else getProcessController().setSelectedContext((String)contextCombo.getSelectedItem());
			preSelectedContext = null;
		}
	}

	private void applyServer() {
		if (preSelectedServer == null)
			getProcessController().setSelectedServer((String)contextCombo.getSelectedItem(),
			        (String)serverCombo.getSelectedItem());
		else {
			// The result is either the matching list entry or null, so a server name that is not
			// offered falls back to the combo's current item.
			preSelectedServer = contains(getProcessController().getServers(), preSelectedServer);
			if (preSelectedServer != null)
				getProcessController().setSelectedServer((String)contextCombo.getSelectedItem(), preSelectedServer);
			else getProcessController().setSelectedServer((String)contextCombo.getSelectedItem(),
			        (String)serverCombo.getSelectedItem());
			preSelectedServer = null;
		}
	}

	/**
	 * Returns the element of servers equal to server, or null. A null server returns null without
	 * scanning, and so does an empty array.
	 */
	private static String contains(String[] servers, String server) {
		if (server == null)
			return null;
		return Arrays.stream(servers).filter(server::equals).findAny().orElse(null);
	}

	/**
	 * Parameter names looked up in the map built from the arguments and the system properties.
	 */
	private final String CONTEXT = "context";
	private final String SERVER = "server";
	/**
	 * The two preselections are consumed, set to null, by applyContext and applyServer.
	 * preselectionApplied turns true once readPreselection has run and stays true.
	 */
	private String preSelectedContext;
	private String preSelectedServer;
	private boolean preselectionApplied = false;

	private void applyParameters(String[] args) {
		Map<String, String> parameters = de.pellerio.tine.apps.common.Utilities.argsToParameters(args, System.getProperties(),
		        CONTEXT);
		preSelectedContext = parameters.get(CONTEXT);
		if (preSelectedContext == null)
			preSelectedContext = "SERVICE";
		preSelectedServer = parameters.get(SERVER);
	}

	/**
	 * Runs only when no server was given. The query is filtered by the local host address and the
	 * WDOG equipment module. If it finds servers, the first one overrides both the context and the
	 * server, even a context given as an argument. Otherwise the server is guessed as "WD_" plus
	 * the host name, so host abc gives WD_abc, and the context is kept. Exceptions are swallowed,
	 * which leaves the current preselection as it is.
	 */
	private void readPreselection() {
		try {
			if (preSelectedServer == null) {
				String ip = InetAddress.getLocalHost().getHostAddress();
				ServerQuery[] srvs = TQuery.getServersEx("", "/ip=" + ip + " /eqm=WDOG", 1000);
				if (srvs != null && srvs.length > 0) {
					preSelectedContext = srvs[0].getContext();
					preSelectedServer = srvs[0].getServerName();
				} else preSelectedServer = "WD_" + InetAddress.getLocalHost().getHostName();
			}
		} catch (Exception e) {
		}
		// Set even after a failure, so the lookup is attempted at most once, and later list events
		// apply directly.
		preselectionApplied = true;
	}

}
