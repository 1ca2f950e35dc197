/*
 * Implements the Swing main window of a desktop editor for an archive database: a table of
 * database entries on the left, an entry editor on the right, lock/reload/write buttons, and menus
 * for transport, context navigation, configuration dialogs and search. Almost every component is
 * created lazily by its getter, and the getters call one another, so creation order follows first
 * use rather than declaration order. The ADMEngine and its RemoteDBSelector are the shared model:
 * user actions call into them, and the property-change listeners registered in getEngine push
 * their state back into the table, menus, buttons and lock label. Busy and edit-mode changes drive
 * the single enabled flag, which also controls the translucent "LOADING..." glass pane.
 */
package de.pellerio.tine.apps;

import static de.pellerio.tine.apps.common.ListSelectionAdapter.nonAdjusting;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.b;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.notb;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.p;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.s;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import static de.pellerio.tine.apps.common.util.Utilities.addToMenu;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;
import static de.pellerio.tine.apps.common.util.Utilities.getImage;
import static de.pellerio.tine.apps.common.util.Utilities.getRenderingHints;
import static de.pellerio.tine.apps.common.util.Utilities.setFixedSize;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.util.CosyTransferHandler;

import de.pellerio.acop.about.AboutDialog;
import de.pellerio.acop.displayers.AcopSpider;
import de.pellerio.acop.launcher.Utilities;
import de.pellerio.tine.apps.adm.ADMEngine;
import de.pellerio.tine.apps.adm.DESelectorDialog;
import de.pellerio.tine.apps.adm.DETable;
import de.pellerio.tine.apps.adm.DatabaseEntry;
import de.pellerio.tine.apps.adm.DatabaseEntryEditor;
import de.pellerio.tine.apps.adm.RemoteDBSelector;
import de.pellerio.tine.apps.adm.appconfig.AVConfigEditor;
import de.pellerio.tine.apps.adm.appconfig.ConfigDialog;
import de.pellerio.tine.apps.adm.appconfig.ConfigName;
import de.pellerio.tine.apps.adm.appconfig.FiltersDialog;
import de.pellerio.tine.apps.adm.appconfig.MCAConfigEditor;
import de.pellerio.tine.apps.adm.appconfig.STVConfigEditor;
import de.pellerio.tine.apps.adm.appconfig.STVConfiguration;
import de.pellerio.tine.apps.archreqfrm.ArchiveRequestEntry;
import de.pellerio.tine.apps.common.beans.Console;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.SimpleAction;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.client.TLinkFactory;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Main frame; fields are filled on demand by their getters, so code should reach components
 * through those getters rather than reading the fields directly, except where a getter is known to
 * have already run.
 */
@AutoScalable
public class ArchiveDatabaseManager extends JFrame {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Initial frame size; HEIGHT is also used as the preferred height of both halves of the split
	 * pane.
	 */
	private static final int WIDTH = 1100;
	private static final int HEIGHT = 700;
	/**
	 * Preferred width of both the table panel and the entry editor, and the initial divider
	 * position, so the default 1100-pixel frame starts split evenly.
	 */
	private static final int DATA_PANEL_WIDTH = 550;
	
	private AboutDialog aboutDialog;
	private JMenuBar menuBar;
	
	private ADMEngine engine;
	
	private DETable table;
	private JButton writeButton;
	private JButton reloadButton;
	private JToggleButton lockButton;
	private JLabel lockLabel;
	private DatabaseEntryEditor databaseEntryEditor;
	private DESelectorDialog selectorDialog;
	
	/**
	 * Accepts text dropped onto the split pane, parses it as an archive request and hands it to
	 * the entry editor as a new entry; it only imports and offers no data of its own.
	 */
	private static class TransferHandler extends CosyTransferHandler {
		
		private static final long serialVersionUID = 1L;
		
		private final ArchiveDatabaseManager form;
		
