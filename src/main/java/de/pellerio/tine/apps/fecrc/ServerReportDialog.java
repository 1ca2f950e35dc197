/*
 * Shows a device server's report as read-only text, with buttons to print it or send it to a
 * logbook. The constructor builds the panel and shows a placeholder. showReport then opens the
 * dialog, fetches the report on the engine's executor and hands the lines back to the Swing event
 * thread. PrintUtilities receives this dialog as its callback, and the callback methods forward
 * logging, application info and exceptions to the engine.
 */
package de.pellerio.tine.apps.fecrc;

import com.cosylab.application.AutoScalable;

import de.pellerio.acop.about.ApplicationInfo;
import de.pellerio.acop.print.logbook.PrintCallback;
import de.pellerio.acop.print.logbook.PrintUtilities;
import de.pellerio.acop.print.logbook.PrinterType;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Dialog for displaying Server report (TQuery.getDeviceServerReport())
 */
@AutoScalable
public class ServerReportDialog extends JDialog implements PrintCallback {

	private static final long serialVersionUID = 1L;

	private final String context;

	private final String server;

	private final FECEngine engine;

	private PrintUtilities printutilities;

	private JTextArea textArea;

	/**
	 * Constructor
	 * 
	 * @param engine FEC Engine
	 * @param parent
	 * @param context
	 * @param server
	 */
	public ServerReportDialog(FECEngine engine, Component parent, String context, String server) {
		this.context = context;
		this.engine = engine;
		this.server = server;
		setTitle("Server report for " + context + "/" + server);
		setIconImage(Utilities.getImage("fecremotecontrol.png"));
		// getContentPanel creates textArea, so this must run before setReport and before
		// PrintUtilities is built; either would otherwise get a null text area.
		setContentPane(getContentPanel());
		setReport(new String[] {"Generating report..."});
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(500, 400);
		setLocationRelativeTo(parent);

		// The print buttons' listeners read this field when clicked, not when built, so assigning
		// it after the panel exists still works.
		printutilities = new PrintUtilities(textArea, this, false);
	}

	/**
	 * Shows the dialog and retrieves the server report in the background.
	 */
	public void showReport() {
		// The dialog is shown first so the placeholder text is visible while the query runs.
		setVisible(true);

		if (context != null && server != null) {
			// The report query runs on the engine's executor rather than the event thread, so a
			// slow or unreachable server does not freeze the interface.
			engine.getExecutorService().execute(() -> {
				String[] report = TQuery.getDeviceServerReport(context, server);

				// The text area is changed only on the Swing event thread; a null result ends up
				// as "Report not available".
				SwingUtilities.invokeLater(() -> {
					if (report == null) {
						setReport(null);
					} else {
						setReport(report);
					}
				});

			});
		} else {
			// Without a context or server no query is made and the unavailable message is shown at
			// once.
			setReport(null);
		}
	}

	/**
	 * Sets the given report to the text area.
	 * 
	 * @param report
	 */
	private void setReport(String[] report) {
		StringBuilder sb = new StringBuilder();

		if (report == null) {
			sb.append("Report not available");
		} else {
			for (String s : report) {
				// Each line gets a newline, and trim then drops the last one, so {"a", "b"}
				// becomes "a\nb". An empty array leaves the area blank.
				sb.append(s).append("\n");
			}
		}
		textArea.setText(sb.toString().trim());
	}

	private JPanel getContentPanel() {
		textArea = new JTextArea();

		textArea.setEditable(false);

		JScrollPane pane = new JScrollPane(textArea);

		JButton close = new JButton("Close");

		close.addActionListener(e -> dispose());

		JButton printButton = new JButton("Print...");
		printButton.addActionListener(e -> printutilities.print(PrinterType.CHOOSABLE, context));

		JButton printLogButton = new JButton("Print To Logbook...");
		printLogButton.addActionListener(e -> printutilities.print(PrinterType.LOGBOOK, context));

		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.add(printButton, Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5));
		contentPanel.add(printLogButton, Utilities.gbc(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5));
		contentPanel.add(pane, Utilities.gbc(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 5, 5, 5));
		contentPanel.add(close, Utilities.gbc(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 5, 5, 5));

		return contentPanel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.pellerio.acop.print.logbook.PrintCallback#finished()
	 */
	@Override
	public void finished() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.pellerio.acop.print.logbook.PrintCallback#getApplicationInfo(java.lang.String[])
	 */
	@Override
	public ApplicationInfo getApplicationInfo(String... data) {
		return engine.getApplicationInfo(data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.pellerio.acop.print.logbook.PrintCallback#log(java.lang.String, int)
	 */
	@Override
	public void log(String message, int level) {
		engine.log(message, level);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.pellerio.acop.print.logbook.PrintCallback#reportException(java.lang.Throwable, java.lang.String)
	 */
	@Override
	public void reportException(Throwable e, String message) {
		engine.reportException(e, message);
	}

}
