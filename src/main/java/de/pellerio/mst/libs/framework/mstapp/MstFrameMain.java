/*
 * Builds the application's main window: a menu bar (file, machine, options, help), a bottom status
 * toolbar with host name, clock, operating-mode and server-selection captions and a message label,
 * and a user area in the centre of a BorderLayout panel. The constructor runs initialize(), which
 * creates every part through lazy getters that check their field for null. fireAfterFrameCreated()
 * must then be called exactly once: it attaches a reflectively created external component,
 * registers position preferences, starts the clock thread and makes the frame visible. The message
 * receiver writes numbered texts into the status label and keeps an accumulating tooltip history,
 * and the status bar is hidden whenever the frame is too low.
 */
package de.pellerio.mst.libs.framework.mstapp;

import de.pellerio.mst.libs.framework.mstapp.flash.Progress;
import de.pellerio.mst.libs.framework.mstapp.io.MstPrintForm;
import de.pellerio.mst.libs.framework.mstapp.io.Utilities;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.logging.gui.viewer.LoggerJFrame;
import de.pellerio.mst.libs.framework.mstapp.menu.IPopupMenuMgr;
import de.pellerio.mst.libs.framework.mstapp.menu.MenusMaschine;
import de.pellerio.mst.libs.framework.mstapp.messages.ISetMessage;
import de.pellerio.mst.libs.framework.mstapp.messages.Message;
import de.pellerio.mst.libs.framework.mstapp.mode.IOpModeObserver;
import de.pellerio.mst.libs.framework.mstapp.mode.IServerAnwahlObserver;
import de.pellerio.mst.libs.framework.mstapp.mode.OpMode;
import de.pellerio.mst.libs.framework.mstapp.mode.ServerAnwahl;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefManager;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;
import de.pellerio.mst.libs.framework.mstapp.preferences.implementation.optionPanels.PrefPositionConsole;
import de.pellerio.mst.libs.framework.mstapp.security.MstSecurityMgr;
import de.pellerio.mst.libs.framework.mstapp.util.MstAppException;
import de.pellerio.mst.libs.framework.mstapp.util.MstDateFormat;
import de.pellerio.mst.libs.framework.mstapp.util.gui.PrefPosition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;

/**
 * Hauptform mit allen Elementen der MST-Framework.
 * 
 * <p>
 * 
 * Die eigentliche Laufzeit-Instanz von zum MstFrameMain gehörenden OpMode-Caption-Label findet man in der MstApp.
 */
public class MstFrameMain extends MstFrame implements IOpModeObserver, IServerAnwahlObserver {

	private static final long serialVersionUID = 1L;

	/**
	 * Fully qualified class name loaded by reflection in createJComponentExternImpl; if it cannot
	 * be loaded, a blank placeholder label is used instead.
	 */
	private static final String CLASS_NAME_EXTERNAL_COMPONENT = "de.pellerio.acop.displayers.AcopSpider";
	/**
	 * Width and height in pixels given to the external component, which sits in a null-layout
	 * panel and so needs explicit bounds.
	 */
	private static final int HEIGHT_EXTERNAL_COMPONENT = 19;
	
	
	
	private final MenusMaschine menusMaschine;

	private JPanel jPanelHauptLayout = null;
	private JPanel jPanelUserBereich = null;

	protected JMenuBar jJMenuBar = null;
    private JMenu jMenuFile = null;
    private JMenuItem jMenuItemLogViewer = null;
    private JMenuItem jMenuItemPrint = null;
	private JMenuItem jMenuItemExit = null;
	
	private JMenu jMenuHelp = null;
	
	private JMenu jMenuOptions = null;
	private JMenuItem jMenuItemPreferences = null;
	    
    protected JToolBar jToolBarStatus = null;
	private JLabel jLabelLocalPc = null;
	private JLabel jLabelClock = null;
	private JLabel jLabelOpMode = null;
	private JLabel jLabelSrvAnwahl = null;
	private JComponent jComponentExtern = null;
	private JPanel jPanelExtern = null;
	