		public TransferHandler(ArchiveDatabaseManager form) {
			super(true, false);
			this.form = form;
		}
		
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.stringFlavor };
		}
		
		/**
		 * Export is not supported by this handler, so no data object is produced.
		 */
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			return null;
		}
		
		/**
		 * Returns false, so the drop is rejected, when parsing fails, when any call throws
		 * (including a missing selected context), or when the user answers No to the context
		 * mismatch warning.
		 */
		@Override
		public boolean importData(JComponent comp, Transferable t) {
			try {
				String value = String.valueOf(t.getTransferData(DataFlavor.stringFlavor));
				ArchiveRequestEntry are = ArchiveRequestEntry.fromString(value);
				// Contexts are compared ignoring case, so "Ctx" and "CTX" count as equal and skip
				// the warning.
				if (!form.getEngine().getRemoteDBSelector().getSelectedContext().equalsIgnoreCase(are.getDestinationContext())) {
					int ans = JOptionPane.showConfirmDialog(form,
							"Selected context does not match the destination context in "
									+ "the dropped text (" + are.getDestinationContext()
									+ "). Are you sure you want to add an entry?", "Mismatching Context",
									JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE
							);
					// Only an explicit No aborts; closing the dialog returns CLOSED_OPTION and the
					// entry is still added.
					if (ans == JOptionPane.NO_OPTION) {
						return false;
					}
				}
				form.getDatabaseEntryEditor().addEntry(are);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		
	}
	
	/**
	 * Main method of the application that launches the GUI.
	 * 
	 * @param args
	 *            The command line arguments 
	 */
	public static void main(final String[] args) {
		CommonLauncher.launch(ArchiveDatabaseManager.class, args);
	}

	// false like the entry editor at start, so the first setGuiEnabled(true) enables it
	private boolean enabled = false;
	private MCAConfigEditor mcaEditor;
	private AVConfigEditor avEditor;
	private FiltersDialog filterEditor;
	private STVConfigEditor<STVConfiguration, ConfigName<STVConfiguration>> stvEditor;
	private JCheckBoxMenuItem importantContextsOnlyMI;
	private JMenuItem silentNavigateMenuItem;
	private JMenu navigateMenu;
	private JCheckBoxMenuItem hideDefunctItem;
	private JCheckBoxMenuItem hideDisabledItem;
	/**
	 * Remembered by search even when null, so F3 repeats the last search and does nothing before
	 * the first one.
	 */
	private String lastSearchString;
	/**
	 * Help page base from the app.url argument, normalised to end with a slash; null means getURL
	 * falls back to the default page.
	 */
	private String url;

	/**
	 * Constructor for the DBE form instance.
	 */
	public ArchiveDatabaseManager() {
		this(null);
	}
	
	private static final String APPLICATION_NAME = "Archive Database Manager";
	
	/**
	 * Constructor for the DBE form instance.
	 * 
	 * @param args The command line arguments provided
	 */
	public ArchiveDatabaseManager(String[] args) {
		Console.getInstance(this, APPLICATION_NAME);
		System.setProperty("app.name", APPLICATION_NAME);
		getEngine().getApplicationInfo(args);
		processArguments(args);
		initGUI();
		getEngine().initialize();
	}

	private void processArguments(String[] args) {
		// Command line arguments are merged with system properties; the contact values may be null
		// when absent.
		Map<String, String> properties = Utilities.argsToParameters(args, System.getProperties());
		String name = properties.get("contact.name");
		String mail = properties.get("contact.mail");
		String phone = properties.get("contact.phone");
		url = properties.get("app.url");
		if (url != null && !url.endsWith("/")) {
			url += "/";
		}
		// Creating the about dialog here, after url is set, is what lets it use the argument URL
		// instead of the default page.
		getAboutDialog().setResponsible(name, mail, phone);
		getEngine().processArguments(args);
	}

	private void initGUI() {
		setIconImage(getImage("archivedatabasemanager.png"));
		setTitle(APPLICATION_NAME);
		setSize(WIDTH, HEIGHT);
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setJMenuBar(getApplicationMenuBar());
		JPanel databasePanel = new JPanel();
		databasePanel.setLayout(new GridBagLayout());
		databasePanel.setPreferredSize(new Dimension(DATA_PANEL_WIDTH, HEIGHT));
		databasePanel.setMinimumSize(new Dimension(0, 0));
		// The table sits in row 1 and takes all extra space; the button bar below has zero
		// vertical weight so it keeps its height.
		databasePanel.add(getTable(), gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new GridBagLayout());
		bottomPanel.add(getReloadButton(), gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
		bottomPanel.add(getWriteButton(), gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2));
		bottomPanel.add(getLockButton(), gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2));
		// Only the lock label gets horizontal weight, so it absorbs spare width and keeps the
		// buttons packed to the left.
		bottomPanel.add(getLockLabel(), gbc(3, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 2));
		AcopSpider spider = new AcopSpider();
		setFixedSize(spider, new Dimension(35, 35));
		bottomPanel.add(spider, gbc(4, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));
		databasePanel.add(bottomPanel, gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, databasePanel, getDatabaseEntryEditor());
		splitPane.setContinuousLayout(true);
		// The divider is placed at the preferred panel width; with both minimum sizes set to zero
		// the user can drag it fully to either side.
		splitPane.setDividerLocation(DATA_PANEL_WIDTH);
		splitPane.setTransferHandler(new TransferHandler(this));
		setContentPane(splitPane);
		// Shown while the engine is busy; it paints a translucent red "LOADING..." centred over
		// the window, and draws nothing once the GUI is enabled again.
		setGlassPane(new JComponent() {
			private static final long serialVersionUID = 1L;
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D stringGraphics = (Graphics2D)g;
				stringGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .4f));
				if (!enabled) {
					stringGraphics.setRenderingHints(getRenderingHints());
					stringGraphics.setColor(Color.RED);
					// Font size scales with window width: for a width of 1000, (800 - 25) / 8.3 +
					// 3 gives about 96 points.
					int fontSize = (int) ( ((getWidth() * 0.8 - 25) / 8.3) + 3);
					// Adding the font size to the height and halving places the baseline roughly
					// so the text is vertically centred.
					int height = (splitPane.getHeight() + fontSize) / 2;
					g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC, fontSize));
					int width = g.getFontMetrics().stringWidth("LOADING...");
					stringGraphics.drawString("LOADING...", (getWidth() - width) / 2, height);
				}
			}
		});
		// F3 is bound with WHEN_IN_FOCUSED_WINDOW so it repeats the last search whichever child
		// has focus.
		AbstractAction action = new SimpleAction("Search", e -> {
			search(lastSearchString);
		});
		splitPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F3"), action.getValue(Action.NAME));
		splitPane.getActionMap().put(action.getValue(Action.NAME), action);
	}

	/**
	 * Releases the database lock, waiting for it to finish, before hiding, disposing or exiting,
	 * chosen by the frame's default close operation.
	 */
	private void exit() {
		int operation = getDefaultCloseOperation();
		switch (operation) {
		case HIDE_ON_CLOSE:
			getEngine().getRemoteDBSelector().unlockBlockingly();
			setVisible(false);
			return;
		case DISPOSE_ON_CLOSE:
			getEngine().getRemoteDBSelector().unlockBlockingly();
			dispose();
			return;
		case EXIT_ON_CLOSE:
			getEngine().getRemoteDBSelector().unlockBlockingly();
			System.exit(0);
		}
	}
	
	/**
	 * Builds the menu bar once: File (index 0), Configurations (index 1), Navigate, Options and
	 * Help. Other methods rely on Configurations being index 1 when they enable or disable it.
	 */
	private JMenuBar getApplicationMenuBar() {
		if (menuBar == null) {
			JMenu helpMenu = new JMenu("Help");
			// getHelpMenu is overridden to return the Help menu, so the bar reports it as its help
			// menu.
			menuBar = new JMenuBar() {
				private static final long serialVersionUID = 7422623072506064600L;
				
				@Override
				public JMenu getHelpMenu() {
					return helpMenu;
				}
			};
			JMenu fileMenu = new JMenu("File");
			fileMenu.setMnemonic('F');
			
			JRadioButtonMenuItem tcpMI = new JRadioButtonMenuItem("TCP");
			// The two radio items both write the same socket flag: selecting TCP sets it true,
			// selecting UDP sets it false through the inverted adapter.
			tcpMI.addItemListener(ItemListenerAdapter.stateChanged(TLinkFactory.getInstance()::setUseConnectedSockets));
			JRadioButtonMenuItem udpMI = new JRadioButtonMenuItem("UDP");
			udpMI.addItemListener(ItemListenerAdapter.not(TLinkFactory.getInstance()::setUseConnectedSockets));
			AdvancedButtonGroup.of(tcpMI, udpMI);
			// Initial selection mirrors the current link factory setting, so opening the app does
			// not change the transport.
			tcpMI.setSelected(TLinkFactory.getInstance().isUseConnectedSockets());
			udpMI.setSelected(!TLinkFactory.getInstance().isUseConnectedSockets());
			
			JMenuItem console = new JMenuItem("Console");
			console.addActionListener(e -> Console.getInstance(this, APPLICATION_NAME).setVisible(true));
			console.setMnemonic('c');
			JMenuItem exit = new JMenuItem("Exit");
			exit.setMnemonic('x');
			exit.addActionListener(e -> exit());
			addToMenu(fileMenu, tcpMI, udpMI, null, console, null, exit);
			menuBar.add(fileMenu);
			JMenu configMenu = new JMenu("Configurations");
			configMenu.setMnemonic('C');
			JMenuItem filterMenuItem = new JMenuItem("Filters Editor");
			// Runs once, when a configuration dialog is first created: starts it with the current
			// important-contexts flag and centres it on the frame.
			Consumer<ConfigDialog> decorator = editor -> {
				editor.start(getEngine().isImportantContextsOnly());
				editor.setLocationRelativeTo(ArchiveDatabaseManager.this);
			};
			// Runs on every menu click: pushes the currently selected context into the dialog,
			// then shows it and brings it to the front.
			Consumer<ConfigDialog> starter = dialog -> {
				dialog.setSelectedContext(getEngine().getRemoteDBSelector().getSelectedContext());
				dialog.setVisible(true);
				dialog.toFront();
			};
			filterMenuItem.addActionListener(e -> {
				// Each configuration dialog is created on first use and reused afterwards, until
				// an important-contexts change disposes it and nulls the field.
				if (filterEditor == null) {
					filterEditor = new FiltersDialog(getEngine());
					decorator.accept(filterEditor);
				}
				starter.accept(filterEditor);
			});
			JMenuItem avConfigMenuItem = new JMenuItem("Archive Viewer Config Editor");
			avConfigMenuItem.addActionListener(e -> {
				if (avEditor == null) {
					avEditor = new AVConfigEditor(getEngine());
					decorator.accept(avEditor);
				}
				starter.accept(avEditor);
			});
			JMenuItem mcaConfigMenuItem = new JMenuItem("Multi-Channel Config Editor");
			mcaConfigMenuItem.addActionListener(e -> {
				if (mcaEditor == null) {
					mcaEditor = new MCAConfigEditor(getEngine());
					decorator.accept(mcaEditor);
				}
				starter.accept(mcaEditor);
			});
			
			JMenuItem stvConfigMenuItem = new JMenuItem("Trace Config Editor");
			stvConfigMenuItem.addActionListener(e -> {
				if (stvEditor == null) {
					stvEditor = new STVConfigEditor<>(getEngine());
					decorator.accept(stvEditor);
				}
				starter.accept(stvEditor);
			});
			addToMenu(configMenu, filterMenuItem, avConfigMenuItem, mcaConfigMenuItem, stvConfigMenuItem);
			menuBar.add(configMenu);
			menuBar.add(getNavigateMenu());
			JMenu optionsMenu = new JMenu("Options");
			optionsMenu.setMnemonic('O');
			JMenuItem searchItem = new JMenuItem("Search", KeyEvent.VK_S);
			searchItem.addActionListener(e -> {
				Object result = JOptionPane.showInputDialog(ArchiveDatabaseManager.this, "Please enter a search key (server or property)", "Database List Search",
						JOptionPane.PLAIN_MESSAGE, null, null, null);
				// Cancelling returns null and an empty string is ignored, so neither starts a
				// search or overwrites the last search string.
				if (result != null && !result.toString().equals("")) {
					search(result.toString());
				}
			});
			searchItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
			hideDefunctItem = new JCheckBoxMenuItem("Hide Defunct Records");
			hideDefunctItem.setToolTipText("Do not show records which are marked as defunct (out and gone)");
			hideDefunctItem.setMnemonic('H');
			// The listener is attached before setSelected(true), so the engine receives the
			// initial hide setting through it.
			hideDefunctItem.addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setHideDefunctRecords));
			hideDefunctItem.setSelected(true);
			hideDisabledItem = new JCheckBoxMenuItem("Hide Disabled Records");
			hideDisabledItem.setToolTipText("Do not show records which are marked as disabled (not acquiring data)");
			hideDisabledItem.setMnemonic('D');
			hideDisabledItem.addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setHideDisabledRecords));
			// Same ordering as above: the engine is told to hide disabled records from the start.
			hideDisabledItem.setSelected(true);
			addToMenu(optionsMenu, searchItem, null, hideDefunctItem, hideDisabledItem);
			menuBar.add(optionsMenu);
			helpMenu.setMnemonic('H');
			JMenuItem helpMenuItem = new JMenuItem("Help");
			helpMenuItem.addActionListener(e -> {
				try {
					Desktop.getDesktop().browse(new URI("http://webhost.example/mcs/tine/TineDemos.html#studioADBMViewer"));
				} catch (Exception ex) {
					// A failure to open the browser is reported through the engine rather than
					// shown as a dialog here.
					getEngine().reportException(ex);
				}
			});
			JMenuItem aboutMI = new JMenuItem("About");
			aboutMI.setMnemonic('A');
			aboutMI.addActionListener(e -> getAboutDialog().setVisible(true));
			addToMenu(helpMenu, helpMenuItem, null, aboutMI);
			menuBar.add(helpMenu);
		}
		return menuBar;
	}

	/**
	 * The navigate menu holds one radio item per available archive server, a separator and the
	 * "Important Only" check box; it is rebuilt whenever the server list changes.
	 */
	private JMenu getNavigateMenu() {
		if (navigateMenu == null) {
			navigateMenu = new JMenu("Navigate");
			navigateMenu.setMnemonic('N');
			importantContextsOnlyMI = new JCheckBoxMenuItem("Important Only");
			importantContextsOnlyMI.setActionCommand("importantContexts");
			importantContextsOnlyMI.setToolTipText("Show Only Important Contexts or Load All Contexts");
			importantContextsOnlyMI.addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setImportantContextsOnly));
			// Set after the listener is attached, so the engine starts in important-contexts-only
			// mode.
			importantContextsOnlyMI.setSelected(true);
			// navigateMenu is already assigned, so the getNavigateMenu calls inside
			// fillUpNavigateMenu return it instead of recursing.
			fillUpNavigateMenu();
		}
		return navigateMenu;
	}
	
	/**
	 * Rebuilds the server items and picks the selected one. If no context is selected yet, the
	 * first server becomes the context; if the current context is not in the new list, the first
	 * item is selected and made the context. With servers {A, B} and context B, only B is
	 * selected; with context C, A is selected and becomes the context.
	 */
	private void fillUpNavigateMenu() {
		String[] data = getEngine().getRemoteDBSelector().getAvailableArchiveServers();
		getNavigateMenu().removeAll();
		ButtonGroup bg = new ButtonGroup();
		// The hidden item joins the group but is never added to the menu; selecting it is how
		// every visible item can be shown as unselected.
		bg.add(getSilentNavigateMenuItem());
		String selected = getEngine().getRemoteDBSelector().getSelectedContext();
		boolean itemSelected = false;
		if (data != null) {
			for (String s : data) {
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(s);
				item.addActionListener(e -> setSelectedContext(s));
				bg.add(item);
				getNavigateMenu().add(item);
				if (selected == null || s.equals(selected)) {
					item.setSelected(true);
					if (selected == null) {
						getEngine().getRemoteDBSelector().setSelectedContext(s);
					}
					// After a null context has been replaced by the first server, later items only
					// match by name, so just one item gets selected.
					selected = s;
					itemSelected = true;
				}
			}
			if (!itemSelected && data.length > 0) {
				// Index 0 is the first server item, because removeAll cleared the menu and the
				// hidden item is not part of it.
				getNavigateMenu().getItem(0).setSelected(true);
				getEngine().getRemoteDBSelector().setSelectedContext(data[0]);
			}
		}
		getNavigateMenu().addSeparator();
		getNavigateMenu().add(importantContextsOnlyMI);
		String d = getEngine().getRemoteDBSelector().getSelectedContext();
		if (d != null) {
			setTitle(APPLICATION_NAME + ": " + d);
		}
	}
	
	/**
	 * Called when the user clicks a server item. Yes saves before switching, No switches and drops
	 * the changes, and Cancel restores the menu selection, since the clicked radio item is already
	 * selected. Closing the dialog falls through and switches without saving.
	 */
	private void setSelectedContext(String newContext) {
		if (getEngine().isDatabaseChanged()) {
			int result = JOptionPane.showConfirmDialog(ArchiveDatabaseManager.this, "You have unsaved changes. Do you want to save changes?",
					"Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			switch (result) {
			case JOptionPane.YES_OPTION:
				getEngine().writeDatabase();
				break;
			case JOptionPane.CANCEL_OPTION:
				setSelectedContextInMenu(engine.getRemoteDBSelector().getSelectedContext());
				return;
			}
		}
		// The table is cleared before the context changes, so old entries are not shown while the
		// new context's entries load.
		getTable().removeAllDatabaseEntries();
		engine.getRemoteDBSelector().setSelectedContext(newContext);
	}
	
    /**
     * Updates the title and selects the radio item whose action command equals the context; for
     * these items the action command is their text, the server name. If none matches, the hidden
     * item is selected so no server appears chosen.
     */
    private void setSelectedContextInMenu(String context) {
        int count = getNavigateMenu().getItemCount();
        setTitle(APPLICATION_NAME + ": " + context);
        for (int i = 0; i < count; i++) {
            JMenuItem item = getNavigateMenu().getItem(i);
			if (item instanceof JRadioButtonMenuItem && item.getActionCommand().equals(context)) {
                item.setSelected(true);
                return;
            }
        }
        getSilentNavigateMenuItem().setSelected(true);
    }
    
    private JMenuItem getSilentNavigateMenuItem() {
    	if (silentNavigateMenuItem == null) {
    		silentNavigateMenuItem = new JRadioButtonMenuItem("silent machine");
    		silentNavigateMenuItem.setSelected(false);
    	}
    	return silentNavigateMenuItem;
    }
    
    /**
     * The key lookup runs on the engine's executor to keep it off the event thread, and the
     * results are shown back on the event thread. No match shows a message, one match is selected
     * directly, and several matches, or one that cannot be selected in the table, open the
     * selector dialog.
     */
    private void search(String searchString) {
		lastSearchString = searchString;
		if (searchString == null) {
			return;
		}
		getEngine().getExecutor().execute(() -> {
			int[] indexes = getEngine().findKeys(searchString);
			SwingUtilities.invokeLater(() -> {
				DatabaseEntry[] matches = getTable().findEntries(indexes);
				if (matches.length == 0) {
					JOptionPane.showMessageDialog(ArchiveDatabaseManager.this, "No matching records found for '" + searchString + "'.", "No Results", JOptionPane.INFORMATION_MESSAGE);
				} else if (matches.length == 1) {
					if (!getTable().setSelectedDatabaseEntry(matches[0])) {
						getSelectorDialog().showSelectionDialog(matches);
					}
				} else {
					getSelectorDialog().showSelectionDialog(matches);
				}
			});
		});
	}
    
	/**
	 * Modal about dialog, created once; its URL is fixed at creation, so url must be set before
	 * the first call.
	 */
	private AboutDialog getAboutDialog() {
		if (aboutDialog == null) {
			aboutDialog = new AboutDialog(this, getEngine().getApplicationInfo());
			aboutDialog.setModal(true);
			aboutDialog.setLocationRelativeTo(this);
			aboutDialog.setApplicationTitle(APPLICATION_NAME);
			aboutDialog.setApplicationURL(getURL());
		}
		return aboutDialog;
	}
	
	/**
	 * Without an app.url argument, the default page is the configured about.webpage property with
	 * "ArchiveDatabaseManager.html" appended.
	 */
	private String getURL() {
		if (url == null) {
			return Utilities.getAcopProperty("about.webpage") + "ArchiveDatabaseManager.html";
		}
		return url;
	}

	
	
	/**
	 * Creates the engine and wires every model-to-view update. The field is assigned before any
	 * listener is added, so getter calls made during registration, such as getDatabaseEntryEditor
	 * or getLockButton, receive this engine instead of creating another.
	 */
	private ADMEngine getEngine() {
		if (engine == null) {
			engine = new ADMEngine(getTable());
			engine.getRemoteDBSelector().addPropertyChangeListener("availableArchiveServers", e -> fillUpNavigateMenu());
			// Any context switch clears the unsaved-changes flag, because the entries being edited
			// belong to the previous context.
			engine.getRemoteDBSelector().addPropertyChangeListener("selectedContext", e -> getEngine().setDatabaseChanged(false));
			engine.getRemoteDBSelector().addPropertyChangeListener("selectedContext", p(this::setSelectedContextInMenu));
			engine.getRemoteDBSelector().addPropertyChangeListener("activeFilters", p(getDatabaseEntryEditor()::addFilters));
			// A new entry set replaces the table contents for the current context; the changed
			// flag is reset afterwards, because loading fills the table model.
			engine.getRemoteDBSelector().addPropertyChangeListener("activeEntries", PropertyChangeListenerAdapter.<DatabaseEntry[]>p(entries -> {
				getTable().setDatabaseEntries(Arrays.asList(entries), engine.getRemoteDBSelector().getSelectedContext());
				getEngine().setDatabaseChanged(false);
			}));
			// The waiting flag collapses repeated lock-release events into one notice and one
			// reload; it is cleared in finally, after the reload call returns, even if that call
			// throws.
			engine.getRemoteDBSelector().addPropertyChangeListener("foreignLockReleased", new PropertyChangeListener() {
				private boolean waiting = false;
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (waiting) {
						return;
					}
					waiting = true;
					SwingUtilities.invokeLater(() -> {
						try {
							JOptionPane.showMessageDialog(ArchiveDatabaseManager.this, "Database lock is now available. The database will be reloaded.", "DB Lock Available", JOptionPane.INFORMATION_MESSAGE);
							getTable().removeAllDatabaseEntries();
							getEngine().reloadDatabase();
						} finally {
							waiting = false;
						}
					});
				}
			});
			engine.getRemoteDBSelector().addPropertyChangeListener("locked", b(getLockButton()::setSelected));
			// data[0] is shown as the lock holder; a lock held while locking is not available to
			// this client is shown in red. Lock and write buttons need the GUI enabled, no edit
			// mode and locking enabled, and write additionally needs the lock held.
			engine.getRemoteDBSelector().addPropertyChangeListener("accessLockData", PropertyChangeListenerAdapter.<String[]>p(data -> {
				boolean lockingEnabled = getEngine().getRemoteDBSelector().isLockingEnabled(data);
				boolean locked = RemoteDBSelector.isLocked(data);
				if (locked) {
					getLockLabel().setText("DB locked by " + data[0]);
					getLockLabel().setForeground(lockingEnabled ? Color.BLUE : Color.RED);
				} else {
					getLockLabel().setText("DB unlocked");
					getLockLabel().setForeground(Color.BLUE);
				}
				boolean btnEnbl = !engine.isEditMode() && enabled && lockingEnabled;
				getLockButton().setEnabled(btnEnbl);
				getWriteButton().setEnabled(btnEnbl && locked);
				getLockButton().setSelected(locked);
			}));
			// While busy, the GUI is disabled and the glass pane shows the loading text; both are
			// undone when busy clears.
			engine.addPropertyChangeListener("busy", b(busy -> {
				setGuiEnabled(!engine.isBusy());
				getGlassPane().setVisible(engine.isBusy());
			}));
			// Leaving or entering edit mode toggles the table, navigation and Configurations menu;
			// the flag is then combined with enabled so nothing is re-enabled while the GUI is
			// disabled.
			engine.addPropertyChangeListener("editMode", notb(nonEditMode -> {
				getTable().ensureSelectedRowVisible();
				getTable().getTable().setEnabled(nonEditMode);
				nonEditMode = nonEditMode && enabled;
				boolean locking = getEngine().getRemoteDBSelector().isLockingEnabled();
				getWriteButton().setEnabled(nonEditMode && locking && getEngine().getRemoteDBSelector().isLocked());
				getReloadButton().setEnabled(nonEditMode);
				getLockButton().setEnabled(nonEditMode && locking);
				// Menu index 1 is the Configurations menu built in getApplicationMenuBar.
				if (getApplicationMenuBar().getMenu(1) != null) {
					getApplicationMenuBar().getMenu(1).setEnabled(nonEditMode);
				}
				getNavigateMenu().setEnabled(nonEditMode);
				getEngine().getRemoteDBSelector().markChange();
			}));
			// Keeps the table filter and the check box in step when the setting changes from
			// either side; selecting the box with the same value fires no further change.
			engine.addPropertyChangeListener("hideDefunctRecords", b(hide -> {
				getTable().setHideDefunctEntries(hide);
				hideDefunctItem.setSelected(hide);
				getEngine().getRemoteDBSelector().markChange();
			}));
			engine.addPropertyChangeListener("hideDisabledRecords", b(hide -> {
				getTable().setHideDisabledEntries(hide);
				hideDisabledItem.setSelected(hide);
				getEngine().getRemoteDBSelector().markChange();
			}));
			engine.addPropertyChangeListener("importantContextsOnly", s(important -> {
				// open editors are restarted, hidden ones are dropped and recreated on next use
				BiConsumer<ConfigDialog, Consumer<Void>> consumer = (editor, action) -> Optional.ofNullable(editor).ifPresent(e -> {
					if (e.isShowing()) {
						e.start(important);
					} else {
						e.dispose();
						action.accept(null);
					}
				});
				consumer.accept(stvEditor, v -> stvEditor = null);
				consumer.accept(avEditor, v -> avEditor = null);
				consumer.accept(mcaEditor, v -> mcaEditor = null);
				consumer.accept(filterEditor, v -> filterEditor = null);
			}));
		}
		return engine;
	}

	/**
	 * Selecting a row shows that entry in the editor; the listener ignores adjusting events so a
	 * drag selection updates the editor once. An empty selection clears the editor, and with
	 * several rows selected the lowest index is used.
	 */
	private DETable getTable() {
		if (table == null) {
			// The table is given a supplier, so it reads whether locking is enabled each time it
			// asks, not once at creation.
			table = new DETable(() -> getEngine().getRemoteDBSelector().isLockingEnabled());
			table.getTable().getSelectionModel().addListSelectionListener(nonAdjusting(e -> {
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				getDatabaseEntryEditor().setSelectedEntry(lsm.isSelectionEmpty() ? null : getTable().getDatabaseEntry(lsm.getMinSelectionIndex()));
				getEngine().getRemoteDBSelector().markChange();
			}));
			table.getModel().addTableModelListener(e -> {
				// Only table model events whose type equals 2 mark the database as changed; other
				// event types leave the flag alone.
				if (e.getType() == 2) {
					getEngine().setDatabaseChanged(true);
				}
			});
		}
		return table;
	}

	private JButton getWriteButton() {
		if (writeButton == null) {
			writeButton = new JButton("Write DB");
			setFixedSize(writeButton, new Dimension(80, 25));
			writeButton.setMargin(new Insets(2, 5, 2, 5));
			writeButton.addActionListener(e -> getEngine().writeDatabase());
		}
		return writeButton;
	}

	private JButton getReloadButton() {
		if (reloadButton == null) {
			reloadButton = new JButton("Reload DB");
			setFixedSize(reloadButton, new Dimension(80, 25));
			reloadButton.setMargin(new Insets(2, 5, 2, 5));
			// Yes saves before reloading, Cancel aborts, and No or closing the dialog reloads and
			// drops the changes.
			reloadButton.addActionListener(e -> {
				if (getEngine().isDatabaseChanged()) {
					int o = JOptionPane.showConfirmDialog(ArchiveDatabaseManager.this, "You have unsaved changes. Would you like to save changes?",
							"Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (o == JOptionPane.YES_OPTION) {
						getEngine().writeDatabase();
					} else if (o == JOptionPane.CANCEL_OPTION) {
						return;
					}
				}
				getTable().removeAllDatabaseEntries();
				getEngine().reloadDatabase();
			});
		}
		return reloadButton;
	}

	private JToggleButton getLockButton() {
		if (lockButton == null) {
			lockButton = new JToggleButton("Lock DB");
			setFixedSize(lockButton, new Dimension(80, 25));
			lockButton.setMargin(new Insets(2, 5, 2, 5));
			// One listener forwards the toggle state to the selector as a lock request, the other
			// swaps the caption between "Lock DB" and "Unlock DB".
			lockButton.addItemListener(ItemListenerAdapter.stateChanged(getEngine().getRemoteDBSelector()::setLocked));
			lockButton.addItemListener(ItemListenerAdapter.stateChanged(s -> lockButton.setText(s ? "Unlock DB" : "Lock DB")));
		}
		return lockButton;
	}

	private JLabel getLockLabel() {
		if (lockLabel == null) {
			lockLabel = new JLabel();
			lockLabel.setForeground(Color.BLUE);
			lockLabel.setText("DB unlocked");
			lockLabel.setBackground(getBackground());
		}
		return lockLabel;
	}

	private DatabaseEntryEditor getDatabaseEntryEditor() {
		if (databaseEntryEditor == null) {
			databaseEntryEditor = new DatabaseEntryEditor(getEngine());
			databaseEntryEditor.setPreferredSize(new Dimension(DATA_PANEL_WIDTH, HEIGHT));
			databaseEntryEditor.setMinimumSize(new Dimension(0, 0));
			// The editor starts out of edit mode; it is enabled later by the first
			// setGuiEnabled(true).
			databaseEntryEditor.setEditMode(false, false, false, false);
		}
		return databaseEntryEditor;
	}
	
	private DESelectorDialog getSelectorDialog() {
		if (selectorDialog == null) {
			// Created on first use; the selector dialog is built on the same table and engine.
			selectorDialog = new DESelectorDialog(getTable(), getEngine());
		}
		return selectorDialog;
	}

	/**
	 * Returns early when the state is unchanged, so repeated busy events do not re-run the
	 * enabling. Components that edit mode must lock stay disabled in edit mode, even when the GUI
	 * is enabled.
	 */
	private void setGuiEnabled(boolean enabled) {
		if (this.enabled == enabled) {
			return;
		}
		this.enabled = enabled;
		getDatabaseEntryEditor().setEnabled(enabled);
		boolean nonEditMode = !engine.isEditMode() && enabled;
		getTable().getTable().setEnabled(nonEditMode);
		getReloadButton().setEnabled(nonEditMode);
		getNavigateMenu().setEnabled(nonEditMode);
		boolean locking = getEngine().getRemoteDBSelector().isLockingEnabled();
		getWriteButton().setEnabled(nonEditMode && locking && getEngine().getRemoteDBSelector().isLocked());
		getLockButton().setEnabled(nonEditMode && locking);
		// Index 1 is the Configurations menu, disabled together with navigation so the context and
		// configurations cannot change during edits.
		getApplicationMenuBar().getMenu(1).setEnabled(nonEditMode);
	}

	/**
	 * Prompts for exiting with unsaved changes when closing the application.
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Cancel returns before calling the superclass, so the closing event is dropped and the
		// window stays open. Yes saves first, and No or closing the dialog continues without
		// saving. The lock is released, waiting until done, before the default close operation
		// runs.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (getEngine().isDatabaseChanged()) {
				int result = JOptionPane.showConfirmDialog(this, "You have unsaved changes. Would you like to save changes?", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (result == JOptionPane.CANCEL_OPTION) {
					return;
				} else if (result == JOptionPane.YES_OPTION) {
					getEngine().writeDatabase();
				}
			}
			getEngine().getRemoteDBSelector().unlockBlockingly();
		}
		super.processWindowEvent(e);
	}

}
