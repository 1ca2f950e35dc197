/*
 * Provides a Swing administration window for the equipment name server (ENS). It shows the servers
 * of the selected context, the registered FECs, the servers and aliases of the selected FEC, FECs
 * on the same host, a server info table and the context's groups. User selections and button
 * actions are passed to a lazily created ENSAdminEngine. The engine reports back through named
 * property-change events, which getEngine maps onto list models, labels and titles. The adjusting
 * flag is raised around programmatic list updates so that most selection listeners do not feed
 * those updates back into the engine. Lookups and changes run on the engine's executor service,
 * and Swing updates are queued back with SwingUtilities.invokeLater where the code does so.
 */
package de.pellerio.tine.apps;

import com.cosylab.gui.components.ledder.Led;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.launcher.Utilities;
import de.pellerio.tine.addrUtils.ENSTools;
import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.addrUtils.GrpMbr;
import de.pellerio.tine.addrUtils.TFecEntry;
import de.pellerio.tine.addrUtils.TFecEntry.fecImportance;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.AutoSelectionListComboModel;
import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.apps.common.KeyPressAdapter;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.TooltipTableCellRenderer;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.ensadmin.AddFecWindow;
import de.pellerio.tine.apps.ensadmin.AddNewGroupWindow;
import de.pellerio.tine.apps.ensadmin.AddToGroupWindow;
import de.pellerio.tine.apps.ensadmin.ENSAdminEngine;
import de.pellerio.tine.apps.ensadmin.Group;
import de.pellerio.tine.apps.ensadmin.PingDialog;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.queryUtils.ServerQuery;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Main frame of the application, typed to ENSAdminEngine through AbstractFrame so that getEngine
 * can return the concrete engine. Every widget is created lazily by its getter on first use and
 * then reused, so a getter may be called from several layout and listener paths without creating
 * duplicates.
 */
public class ENSAdministration extends AbstractFrame<ENSAdminEngine> {

    private static final long serialVersionUID = 1L;

  

    /**
     * The TLinkFactory flag is set before CommonLauncher builds the frame, so it is already in
     * place when the frame and its engine start their first activity.
     */
    public static void main(String[] args) {
    	TLinkFactory.setInhibitEnsToggling(true);
        CommonLauncher.launch(ENSAdministration.class, args);
    }

    /**
     * Two-column key/value model for the "Info for Server" table. Column 0 always shows the fixed
     * label at the row index, and column 1 shows the entry at the same index in the current data
     * array.
     */
    private static class InfoTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final String[] ROW_NAMES = {"Local Name", "FEC", "IP Address", "Port Offset", "Host Name",
                "Location", "OS", "Description", "Responsible", "TINE Version", "Subsystem", "Hardware",
                "Server App. Version",
                "App. Date"};
        /**
         * Values for column 1, kept in the same order as ROW_NAMES; the value null means nothing
         * is shown. For example, an array of length 3 fills only the first three value cells and
         * leaves the rest blank.
         */
        private String[] data;

        @Override
        public Class<?> getColumnClass(final int columnIndex) {
            return String.class;
        }

        /**
         * Stores the given array as the backing data and fires a full data-changed event, so the
         * JTable repaints every cell; it is called from the lastServerInfo listener and, with
         * null, from clear.
         */
        public void setData(final String[] data) {
            this.data = data;
            fireTableDataChanged();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        /**
         * The row count is fixed and does not depend on the data length; getServerInformationPanel
         * multiplies this count by the row height to size the info panel.
         */
        @Override
        public int getRowCount() {
            return 12;
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            // Any column index other than 0 is treated as the value column, which covers the only
            // other column, 1.
            if (columnIndex == 0) {
                return ROW_NAMES[rowIndex];
            } else {
                // Covers both the cleared state (null) and a server info array shorter than the
                // table, so no index is read past the end of the array.
                if (data == null || data.length <= rowIndex) {
                    return "";
                }
                return data[rowIndex];
            }
        }

        /**
         * Blanks the value column; the context, FEC and device server listeners call it first, so
         * stale info never stays next to a new selection.
         */
        public void clear() {
            setData(null);
        }
    }

    
    /**
     * Dark blue with an alpha of 30, so it shows as a pale translucent tint; the list renderers
     * use it to mark the current search match when that row is not selected.
     */
    private final static Color LIGHT_BLUE = new Color(0, 0, 100, 30);
    /**
     * Name of the server picked in "Servers in Context". It is held until the servers-on-FEC list
     * for the matching FEC arrives, and the availableDeviceServers listener applies it there and
     * then clears it, but only when that list is non-empty.
     */
    private String predefinedDSSelection;
    private JLabel selectedFecImportanceLabel;
    private JPanel contentPanel;
    private JPanel serverInfoPanel;
    private Led serverOnlineLED;
    private JPanel serversPanel;
    private JPanel serversForFecPanel;
    private JPanel registeredFECPanel;
    // the list of available FECs
    private JList<ServerQuery> registeredFecsList;
    private JList<ServerQuery> serversForFecList; // displays servers
    private JList<ServerQuery> serversList; // servers in context
    private JList<String> serverAliasesList;
    private JPanel serverAliasesPanel;
    private JList<ServerQuery> sameHostsList;
    private JTable infoTable;
    private InfoTableModel tableModel;
    private JButton addFecButton;
    private JButton removeFecButton;
    private JButton removeRegisteredDeviceServers;
    private JButton addAliasButton;
    private JButton addServerButton;

    private JComboBox<TFecEntry.fecImportance> fecImportanceComboBox;
    private JButton setImportanceButton;
    private JPopupMenu dsPopup;
    private JPopupMenu fecPopup;
    private JPanel groupMembersPanel;
    private JPanel groupServersPanel;
    private JList<Group> groupServersList;
    private JList<GrpMbr> groupMembersList;
    private JButton addGroupButton;
    private JButton addDeviceServerToGroupButton;
    private JButton removeDeviceServerFromGroup;
    private JButton refreshButton;
    private JMenu navigateMenu;
    private AddFecWindow addWindow;
    private AddNewGroupWindow addNewGroupWindow;
    private AddToGroupWindow addToGroupWindow;
    private ENSAdminEngine engine;
    /**
     * Raised around model updates made by this class. While it is true, the registered-FEC,
     * servers-on-FEC and group list listeners do not pass their selection changes on to the
     * engine.
     */
    private boolean adjusting = false;
    private JTextField deviceServerSearchField;
    private JTextField fecSearchField;
    /**
     * Last list the user clicked or typed in. The state machine listener in initialize gives it
     * focus again when the application returns to the NORMAL state.
     */
    private JComponent lastInteractedWidget = null;
    /**
     * Read from the hideGroups parameter in applyPredefinedSettings; getContentPanel uses it to
     * pick the split pane divider position.
     */
    private boolean hideGroups;
    private final static String HIDE_GROUPS = "hideGroups";
    private final static String APPLICATION_NAME = "ENS Administration";
    private JPopupMenu sameHostsPopup;
    /**
     * Row that was under the pointer when the same-hosts popup opened; the "Select This Fec" item
     * sends this entry, not necessarily the selected row, to the engine.
     */
    private ServerQuery sameHostsSelection;

    /**
     * Calls the AbstractFrame constructor with the arguments and only then runs initialize.
     */
    public ENSAdministration(String[] args) {
        super(args);
        initialize();
    }

	/**
	 * The arguments are merged with the system properties by argsToParameters before hideGroups is
	 * read. Boolean.parseBoolean yields true only for the text "true" in any letter case, so a
	 * missing or misspelled value leaves the groups panel visible.
	 */
	@Override
	protected void applyPredefinedSettings(String[] args) {
		super.applyPredefinedSettings(args);
		Map<String, String> properties = Utilities.argsToParameters(args, System.getProperties());
		hideGroups = Boolean.parseBoolean(properties.get(HIDE_GROUPS));
	}

    /**
     * Delegates with null arguments, so only the defaults and system properties apply.
     */
    public ENSAdministration() {
        this(null);
    }

    /**
     * getEngine creates the engine and registers all of its listeners on first call, so the
     * reloadContexts request below already has its listeners in place. The state listener then
     * restores focus to the last used list whenever the engine's state machine reports NORMAL and
     * such a list exists.
     */
    private void initialize() {
        setSize(1000, 750);
        setTitle(APPLICATION_NAME);
        setIconImage(de.pellerio.tine.apps.common.util.Utilities.getImage("ensadministration.png"));
        getEngine().reloadContexts();
        getEngine().getStateMachine().addStateMachineListener(e -> {
            if (e.getState().getMachineState() == State.ApplicationState.NORMAL && lastInteractedWidget != null) {
                lastInteractedWidget.requestFocus();
            }
        });
    }

