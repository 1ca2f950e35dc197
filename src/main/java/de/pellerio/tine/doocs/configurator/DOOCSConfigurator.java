/*
 * Builds and runs the main Swing window of the setup tool, with a selector panel across the top
 * and, below it, a split pane holding the configurator panel on the left and a read-only log view
 * on the right. A single Engine, created lazily, is shared by both panels and the menu, and its
 * property-change events clear the log view whenever the selected location changes. Records sent
 * to the project logger go to standard output through the handler installed in the static
 * initializer, and also to the log view through a second handler added when that view is first
 * built. The constructor assembles the frame and only then asks the engine to reload names. main
 * sets the look and feel before launching the frame on the event thread.
 */
package de.pellerio.tine.doocs.configurator;

import com.cosylab.gui.laf.CosyLookAndFeel;
import com.cosylab.gui.laf.CosyUtils;

import de.pellerio.acop.launcher.Launcher;
import de.pellerio.acop.video.displayer.LogFormatter;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

public class DOOCSConfigurator extends JFrame {
	private static final long serialVersionUID = -7987246292860132689L;

	/** Logger's name to hook into for this project */
	public static final String LOGGER_NAME = "DOOCSTineSetup";
	private static Logger logger = Logger.getLogger(LOGGER_NAME);

    static {
        // Removes whatever handlers the project logger already has and installs one that writes
        // formatted records to System.out. It prints the stack trace of any attached throwable
        // after the record itself, and flushes after every record so output is not held in the
        // stream handler's buffer.
        LogFormatter formatter = new LogFormatter();
        Handler handler = new StreamHandler(System.out, formatter) {
			@Override
			public synchronized void publish(LogRecord record) {
				super.publish(record);
				if (record.getThrown() != null) {
					record.getThrown().printStackTrace(System.out);
				}
				super.flush();
			}
		};
		handler.setLevel(Level.INFO);

		logger.setLevel(Level.INFO);
		
		Handler[] handlers = logger.getHandlers();
		for (Handler h : handlers) {
			logger.removeHandler(h);
		}
		logger.addHandler(handler);
		// Keeps records away from the root logger's handlers, so they are handled only by the
		// handler added here and the one added in getLogArea.
		logger.setUseParentHandlers(false);
    }
    
	private JPanel contentPanel;
	private SelectorPanel selectorPanel;
	private ConfiguratorPanel configuratorPanel;
	private JMenuBar applicationMenuBar;
	private Engine engine;
	private JTextArea logArea;

	public DOOCSConfigurator() {
		this(new String[0]);
	}
	
	/**
	 * The content pane and menu bar are built through the lazy getters, which also create the
	 * shared engine. pack sizes the frame to its preferred height, and the width is then fixed at
	 * 800 pixels. Names are reloaded last, once every component holding the engine exists.
	 */
	public DOOCSConfigurator(String[] args) {
		super();
		setContentPane(getContentPanel());
		setLocationRelativeTo(null); // center
		setJMenuBar(getApplicationMenuBar());

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Tooltips stay open for 20 seconds, long enough to read the multi-line property
		// descriptions.
		ToolTipManager.sharedInstance().setDismissDelay(20000);
		setTitle("DOOCS/TINE Setup");
		pack();
		setSize(800, getHeight());
		
		getEngine().reloadNames();
	}
    
