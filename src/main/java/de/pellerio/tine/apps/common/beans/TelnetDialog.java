package de.pellerio.tine.apps.common.beans;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A plain telnet terminal to the console of a front end (VxWorks, VMS): the host's output is
 * shown, each line typed is sent. Option requests of the host are refused, so the session stays a
 * plain line-mode terminal.
 */
public class TelnetDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Telnet command bytes (RFC 854). */
	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;

	private static final int TELNET_PORT = 23;

	private final JTextArea output = new JTextArea();
	private final JTextField input = new JTextField();
	private volatile Socket socket;

	public TelnetDialog() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		output.setEditable(false);
		output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JScrollPane scroll = new JScrollPane(output);
		scroll.setPreferredSize(new Dimension(640, 400));
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(input, BorderLayout.SOUTH);
		input.addActionListener(e -> send(input.getText() + "\r\n"));
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				close();
			}
		});
		pack();
	}

	/**
	 * Opens the dialog and connects to the telnet port of the host.
	 */
	public void showDialog(final String host) {
		setTitle("Telnet " + host);
		final Socket s = new Socket();
		socket = s;
		setVisible(true);
		Thread reader = new Thread(() -> {
			try {
				s.connect(new InetSocketAddress(host, TELNET_PORT), 5000);
				append("Connected to " + host + ".\n");
				read(s.getInputStream(), s.getOutputStream());
				append("\nConnection closed by " + host + ".\n");
			} catch (IOException e) {
				append("\nConnection to " + host + " failed: " + e.getMessage() + "\n");
			}
		}, "Telnet " + host);
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Shows the text the host sends and answers its option requests with a refusal.
	 */
	private void read(InputStream in, OutputStream out) throws IOException {
		StringBuilder text = new StringBuilder();
		int b;
		while ((b = in.read()) >= 0) {
			if (b == IAC) {
				int cmd = in.read();
				if (cmd == DO || cmd == WILL) {
					int option = in.read();
					synchronized (out) {
						out.write(new byte[] { (byte) IAC, (byte) (cmd == DO ? WONT : DONT), (byte) option });
						out.flush();
					}
				} else if (cmd == DONT || cmd == WONT) {
					in.read();
				} else if (cmd == SB) {
					// Skips a subnegotiation up to IAC SE.
					int prev = 0;
					while ((b = in.read()) >= 0 && !(prev == IAC && b == SE)) {
						prev = b;
					}
				} else if (cmd == IAC) {
					text.append((char) IAC);
				}
			} else if (b != '\r' && b != 0) {
				text.append((char) b);
			}
			if (in.available() == 0 && text.length() > 0) {
				append(text.toString());
				text.setLength(0);
			}
		}
	}

	private void send(String line) {
		input.setText("");
		Socket s = socket;
		if (s == null || s.isClosed()) {
			return;
		}
		try {
			OutputStream out = s.getOutputStream();
			synchronized (out) {
				out.write(line.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
		} catch (IOException e) {
			append("\nSending failed: " + e.getMessage() + "\n");
		}
	}

	private void append(final String text) {
		SwingUtilities.invokeLater(() -> {
			output.append(text);
			output.setCaretPosition(output.getDocument().getLength());
		});
	}

	private void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