	/**
	 * Position in the menu bar where the options menu was inserted; set by getJJMenuBar to 2,
	 * after the file and machine menus.
	 */
	protected int userHauptMenueIndex;

	/**
	 * Clock tick period in milliseconds, passed to CLClock.
	 */
	private final int interval = 1000;
	
	/**
	 * Wird genau einmal ausgeführt, wenn der gesamte Konstruktor incl. das
	 * zugehörige Event (fireAfterFrameCreated) hinter sich hat!
	 */
	private boolean postConstructionEventWasCalled = false;
    private JLabel jLabelMessage = null;
    
    /**
     * Receives messages through getMessageReceiver. It writes to jLabelMessage, which only exists
     * once getJToolBarStatus has run; initialize() ensures this during construction.
     */
    private ISetMessage messageReceiver = new ISetMessage() {
    	// Separator between tooltip history entries: three spaces, two backslash characters, three
    	// spaces.
    	final private static String NEWLINE = "   \\\\   ";
        
        // Count of messages received so far. It is incremented before formatting, so the first
        // message is shown as "(1)".
        private int counter = 0;
        
		public final void setMessage(Message message) { 
	        counter++;
			jLabelMessage.setText(formatText(message.text));
			jLabelMessage.setToolTipText(formatTTip(message.toolTipText));
		}
        
        // A null or empty text becomes five spaces, and shorter texts are padded with spaces to
        // five characters, e.g. "ok" becomes "ok   ", shown as "(3)ok   " for the third message.
        private final String formatText(String text) {
	        final String NOTEXT = "     ";
        	String retVal = text;
	        if (retVal == null || retVal.equals("")) {
	        	retVal = NOTEXT;
	        } else {
		        while (retVal.length() < NOTEXT.length()) {
		        	retVal = retVal + " ";
		        }	        	
	        }
	        return counterText() + retVal;  
		}

		// Puts the new tooltip in front of the current one, joined by NEWLINE. The current tooltip
		// already carries earlier "(n)" prefixes, so every history entry keeps the number it had
		// when it arrived.
		private final String formatTTip(String toolTipText) {
	        final int MAXLINES = 25; 
	        String oldToolTipText = jLabelMessage.getToolTipText();
	        
	        if (oldToolTipText == null) {
	        	oldToolTipText = "";
	        } else {
	        	oldToolTipText = NEWLINE + oldToolTipText;
	        }
	        String retVal = toolTipText + oldToolTipText;

	        retVal = truncateLines(MAXLINES, retVal);
	        return counterText() + retVal;  
		}
        
        // Pattern.quote is needed because the backslashes in NEWLINE would otherwise be read as
        // regex escapes. Only text with more than maxLines entries is rebuilt; e.g. 30 entries
        // keep the first (newest) 25, and exactly 25 are returned unchanged.
        private final String truncateLines(int maxLines, String text) {
        	String[] lineArray = text.split(java.util.regex.Pattern.quote(NEWLINE));
        	String retVal = text;
        	
        	if (lineArray.length > maxLines) {
        		retVal = lineArray[0];
        		for (int i = 1; i < maxLines && i < lineArray.length; ++i) {
        			retVal += NEWLINE + lineArray[i]; 
        		}
        	}
        	return retVal;
		}
        
        private final String counterText() {
			return "(" + counter + ")";
		}

    };
    
	/**
	 * Wird genau einmal vom MstApp aufgerufen.
	 * @param mstApp
	 */
	public MstFrameMain(MstApp mstApp) {
		// Progress is reported at 0 before and 10 after building the window.
		super(mstApp);
		menusMaschine = new MenusMaschine(getMstApp());
		fireInitializationZuProzentFertig(0);
		initialize();
		fireInitializationZuProzentFertig(10);
	}