    /**
     * Creates or returns the menubar.
     * 
     * @return main menubar.
     */
    private JMenuBar getApplicationMenuBar() {
        if (applicationMenuBar == null) {
            applicationMenuBar = new JMenuBar();
            
            // File 
            JMenu fileMenu = new JMenu("File");
            
            // Toggling this item shows or hides expert properties in the configurator panel, then
            // repacks the frame for the new height while restoring the width the user had.
            JCheckBoxMenuItem expertMI = new JCheckBoxMenuItem("Show Expert Properties");
            expertMI.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					getConfiguratorPanel().setShowExpertFeatures(e.getStateChange() == ItemEvent.SELECTED);
					// relayout, keeping the current width
					int width = getWidth();
					pack();
					setSize(width, getHeight());
				}
			});
            fileMenu.add(expertMI);

            JCheckBoxMenuItem filterMI = new JCheckBoxMenuItem("Apply '._SVR' Filter");
            filterMI.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					getEngine().setApplySVRFilter(e.getStateChange() == ItemEvent.SELECTED);
				}
			});
            // The initial state comes from the engine, which is true by default. Because the
            // listener is already registered, selecting the item fires itemStateChanged, which
            // calls setApplySVRFilter(true). That call returns at once because the value is
            // unchanged, so no reselection happens at startup.
            filterMI.setSelected(getEngine().isApplySVRFilter());
            fileMenu.add(filterMI);
            
            JMenuItem exitMI = new JMenuItem("Exit");
            exitMI.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DOOCSConfigurator.this.dispose();
                }
            });
            fileMenu.addSeparator();
            fileMenu.add(exitMI);
            applicationMenuBar.add(fileMenu);
        }
        return applicationMenuBar;
    }
    
    private JPanel getContentPanel() {
    	if (contentPanel == null) {
    		contentPanel = new JPanel(new GridBagLayout());
    		// Row 0 holds the selector panel spanning both columns. It has weighty 0 and
    		// horizontal fill, so it stretches in width only and keeps its preferred height.
    		contentPanel.add(getSelectorPanel(), new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
    				new Insets(5, 5, 5, 5), 0, 0));
    		JScrollPane logPane = new JScrollPane(getLogArea());
    		JSplitPane mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    		mainPane.setLeftComponent(getConfiguratorPanel());
    		mainPane.setRightComponent(logPane);
    		// Row 1 has weights of 1 in both directions and fill BOTH, so the split pane takes all
    		// extra space when the frame is resized.
    		contentPanel.add(mainPane, new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, 
    				new Insets(5, 5, 5, 5), 0, 0));
    	}
    	return contentPanel;
    }
    
    private JTextArea getLogArea() {
    	if (logArea == null) {
    		logArea = new JTextArea();
    		logArea.setEditable(false);
    		logArea.setLineWrap(true);
    		logArea.setWrapStyleWord(true);
    		DefaultCaret caret = (DefaultCaret)logArea.getCaret();
    		// ALWAYS_UPDATE moves the caret on every append, even though appends arrive through
    		// invokeLater, so the view keeps scrolling to the newest text.
    		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    		// No level is set on this handler, so it keeps Handler's default of ALL, and filtering
    		// is left to the logger's INFO level.
    		Handler handler = new Handler() {
				
				@Override
				public void publish(final LogRecord record) {
					
					// publish can be called from worker threads such as the engine's executor, so
					// the text area is changed only on the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							// Prepend with level if not info
							if (record.getLevel() != Level.INFO)
								logArea.append("[" + record.getLevel().getLocalizedName() + "] ");
							
							// append message
							logArea.append(record.getMessage());
							logArea.append("\n");
							
							// print throwable
							if (record.getThrown() != null) {
								// The stack trace is streamed into the text area through an
								// OutputStream adapter. Each byte written is appended as a
								// one-character string built from that value as a code point.
								record.getThrown().printStackTrace(new PrintStream(new OutputStream() {
		
									@Override
									public void write(int b) throws IOException {
										logArea.append(new String(new int [] { b }, 0, 1));
									}	
								}));
							}
						}
					});
				}
				
				@Override
				public void flush() {
					// nop
				}
				
				@Override
				public void close() throws SecurityException {
					// nop
				}
			};
			// The handler is registered only once, because it is created inside the null check
			// that guards the text area's creation.
			Logger.getLogger(LOGGER_NAME).addHandler(handler);
    	}
    	return logArea;
    }
    
    private SelectorPanel getSelectorPanel() {
    	if (selectorPanel == null) {
    		selectorPanel = new SelectorPanel(getEngine());
    	}
    	return selectorPanel;
    }
    
    private ConfiguratorPanel getConfiguratorPanel() {
    	if (configuratorPanel == null) {
    		configuratorPanel = new ConfiguratorPanel(getEngine());
    		configuratorPanel.setShowExpertFeatures(false);
    	}
    	return configuratorPanel;
    }
    
    private Engine getEngine() {
    	if (engine == null) {
    		// The engine receives this frame as the parent for its dialogs. Its listener empties
    		// the log view on every "selectedLocation" change, so the log shows only output for
    		// the current location.
    		engine = new Engine(this);
    		engine.addPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if ("selectedLocation".equals(evt.getPropertyName())) {
						// Clear the log area when selecting a new location
						getLogArea().setText(null);
					}
				}
			});
    	}
    	return engine;
    }
	
	public static void main(final String[] args) {
		// Startup runs entirely on the event thread. On systems whose name does not contain "MAC",
		// it sets menu opacity and the custom look and feel, and any exception leaves the default
		// look and feel in place. On Mac the default is kept and the frame is enlarged afterwards.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
                // set the look and feel for the Configurator
                boolean mac = false;
                String os = System.getProperty("os.name");
                if (!os.toUpperCase().contains("MAC")) {
	                try {
		                CosyUtils.setMenuOpacity(235);
		                UIManager.setLookAndFeel(new CosyLookAndFeel());
	                }
	                catch (Exception e) {
	                	// continue with default LAF
	                }
                }
                else {
                	mac = true;
                }
                
				// show GUI
				DOOCSConfigurator ic = (DOOCSConfigurator) Launcher.launch(DOOCSConfigurator.class,
				        args, true, false);
				
				// enlarge the window on mac
				if (mac) {
					// Scale by 15 %
					Dimension dim = ic.getSize();
					// Both dimensions grow by 15 percent, and the result is truncated to whole
					// pixels by the int casts.
					ic.setSize((int)(dim.width * 1.15), (int)(dim.height * 1.15));
				}
			}
		});
	}
}
