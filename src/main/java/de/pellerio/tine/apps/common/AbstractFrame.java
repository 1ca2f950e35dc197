/*
 * Base window for the applications: subclasses supply the engine, the application name and the
 * content panel, and this class wraps them in a File/Help menu bar, a status line and a progress
 * bar. The constructor reads debug and transport settings from system properties and arguments. It
 * then listens to the engine's state machine and, on the Swing event thread, switches between
 * normal, loading and waiting looks and writes a time-stamped status text. While data loads, the
 * GUI is marked blocked and a translucent glass pane draws a red notice over the content. Printing
 * disables the frame until the print callback reports it finished.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.acop.about.AboutDialog;
import de.pellerio.acop.about.ApplicationInfo;
import de.pellerio.acop.displayers.AcopSpider;
import de.pellerio.acop.print.logbook.PrintCallback;
import de.pellerio.acop.print.logbook.PrintUtilities;
import de.pellerio.acop.print.logbook.PrinterType;
import de.pellerio.tine.apps.common.beans.Console;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TLinkFactory;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * T is the engine type returned by getEngine, which the frame asks for state changes, logging,
 * parameters and application info.
 */
public abstract class AbstractFrame<T extends ApplicationService> extends JFrame implements PrintCallback {

	private static final long serialVersionUID = 1L;
	/**
	 * Keys read from key=value arguments or system properties; APP_URL becomes the help URL and
	 * gets a trailing slash if it lacks one.
	 */
	public static final String APP_URL = "app.url";
	public static final String DEBUG_LEVEL = "app.debug.level";
	public static final String LOG_TO_FILE = "app.logToFile";
	public static final String TINE_TRANSPORT = "tine.transport";
	protected JMenuBar menubar;
	protected JMenu fileMenu, helpMenu;
	private JMenuItem aboutMI, defaultPrintMI, printMI, logBookDialogPrintMI, exitMI;
	/**
	 * TCP menu item
	 */
	private JMenuItem tcpMI;
	/**
	 * UDP menu item
	 */
	private JMenuItem udpMI;
	private JLabel statusLabel;
	private JPanel basePanel;
	private JProgressBar progressBar;
	private AboutDialog aboutDialog;
	private AcopSpider acopSpider;
	private PrintUtilities printutilities;
	/**
	 * Last value passed to setGUIBlocked, kept so the property-change event fires only on a real
	 * change.
	 */
	private boolean blocked = false;
	private String url;
	private boolean snapshotPrinting = false;
	/**
	 * Fixed at construction; when false the TCP/UDP items are never built and tcpMI and udpMI stay
	 * null.
	 */
	private final boolean showTINEProtocolSettings;
	/**
	 * Foreground the status label had when created, restored once a non-error state follows a red
	 * error state.
	 */
	private final Color DEFAULT_STATUS_COLOR;

	protected AbstractFrame() {
		this(null);
	}

	protected AbstractFrame(final String[] args) {
		this(args, true);
	}