	/**
	 * Für den VisualEditor.
	 */
	public MstFrameMain() {
		// Constructor without an application argument; it skips progress reporting and instead
		// hands the frame to the main object itself.
		menusMaschine = new MenusMaschine(getMstApp());
		initialize();
		getMstApp().getTheMain().glueFrameMain(this);
	}

	/**
	 * überschreibt
	 */
	@Override public final MstApp getMstApp() {
		return super.getMstApp();
	}
	
	/**
	 * Setzt die Form-Groesse anhand der Screengroesse
	 */
	public final void sizeThisForm(Screen screenSize) {
		setBounds(screenSize);
	}
	
	public final void setBounds(Screen screenSize) {
		screenSize.setBoundsOnComponent(this);
	}
	
	public final void CloseAndExit() {
		// Both the exit menu item and the window-closing listener end the program through this
		// method.
		Main.exit();
	}
	
    public void onOpModeChange(OpMode opMode) {}
    public void onServerAnwahlChange(ServerAnwahl anwahl) {}

    /**
     * Runs on the Swing event thread, posted there by CLClock once per interval.
     */
    protected void onTimer() {
		jLabelClock.setText(MstDateFormat.KURZ.format(new Date()));
	}

	/**
	 * Daemon thread, so it does not keep the JVM alive. It runs for the whole program and posts
	 * onTimer to the event thread every interval milliseconds; exceptions from onTimer are logged
	 * and the loop goes on.
	 */
	private class CLClock extends Thread {

		int interval;

		CLClock(int interval) {
			super("Timer Thread");
			this.interval = interval;
			setDaemon(true);
		}

		public void run() {
			while (true) {
				try {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								onTimer();
							} catch (Exception e) {
								String msg = "Unexpected Exception in MstFrameMain.onTimer (ignored).";
								Logger.SWFW.error(msg, e);
							}
						}
					});
					sleep(interval);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * This method initializes jJMenuBar
	 * 
	 * @return javax.swing.JMenuBar
	 */
	public JMenuBar getJJMenuBar() {
		// Menus are added at explicit indices: file at 0 and machine at 1. userHauptMenueIndex
		// records 2, the slot of the options menu, so menus inserted there appear before options
		// and help.
		if (jJMenuBar == null) {
			int curIndex = 0;
			jJMenuBar = new JMenuBar();
			jJMenuBar.setBorderPainted(false);
			jJMenuBar.add(getJMenuFile(), curIndex++);
			jJMenuBar.add(getMenusMaschine().getJMenuMaschine(), curIndex++);
			
			userHauptMenueIndex = curIndex;
			jJMenuBar.add(getJMenuOptions(), curIndex++);
			jJMenuBar.add(getJMenuHelp(), curIndex++);
		}
		return jJMenuBar;
	}

    /**
     * This method initializes jMenuFile
     * 
     * @return javax.swing.JMenu
     */
    protected final JMenu getJMenuFile() {
        if (jMenuFile == null) {
            jMenuFile = new JMenu();
            jMenuFile.setText("Datei");
            jMenuFile.add(getJMenuItemLogViewer());
            jMenuFile.add(getJMenuItemPrint());
            jMenuFile.addSeparator();
            jMenuFile.add(getJMenuItemExit());
        }
        return jMenuFile;
    }
    
