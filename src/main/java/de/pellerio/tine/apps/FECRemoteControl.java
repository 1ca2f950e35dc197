/*
 * Builds the main window of the Server and FEC Remote Control Panel and wires every control to one
 * shared FECEngine, which holds the state and does the work. getEngine creates the engine lazily
 * on first use and registers the listeners that keep the navigate menu, the title, the refresh
 * progress display and the enabled state of menus in step with it. The layout is a horizontal
 * split: on the left are the grid, ping, report and description panels above the selector and
 * legend; on the right are the debug and tab panels, shown only in advanced view. Context lookups
 * run on the engine's executor, and their results are applied to Swing components through
 * SwingUtilities.invokeLater.
 */
package de.pellerio.tine.apps;

import com.cosylab.gui.components.InterceptorPane;

import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.fecrc.DebugPanel;
import de.pellerio.tine.apps.fecrc.DescriptionPanel;
import de.pellerio.tine.apps.fecrc.FECEngine;
import de.pellerio.tine.apps.fecrc.FECState;
import de.pellerio.tine.apps.fecrc.FECStateMachineEvent;
import de.pellerio.tine.apps.fecrc.FECStateMachineListener;
import de.pellerio.tine.apps.fecrc.FECTable;
import de.pellerio.tine.apps.fecrc.PingPanel;
import de.pellerio.tine.apps.fecrc.RefreshListener;
import de.pellerio.tine.apps.fecrc.RefreshProgress;
import de.pellerio.tine.apps.fecrc.SearchDialog;
import de.pellerio.tine.apps.fecrc.SelectorPanel;
import de.pellerio.tine.apps.fecrc.TabPanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * <code>FECRemoteControl</code> is a main GUI class for FEC Remote Control.
 * <p>
 *
 * The class uses {@link AbstractFrame} as a parent and its main job is creating
 * GUI and connecting it to the underlying model {@link FECEngine}.
 *
 */
public class FECRemoteControl extends AbstractFrame<FECEngine> {

	private static final long serialVersionUID = 901482873807277753L;
	private JPanel contentPanel;
	private SelectorPanel selectorPanel;
	private DebugPanel debugPanel;
	private FECTable fecTable;
	private FECEngine engine;
	private JSplitPane rightPanel;
	private TabPanel tabPanel;
	private JMenuBar menuBar;
	private boolean isAdvancedView;
	private JMenu viewMenu;
	private JMenu navigateMenu;
	private JMenuItem search;
	private JCheckBoxMenuItem hideActive;
	private JCheckBoxMenuItem pingContinuously;
	private JCheckBoxMenuItem pingOnSelection;

	private SearchDialog dialog;
	private JSplitPane splitPane;
	private JButton refreshGridButton;
	private JButton generateReportButton;
	private DescriptionPanel descriptionPanel;
	private RefreshProgress refreshProgressPanel;
	private JComboBox<String> essentialCombo;

	private static final String APPLICATION_NAME = "Server and FEC Remote Control Panel";

	/**
	 * Creates FECRemoteControl instance
	 */
	public FECRemoteControl() {
		// Passes null arguments up to the AbstractFrame constructor.
		this(null);
	}

	/**
	 * Creates FECRemoteControl instance
	 * 
	 * @param args arguments from console
	 */
	public FECRemoteControl(String[] args) {
		super(args);
		// The icon and the rest of the frame setup are applied only after the superclass
		// constructor has finished.
		setIconImage(Utilities.getImage("fecremotecontrol.png"));
		initialize();

		// With no context selected yet, the available contexts are looked up on the engine's
		// executor, so the context lookup does not run on the calling thread, and the first one is
		// selected on the event thread. An empty or null list leaves the selection unset.
		String selected = getEngine().getSelectedContext();
		if (selected == null)
			getEngine().getExecutorService().execute(() -> {
				String[] ctx = getEngine().getAvailableContexts();
				if (ctx != null && ctx.length > 0)
					SwingUtilities.invokeLater(() -> getEngine().setSelectedContext(ctx[0]));
			});
		new InterceptorPane(this);
	}