	/**
	 * getApplicationName, getEngine and getContentPanel are called from here, so subclass
	 * overrides run before the subclass's own field initializers and must not rely on them.
	 */
	protected AbstractFrame(final String[] args, final boolean showTINEProtocolSettings) {
		this.showTINEProtocolSettings = showTINEProtocolSettings;
		DEFAULT_STATUS_COLOR = getStatusLabel().getForeground();
		Console.getInstance(this, getApplicationName());
		TLinkFactory.getInstance();
		String applicationName = getApplicationName();
		// Set as a system property so the name is visible process-wide, not only through this
		// frame.
		System.setProperty("app.name", applicationName);
		getEngine().getApplicationInfo(args);
		// Runs before the menu is built, so a transport chosen by tine.transport is already in
		// TLinkFactory when the TCP/UDP items take their initial selection.
		applyDebug(args);
		// exit() acts on this same setting, so the Exit item ends the VM unless a subclass changes
		// it.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setGlassPane(new JComponent() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				// The overlay is drawn only in the LOADING_DATA state; setLoadingData makes the
				// glass pane visible and repaints it.
				if (getEngine().getStateMachine().getState().getMachineState() == State.ApplicationState.LOADING_DATA) {
					Graphics2D config = (Graphics2D) g;
					config.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
					int y = getOverlayPositionY();
					config.setColor(Color.RED);
					// Font size grows with the frame width: for a width of 1000, (800 - 25) / 8.3
					// + 3 is about 96.4, truncated to 96 points.
					int size = (int) ((getWidth() * 0.8 - 25) / 8.3 + 3);
					g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC, size));
					int width = g.getFontMetrics().stringWidth("LOADING DATA...");
					// Centred horizontally; y is the text baseline, by default half the content
					// panel's height.
					config.drawString("LOADING DATA...", (getWidth() - width) / 2, y);
				}
			}
		});

		getEngine().getStateMachine().addStateMachineListener(new StateMachineListener() {
			@Override
			public void stateChanged(final StateMachineEvent e) {
				// Swing components may only be changed on the event thread, so the update is
				// queued there instead of running on the thread that fired the event.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (e.getState().getMachineState() == State.ApplicationState.NORMAL) {
							setNormal();
						} else if (e.getState().getMachineState() == State.ApplicationState.LOADING_DATA) {
							setLoadingData();
						} else if (e.getState().getMachineState() == State.ApplicationState.WAITING_FOR_RESPONSE) {
							setWaitingResponse();
						}

						// An empty message shows the machine state itself after the time instead
						// of a text.
						String message = e.getState().getMessage().trim();
						if ("".equals(message) || message == null) {
							getStatusLabel().setText(
									Utilities.formatSimpleTime(new Date(e.getState().getTimestamp())) + ": " + e.getState().getMachineState());
						} else {
							getStatusLabel()
									.setText(Utilities.formatSimpleTime(new Date(e.getState().getTimestamp())) + ": " + e.getState().getMessage());
						}

						// Error states colour the text red; any other state restores the original
						// colour, so red lasts only until the next non-error state.
						if (e.getState().isError()) {
							getStatusLabel().setForeground(Color.RED);
						} else {
							getStatusLabel().setForeground(DEFAULT_STATUS_COLOR);
						}
					}
				});
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Window listeners run before the frame's default close operation, so the console
				// is destroyed before EXIT_ON_CLOSE ends the VM.
				Console.getInstance(AbstractFrame.this, "").destroy();
			}
		});

		// Must follow applyDebug and precede the menu: it sets url before creating the About
		// dialog, which reads the URL only once.
		applyPredefinedSettings(args);
		setJMenuBar(getApplicationMenuBar());
		// getMainPanel asks the subclass for its content panel here, so getContentPanel must be
		// ready by the end of construction.
		setContentPane(getMainPanel());
	}

	/**
	 * Undoes setLoadingData and setWaitingResponse: unblocks the GUI, hides the overlay and stops
	 * the busy animation.
	 */
	protected void setNormal() {
		setGUIBlocked(false);
		getGlassPane().setVisible(false);
		getProgressBar().setIndeterminate(false);
	}

	/**
	 * The guard avoids resetting an animation that is already running; the repaint makes the glass
	 * pane draw the loading text at once.
	 */
	protected void setLoadingData() {
		setGUIBlocked(true);
		getGlassPane().setVisible(true);
		if (!getProgressBar().isIndeterminate()) {
			getProgressBar().setIndeterminate(true);
		}
		getGlassPane().repaint();
	}

	/**
	 * Only the progress bar shows activity here; the GUI stays unblocked and no overlay is drawn.
	 */
	protected void setWaitingResponse() {
		if (!getProgressBar().isIndeterminate()) {
			getProgressBar().setIndeterminate(true);
		}
	}

	/**
	 * Built once; title, URL and application info are read on the first call, so later changes to
	 * url do not reach the dialog.
	 */
	protected AboutDialog getAboutDialog() {
		if (aboutDialog == null) {
			aboutDialog = new AboutDialog(this, getEngine().getApplicationInfo());
			aboutDialog.setModal(true);
			aboutDialog.setLocationRelativeTo(this);
			aboutDialog.setApplicationTitle(getApplicationName());
			aboutDialog.setApplicationURL(getURL() + getHelpReferenceAppendix());
		}
		return aboutDialog;
	}

	/**
	 * The anchor of the application's part of the help page, appended to the URL of the About
	 * dialog; none by default.
	 */
	protected String getHelpReferenceAppendix() {
		return "";
	}

	/**
	 * With no app.url argument the URL comes from the about.webpage launcher property.
	 */
	protected String getURL() {
		if (url == null) {
			return de.pellerio.acop.launcher.Utilities.getAcopProperty("about.webpage");
		} else {
			return url;
		}
	}

	/**
	 * Fires "GUIBlocked" only when the value changes, with !blocked as the old value, so listeners
	 * never get a repeated state.
	 */
	protected void setGUIBlocked(boolean block) {
		if (blocked == block) {
			return;
		}
		blocked = block;
		firePropertyChange("GUIBlocked", !blocked, blocked);
	}

	protected boolean isGUIBlocked() {
		return blocked;
	}

	protected JLabel getStatusLabel() {
		if (statusLabel == null) {
			statusLabel = new JLabel();
		}
		return statusLabel;
	}

	/**
	 * Content fills row 0 across both columns and takes all the spare height; row 1 holds the
	 * status label, which takes the spare width, and the progress bar.
	 */
	protected JPanel getMainPanel() {
		if (basePanel == null) {
			basePanel = new JPanel(new GridBagLayout());
			basePanel.add(getContentPanel(), new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0), 0, 0));
			basePanel.add(getStatusLabel(), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(3, 5, 3, 3), 0, 0));
			// ipadx 110 makes the progress bar 110 pixels wider than its preferred width.
			basePanel.add(getProgressBar(), new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
					new Insets(3, 3, 3, 5), 110, 0));
		}
		return basePanel;
	}

	protected abstract JComponent getContentPanel();

	/**
	 * Baseline of the loading text; subclasses override it to move the text vertically.
	 */
	protected int getOverlayPositionY() {
		return getContentPanel().getHeight() / 2;
	}

	/**
	 * The status icon of the application's links, placed by each frame in its own panels.
	 */
	protected AcopSpider getAcopSpider() {
		if (acopSpider == null) {
			acopSpider = new AcopSpider();
		}
		return acopSpider;
	}

	protected JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setIndeterminate(false);
			progressBar.setStringPainted(false);
			progressBar.setBackground(Color.WHITE);
			progressBar.setForeground(Color.BLUE.darker());
		}
		return progressBar;
	}

	/**
	 * Built once; fileMenu and helpMenu are null until the first call, which the constructor
	 * makes.
	 */
	protected JMenuBar getApplicationMenuBar() {
		if (menubar == null) {
			menubar = new JMenuBar();

			fileMenu = new JMenu("File");
			fileMenu.setMnemonic('F');

			defaultPrintMI = new JMenuItem("Default Printer");
			defaultPrintMI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					print(PrinterType.DEFAULT);
				}
			});
			defaultPrintMI.setMnemonic('D');
			// Shortcuts: Ctrl+Alt+P prints to the default printer, Ctrl+L opens the logbook print
			// and Ctrl+P the printer choice.
			defaultPrintMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.ALT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK));
			fileMenu.add(defaultPrintMI);

			logBookDialogPrintMI = new JMenuItem("Logbook print...");
			logBookDialogPrintMI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					print(PrinterType.LOGBOOK);
				}
			});
			logBookDialogPrintMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK));
			logBookDialogPrintMI.setMnemonic('L');
			fileMenu.add(logBookDialogPrintMI);

			printMI = new JMenuItem("Print...");
			printMI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					print(PrinterType.CHOOSABLE);
				}
			});
			printMI.setMnemonic('P');
			printMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK));
			fileMenu.add(printMI);

			if (showTINEProtocolSettings) {
				// Both items write the same flag: TCP selected or UDP deselected means connected
				// sockets, UDP selected or TCP deselected means not.
				tcpMI = new JRadioButtonMenuItem("TCP");
				tcpMI.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						TLinkFactory.getInstance().setUseConnectedSockets(e.getStateChange() == ItemEvent.SELECTED);
					}
				});
				udpMI = new JRadioButtonMenuItem("UDP");
				udpMI.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						TLinkFactory.getInstance().setUseConnectedSockets(e.getStateChange() != ItemEvent.SELECTED);
					}
				});
				// In one group, selecting one item deselects the other; both item events then set
				// the same value, so the flag stays consistent.
				ButtonGroup bg = new ButtonGroup();
				bg.add(tcpMI);
				bg.add(udpMI);

				// Initial selection mirrors the factory's current setting; setSelected fires the
				// listeners, which write that same value back.
				tcpMI.setSelected(TLinkFactory.getInstance().isUseConnectedSockets());
				udpMI.setSelected(!TLinkFactory.getInstance().isUseConnectedSockets());

				fileMenu.addSeparator();
				fileMenu.add(tcpMI);
				fileMenu.add(udpMI);
			}
			fileMenu.addSeparator();

			JMenuItem console = new JMenuItem("Console");
			console.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Console.getInstance(AbstractFrame.this, getApplicationName()).setVisible(true);
				}
			});
			console.setMnemonic('c');
			fileMenu.add(console);
			fileMenu.addSeparator();

			fileMenu.add(getExitMenuItem());

			menubar.add(fileMenu);

			helpMenu = new JMenu("Help");
			helpMenu.setMnemonic('H');
			helpMenu.add(getAboutMenuItem());
			menubar.add(helpMenu);

		}
		return menubar;
	}

	protected JMenuItem getAboutMenuItem() {
		if (aboutMI == null) {
			aboutMI = new JMenuItem("About");
			aboutMI.setMnemonic('A');
			aboutMI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					getAboutDialog().setVisible(true);
				}
			});
			aboutMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK));
		}
		return aboutMI;
	}

	protected JMenuItem getExitMenuItem() {
		if (exitMI == null) {
			exitMI = new JMenuItem("Exit");
			exitMI.setMnemonic('x');
			exitMI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					exit();
				}
			});
			exitMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK));
		}
		return exitMI;
	}

	/**
	 * Mirrors the default close operation for the Exit item: nothing, hide, dispose or
	 * System.exit(0), the last being the value the constructor sets.
	 */
	protected void exit() {
		int operation = getDefaultCloseOperation();
		switch (operation) {
		case WindowConstants.DO_NOTHING_ON_CLOSE:
			break;
		case WindowConstants.HIDE_ON_CLOSE:
			setVisible(false);
			break;
		case WindowConstants.DISPOSE_ON_CLOSE:
			dispose();
			break;
		case WindowConstants.EXIT_ON_CLOSE:
			System.exit(0);
			break;
		}
	}

	public void reportException(Throwable e, String message) {
		getEngine().reportException(e, message);
	}

	public void log(String message, int level) {
		getEngine().log(message, level);
	}

	/**
	 * Called by the print utilities when a print job ends; re-enables the frame that print()
	 * disabled.
	 */
	@Override
	public void finished() {
		setEnabled(true);
	}

	protected void setSnapshotPrinting(boolean snapshotPrinting) {
		this.snapshotPrinting = snapshotPrinting;
	}

	private boolean isSnapshotPrinting() {
		return snapshotPrinting;
	}

	/**
	 * The frame stays disabled until finished() is called, which prevents another print or input
	 * while a job runs.
	 */
	private void print(PrinterType printer) {
		setEnabled(false);
		getPrintUtilities().print(printer, getEngine().getDefaultLogbookContext(), isSnapshotPrinting());
	}

	private PrintUtilities getPrintUtilities() {
		if (printutilities == null) {
			// Created on first print; it prints the content panel and reports back to this frame
			// as its PrintCallback.
			printutilities = new PrintUtilities(getContentPanel(), this, true);
		}
		return printutilities;
	}

	protected abstract String getApplicationName();

	public abstract T getEngine();

	/**
	 * With null arguments nothing is applied: no URL, no responsible person and no engine
	 * parameters.
	 */
	protected void applyPredefinedSettings(String[] args) {
		if (args == null) {
			return;
		}
		ApplicationInfo info = getEngine().getApplicationInfo();

		Map<String, String> properties = de.pellerio.acop.launcher.Utilities.argsToParameters(args, System.getProperties());
		// A value such as "docs" becomes "docs/", so getHelpReferenceAppendix can be appended
		// directly.
		url = properties.get(APP_URL);
		if (url != null && !url.endsWith("/")) {
			url = url + "/";
		}

		// The About dialog is created here, after url is set, so its URL includes app.url.
		getAboutDialog().setResponsible(info.getResponsible(), info.getEmail(), info.getPhone());
		getEngine().applyParameters(args);
	}

	/**
	 * System properties are read first, then key=value arguments, so an argument overrides a
	 * property with the same key.
	 */
	protected void applyDebug(String[] args) {
		Properties p = System.getProperties();
		String debug = p.getProperty(DEBUG_LEVEL);
		if (debug != null) {
			try {
				// Byte.parseByte accepts only -128 to 127; a value like "300" or "high" is
				// reported on stderr and the previous level is kept.
				getEngine().setDebugLevel(Byte.parseByte(debug));
			} catch (NumberFormatException e) {
				System.err.println("Invalid debug level: " + debug);
			}
		}
		String logToFile = p.getProperty(LOG_TO_FILE);
		if (logToFile != null) {
			boolean b = Boolean.parseBoolean(logToFile);
			getEngine().setLogExceptionsToFile(b);
		}
		if (args != null) {
			for (String s : args) {
				// Only the first two parts are used: "app.debug.level=2=x" gives "2", while an
				// argument without "=" is skipped.
				String[] data = s.split("=");
				if (data.length < 2) {
					continue;
				}
				if (data[0].equals(DEBUG_LEVEL)) {
					try {
						getEngine().setDebugLevel(Byte.parseByte(data[1].trim()));
					} catch (NumberFormatException e) {
						System.err.println("Invalid debug level: " + data[1]);
					}
				} else if (data[0].equals(LOG_TO_FILE)) {
					getEngine().setLogExceptionsToFile(Boolean.parseBoolean(data[1].trim()));
				} else if (data[0].equals(TINE_TRANSPORT)) {
					// The match is exact and case-sensitive, so "tcp" or " TCP" selects
					// unconnected sockets; the raw value is then stored as a system property.
					if (data[1].equals("TCP")) {
						TLinkFactory.getInstance().setUseConnectedSockets(true);
					} else {
						TLinkFactory.getInstance().setUseConnectedSockets(false);
					}
					System.setProperty(TINE_TRANSPORT, data[1]);
				}
			}
		}
	}

	public ApplicationInfo getApplicationInfo(String... data) {
		return getEngine().getApplicationInfo(data);
	}

}
