/*
 * Provides a modeless Swing console for sending text commands to a server's line-based TCP port
 * and showing its replies. connect resolves the server's address through TSrvEntry, opens a socket
 * and starts a Receiver on one single-thread executor, which appends each incoming line to the
 * text area. Typed commands, the shortcut buttons and the debug-level radio buttons all queue
 * Sender tasks on a second single-thread executor, so writes reach the socket in the order they
 * were issued. The socket, its reader and writer, the two executors and the fShouldFire flag are
 * state shared by all of these paths. setVisible must run before connect or any send, because the
 * executors are only created there; dispose shuts them down and closes the socket.
 */
package de.pellerio.tine.apps.fecrc;

import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.tine.addrUtils.SrvAddr;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class AttachFEC extends JDialog
{

	private static final long serialVersionUID = 1L;
	/**
	 * Maximum number of entries kept in the command combo's history; it matches the "last 20"
	 * wording in the combo's tooltip.
	 */
	private static final int HISTORY_LENGTH = 20;
	/**
	 * Base TCP port; connect adds the server's port offset to it, so an offset of 3 gives port
	 * 10506.
	 */
	private static final int PORT = 10503;

	/**
	 * Replaces any existing connection with one to the named server in the given context, then
	 * starts a background reader for its replies. Failures to resolve or connect are passed to the
	 * engine's exception reporter, and in that case the dialog title is left unchanged.
	 */
	public void connect(String aContext, String aServer)
	{
		// Closing the old socket makes the old Receiver's blocked readLine throw SocketException
		// and end. Its single executor thread is then free to run the new Receiver queued below.
		if (fSocket != null)
			try
			{
				fSocket.close();
			}
			catch (IOException e)
			{
				engine.reportException(e);
			}
		// Output from the previous server is cleared, so the text area only ever shows one
		// connection's traffic.
		getRecievedArea().setText("");
		new TSrvEntry(aServer, aContext);
		// The address record supplies both the host IP and the port offset that the port
		// computation below uses.
		SrvAddr s = TSrvEntry.getSrvAddrFromENS(aServer, aContext);
		String host = s.ipAddr;
		int port = PORT + s.getPortOffset();
		try
		{
			fSocket = new Socket(host, port);
			fOutputWriter = new OutputStreamWriter(fSocket.getOutputStream());
			fInputReader = new InputStreamReader(fSocket.getInputStream());
			fBufferedReader = new BufferedReader(fInputReader);
			// The response executor has one thread, so this Receiver only starts once any earlier
			// Receiver has returned. That is why the old socket is closed first.
			fResponseMonitorExecutor.execute(new Receiver());
			// The title is set only after the socket and streams exist, so it names the server
			// that is actually connected.
			setTitle("Attach FEC for " + aContext + "/" + aServer);
		}
		catch (UnknownHostException e1)
		{
			engine.reportException(e1);
		}
		catch (IOException e1)
		{
			engine.reportException(e1);
		}

	}

	/**
	 * When false, the debug radio buttons change their selection without sending a command.
	 * setInitialDebugState clears it while it mirrors the server's level and restores it in a
	 * finally block.
	 */
	private boolean fShouldFire = true;

	/**
	 * Fixed command strings sent by the shortcut buttons and radio buttons; each button's tooltip
	 * quotes its string.
	 */
	private static final String HELP_COMMAND = "help";

	private static final String CLIENTS_COMMAND = "get clients";

	private static final String CONTRACTS_COMMAND = "get contracts";

	private static final String CONNECTIONS_COMMAND = "get connections";

	private static final String STATS_COMMAND = "get stats";

	private static final String MODULES_COMMAND = "get modules";

	private static final String TIME_COMMAND = "get time";

	private static final String VERSION_COMMAND = "get version";

	private static final String SETTINGS_COMMAND = "get settings";

	/**
	 * Sent only through sendCommandSilently by readDebugLevel, so it is never echoed or added to
	 * the history.
	 */
	private static final String DEBUG_GET_COMMAND = "get debug";

	private static final String DEBUG_OFF_COMMAND = "set debug = 0";

	private static final String DEBUG_ONE_COMMAND = "set debug = 1";

	private static final String DEBUG_TWO_COMMAND = "set debug = 2";

	private static final String DEBUG_THREE_COMMAND = "set debug = 3";

	private static final String DEBUG_FOUR_COMMAND = "set debug = 4";

	/**
	 * Current connection. It is replaced on each connect and closed by connect and dispose; the
	 * reader and writer fields below wrap its streams.
	 */
	private Socket fSocket;

	private OutputStreamWriter fOutputWriter;

	private InputStreamReader fInputReader;

	private BufferedReader fBufferedReader;

	/**
	 * Runs Receiver tasks one at a time. It is created in initExecutors and shut down in dispose.
	 */
	private ExecutorService fResponseMonitorExecutor;

	/**
	 * Runs Sender and silent-send tasks one at a time, so commands are written in submission order
	 * and never interleave on the socket.
	 */
	private ExecutorService fCommandTransmitterExecutor;

	private JComboBox<String> fCommandCombo;

	private JTextArea fRecievedArea;

	private JScrollPane fRecievedScroll;

	private JButton fSendButton;

	private JButton fHelpButton;

	private JButton fClientsButton;

	private JButton fContractsButton;

	private JButton fConnectionsButton;

	private JButton fStatsButton;

	private JButton fModulesButton;

	private JButton fTimeButton;

	private JButton fVersionButton;

	private JButton fSettingsButton;

	private JRadioButton fDebugOffRadio;

	private JRadioButton fDebugOneRadio;

	private JRadioButton fDebugTwoRadio;

	private JRadioButton fDebugThreeRadio;

	private JRadioButton fDebugFourRadio;

	/**
	 * Background loop that copies each line arriving from the server into the text area until the
	 * stream ends.
	 */
	private class Receiver implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				String input;
				// readLine returns null when the server closes the connection, and that ends the
				// task. A SocketException means the socket was closed locally by connect or
				// dispose, so it is dropped silently; any other IOException is reported.
				while ((input = fBufferedReader.readLine()) != null)
				{
					addToTextArea(input + "\n");
				}
			}
			catch (SocketException e)
			{
			}
			catch (IOException e)
			{
				engine.reportException(e);
			}
		}

	}

	/**
	 * Writes one command on the transmitter thread and echoes it to the text area first.
	 */
	private class Sender implements Runnable
	{

		private final String fCommand;

		public Sender(String aCommand)
		{
			fCommand = aCommand;
		}

		@Override
		public void run()
		{
			try
			{
				// The '$' prefix marks client-sent lines so they can be told apart from server
				// replies, as the text area's tooltip says.
				addToTextArea("$" + fCommand + "\n");
				fOutputWriter.write(fCommand);
				fOutputWriter.write(10); // new line char code.
				// Flushing makes the command leave immediately, since the server is expected to
				// act on one line at a time.
				fOutputWriter.flush();
			}
			catch (IOException e)
			{
				engine.reportException(e);
			}
		}
	}

	/**
	 * Thread factory shared by both executors that initExecutors creates.
	 */
	private TINEThreadFactory factory = new TINEThreadFactory("AttachFEC", true, true);

	private final FECEngine engine;

	/**
	 * Builds the whole UI up front. The executors and socket come later, from setVisible and
	 * connect.
	 */
	public AttachFEC(FECEngine engine)
	{
		this.engine = engine;
		initLayout();
		setModalityType(Dialog.ModalityType.MODELESS);
		// Closing the window calls the overridden dispose, which stops the executors and closes
		// the socket.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(Utilities.getImage("fecremotecontrol.png"));
		pack();
	}

	/**
	 * Stacks four rows in the content pane: command entry, shortcut buttons, debug radio buttons
	 * and the output area.
	 */
	private void initLayout()
	{
		JPanel commandPanel = new JPanel(new GridBagLayout());
		commandPanel.add(
				getCommandCombo(),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		commandPanel.add(getSendButton(),
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(getHelpButton(),
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		buttonPanel.add(getClientsButton(),
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		buttonPanel.add(getContractsButton(),
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		buttonPanel.add(getConnectionsButton(),
				new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		buttonPanel.add(getStatsButton(),
				new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		buttonPanel.add(getModulesButton(),
				new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		buttonPanel.add(getTimeButton(),
				new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		buttonPanel.add(getVersionButton(),
				new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		buttonPanel.add(getSettingsButton(),
				new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

		JPanel radioPanel = new JPanel(new GridBagLayout());
		// The group makes the radio buttons exclusive, so selecting one deselects the previous one
		// and fires a DESELECTED event for it. The listeners ignore that event.
		ButtonGroup fDebugButtonGroup = new ButtonGroup();
		fDebugButtonGroup.add(getDebugOffRadio());
		fDebugButtonGroup.add(getDebugOneRadio());
		fDebugButtonGroup.add(getDebugTwoRadio());
		fDebugButtonGroup.add(getDebugThreeRadio());
		fDebugButtonGroup.add(getDebugFourRadio());

		radioPanel.add(new JLabel("Debug Level:"),
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 2), 0, 0));
		radioPanel.add(getDebugOffRadio(),
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		radioPanel.add(getDebugOneRadio(),
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		radioPanel.add(getDebugTwoRadio(),
				new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		radioPanel.add(getDebugThreeRadio(),
				new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		radioPanel.add(getDebugFourRadio(),
				new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.add(commandPanel,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(buttonPanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(radioPanel,
				new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Only this row gets vertical weight, plus an internal height pad of 400, so extra height
		// on resize goes to the output area.
		contentPanel.add(
				getRecievedScroll(),
				new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 400));

		setContentPane(contentPanel);

	}

	/**
	 * Creates each executor only if it is missing or already shut down. Repeated setVisible calls
	 * therefore reuse live threads, while a dialog shown again after dispose gets new ones.
	 */
	private void initExecutors()
	{
		if (fResponseMonitorExecutor == null || fResponseMonitorExecutor.isShutdown())
			fResponseMonitorExecutor = Executors.newSingleThreadExecutor(factory);
		if (fCommandTransmitterExecutor == null || fCommandTransmitterExecutor.isShutdown())
			fCommandTransmitterExecutor = Executors.newSingleThreadExecutor(factory);
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// shutdownNow interrupts the worker threads, but a Receiver blocked in readLine only wakes
		// when the socket is closed below.
		fCommandTransmitterExecutor.shutdownNow();
		fResponseMonitorExecutor.shutdownNow();
		// The socket is null if connect was never called.
		if (fSocket != null)
		try
		{
			fSocket.close();
		}
		catch (IOException e)
		{
			engine.reportException(e);
		}
	}

	/**
	 * Executors are created when missing or shut down, so showing the dialog again after dispose
	 * gets fresh threads.
	 */
	@Override
	public void setVisible(boolean b)
	{
		initExecutors();
		super.setVisible(b);
	}

	/**
	 * Lazily creates the editable command combo. It doubles as the history list of recently sent
	 * commands, newest first.
	 */
	private JComboBox<String> getCommandCombo()
	{
		if (fCommandCombo == null)
		{
			fCommandCombo = new JComboBox<String>();
			fCommandCombo.setEditable(true);
			fCommandCombo.setToolTipText("Type in commands to be sent to the server. By clicking on the combo box button, last 20 unique sent commands are displayed.");
			// The key listener sits on the editor component because key events go to the text
			// field inside the combo, not to the combo itself.
			fCommandCombo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyReleased(KeyEvent e)
				{
					int key = e.getKeyCode();
					if (key == KeyEvent.VK_ENTER)
					{
						clickedSend();
						// Index 0 holds the most recently sent command. Selecting it and
						// highlighting its text lets the user resend it with Enter or type over
						// it.
						getCommandCombo().setSelectedIndex(0);
						getCommandCombo().getEditor().selectAll();
						getCommandCombo().requestFocus();
					}
				}
			});
		}
		return fCommandCombo;
	}

	/**
	 * Read-only output area. It is created during initLayout through getRecievedScroll, so
	 * addToTextArea can use the field directly afterwards.
	 */
	private JTextArea getRecievedArea()
	{
		if (fRecievedArea == null)
		{
			fRecievedArea = new JTextArea();
			fRecievedArea.setEditable(false);
			fRecievedArea
					.setToolTipText("This text area displays the communication with the server. Commands sent by the client are prefixed by the '$' character.");
		}
		return fRecievedArea;
	}

	private JScrollPane getRecievedScroll()
	{
		if (fRecievedScroll == null)
		{
			fRecievedScroll = new JScrollPane(getRecievedArea());
			fRecievedScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			fRecievedScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		}
		return fRecievedScroll;
	}

	/**
	 * Lazily creates the Send button, which behaves the same as pressing Enter in the combo
	 * editor.
	 */
	private JButton getSendButton()
	{
		if (fSendButton == null)
		{
			fSendButton = new JButton("Send");
			fSendButton.setToolTipText("Send the command currently typed into the combo box to the server.");
			fSendButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					clickedSend();
					getCommandCombo().setSelectedIndex(0);
					getCommandCombo().getEditor().selectAll();
					getCommandCombo().requestFocus();
				}
			});
		}
		return fSendButton;
	}

	/**
	 * Each shortcut button below sends its fixed command through sendCommand, which also records
	 * it in the history.
	 */
	private JButton getHelpButton()
	{
		if (fHelpButton == null)
		{
			fHelpButton = new JButton("Help");
			fHelpButton.setToolTipText("Send command \"" + HELP_COMMAND + "\" to the server.");
			fHelpButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					sendCommand(HELP_COMMAND);
				}
			});
		}
		return fHelpButton;
	}

	private JButton getClientsButton()
	{
		if (fClientsButton == null)
		{
			fClientsButton = new JButton("Clients");
			fClientsButton.setToolTipText("Send command \"" + CLIENTS_COMMAND + "\" to the server.");
			fClientsButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					sendCommand(CLIENTS_COMMAND);
				}
			});
		}
		return fClientsButton;
	}

	private JButton getContractsButton()
	{
		if (fContractsButton == null)
		{
			fContractsButton = new JButton("Contracts");
			fContractsButton.setToolTipText("Send command \"" + CONTRACTS_COMMAND + "\" to the server.");
			fContractsButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					sendCommand(CONTRACTS_COMMAND);
				}
			});
		}
		return fContractsButton;
	}

	private JButton getConnectionsButton()
	{
		if (fConnectionsButton == null)
		{
			fConnectionsButton = new JButton("Connections");
			fConnectionsButton.setToolTipText("Send command \"" + CONNECTIONS_COMMAND + "\" to the server");
			fConnectionsButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					sendCommand(CONNECTIONS_COMMAND);
				}
			});
		}
		return fConnectionsButton;
	}

	private JButton getStatsButton()
	{
		if (fStatsButton == null)
		{
			fStatsButton = new JButton("Stats");
			fStatsButton.setToolTipText("Send command \"" + STATS_COMMAND + "\" to the server.");
			fStatsButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					sendCommand(STATS_COMMAND);
				}
			});
		}
		return fStatsButton;
	}

	private JButton getModulesButton()
	{
		if (fModulesButton == null)
		{
			fModulesButton = new JButton("Modules");
			fModulesButton.setToolTipText("Send command \"" + MODULES_COMMAND + "\" to the server.");
			fModulesButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					sendCommand(MODULES_COMMAND);
				}
			});
		}
		return fModulesButton;
	}

	private JButton getTimeButton()
	{
		if (fTimeButton == null)
		{
			fTimeButton = new JButton("Time");
			fTimeButton.setToolTipText("Send command \"" + TIME_COMMAND + "\" to the server.");
			fTimeButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					sendCommand(TIME_COMMAND);
				}
			});
		}
		return fTimeButton;
	}

	private JButton getVersionButton()
	{
		if (fVersionButton == null)
		{
			fVersionButton = new JButton("Version");
			fVersionButton.setToolTipText("Send command \"" + VERSION_COMMAND + "\" to the server.");
			fVersionButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					sendCommand(VERSION_COMMAND);
				}
			});
		}
		return fVersionButton;
	}

	private JButton getSettingsButton()
	{
		if (fSettingsButton == null)
		{
			fSettingsButton = new JButton("Settings");
			fSettingsButton.setToolTipText("Send command \"" + SETTINGS_COMMAND + "\" to the server.");
			fSettingsButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					sendCommand(SETTINGS_COMMAND);
				}
			});
		}
		return fSettingsButton;
	}

	/**
	 * Each debug radio button sends its "set debug" command only when it becomes selected and
	 * fShouldFire is true. Calling setSelected(true) on a button that is already selected fires no
	 * event, so nothing is sent in that case.
	 */
	private JRadioButton getDebugOffRadio()
	{
		if (fDebugOffRadio == null)
		{
			fDebugOffRadio = new JRadioButton("Off");
			fDebugOffRadio.setToolTipText("Send command \"" + DEBUG_OFF_COMMAND + "\" to the server.");
			fDebugOffRadio.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// Checking for SELECTED skips the DESELECTED event the group fires for the
					// previously chosen button, so each change sends only one command.
					if (e.getStateChange() == ItemEvent.SELECTED && fShouldFire)
						sendCommand(DEBUG_OFF_COMMAND);
				}
			});
		}
		return fDebugOffRadio;
	}

	private JRadioButton getDebugOneRadio()
	{
		if (fDebugOneRadio == null)
		{
			fDebugOneRadio = new JRadioButton("1");
			fDebugOneRadio.setToolTipText("Send command \"" + DEBUG_ONE_COMMAND + "\" to the server.");
			fDebugOneRadio.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					if (e.getStateChange() == ItemEvent.SELECTED && fShouldFire)
						sendCommand(DEBUG_ONE_COMMAND);
				}
			});
		}
		return fDebugOneRadio;
	}

	private JRadioButton getDebugTwoRadio()
	{
		if (fDebugTwoRadio == null)
		{
			fDebugTwoRadio = new JRadioButton("2");
			fDebugTwoRadio.setToolTipText("Send command \"" + DEBUG_TWO_COMMAND + "\" to the server.");
			fDebugTwoRadio.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					if (e.getStateChange() == ItemEvent.SELECTED && fShouldFire)
						sendCommand(DEBUG_TWO_COMMAND);
				}
			});
		}
		return fDebugTwoRadio;
	}

	private JRadioButton getDebugThreeRadio()
	{
		if (fDebugThreeRadio == null)
		{
			fDebugThreeRadio = new JRadioButton("3");
			fDebugThreeRadio.setToolTipText("Send command \"" + DEBUG_THREE_COMMAND + "\" to the server.");
			fDebugThreeRadio.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					if (e.getStateChange() == ItemEvent.SELECTED && fShouldFire)
						sendCommand(DEBUG_THREE_COMMAND);
				}
			});
		}
		return fDebugThreeRadio;
	}

	private JRadioButton getDebugFourRadio()
	{
		if (fDebugFourRadio == null)
		{
			fDebugFourRadio = new JRadioButton("4");
			fDebugFourRadio.setToolTipText("Send command \"" + DEBUG_FOUR_COMMAND + "\" to the server.");
			fDebugFourRadio.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					if (e.getStateChange() == ItemEvent.SELECTED && fShouldFire)
						sendCommand(DEBUG_FOUR_COMMAND);
				}
			});
		}
		return fDebugFourRadio;
	}

	/**
	 * Sends the combo's current text, except that "set debug" lines are routed through the radio
	 * buttons so the displayed level stays in step with what was sent.
	 */
	private void clickedSend()
	{
		String s = (String) getCommandCombo().getSelectedItem();
		// Null or whitespace-only input is ignored; otherwise the trimmed text is used from here
		// on.
		if (s == null || (s = s.trim()).isEmpty())
			return;

		// Debug commands are not sent as typed. Selecting the matching radio button makes its
		// listener send the canonical form, such as "set debug = 2", and add that form to the
		// history.
		if (s.startsWith("set debug"))
		{
			// Example string issues:
			// "set debug=1" "set debug = 2" "set debug =3" "set debug= 0"
			// "set debug=" "set debug =" ect...
			String[] list = s.split("\\s+=\\s+|\\s+=?|=?\\s+|=");
			// The split leaves the level as the last token. For "set debug=3" it gives "set",
			// "debug", "3", and for "set debug = 2" it gives "set", "debug", "2". For "set debug="
			// the trailing empty token is dropped, so the last token is "debug".
			try
			{
				// A non-numeric last token, such as "debug" from "set debug=", throws here. The
				// catch below then returns without sending anything.
				int level = Integer.parseInt(list[list.length - 1]);
				switch (level)
				{
				case 0:
					getDebugOffRadio().setSelected(true);
					break;
				case 1:
					getDebugOneRadio().setSelected(true);
					break;
				case 2:
					getDebugTwoRadio().setSelected(true);
					break;
				case 3:
					getDebugThreeRadio().setSelected(true);
					break;
				case 4:
					getDebugFourRadio().setSelected(true);
					break;
				// Levels outside 0 to 4, for example 7, fall back to Off, so "set debug = 0" is
				// sent if Off was not already selected.
				default:
					getDebugOffRadio().setSelected(true);
					break;
				}
			}
			catch (NumberFormatException e)
			{
				return;
			}
		}
		else
			sendCommand(s);
	}

	/**
	 * Records the command in the history on the calling thread, which is the event thread for
	 * every caller shown here, and then queues the network write.
	 */
	private void sendCommand(String aCommand)
	{
		addToHistory(aCommand);
		// This needs the transmitter executor that setVisible creates. The write happens
		// asynchronously, so this call returns before the command is sent.
		fCommandTransmitterExecutor.execute(new Sender(aCommand));
	}

	/**
	 * Writes the text exactly as given, with no line end, no '$' echo and no history entry. It
	 * goes through the same transmitter thread, so it keeps its order relative to normal sends.
	 */
	private void sendCommandSilently(String aCommand)
	{
		fCommandTransmitterExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					fOutputWriter.write(aCommand);
					fOutputWriter.flush();
				}
				catch (IOException e)
				{
					engine.reportException(e);
				}
			}
		});
	}

	/**
	 * Keeps the history unique, newest first and at most HISTORY_LENGTH entries long.
	 */
	private void addToHistory(String aCommand)
	{
		// The new entry goes to the top first; any older copy has now moved down by one and is
		// removed by the loop.
		getCommandCombo().insertItemAt(aCommand, 0);
		// For example, resending the entry at index 5 moves its old copy to index 6, where it is
		// removed, so the count stays the same.
		for (int i = 1; i < getCommandCombo().getItemCount(); i++)
			if (((String) getCommandCombo().getItemAt(i)).equals(aCommand))
				getCommandCombo().removeItemAt(i);
		// Only one entry is added per call, so removing the single entry at index 20 is enough: 21
		// entries go back to 20 by dropping the oldest.
		if (getCommandCombo().getItemCount() > HISTORY_LENGTH)
			getCommandCombo().removeItemAt(HISTORY_LENGTH);
	}

	/**
	 * Appends text on the Swing event thread, whether it comes from the Receiver, a Sender or the
	 * event thread itself.
	 */
	private void addToTextArea(final String aText)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				fRecievedArea.append(aText);
				// Moving the caret to the end of the document makes the scroll pane follow the
				// newest output.
				fRecievedArea.setCaretPosition(fRecievedArea.getDocument().getLength());
			}
		};

		// Worker threads hand the update to invokeLater, so lines from one thread keep their
		// order; on the event thread the update runs at once.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/**
	 * Asks the server for its debug level and reads the answer straight from the shared reader. It
	 * returns the reply line's last character as a digit, so a line ending in "3" gives 3.
	 */
	private int readDebugLevel() throws IOException
	{
		// The request is queued on the transmitter thread, so the readLine below blocks until a
		// reply arrives or the stream ends.
		sendCommandSilently(DEBUG_GET_COMMAND);
		int result = 0;
		try
		{
			// A null line (end of stream) leaves the result at 0. An empty line or a non-digit
			// final character throws a RuntimeException, which also leaves 0.
			String temp = fBufferedReader.readLine();
			if (temp != null)
				result = Integer.parseInt(Character.valueOf(temp.charAt(temp.length() - 1)).toString());
			// The line after the level is read and discarded so it does not appear later as
			// output.
			fBufferedReader.readLine();
		}
		catch (RuntimeException e)
		{
			// Do nothing.
		}
		return result;
	}

	/**
	 * Sets the radio buttons to the server's current debug level without sending any command back,
	 * and maps unknown levels to Off.
	 */
	private void setInitialDebugState()
	{
		try
		{
			int debugLevel = readDebugLevel();
			// Listeners are muted only after the read, so the selection below changes the display
			// without triggering a "set debug" send.
			fShouldFire = false;
			switch (debugLevel)
			{
			case 0:
				getDebugOffRadio().setSelected(true);
				break;
			case 1:
				getDebugOneRadio().setSelected(true);
				break;
			case 2:
				getDebugTwoRadio().setSelected(true);
				break;
			case 3:
				getDebugThreeRadio().setSelected(true);
				break;
			case 4:
				getDebugFourRadio().setSelected(true);
				break;
			default:
				getDebugOffRadio().setSelected(true);
				break;
			}
		}
		catch (IOException f)
		{
			engine.reportException(f);
		}
		finally
		{
			// This runs even if reading or selecting fails, so later user clicks on the radio
			// buttons send commands again.
			fShouldFire = true;
		}
	}

}
