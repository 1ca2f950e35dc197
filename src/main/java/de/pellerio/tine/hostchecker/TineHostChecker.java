/*
 * Builds a Swing window that shows the results of a host check for one TINE domain, and the window
 * also acts as the listener the checker reports to. The constructor lays out the frame, creates a
 * SystemChecker for the domain, registers this frame with it and starts it. The run button starts
 * the checker again and the abort button asks it to stop. Each listener callback hands its data to
 * the event dispatch thread with SwingUtilities.invokeLater, which fills a table, appends to or
 * replaces a text area, or toggles the progress bar and buttons. The checker may therefore call
 * back from any thread, and updates are applied in the order they were posted.
 */
package de.pellerio.tine.hostchecker;

import com.cosylab.gui.laf.CosyLookAndFeel;
import com.cosylab.gui.laf.CosyUtils;

import de.pellerio.tine.hostchecker.renderers.IPTableRenderer;
import de.pellerio.tine.hostchecker.renderers.PlainTableRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * TINE Host Checker
 */
public class TineHostChecker extends JFrame implements SystemCheckerListener {

	private static final long serialVersionUID = 1460394469941712477L;

	// Main panel
	private MyTableModel csvhostsTableModel;
	/**
	 * Models behind the environment variable and manifest tables; like the cshosts model, each is
	 * created in initializePanels and refilled on the event dispatch thread by its update
	 * callback.
	 */
	private MyTableModel systemVarTableModel;
	private MyTableModel manifestTableModel;
	/**
	 * Read-only text areas: summary, network and manifest grow by appending and are cleared when a
	 * run starts, while the NS lookup area is replaced whole on each update.
	 */
	private JTextArea summaryTextArea;
	private JTextArea manifestTextArea;
	private JTextArea networkTextArea;
	private JTextArea nsLookupTextArea;
	/**
	 * The bar is visible only between setRunning(true) and setRunning(false); the label holds the
	 * latest status text.
	 */
	private JProgressBar progressBar;
	private JLabel progressLabel;

	// System checker
	private SystemChecker systemChecker;

	// Buttons
	private JButton abortButton;
	/**
	 * setRunning keeps run and abort mutually exclusive: abort starts disabled and is enabled only
	 * while a run is active.
	 */
	private JButton runButton;

	// TINE domain
	private final String domain;

	/**
	 * Constructor
	 * @param domain TINE domain
	 */
	public TineHostChecker(String domain) {

		// The domain must be set before initializeGUI, because initializePanels passes it to the
		// SystemChecker it creates; the checker exists only after initializeGUI, so start must
		// come last or it would hit a null field.
		this.domain = domain;

		// Initialize GUI
		initializeGUI();

		// Start checker
		systemChecker.start();
	}

	/**
	 * Initialize GUI
	 */
	private void initializeGUI() {

		// The look and feel is installed first so the menu and panels built next take it on;
		// components created before the switch would keep the old UI delegates.
		setMainFrameProperties();
		initializeMenu();
		initializePanels();
	}

	/**
	 * Create and initialize the frame
	 */
	private void setMainFrameProperties() {

		// Set Look and Feel
		if (!System.getProperty("os.name").toUpperCase().contains("MAC")) {
			// Skipped on macOS, matched case-insensitively so an os.name such as "Mac OS X"
			// counts; if the custom look and feel cannot be installed, the exception is dropped
			// and the default one stays.
			try {

				// Menu transparency
				CosyUtils.setMenuOpacity(220);

				// Set Look & Feel
				UIManager.setLookAndFeel(new CosyLookAndFeel());

			} catch (Exception e) {

			}
		}

		// Set properties
		this.getContentPane().setLayout(new BorderLayout());
		setTitle("Tine Host Checker");
		// An 800 by 600 window; passing null to setLocationRelativeTo centres it on the screen.
		setSize(800, 600);
		setLocationRelativeTo(null);
		// Closing the window ends the whole JVM, the same as the Exit menu item.
		setDefaultCloseOperation(EXIT_ON_CLOSE);

	}

