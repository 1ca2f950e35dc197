package de.pellerio.tine.apps;

import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.tine.apps.amv.AMVConfiguration;
import de.pellerio.tine.apps.amv.AlarmMessageTable;
import de.pellerio.tine.apps.amv.AlarmMessageViewerEngine;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.SimpleDateFormat;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Main implementation class for the Alarm Message Viewer tool
 */
public class AlarmMessageViewer extends AbstractFrame<AlarmMessageViewerEngine>
{
    private static final long serialVersionUID = 1L;
	
	/**
     * Strings
     */
    private static final String APPLICATION_NAME = "Alarm Message Viewer";
        
    /**
     * Engine for the alarm messages processing
     */
    private AlarmMessageViewerEngine engine;
    
    /**
     * Main GUI panel
     */
    private JPanel contentPanel;
    
    /**
     * Table to show alarm messages
     */
    private AlarmMessageTable messageTable;
    
    /**
     * Button to clear the messages currently shown in the table
     */
    private JButton clearButton;
    
    /**
     * Button to enable or disable the automatic clean up of the message table
     */
    private JToggleButton autoClearButton;
    
    /**
     * Menus
     */
    private JMenu optionsMenu;

    /**
     * Labels
     */
    private JLabel lastDate;
    private JLabel countLabel;
    
    /**
     * Main method to run the tool as an application
     * 
     * @param args application arguments
     */
    public static void main(String[] args)
    {
        CommonLauncher.launch(AlarmMessageViewer.class, args);
    }
    
    /**
     * Formatter for the {@link #lastDate} label
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy-HH:mm:ss");
    
    /**
     * Constructor with application arguments
     * 
     * @param args application arguments
     */
    public AlarmMessageViewer(String[] args)
    {
        // The arguments are not passed to the superclass. They are applied after initialize, which
        // has already created the engine through setUpTitle.
        super(null);
        setIconImage(Utilities.getImage("alarmmessageviewer.png"));
        initialize();
        applyPredefinedSettings(args);
    }
    
    /**
     * Constructor with no parameters
     */
    public AlarmMessageViewer()
    {
        // Passes null as the arguments, so applyPredefinedSettings receives null.
        this(null);
    }
    
