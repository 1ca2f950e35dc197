/*
 * Builds a base Swing main window that joins a subclass's content component and engine to a status
 * label, a progress bar, a translucent "LOADING DATA..." overlay and File/Help menus. The
 * constructor first applies debug settings, then registers a state machine listener that, on the
 * event thread, switches the frame between normal, loading and waiting modes and writes a
 * timestamped status line. Printing runs on a new thread and either renders the content component
 * through print(Graphics, PageFormat, int) or writes it as a JPEG file named after a logbook.
 * Because the constructor calls getEngine and getContentPanel, both must work before a subclass's
 * own fields are initialized.
 */
package de.pellerio.tine.apps.common;

import com.cosylab.gui.components.util.PaintHelper;

import de.pellerio.acop.launcher.Utilities;
import de.pellerio.tine.apps.common.beans.about.AboutDialog;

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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * This class should be extended by all the applications.
 */
public abstract class AbstractFrame<T extends ApplicationService> extends JFrame implements Printable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys looked up by applyPredefinedSettings in the properties built from the arguments and the
	 * system properties; the three contact values are passed to the about dialog.
	 */
	public static final String CONTACT_NAME = "contact.name";

	public static final String CONTACT_MAIL = "contact.mail";

	public static final String CONTACT_PHONE = "contact.phone";

	public static final String APP_URL = "app.url";
	
	/**
	 * Read by applyDebug from system properties and then from "key=value" arguments, so an
	 * argument overrides the system property.
	 */
	public static final String DEBUG_LEVEL = "app.debug.level";
	
	public static final String LOG_TO_FILE = "app.logToFile";
	
	/**
	 * Selects the branch taken in print(Printer): default print service, logbook JPEG file, or
	 * printer dialog.
	 */
	protected enum Printer {
		DEFAULT,
		LOGBOOK,
		CHOOSABLE
	}

	protected JMenuBar menubar;
	protected JMenu fileMenu;
	protected JMenu helpMenu;

	private JMenuItem aboutMI;
	private JMenuItem defaultPrintMI;
	private JMenuItem printMI;
	private JMenuItem printToLogBookMI;
	private JMenuItem exitMI;
	private JLabel statusLabel;
	private JPanel basePanel;
	private JProgressBar progressBar;

	private AboutDialog aboutDialog;

	/**
	 * Changed only through setGUIBlocked, which fires a "GUIBlocked" property change on each real
	 * change.
	 */
	private boolean blocked = false;

	private SimpleDateFormat statusDateFormat;

	/**
	 * Set from APP_URL in applyPredefinedSettings with a trailing slash added; while null, getURL
	 * falls back to the launcher's "about.webpage" property.
	 */
	private String url;

	protected AbstractFrame() {
		// With null arguments, applyPredefinedSettings returns at once, so only system properties
		// affect the debug settings.
		this(null);
	}

	protected AbstractFrame(String[] args) {
		applyDebug(args);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		setGlassPane(new JComponent() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				// The overlay is drawn only while the engine is in LOADING_DATA; setLoadingData
				// and setNormal show and hide the glass pane itself.
				if (getEngine().getStateMachine().getState().getMachineState() == State.ApplicationState.LOADING_DATA) {
					Graphics2D graphics2D = (Graphics2D) g;
					graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));

					int height = getOverlayPositionY();
					graphics2D.setColor(Color.RED);
					// The font grows with the frame width: a width of 1000 gives (800 - 25) / 8.3
					// + 3 = 96.37, truncated to 96 points.
					int fontSize = (int) ((getWidth() * 0.8 - 25) / 8.3 + 3);
					g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC, fontSize));
					int width = g.getFontMetrics().stringWidth("LOADING DATA...");
					graphics2D.drawString("LOADING DATA...", (getWidth() - width) / 2, height);
				}
			}
		});

		getEngine().getStateMachine().addStateMachineListener(new StateMachineListener() {

			public void stateChanged(final StateMachineEvent e) {
				// setState may run on any thread, so the Swing updates are moved to the event
				// thread.
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						if (e.getState().getMachineState() == State.ApplicationState.NORMAL) {
							setNormal();
						} else if (e.getState().getMachineState() == State.ApplicationState.LOADING_DATA) {
							setLoadingData();
						} else if (e.getState().getMachineState() == State.ApplicationState.WAITING_FOR_RESPONSE) {
							// Waiting for a response only starts the progress animation; it
							// neither blocks the GUI nor shows the overlay, and only NORMAL stops
							// it again.
							setWaitingResponse();
						}
						String message = e.getState().getMessage();
						// A non-blank message is shown; otherwise the state's display name is
						// used, e.g. "12:03:45: Loading data".
						if (message != null && !"".equals(message.trim())) {
							getStatusLabel().setText(formatStatusDate(new Date(e.getState().getTimestamp())) + ": " + e.getState().getMessage());
						} else {
							getStatusLabel().setText(formatStatusDate(new Date(e.getState().getTimestamp())) + ": " + e.getState().getMachineState());
						}

					}
				});
			}
		});

		// Runs after the listener is registered; it needs getApplicationName, because it creates
		// the about dialog.
		applyPredefinedSettings(args);

		setJMenuBar(getApplicationMenuBar());

		setContentPane(getMainPanel());

	}

	protected void setNormal() {
		setGUIBlocked(false);
		getGlassPane().setVisible(false);
		this.getProgressBar().setIndeterminate(false);
	}

	protected void setLoadingData() {
		setGUIBlocked(true);
		getGlassPane().setVisible(true);
		if (!getProgressBar().isIndeterminate()) {
			getProgressBar().setIndeterminate(true);
		}
		
	}

	protected void setWaitingResponse() {
		if (!getProgressBar().isIndeterminate()) {
			getProgressBar().setIndeterminate(true);
		}
	}
	
	/**
	 * The formatter is created on first use; it is only called from the listener's event-thread
	 * runnable.
	 */
	private String formatStatusDate(Date date) {
		if (statusDateFormat == null) {
			statusDateFormat = new SimpleDateFormat("HH:mm:ss");
		}
		return statusDateFormat.format(date);
	}

	/**
	 * Built once, so the title and URL are read on the first call only; applyPredefinedSettings
	 * sets url before it first calls this, so the argument URL is shown.
	 */
	protected AboutDialog getAboutDialog() {
		if (aboutDialog == null) {
			aboutDialog = new AboutDialog(this);
			aboutDialog.setModal(true);
			aboutDialog.setLocationRelativeTo(this);
			aboutDialog.setApplicationTitle(getApplicationName());
			aboutDialog.setApplicationURL(getURL());
		}
		return aboutDialog;
	}

	protected String getURL() {
		if (url == null) {
			return Utilities.getAcopProperty("about.webpage");
		}
		return url;
	}
	
	protected void setGUIBlocked(boolean block) {
		if (blocked == block) {
			return;
		}
		blocked = block;
		// The old value passed is the inverse of the new one, which holds because the method
		// returns early when nothing changes.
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

	protected JPanel getMainPanel() {
		if (basePanel == null) {
			basePanel = new JPanel(new GridBagLayout());

			// The content component fills row 0 across both columns and takes all extra space; row
			// 1 holds the status label, which stretches horizontally, and the progress bar on the
			// right, widened by 110 pixels.
			basePanel.add(getContentPanel(), new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			basePanel.add(getStatusLabel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 3), 0, 0));
			basePanel.add(getProgressBar(), new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 5), 110, 0));

		}
		return basePanel;
	}

	/**
	 * The overlay, the printing and the JPEG export measure and paint the component returned here,
	 * so it must be the one placed in the main panel.
	 */
	protected abstract JComponent getContentPanel();
	
	protected int getOverlayPositionY() {
		return getContentPanel().getHeight()/2;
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
	 * Creates the application menu bar
	 * 
	 * @return the menu bar
	 */
	protected JMenuBar getApplicationMenuBar() {
		// Built once; fileMenu and helpMenu stay reachable so subclasses can add items to the
		// menus after construction.
		if (menubar == null) {

			menubar = new JMenuBar();

			fileMenu = new JMenu("File");
			fileMenu.setMnemonic('F');
			defaultPrintMI = new JMenuItem("Default Printer");
			defaultPrintMI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					print(Printer.DEFAULT);
				}
			});
			defaultPrintMI.setMnemonic('D');
			// Ctrl+Alt+P prints to the default printer, Ctrl+P opens the dialog and Ctrl+L writes
			// to the logbook.
			defaultPrintMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK));
			fileMenu.add(defaultPrintMI);
			printToLogBookMI = new JMenuItem("Print To Logbook");
			printToLogBookMI.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					print(Printer.LOGBOOK);
				}
			});
			printToLogBookMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));
			printToLogBookMI.setMnemonic('L');
			fileMenu.add(printToLogBookMI);

			printMI = new JMenuItem("Print...");
			printMI.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					print(Printer.CHOOSABLE);
				}
			});
			printMI.setMnemonic('P');
			printMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK));
			fileMenu.add(printMI);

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
				public void actionPerformed(ActionEvent e) {
					getAboutDialog().setVisible(true);
				}
			});
			aboutMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
		}
		return aboutMI;
	}

	protected JMenuItem getExitMenuItem() {
		if (exitMI == null) {
			exitMI = new JMenuItem("Exit");
			exitMI.setMnemonic('x');
			exitMI.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					exit();
				}
			});
			exitMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
		}
		return exitMI;
	}

	protected void exit() {
		// Mirrors the window close behaviour; the constructor sets EXIT_ON_CLOSE, so by default
		// this ends the JVM.
		int operation = getDefaultCloseOperation();

		switch (operation) {
			case DO_NOTHING_ON_CLOSE:
				break;
			case HIDE_ON_CLOSE:
				setVisible(false);
				break;
			case DISPOSE_ON_CLOSE:
				dispose();
				break;
			case EXIT_ON_CLOSE:
				System.exit(0);
				break;
		}
	}

	protected void print(final Printer printer) {

		// The frame is disabled while the job runs on its own thread and re-enabled in the finally
		// block whatever the outcome.
		setEnabled(false);

		new Thread(new Runnable() {
			@Override
			public void run() {
				PrinterJob printerJob = PrinterJob.getPrinterJob();
				printerJob.setJobName(getApplicationName());
				printerJob.setPrintable(AbstractFrame.this);
				try {

					if (printer == Printer.DEFAULT) {
						printerJob.setPrintService(PrintServiceLookup.lookupDefaultPrintService());
						Thread.yield();
						printerJob.print(getEngine().getPrintRequestAttributeSet());
						JOptionPane.showMessageDialog(AbstractFrame.this, "Snapshot successfully sent to printer.", "Print", JOptionPane.INFORMATION_MESSAGE);
					} else if (printer == Printer.CHOOSABLE) {
						// A cancelled dialog returns false, so nothing is printed and no message
						// appears; a chosen service whose name looks like a logbook gets a JPEG
						// file named after that service instead of a print job.
						if (printerJob.printDialog(getEngine().getPrintRequestAttributeSet())) {
							Thread.yield();
							if (isLogBookPrinter(printerJob.getPrintService())) {
								printToLogBook(printerJob.getPrintService().getName());
							} else {
								printerJob.print(getEngine().getPrintRequestAttributeSet());
							}
							JOptionPane.showMessageDialog(AbstractFrame.this, "Snapshot successfully sent to printer.", "Print", JOptionPane.INFORMATION_MESSAGE);
						}
					} else if (printer == Printer.LOGBOOK) {
						printToLogBook(getEngine().getDefaultLogbookName());
						JOptionPane.showMessageDialog(AbstractFrame.this, "Snapshot successfully sent to printer.", "Print", JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (Exception exception) {
					getEngine().reportException(exception);
				} finally {
					printerJob.cancel();
					setEnabled(true);
				}
			}
		}).start();
	}

	protected abstract String getApplicationName();

	/**
	 * A string comparison between the given printer service name and the string
	 * that identifies a logbook is done to decide if the printer is a logbook
	 * like or not... a logbook like printer must 1. start with "//adprint/" 2.
	 * end with "log"
	 * 
	 * @param printer
	 * @return
	 */
	protected boolean isLogBookPrinter(PrintService printer) {
		// The name is lowercased and backslashes become slashes, so "\\ADPRINT\MachineLog" becomes
		// "//adprint/machinelog" and matches both checks.
		String name = printer.getName().toLowerCase();
		name = name.replace('\\', '/');
		if (name.startsWith("//adprint/") && name.endsWith("log")) {
			return true;
		}
		return false;
	}

	/**
	 * Saves component image to logbook jpg.
	 * 
	 * @param logBookName
	 */
	private void printToLogBook(String logBookName) {

		ImageWriter writer = null;
		// The first registered JPEG writer is used.
		Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("JPEG");
		if (iter.hasNext()) {
			writer = iter.next();
		}

		// If no JPEG writer is available, nothing is written and an error is thrown.
		if (writer == null) {
			throw new IllegalStateException("No JPEG image writer available.");
		}

		ImageOutputStream imageOut = null;
		IOException writeFailure = null;

		try {
			// Paint the panel

			BufferedImage image = new BufferedImage(getContentPanel().getWidth(), getContentPanel().getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			boolean doubleBuffer = RepaintManager.currentManager(this).isDoubleBufferingEnabled();
			getContentPanel().printAll(g);
			g.setColor(Color.BLACK);
			// Draws a one-pixel black border on the image's outer edge.
			g.drawRect(0, 0, getContentPanel().getWidth() - 1, getContentPanel().getHeight() - 1);
			Thread.yield();
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(doubleBuffer);
			g.dispose();

			// The logbook name is used directly as the output file path.
			File f = new File(logBookName);
			imageOut = ImageIO.createImageOutputStream(f);

			JPEGImageWriteParam param = new JPEGImageWriteParam(Locale.UK);

			IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);

			writer.setOutput(imageOut);
			IIOMetadata streamData = writer.getDefaultStreamMetadata(param);
			writer.write(streamData, new IIOImage(image, null, metadata), param);
		} catch (IOException ioException) {
			writeFailure = ioException;
		}

		try {
			if (imageOut != null) {
				imageOut.close();
			}
		} catch (Exception e) {
			getEngine().reportException(e);
		}

		writer.dispose();
		if (writeFailure != null) {
			throw new RuntimeException(writeFailure);
		}
	}

	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Only page 0 exists, so the whole component is printed on one sheet.
		if (pageIndex > 0) {
			return NO_SUCH_PAGE;
		} else {

			Graphics2D g2d = (Graphics2D) graphics;
			g2d.setRenderingHints(PaintHelper.getAntialiasingHints());

			int height = getContentPanel().getHeight();
			int width = getContentPanel().getWidth();

			// Scale the page
			{
				double w = pageFormat.getImageableWidth();
				double h = pageFormat.getImageableHeight();

				double xscale = w / width;
				double yscale = h / height;
				// The smaller factor keeps the aspect ratio and fits the page: a component 800 by
				// 600 on an imageable area 468 by 648 gives 0.585 and 1.08, so 0.585 is used.
				double scale = Math.min(xscale, yscale);

				g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
				g2d.scale(scale, scale);
			}

			boolean doubleBuffer = RepaintManager.currentManager(this).isDoubleBufferingEnabled();

			// Double buffering is switched off while printing and then reset to its earlier value.
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
			getContentPanel().printAll(g2d);
			g2d.drawRect(0, 0, width - 1, height - 1);
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(doubleBuffer);

			return PAGE_EXISTS;
		}
	}

	/**
	 * Called from the constructor and from many methods; the listener is registered on this
	 * engine's state machine, so it should return the same engine each time.
	 */
	protected abstract T getEngine();

	protected void applyPredefinedSettings(String[] userArgs) {

		if (userArgs == null) {
			return;
		}

		// The arguments are combined with the system properties by a helper; the keys below are
		// then looked up in the result.
		Properties properties = de.pellerio.tine.apps.common.util.Utilities.argsToParameters(userArgs, System.getProperties());
		
		String name = properties.getProperty(CONTACT_NAME);
		String mail = properties.getProperty(CONTACT_MAIL);
		String phone = properties.getProperty(CONTACT_PHONE);
		url = properties.getProperty(APP_URL);
		// A URL such as ".../app" gets "/" appended; a URL that already ends with "/" is kept as
		// it is.
		if (url != null && !url.endsWith("/")) {
			url += "/";
		}
		getAboutDialog().setResponsible(name, mail, phone);
		getEngine().applyParameters(userArgs);
	}
	
	protected void applyDebug(String[] userArgs) {

		Properties systemProperties = System.getProperties();
		
		String debug = systemProperties.getProperty(DEBUG_LEVEL);
		if (debug != null) {
			try {
				// Byte.parseByte accepts only -128 to 127, so "200" prints an error and leaves the
				// level unchanged.
				getEngine().setDebugLevel(Byte.parseByte(debug));
			} catch (NumberFormatException e) {
				System.err.println("Invalid debug level: " + debug);
			}
		}
		
		String logToFile = systemProperties.getProperty(LOG_TO_FILE);
		if (logToFile != null) {
			// Any value other than a case-insensitive "true" turns file logging off.
			boolean logToFileEnabled = Boolean.parseBoolean(logToFile);
			getEngine().setLogExceptionsToFile(logToFileEnabled);
		}		
		
		if (userArgs == null) {
			return;
		}
		
		for (String arg : userArgs) {
			// arg=value
			String[] parts = arg.split("=");
			if (parts.length < 2) {
				continue;
			}
			// Keys must match exactly, without trimming, while values are trimmed before parsing.
			if (parts[0].equals(DEBUG_LEVEL)) {
				try {
					getEngine().setDebugLevel(Byte.parseByte(parts[1].trim()));
				} catch (NumberFormatException e) {
					System.err.println("Invalid debug level: " + parts[1]);
				}
			} else if (parts[0].equals(LOG_TO_FILE)) {
				getEngine().setLogExceptionsToFile(Boolean.parseBoolean(parts[1].trim()));
			}
		}
	}
	
}
