package de.pellerio.tine.console;

import de.pellerio.tine.server.logger.MsgLog;

import java.awt.BorderLayout;
import java.awt.Font;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * The library's console window: it shows the messages of the message log (MsgLog) as they come.
 * There is one per process; it appears when made visible.
 */
public class TConsole extends JFrame {

	private static final long serialVersionUID = 1L;

	private static TConsole instance;

	private final JTextArea text = new JTextArea(25, 100);
	private long lastTime;

	private TConsole() {
		super("TINE Console");
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		pack();
		new Timer(500, e -> showNewMessages()).start();
	}

	public static synchronized TConsole getInstance() {
		if (instance == null) {
			instance = new TConsole();
		}
		return instance;
	}

	private void showNewMessages() {
		for (MsgLog.MsgEntry m : MsgLog.getMessages(lastTime)) {
			text.append(m.toString() + "\n");
			lastTime = Math.max(lastTime, m.getTime());
		}
	}
}
