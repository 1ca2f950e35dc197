package de.pellerio.tine.apps.cdi.gui;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.cdi.utils.CdiDbManager;
import de.pellerio.tine.apps.common.DecoratedCombo;
import de.pellerio.tine.apps.common.TooltipComboBoxRenderer;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * The Class SelectorPanel.
 */
public class SelectorPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JComboBox<String> contextCombo;
	private JComboBox<String> serverCombo;

	private AcopComboBoxModel<String> contextModel;
	private AcopComboBoxModel<String> serverModel;

	private String preselectedContext;
	private String preselectedServer;

	/**
	 * A single thread runs the context and server queries one at a time, in the order they were
	 * submitted.
	 */
	private ExecutorService executor;

	// helper runnable to query for servers - used to display server without
	// blocking the EDT
	private class ServerQuery implements Runnable {

		private final String context;

		ServerQuery(String context) {
			this.context = context;
		}

		@Override
		public void run() {
			try {
				// This runs on the executor thread, not the EDT.
				final String[] servers = CdiDbManager.getCdiServers(context);
				if (servers != null) {
					Arrays.sort(servers);
				}
				// The model and combo are updated on the EDT.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						serverModel.setElements(servers);
						if (servers != null && servers.length > 0) {
							// A server preset by setSelected wins if this context has it. Otherwise the
							// first server in sorted order is selected. A null or empty result leaves
							// nothing selected.
							if ((preselectedServer != null) && (Arrays.asList(servers).contains(preselectedServer))) {
								getServerCombo().setSelectedItem(preselectedServer);
							} else {
								serverModel.setSelectedItem(servers[0]);
							}
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// helper runnable to query for contexts - used to display context without
	// blocking the EDT
	private class ContextQuery implements Runnable {
		@Override
		public void run() {
			try {
				final String[] contexts = TQuery.getContexts();
				Arrays.sort(contexts);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						contextModel.setElements(contexts);
						// HARDWARE is the default context, used unless setSelected preset one that
						// exists. Its servers are queried on the executor thread after the context
						// list is applied.
						String selected = (preselectedContext != null && contextModel.contains(preselectedContext))
								? preselectedContext : "HARDWARE";
						contextModel.setSelectedItem(selected);
						getExecutorService().execute(new ServerQuery(selected));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Instantiates a new selector panel.
	 */
	public SelectorPanel() {
		initializeGUI();
		// initializeGUI must come first because the query writes into the models created there.
		getExecutorService().execute(new ContextQuery());
	}

	/**
	 * Gets the executor service.
	 *
	 * @return the executor
	 */
	private ExecutorService getExecutorService() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				}
			});
		}
		return executor;
	}

	/**
	 * Initialize gui.
	 */
	private void initializeGUI() {
		setLayout(new GridBagLayout());

		// The models must exist before getContextCombo and getServerCombo, which bind to them.
		contextModel = new AcopComboBoxModel<>(String.class);
		serverModel = new AcopComboBoxModel<>(String.class);

		JPanel contextPanel = new JPanel();
		contextPanel.setLayout(new GridBagLayout());
		contextPanel.add(getContextCombo(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		contextPanel.setBorder(new TitledBorder("Context"));

		JPanel serverPanel = new JPanel();
		serverPanel.setLayout(new GridBagLayout());
		serverPanel.add(getServerCombo(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		serverPanel.setBorder(new TitledBorder("Server"));

		JPanel controlPanel = new JPanel(new GridLayout(2, 3, 2, 2));
		controlPanel.add(contextPanel);
		controlPanel.add(serverPanel);

		add(controlPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Sets the selected.
	 *
	 * @param context the context
	 * @param server  the server
	 */
	void setSelected(String context, String server) {
		preselectedContext = context;
		preselectedServer = server;
		// If the contexts haven't loaded yet, the values are only stored, and preselectedServer is
		// applied by the next ServerQuery. If the context is already selected, only the server is
		// set. Otherwise the server is left to preselectedServer once the new context's servers
		// load.
		if (contextModel.contains(preselectedContext)) {
			if (((String) contextModel.getSelectedItem()).equals(preselectedContext)) {
				getServerCombo().setSelectedItem(server);
			} else {
				getContextCombo().setSelectedItem(context);
			}
		}
	}

	/**
	 * Gets the context combo.
	 *
	 * @return the context combo
	 */
	private JComboBox<String> getContextCombo() {
		if (contextCombo == null) {
			contextCombo = new DecoratedCombo(contextModel, new DecoratedCombo.ComboListener(null, null) {
				@Override
				protected void select() {
					// Each context selection submits its own query. Because the executor has one
					// thread, the last selection's servers are applied last.
					getExecutorService().execute(new ServerQuery((String) contextCombo.getSelectedItem()));
				}
			});
			Utilities.setFixedSize(contextCombo, new Dimension(120, 21));
			contextCombo.setToolTipText("Targeted context");
		}
		return contextCombo;
	}

	/**
	 * Gets the server combo.
	 *
	 * @return the server combo
	 */
	private JComboBox<String> getServerCombo() {
		if (serverCombo == null) {
			serverCombo = new JComboBox<>();
			serverCombo.setModel(serverModel);
			serverCombo.setPreferredSize(new Dimension(120, 21));
			serverCombo.setMaximumSize(new Dimension(120, 21));
			serverCombo.setToolTipText("Targeted device server");
			// The combo is editable, so getServer can return typed text that isn't in the server
			// list.
			serverCombo.setEditable(true);
			AutoCompleteDecorator.decorate(serverCombo);
			serverCombo.setLightWeightPopupEnabled(false);
			serverCombo.setAutoscrolls(true);
			serverCombo.setRenderer(new TooltipComboBoxRenderer());
		}
		return serverCombo;
	}

	/**
	 * Gets selected context.
	 *
	 * @return the selected context, or an empty string if none
	 */
	public String getContext() {
		// This returns an empty string instead of null, so callers building "/context/server"
		// never get "null" in the path.
		String s = (String) getContextCombo().getSelectedItem();
		if (s == null) {
			return "";
		}
		return s;
	}

	/**
	 * Gets selected server.
	 *
	 * @return the selected server, or an empty string if none
	 */
	public String getServer() {
		String s = (String) getServerCombo().getSelectedItem();
		if (s == null) {
			return "";
		}
		return s;
	}
}
