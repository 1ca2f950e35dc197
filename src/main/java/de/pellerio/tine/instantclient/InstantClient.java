/*
 * A Swing window for choosing a context, server, device and property, and for reading or writing
 * that property through an Engine. Every name lookup and property call runs on its own thread, and
 * the results come back to the Swing thread through invokeLater. Changing a chooser pushes all
 * four shown names into the engine and starts a refresh. The refresh fetches the lists again and
 * refills the choosers under a guard, so the refill itself starts no further refresh.
 */
package de.pellerio.tine.instantclient;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.HashMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A small client for any property: pick context, server, device and property, see the
 * property's description, read it or write a value. Parameters are "key=value" texts:
 * context, server, device, property preselect names; compactMode=true leaves out the
 * context and server choosers (a host panel selects them through getEngine().reloadNames).
 */
public class InstantClient extends JFrame {

	private static final long serialVersionUID = 1L;

	private final JComboBox<String> contexts = new JComboBox<String>();
	private final JComboBox<String> servers = new JComboBox<String>();
	private final JComboBox<String> devices = new JComboBox<String>();
	private final JComboBox<String> properties = new JComboBox<String>();
	private final JTextField input = new JTextField(20);
	private final JTextArea output = new JTextArea(12, 60);
	/**
	 * The engine calls this listener from reloadNames, possibly on a background thread, so the
	 * refresh is posted to the Swing thread.
	 */
	private final Engine engine = new Engine(e -> SwingUtilities.invokeLater(this::refresh));
	/**
	 * True while refresh refills the choosers, whose setModel and setSelectedItem calls fire
	 * action events that selectionChanged must ignore.
	 */
	private boolean updating;
	/**
	 * Counts the refreshes started, so a finished fetch can tell whether a later refresh has begun
	 * since.
	 */
	private int refreshes;

	public InstantClient(String[] params) {
		super("Instant Client");
		HashMap<String, String> p = new HashMap<String, String>();
		for (String s : params) {
			int i = s.indexOf('=');
			// Texts without '=' or with '=' first are dropped; key and value are trimmed, so "
			// server = A " maps "server" to "A".
			if (i > 0) {
				p.put(s.substring(0, i).trim(), s.substring(i + 1).trim());
			}
		}
		// parseBoolean gives false for a missing key, so the full layout with all four choosers is
		// the default.
		boolean compact = Boolean.parseBoolean(p.get("compactMode"));
		JPanel names = new JPanel(new GridLayout(0, 2));
		if (!compact) {
			names.add(new JLabel("Context"));
			names.add(contexts);
			names.add(new JLabel("Server"));
			names.add(servers);
		}
		names.add(new JLabel("Device"));
		names.add(devices);
		names.add(new JLabel("Property"));
		names.add(properties);
		for (JComboBox<String> c : java.util.Arrays.asList(contexts, servers, devices, properties)) {
			c.addActionListener(e -> selectionChanged());
		}
		JButton read = new JButton("Read");
		read.addActionListener(e -> run(false));
		JButton write = new JButton("Write");
		write.addActionListener(e -> run(true));
		JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
		actions.add(read);
		actions.add(new JLabel("Input"));
		actions.add(input);
		actions.add(write);
		output.setEditable(false);
		JPanel north = new JPanel(new BorderLayout());
		north.add(names, BorderLayout.CENTER);
		north.add(actions, BorderLayout.SOUTH);
		getContentPane().add(north, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(output), BorderLayout.CENTER);
		pack();
		// The first lookup runs off the Swing thread; reloadNames then triggers the first refresh.
		new Thread(() -> engine.reloadNames(p, false), "InstantClient").start();
	}

	public Engine getEngine() {
		return engine;
	}

	/** Fills the choosers from the engine's selection (lists are fetched off the Swing thread). */
	private void refresh() {
		int generation = ++refreshes;
		new Thread(() -> {
			// The engine returns an empty server list without a context, and empty device and
			// property lists without a server.
			String[][] lists = { engine.contexts(), engine.servers(), engine.devices(), engine.properties() };
			String description = engine.getProperty().isEmpty() ? "" : engine.describe();
			SwingUtilities.invokeLater(() -> {
				// Two quick changes start two fetches; only the fetch of the latest one fills the
				// choosers, whichever finishes last.
				if (generation != refreshes) {
					return;
				}
				updating = true;
				fill(contexts, lists[0], engine.getContext());
				fill(servers, lists[1], engine.getServer());
				fill(devices, lists[2], engine.getDevice());
				fill(properties, lists[3], engine.getProperty());
				updating = false;
				// a name the lists lack leaves their first entry shown: the engine follows what is shown
				engine.select((String) contexts.getSelectedItem(), (String) servers.getSelectedItem(),
						(String) devices.getSelectedItem(), (String) properties.getSelectedItem());
				output.setText(description);
			});
		}, "InstantClient").start();
	}

	private static void fill(JComboBox<String> box, String[] items, String selected) {
		box.setModel(new DefaultComboBoxModel<String>(items));
		box.setSelectedItem(selected);
	}

	private void selectionChanged() {
		// Events caused by fill are skipped; otherwise every refill would start another refresh
		// without end.
		if (updating) {
			return;
		}
		engine.select((String) contexts.getSelectedItem(), (String) servers.getSelectedItem(),
				(String) devices.getSelectedItem(), (String) properties.getSelectedItem());
		refresh();
	}

	private void run(boolean write) {
		// The input text is taken here, on the Swing thread, before the worker starts.
		String in = input.getText();
		new Thread(() -> {
			String r = engine.execute(write, in);
			// Each result goes on a new line, so earlier reads and writes stay visible.
			SwingUtilities.invokeLater(() -> output.append("\n" + r));
		}, "InstantClient").start();
	}
}