    /**
     * Builds the ENS bar. The components are added out of order, but the gbc x values place them
     * left to right: the toggle button at 0, "Current ENS:" at 1, the ENS name at 2, "Current ENS
     * Address:" at 3 and the address at 4. Only the address column has a weight of 1, so it takes
     * the spare width.
     */
    private JPanel createENSPanel() {
        JPanel ensPanel = new JPanel(new GridBagLayout());
        ensPanel.setBorder(BorderFactory.createTitledBorder("ENS"));

        JButton toggleENSButton = new JButton("Toggle ENS");
        JLabel currentENSLabel = new JLabel();
        currentENSLabel.setFont(currentENSLabel.getFont().deriveFont(Font.PLAIN));
        ensPanel.add(currentENSLabel, de.pellerio.tine.apps.common.util.Utilities.gbc(2, 0, 1, 1, 0d, 1d, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 0, 0, 6));

        ensPanel.add(new JLabel("Current ENS Address:"), de.pellerio.tine.apps.common.util.Utilities.gbc(3, 0, 1, 1, 0d, 1d, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 0, 0, 3));
        JLabel currentENSAddressLabel = new JLabel();
        currentENSAddressLabel.setFont(currentENSAddressLabel.getFont().deriveFont(Font.PLAIN));
        ensPanel.add(currentENSAddressLabel, de.pellerio.tine.apps.common.util.Utilities.gbc(4, 0, 1, 1, 1d, 1d, GridBagConstraints.WEST, GridBagConstraints.NONE));

        // A Consumer<Void> is used as a reusable action and is always called with null. Any
        // exception from the ENSTools lookups is ignored, so the labels then keep their previous
        // text.
        Consumer<Void> updateENS = v -> {
            try {
                currentENSLabel.setText(ENSTools.getCurrentENS());
                currentENSAddressLabel.setText(ENSTools.getCurrentENSAddress());
            } catch (Exception ex) {
            }
        };

        // Runs on the executor thread in a fixed order. It toggles the ENS, clears the selected
        // context, flushes the address cache and reloads the contexts, and only then refreshes the
        // labels. Because the cache is flushed before the reload, the contexts are looked up again
        // rather than served from addresses cached under the previous ENS.
        toggleENSButton.addActionListener(e -> getEngine().getExecutorService().execute(() -> {
            ENSTools.toggleENS();
            getEngine().setSelectedContext(null);
            getEngine().flushAddressCache();
            getEngine().reloadContexts();
            updateENS.accept(null);
        }));
        ensPanel.add(toggleENSButton, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 0d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 0, 6));
        ensPanel.add(new JLabel("Current ENS:"), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 0d, 1d, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 0, 0, 3));

        // Fills the two labels once at build time on the executor thread, so building the panel
        // does not wait for the ENS lookup.
        getEngine().getExecutorService().execute(() -> updateENS.accept(null));

        return ensPanel;
    }

    /**
     * The refresh runs on the executor thread: the address cache is flushed first, so reselecting
     * the context acquires all selections again from fresh addresses.
     */
    private JButton getRefreshButton() {
        if (refreshButton == null) {
            refreshButton = new JButton("Refresh Data");
            refreshButton.setToolTipText("The address cache will be flushed and all selections reacquired");
            refreshButton.addActionListener(e -> getEngine().getExecutorService().execute(() -> {
                getEngine().flushAddressCache();
                getEngine().reselectContext();
            }));
        }
        return refreshButton;
    }

    /**
     * Built once. The left side holds the ENS bar, the ACOP spider and the administration panel,
     * and the right side holds the groups panel.
     */
    @Override
    protected JPanel getContentPanel() {
        if (contentPanel == null) {
            contentPanel = new JPanel(new BorderLayout());
            JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitPane.setResizeWeight(0.85);
            JPanel leftPanel = new JPanel(new BorderLayout());
            JPanel topPanel = new JPanel(new GridBagLayout());

            topPanel.add(createENSPanel(), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
            topPanel.add(getAcopSpider(), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 3, 0, 3));
            leftPanel.add(topPanel, BorderLayout.NORTH);
            leftPanel.add(createAdministrationPanel(), BorderLayout.CENTER);

            splitPane.setLeftComponent(leftPanel);
            splitPane.setRightComponent(createGroupsPanel());
            splitPane.setOneTouchExpandable(true);
            // This second call overrides the 0.85 set above, so all extra width from resizing goes
            // to the left, administration side.
            splitPane.setResizeWeight(1d);
            // The frame is 1000 pixels wide, so a divider at 1000 pushes the groups panel out of
            // view when hideGroups is set, while 750 leaves it 250 pixels. The one-touch arrows
            // still let the user bring it back.
            splitPane.setDividerLocation(hideGroups ? 1000 : 750);
            contentPanel.add(splitPane, BorderLayout.CENTER);
        }
        return contentPanel;
    }

    
    /**
     * A single AddFecWindow is shared by Add FEC, Copy/Edit FEC, Add Server and Add Alias. Each
     * caller sets the fields and the type before showing it, because the window keeps whatever
     * values the previous use left.
     */
    private AddFecWindow getAddFECWindow() {
        if (addWindow == null) {
            addWindow = new AddFecWindow(getEngine());
            addWindow.setLocationRelativeTo(this);
        }
        return addWindow;
    }

    /**
     * Built once, with a single item that makes the entry saved in sameHostsSelection the engine's
     * selected FEC from scratch.
     */
    private JPopupMenu getSameHostsPopup() {
        if (sameHostsPopup == null) {
            sameHostsPopup = new JPopupMenu();
            JMenuItem selectFec = new JMenuItem("Select This Fec");
            selectFec.addActionListener(e -> 
                getEngine().setSelectedFecFromScratch(sameHostsSelection)
            );
            
            sameHostsPopup.add(selectFec);
        }
        return sameHostsPopup;
    }
    /**
     * Lists the FECs on the same host, which the FECsOnSameHost event supplies. Each entry is
     * shown as "name (context)" with the tooltip "/context/xref", because entries may belong to
     * other contexts.
     */
    private JList<ServerQuery> getSameHostsList() {
        if (sameHostsList == null) {

            sameHostsList = new JList<>(new AcopComboBoxModel(ServerQuery.class));
            sameHostsList.setCellRenderer(DefaultListRenderer.with(
                    v -> (ServerQuery) v, v -> v.getName() + " (" + v.getContext() + ")",
                    (c, v, i, s, f) -> c.setToolTipText("/" + v.getContext() + "/" + v.getXref())));
            
            // The popup appears only while some entry is selected. The entry it acts on is the row
            // nearest the pointer from locationToIndex, and the bounds check drops the -1 that an
            // empty list returns.
            sameHostsList.addMouseListener(MouseClickAdapter.popup(e -> {
                ServerQuery sq = sameHostsList.getSelectedValue();
                if (sq != null) {
                    int index = sameHostsList.locationToIndex(e.getPoint());
                    if (index >= 0 && index < sameHostsList.getModel().getSize()) {
                        sameHostsSelection = ((ServerQuery) sameHostsList.getModel().getElementAt(index));
                        getSameHostsPopup().show(sameHostsList, e.getX(), e.getY());
                    }
                }
            }));
            
            // For an entry in the currently selected context, its server and FEC names are written
            // into the two search fields. For an entry from another context, both fields are
            // cleared, since those names are not in the current lists.
            sameHostsList.addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
                ServerQuery sq = sameHostsList.getSelectedValue();
                if (sq != null) {
                    String context = sq.getContext();
                    String server = sq.getServerName();
                    String fec = sq.getFecName();
                    if (context.equals(getEngine().getSelectedContext())) {
                        getDeviceServerSearchField().setText(server); 
                        getFECSearchField().setText(fec);
                    } else {
                        getDeviceServerSearchField().setText(null);
                        getFECSearchField().setText(null);
                    }
                }

            }));
        }
        return sameHostsList;
    }

    /**
     * Wraps the same-hosts list in a scroll pane under a titled border; the fixed 150-pixel width
     * keeps it narrow beside the aliases panel in the grid.
     */
    private JPanel createSameHostsPanel() {
        JPanel sameHostsPanel = new JPanel(new BorderLayout());
        sameHostsPanel.setBorder(BorderFactory.createTitledBorder("FECs on this Host:"));

        JScrollPane pane = new JScrollPane(getSameHostsList());
        sameHostsPanel.add(pane, BorderLayout.CENTER);
        de.pellerio.tine.apps.common.util.Utilities.setFixedSize(sameHostsPanel, new Dimension(150, 10));
        return sameHostsPanel;
    }

   

    protected String getApplicationName() {
        return APPLICATION_NAME;
    }

    protected String getHelpReferenceAppendix() {
        return "#studioDBMViewers";
    }

    /**
     * The help page URL is the ACOP "about.webpage" property with the page file name appended, so
     * that property must end with a path separator.
     */
    @Override
    protected String getURL() {
        return Utilities.getAcopProperty("about.webpage") + "ENSAdministration.html";
    }

   

    /**
     * Built once on top of the menu bar from AbstractFrame. The File menu receives Abort Activity,
     * a separator (the null entry) and Exit, and then Navigate, Options and Help are appended in
     * that order.
     */
    @Override
    protected JMenuBar getApplicationMenuBar() {
        if (menubar == null) {
            menubar = super.getApplicationMenuBar();

            JMenuItem abortMI = new JMenuItem("Abort Activity", KeyEvent.VK_A);
            abortMI.addActionListener(e -> getEngine().abortAll());

            de.pellerio.tine.apps.common.util.Utilities.addToMenu(fileMenu, new JMenuItem[]{
                    abortMI, null, getExitMenuItem()
            });

            // Options Menu
            JMenu optionsMenu = new JMenu("Options");
            optionsMenu.setMnemonic('o');

            // flush inactive servers
            JMenuItem flushServersMI = new JMenuItem("Flush Inactive Servers");
            flushServersMI.setMnemonic('F');
            flushServersMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
            // The context is read on the Swing thread at click time and captured, so the
            // background flush acts on the context that was selected when the item was chosen.
            flushServersMI.addActionListener(e -> {
                String context = getEngine().getSelectedContext();
                getEngine().getExecutorService().execute(() -> {
                    ENSTools.flushNonRespondingServers(context);
                });
            });

            JMenuItem allowedDownTimeMI = new JMenuItem("Allowed Down Time", KeyEvent.VK_D);
            allowedDownTimeMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK));
            // The ENS stores the down time in seconds and the dialog shows it in days, at 86400
            // seconds per day; for example, 172800 seconds is shown as 2.0. Reading, prompting and
            // writing all happen inside this one executor task.
            allowedDownTimeMI
                    .addActionListener(e -> getEngine().getExecutorService().execute(() -> {
                        double downTime = ENSTools.getAllowedDownTime() / 86400.0;
                        String newDownTime;
                        // The prompt repeats until the input parses as a double or the user
                        // cancels. Cancel returns null, which leaves the task without changing
                        // anything.
                        while (true) {
                            newDownTime = (String) JOptionPane.showInputDialog(this,
                                    "Enter new allowed down time in days\n(applies to all servers):",
                                    "Allowed Down Time", JOptionPane.INFORMATION_MESSAGE, null,
                                    null, String.valueOf(downTime));
                            if (newDownTime == null)
                                return;
                            try {
                                double time = Double.parseDouble(newDownTime);
                                // An entry of 1.5 days becomes 129600.0 seconds. The int cast then
                                // drops any fraction of a second, and values beyond the int range
                                // saturate at Integer.MAX_VALUE or MIN_VALUE under Java's
                                // narrowing rules.
                                time *= 86400.0;

                                ENSTools.setAllowedDownTime((int) time);
                                break;
                            } catch (NumberFormatException ex) {

                                // After this message the loop prompts again, with the originally
                                // read down time as the default.
                                JOptionPane.showMessageDialog(this, "The entered allowed down time is invalid.",
                                        "Invalid input", JOptionPane.ERROR_MESSAGE);
                            }
                        }

                    }));

            de.pellerio.tine.apps.common.util.Utilities.addToMenu(optionsMenu, new JMenuItem[]{
                    allowedDownTimeMI, flushServersMI
            });

            menubar.add(getNavigateMenu());
            menubar.add(optionsMenu);
            menubar.add(helpMenu);

        }
        return menubar;

    }

    /**
     * navigateMenu is assigned before fillUpNavigateMenu(null) runs. The getNavigateMenu calls
     * made later inside that method therefore return this same menu instead of re-entering
     * creation.
     */
    private JMenu getNavigateMenu() {
        if (navigateMenu == null) {
            navigateMenu = new JMenu("Navigate");
            navigateMenu.setMnemonic('N');
            fillUpNavigateMenu(null);
        }

        return navigateMenu;
    }

    /**
     * Called with null, it fetches the context names on the executor thread and fills the menu on
     * the Swing thread. Called with an array, as the availableContexts listener does, it fills the
     * menu at once. In both paths the selected context is marked, choosing an item calls
     * setSelectedContext, and the title is set to "ENS Administration [context]".
     */
    private void fillUpNavigateMenu(String[] contexts) {
        if (contexts == null) {
            getEngine().getExecutorService().execute(() -> {
                final String[] data = getEngine().getAvailableContexts();
                SwingUtilities.invokeLater(() -> {

                    de.pellerio.tine.apps.common.Utilities.filNavigateMenu(data, getEngine().getSelectedContext(), getNavigateMenu(),
                            getEngine()::setSelectedContext);
                    setTitle(APPLICATION_NAME + " [" + getEngine().getSelectedContext() + "]");
                });

            });
        } else {

            de.pellerio.tine.apps.common.Utilities.filNavigateMenu(contexts, getEngine().getSelectedContext(), getNavigateMenu(),
                    getEngine()::setSelectedContext);
            setTitle(APPLICATION_NAME + " [" + getEngine().getSelectedContext() + "]");
        }
    }

  

    /**
     * Splits the area into two equal halves. The left half holds two columns: the servers in the
     * context, and the registered FECs with the importance editor and the Add/Remove FEC buttons.
     * The right half is a five-row grid: the importance label with Refresh, the servers on the
     * FEC, the server buttons, the aliases and same-hosts lists side by side, and the server info.
     */
    private JPanel createAdministrationPanel() {
        JPanel administrationPanel = new JPanel();
        administrationPanel.setLayout(new GridLayout(1, 2));
        administrationPanel.setBorder(new TitledBorder("Administration Panel"));

        // --------------------- create left panel -----------------------
        JPanel listPanel = new JPanel(new GridLayout());

        JPanel leftListPanel = new JPanel(new GridBagLayout());
        leftListPanel.add(getServersPanel(),
                de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        listPanel.add(leftListPanel);

        // ----------------- create right panel ---------------------
        JPanel rightListPanel = new JPanel(new GridBagLayout());
        rightListPanel
                .add(getRegisteredFECPanel(), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 1, 1, 1d, 1d, GridBagConstraints.NORTH, GridBagConstraints.BOTH));

        // add buttons
        JPanel fecButtonPanel = new JPanel(new GridBagLayout());
        fecButtonPanel.add(getAddFecButton(), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1d, 0d,
                GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, 4, 0, 2, 1));

        fecButtonPanel
                .add(getRemoveFecButton(), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 1d, 0d, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 4, 1, 2, 0));

        JPanel importancePanel = new JPanel(new GridBagLayout());
        importancePanel
                .add(getFecImportanceComboBox(), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 1, 1, 1d, 0d, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL));
        importancePanel
                .add(getSetImportanceButton(), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 1, 1, 1, 0d, 0d, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 0, 2, 0, 0));
        importancePanel.setBorder(BorderFactory.createTitledBorder("Set FEC Importance"));
        rightListPanel.add(importancePanel, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 2, 1, 1, 1d, 0d, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL));
        rightListPanel
                .add(fecButtonPanel, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 3, 1, 1, 1d, 0d, GridBagConstraints.NORTH, GridBagConstraints.BOTH));

        listPanel.add(rightListPanel);

        // -------------------- Create Grid Panel -----------------------
        JPanel gridTopPanel = new JPanel(new GridBagLayout());
        gridTopPanel.add(getSelectedFecImportanceLabel(), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1d, 1d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                0, 0, 0, 5));
        gridTopPanel.add(getRefreshButton(),
                de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 0d, 1d, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 0, 2, 6, 5));

        JPanel gridPanel = new JPanel(new GridBagLayout());
        gridPanel.add(gridTopPanel, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 2, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));

        gridPanel.add(getServersForFecPanel(),
                de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 2, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH));

        JPanel deviceServersButtonPanel = new JPanel(new GridBagLayout());
        deviceServersButtonPanel
                .add(getAddServerButton(), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1d, 0d,
                        GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, 4, 0, 2, 1));
        deviceServersButtonPanel.add(getAddAliasButton(),
                de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 0d, 0d, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, 4, 1, 2, 1));
        deviceServersButtonPanel
                .add(getRemoveRegisteredDeviceServers(), de.pellerio.tine.apps.common.util.Utilities.gbc(2, 0, 1, 1, 1d, 0d,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NORTHWEST, 4, 1, 2, 0));
        gridPanel.add(deviceServersButtonPanel,
                de.pellerio.tine.apps.common.util.Utilities.gbc(0, 2, 2, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.NONE));

        gridPanel.add(getServerAliasesPanel(),
                de.pellerio.tine.apps.common.util.Utilities.gbc(0, 3, 1, 1, 1d, 0.7d, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        gridPanel.add(createSameHostsPanel(),
                de.pellerio.tine.apps.common.util.Utilities.gbc(1, 3, 1, 1, 0d, 0.7d, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        gridPanel.add(getServerInformationPanel(),
                de.pellerio.tine.apps.common.util.Utilities.gbc(0, 4, 2, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH));

        de.pellerio.tine.apps.common.util.Utilities.addToGridPanel(administrationPanel, new Component[]{listPanel,
                gridPanel});
        // A zero minimum size lets the split pane divider move over this panel freely instead of
        // stopping at its preferred size.
        administrationPanel.setMinimumSize(new Dimension(0, 0));
        return administrationPanel;
    }

    /**
     * Starts as "NONE" and is updated from the engine's selectedFecImportance event, not from the
     * combo box, so it shows the stored importance until Set is pressed and confirmed by the
     * engine.
     */
    private JLabel getSelectedFecImportanceLabel() {
        if (selectedFecImportanceLabel == null) {
            selectedFecImportanceLabel = new JLabel("NONE");
            selectedFecImportanceLabel.setBorder(BorderFactory.createTitledBorder("Selected FEC Importance"));
        }
        return selectedFecImportanceLabel;
    }

    private JButton getSetImportanceButton() {
        if (setImportanceButton == null) {
            setImportanceButton = new JButton("Set");
            // Reads the FEC selection and the combo value at click time and hands both to the
            // engine, which performs the change.
            setImportanceButton.addActionListener(e -> {
                ServerQuery fec = (ServerQuery) getRegisteredFecsList().getSelectedValue();
                fecImportance imp = (fecImportance) getFecImportanceComboBox().getSelectedItem();
                getEngine().setImportance(fec, imp);
            });
            de.pellerio.tine.apps.common.util.Utilities.setFixedSize(setImportanceButton, new Dimension(50, 17));
            setImportanceButton.setMargin(new Insets(2, 2, 2, 2));
        }
        return setImportanceButton;
    }

    /**
     * Holds every fecImportance constant in declaration order. The selectedFec listener selects by
     * ordinal, so an entry's position here matches the number stored on the FEC.
     */
    private JComboBox<fecImportance> getFecImportanceComboBox() {
        if (fecImportanceComboBox == null) {
            fecImportanceComboBox =
                    new JComboBox<fecImportance>(fecImportance.values());
            de.pellerio.tine.apps.common.util.Utilities.setFixedSize(fecImportanceComboBox, new Dimension(50, 17));
        }
        return fecImportanceComboBox;
    }

    private JPanel getServersPanel() {
        if (serversPanel == null) {
            serversPanel = new JPanel(new BorderLayout());
            serversPanel.setBorder(BorderFactory.createTitledBorder("Servers in Context"));
            JScrollPane fecForServerScroll = new JScrollPane(getServersList());
            fecForServerScroll.setAutoscrolls(true);
            serversPanel.add(fecForServerScroll, BorderLayout.CENTER);
            JPanel searchPanel = new JPanel(new GridBagLayout());
            searchPanel.add(new JLabel("Search:"),
                    de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 0d, 1d, GridBagConstraints.WEST, GridBagConstraints.NONE, 1));
            searchPanel
                    .add(getDeviceServerSearchField(), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 1d, 1d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 3, 1, 1));
            serversPanel.add(searchPanel, BorderLayout.NORTH);
        }
        return serversPanel;
    }

    private JPanel getRegisteredFECPanel() {
        if (registeredFECPanel == null) {
            registeredFECPanel = new JPanel(new BorderLayout());
            JScrollPane registeredFecsListScroll = new JScrollPane(getRegisteredFecsList());
            registeredFecsListScroll.setAutoscrolls(true);
            registeredFECPanel.add(registeredFecsListScroll, BorderLayout.CENTER);
            registeredFECPanel.setBorder(BorderFactory.createTitledBorder("Registered FECs"));
            JPanel searchPanel = new JPanel(new GridBagLayout());
            searchPanel.add(new JLabel("Search:"),
                    de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 0d, 1d, GridBagConstraints.WEST, GridBagConstraints.NONE, 1));

            searchPanel
                    .add(getFECSearchField(), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 1d, 1d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 3, 1, 1));
            registeredFECPanel.add(searchPanel, BorderLayout.NORTH);
        }
        return registeredFECPanel;
    }

    private JPanel getServerAliasesPanel() {
        if (serverAliasesPanel == null) {
            serverAliasesPanel = new JPanel(new BorderLayout());
            serverAliasesPanel.setBorder(BorderFactory.createTitledBorder("Aliases for Server"));
            serverAliasesPanel.add(new JScrollPane(getServerAliasesList()), BorderLayout.CENTER);
        }
        return serverAliasesPanel;
    }

    /**
     * Holds the servers-on-FEC list; the selectedFec listener changes the title to name the
     * selected FEC.
     */
    private JPanel getServersForFecPanel() {
        if (serversForFecPanel == null) {
            serversForFecPanel = new JPanel(new BorderLayout());
            serversForFecPanel.add(new JScrollPane(getServersForFecList()), BorderLayout.CENTER);
            serversForFecPanel.setBorder(BorderFactory.createTitledBorder("Servers on FEC"));
        }
        return serversForFecPanel;
    }

    /**
     * Row index of the current search match in "Servers in Context" and in "Registered FECs". The
     * value -1 means no highlight. The caret listeners set these values, and a new selection or an
     * empty search clears them; the list renderers compare them with each row index.
     */
    private int serverSearchIndex = -1;
    private int fecSearchIndex = -1;

    /**
     * On every caret move, the text is compared case-insensitively as a prefix of each server
     * name, and the first match wins. For example, typing "Ab" over ["xy", "abc", "abd"]
     * highlights row 1. If nothing matches, the previous index stays and the list is left scrolled
     * to its end.
     */
    private JTextField getDeviceServerSearchField() {
        if (deviceServerSearchField == null) {
            deviceServerSearchField = new JTextField();
            deviceServerSearchField.addCaretListener(e -> {
                String text = deviceServerSearchField.getText();
                if (text != null && !text.isEmpty()) {
                    text = text.toLowerCase();
                    AcopComboBoxModel<ServerQuery> model = (AcopComboBoxModel<ServerQuery>) getServersList().getModel();
                    ServerQuery[] vals = model.getElements();

                    // Scrolling to the last row first means the next ensureIndexIsVisible has to
                    // scroll back up, which leaves the matching row at the top of the viewport
                    // instead of at its bottom edge.
                    getServersList().ensureIndexIsVisible(model.getSize() - 1);
                    for (int i = 0; i < vals.length; i++) {
                        if (vals[i].getServerName().toLowerCase().startsWith(text)) {
                            serverSearchIndex = i;
                            getServersList().ensureIndexIsVisible(i);
                            getServersList().repaint();
                            return;
                        }
                    }
                } else {
                    // An empty field removes the highlight and returns the list to its first row;
                    // the size check avoids asking for row 0 of an empty list.
                    serverSearchIndex = -1;
                    if (getServersList().getModel().getSize() > 0) {
                        getServersList().ensureIndexIsVisible(0);
                    }
                    getServersList().repaint();
                }
            });
        }
        return deviceServerSearchField;
    }

    /**
     * Works like the device server search but compares the FEC names of the "Registered FECs"
     * entries and stores the match in fecSearchIndex.
     */
    private JTextField getFECSearchField() {
        if (fecSearchField == null) {
            fecSearchField = new JTextField();
            fecSearchField.addCaretListener(e -> {
                String text = fecSearchField.getText();
                if (text != null && !text.isEmpty()) {
                    text = text.toLowerCase();
                    AcopComboBoxModel<ServerQuery> model = (AcopComboBoxModel<ServerQuery>) getRegisteredFecsList().getModel();
                    ServerQuery[] vals = model.getElements();

                    getRegisteredFecsList().ensureIndexIsVisible(model.getSize() - 1);
                    for (int i = 0; i < vals.length; i++) {
                        if (vals[i].getFecName().toLowerCase().startsWith(text)) {
                            fecSearchIndex = i;
                            getRegisteredFecsList().ensureIndexIsVisible(i);
                            getRegisteredFecsList().repaint();
                            return;
                        }
                    }
                } else {
                    fecSearchIndex = -1;
                    if (getRegisteredFecsList().getModel().getSize() > 0) {
                        getRegisteredFecsList().ensureIndexIsVisible(0);
                    }
                    getRegisteredFecsList().repaint();
                }
            });
        }
        return fecSearchField;
    }

    /**
     * Stacks the group list with its Add Group button above the member list with its Add Member
     * and Remove Member buttons. Both halves have a weight of 1 and so share the height equally.
     */
    private JPanel createGroupsPanel() {
        JPanel groupsPanel = new JPanel(new GridBagLayout());
        JPanel panel0 = new JPanel(new GridBagLayout());
        panel0.add(getGroupServersPanel(),
                de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1d, 1d, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 0, 0, 2, 0));
        panel0.add(getAddGroupButton(), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 1, 1, 1d, 0d, GridBagConstraints.NORTH, GridBagConstraints.NONE, 2, 0, 0, 0));
        groupsPanel.add(panel0, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 5, 0));
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(getGroupMembersPanel(),
                de.pellerio.tine.apps.common.util.Utilities.gbc(0, 2, 2, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 2, 0));
        panel.add(getAddDeviceServerToGroupButton(),
                de.pellerio.tine.apps.common.util.Utilities.gbc(0, 3, 1, 1, 1d, 0d, GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 0, 0, 1));
        panel.add(getRemoveDeviceServerFromGroup(), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 3, 1, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 1, 0, 0));

        groupsPanel.add(panel, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 5, 0));
        groupsPanel.setMinimumSize(new Dimension(0, 0));
        return groupsPanel;
    }

    /**
     * Reads the engine field directly rather than through getEngine, so getEngine must already
     * have run. The title shows the context at creation time, and the selectedContext listener
     * replaces it afterwards.
     */
    private JPanel getGroupServersPanel() {
        if (groupServersPanel == null) {
            groupServersPanel = de.pellerio.tine.apps.common.util.Utilities.makeBorder(getGroupServersList(),
                    "Group Servers (" + engine.getSelectedContext() + ")", true);
        }
        return groupServersPanel;
    }

    /**
     * The LED row sits above the info table, and the panel height is computed to hold every table
     * row, the titled border and 20 pixels of slack. For example, a row height of 16 with 12 rows
     * gives 192 pixels plus the border height plus 20.
     */
    private JPanel getServerInformationPanel() {
        if (serverInfoPanel == null) {
            serverInfoPanel = new JPanel(new BorderLayout());
            TitledBorder border = BorderFactory.createTitledBorder("Info for Server");
            serverInfoPanel.setBorder(border);

            JPanel serverOnlinePanel = new JPanel(new GridBagLayout());

            serverOnlinePanel.add(new JLabel("Server Online:"),
                    de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 2, 3));
            serverOnlinePanel.add(getServerOnlineLED(),
                    de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 2, 0));

            serverInfoPanel.add(serverOnlinePanel, BorderLayout.NORTH);

            JScrollPane scroll = new JScrollPane(getInfoTable());
            serverInfoPanel.add(scroll, BorderLayout.CENTER);

            int c = getInfoTable().getRowHeight() * getInfoTable().getModel().getRowCount()
                    + border.getMinimumSize(serverInfoPanel).height + 20;
            de.pellerio.tine.apps.common.util.Utilities.setFixedSize(serverInfoPanel, new Dimension(0, c));
        }
        return serverInfoPanel;
    }

    /**
     * The serverActive event switches this LED through setOn; its text is set to empty so only the
     * light shows.
     */
    private Led getServerOnlineLED() {
        if (serverOnlineLED == null) {
            serverOnlineLED = new Led(Color.GREEN, Color.RED);
            serverOnlineLED.setText(""); // $NON-NLS-1$
        }
        return serverOnlineLED;
    }

    /**
     * Holds the member list; the groupMembers listener changes the title to name the selected
     * group.
     */
    private JPanel getGroupMembersPanel() {
        if (groupMembersPanel == null) {
            groupMembersPanel = new JPanel(new BorderLayout());
            JScrollPane scroll = new JScrollPane(getGroupMembersList());
            groupMembersPanel.add(scroll, BorderLayout.CENTER);
            groupMembersPanel.setBorder(BorderFactory.createTitledBorder("Group Members:"));
        }
        return groupMembersPanel;
    }

    /**
     * The model is given the list's own selection model, which lets setElements with a preferred
     * element in the availableFecs listener select an entry directly.
     */
    private JList<ServerQuery> getRegisteredFecsList() {
        if (registeredFecsList == null) {
            registeredFecsList = new JList<>();
            registeredFecsList.setModel(new AutoSelectionListComboModel<>(ServerQuery.class,
                    Optional.of(registeredFecsList.getSelectionModel())));
            registeredFecsList.addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {

                // A null selection, which occurs while the model is being replaced, and updates
                // made under adjusting are not passed to the engine. A user choice also clears any
                // server search highlight.
                if (registeredFecsList.getSelectedValue() != null && !adjusting) {
                    if (serverSearchIndex != -1) {
                        serverSearchIndex = -1;
                        repaint();
                    }
                    getEngine().setSelectedFec(registeredFecsList.getSelectedValue());
                }
            }));
            // A right-button or meta release opens the FEC popup at the pointer. Any release also
            // records this list as the one to refocus.
            registeredFecsList.addMouseListener(MouseClickAdapter.release(e -> {
                if (SwingUtilities.isRightMouseButton(e) || e.isMetaDown()) {
                    Point p = e.getPoint();
                    getFECPopup().show(registeredFecsList, p.x, p.y);
                }
                lastInteractedWidget = registeredFecsList;
            }));
            registeredFecsList.addKeyListener(KeyPressAdapter.press(e -> {
                lastInteractedWidget = registeredFecsList;
            }));

            // Shows each FEC by name and tints the row found by the FEC search unless that row is
            // selected, so the selection colour is not overridden.
            registeredFecsList.setCellRenderer(DefaultListRenderer.with(cb -> ((ServerQuery) cb).getName(), (c, v, i, s, f) -> {
                if (i == fecSearchIndex && !s) {
                    c.setBackground(LIGHT_BLUE);
                }
            }));

            registeredFecsList.setAutoscrolls(true);
        }
        return registeredFecsList;
    }

    /**
     * Lists the servers of the selected FEC, shown as "/context/name". Selection changes,
     * including a cleared selection that gives null, go to the engine as the selected device
     * server unless adjusting is set.
     */
    private JList<ServerQuery> getServersForFecList() {
        if (serversForFecList == null) {
            serversForFecList = new JList<ServerQuery>(new AcopComboBoxModel(ServerQuery.class));

            serversForFecList.addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
                if (!adjusting) {
                    getEngine().setSelectedDeviceServer(serversForFecList.getSelectedValue());
                }
            }));
            serversForFecList.addMouseListener(MouseClickAdapter.popup(e -> {
                getDSPopup().show(serversForFecList, e.getPoint().x, e.getPoint().y);
            }));

            serversForFecList.setCellRenderer(DefaultListRenderer.with(v -> (ServerQuery) v,
                    v -> "/" + v.getContext() + "/" + v.getName()));
        }
        return serversForFecList;
    }

    /**
     * The table only displays data: it takes no focus, allows no cell selection and has no header.
     * The row labels in column 0 take the place of the header.
     */
    private JTable getInfoTable() {
        if (infoTable == null) {
            infoTable = new JTable(getTableModel());
            infoTable.setDefaultRenderer(String.class, new TooltipTableCellRenderer());
            infoTable.setFocusable(false);
            infoTable.setColumnSelectionAllowed(false);
            infoTable.setRowSelectionAllowed(false);
            infoTable.setTableHeader(null);
            de.pellerio.tine.apps.common.util.Utilities.setFixedSize(infoTable.getColumnModel(), 0, 150, true);
        }
        return infoTable;
    }

    private InfoTableModel getTableModel() {
        if (tableModel == null) {
            tableModel = new InfoTableModel();
        }
        return tableModel;
    }

    /**
     * Built once. Both items act on the selection in the servers-on-FEC list at the moment they
     * are chosen, and removal goes ahead only after a yes answer.
     */
    private JPopupMenu getDSPopup() {
        if (dsPopup == null) {
            dsPopup = new JPopupMenu();

            JMenuItem pingMI = new JMenuItem("Ping");
            // The ping target is the selected server's name together with the engine's selected
            // context.
            pingMI.addActionListener(e -> executePing(((ServerQuery) getServersForFecList().getSelectedValue()).getName(),
                    getEngine().getSelectedContext()));
            dsPopup.add(pingMI);
            dsPopup.addSeparator();
            JMenuItem removeSDMI = new JMenuItem("Remove Device Server");
            removeSDMI.addActionListener(e -> {
                if (JOptionPane.showConfirmDialog(this,
                        "Remove Device Server " + ((ServerQuery) getServersForFecList().getSelectedValue()).getName() + "?",
                        "Remove Device Server",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                    getEngine().removeDeviceServer(
                            (ServerQuery) getServersForFecList().getSelectedValue());
                }
            });
            dsPopup.add(removeSDMI);
        }
        return dsPopup;
    }

    /**
     * Built once. Copy/Edit prefills the shared add window from the selected FEC so that a similar
     * FEC can be entered.
     */
    private JPopupMenu getFECPopup() {
        if (fecPopup == null) {
            fecPopup = new JPopupMenu();

            JMenuItem pingMI = new JMenuItem("Ping");
            pingMI.addActionListener(e -> executePing(((ServerQuery) getServersForFecList().getSelectedValue()).getName(),
                    getEngine().getSelectedContext()));

            fecPopup.add(pingMI);
            fecPopup.addSeparator();

            JMenuItem copyFECMI = new JMenuItem("Copy/Edit FEC");
            copyFECMI.addActionListener(e -> {
                // Selections are read on the Swing thread; with no FEC selected or no FEC info from
                // the engine, the add window is opened with all fourteen fields blank.
                ServerQuery sq = (ServerQuery) getRegisteredFecsList().getSelectedValue();
                ServerQuery ds = (ServerQuery) getServersForFecList().getSelectedValue();
                getEngine().getExecutorService().execute(() -> {
                    // The FEC info is read on the executor thread from the engine's last FEC
                    // lookup, so it belongs to whichever FEC the engine last queried.
                    FECInfo lastFecInfo = getEngine().getLastFecInfo();
                    if (sq != null && lastFecInfo != null) {
                        // Built from the FEC's xref and context; only its getEqmName value is
                        // used, filling the eleventh field of the form.
                        TSrvEntry entry = new TSrvEntry(sq.getXref(), sq.getContext());

                        // Fourteen values in the window's field order. The server field gets the
                        // selected server on the FEC, or blank when none is selected, and the
                        // fourth field is always blank.
                        SwingUtilities.invokeLater(() -> getAddFECWindow().setFields(sq.getName(), getEngine().getIP(),
                                getEngine().getPort(), "", sq.getOs(),
                                lastFecInfo.getLoc(), sq.getSubsystem(), lastFecInfo.getHdw(), sq.getContext(),
                                ds == null ? "" : ds.getName(), entry.getEqmName(),
                                lastFecInfo.getDesc(), lastFecInfo.getVersion(), lastFecInfo.getResponsible()));
                    } else {
                        SwingUtilities.invokeLater(
                                () -> getAddFECWindow().setFields("", "", "", "", "", "", "", "", "", "", "", "", "", ""));
                    }
                    // Setting the fields, the type change and showing the window all run on the
                    // Swing thread, in this order.
                    SwingUtilities.invokeLater(() -> {
                        getAddFECWindow().setType(AddFecWindow.Type.FEC, null);// add full FEC
                        getAddFECWindow().setVisible(true);
                        getAddFECWindow().toFront();
                    });
                });
            });

            fecPopup.add(copyFECMI);

        }
        return fecPopup;
    }

    /**
     * Opens a PingDialog for the server in the context. If either value is null, a warning that
     * shows both values is displayed instead.
     */
    private void executePing(String server, String context) {
        if (context != null && server != null) {
            PingDialog pd =
                    new PingDialog(getEngine(), context, server);
            pd.setLocationRelativeTo(this);
            pd.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this, "Cannot ping item: context = " + context + ", server = " + server + ".",
                    "Ping impossible", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Clears all fourteen fields before showing the shared window, so values left by an earlier
     * Copy/Edit or Add Server are not carried into a new FEC.
     */
    private JButton getAddFecButton() {
        if (addFecButton == null) {
            addFecButton = new JButton("Add FEC");
            addFecButton.setToolTipText("Add a FEC and its Servers to the ENS");
            addFecButton.addActionListener(e -> {
                getAddFECWindow().setFields("", "", "", "", "", "", "", "", "", "", "", "", "", "");
                getAddFECWindow().setType(AddFecWindow.Type.FEC, null);// add full FEC
                getAddFECWindow().setVisible(true);
                getAddFECWindow().toFront();
            });
            addFecButton.setMargin(new Insets(2, 5, 2, 5));
        }
        return addFecButton;
    }

    /**
     * Shared by Add Alias and Add Server. ALIAS starts from the selected server on the FEC and
     * does nothing when none is selected. SERVER starts from the selected registered FEC, and with
     * no selection or no FEC info it opens a blank form.
     */
    private Consumer<AddFecWindow.Type> addConsumer =
            (type) -> {
                ServerQuery sq = type == AddFecWindow.Type.ALIAS ? (ServerQuery) getServersForFecList().getSelectedValue()
                        : (ServerQuery) getRegisteredFecsList().getSelectedValue();
                if (type == AddFecWindow.Type.ALIAS && sq == null) {
                    return;
                }
                // Unlike Copy/Edit, the FEC info is read here on the Swing thread before the task
                // starts.
                FECInfo lastFecInfo = getEngine().getLastFecInfo();
                getEngine().getExecutorService().execute(() -> {
                    if (sq != null && lastFecInfo != null) {
                        // Built from the server name rather than the xref used in Copy/Edit, so
                        // the equipment name comes from the selected server's entry.
                        TSrvEntry entry = new TSrvEntry(sq.getServerName(), sq.getContext());
                        SwingUtilities.invokeLater(() -> {
                            getAddFECWindow().setFields(sq.getFecName(), getEngine().getIP(), getEngine().getPort(), "",
                                    sq.getOs(), lastFecInfo.getLoc(), sq.getSubsystem(), lastFecInfo.getHdw(),
                                    sq.getContext(), "", entry.getEqmName(), lastFecInfo.getDesc(),
                                    lastFecInfo.getVersion(), lastFecInfo.getResponsible());
                            getAddFECWindow().requestFocus(9);
                        });

                    } else {
                        SwingUtilities.invokeLater(
                                () -> getAddFECWindow().setFields("", "", "", "", "", "", "", "", "", "", "", "", "", ""));
                    }

                    SwingUtilities.invokeLater(() -> {
                        // For ALIAS the target string "/context/server" can be built because the
                        // early return guarantees sq is non-null. For SERVER the target is null,
                        // so a null sq is harmless here.
                        getAddFECWindow().setType(type, type == AddFecWindow.Type.ALIAS ? "/" + sq.getContext() + "/" + sq.getServerName() : null);
                        getAddFECWindow().setVisible(true);
                        getAddFECWindow().toFront();
                    });
                });
            };

    private JButton getAddAliasButton() {
        if (addAliasButton == null) {
            addAliasButton = new JButton("Add Alias");
            addAliasButton.setToolTipText("Add an Alias of the selected Server");
            addAliasButton.addActionListener(e -> {
                addConsumer.accept(AddFecWindow.Type.ALIAS);

            });
            addAliasButton.setMargin(new Insets(2, 5, 2, 5));
        }
        return addAliasButton;
    }

    private JButton getAddServerButton() {
        if (addServerButton == null) {
            addServerButton = new JButton("Add Server");
            addServerButton.setToolTipText("Add Server to ENS");
            addServerButton.addActionListener(e -> {
                addConsumer.accept(AddFecWindow.Type.SERVER);
            });
            addServerButton.setMargin(new Insets(2, 5, 2, 5));
        }
        return addServerButton;
    }

    private JButton getRemoveFecButton() {
        if (removeFecButton == null) {
            removeFecButton = new JButton("Remove FEC");
            removeFecButton.setToolTipText("Remove FEC from the ENS");
            removeFecButton.addActionListener(e -> {
                // The warning text is built from the servers-on-FEC list. Exactly one server gives
                // a singular sentence, while any other count, including zero, lists every server
                // as "/context/name" on its own line.
                int size = getServersForFecList().getModel().getSize();
                String extraInfo = null;
                if (size == 1) {
                    ServerQuery sq = (ServerQuery) getServersForFecList().getModel().getElementAt(0);
                    String value = sq.getContext() + "/" + sq.getName();
                    extraInfo = "This action will also remove the entry for the server /" + value
                            + ".";
                } else {
                    StringBuilder sb = new StringBuilder(1000);
                    sb.append(
                            "This action will also remove the entries for all servers on this FEC, and their aliases: ");
                    for (int i = 0; i < size; i++) {
                        ServerQuery sq = (ServerQuery) getServersForFecList().getModel().getElementAt(i);
                        sb.append('\n');
                        sb.append('/').append(sq.getContext()).append('/').append(sq.getName());
                    }
                    extraInfo = sb.toString();
                }
                // Nothing happens without a selected FEC. The check comes after the message is
                // built because the message uses only the servers list.
                ServerQuery fecToRemove = (ServerQuery) getRegisteredFecsList().getSelectedValue();
                if (fecToRemove == null) {
                    return;
                }
                if (JOptionPane.showConfirmDialog(this,
                        "Remove the FEC " + fecToRemove.getName() + "from the ENS?\n" + extraInfo,
                        "Remove FEC", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                    // Any importance above NONE asks for a second confirmation. The ordinal stored
                    // on the FEC indexes the enum, so for example a stored value of 2 names
                    // values()[2] in the prompt.
                    if (fecToRemove.getImportance() > fecImportance.NONE.ordinal()) {
                        fecImportance importance = fecImportance.values()[fecToRemove.getImportance()];
                        // Any answer other than YES, including closing the dialog, aborts the
                        // removal at this point.
                        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
                                "FEC " + fecToRemove.getName() + " is marked as " + importance
                                        + "\n.Are you absolutely sure you want to remove this FEC?",
                                "Remove FEC", JOptionPane.YES_NO_OPTION)) {
                            return;
                        }
                    }
                    // The FEC is removed by name; the message above tells the user that its
                    // servers and aliases go with it.
                    getEngine().removeFEC(fecToRemove.getName());
                }
            });
            removeFecButton.setMargin(new Insets(2, 5, 2, 5));
        }
        return removeFecButton;
    }

    private JButton getRemoveRegisteredDeviceServers() {
        if (removeRegisteredDeviceServers == null) {
            removeRegisteredDeviceServers = new JButton("Remove Server");
            removeRegisteredDeviceServers.setToolTipText("Remove Server from the ENS");
            removeRegisteredDeviceServers.addActionListener(e -> {
                // The counts are taken before the null check, from the servers on the FEC and the
                // aliases of the selected server.
                int numServers = getServersForFecList().getModel().getSize();
                int aliases = getServerAliasesList().getModel().getSize();
                if (getServersForFecList().getSelectedValue() == null) {
                    return;
                }
                String context = ((ServerQuery) getServersForFecList().getSelectedValue()).getContext();
                String fec = ((ServerQuery) getServersForFecList().getSelectedValue()).getXref();

                String title;
                String message;
                // A total of one means the selected server is the FEC's only server and has no
                // aliases, so the title and text warn that the FEC is removed with it. For
                // example, one server with two aliases gives 3 and the plain "Remove Server"
                // message.
                if (numServers + aliases == 1) {
                    title = "Remove Server and FEC";
                    message = "Remove Server " + ((ServerQuery) getServersForFecList().getSelectedValue()).getName()
                            + " in context " + context + " (and FEC "
                            + ((ServerQuery) getRegisteredFecsList().getSelectedValue()).getName() + ")"
                            + " from the ENS?\n"
                            + "This action will also remove the FEC " + fec + ".";
                } else {
                    title = "Remove Server";
                    message = "Remove Server " + ((ServerQuery) getServersForFecList().getSelectedValue()).getName()
                            + " in context " + context + " from the ENS?\n"
                            + "This action will not affect the entries of other servers on the FEC " + fec
                            + " or their aliases.";
                }

                if (JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                    getEngine().removeDeviceServer((ServerQuery) getServersForFecList().getSelectedValue());
                }

            });
            removeRegisteredDeviceServers.setMargin(new Insets(2, 5, 2, 5));
        }
        return removeRegisteredDeviceServers;
    }

    /**
     * Enables or disables sixteen controls together with the base class state. The search fields,
     * the aliases list and the same-hosts list are not included and stay usable. Calling the
     * getters here also creates any control not yet built.
     */
    @Override
    protected void setGUIBlocked(boolean block) {
        super.setGUIBlocked(block);

        Arrays.asList(getServersForFecList(), getRegisteredFecsList(), getAddFecButton(), getRemoveFecButton(),
                getAddAliasButton(), getAddServerButton(), getRemoveRegisteredDeviceServers(), getGroupServersList(),
                getGroupMembersList(), getServersList(), getAddGroupButton(), getAddDeviceServerToGroupButton(),
                getRemoveDeviceServerFromGroup(), getSetImportanceButton(), getFecImportanceComboBox(),
                getRefreshButton())
                .forEach(c -> c.setEnabled(!block));

    }

    /**
     * Looks for an exact, case-sensitive name match and selects and reveals the first one found.
     * The selection fires the registered-FEC listener, which passes the FEC to the engine unless
     * adjusting is set. A null name or no match leaves the selection unchanged.
     */
    private void findAndSelectFec(String fecName) {
        if (fecName != null) {
            ServerQuery[] fecList =
                    ((AcopComboBoxModel<ServerQuery>) getRegisteredFecsList().getModel()).getElements();
            for (int i = 0; i < fecList.length; i++) {
                if (fecList[i].getName().equals(fecName)) {
                    getRegisteredFecsList().setSelectedIndex(i);
                    getRegisteredFecsList().ensureIndexIsVisible(i);
                    return;
                }
            }
        }

    }

    /**
     * Shows the alias names of the selected server, supplied by the serverAliases event.
     */
    private JList<String> getServerAliasesList() {
        if (serverAliasesList == null) {
            serverAliasesList = new JList<String>(new AcopComboBoxModel(String.class));
        }
        return serverAliasesList;

    }

    /**
     * Lists every server in the selected context. This listener does not read adjusting, so
     * selections set by code are also reported to the engine.
     */
    private JList<ServerQuery> getServersList() {
        if (serversList == null) {
            serversList = new JList<ServerQuery>(new AcopComboBoxModel(ServerQuery.class));
            serversList.addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
                if (serverSearchIndex != -1) {
                    serverSearchIndex = -1;
                    repaint();
                }

                // The choice, or null when cleared, becomes the engine's server for the context.
                ServerQuery sq = (ServerQuery) getServersList().getSelectedValue();
                getEngine().setSelectedServerForContext(sq);

                if (sq != null) {

                    // The name is saved before the FEC is changed. The immediate
                    // selectPredefinedDeviceServer call can only match if the servers-on-FEC list
                    // already belongs to that FEC; otherwise the saved name is applied when
                    // availableDeviceServers arrives for the new FEC.
                    predefinedDSSelection = sq.getName();
                    findAndSelectFec(sq.getXref());
                    selectPredefinedDeviceServer(predefinedDSSelection);
                }
                lastInteractedWidget = serversList;

            }));
            serversList.addKeyListener(KeyPressAdapter.press(e -> {
                lastInteractedWidget = serversList;
            }));

            // Shows each server by name and tints the row found by the server search unless that
            // row is selected.
            serversList.setCellRenderer(DefaultListRenderer.with(val -> ((ServerQuery) val).getName(), (c, v, i, s, f) -> {

                if (serverSearchIndex == i && !s) {
                    c.setBackground(LIGHT_BLUE);
                }
            }));

        }
        return serversList;

    }

    /**
     * Selecting a member looks up its server name, ignoring case, in the engine's device server
     * list and selects that server in both server lists. The renderer shows "server [index]" plus
     * any device pattern; for example, "ABC", index 2, prefix "X_" and postfix "_Y" give "ABC [2]
     * X_<device>_Y".
     */
    private JList<GrpMbr> getGroupMembersList() {
        if (groupMembersList == null) {
            groupMembersList = new JList<>();
            groupMembersList.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting(
                    e -> Optional.ofNullable(groupMembersList.getSelectedValue()).ifPresent(mem -> selectDeviceServer(mem.getServer()))));
            groupMembersList.setMinimumSize(new Dimension(150, 100));
            groupMembersList.setCellRenderer(DefaultListRenderer.with(v -> (GrpMbr) v, g -> {
                StringBuilder sb = new StringBuilder(100);
                sb.append(g.getServer()).append(' ').append('[').append(g.getIndex()).append(']');
                if (g.getDevPrefix() != null && !g.getDevPrefix().isEmpty()) {
                    sb.append(' ').append(g.getDevPrefix()).append("<device>");
                }
                // The postfix is appended even without a prefix, so "ABC", index 2 and postfix
                // "_Y" alone render as "ABC [2]_Y".
                if (g.getDevPostfix() != null && !g.getDevPostfix().isEmpty()) {
                    sb.append(g.getDevPostfix());
                }

                return sb.toString();
            }));
        }
        return groupMembersList;
    }

    /**
     * Selections reach the engine as the selected group except while adjusting is set, which the
     * groups listener raises while it replaces the list data.
     */
    private JList<Group> getGroupServersList() {
        if (groupServersList == null) {
            groupServersList = new JList<>();
            groupServersList.addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
                if (!adjusting) {
                    getEngine().setSelectedGroup(groupServersList.getSelectedValue());
                }
            }));
            groupServersList.setMinimumSize(new Dimension(150, 100));
        }
        return groupServersList;
    }

    private JButton getAddDeviceServerToGroupButton() {

        if (addDeviceServerToGroupButton == null) {
            addDeviceServerToGroupButton = new JButton("Add Member");
            addDeviceServerToGroupButton.setToolTipText("Add selected server to the selected group");
            addDeviceServerToGroupButton.setMargin(new Insets(2, 5, 2, 5));
            // Takes the context, device server and group from the engine's state rather than from
            // the lists. The window is filled with the server's own context and opened only when
            // all three are set.
            addDeviceServerToGroupButton.addActionListener(e -> {
                String context = getEngine().getSelectedContext();
                ServerQuery deviceServer = getEngine().getSelectedDeviceServer();
                Group group = getEngine().getSelectedGroup();
                if (context != null && deviceServer != null && group != null) {
                    getAddToGroupWindow().fillFields(deviceServer.getContext(), deviceServer.getName(), group);
                    getAddToGroupWindow().setVisible(true);
                }
            });

        }
        return addDeviceServerToGroupButton;
    }

    private JButton getAddGroupButton() {
        if (addGroupButton == null) {
            addGroupButton = new JButton("Add Group");
            addGroupButton.setToolTipText("Register a New Group");
            addGroupButton.setMargin(new Insets(2, 5, 2, 5));
            addGroupButton.addActionListener(e -> getAddNewGroupWindow().setVisible(true));
        }
        return addGroupButton;
    }

    private JButton getRemoveDeviceServerFromGroup() {
        if (removeDeviceServerFromGroup == null) {
            removeDeviceServerFromGroup = new JButton("Remove Member");
            removeDeviceServerFromGroup.setToolTipText("Remove Member from The Group");
            removeDeviceServerFromGroup.setMargin(new Insets(2, 5, 2, 5));
            removeDeviceServerFromGroup.addActionListener(e -> {
                String context = getEngine().getSelectedContext();
                GrpMbr ds = getGroupMembersList().getSelectedValue();
                if (ds == null && getGroupMembersList().getModel().getSize() > 0) {
                    // nothing selected: fall back to the first member
                    ds = (GrpMbr) getGroupMembersList().getModel().getElementAt(0);
                }
                if (ds == null)
                    return;
                String deviceServer = ds.getServer();
                Group group = getGroupServersList().getSelectedValue();
                // The context, server and group name must each be non-null and not blank. The
                // confirmation and the removal then run on the executor thread, and a non-zero
                // result code is shown with its TErrorList text.
                if (context != null && deviceServer != null && group != null &&
                        !context.trim().isEmpty() && !deviceServer.trim().isEmpty() &&
                        !group.name.trim().isEmpty()) {
                    getEngine().getExecutorService().execute(() -> {
                        if (JOptionPane.showConfirmDialog(this,
                                "Remove Device Server " + deviceServer + " from group " + group + " ?",
                                "Remove Device Server", JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                            int res = getEngine().removeDeviceServerFromGroup(context, group, deviceServer);
                            if (res != 0) {
                                JOptionPane.showMessageDialog(null,
                                        "Error while removing " + deviceServer + " from group " + group + "\n"
                                                + TErrorList.getErrorString(res),
                                        "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });
                }
            });
        }
        return removeDeviceServerFromGroup;
    }

    /**
     * Created once and centred on this frame; later clicks show the same window.
     */
    private AddNewGroupWindow getAddNewGroupWindow() {
        if (addNewGroupWindow == null) {
            addNewGroupWindow = new AddNewGroupWindow(getEngine());
            addNewGroupWindow.setLocationRelativeTo(this);
            addNewGroupWindow.toFront();
        }
        return addNewGroupWindow;
    }

    /**
     * Created once and centred on this frame; Add Member refills its fields before each showing.
     */
    private AddToGroupWindow getAddToGroupWindow() {
        if (addToGroupWindow == null) {
            addToGroupWindow = new AddToGroupWindow(getEngine());
            addToGroupWindow.setLocationRelativeTo(this);
            addToGroupWindow.toFront();
        }
        return addToGroupWindow;
    }

    /**
     * Creates the engine once and registers every property listener before returning it. The
     * property names must match the names the engine fires, because a mismatch only means the view
     * stops updating.
     */
    @Override
    public ENSAdminEngine getEngine() {
        if (engine == null) {
            engine = new ENSAdminEngine(this);

            engine.addPropertyChangeListener("availableContexts",
                    PropertyChangeListenerAdapter.p(this::fillUpNavigateMenu));
            // A context change clears the info table, marks the context in the Navigate menu and
            // renames the window and the panels that show the context.
            engine.addPropertyChangeListener("selectedContext",
                    PropertyChangeListenerAdapter.s(context -> {
                        getTableModel().clear();
                        de.pellerio.tine.apps.common.Utilities.selectMachineItem(context, getNavigateMenu());
                        setTitle(APPLICATION_NAME + " [" + getEngine().getSelectedContext() + "]");
                        getGroupServersPanel()
                                .setBorder(BorderFactory.createTitledBorder("Group Servers (" + context + ")"));
                        getServersPanel().setBorder(BorderFactory.createTitledBorder("Servers in Context " + context));
                        getRegisteredFECPanel()
                                .setToolTipText("FECs with Servers registered in context " + context);
                    }));
            engine.addPropertyChangeListener("availableFecs",
                    PropertyChangeListenerAdapter.p((ServerQuery[] fecs) -> {
                        // A null or empty array empties both the FEC list and the servers-on-FEC
                        // list. Otherwise the FECs are set with the first one passed as the
                        // preferred selection.
                        if (fecs == null || fecs.length == 0) {// solve empty entries
                            ((AcopComboBoxModel<ServerQuery>) getServersForFecList().getModel()).setElements(new ServerQuery[0]);
                            ((AcopComboBoxModel<ServerQuery>) getRegisteredFecsList().getModel()).setElements(new ServerQuery[0]);
                        } else {
                            ((AutoSelectionListComboModel<ServerQuery>) getRegisteredFecsList().getModel()).setElements(fecs, fecs[0]);
                        }
                    }));
            engine.addPropertyChangeListener("serverAliases", PropertyChangeListenerAdapter
                    .p(((AcopComboBoxModel<String>) getServerAliasesList().getModel())::setElements));
            // Clears the info table and renames the aliases panel, using "N/A" for null. It then
            // selects the same server in "Servers in Context" inside an adjusting block.
            engine.addPropertyChangeListener("selectedDeviceServer",
                    PropertyChangeListenerAdapter.p((ServerQuery sq) -> {
                        getTableModel().clear();
                        String server = sq != null ? sq.getName() : "N/A";
                        getServerAliasesPanel()
                                .setBorder(BorderFactory.createTitledBorder("Aliases for Server " + server));
                        adjusting = true;
                        getServersList().setSelectedValue(sq, true);
                        adjusting = false;

                    }));
            engine.addPropertyChangeListener("lastServerInfo",
                    PropertyChangeListenerAdapter.p((String[] info) -> {
                        // The array fills the value column in row order; the panel title then
                        // names the engine's current device server, or "N/A".
                        getTableModel().setData(info);
                        ServerQuery sq = engine.getSelectedDeviceServer();
                        String server = sq != null ? sq.getName() : "N/A";
                        getServerInformationPanel()
                                .setBorder(BorderFactory.createTitledBorder("Info for Server " + server));
                    }));

            engine.addPropertyChangeListener("serverActive",
                    PropertyChangeListenerAdapter.b(getServerOnlineLED()::setOn));

            // Shows the enum constant's name, such as "NONE", in the selected FEC importance
            // label.
            engine.addPropertyChangeListener("selectedFecImportance",
                    PropertyChangeListenerAdapter.p((TFecEntry.fecImportance importance) -> getSelectedFecImportanceLabel().setText(importance.name())));

            engine.addPropertyChangeListener("selectedFec",
                    PropertyChangeListenerAdapter.p((ServerQuery fec) -> {
                        getTableModel().clear();
                        // A null FEC only resets the servers title. Otherwise the combo box is set
                        // by the stored ordinal, and the FEC is selected in the same-hosts list
                        // and, by FEC name, in "Registered FECs".
                        if (fec == null) {
                            getServersForFecPanel().setBorder(BorderFactory.createTitledBorder("Servers on FEC "));
                        } else {
                            getServersForFecPanel()
                                    .setBorder(BorderFactory.createTitledBorder("Servers on FEC " + fec.getName()));
                            getFecImportanceComboBox()
                                    .setSelectedItem(TFecEntry.fecImportance.values()[fec.getImportance()]);
                            getSameHostsList().setSelectedValue(fec, true);
                            findAndSelectFec(fec.getFecName());
                        }
                    }));
            engine.addPropertyChangeListener("availableDeviceServers",
                    PropertyChangeListenerAdapter.p((ServerQuery[] deviceServers) -> {

                        // The list is replaced under adjusting so that the selection clearing
                        // caused by new data is not sent to the engine as a null device server.
                        adjusting = true;
                        ((AcopComboBoxModel<ServerQuery>) getServersForFecList().getModel())
                                .setElements(deviceServers);
                        adjusting = false;

                        // With servers present, a saved name is tried first and the first row is
                        // used only if that leaves nothing selected. The selection then reaches
                        // the engine because adjusting is false again. An empty list keeps the
                        // saved name for the next non-empty one.
                        if (deviceServers.length > 0) {
                            if (predefinedDSSelection != null) {
                                selectPredefinedDeviceServer(predefinedDSSelection);
                            }
                            if (getServersForFecList().getSelectedIndex() < 0) {
                                getServersForFecList().setSelectedIndex(0);
                            }

                            predefinedDSSelection = null;
                        }
                    }));
            engine.addPropertyChangeListener("deviceServerQueries",
                    PropertyChangeListenerAdapter.p((ServerQuery[] deviceServers) -> {

                        // The list is replaced under adjusting, which covers the other listeners
                        // this change can trigger; the servers list's own listener does not read
                        // the flag.
                        adjusting = true;
                        ((AcopComboBoxModel<ServerQuery>) getServersList().getModel())
                                .setElements(deviceServers);
                        adjusting = false;

                        // The engine's server for the context is selected again by name in both
                        // server lists. If the engine has none, the first row is chosen only when
                        // nothing is selected yet.
                        if (deviceServers.length > 0) {

                            ServerQuery server = engine.getSelectedServerForContext();
                            selectDeviceServer(server != null ? server.getName() : null);
                            ServerQuery sq = getEngine().getSelectedServerForContext();// solve
                                                                                       // selection
                                                                                       // issue
                            if (sq == null) {
                                if (getServersList().getSelectedValue() == null) {
                                    // nothing was selected
                                    getServersList().setSelectedIndex(0);
                                }
                            } else {
                                getServersList().setSelectedValue(sq, true);// try to
                                                                            // keep
                                                                            // the
                                                                            // selection
                            }
                        }

                    }));

            engine.addPropertyChangeListener("groups",
                    evt -> {
                        Group[] newV = (Group[]) evt.getNewValue();
                        Group[] oldV = (Group[]) evt.getOldValue();

                        // A null array empties the list. Otherwise the data is replaced under
                        // adjusting and a selection is chosen afterwards.
                        if (newV == null) {
                            getGroupServersList().setListData(new Group[0]);
                        } else {
                            Group group = engine.getSelectedGroup();
                            adjusting = true;
                            getGroupServersList().setListData(newV);
                            adjusting = false;
                            // A first load of a non-empty array, or growth by exactly one, is
                            // treated as a new group at the end, and the last entry is selected.
                            // For example, going from 3 to 4 groups selects newV[3].
                            if (newV != null && ((newV.length > 0 && oldV == null) ||
                                    ((oldV != null && newV.length == oldV.length + 1)))) {
                                group = newV[newV.length - 1];
                            }

                            // Otherwise the engine's previously selected group is kept, or the
                            // first group is taken when there was none.
                            if (group != null) {
                                getGroupServersList().setSelectedValue(group, true);
                            } else if (newV.length > 0) {
                                getGroupServersList().setSelectedIndex(0);
                            }
                        }
                    });

            engine.addPropertyChangeListener("groupMembers",
                    PropertyChangeListenerAdapter.p((GrpMbr[] members) -> {
                        // A null member array is shown as an empty list; the title then names the
                        // engine's selected group.
                        getGroupMembersList().setListData(members == null ? new GrpMbr[0] : members);
                        getGroupMembersPanel()
                                .setBorder(BorderFactory.createTitledBorder("Group Memebers (" + engine.getSelectedGroup() + ")"));
                    }));

            // The same-hosts list is filled directly from the event's value.
            engine.addPropertyChangeListener("FECsOnSameHost", PropertyChangeListenerAdapter
                    .p(((AcopComboBoxModel<ServerQuery>) getSameHostsList().getModel())::setElements));
            // Keeps "Servers in Context" in step with the engine's server for the context,
            // scrolling to it.
            engine.addPropertyChangeListener("selectedServerForContext",
                    PropertyChangeListenerAdapter.p(s -> getServersList().setSelectedValue(s, true)));
        }

        return engine;

    }

    /**
     * Compares names case-insensitively and selects the first match in the servers-on-FEC list. A
     * null name matches nothing, and when no name matches the selection is left unchanged.
     */
    private void selectPredefinedDeviceServer(String predefinedServer) {
        AcopComboBoxModel<ServerQuery> model = ((AcopComboBoxModel<ServerQuery>) getServersForFecList().getModel());
        de.pellerio.tine.apps.common.util.Utilities.stream(model.getElements())
                .filter(sq -> sq.getName().equalsIgnoreCase(predefinedServer))
                .findFirst()
                .ifPresent(c -> getServersForFecList().setSelectedValue(c, true));
    }

    /**
     * Searches the engine's device server list, ignoring case, and selects the first match in both
     * server lists. Reads the engine field directly, so getEngine must have run first. A null name
     * matches nothing.
     */
    private void selectDeviceServer(String server) {

        ServerQuery[] deviceServers = engine.getDeviceServerQueries();

        de.pellerio.tine.apps.common.util.Utilities.stream(deviceServers)
                .filter(d -> d.getName().equalsIgnoreCase(server))
                .findFirst()
                .ifPresent(e -> {
                    getServersList().setSelectedValue(e, true);
                    getServersForFecList().setSelectedValue(e, true);
                });

    }

}
