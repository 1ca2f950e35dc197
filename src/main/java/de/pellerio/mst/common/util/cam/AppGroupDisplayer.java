/*
 * Shows one AppGroup as a host list beside the rows of the host selected in that list. updateHosts
 * rebuilds the list from localhost, the daemons of the group's applications and the hosts added
 * explicitly. showRows then shows each displayer whose daemon equals the selection, ignoring case.
 * Applications enter through addInfo, either from a drop or from callers, and their rows are
 * created on the Swing thread. Start and stop run on the executor, off the Swing thread, and
 * display brings the rows back in line with the group after removals.
 */
package de.pellerio.mst.common.util.cam;

import de.pellerio.mst.common.util.applicationRepository.ConsoleApplicationInfo;
import de.pellerio.mst.common.util.applicationRepository.RepositoryTreeDragGestureListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The tab of one application group: the hosts (daemons) in a column on the left, the applications
 * of the selected host on the right. Applications dragged from the repository tree are dropped
 * onto a host or the application area.
 */
public class AppGroupDisplayer extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * localhost always heads the host list and stands for the selection while none is made.
	 */
	static final String LOCALHOST = "localhost";

	private final AppGroup group;
	private final ExecutorService executor;

	private final DefaultListModel<String> hostsModel = new DefaultListModel<String>();
	private final JList<String> hostsList = new JList<String>(hostsModel);
	private final JPanel rowsPanel = new JPanel();
	/**
	 * Holds rows of every host and is guarded by this; showRows picks the ones to show.
	 */
	private final List<MscAppInfoDisplayer> displayers = new ArrayList<MscAppInfoDisplayer>();
	/** Hosts added with addApplicationContainer, kept even while they have no application. */
	private final Set<String> addedHosts = new LinkedHashSet<String>();

	public AppGroupDisplayer(AppGroup group, ExecutorService executor) {
		super(new BorderLayout());
		this.group = group;
		this.executor = executor;

		hostsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		hostsList.addListSelectionListener(e -> {
			// Skipping adjusting events rebuilds the rows once for each selection change, not
			// repeatedly while the mouse moves over entries.
			if (!e.getValueIsAdjusting()) {
				showRows();
			}
		});
		JScrollPane hostsPane = new JScrollPane(hostsList);
		hostsPane.setBorder(BorderFactory.createTitledBorder("Hosts"));
		hostsPane.setPreferredSize(new Dimension(140, 100));
		add(hostsPane, BorderLayout.WEST);

		rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));
		JPanel rowsHolder = new JPanel(new BorderLayout());
		rowsHolder.add(rowsPanel, BorderLayout.NORTH);
		add(new JScrollPane(rowsHolder), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton startHost = new JButton("Start host", new ImageIcon(getClass().getResource("/resources/Play16.gif")));
		startHost.setToolTipText("Start the applications of the selected host");
		// The host is read when the button is clicked, and group.start or group.stop then runs
		// with it on the executor.
		startHost.addActionListener(e -> forSelectedHost(group::start));
		JButton stopHost = new JButton("Stop host", new ImageIcon(getClass().getResource("/resources/Stop16.gif")));
		stopHost.setToolTipText("Stop the applications of the selected host");
		stopHost.addActionListener(e -> forSelectedHost(group::stop));
		buttons.add(startHost);
		buttons.add(stopHost);
		add(buttons, BorderLayout.SOUTH);

		DropTargetAdapter dropListener = new DropTargetAdapter() {
			@Override
			public void drop(DropTargetDropEvent dtde) {
				dropApplication(dtde);
			}
		};
		// All three targets share one listener, so a drop on the list, on the rows or on the space
		// below them adds the application. rowsHolder covers that space because rowsPanel sits in
		// NORTH and is only as tall as its rows.
		new DropTarget(hostsList, DnDConstants.ACTION_COPY_OR_MOVE, dropListener, true);
		new DropTarget(rowsPanel, DnDConstants.ACTION_COPY_OR_MOVE, dropListener, true);
		new DropTarget(rowsHolder, DnDConstants.ACTION_COPY_OR_MOVE, dropListener, true);

		// Filling the list here makes localhost listed and selected from the start.
		updateHosts();
	}

	public String getTitle() {
		return group.getName();
	}

	/**
	 * The selected host; localhost while none is selected.
	 */
	public String getSelectedDaemon() {
		String host = hostsList.getSelectedValue();
		return host == null ? LOCALHOST : host;
	}

	public Collection<String> getAvailableHosts() {
		List<String> hosts = new ArrayList<String>();
		// This shares the lock with updateHosts, so the copy is never taken halfway through a
		// clear and refill.
		synchronized (this) {
			for (int i = 0; i < hostsModel.size(); i++) {
				hosts.add(hostsModel.get(i));
			}
		}
		return hosts;
	}

	/**
	 * Adds a host column and starts watching the host's console daemon.
	 */
	public void addApplicationContainer(String daemon) {
		if (daemon == null || daemon.isEmpty()) {
			return;
		}
		synchronized (this) {
			addedHosts.add(daemon);
		}
		// Monitoring starts at once. Selecting the host on the Swing thread shows its rows, which
		// may be none yet.
		DaemonMonitor.getInstance().startMonitoring(daemon);
		SwingUtilities.invokeLater(() -> {
			updateHosts();
			hostsList.setSelectedValue(daemon, true);
		});
	}

	/**
	 * Adds a row. An application without host gets the host named by constraint, or the selected
	 * one.
	 */
	public void addDisplayer(MscAppInfoDisplayer displayer, Object constraint) {
		McsAppInfo info = displayer.getInfo();
		if (info.getDaemon().isEmpty()) {
			// For example, a null constraint with nothing selected gives "localhost".
			info.setDaemon(constraint instanceof String ? (String) constraint : getSelectedDaemon());
		}
		displayer.attach(group, executor);
		synchronized (this) {
			displayers.add(displayer);
		}
		// updateHosts lists the row's host; showRows then shows the row if that host is selected.
		updateHosts();
		showRows();
	}

	/**
	 * @return the application of this group with the same path on the same host, or null.
	 */
	public McsAppInfo getInfo(McsAppInfo info) {
		for (int i = 0; i < group.size(); i++) {
			McsAppInfo a = group.get(i);
			// The path must match exactly while the host ignores case, so "/a/App" on "HOST1"
			// matches the same path on "host1".
			if (a.getPath().equals(info.getPath()) && a.getDaemon().equalsIgnoreCase(info.getDaemon())) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Adds the application to the group unless it is there already.
	 * 
	 * @param launch start it once added.
	 * @return the application as the group holds it.
	 */
	public McsAppInfo addInfo(McsAppInfo info, Object constraint, boolean launch) {
		McsAppInfo known = getInfo(info);
		// For a duplicate, the held object is returned; no row is added and nothing is launched.
		if (known != null) {
			return known;
		}
		group.add(info);
		MscAppInfoDisplayer d = new MscAppInfoDisplayer(info);
		// The group gains the application at once on the calling thread, while the row follows
		// later on the Swing thread.
		SwingUtilities.invokeLater(() -> addDisplayer(d, constraint));
		if (launch) {
			// The start runs on the executor and may begin before the row appears.
			executor.execute(() -> group.start(info));
		}
		return info;
	}

	/**
	 * Shows the group again, after applications or hosts were removed from it.
	 */
	public void display() {
		synchronized (this) {
			List<MscAppInfoDisplayer> kept = new ArrayList<MscAppInfoDisplayer>();
			for (MscAppInfoDisplayer d : displayers) {
				// Matching is by identity: a row stays only if its own info object is still in the
				// group.
				if (contains(d.getInfo())) {
					kept.add(d);
				} else {
					d.detach();
				}
			}
			displayers.clear();
			displayers.addAll(kept);
			for (int i = 0; i < group.size(); i++) {
				boolean shown = false;
				for (MscAppInfoDisplayer d : kept) {
					shown |= d.getInfo() == group.get(i);
				}
				// Group applications without a row, such as ones added to the group directly, get
				// a new attached row here.
				if (!shown) {
					MscAppInfoDisplayer d = new MscAppInfoDisplayer(group.get(i));
					d.attach(group, executor);
					displayers.add(d);
				}
			}
			// A host emptied by the removal is dropped, unless the host list has another selection.
			String selected = hostsList.getSelectedValue();
			if (selected != null && !hasApplications(selected)) {
				addedHosts.remove(selected);
			}
		}
		updateHosts();
		showRows();
	}

	private boolean contains(McsAppInfo info) {
		for (int i = 0; i < group.size(); i++) {
			if (group.get(i) == info) {
				return true;
			}
		}
		return false;
	}

	private boolean hasApplications(String host) {
		for (int i = 0; i < group.size(); i++) {
			if (host.equalsIgnoreCase(group.get(i).getDaemon())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * localhost, the hosts of the applications and the added hosts, in that order.
	 */
	private synchronized void updateHosts() {
		// The LinkedHashSet keeps first-seen order and drops exact duplicates; names that differ
		// only in case stay separate entries.
		Set<String> hosts = new LinkedHashSet<String>();
		hosts.add(LOCALHOST);
		for (int i = 0; i < group.size(); i++) {
			String d = group.get(i).getDaemon();
			if (!d.isEmpty()) {
				hosts.add(d);
			}
		}
		hosts.addAll(addedHosts);
		// The selection is saved first because clearing the model clears it. It is restored if the
		// host is still listed, otherwise localhost is selected, and that selection fires the
		// listener that calls showRows.
		String selected = hostsList.getSelectedValue();
		hostsModel.clear();
		for (String h : hosts) {
			hostsModel.addElement(h);
		}
		hostsList.setSelectedValue(selected != null && hosts.contains(selected) ? selected : LOCALHOST, true);
	}

	private synchronized void showRows() {
		String host = getSelectedDaemon();
		// The rows are rebuilt on every call; revalidate and repaint are needed after removeAll
		// and add so the layout and the screen change.
		rowsPanel.removeAll();
		for (MscAppInfoDisplayer d : displayers) {
			if (host.equalsIgnoreCase(d.getInfo().getDaemon())) {
				rowsPanel.add(d);
			}
		}
		rowsPanel.revalidate();
		rowsPanel.repaint();
	}

	private void forSelectedHost(java.util.function.Consumer<String> action) {
		// The host is taken now on the calling thread; the action runs later with that value.
		String host = getSelectedDaemon();
		executor.execute(() -> action.accept(host));
	}

	private void dropApplication(DropTargetDropEvent dtde) {
		// Drops without the application flavor, such as files or text, are refused before any data
		// is read.
		if (!dtde.isDataFlavorSupported(RepositoryTreeDragGestureListener.APPLICATION_FLAVOR)) {
			dtde.rejectDrop();
			return;
		}
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			ConsoleApplicationInfo cai = (ConsoleApplicationInfo) dtde.getTransferable()
					.getTransferData(RepositoryTreeDragGestureListener.APPLICATION_FLAVOR);
			String host = getSelectedDaemon();
			if (dtde.getDropTargetContext().getComponent() == hostsList) {
				Point p = dtde.getLocation();
				// locationToIndex gives the nearest entry and returns -1 only for an empty list,
				// in which case the selected host is kept.
				int index = hostsList.locationToIndex(p);
				if (index >= 0) {
					host = hostsModel.get(index);
				}
			}
			McsAppInfo info = new McsConsoleAppInfo(cai);
			// The host is set before addInfo so the duplicate check compares against the target
			// host. Passing launch as false adds the application without starting it.
			info.setDaemon(host);
			addInfo(info, host, false);
			// Selecting the target host makes the new row visible once addDisplayer runs.
			hostsList.setSelectedValue(host, true);
			dtde.dropComplete(true);
		} catch (Exception e) {
			// Any failure while reading or adding ends the drop as unsuccessful.
			System.out.println("--ERROR: drop failed: " + e);
			dtde.dropComplete(false);
		}
	}
}