    private JMenuItem getJMenuItemPrint() {
        if (jMenuItemPrint == null) {
            jMenuItemPrint = new JMenuItem();
            jMenuItemPrint.setSize(101, 21);
            jMenuItemPrint.setText("Drucken");
            // The icon resource must be on the classpath; getResource returns null otherwise.
            jMenuItemPrint.setIcon(new ImageIcon(getClass().getResource("/resources/Print.gif")));
            jMenuItemPrint.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    Utilities.printFromActionPerformed(MstFrameMain.this, getMstApp().getMaschine());
                }
            });
        }
        return jMenuItemPrint;
    }

    private JMenuItem getJMenuItemLogViewer() {
        if (jMenuItemLogViewer == null) {
            jMenuItemLogViewer = new JMenuItem();
            jMenuItemLogViewer.setSize(101, 21);
            jMenuItemLogViewer.setText("Zeige Log Eintr\u00e4ge");
            jMenuItemLogViewer.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // A new log viewer window is created on every click.
                    LoggerJFrame loggerJFrame = new LoggerJFrame (MstFrameMain.this);
                    loggerJFrame.setVisible(true);
                }
            });
        }
        return jMenuItemLogViewer;
    }

    private JMenuItem getJMenuItemExit() {
		if (jMenuItemExit == null) {
			jMenuItemExit = new JMenuItem();
			jMenuItemExit.setSize(116, 29);
			jMenuItemExit.setText("Beenden");
			jMenuItemExit.setIcon(new ImageIcon(getClass().getResource(
					"/resources/Exit.gif")));
			jMenuItemExit.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Logger.SWFW.info("Exit performed");
					CloseAndExit();
				}
			});
		}
		return jMenuItemExit;
	}

    private JMenuItem getJMenuItemPreferences() {
		if (jMenuItemPreferences == null) {
			jMenuItemPreferences = new JMenuItem();
			jMenuItemPreferences.setSize(116, 29);
			jMenuItemPreferences.setText("Einstellungen ...");
			jMenuItemPreferences.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
				    getMstApp().getPreferencesManager().showPreferencesFrame();
				}
			});
		}
		return jMenuItemPreferences;
	}
    
    protected final JMenu getJMenuOptions() {
    	if (jMenuOptions == null) {
    		jMenuOptions = new JMenu();
	        jMenuOptions.setText("Optionen");
	        jMenuOptions.add(getJMenuItemPreferences());
    	}
    	return jMenuOptions;
	}

    protected final JMenu getJMenuHelp() {
    	if (jMenuHelp == null) {
    		jMenuHelp = new JMenu();
    		// The application fills in the help menu's text and items. initializePopUpMgr reuses
    		// this same menu instance.
    		getMstApp().initHelpMenu(jMenuHelp);
    	}
    	return jMenuHelp;
	}


    /**
     * This method initializes jToolBarStatus
     * 
     * @return javax.swing.JToolBar
     */
    private JToolBar getJToolBarStatus() {
        if (jToolBarStatus == null) {
            // jLabelMessage is created here, so the message receiver cannot be used before the
            // toolbar has been built.
            jLabelMessage = new javax.swing.JLabel();
            jLabelLocalPc = new javax.swing.JLabel();
            jLabelLocalPc.setText("LocalPc");
            jLabelLocalPc.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
            jLabelClock = new javax.swing.JLabel();
            jLabelClock.setText("00.00.00 00:00:00");
            jLabelClock.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            jLabelClock.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
            jLabelOpMode = new javax.swing.JLabel();
            jLabelOpMode.setText("OpMode");
            jLabelOpMode.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
            // The application keeps these labels and updates their captions, so changes in
            // operating mode or server selection show up without this class doing anything.
            getMstApp().registerForOpModesCaption(jLabelOpMode);
            jLabelSrvAnwahl = new javax.swing.JLabel();
            jLabelSrvAnwahl.setText("SrvAnwahl");
            jLabelSrvAnwahl.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
            getMstApp().registerForServerAnwahlCaption(jLabelSrvAnwahl);

            jToolBarStatus = new JToolBar();
            
            jLabelMessage.setText("Keine Message");
            jLabelMessage.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        
            jToolBarStatus.add(jLabelLocalPc);
            jToolBarStatus.add(jLabelClock);
            jToolBarStatus.add(jLabelOpMode);
            jToolBarStatus.add(jLabelSrvAnwahl);
            
            jToolBarStatus.add(jLabelMessage);
            
            // The application also controls the toolbar background according to the server
            // selection.
            getMstApp().registerForServerAnwahlBackcolor(jToolBarStatus);            
        }
        return jToolBarStatus;
    }

    
    /**
	 * This method initializes jComponentExtern
	 * 
	 * @return java.awt.Component
	 */
	protected final Component getJComponentExtern() {
		// Creation is attempted only while the field is null. If it fails, the label below fills
		// the field, so later calls return the placeholder without trying again.
		if (jComponentExtern == null) {
			jComponentExtern = createJComponentExtern();
		}
		if (jComponentExtern == null) {
	        JLabel label = new javax.swing.JLabel();
	        label.setText("");
	        label.setToolTipText("Platzhalter fuer externe Komponente wie die 'Spinne'.");
	        jComponentExtern = label;
		}
		return jComponentExtern;
	}
	
	protected final JPanel getJPanelExtern() {
		if (jPanelExtern == null) {
			jPanelExtern = new JPanel();
	        // Null layout: children are placed by their own bounds, which
	        // createJComponentExternImpl sets to (2, 2, 19, 19).
	        jPanelExtern.setLayout(null);
	        jPanelExtern.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
		}
		return jPanelExtern;
	}

	/**
	 * This method initializes jPanelHauptLayout
	 * 
	 * @return javax.swing.JPanel
	 */
	public JPanel getJPanelHauptLayout() {
		if (jPanelHauptLayout == null) {
			jPanelHauptLayout = new JPanel();
			jPanelHauptLayout.setLayout(new BorderLayout());
			jPanelHauptLayout.add(getJToolBarStatus(), BorderLayout.SOUTH);
			jPanelHauptLayout.add(getJPanelUserBereich(), BorderLayout.CENTER);
		}
		return jPanelHauptLayout;
	}

	/**
	 * This method initializes jPanelUserBereich
	 * 
	 * @return javax.swing.JPanel
	 */
	protected final JPanel getJPanelUserBereich() {
		if (jPanelUserBereich == null) {
			jPanelUserBereich = new JPanel();
			jPanelUserBereich.setLayout(null);
			jPanelUserBereich.setOpaque(false);
		}
		return jPanelUserBereich;
	}
	
	/**
	 * Muss genau einmal aufgerufen werden am Ende des (ganzen!) Konstruktors
	 */
	@Deprecated
	synchronized void fireAfterFrameCreated() {
		// Only a warning; processing continues even if the frame is already visible.
		if (isVisible()) {
			String msg = "Der Hauptframe ist schon im Konstruktor visible!?";
			Logger.SWFW.warn(msg);
		}
		// Guards against a second call. Only the first call runs the private setup and the
		// subclass hook.
		if (postConstructionEventWasCalled) {
			// in einem protected Interface. Also nicht final. Daher organisieren wir uns gegen Missbrauch.
			Logger.SWFW.warn(
					"Called MstFrameMain.fireAfterFrameCreated(), when frame was already visible. " + 
					"Set too early to visible or double call of fireAfterFrameCreated(). " +
					"Please fix. So long this call will be ignored.",
					new IllegalStateException());
		} else {
			postConstructionEventWasCalled = true;
			afterFrameCreated_private();
			try {
				// Subclass hook. Its exceptions are logged so that a failing override cannot stop
				// startup once the frame is visible.
				afterFrameCreated();
			} catch (Exception userException) {
				final String msg = "Uncaught Exception in " + getClass().getName() + 
						".afterFrameCreated" + " will just quietly continue.";
				Logger.SWFW.error(msg, userException);
			}
		}
	}
	
	protected void afterFrameCreated() {
	}

	private void afterFrameCreated_private() {
		// Adds the external panel to the toolbar after the message label, making it the rightmost
		// status element.
		getJToolBarStatus().add(getJPanelExtern());
        jPanelExtern.add(getJComponentExtern());
		
        IPrefManager prefMgr = getMstApp().getPreferencesManager();
        // Two position preferences are registered: the overridable one from createPrefPosition and
        // a fixed one named "Hauptform".
        prefMgr.register(createPrefPosition());
        prefMgr.register(new PrefPosition("Hauptform", this, null));

		// Runs after the preferences are registered and before the frame is shown, so the bar's
		// first visibility matches the current frame height.
		hideStatusBarForSmallFrameHeight();

		// The clock starts only here, so before this call the clock label shows its placeholder
		// text.
		new CLClock(interval).start();
        setVisible(true);
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		// Heavyweight popups are used so menus are not hidden behind heavyweight components in the
		// window.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		// getJPanelHauptLayout builds the layout panel, the status toolbar and all its labels
		// first. The overridden setContentPane then sees the same panel and passes it to the
		// superclass.
		setContentPane(getJPanelHauptLayout());
		setComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
		setJMenuBar(getJJMenuBar());
		setSize(635, 346);
		setTitle("");		
		setTitle(getMstApp().getStartParameter().appName);

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				Logger.SWFW.info("windowClosing()");
				CloseAndExit();
			}
		});
		
		
		// Each resize re-checks the height rule and revalidates the layout panel, so the centre
		// area takes or gives back the status bar's space.
		addComponentListener(new ComponentAdapter() {
			@Override public void componentResized(ComponentEvent e) {
				hideStatusBarForSmallFrameHeight();
				MstFrameMain.this.getJPanelHauptLayout().revalidate();
			}
		});

		// jToolBarStatus and jLabelLocalPc exist by now because getJPanelHauptLayout built the
		// toolbar above.
		jToolBarStatus.setFloatable(false);
		jLabelLocalPc.setText(MstSecurityMgr.HOSTNAME);
		jLabelLocalPc.setToolTipText(MstSecurityMgr.HOSTADDRESS);
		getMstApp().getOpModeMgr().registerIOpModeObserver(this);
		getMstApp().getServerAnwahlMgr().registerAnwahlObserver(this);
        // Must run after setJMenuBar, because it registers jMenuHelp, which getJJMenuBar created.
        initializePopUpMgr();
        // The ".super" suffix is left out when isInsideVisualEditor is set.
        final String sSuper = isInsideVisualEditor ? "" : ".super";
        Logger.SWFW.info(getClass().getName() + sSuper + ".initialize ist erfolgreich durchlaufen worden.");
		getMstApp().setCreationSuccess("MstFrameMain");
	}

	/**
	 * Any exception from reflective creation is logged as a warning without a stack trace, and
	 * null is returned, so getJComponentExtern falls back to its placeholder.
	 */
	protected JComponent createJComponentExtern() {
		JComponent retVal = null;
		try {
			retVal = createJComponentExternImpl();
		} catch (Exception e) {
			String msg = "Kann '" + CLASS_NAME_EXTERNAL_COMPONENT + "' nicht erzeugen. " +
					"Wird im wesentlichen ignoriert. Ist 'acopbeans.jar', 'tine.jar' im Pfad? " +
					"Fehlermeldung: '" + e.getMessage() + "'.";   // ohne Stack Trace.
			Logger.SWFW.warn(msg);
		}
		return retVal;
	}

	@SuppressWarnings("unchecked")
	private JComponent createJComponentExternImpl() throws Exception {

		JComponent retVal = null;
		try {
			// The class needs a public no-argument constructor. Each reflection failure is wrapped
			// in MstAppException; a failing cast to JComponent is not caught here but by the catch
			// in createJComponentExtern.
			Class clazz = Class.forName(CLASS_NAME_EXTERNAL_COMPONENT);
			Constructor constructor = clazz.getConstructor();
			Object object = constructor.newInstance();

	        JComponent component = (JComponent) object;
	        
	        final int height = HEIGHT_EXTERNAL_COMPONENT;
	        component.setBounds(new Rectangle(2, 2, height, height));
			retVal = component;
		} catch (ClassNotFoundException e) {
			throw new MstAppException("ClassNotFoundException (jar im Pfad?)", e);
		} catch (SecurityException e) {
			throw new MstAppException("SecurityException", e);
		} catch (NoSuchMethodException e) {
			// Default Konstruktor?
			throw new MstAppException("NoSuchMethodException (Default XTor?)", e);
		} catch (IllegalArgumentException e) {
			// Default Konstruktor?
			throw new MstAppException("IllegalArgumentException (Default XTor?)", e);
		} catch (InstantiationException e) {
			throw new MstAppException("InstantiationException", e);
		} catch (IllegalAccessException e) {
			throw new MstAppException("IllegalAccessException", e);
		} catch (InvocationTargetException e) {
			throw new MstAppException("InvocationTargetException", e);
		}
		return retVal;
	}

	/**
	 * Liefert ein Preference-Objekt mit der Hauptform-Position und -Groesse. Kann ueberschrieben werden.
	 * 
	 * @return new PrefPositionConsole(this)
	 */
	protected IPreferences createPrefPosition() {
		return new PrefPositionConsole(this);
	}
		
	
	/**
	 * Shorthand for the two-argument form with an empty detail text.
	 */
	public final void fireInitializationZuProzentFertig(int prozentAnteil) {
		fireInitializationZuProzentFertig(prozentAnteil, "");
	}
	
	public final void fireInitializationZuProzentFertig(int prozentAnteil, String kleinerText)  {
		// Sets the form-initialisation progress step to the given percentage and passes it to the
		// main object, e.g. for a progress display.
		Progress progress = Progress.FORM_INIT.setProgress(prozentAnteil, kleinerText); 
		getMstApp().getTheMain().onProgress(progress);
	}
	
	public void setContentPaneMST(JPanel contentPane){
		jPanelUserBereich = contentPane;
	}
	
	/**
	 * Falls die "jPanelHauptLayout" noch nicht
	 * exisitiert, wird die "Aufruf-Referenz"
	 * genutzt.
	 * 
	 * @see de.pellerio.mst.libs.framework.mstapp.MstFrame#setContentPane(java.awt.Container)
	 */
	@Override 
	public void setContentPane(Container contentPane){
		if (jPanelHauptLayout == null || jPanelHauptLayout == contentPane) {
			super.setContentPane(contentPane);
		} else {
			jPanelHauptLayout.add(contentPane, BorderLayout.CENTER);
		}
	}

	final ISetMessage getMessageReceiver() {
		return messageReceiver;
	}

	protected boolean calcFrameHasLargeHeight() {
        
		// The toolbar height is at least 26 pixels, since it may still be 0 before layout. The
		// frame counts as large when it is more than 8 times that height: with 26 the limit is
		// 208, so the default 346-pixel frame shows the bar and a 200-pixel frame hides it; a
		// 30-pixel bar raises the limit to 240.
		final int statusHeight = Math.max(26, getJToolBarStatus().getHeight());
		final int frameHeight = getHeight();
		boolean largeHeight = frameHeight > 8 * statusHeight;
		return largeHeight;
	}

	protected void hideStatusBarForSmallFrameHeight() {
		getJToolBarStatus().setVisible(calcFrameHasLargeHeight());
	}

	
	private final void initializePopUpMgr() {
            // Popup order: two print entries, a separator, one radio item per machine from
            // MenusMaschine, a separator, then the help menu.
            IPopupMenuMgr popUpMenuMgr = getPopUpMenuMgr();	
            popUpMenuMgr.register(MstPrintForm.getMenuPrintDefaultPrinter(this));
            popUpMenuMgr.register(MstPrintForm.getMenuPrintDefaultLogbookPrinter(this, getMstApp().getMaschineMgr()));
            
            popUpMenuMgr.addSeparator();
            for (JRadioButtonMenuItem menuItem : getMenusMaschine().getJRadioButtonMenuItemMaschine()) {
                popUpMenuMgr.register(menuItem);
            }
            popUpMenuMgr.addSeparator();
            popUpMenuMgr.register(jMenuHelp);
	}
	
    private MenusMaschine getMenusMaschine() {
    	return menusMaschine;
    }
}
