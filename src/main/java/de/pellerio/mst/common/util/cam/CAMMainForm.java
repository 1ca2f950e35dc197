/*
 * Main Swing window of a console application manager: a repository tree on the left, one tab per
 * application group on the right, and a toolbar and menus built from shared actions. The
 * constructor wires everything in a fixed order: components, configurator, mini form, then the JMX
 * connection manager and controller collection. After that come the repository tree and the group
 * manager, which is given that manager and collection. It then loads the default configuration,
 * builds the tabs and starts a group named STARTUP. Tab index i always stands for group i in the
 * group manager, and the add and delete methods rely on that. Connection events add or remove
 * controllers in the shared collection, and save and load keep window geometry in a <cam> element.
 */
package de.pellerio.mst.common.util.cam;

import de.pellerio.mst.common.util.applicationRepository.ConsoleApplicationCellRenderer;
import de.pellerio.mst.common.util.applicationRepository.ConsoleApplicationRepository;
import de.pellerio.mst.common.util.applicationRepository.ConsoleApplicationTreeModel;
import de.pellerio.mst.common.util.applicationRepository.RepositoryTreeDragGestureListener;
import de.pellerio.mst.common.util.applicationRepository.RepositoryTreeMouseListener;

import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CAMMainForm extends JFrame {

	private static final long serialVersionUID = 6288781301741031742L;

	public static final boolean DEBUG = false;

	/**
	 * Builds an action whose icon is loaded from the classpath and whose longer menu text is kept
	 * under MENU_ITEM_NAME for ActionMenu. An acceleratorKey of 0 means no shortcut; any other key
	 * code becomes Ctrl+key, e.g. KeyEvent.VK_S gives Ctrl+S.
	 */
	private static Action getAction(String name, String menuItemName, String icon, int acceleratorKey,
			final ActionListener listener) {
		final Action action = new AbstractAction(name, new ImageIcon(CAMMainForm.class.getResource(icon))) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(final ActionEvent e) {
				listener.actionPerformed(e);
			}
		};
		action.putValue(ActionMenu.MENU_ITEM_NAME, menuItemName);
		if (acceleratorKey != 0) {
			action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(acceleratorKey, ActionEvent.CTRL_MASK));
		}
		return action;
	}

	/**
	 * Menu that labels each item with the action's menu-item name instead of its short name. The
	 * same action can then read "Save" on a toolbar button and "Save Application Groups" in the
	 * File menu.
	 */
	private static class ActionMenu extends JMenu {
		private static final long serialVersionUID = 1L;
		private static final String MENU_ITEM_NAME = "menuItemName";

		public ActionMenu(String name) {
			super(name);
		}

		@Override
		public JMenuItem add(Action a) {
			final JMenuItem item = super.add(a);
			final Object o = a.getValue(MENU_ITEM_NAME);
			if (o instanceof String) {
				item.setText((String) o);
			}
			return item;
		}
	}

	public static String ALLOW_LOCALHOST_JMX = "cam.allowLocalhost";

	public static final String DEFAULT_CONFIG_FILE_NAME = "camGroups.ccg";
	/**
	 * Flag bit OR-ed into the saved window state to record that the mini form was showing. It lies
	 * above the frame state values, so it can be masked back out on load.
	 */
	public static final int SHOW_MINI_FORM = 0x0100;

	/**
	 * Static handle to the window, assigned at the start of the constructor.
	 */
	public static CAMMainForm mainForm;

	private Configurator configurator;
	private AppGroupManager appGrMan;
	private AppControllersCollection appControllers;
	private ConnectionManager connectionManager;
	private ConnectionListener connectionListener;
	public CAMMiniForm miniForm;
	/**
	 * A single worker thread, so the tasks handed to it here and to each AppGroupDisplayer run one
	 * after another, off the event thread.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private ConsoleApplicationRepository repository;
	private JFileChooser jfc = new JFileChooser();

	public ConsoleApplicationRepository getRepository() {
		return repository;
	}

	/** Creates new form CAMMainForm */
	public CAMMainForm() {
		mainForm = this;
		initComponents();
		// The split pane exists only after initComponents, so the divider can only be set here.
		splitMainWindow.setDividerLocation(220);
		splitMainWindow.setLastDividerLocation(220);
		configurator = new Configurator(this);
		miniForm = new CAMMiniForm();
		setIconImage(new ImageIcon(getClass().getResource("/resources/controlMan.JPG")).getImage());
		// Must run before the group manager is set up, because it creates the connectionManager
		// and appControllers passed in at the next steps; called later, those would still be null.
		initJMXmanagement();
		ConfigureRepositoryTree(this.treeRepository);
		appGrMan = new AppGroupManager();
		appGrMan.setConnectionManager(this.connectionManager);
		appGrMan.setControllers(this.appControllers);
		// Groups must be loaded before showAppGroups builds one tab per group and before the mini
		// form combo and the STARTUP check read them.
		loadDefaultConfigFile();
		showAppGroups();
		miniForm.loadGroupCombo(configurator, appGrMan);
		checkForStartupGroup();
		// Global key hook: Delete removes the selected applications of the current group, but only
		// while this frame is the active window. Returning false lets the key event still reach
		// the focused component.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					if (CAMMainForm.this.isActive()) {
						deleteSelectedInGroup();
					}
				}
				return false;
			}
		});

	}

	/**
	 * Writes a <cam> block with position, state, height and width, then the group manager's own
	 * data. When the main frame is hidden, the mini form's position is written and the state gets
	 * SHOW_MINI_FORM; e.g. state 0 becomes 256. Height and width always come from the main frame.
	 * An IOException is only printed, and the groups are still saved.
	 */
	void save(IndentFileWriter fw) {
		try {
			fw.write("<cam>\r\n");
			fw.indentInc();
			if (this.isVisible()) {
				fw.write("<x>" + this.getX() + "</x>\r\n");
				fw.write("<y>" + this.getY() + "</y>\r\n");
				fw.write("<state>" + this.getState() + "</state>\r\n");
			} else {
				fw.write("<x>" + this.miniForm.getX() + "</x>\r\n");
				fw.write("<y>" + this.miniForm.getY() + "</y>\r\n");
				fw.write("<state>" + (this.getState() | CAMMainForm.SHOW_MINI_FORM) + "</state>\r\n");
			}
			fw.write("<height>" + this.getHeight() + "</height>\r\n");
			fw.write("<width>" + this.getWidth() + "</width>\r\n");
			fw.indentDec();
			fw.write("</cam>\r\n");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		appGrMan.save(fw);
	}

	/**
	 * Drops every known connection and controller first, so nothing from the previous
	 * configuration remains. The whole child list, <cam> included, is then passed on to the group
	 * manager.
	 */
	void load(Element root) {
		connectionManager.forgetEverything();
		appControllers.clear();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element childElement = (Element) child;
				if (childElement.getTagName().equalsIgnoreCase("cam")) {
					configureCAM(childElement);
				}
			}
		}
		appGrMan.load(children);
	}

	/**
	 * Starts from the current geometry, so a missing tag keeps the present value, while state
	 * defaults to 0. Each tag's number must be its element's first child, and a non-numeric value
	 * makes parseInt throw NumberFormatException.
	 */
	private void configureCAM(Element configElement) {
		int x = getX();
		int y = getY();
		int width = getWidth();
		int height = getHeight();
		int state = 0;
		NodeList children = configElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element childElement = (Element) child;
				Text textNode = (Text) childElement.getFirstChild();
				String text = (textNode.getData()).trim();
				if (childElement.getTagName().equalsIgnoreCase("x")) {
					x = Integer.parseInt(text);
				} else if (childElement.getTagName().equalsIgnoreCase("y")) {
					y = Integer.parseInt(text);
				} else if (childElement.getTagName().equalsIgnoreCase("width")) {
					width = Integer.parseInt(text);
				} else if (childElement.getTagName().equalsIgnoreCase("height")) {
					height = Integer.parseInt(text);
				} else if (childElement.getTagName().equalsIgnoreCase("state")) {
					state = Integer.parseInt(text);
				}
			}
		}
		// E.g. a stored state of 257 hides the main frame and gives the mini form state 1, the
		// flag masked away. Width and height are not applied in this branch.
		if ((state & SHOW_MINI_FORM) != 0) {
			this.setVisible(false);
			miniForm.setLocation(x, y);
			miniForm.setState(state & ~SHOW_MINI_FORM);
			miniForm.setVisible(true);
		} else {
			this.setLocation(x, y);
			this.setSize(width, height);
			this.setState(state);

		}
	}

	/**
	 * The repository file name comes from the "cam.applicationRepository" default, with a fixed
	 * path used when it is null or empty. The repository itself is the model's root, and only one
	 * node can be selected at a time.
	 */
	private void ConfigureRepositoryTree(JTree tree) {
		String fname = ApplicationDefaults.get("cam.applicationRepository");
		if (fname == null || fname.isEmpty())
			fname = "C:\\camAvailableApplicationList.xml";
		repository = new ConsoleApplicationRepository(fname);
		ConsoleApplicationTreeModel catm = new ConsoleApplicationTreeModel();
		catm.setRoot(repository);
		tree.setModel(catm);
		ConsoleApplicationCellRenderer cacr = new ConsoleApplicationCellRenderer();
		tree.setCellRenderer(cacr);
		ToolTipManager.sharedInstance().registerComponent(tree);
		int mode = TreeSelectionModel.SINGLE_TREE_SELECTION;
		tree.getSelectionModel().setSelectionMode(mode);
		tree.addMouseListener(new RepositoryTreeMouseListener());

		// Applications can be dragged from the repository tree into a group
		DragSource dragSource = DragSource.getDefaultDragSource();
		dragSource.createDefaultDragGestureRecognizer(tree, DnDConstants.ACTION_COPY_OR_MOVE, new RepositoryTreeDragGestureListener());
	}

	/**
	 * Registers the connection manager in the platform MBean server under
	 * "cam:type=ConnectionManager". A registration failure is only printed; the listener and
	 * controller collection are still set up.
	 */
	private void initJMXmanagement() {
		this.connectionManager = new ConnectionManager();
		connectionListener = new ConnectionListener();
		try {
			ManagementFactory.getPlatformMBeanServer().registerMBean(this.connectionManager,
					new ObjectName("cam:type=ConnectionManager"));
		} catch (JMException ex) {
			ex.printStackTrace();
		}
		this.connectionManager.addMapplConnectionListener(connectionListener);
		this.appControllers = new AppControllersCollection();
	}

	/**
	 * Needs a selected tab, whose index is taken as the group index. Files and directories can
	 * both be chosen. The new entry is added to the group model and, through a new displayer, to
	 * that group's tab.
	 */
	private void addAplication() {
		int tabIdx = tabbedPaneAppGroups.getSelectedIndex();
		if (tabIdx < 0)
			return;
		jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File jnlp = jfc.getSelectedFile();
		if (jnlp == null)
			return;
		AppGroup ag = appGrMan.getGroup(tabIdx);
		if (ag == null) {
			dbg("--Internal error: not existing group, idx = " + tabIdx);
			return;
		}
		McsAppInfo ai;
		MscAppInfoDisplayer appInfDisp;
		ai = new McsAppInfo(jnlp);
		ag.add(ai);
		appInfDisp = new MscAppInfoDisplayer(ai);
		AppGroupDisplayer agd = (AppGroupDisplayer) tabbedPaneAppGroups.getComponentAt(tabIdx);
		agd.addDisplayer(appInfDisp, null);
	}

	/**
	 * The dialog is modal, so getInput is read only after it closes; an empty name cancels.
	 * appGrMan.add returns the new group's index, which builds its tab.
	 */
	private void addGroup() {
		SimpleDialog sd = new SimpleDialog(this, "New Group Name", true);
		sd.setVisible(true);
		String name = sd.getInput();
		if (name.isEmpty()) {
			return;
		}
		createAppDisplayerTab(appGrMan.add(new AppGroup(name)));
	}

	/**
	 * Falls back to the first tab when none is selected, and returns null when there are no tabs.
	 */
	public AppGroupDisplayer getActiveAppGroupDisplayer() {
		int idx = tabbedPaneAppGroups.getSelectedIndex();
		if (idx > -1) {
			return (AppGroupDisplayer) tabbedPaneAppGroups.getComponentAt(idx);
		}
		if (tabbedPaneAppGroups.getComponentCount() > 0) {
			return (AppGroupDisplayer) tabbedPaneAppGroups.getComponentAt(0);
		}
		return null;
	}

	public List<AppGroupDisplayer> getAllAppGroupDisplayers() {
		List<AppGroupDisplayer> displayers = new ArrayList<AppGroupDisplayer>();
		for (int i = 0; i < tabbedPaneAppGroups.getTabCount(); i++) {
			displayers.add((AppGroupDisplayer) tabbedPaneAppGroups.getComponentAt(i));
		}
		return displayers;
	}

	private AppGroupDisplayer createAppDisplayerTab(int groupIdx) {
		AppGroupDisplayer agd = new AppGroupDisplayer(appGrMan.getGroup(groupIdx), executor);
		tabbedPaneAppGroups.addTab(agd.getTitle(), agd);
		return agd;
	}

	/**
	 * YES_OPTION and OK_OPTION are both 0, so a Yes answer deletes. The tab and the group are
	 * removed at the same index, which keeps tabs and groups aligned.
	 */
	private void deleteGroup(int selectedIndex) {
		if (selectedIndex < 0)
			return;
		int dec = JOptionPane.showConfirmDialog(this,
				"Delete group: " + appGrMan.getGroup(selectedIndex).getName() + "?", "Deleting group",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (dec == JOptionPane.OK_OPTION) {
			tabbedPaneAppGroups.remove(selectedIndex);
			appGrMan.remove(selectedIndex);
		}
	}

	private void deleteSelectedInGroup() {
		int idx = tabbedPaneAppGroups.getSelectedIndex();
		if (idx < 0)
			return;
		AppGroup gr = appGrMan.getGroup(idx);
		gr.removeSelected();
		AppGroupDisplayer agd = (AppGroupDisplayer) tabbedPaneAppGroups.getComponentAt(idx);
		agd.display();
	}

	/**
	 * Removes the host selected in the current tab's displayer from that tab's group, then redraws
	 * the tab.
	 */
	private void deleteSelectedDaemon() {
		int idx = tabbedPaneAppGroups.getSelectedIndex();
		if (idx < 0)
			return;
		AppGroup gr = appGrMan.getGroup(idx);
		AppGroupDisplayer agd = (AppGroupDisplayer) tabbedPaneAppGroups.getComponentAt(idx);
		String daemon = agd.getSelectedDaemon();
		gr.removeDaemon(daemon);
		agd.display();
	}

	/**
	 * The host name is obtained on the worker thread, so DaemonMonitor.getDaemonName does not
	 * block the event thread.
	 */
	private void addDaemonToSelectedGroup() {
		int idx = tabbedPaneAppGroups.getSelectedIndex();
		if (idx < 0)
			return;
		AppGroupDisplayer agd = (AppGroupDisplayer) tabbedPaneAppGroups.getComponentAt(idx);
		executor.execute(() -> {
			agd.addApplicationContainer(DaemonMonitor.getDaemonName(agd));
		});
	}

	/**
	 * Every exit path comes through here, the window close button included. With running
	 * applications, a confirmation is asked first; 0 is the Yes answer.
	 */
	void requestExit() {
		if (appGrMan.getRunningApplicationCount() > 0) {
			int result = JOptionPane.showConfirmDialog(this,
					"Are you sure you want to terminate CAM (some applications are still running)?", "Alert",
					JOptionPane.YES_NO_OPTION);
			if (result == 0) {
				System.exit(0);
			}
		} else {
			System.exit(0);
		}
	}

	/**
	 * Builds every action once and puts the same Action instance on both the toolbar and the
	 * menus. Toolbar buttons show their text to the right of the icon and cannot take focus, so
	 * clicking them leaves keyboard focus where it was.
	 */
	private void initComponents() {
		this.treeRepository = new JTree();
		splitMainWindow = new JSplitPane();
		tabbedPaneAppGroups = new JTabbedPane();
		final JToolBar mainToolbar = new JToolBar() {
			private static final long serialVersionUID = 1L;

			@Override
			protected JButton createActionComponent(final Action a) {
				final JButton b = super.createActionComponent(a);
				b.setHideActionText(false);
				b.setVerticalTextPosition(SwingConstants.CENTER);
				b.setHorizontalTextPosition(SwingConstants.RIGHT);
				b.setFocusable(false);
				return b;
			}
		};

		// Closing is routed through requestExit by the listener below, not handled by the frame
		// itself.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Console Application Manager");
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				requestExit();
			}
		});

		mainToolbar.setBorder(BorderFactory.createTitledBorder(""));
		mainToolbar.setRollover(true);

		final Action reloadAction = getAction("Reload", "Reload", "/resources/openfile.gif", KeyEvent.VK_R,
				event -> reload());
		final Action saveAction = getAction("Save", "Save Application Groups", "/resources/Save.gif", KeyEvent.VK_S,
				event -> save());

		final Action newGroupAction = getAction("New Group", "New Group...", "/resources/addarea.gif", KeyEvent.VK_G,
				event -> addGroup());
		final Action deleteGroupAction = getAction("Delete Group", "Delete Group", "/resources/Delete24.gif",
				KeyEvent.VK_D, event -> deleteSelectedGroup());
		final Action addApplicationAction = getAction("Add Application", "Add Application...", "/resources/addmodule.gif",
				KeyEvent.VK_A, event -> {
					addAplication();
				});
		final Action deleteApplicationAction = getAction("Delete Application", "Delete Application",
				"/resources/reset.gif", KeyEvent.VK_P, event -> deleteSelectedInGroup());
		final Action addDaemonAction = getAction("Add Host", "Add Host...", "/resources/Add16.gif",
				KeyEvent.VK_H, event -> addDaemonToSelectedGroup());
		final Action deleteDaemonAction = getAction("Delete Host", "Delete Host", "/resources/reset.gif",
				KeyEvent.VK_K, event -> deleteSelectedDaemon());
		final Action showMiniFormAction = getAction("Mini", "Mini Form",
				"/resources/WindowMinimize16.gif", KeyEvent.VK_M, event -> showMiniForm());

		final Action loadConfigAction = getAction("Load", "Load Application Groups...", "/resources/Open.gif",
				KeyEvent.VK_L, event -> loadConfiguration());
		final Action saveAsAction = getAction("Save As", "Save As...", "/resources/SaveAs16.gif", 0,
				event -> saveAs());
		final Action exitAction = getAction("Exit", "Exit", "/resources/leftbutton.gif", KeyEvent.VK_X, event -> requestExit());
		final Action configViewAction = getAction("Config View", "Config View", "/resources/calltree.gif",
				KeyEvent.VK_T, event -> showConfigTree());
		final Action controllersAction = getAction("Controllers", "Controllers", "/resources/collapseall.gif", KeyEvent.VK_C,
				event -> showControllersTree());
		final Action helpAction = getAction("Help", "Help", "/resources/help.png", 0,
				event -> showHelp());
		final Action aboutAction = getAction("About", "About", "/resources/about.gif", 0, event -> showAbout());

		mainToolbar.add(reloadAction);
		mainToolbar.add(saveAction);
		mainToolbar.addSeparator();
		mainToolbar.add(newGroupAction);
		mainToolbar.add(deleteGroupAction);
		mainToolbar.addSeparator();
		mainToolbar.add(addApplicationAction);
		mainToolbar.add(deleteApplicationAction);
		mainToolbar.addSeparator();
		mainToolbar.add(addDaemonAction);
		mainToolbar.add(deleteDaemonAction);
		mainToolbar.addSeparator();
		mainToolbar.add(showMiniFormAction);

		JMenuBar menuBar = new JMenuBar();

		JMenu menuFile = new ActionMenu("File");
		menuFile.add(loadConfigAction);
		menuFile.add(reloadAction);
		menuFile.add(saveAction);
		menuFile.add(saveAsAction);
		menuFile.addSeparator();
		menuFile.add(exitAction);
		menuBar.add(menuFile);

		JMenu menuEdit = new ActionMenu("Edit");
		menuEdit.add(newGroupAction);
		menuEdit.add(deleteGroupAction);
		menuEdit.addSeparator();
		menuEdit.add(addDaemonAction);
		menuEdit.add(deleteDaemonAction);
		menuEdit.addSeparator();
		menuEdit.add(addApplicationAction);
		menuEdit.add(deleteApplicationAction);
		menuBar.add(menuEdit);

		JMenu menuDiagnostic = new ActionMenu("Diagnostic");
		menuDiagnostic.add(configViewAction);
		menuDiagnostic.add(controllersAction);
		menuBar.add(menuDiagnostic);

		JMenu menuHelp = new ActionMenu("Help");
		menuHelp.add(helpAction);
		menuHelp.addSeparator();
		menuHelp.add(aboutAction);
		menuBar.add(menuHelp);

		setJMenuBar(menuBar);

		splitMainWindow.setDividerSize(15);
		splitMainWindow.setOneTouchExpandable(true);

		tabbedPaneAppGroups.setFont(new Font("Tahoma", 1, 18));
		// Keeps the group manager's selected index equal to the selected tab. Tabs are only added
		// after appGrMan exists, so this listener never sees it null.
		tabbedPaneAppGroups.addChangeListener(e -> appGrMan.setSelectedGroupIndex(tabbedPaneAppGroups.getSelectedIndex()));
		splitMainWindow.setRightComponent(tabbedPaneAppGroups);
		splitMainWindow.setLeftComponent(new JScrollPane(this.treeRepository));

		GroupLayout layout = new GroupLayout(this.getContentPane());
		this.getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(mainToolbar, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 603,
								Short.MAX_VALUE)
						.addComponent(splitMainWindow, GroupLayout.DEFAULT_SIZE, 603, Short.MAX_VALUE));
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
						.addComponent(mainToolbar, GroupLayout.PREFERRED_SIZE, 37,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(splitMainWindow,
								GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE)));
		pack();
	}

	private void loadConfiguration() {
		this.loadAs();
		this.showAppGroups();
	}

	/**
	 * If the configurator cannot save to its current file, the user is asked for one through Save
	 * As.
	 */
	private void save() {
		if (!configurator.save()) {
			saveAs();
		}
	}

	/**
	 * Falls back to a file dialog when the current file cannot be reloaded; tabs are rebuilt in
	 * either case.
	 */
	private void reload() {
		if (!configurator.load()) {
			loadAs();
		}
		showAppGroups();
	}

	private void deleteSelectedGroup() {
		deleteGroup(tabbedPaneAppGroups.getSelectedIndex());
	}

	private JSplitPane splitMainWindow;
	private JTabbedPane tabbedPaneAppGroups;
	private JTree treeRepository;

	/**
	 * Upper-cased local host name, or the loopback address's host name when the lookup throws.
	 */
	static final String HOSTNAME;

	static {
		String name = null;
		try {
			name = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			e.printStackTrace();
			name = InetAddress.getLoopbackAddress().getHostName();
		}
		HOSTNAME = name.toUpperCase();
	}

	/**
	 * Picks a controller type for each new connection. TCP/IP connections get a TcpIpController;
	 * otherwise a non-empty daemon on a non-JMX connection gets a DaemonAppController, and
	 * anything else a StandardAppController. Disconnects remove by id and port, and timeouts are
	 * ignored.
	 */
	private class ConnectionListener implements MapplConnectionListener {
		@Override
		public void connected(MapplConnectionEvent e) {

			if (e.isTcpIpbasedConnection()) {
				TcpIpController tcpIpController = new TcpIpController(e.getId(), e.getDaemon(), e.getPort(),
						connectionManager);

				appControllers.add(tcpIpController);
			} else {
				String daemon = e.getDaemon();
				if (daemon != null && !daemon.isEmpty() && !e.isJmx()) {
					appControllers.add(new DaemonAppController(e.getId(), e.getDaemon(), e.getPort()));
				} else {

					appControllers.add(
							new StandardAppController(e.getId(), e.getDaemon(), e.getPort(), connectionManager));
				}
			}
		}

		@Override
		public void timeouted(MapplConnectionEvent e) {
		}

		@Override
		public void disconnected(MapplConnectionEvent e) {
			appControllers.remove(e.getId(), e.getPort());
		}
	}

	/**
	 * Copies the group manager's selected index to the tabs, skipped when there are no groups.
	 */
	public void updateTabSetting() {
		if (this.appGrMan.size() < 1)
			return;
		this.tabbedPaneAppGroups.setSelectedIndex(this.appGrMan.getSelectedGroupIndex());
	}

	/**
	 * The combo is reloaded so it lists the current groups, and the mini form appears where the
	 * main window stood.
	 */
	private void showMiniForm() {
		this.setVisible(false);
		this.miniForm.loadGroupCombo(this.configurator, this.appGrMan);
		this.miniForm.setLocation(this.getLocation());
		this.miniForm.setVisible(true);
	}

	/**
	 * After loading, the group manager's file name is stored as the default configuration file.
	 */
	private void loadAs() {
		if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File f = jfc.getSelectedFile();
		if (f == null)
			return;
		this.configurator.load(f.getAbsolutePath());
		storeDefault("cam.defaultConfigFileName", this.appGrMan.getConfigFileName());
	}

	private void loadDefaultConfigFile() {
		this.configurator.load(DEFAULT_CONFIG_FILE_NAME);
	}

	/**
	 * As with loadAs, the newly used file name is stored as the default configuration file.
	 */
	private void saveAs() {
		if (jfc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File f = jfc.getSelectedFile();
		if (f == null)
			return;
		this.configurator.save(f.getAbsolutePath());
		storeDefault("cam.defaultConfigFileName", this.appGrMan.getConfigFileName());
	}

	/**
	 * Rebuilds every tab from scratch in group order, so tab i matches group i, with one displayer
	 * per application in that group.
	 */
	private void showAppGroups() {
		this.tabbedPaneAppGroups.removeAll();

		MscAppInfoDisplayer ad;
		AppGroupDisplayer agd;
		AppGroup gr;
		for (int i = 0; i < this.appGrMan.size(); i++) {
			agd = createAppDisplayerTab(i);
			gr = this.appGrMan.getGroup(i);
			for (int j = 0; j < gr.size(); j++) {
				ad = new MscAppInfoDisplayer(gr.get(j));
				agd.addDisplayer(ad, null);
			}
		}
	}

	private void showAbout() {
		(new AboutDialog(this, true)).setVisible(true);
	}
	
	private void showHelp() {
		HelpDialog.show(this);
	}

	/**
	 * Prints to standard output without checking DEBUG.
	 */
	static void dbg(String txt) {
		System.out.println(txt);
	}

	private void showConfigTree() {
		ConfigurationTreeDialog tv = new ConfigurationTreeDialog(this.appGrMan);
		tv.setVisible(true);
	}
	
	private void showControllersTree() {
		ControllersTreeDialog tv = new ControllersTreeDialog(this.appControllers);
		tv.setVisible(true);
	}

	/**
	 * Sets the key and persists the defaults at once.
	 */
	private void storeDefault(String key, String value) {
		ApplicationDefaults.set(key, value);
		ApplicationDefaults.save();
	}
	
	/**
	 * Starts every application of the first group whose name equals STARTUP, ignoring case; any
	 * later group with that name is left alone.
	 */
	private void checkForStartupGroup() {
		LinkedList<AppGroup> groups = this.appGrMan.getGroups();
		for (AppGroup ag: groups) {
			if (ag.getName().equalsIgnoreCase("STARTUP")) {
				ag.startAll();
				break;
			}
		}
	}

}