	/**
	 * Initialize menu bar and menu items
	 */
	private void initializeMenu() {

		JMenuBar menuBar = new JMenuBar();

		/********** File menu **********/

		JMenu fileMenu = new JMenu("File");
		JMenuItem exitMenuItem = new JMenuItem("Exit");
		exitMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Terminates the JVM with status 0.
				System.exit(0);
			}
		});

		fileMenu.add(exitMenuItem);

		/********** Add menu bar **********/

		menuBar.add(fileMenu);
		setJMenuBar(menuBar);
	}

	/**
	 * Initialize panels in the main frame
	 */
	private void initializePanels() {

		// Create main panel
		JPanel mainPanel = new JPanel(new BorderLayout());

		// Tool bar
		JToolBar toolBar = new JToolBar();

		// Buttons
		runButton = new JButton(new ImageIcon("icons/runButtonIcon.png"));
		// The icons are loaded from file paths relative to the process working directory, so their
		// images only appear when the program is started from the directory that holds icons/.
		runButton.setToolTipText("Run system check");

		abortButton = new JButton(new ImageIcon("icons/abortButtonIcon.png"));
		// Stays disabled until setRunning(true) reports an active run.
		abortButton.setEnabled(false);
		abortButton.setToolTipText("Abort");

		toolBar.add(runButton);
		toolBar.add(abortButton);

		mainPanel.add(toolBar, BorderLayout.NORTH);

		// Tabbed pane
		final JTabbedPane tabbedPane = new JTabbedPane();
		// 10 px of empty space under the tabs keeps them apart from the split pane divider.
		tabbedPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		// Environment variable panel
		JPanel environmentVarPanel = new JPanel(new BorderLayout());

		systemVarTableModel = new MyTableModel(new String[] { "Name", "Value" });
		JTable environmentVarTable = new JTable(systemVarTableModel);
		// Clicking a header sorts the view only; row order in the model is unchanged.
		environmentVarTable.setAutoCreateRowSorter(true);
		// Row height is the font size plus 10 px of padding, e.g. a 12 pt font gives 22 px rows;
		// all three tables use the same rule.
		environmentVarTable.setRowHeight(environmentVarTable.getFont().getSize() + 10);
		environmentVarTable.setDefaultRenderer(Object.class, new PlainTableRenderer());
		environmentVarTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		environmentVarTable.setFillsViewportHeight(true);
		JScrollPane envVarScrollPane = new JScrollPane(environmentVarTable);
		environmentVarPanel.add(envVarScrollPane, BorderLayout.CENTER);

		tabbedPane.addTab("Environment variables", environmentVarPanel);

		// Cshosts panel
		JPanel cshostsPanel = new JPanel(new GridBagLayout());

		// NS lookup text area
		nsLookupTextArea = new JTextArea();
		nsLookupTextArea.setEditable(false);
		// The background matches the panel so the read-only area looks like a label rather than an
		// input field.
		nsLookupTextArea.setBackground(cshostsPanel.getBackground());

		// NS Lookup
		JPanel nsLookupPanel = new JPanel(new GridBagLayout());
		JLabel nsLabel = new JLabel("TINE ENS NSLookup:");
		nsLabel.setFont(nsLabel.getFont().deriveFont(Font.BOLD));
		// The label on row 0 has no weight and keeps its preferred size; the text area on row 1
		// has weight 1 in both directions and fills the rest of the panel.
		nsLookupPanel.add(nsLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
		nsLookupPanel.add(nsLookupTextArea, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Cshosts table
		csvhostsTableModel = new MyTableModel(new String[] { "FecName", "Protocol", "FecNetwork", "FecNode", "IPaddr",
					"Description", "Location", "Hardware", "Responsible", "IP Response" });
		final JTable cshostsTable = new JTable(csvhostsTableModel);
		// IPTableRenderer replaces the default renderer for every Object column here, unlike the
		// PlainTableRenderer used by the other two tables.
		cshostsTable.setDefaultRenderer(Object.class, new IPTableRenderer());
		cshostsTable.setAutoCreateRowSorter(true);
		cshostsTable.setRowHeight(cshostsTable.getFont().getSize() + 10);
		cshostsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane cshostsScrollPane = new JScrollPane(cshostsTable);
		// The table's scroll pane has weighty 1 and takes all extra height. The NS lookup panel
		// below has weighty 0, so it keeps its preferred height and stretches only horizontally,
		// with 4 px above and 5 px to the left.
		cshostsPanel.add(cshostsScrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		cshostsPanel.add(nsLookupPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(4, 5, 0, 0), 0, 0));

		tabbedPane.addTab("cshosts.csv", cshostsPanel);

		// Manifest panel
		JTabbedPane manifestTabbedPane = new JTabbedPane();
		// Nested tabs show the manifest both as raw text and as a table; each view is fed by its
		// own callback.
		manifestTabbedPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		// Manifest plain text panel
		JPanel manifestPanel = new JPanel(new BorderLayout());

		manifestTextArea = new JTextArea();
		manifestTextArea.setEditable(false);
		manifestTextArea.setBackground(manifestPanel.getBackground());
		JScrollPane manifestScrollPane = new JScrollPane(manifestTextArea);
		// 10 px of padding inside the viewport keeps the text off the scroll pane edge.
		manifestScrollPane.setViewportBorder(new EmptyBorder(10, 10, 10, 10));
		manifestPanel.add(manifestScrollPane, BorderLayout.CENTER);

		manifestTabbedPane.addTab("Plain text", manifestPanel);

		// Manifest table panel
		JPanel manifestTablePanel = new JPanel(new BorderLayout());
		manifestTableModel = new MyTableModel(new String[] { "EXPORT", "CONTEXT", "EQM", "FEC", "PORT", "VERSION", "FEC_HOME",
					"LAST_STARTED", "COMMAND_LINE", "WORKING_DIRECTORY" });
		final JTable manifestTable = new JTable(manifestTableModel);
		manifestTable.setAutoCreateRowSorter(true);
		manifestTable.setDefaultRenderer(Object.class, new PlainTableRenderer());
		manifestTable.setRowHeight(manifestTable.getFont().getSize() + 10);
		manifestTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		manifestTable.setFillsViewportHeight(true);
		JScrollPane manifestTableScrollPane = new JScrollPane(manifestTable);
		manifestTablePanel.add(manifestTableScrollPane, BorderLayout.CENTER);

		manifestTabbedPane.addTab("Table", manifestTablePanel);

		tabbedPane.addTab("FEC Manifest", manifestTabbedPane);

		// Network interface panel
		JPanel networkPanel = new JPanel(new BorderLayout());

		networkTextArea = new JTextArea();
		networkTextArea.setBackground(networkPanel.getBackground());
		networkTextArea.setEditable(false);
		JScrollPane networkScrollPane = new JScrollPane(networkTextArea);
		networkScrollPane.setViewportBorder(new EmptyBorder(10, 10, 10, 10));
		networkPanel.add(networkScrollPane, BorderLayout.CENTER);

		tabbedPane.addTab("System network adapters", networkPanel);

		// Firewall panel
		JPanel firewallPanel = new JPanel();
		// This tab has no data behind it; it only shows the fixed red reminder added below.
		tabbedPane.addTab("System firewall properties", firewallPanel);

		JLabel firewallMessage = new JLabel("Please, check your firewall settings!");
		// Keeps the label's font family but makes it bold at 20 pt.
		firewallMessage.setFont(new Font(firewallMessage.getFont().getName(), Font.BOLD, 20));
		firewallMessage.setForeground(Color.RED);
		firewallPanel.add(firewallMessage);

		// Status panel
		JPanel statusPanel = new JPanel(new BorderLayout());
		// The outer empty border puts 10 px between the summary box and the divider; the inner
		// titled border draws the "Summary" frame.
		statusPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0),
				BorderFactory.createTitledBorder("Summary")));

		summaryTextArea = new JTextArea();
		summaryTextArea.setEditable(false);
		JScrollPane summaryScrollPane = new JScrollPane(summaryTextArea);
		statusPanel.add(summaryScrollPane, BorderLayout.CENTER);

		// Add tabbed pane and status panel
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabbedPane, statusPanel);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(10);
		// The divider starts 300 px from the top, with the tabs above and the summary below; the
		// one-touch arrows let the user collapse either side.
		splitPane.setDividerLocation(300);
		splitPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		mainPanel.add(splitPane, BorderLayout.CENTER);

		// Progress panel
		JPanel progressPanel = new JPanel();
		// Y_AXIS stacks the progress bar above the status label.
		progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));

		// Progress bar
		progressBar = new JProgressBar();
		progressBar.setVisible(false);
		// Indeterminate mode animates without a value, so no percentage is ever set; the bar stays
		// hidden until setRunning(true).
		progressBar.setIndeterminate(true);

		// Progress label
		progressLabel = new JLabel("");

		progressPanel.add(progressBar);
		progressPanel.add(progressLabel);

		progressPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));

		mainPanel.add(progressPanel, BorderLayout.SOUTH);

		/********** System checker **********/

		systemChecker = new SystemChecker(domain);
		// Registered before any start call, so the first run already reports to this frame.
		systemChecker.addSystemCheckerListener(TineHostChecker.this);

		/********** Listeners for buttons **********/

		// Run button
		runButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				// Once setRunning(true) arrives, this button is disabled and cannot be pressed
				// again until setRunning(false).
				systemChecker.start();
			}
		});

		// Abort button
		abortButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// The status text is posted before the abort request, so the user sees it while
				// the checker winds down.
				updateProgress("Aborting...");
				systemChecker.abortCheck();
			}
		});

		/********** Add main panel **********/

		getContentPane().add(mainPanel, BorderLayout.CENTER);
	}

	@Override
	public void addSummaryLine(final String text) {

		// Every callback follows this pattern: the argument is captured as a final local and the
		// Swing call is queued with invokeLater, so the caller never touches components itself and
		// never waits.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				// A newline is added here, so each call becomes one line; network and manifest
				// text are appended exactly as given.
				summaryTextArea.append(text + '\n');

				// Scroll to the end
				summaryTextArea.setCaretPosition(summaryTextArea.getDocument().getLength());
			}
		});
	}

	@Override
	public void setRunning(boolean running) {

		if (running) {

			// Starting a run resets only the appended text areas; tables and the NS lookup text
			// stay as they are until their own update callbacks arrive.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {

					progressBar.setVisible(true);
					runButton.setEnabled(false);
					abortButton.setEnabled(true);

					// Clear text areas
					summaryTextArea.setText("");
					networkTextArea.setText("");
					manifestTextArea.setText("");
				}
			});

		} else {

			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {

					progressBar.setVisible(false);
					runButton.setEnabled(true);
					abortButton.setEnabled(false);
				}
			});
			// Called after the runnable above is queued, so "Done." reaches the event dispatch
			// thread after the buttons are re-enabled.
			updateProgress("Done.");
		}
	}

	@Override
	public void updateNetwork(final String text) {

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				// No newline is added, so the checker supplies line breaks itself.
				networkTextArea.append(text);

				// Scroll to the end
				networkTextArea.setCaretPosition(networkTextArea.getDocument().getLength());
			}
		});
	}

	@Override
	public void updateManifest(final String text) {

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				manifestTextArea.append(text);

				// Scroll to the end
				manifestTextArea.setCaretPosition(manifestTextArea.getDocument().getLength());
			}
		});
	}

	@Override
	public void updateCSVHosts(final ArrayList<Object[]> data) {

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				csvhostsTableModel.setTableData(data);
			}
		});

	}

	@Override
	public void updateProgress(final String text) {

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				// Each call replaces the label, so only the latest status is shown.
				progressLabel.setText(text);
			}
		});

	}

	@Override
	public void updateSystemVar(final ArrayList<Object[]> data) {

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				systemVarTableModel.setTableData(data);
			}
		});
	}

	@Override
	public void updateManifestTable(final ArrayList<Object[]> data) {

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				manifestTableModel.setTableData(data);
			}
		});
	}

	/**
	 * Main
	 * @param args command-line arguments. First argument may be a TINE domain name.
	 */
	public static void main(String[] args) {

		// Without arguments the built-in default domain is used; any arguments after the first are
		// ignored.
		final String domain = args.length > 0 ? args[0] : "controls.example";

		// The frame is built and shown on the event dispatch thread; checker callbacks are posted
		// with invokeLater and so run after this task, when the frame is already visible.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				TineHostChecker mainFrame = new TineHostChecker(domain);
				mainFrame.setVisible(true);
			}
		});
	}

	@Override
	public void updateNSLookupResults(final String text) {

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				// setText replaces the previous lookup result instead of appending, so only the
				// latest lookup is shown.
				nsLookupTextArea.setText(text);
			}
		});

	}
}
