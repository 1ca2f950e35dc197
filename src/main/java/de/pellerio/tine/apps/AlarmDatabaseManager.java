package de.pellerio.tine.apps;

import de.pellerio.tine.alarmUtils.CasDb;
import de.pellerio.tine.apps.alarmdbm.AlarmDatabaseManagerEngine;
import de.pellerio.tine.apps.alarmdbm.AlarmDatabaseManagerEngine.RecordEditMode;
import de.pellerio.tine.apps.alarmdbm.AlarmRecord;
import de.pellerio.tine.apps.alarmdbm.AlarmSystemDialog;
import de.pellerio.tine.apps.alarmdbm.ButtonPanel;
import de.pellerio.tine.apps.alarmdbm.RecordBrowsingPanel;
import de.pellerio.tine.apps.alarmdbm.ServersAndCriteriaPanel;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;

/**
 * Main implementation class for the Alarm Database Manager Tool.
 */
public class AlarmDatabaseManager extends AbstractFrame<AlarmDatabaseManagerEngine>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Menus
     */
    private JMenu navigateMenu;
    private JMenu optionsMenu;
    
    /**
     * Dialog for the alarm systems maintenance
     */
    private AlarmSystemDialog alarmSystemDialog;
    
    /**
     * Engine for the alarm database manipulation
     */
    private AlarmDatabaseManagerEngine engine;
    
    /**
     * Main GUI panel
     */
    private JPanel contentPanel;
    
    /**
     * Panel for the table of the found alarm records
     */
    private RecordBrowsingPanel recordBrowsingPanel;
    
    /**
     * Panel with buttons for the alarm record addition and modification
     */
    private ButtonPanel buttonPanel;
    
    /**
     * Panel for the alarm record creation and modification
     */
    private ServersAndCriteriaPanel serversAndCriteriaPanel;
    
    /**
     * Main method to run the tool as an application
     * 
     * @param args application arguments
     */
    public static void main(String[] args)
    {
        CommonLauncher.launch(AlarmDatabaseManager.class, args);
    }
    
    /**
     * Constructor with no parameters
     */
    public AlarmDatabaseManager()
    {
        initialize();
    }
    
    /**
     * Constructor with application arguments.
     * 
     * @param args application arguments
     */
    public AlarmDatabaseManager(String args[])
    {
        super(args);
        initialize();
    }
    
    /**
     * Initializes the tool with the size and the application name.
     * 
     * @see #getApplicationName()
     */
    private void initialize()
    {
        setSize(900, 600);
        setTitle(getApplicationName());
        setIconImage(Utilities.getImage("alarmdatabasemanager.png"));
    }
    
    @Override
    protected void setGUIBlocked(boolean block)
    {
        super.setGUIBlocked(block); // disable the tool bar buttons
        
        boolean enabled = !block;
        // While a record is being added or edited, the browsing list stays disabled even when the
        // GUI is unblocked, so the selection cannot change under an open edit. The recordEditMode
        // listener applies the same rule.
        if(engine.getRecordEditMode() == RecordEditMode.ADD ||
           engine.getRecordEditMode() == RecordEditMode.EDIT)
            getRecordBrowsingPanel().setEnabled(false); // maintenance is still in action
        else
            getRecordBrowsingPanel().setEnabled(enabled);
        
        // The Navigate and Options menus and the OK/Cancel panel follow the block state directly,
        // whatever the edit mode.
        Arrays.asList(getNavigateMenu(), 
                      getButtonPanel(),
                      getOptionsMenu()).forEach(c -> c.setEnabled(enabled));
    }
    
    /**
     * Lazily initializes and returns Options menu
     * 
     * @return the Options menu
     */
    private JMenu getOptionsMenu()
    {
        if(optionsMenu == null)
        {
            optionsMenu = new JMenu("Options");
            optionsMenu.setMnemonic('O');
            
            JMenuItem systems = new JMenuItem("Edit Systems");
            systems.addActionListener(e -> getAlarmSystemDialog().open());
            
            JCheckBoxMenuItem expertMI = new JCheckBoxMenuItem("Show Expert Configuration");
            expertMI.addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setShowExpertConfiguration));
            expertMI.setSelected(false);
            
            Utilities.addToMenu(optionsMenu,
                                systems,
                                null, // separator
                                expertMI);
        }
        
        return optionsMenu;
    }
    
    /**
     * Lazily initializes and returns alarm system maintenance dialog
     * 
     * @return alarm system maintenance dialog
     */
    private AlarmSystemDialog getAlarmSystemDialog()
    {
        if(alarmSystemDialog == null)
        {
            alarmSystemDialog = new AlarmSystemDialog(getEngine());
            alarmSystemDialog.setLocationRelativeTo(this);
        }
        
        return alarmSystemDialog;
    }
    
    /**
     * Lazily initializes and returns Navigate menu
     * 
     * @return the Navigate menu
     */
    private JMenu getNavigateMenu()
    {
        if(navigateMenu == null)
        {
            // The field is assigned before the menu is filled, because fillUpNavigateMenu calls
            // getNavigateMenu again; filling first would recurse without end.
            navigateMenu = new JMenu("Navigate");
            navigateMenu.setMnemonic('N');
          
            /*
             * Fill up the menu
             */
            fillUpNavigateMenu(getEngine().getNavigationContexts());
        }
        
        return navigateMenu;
    }
    
    /**
     * Fills up the Navigate menu with the radio button items representing
     * the passed navigation contexts
     * 
     * @param contexts the navigation contexts
     */
    private void fillUpNavigateMenu(String[] contexts)
    {
        // A null array leaves the current items in place. An empty array clears the menu and
        // selects nothing.
        if(contexts == null)
            return;
        
        // This also runs on every navigationContexts change, so the old items are removed before
        // the new ones are added.
        getNavigateMenu().removeAll(); // cleanup
        
        ButtonGroup bg = new ButtonGroup();
        String selected = getEngine().getSelectedNavigationContext();
        boolean itemSelected = false;
        for (String s : contexts)
        {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(s);
            // Old records are cleared at once on the event thread. The context switch itself runs
            // on the engine's executor, so the GUI does not wait for it.
            item.addActionListener(e -> {
                getRecordBrowsingPanel().clearAlarmRecords(); // may be allocated
                getServersAndCriteriaPanel().clearAlarmRecords(); // may be allocated
                getEngine().getExecutorService().
                            execute(() -> getEngine().setSelectedNavigationContext(s));
            });
            
            bg.add(item);
            getNavigateMenu().add(item);
            
            // With no stored selection, the first context is taken and pushed to the engine. It is
            // then kept in selected, so no later item matches again. Otherwise the item equal to
            // the stored context is selected.
            if(selected == null || s.equals(selected))
            {
                item.setSelected(true);
                if(selected == null)
                    getEngine().setSelectedNavigationContext(s);
                selected = s;
                itemSelected = true;
            }
        }
         
        /*
         * Default fallback
         */
        if(!itemSelected && contexts.length > 0)
        {
            // This is the fallback when the stored context is not among the new ones: the first
            // item is selected and becomes the engine's context. With no contexts, nothing is
            // selected.
            getNavigateMenu().getItem(0).setSelected(true);
            getEngine().setSelectedNavigationContext(contexts[0]);
        }
        
        // The title is changed only when a context exists; otherwise the previous title stays.
        String currentContext = getEngine().getSelectedNavigationContext();
        if(currentContext != null)
            setTitle(getApplicationName() + ": " + currentContext);
    }
    
    /**
     * Lazily initializes and returns panel with buttons for alarm record addition
     * and modification
     * 
     * @return the button panel
     */
    private ButtonPanel getButtonPanel()
    {
        if(buttonPanel == null)
        {
            buttonPanel = new ButtonPanel(getEngine());
            buttonPanel.addActionListener(e -> {
           
                // Only "ok" and "cancel" are handled; this listener ignores any other command from
                // the panel.
                String command = e.getActionCommand();
                
                /*
                 * Here we react on the OK and Cancel commands.
                 */
                AlarmRecord newAlarmRecord = getServersAndCriteriaPanel().getDisplayedAlarmRecord();
                if("ok".equals(command))
                {
                    // In ADD mode the record is marked changed and given an extension derived from
                    // its device server name before it is stored.
                    if(getEngine().getRecordEditMode() == RecordEditMode.ADD)
                    {
                        /**
                         * acquire the extension from the server name
                         */
                        newAlarmRecord.change();
                        String extension = CasDb.makeExtensionFromServerName(newAlarmRecord.getDeviceServer());
                        
                        /**
                         * Extension is too long or anyway invalid. Prompt the user
                         * to provide a new one.
                         */
                        while(extension == null ||
                              extension.length() > 16 ||
                              extension.length() == 0)
                        {
                            // The prompt repeats until the cleaned value is non-null and 1 to 16
                            // characters long. The rejected value is offered as the default.
                            extension = (String)JOptionPane.showInputDialog(this,
                                    "Please provide an extension for the new record.\n" +
                                    "It must be shorter than 16 characters and must not " +
                                    "contain '.' or '_' characters.",
                                    "Extension",
                                    JOptionPane.QUESTION_MESSAGE,
                                    null,
                                    null,
                                    extension);
                            // Cancelling returns at once: the record is not stored and the mode
                            // stays ADD, so editing can go on. A typed value goes through the same
                            // cleanup as a server name and may be rejected again.
                            if(extension == null)
                                /**
                                 * canceled modification
                                 */
                                return;
                            
                            /**
                             * Try to clean up
                             */
                            extension = CasDb.makeExtensionFromServerName(extension);
                        }
                        
                        /**
                         * OK, it seems fine
                         */
                        newAlarmRecord.setExtension(extension);
                        
                        // This is reached only once a valid extension is set on the record.
                        getEngine().addAlarmRecord(newAlarmRecord);
                    }
                    else if(getEngine().getRecordEditMode() == RecordEditMode.EDIT)
                        getEngine().replaceAlarmRecord(newAlarmRecord);
                    
                    // After OK the mode always returns to DISABLED, also when it was neither ADD
                    // nor EDIT.
                    getEngine().setRecordEditMode(RecordEditMode.DISABLED);
                }
                else if("cancel".equals(command))
                {
                    // Confirmation is asked only when the record was changed. Answering No keeps
                    // the edit open and the mode unchanged.
                    if(newAlarmRecord.isChangedInAnyWay())
                    {
                        int choice = JOptionPane.showConfirmDialog(this, 
                                                                   "Are you sure you want to cancel all changes?",
                                                                   "Confirmation",
                                                                   JOptionPane.YES_NO_OPTION);
                        if(choice == JOptionPane.YES_OPTION)
                        {
                            if(getEngine().getRecordEditMode() == RecordEditMode.ADD)
                            {
                                // remove the created in memory record from the searched record names
                                getRecordBrowsingPanel().removeRecordName("<New Record>");
                                // The first remaining entry is selected once the placeholder is
                                // gone.
                                getRecordBrowsingPanel().setSelectedRecordIndex(0);
                            }
                            
                            // reload the record which was there before
                            getServersAndCriteriaPanel().reloadDisplayedAlarmRecord();
                            
                            getEngine().setRecordEditMode(RecordEditMode.DISABLED);
                        }
                    }
                    else
                    {
                        // An unchanged record gets the same reset as a confirmed cancel, without
                        // asking.
                        if(getEngine().getRecordEditMode() == RecordEditMode.ADD)
                        {
                            // remove the created in memory record from the searched record names
                            getRecordBrowsingPanel().removeRecordName("<New Record>");
                            getRecordBrowsingPanel().setSelectedRecordIndex(0);
                        }
                        
                        // reload the record which was there before
                        getServersAndCriteriaPanel().reloadDisplayedAlarmRecord();
                        
                        getEngine().setRecordEditMode(RecordEditMode.DISABLED);
                    }
                }
            });
        }
        
        return buttonPanel;
    }
    
    /**
     * Lazily initializes and returns panel to display the found alarm records
     * 
     * @return the record browsing panel
     */
    private RecordBrowsingPanel getRecordBrowsingPanel()
    {
        if(recordBrowsingPanel == null)
        {
            recordBrowsingPanel = new RecordBrowsingPanel(getEngine());
            // A zero minimum size lets the split pane divider move all the way, since JSplitPane
            // does not shrink a side below its minimum size.
            recordBrowsingPanel.setMinimumSize(new Dimension());
        }
        
        return recordBrowsingPanel;
    }
    
    /**
     * Lazily initializes and returns panel for alarm record addition and modification
     * 
     * @return the servers and criteria panel
     */
    private ServersAndCriteriaPanel getServersAndCriteriaPanel()
    {
        if(serversAndCriteriaPanel == null)
            serversAndCriteriaPanel = new ServersAndCriteriaPanel(getEngine());
        return serversAndCriteriaPanel;
    }
    
    /**
     * Lazily initializes and returns main panel
     * 
     * @return the main panel
     */
    @Override
    protected JComponent getContentPanel()
    {
        if(contentPanel == null)
        {
            contentPanel = new JPanel(new GridBagLayout());
            
            /*
             * Split pane with the record browsing panel on the left side
             */
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
            split.setLeftComponent(getRecordBrowsingPanel());
            
            /*
             * Panel with the button panel and record addition and modification panel
             */
            JPanel rightPanel = new JPanel(new GridBagLayout());
            // The right side of the split gets the same zero minimum.
            rightPanel.setMinimumSize(new Dimension());
            
            Utilities.setFixedSize(getAcopSpider(), new Dimension(30, 30));
            // The spider sits in column 1 and the button panel in column 2 of row 0. The criteria
            // panel below spans both columns.
            rightPanel.add(getAcopSpider(), Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
                                                    GridBagConstraints.NONE, 0, 5, 0, 0));
            
            rightPanel.add(getButtonPanel(), Utilities.gbc(2, 0, 1, 1, 0.7, 0, GridBagConstraints.EAST, 
                                                    GridBagConstraints.NONE, 2, 2, 2, 0));
            
            rightPanel.add(getServersAndCriteriaPanel(), Utilities.gbc(1, 1, 2, 1, 0.7, 1, GridBagConstraints.NORTH, 
                                                    GridBagConstraints.BOTH, 2));
            
            split.setRightComponent(rightPanel);
            // Of any extra width, 10% goes to the browsing list and 90% to the editing side;
            // widening by 100 px gives 10 px and 90 px.
            split.setResizeWeight(0.1);
            split.setDividerLocation(300);
            
            contentPanel.add(split, Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, 
                                                    GridBagConstraints.BOTH));
            
            /*
             * Load all contexts
             */
            getEngine().loadAllContexts();
        }
        
        return contentPanel;
    }
    
    /**
     * Creates, if necessary, and returns the AbstractFrame menubar
     * 
     * @return the menubar
     */
    @Override
    protected JMenuBar getApplicationMenuBar()
    {
        // The menu bar is built once. The order is Options, then Navigate, then the inherited help
        // menu last.
        if(menubar == null)
        {
            menubar = super.getApplicationMenuBar();
            
            menubar.add(getOptionsMenu());
            menubar.add(getNavigateMenu());
            menubar.add(helpMenu);
        }
        
        return menubar;
    }
    
    /**
     * Returns the application name
     * 
     * @return the application name
     */
    protected String getApplicationName()
    {
        return "Alarm Database Manager";
    }
    
    /**
     * Lazily initializes and returns the alarm database manager engine
     * 
     * @return the alarm database manager engine
     */
    @Override
    public AlarmDatabaseManagerEngine getEngine()
    {
        if(engine == null)
        {
            engine = new AlarmDatabaseManagerEngine(this);
            
            // Each new contexts array rebuilds the Navigate menu.
            engine.addPropertyChangeListener("navigationContexts", PropertyChangeListenerAdapter.p(this::fillUpNavigateMenu));
            
            engine.addPropertyChangeListener("selectedNavigationContext", PropertyChangeListenerAdapter.s((String ctx) -> {
                // Items are matched by action command, which for these radio items is their text,
                // the context name. An unknown context changes neither the selection nor the
                // title.
                IntStream.range(0, getNavigateMenu().getItemCount()).
                          filter(i -> getNavigateMenu().getItem(i).getActionCommand().equals(ctx)).
                          findFirst().
                          ifPresent(i -> {
                              getNavigateMenu().getItem(i).setSelected(true);
                              setTitle(getApplicationName() + ": " + ctx);
                          });
            }));
            
            engine.addPropertyChangeListener("recordEditMode", PropertyChangeListenerAdapter.p((RecordEditMode mode) -> {
                // Entering EDIT with no selected row is refused: an error is shown and the mode is
                // set back to DISABLED, which runs this listener again with DISABLED. When leaving
                // ADD or EDIT, the list is re-enabled only if the GUI is not blocked.
                if(getRecordBrowsingPanel().getSelectedRecordIndex() < 0 &&
                   mode == RecordEditMode.EDIT)
                {
                    // display an error message box
                    JOptionPane.showMessageDialog(this,
                                                  "No record selected for editing!",
                                                  "Error",
                                                  JOptionPane.ERROR_MESSAGE);
                    
                    getEngine().setRecordEditMode(RecordEditMode.DISABLED);
                    return;
                }
                
                // Disable the selection if in the edit or add mode
                if(mode == RecordEditMode.ADD ||
                   mode == RecordEditMode.EDIT)
                    getRecordBrowsingPanel().setEnabled(false);
                else
                    // re-enable if record edit mode is DISABLED again
                    getRecordBrowsingPanel().setEnabled(!isGUIBlocked());
            }));
        }
        
        return engine;
    }
}