	protected boolean isLocaleSwitchSupported() {
		return true;
	}

	protected String getApplicationName() {
		return APPLICATION_NAME;
	}

	protected String getHelpReferenceAppendix() {
		return "#studioAdminViewers";
	}

	/**
	 * Initializes GUI
	 */
	private void initialize() {
		// Sets the default window size and makes closing the window exit the JVM. It then installs
		// a glass pane whose painting, validation and repaint methods are all empty, so the pane
		// draws nothing and ignores repaint requests.
		setSize(1100, 850);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setUpTitle();
		setGlassPane(new JComponent() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
			}

			@Override
			public void validate() {
			}

			@Override
			public void revalidate() {
			}

			@Override
			public void repaint() {
			}

			@Override
			public void repaint(int x, int y, int width, int height) {
			}

			@Override
			public void repaint(long tm) {
			}

			@Override
			public void repaint(long tm, int x, int y, int width, int height) {
			}

			@Override
			public void repaint(Rectangle r) {
			}

		});
	}

	/**
	 * Generates menu bar
	 */
	@Override
	protected JMenuBar getApplicationMenuBar() {
		// Builds the menu bar once and caches it. Later calls return the same bar, so the
		// listeners below are registered only one time.
		if (menuBar == null) {
			menuBar = super.getApplicationMenuBar();
			fileMenu.addSeparator();
			fileMenu.add(getExitMenuItem());

			viewMenu = new JMenu("View");
			viewMenu.setMnemonic('V');

			JRadioButtonMenuItem basicItem = new JRadioButtonMenuItem("Basic");
			// Only the Basic item carries a listener, wrapped by ItemListenerAdapter.not.
			// Switching between Basic and Advanced therefore reaches setAdvancedView through
			// Basic's item events.
			basicItem.addItemListener(ItemListenerAdapter.not(this::setAdvancedView));
			basicItem.setMnemonic('B');
			basicItem.setSelected(true);

			JRadioButtonMenuItem advancedItem = new JRadioButtonMenuItem("Advanced");
			advancedItem.setMnemonic('A');
			AdvancedButtonGroup.of(basicItem, advancedItem);
			// Advanced is selected after the two items are grouped, so Basic is no longer the
			// selected item once the menu is built.
			advancedItem.setSelected(true);

			JRadioButtonMenuItem fecMode = new JRadioButtonMenuItem("Show Selected FECs in Grid");
			fecMode.addActionListener(e -> getEngine().setFecMode(true));
			fecMode.setMnemonic('F');

			JRadioButtonMenuItem dsMode = new JRadioButtonMenuItem("Show Selected Servers in Grid");
			dsMode.addActionListener(e -> getEngine().setFecMode(false));
			dsMode.setMnemonic('D');
			AdvancedButtonGroup.of(fecMode, dsMode);
			dsMode.setSelected(true);
			// The engine is told directly, because setSelected fires item events but not the
			// action events that the mode items listen for.
			getEngine().setFecMode(false);
			hideActive = new JCheckBoxMenuItem("Hide active FECs");
			hideActive.setMnemonic('H');
			hideActive.setSelected(false);
			hideActive.addItemListener(ItemListenerAdapter.not(getEngine()::setShowActive));

			Utilities.addToMenu(viewMenu, basicItem, advancedItem, null, fecMode, dsMode, null, hideActive);

			menuBar.add(viewMenu);
			menuBar.add(getNavigateMenu());

			JMenu toolsMenu = new JMenu("Tools");
			toolsMenu.setMnemonic('T');
			search = new JMenuItem("Search", 83);
			search.addActionListener(e -> getSearchDialog().setVisible(true));

			pingOnSelection = new JCheckBoxMenuItem("Ping New FECs");
			pingOnSelection.setSelected(true);
			pingOnSelection.setMnemonic('P');
			pingOnSelection.addItemListener(ItemListenerAdapter.sel(getEngine()::setPingNewFecs));

			pingContinuously = new JCheckBoxMenuItem("Ping Continuously");
			pingContinuously.setSelected(false);
			pingContinuously.setMnemonic('C');
			pingContinuously.addItemListener(ItemListenerAdapter.sel(getEngine()::setPingContinuously));
			// The engine's pingContinuously property is mirrored back into the check box, so a
			// change made inside the engine also shows in the menu.
			getEngine().addPropertyChangeListener("pingContinuously",
					PropertyChangeListenerAdapter.b(pingContinuously::setSelected));
			// While Hide active FECs is selected, Ping Continuously stays disabled.
			// setMenusEnabled applies the same rule when it enables the menus again.
			hideActive.addItemListener(ItemListenerAdapter.not(pingContinuously::setEnabled));
			pingContinuously.setSelected(false);

			JMenuItem abort = new JMenuItem("Abort Activities", 65);
			abort.addActionListener(e -> getEngine().abortAll());

			Utilities.addToMenu(toolsMenu, search, null, pingOnSelection, pingContinuously, null, abort);
			menuBar.add(toolsMenu);
			menuBar.add(helpMenu);
		}
		return menuBar;
	}

	private JMenu getNavigateMenu() {
		if (navigateMenu == null) {
			navigateMenu = new JMenu("Navigate");
			navigateMenu.setMnemonic('N');
			// Passing null makes fillUpNavigateMenu fetch the contexts itself in the background.
			fillUpNavigateMenu(null);
		}
		return navigateMenu;
	}

	private void fillUpNavigateMenu(String[] contexts) {
		// The engine's availableContexts listener can call this method before the menu exists. In
		// that case the call does nothing.
		if (navigateMenu == null)
			return;
		if (contexts == null) {
			// A null list means the contexts are not known yet. They are fetched on the executor,
			// and the menu and title are then updated on the event thread.
			getEngine().getExecutorService().execute(() -> {
				String[] data = getEngine().getAvailableContexts();
				SwingUtilities.invokeLater(() -> {
					de.pellerio.tine.apps.common.Utilities.filNavigateMenu(data, getEngine().getSelectedContext(),
							getNavigateMenu(), getEngine()::setSelectedContext);
					setUpTitle();
				});
			});
		} else {
			de.pellerio.tine.apps.common.Utilities.filNavigateMenu(contexts, getEngine().getSelectedContext(),
					getNavigateMenu(), getEngine()::setSelectedContext);
			setUpTitle();
		}
	}

	/**
	 * Starts at 490, the same value as the split pane's initial divider, so the first switch back
	 * to advanced view puts the divider where it began.
	 */
	private int lastDividerLocation = 490;

	private void setAdvancedView(boolean advanced) {
		// Returns early when the view does not change, so the engine call and the advancedView
		// property event happen only on a real switch.
		if (isAdvancedView == advanced)
			return;
		isAdvancedView = advanced;
		if (!advanced)
			lastDividerLocation = getSplitPane().getDividerLocation();

		engine.setAdvancedFeaturesOn(isAdvancedView);
		getRightPanel().setVisible(isAdvancedView);
		if (advanced)
			getSplitPane().setDividerLocation(lastDividerLocation);
		// The old value is the negation of the new one, which is correct because the guard above
		// ensures the value changed.
		firePropertyChange("advancedView", !isAdvancedView, isAdvancedView);
	}

	private JSplitPane getSplitPane() {
		if (splitPane == null) {
			splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			// A weight of .3 gives the left side 30 percent of any extra width when the window is
			// resized.
			splitPane.setResizeWeight(.3);
			splitPane.setLeftComponent(createLeftSplitPane());
			splitPane.setRightComponent(getRightPanel());
			splitPane.setOneTouchExpandable(true);
			splitPane.setDividerLocation(490);
		}
		return splitPane;

	}

	/**
	 * Creates and gets content panel
	 * @return content panel
	 */
	@Override
	protected JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new BorderLayout());
			contentPanel.add(getSplitPane(), BorderLayout.CENTER);
		}
		return contentPanel;
	}

	private JSplitPane createLeftSplitPane() {
		JSplitPane leftSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		leftSplitPane.setOneTouchExpandable(true);
		leftSplitPane.setTopComponent(createTablePanel());
		leftSplitPane.setBottomComponent(createLeftPanel());
		leftSplitPane.setResizeWeight(.8);
		leftSplitPane.setMinimumSize(new Dimension(0, 0));
		// The proportional divider location is set later on the event thread, because
		// setDividerLocation(double) works from the pane's current size, and that size is known
		// only after layout.
		SwingUtilities.invokeLater(() -> leftSplitPane.setDividerLocation(.55));
		return leftSplitPane;
	}

	private JPanel createTablePanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(getFECTable(), Utilities.gbc(0, 0, 4, 1, 1., 1., 10, GridBagConstraints.BOTH, 2));

		// The progress panel is given the same grid position arguments as the table. The
		// RefreshListener in getEngine hides one while showing the other during a refresh.
		panel.add(getRefreshProgressPanel(), Utilities.gbc(0, 0, 4, 1, 1., 1., 15, GridBagConstraints.HORIZONTAL,
				2));
		panel.add(getRefreshGridButton(), Utilities.gbc(0, 1, 1, 1, 0., 0., 10, GridBagConstraints.BOTH,
				2, 5, 2, 2));
		panel.add(new PingPanel(getEngine()), Utilities.gbc(1, 1, 1, 1, 1., 0., 10, GridBagConstraints.BOTH, 2));
		panel.add(getReportButton(), Utilities.gbc(2, 1, 1, 1, 0., 0., 10, GridBagConstraints.BOTH,
				2, 2, 2, 5));
		panel.add(getDescriptionPanel(),
				Utilities.gbc(0, 2, 4, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH, 2));
		// Starts hidden, so the table is what shows until a refresh reports progress.
		getRefreshProgressPanel().setVisible(false);
		return panel;
	}

	private DescriptionPanel getDescriptionPanel() {
		if (descriptionPanel == null)
			descriptionPanel = new DescriptionPanel(getEngine());
		return descriptionPanel;
	}

	private JPanel createLeftPanel() {
		JPanel leftPanel = new JPanel(new GridBagLayout());

		JPanel southPanel = new JPanel(new GridBagLayout());
		JPanel essentialComboPanel = Utilities.makeBorder(getEssentialCombo(), "FEC Importance", false);
		Utilities.setFixedSize(essentialComboPanel, new Dimension(150, 48));
		// The importance combo sits in a fixed 150 by 48 box, while the color legend takes the
		// remaining width.
		southPanel.add(essentialComboPanel, Utilities.gbc(0, 0, 1, 1, 0.3, 0., GridBagConstraints.SOUTHWEST,
				GridBagConstraints.BOTH, 0, 0, 4, 0));
		southPanel.add(createColorPanel(), Utilities.gbc(1, 0, 1, 1, 1., 0., GridBagConstraints.SOUTHWEST,
				GridBagConstraints.BOTH, 0, 0, 4, 0));
		southPanel.add(getAcopSpider(),
				Utilities.gbc(2, 0, 1, 1, 0., 0., GridBagConstraints.WEST, 0, 0, 0, 0, 2));

		leftPanel.add(getSelector(),
				Utilities.gbc(0, 1, 1, 1, 1., 1., GridBagConstraints.SOUTH, GridBagConstraints.BOTH, 1));

		leftPanel.add(southPanel,
				Utilities.gbc(0, 2, 1, 1, 1., 0., GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, 1));
		leftPanel.setMinimumSize(new Dimension(0, 0));
		return leftPanel;
	}

	private JPanel createColorPanel() {
		JPanel colorPanel = new JPanel();
		colorPanel.setBorder(BorderFactory.createTitledBorder("OS Color Code"));
		// Adds one label for each entry in COLORS, named from OS_NAMES using the same key and
		// drawn in that color. The labels appear in the map's iteration order.
		FECEngine.COLORS.forEach((k, v) -> {
			JLabel label = new JLabel(FECEngine.OS_NAMES.get(k));
			label.setForeground(v);
			colorPanel.add(label);
		});
		return colorPanel;
	}

	/**
	 * @return the selectorPanel
	 */
	public SelectorPanel getSelector() {
		if (selectorPanel == null) {
			selectorPanel = new SelectorPanel(getEngine());
			// When the selector's check boxes change, the frame is validated again so the layout
			// adapts to the new set of components.
			selectorPanel.addPropertyChangeListener("checkBoxes", e -> validate());
		}
		return selectorPanel;
	}

	/**
	 * Creates or gets FEC Table
	 * @return FEC Table
	 */
	private FECTable getFECTable() {
		if (fecTable == null) {
			fecTable = new FECTable(getEngine());
			fecTable.setMinimumSize(new Dimension(0, 0));
		}
		return fecTable;
	}

	/**
	 * Sets cursor for the current JFrame
	 * 
	 * @param cursor cursor to set
	 */
	@Override
	public void setCursor(Cursor cursor) {
		super.setCursor(cursor);
		// Applies the cursor recursively to the content pane, so child components that set their
		// own cursors show it too.
		Utilities.recursiveSetCursors(cursor, getContentPane());
	}

	/**
	 * Sets the title of the GUI based on the selected context
	 */
	private void setUpTitle() {
		String context = getEngine().getSelectedContext();
		if (context != null)
			setTitle(APPLICATION_NAME + " for " + context);
		else
			setTitle(APPLICATION_NAME);
	}

	@Override
	public synchronized FECEngine getEngine() {
		if (engine == null) {
			engine = new FECEngine(isAdvancedView, this);

			// When the selected context changes, the matching navigate menu item is selected and
			// the title is rebuilt.
			engine.addPropertyChangeListener("selectedContext", PropertyChangeListenerAdapter.s(s -> {
				de.pellerio.tine.apps.common.Utilities.selectMachineItem(s, getNavigateMenu());
				setUpTitle();
			}));
			engine.addPropertyChangeListener("availableContexts",
					PropertyChangeListenerAdapter.p(this::fillUpNavigateMenu));

			engine.setRefreshListener(new RefreshListener() {
				@Override
				public synchronized void stopped() {
					getRefreshProgressPanel().setVisible(false);
					getFECTable().setVisible(true);
				}

				@Override
				public synchronized void refreshing(long left, long total) {
					getFECTable().setVisible(false);
					getRefreshProgressPanel().setVisible(true);
					getRefreshProgressPanel().refresh((int) left, (int) total);
				}
			});
			// Calling getEngine here re-enters this synchronized method on the same thread.
			// Because the monitor is reentrant and engine is already assigned, the call returns
			// the new engine without recursing.
			getEngine().getStateMachine().addStateMachineListener(new FECStateMachineListener() {
				@Override
				public void fecStateChanged(FECStateMachineEvent e) {

					SwingUtilities.invokeLater(() -> {
						// The importance combo and the menus are enabled only in the NORMAL and
						// PROPERTY states. The change is made on the event thread because state
						// events may arrive from other threads.
						boolean enable = e.getFECState() == FECState.NORMAL || e.getFECState() == FECState.PROPERTY;
						getEssentialCombo().setEnabled(enable);
						setMenusEnabled(enable);
					});
				}
			});
		}
		return engine;
	}

	private RefreshProgress getRefreshProgressPanel() {
		if (refreshProgressPanel == null)
			refreshProgressPanel = new RefreshProgress();
		return refreshProgressPanel;
	}

	@Override
	protected void setGUIBlocked(boolean block) {
		super.setGUIBlocked(block);
		// Besides blocking done by the superclass, the refresh button, report button and navigate
		// menu are disabled while the GUI is blocked.
		Arrays.asList(getRefreshGridButton(), getReportButton(), getNavigateMenu())
				.forEach(c -> c.setEnabled(!block));
	}

	private JSplitPane getRightPanel() {
		if (rightPanel == null) {
			rightPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			rightPanel.setMinimumSize(new Dimension(0, 0));
			// A weight of 0 gives all extra height to the tab panel at the bottom.
			rightPanel.setResizeWeight(0);
			rightPanel.setTopComponent(getDebugPanel());
			rightPanel.setBottomComponent(getTabPanel());
			// Deferred for the same reason as the left split: a proportional location needs the
			// laid-out size.
			SwingUtilities.invokeLater(() -> rightPanel.setDividerLocation(.5));
		}
		return rightPanel;
	}

	private DebugPanel getDebugPanel() {
		if (debugPanel == null) {
			debugPanel = new DebugPanel(getEngine());
			debugPanel.setMinimumSize(new Dimension(0, 0));
		}
		return debugPanel;
	}

	/**
	 * @return the essentialCombo
	 */
	private JComboBox<String> getEssentialCombo() {
		if (essentialCombo == null) {
			essentialCombo = new JComboBox<>(FECEngine.FEC_IMPORTANCE);
			essentialCombo.addItemListener(
					ItemListenerAdapter.selected(e -> getEngine().setFecImportance((String) essentialCombo.getSelectedItem())));
			essentialCombo.setSelectedIndex(0);
		}
		return essentialCombo;
	}

	/**
	 * @return the generateReportButton
	 */
	private JButton getReportButton() {
		if (generateReportButton == null) {
			generateReportButton = new JButton("Report");
			generateReportButton.setToolTipText("Generate Report For All FECs In the Context");
			generateReportButton.addActionListener(e -> getEngine().generateContextReport());
		}
		return generateReportButton;
	}

	/**
	 * @return the refreshGridButton
	 */
	private JButton getRefreshGridButton() {
		if (refreshGridButton == null) {
			refreshGridButton = new JButton("Refresh");
			refreshGridButton.setToolTipText("Refresh the grid data");
			// Refresh re-runs the engine's search, which repopulates the grid.
			refreshGridButton.addActionListener(e -> getEngine().performSearch());
		}
		return refreshGridButton;
	}

	private TabPanel getTabPanel() {
		if (tabPanel == null) {
			tabPanel = new TabPanel(getEngine());
			tabPanel.setMinimumSize(new Dimension(0, 0));
		}
		return tabPanel;
	}

	private void setMenusEnabled(boolean b) {
		// Does nothing until the menu bar exists. Before that, the menu fields are still null.
		if (menuBar != null) {
			Arrays.asList(fileMenu, viewMenu, search, pingOnSelection).forEach(c -> c.setEnabled(b));
			getSearchDialog().setEnabled(b);
			// Keeps Ping Continuously disabled while Hide active FECs is selected, even when all
			// other menus are being enabled.
			pingContinuously.setEnabled(b && !hideActive.isSelected());
		}
	}

	private SearchDialog getSearchDialog() {
		// The search dialog is created on first use and centered on this frame. Later calls return
		// the same dialog.
		if (dialog == null) {
			dialog = new SearchDialog(this, getEngine());
			dialog.setLocationRelativeTo(this);
		}
		return dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void applyPredefinedSettings(String[] args) {
		// Advanced view is set as the default before the superclass applies the startup arguments.
		isAdvancedView = true;
		super.applyPredefinedSettings(args);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getURL() {
		// Appends this application's page name to the base URL from AbstractFrame.
		return super.getURL() + "FECRemoteControl.html";
	}

	public static void main(String[] args) throws Exception {
		// Hands startup of this frame class, with the console arguments, to CommonLauncher.
		CommonLauncher.launch(FECRemoteControl.class, args);
	}

}