    /**
     * Lazily loads and returns AbstractFrame menubar
     * 
     * @return the menubar
     */
    @Override
    protected JMenuBar getApplicationMenuBar()
    {
    	// optionsMenu exists only after this has run, which is why setGUIBlocked checks it for
    	// null.
    	if(menubar == null)
    	{
            menubar = super.getApplicationMenuBar();
            
            /*
             * Create options menu
             */
            optionsMenu = new JMenu("Options");
            optionsMenu.setMnemonic('O');
            
            JMenuItem messageBufferMI = new JMenuItem("Message Buffer...");
            messageBufferMI.setMnemonic('M');
            messageBufferMI.addActionListener(e -> {
                // Prompts until a parseable integer is given or the dialog is cancelled. No range
                // is checked here: "0" or "-5" reach the engine as they are.
                while(true)
                {
                    /*
                     * Prompt for a new value for the message buffer
                     */
                    String message = (String)JOptionPane.showInputDialog(this,
                            "Enter new message buffer\n(the number of messages visible in the table):",
                            "Message Buffer",
                            JOptionPane.INFORMATION_MESSAGE,
                            null,
                            null,
                            String.valueOf(getEngine().getMessageBuffer()));
                    
                    // showInputDialog returns null on Cancel or when the dialog is closed.
                    if(message == null)
                        break; // user canceled the input

                    try
                    {
                        // Integer.parseInt does not trim, so " 20" or "20 " is rejected like any
                        // non-number and the prompt is shown again.
                        int buffer = Integer.parseInt(message);
                        getEngine().setMessageBuffer(buffer);
                        break;
                    }
                    catch(NumberFormatException ex)
                    {
                        /*
                         * The provided string isn't an integer
                         */
                        JOptionPane.showMessageDialog(this, 
                                                      "The entered message buffer is invalid.",
                                                      "Invalid input", 
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            
            JMenuItem messageHistoryMI = new JMenuItem("Message History Span...");
            messageHistoryMI.setMnemonic('H');
            // Same prompt loop as the message buffer, with the value in days. A new span empties
            // the table through the messageHistorySpan listener.
            messageHistoryMI.addActionListener(e -> {
                while(true)
                {
                    /*
                     * Prompt for a new value for the message history
                     */
                    String message = (String)JOptionPane.showInputDialog(this,
                            "Enter new message history span in days \n(the time history for the initial alarms load):",
                            "Message History Span",
                            JOptionPane.INFORMATION_MESSAGE,
                            null,
                            null,
                            String.valueOf(getEngine().getMessageHistorySpan()));
                    
                    if(message == null)
                        break; // user canceled the input

                    try
                    {
                        int buffer = Integer.parseInt(message);
                        getEngine().setMessageHistorySpan(buffer);
                        break;
                    }
                    catch(NumberFormatException ex)
                    {
                        /*
                         * The provided string isn't an integer
                         */
                        JOptionPane.showMessageDialog(this, 
                                                      "The entered message history span is invalid.",
                                                      "Invalid input", 
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            
            JCheckBoxMenuItem showSeverityMI = new JCheckBoxMenuItem("Show Severity");
            showSeverityMI.setMnemonic('S');
            // The checkbox starts unselected and no event fires now, so the table keeps its own
            // severity default until the user toggles it.
            showSeverityMI.addItemListener(ItemListenerAdapter.stateChanged(getMessageTable()::setSeverityVisible));
            
            JCheckBoxMenuItem alwaysOnTopMI = new JCheckBoxMenuItem("Always On Top");
            alwaysOnTopMI.setMnemonic('A');
            alwaysOnTopMI.addItemListener(ItemListenerAdapter.stateChanged(this::setAlwaysOnTop));
            // Unselected is already the default, so this does not call setAlwaysOnTop.
            alwaysOnTopMI.setSelected(false);
            
            // The null entry becomes a separator before Always On Top.
            Utilities.addToMenu(optionsMenu, new JMenuItem[]{messageBufferMI, 
                                                            messageHistoryMI,
                                                            showSeverityMI,
                                                            null, // separator
                                                            alwaysOnTopMI});
            
    		/*
    		 * Add to the menubar
    		 */
    		menubar.add(optionsMenu);
    		
    		/*
             * Add the help menu
             */
            menubar.add(helpMenu);
    	}
    	
    	return menubar;
    }
    
    /**
     * Sets up basic settings
     */
    private void initialize()
    {
        // Initial size is 600 x 500 pixels. The title then comes from the engine's selected
        // configuration.
        setSize(600, 500);
        setTitle(APPLICATION_NAME);
        
        /*
         * No progress bar here
         */
        getProgressBar().setVisible(false);
        
        /*
         * Configuration loaded and used by the engine
         */
        setUpTitle(getEngine().getSelectedConfiguration());
    }
    
    /**
     * Sets up title according to the passed configuration.
     * 
     * @param configuration the configuration to apply
     */
    private void setUpTitle(AMVConfiguration configuration)
    {
    	// Without a configuration, only the plain application name is shown.
    	if(configuration == null)
    	{
    		setTitle(APPLICATION_NAME);
    		return;
    	}
    	
    	String title = APPLICATION_NAME + ": " + configuration.getContext() + "/";
    	// The server is preferred over the system: context A, no server and system S give "Alarm
    	// Message Viewer: A/S".
    	if(configuration.getServer() != null)
    		title += configuration.getServer();
    	else
    		title += configuration.getSystem();
    	
    	/**
    	 * Apply
    	 */
    	setTitle(title);
    }
    
    /**
     * Lazily loads and returns the main GUI component
     * 
     * @return the main GUI component
     */
    @Override
    protected JComponent getContentPanel()
    {
    	if(contentPanel == null)
    	{
    		contentPanel = new JPanel(new GridBagLayout());
    		
    		/*
    		 * Panel for the message table controls
    		 */
    		Utilities.setFixedSize(getAcopSpider(), new Dimension(30, 30));
    		// The toolbar uses columns 1 to 5. Only the count label has horizontal weight 1, so it
    		// takes the extra width and pushes the spider to the right edge.
    		JPanel toolBar = new JPanel(new GridBagLayout());
    		toolBar.add(getClearButton(), Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    		toolBar.add(getAutoClearButton(), Utilities.gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    		toolBar.add(getLastDateLabel(), Utilities.gbc(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
    											GridBagConstraints.NONE, 0, 10, 0, 10));
    		toolBar.add(getCountLabel(), Utilities.gbc(4, 0, 1, 1, 1, 0, GridBagConstraints.WEST, 
									GridBagConstraints.NONE, 0, 0, 0, 10));
    		toolBar.add(getAcopSpider(), Utilities.gbc(5, 0, 1, 1, 0, 0, GridBagConstraints.EAST, 
    							     GridBagConstraints.NONE));
    		contentPanel.add(toolBar, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, 
										  GridBagConstraints.HORIZONTAL, 2));
    		
    		/*
    		 * Add the table
    		 */
    		contentPanel.add(getMessageTable(), Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, 
					                  GridBagConstraints.BOTH, 2));
    	}
    	
    	return contentPanel;
    }
    
    /**
     * Lazily creates and returns {@link #lastDate} label
     * 
     * @return {@link #lastDate} label
     */
    private JLabel getLastDateLabel()
    {
    	if(lastDate == null)
    	{
    		lastDate = new JLabel("Last: ");
    		// The font size is scaled by 1.5, so 12 pt becomes 18 pt.
    		lastDate.setFont(lastDate.getFont().deriveFont(1.5f * lastDate.getFont().getSize()));
    	}
    	
    	return lastDate;
    }
    
    /**
     * Lazily creates and returns {@link #countLabel} label
     * 
     * @return {@link #countLabel} label
     */
    private JLabel getCountLabel()
    {
    	if(countLabel == null)
    	{
    		countLabel = new JLabel("Active/All: 0/0");
    		// Same 1.5 scaling as the date label.
    		countLabel.setFont(countLabel.getFont().deriveFont(1.5f * countLabel.getFont().getSize()));
    	}
    	
    	return countLabel;
    }
    
    /**
     * Lazily creates and returns alarm message table
     * 
     * @return the alarm message table
     */
    private AlarmMessageTable getMessageTable()
    {
    	if(messageTable == null)
    	{
    		messageTable = new AlarmMessageTable();
    		// The table starts with the engine's buffer; later changes arrive through the engine's
    		// messageBuffer listener.
    		messageTable.setMessageBuffer(getEngine().getMessageBuffer());
    		
    		/*
    		 * Interaction for the "last" message label
    		 */
    		messageTable.addPropertyChangeListener("lastDate", PropertyChangeListenerAdapter.p(lastDate -> {
    			// A null date shows "N/A"; otherwise the date is formatted as dd.MM.yyyy-HH:mm:ss.
    			getLastDateLabel().setText(String.format("Last: %s", (lastDate == null) ? "N/A" : formatter.format(lastDate)));
    		}));
    		
    		/*
    		 * Interaction for the counts label
    		 */
    		Consumer<Void> count = c -> {
    		    int active = messageTable.getActiveAlarmCount();
    		    int all = messageTable.getCount();
    		    getCountLabel().setText("Active/All: " + active + "/" + all);
    		};
    		// Both properties run the same update, which reads both counts fresh, so the label is
    		// consistent whichever one fired.
    		messageTable.addPropertyChangeListener("activeCount", PropertyChangeListenerAdapter.p(v -> count.accept(null)));
    		messageTable.addPropertyChangeListener("count", PropertyChangeListenerAdapter.p(v -> count.accept(null)));
    	}
    	
    	return messageTable;
    }
    
    /**
     * Lazily creates and returns the table clear button
     * 
     * @return the clear button
     */
    private JButton getClearButton()
    {
    	if(clearButton == null)
    	{
    		clearButton = new JButton(IconHelper.createIcon("icons/general/Delete24.gif"));
    		clearButton.addActionListener(e -> getMessageTable().clearMessages());
    		// The tooltip shows the buffer at creation time; the messageBuffer listener refreshes
    		// it.
    		clearButton.setToolTipText(String.format("Remove all but last %d messages", getEngine().getMessageBuffer()));
    		
    		clearButton.setFocusable(false);
    		Utilities.setFixedSize(clearButton, new Dimension(30, 30));
    	}
    	
    	return clearButton;
    }
    
    /**
     * Lazily creates and returns the auto clear button
     * 
     * @return the auto clear button
     */
    private JToggleButton getAutoClearButton()
    {
    	if(autoClearButton == null)
    	{
    		autoClearButton = new JToggleButton(IconHelper.createIcon("icons/general/Remove24.gif"));
    		autoClearButton.addItemListener(ItemListenerAdapter.stateChanged(getMessageTable()::setAutoClear));
    		autoClearButton.setToolTipText(String.format("Continuously remove all but last %d messages", getEngine().getMessageBuffer()));
    		
    		// Unlike the menu checkboxes, this changes the default state, so the item event fires
    		// and auto clear is on in the table from the start.
    		autoClearButton.setSelected(true);
    		Utilities.setFixedSize(autoClearButton, new Dimension(30, 30));
    	}
    	
    	return autoClearButton;
    }
    
    /**
     * Lazily loads and returns the engine used by the alarm message viewer
     * 
     * @return the engine
     */
    @Override
    public AlarmMessageViewerEngine getEngine()
    {
    	if(engine == null)
    	{
    		// The field is set before the listeners are added. The method references below
    		// evaluate getMessageTable() now, and the new table reads getEngine(), which must
    		// return this instance instead of building another.
    		engine = new AlarmMessageViewerEngine();
    		
    		engine.addPropertyChangeListener("messageBuffer", e -> {
    			getMessageTable().setMessageBuffer(engine.getMessageBuffer());
    			getAutoClearButton().setToolTipText(String.format("Continuously remove all but last %d messages", getEngine().getMessageBuffer()));
    			getClearButton().setToolTipText(String.format("Remove all but last %d messages", getEngine().getMessageBuffer()));
    		});
    		
    		engine.addPropertyChangeListener("selectedConfiguration", PropertyChangeListenerAdapter.p(this::setUpTitle));
    		
    		// A changed history span empties the table; it is not reloaded here.
    		engine.addPropertyChangeListener("messageHistorySpan", e -> getMessageTable().emptyTable()); // remove all data
    		
    		engine.addPropertyChangeListener("timeout", PropertyChangeListenerAdapter.b(getMessageTable()::setTimeout));
    		
    		/*
    		 * Message processing
    		 */
    		engine.addAMVEngineListener(getMessageTable()::addAlarmMessage);
    	}
    	
    	return engine;
    }
    
    /**
     * Provide application name
     * 
     * @return application name
     */
    protected String getApplicationName()
    {
        return APPLICATION_NAME;
    }
    
    /**
     * Lock the GUI to prevent modifications (keep data display allowed)
     * 
     * @param block lock or unlock the GUI
     */
    @Override
    protected void setGUIBlocked(boolean block)
    {
        // This override locks only the Options menu and leaves the message table alone.
        super.setGUIBlocked(block);
        
        /**
         * lock or unlock the menus
         */
        if(optionsMenu != null)
            optionsMenu.setEnabled(!block);
    }
    
    /**
     * Provides URL for the help page for the amv tool
     * 
     * @return the documentation URL
     */
    @Override
    protected String getURL()
    {
        return super.getURL() + "AlarmMessageViewer.html";
    }
}
