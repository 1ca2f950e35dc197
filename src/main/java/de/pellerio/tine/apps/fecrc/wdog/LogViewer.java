/*
 * A modal dialog that lists the log files a TINE server offers and shows the text of one chosen
 * file. The constructor starts a file-name query on the supplied executor before it builds the
 * lazily created widgets and shows itself. Every network call runs on that executor and hands its
 * result back to the Swing event thread through invokeLater, where the combo box or the text area
 * is updated. The server's OS string, the selected file name and the line depth together decide
 * which address and property a read uses.
 */
package de.pellerio.tine.apps.fecrc.wdog;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.NumberField;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.types.NAME;
import de.pellerio.tine.types.NAME64;
import de.pellerio.tine.types.TCompoundDataObject;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

@AutoScalable
public class LogViewer extends JDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * Exactly one of these names is put at the front of the queried list, chosen by whether the OS
	 * string contains "java".
	 */
	static final String DEFAULT_FEC_LOG = "fec.log";
	static final String DEFAULT_JAVA_FEC_LOG = "fec.log.0";

	private ExecutorService executor;

	private String selectedContext = "";
	private String selectedServer = "";
	private String selectedOs = "";
	/**
	 * Lines requested per read; readLogFileData multiplies it by 40 to size the output buffer, so
	 * the default 100 asks for 4000 elements.
	 */
	private int logFileDepth = 100;
	private String selectedLogFile = null;
	private String[] logFiles = null;
	private String logFileData;

	private JPanel logFilePanel;
	private JLabel logFileTitleLabel;
	private JTextArea logFileArea;
	private JButton defaultLogButton;
	private JButton logReadButton;
	private JComboBox<String> logFilesCombo;
	private NumberField logDepthField;

	public LogViewer(Component application, ExecutorService executor,
			String selectedContext, String selectedServer, String selectedOs)
	{
		// The owner is the component itself when it is a Window, otherwise the window that
		// contains it.
		super(application instanceof Window ? (Window)application : SwingUtilities.windowForComponent(application));
		this.executor = executor;
		this.selectedContext = selectedContext;
		this.selectedServer = selectedServer;
		this.selectedOs = selectedOs;
		// The answer arrives later through invokeLater, and getLogFilesCombo creates the combo on
		// demand, so the query can start before the panel exists.
		queryLogFiles();

		setTitle("Log Viewer");
		// Being application modal, the setVisible call below does not return until the dialog is
		// closed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		add(getLogFilePanel());
		setResizable(true);
		setSize(500, 500);
		setLocationRelativeTo(application);
		setVisible(true);
	}

	private JPanel getLogFilePanel()
	{
		// Row 0 holds the server label, rows 1 and 2 the file combo and depth box with the buttons
		// stacked in column 4, and row 3 the scrolling text area that takes all spare space.
		if (logFilePanel == null)
		{
			logFilePanel = new JPanel(new GridBagLayout());
			logFileTitleLabel = new JLabel("Server: ");
			logFilePanel.add(logFileTitleLabel, Utilities.gbc(0, 0, 3, 1, 0, 0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE, 2, 3, 1, 1));
			logFilePanel.add(Utilities.makeBorder(getLogFilesCombo(), "Available Log Files", true), Utilities.gbc(0, 1, 3, 2, 1, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, 1));
			JLabel linesLabel = new JLabel("Lines");
			JPanel depthPanel = new JPanel(new GridBagLayout());
			depthPanel.add(getLogDepthField(), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,
					0, 0, 0, 1));
			depthPanel.add(linesLabel, Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
					0, 1, 0, 0));
			depthPanel.setBorder(BorderFactory.createTitledBorder("Log File Depth"));
			logFilePanel.add(depthPanel, Utilities.gbc(3, 1, 1, 2, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1));

			logFilePanel.add(getLogReadButton(), Utilities.gbc(4, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
					3, 1, 1, 1));
			logFilePanel.add(getDefaultLogButton(), Utilities.gbc(4, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
					1, 1, 3, 1));
			logFilePanel.add(new JScrollPane(getLogFileArea()), Utilities.gbc(0, 3, 5, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					3, 1, 1, 1));
		}
		return logFilePanel;
	}

	private JTextArea getLogFileArea()
	{
		if (logFileArea == null)
		{
			logFileArea = new JTextArea();
			logFileArea.setLineWrap(false);
			logFileArea.setEditable(false);
		}
		return logFileArea;
	}

	private JButton getDefaultLogButton()
	{
		if (defaultLogButton == null)
		{
			defaultLogButton = new JButton("Default");
			defaultLogButton.setToolTipText("Read the Default Log File");
			// This always selects "fec.log", whatever the OS; readLogFileData treats that name as
			// a default file and reads it through the LOGFILE property.
			defaultLogButton.addActionListener(e -> {
				setSelectedLogFile(DEFAULT_FEC_LOG);
				readLogFileData();
			});
			Utilities.setFixedSize(defaultLogButton, new Dimension(90, 21));
		}
		return defaultLogButton;
	}

	private JButton getLogReadButton()
	{
		if (logReadButton == null)
		{
			logReadButton = new JButton("Read");
			logReadButton.addActionListener(e -> {
				readLogFileData();
			});
			Utilities.setFixedSize(logReadButton, new Dimension(90, 21));
		}
		return logReadButton;
	}

	private NumberField getLogDepthField()
	{
		if (logDepthField == null)
		{
			logDepthField = new NumberField();
			logDepthField.setNumberType(Integer.class);
			logDepthField.setValue(logFileDepth);
			logDepthField.addPropertyChangeListener("value", e -> {
				// A zero or negative entry is reported and selected for correction, but
				// logFileDepth keeps its last positive value, so the next read still uses that.
				if (logDepthField.getValue().intValue() <= 0)
				{
					JOptionPane.showMessageDialog(null, "Depth of log file should be positive.", "Invalid depth", JOptionPane.WARNING_MESSAGE);
					logDepthField.selectAll();
				}
				else
				{
					setLogFileDepth(logDepthField.getValue().intValue());
				}
			});
			Utilities.setFixedSize(logDepthField, new Dimension(30, 21));
		}
		return logDepthField;
	}

	private JComboBox<String> getLogFilesCombo()
	{
		if (logFilesCombo == null)
		{
			logFilesCombo = new JComboBox<>(new AcopComboBoxModel(String.class));
			Utilities.setFixedSize(logFilesCombo, new Dimension(150, 21));
			// Choosing an entry only records the name; nothing is read until Read is pressed.
			logFilesCombo.addItemListener(ItemListenerAdapter.sel(e -> setSelectedLogFile((String) e)));
		}
		return logFilesCombo;
	}

	private void setLogFileDepth(int depth)
	{
		this.logFileDepth = depth;
	}

	private void setSelectedLogFile(String name)
	{
		this.selectedLogFile = name;
		getLogFilesCombo().setSelectedItem(selectedLogFile);
	}

	private void setLogFiles(String[] files)
	{
		final String[] old = this.logFiles;
		// Arrays.equals is also true when both arrays are null, so an unchanged list causes no
		// model rebuild.
		if (Arrays.equals(files, old))
		{
			return;
		}
		if (files == null)
		{
			// A null list, as sent after a failed query, empties the combo.
			logFiles = new String[0];
		}
		else
		{
			logFiles = files;
		}
		((AcopComboBoxModel) getLogFilesCombo().getModel()).setElements(logFiles);
		// Restores the current choice after the model's elements are replaced.
		getLogFilesCombo().setSelectedItem(selectedLogFile);
	}

	private void queryLogFiles()
	{
		executor.execute(() -> {
			// At most 100 names fit into this fixed buffer; slots the server leaves empty are
			// dropped by the filter below.
			final NAME64[] sdata = new NAME64[100];
			final TLink tLink = new TLink(
					"/" + selectedContext + "/" + selectedServer + "/#0",
					"SRVLOGFILES",
					new TDataType((TCompoundDataObject[]) sdata),
					new TDataType(),
					(short) 1);
			// The call waits up to 2000 ms, and only a handle of 0 is treated as success.
			int handle = tLink.executeAndClose(2000);
			if (handle == 0)
			{
				final List<String> files = new ArrayList<>();
				Arrays.stream(sdata).filter(n -> n != null && n.getName() != null && !n.getName().trim().isEmpty())
						.map(NAME::getName).forEach(files::add);
				// For example, a Java server whose reply lacks "fec.log.0" gets it inserted at
				// index 0, so the default file is always listed first.
				if (selectedOs.toLowerCase().contains("java"))
				{
					if (!files.contains(DEFAULT_JAVA_FEC_LOG))
					{
						files.add(0, DEFAULT_JAVA_FEC_LOG);
					}
				}
				else
				{
					if (!files.contains(DEFAULT_FEC_LOG))
					{
						files.add(0, DEFAULT_FEC_LOG);
					}
				}
				SwingUtilities.invokeLater(() -> setLogFiles(files.toArray(new String[files.size()])));
			}
			else
			{
				// The list is cleared first, then the error text from the link is shown in a
				// message box owned by this dialog.
				SwingUtilities.invokeLater(() -> setLogFiles(null));
				final String errorMessage = tLink.getError(handle);
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Failed querying logfiles from " 
						+ selectedContext + "/" + selectedServer + ". Reason: " + errorMessage));
			}
		});
	}

	private void readLogFileData()
	{
		executor.execute(() ->
		{
			try
			{
				boolean defaultFile = false;
				// Because && binds tighter than ||, this is true for "fec.log.0" only when the OS
				// starts with "java", but for "fec.log" on any OS.
				if (selectedOs.toLowerCase().startsWith("java") && DEFAULT_JAVA_FEC_LOG.equals(selectedLogFile) || DEFAULT_FEC_LOG.equals(selectedLogFile))
				{
					defaultFile = true;
				}
				// Buffer size grows with the depth: with 250 lines it holds 10000 elements of
				// format 4.
				final TDataType dataOut = new TDataType(logFileDepth * 40, (short) 4);
				TLink tLink = null;
				if (defaultFile)
				{
					// Default files are read from the server's "*" device through the LOGFILE
					// property, with no input.
					tLink = new TLink(
							"/" + selectedContext + "/" + selectedServer + "/*",
							"LOGFILE",
							dataOut,
							new TDataType(),
							(short) 1);
				}
				else if (selectedOs.toLowerCase().startsWith("java"))
				{
					// On Java servers the file name is used as the device name of the address.
					tLink = new TLink(
							"/" + selectedContext + "/" + selectedServer + "/" + selectedLogFile,
							"SRVLOGFILE",
							dataOut,
							new TDataType(),
							(short) 1);
				}
				else
				{
					// Other servers get the "*" device and receive the file name as the call's
					// input data.
					tLink = new TLink(
							"/" + selectedContext + "/" + selectedServer + "/*",
							"SRVLOGFILE",
							dataOut,
							new TDataType(selectedLogFile),
							(short) 1);
				}
				int handle = tLink.executeAndClose(2000);
				if (handle == 0)
				{
					// With a newline delimiter, toString joins the returned elements one per line
					// before the result is trimmed.
					dataOut.setArrayDelimiter("\n");
					final String text = dataOut.toString().trim();
					SwingUtilities.invokeLater(() -> setLogFileData(text));
				}
				else
				{
					SwingUtilities.invokeLater(() -> setLogFileData(null));
					final String errorMessage = tLink.getError(handle);
					SwingUtilities.invokeLater(
							() -> JOptionPane.showMessageDialog(null, "Failed querying file " 
									+ selectedContext + "/" + selectedServer + "/" + selectedLogFile + ". Reason: " + errorMessage));
				}
			}
			catch (RuntimeException e)
			{
				SwingUtilities.invokeLater(() -> setLogFileData(null));
				SwingUtilities.invokeLater(
						() -> JOptionPane.showMessageDialog(null, "Failed reading file " 
								+ selectedContext + "/" + selectedServer + "/" + selectedLogFile + ". Reason: " + e));
			}
		});
	}

	private void setLogFileData(String data)
	{
		// An identical text is not set again; null clears the area.
		if (Objects.equals(this.logFileData, data))
		{
			return;
		}
		this.logFileData = data;
		getLogFileArea().setText(logFileData);
	}
}
