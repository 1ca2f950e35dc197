/*
 * Connects a Swing GUI to a TINE server that supervises processes and mirrors that server's state
 * into listener-visible properties. setSelectedServer and reselect call closeServer and then
 * openServer. openServer runs on a single worker thread: it checks the device list, splits it into
 * groups, and attaches periodic links for per-process arrays, per-group values and machine-wide
 * CPU, memory and network values. The TLink callback writes incoming data into shared arrays at
 * each group's offset, mostly on the Swing event thread, and announces changes through
 * firePropertyChange. Commands (start, stop, restart, suspend, reload, reboot, info writes) and
 * the context and server list queries are queued on the same worker, so they run one at a time in
 * submission order.
 */
package de.pellerio.tine.apps.fecrc.wdog;

import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.bitfieldUtils.TBitfield;
import de.pellerio.tine.bitfieldUtils.TBitfieldRegistry;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.TCompoundDataObject;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ProcessController extends PropertyChangeSupportAdapter implements TLinkCallback {

	/**
	 * When true, the network getters drop every interface whose name matches ISATAP_PATTERN, and
	 * drop the load entries at the same indices so names and values stay aligned.
	 */
	static final boolean FILTER_ISATAP_INTERFACE = true; 
	/**
	 * matches() is applied, so the whole name must fit: "isatap.x" is filtered, while "eth0" and
	 * "my-isatap.x" are kept.
	 */
	static final Pattern ISATAP_PATTERN = Pattern.compile("isatap\\..*");
	/**
	 * Divisor that turns byte counts from long links into megabytes, e.g. 2097152 bytes become
	 * 2.0.
	 */
	private static final double MEGABYTE = 1024D * 1024D;

	/**
	 * Server property names used as TLink properties; checkIfWatchdog and isWatchdog require
	 * CPUTotal, AvailableMemory, Reboot, RemainingSuspendedTime and Suspend on the first device.
	 */
	private static final String P_NETWORK_LOAD = "NetworkLoad";
	private static final String P_NETWORK_RELATIVE = "NetworkLoadRelative";
	private static final String P_NETWORK_NAMES = "NetworkInterfaceNames";
	private static final String P_NETWORK_FRIENDLY_NAMES = "NetworkInterfaceFriendlyNames";
	private static final String P_CPU = "CPUTotal";
	private static final String P_MEMORY = "AvailableMemory";
	private static final String P_WCPU = "CPU";
	private static final String P_WMEMORY = "Memory";
	private static final String P_SUSPENDED = "Suspend";
	private static final String P_REBOOT = "Reboot";
	private static final String P_RELOAD = "Reload";
	private static final String P_REMAINING_SUSPENDED_TIME = "RemainingSuspendedTime";
	private static final String P_START = "Start";
	private static final String P_STOP = "Stop";
	private static final String P_RESTART = "Restart";
	private static final String P_START_TINE = "StartTineMonitor";
	private static final String P_STOP_TINE = "StopTineMonitor";
	private static final String P_INFO = "Info";

	/**
	 * The order is binding: index i names the property whose per-group links sit in
	 * processLinks[i] and pLinks[i], and the callback branch for index i writes its field (0 to
	 * cpu, 1 to memory, through 11 to nStarts and 12 to nStops). The 13 entries match the sizes of
	 * processLinks and pLinks.
	 */
	private static final String[] PROCESS_PROPERTIES = {"CPU", "Memory", "NCPUViolations", "NMemoryViolations",
		"NotRunningSince", "LastRetry", "CurrentRetry", "Status", "LastTineResponse", "LastTineRetry", "TineStatus", 
		"NStartedByWD", "NStoppedByWD"};
	/**
	 * Built once per controller from the first group's first process device, one entry per
	 * PROCESS_PROPERTIES index; an entry stays null when its query returns nothing.
	 */
	private String[] propertyDescriptions;

	/**
	 * Per-process arrays indexed by the global process number. setUpProcesses reallocates them to
	 * the total count and hands the same references to every Process constructor. Group g writes
	 * only the slice that starts at offsets.get(g) and holds lengths.get(g) entries.
	 */
	private int[] cpu = new int[0];
	private double[] memory = new double[0];
	private int[] nStops = new int[0];
	private int[] nStarts = new int[0];
	private int[] nCpuViolations = new int[0];
	private int[] nMemoryViolations = new int[0];
	private long[] notRunningSince = new long[0];
	private long[] lastStartRetry = new long[0];
	private int[] currentRetry = new int[0];
	private TBitfield[] status = new TBitfield[0];
	private long[] lastTineResponse = new long[0];
	private long[] lastTineRetry = new long[0];
	private int[] tineStatus = new int[0];
	private ProcessInfo[] processInfo = new ProcessInfo[0];
	/**
	 * One entry per group, in group order. For groups of 3 and 2 processes, offsets is [0, 3] and
	 * lengths is [3, 2], so the second group's CPU values land in cpu[3] and cpu[4].
	 */
	private List<Integer> offsets = new ArrayList<>();
	private List<Integer> lengths = new ArrayList<>();

	/**
	 * Sized in openServer from the size of the NetworkInterfaceNames property; index i of both
	 * load arrays refers to the interface at networkNames[i].
	 */
	private float[] networkLoad = new float[0];
	private float[] networkLoadRelative = new float[0];
	private String[] networkNames = new String[0];
	private String[] networkFriendlyNames = new String[0];
	/**
	 * Lazily built filtered views, null until the first getter call after the names arrive.
	 * closeServer resets them so the next server's names get filtered afresh.
	 */
	private String[] filteredNetworkNames = null;
	private String[] filteredNetworkFriendlyNames = null;

	/**
	 * One list per PROCESS_PROPERTIES entry; the list at index i holds one link per group, in
	 * group order, so indexOf(link) yields the group number. The initializer fills every slot so
	 * no list is ever null.
	 */
	private List<TLink>[] processLinks = new List[13];
	{
		for (int i = 0; i < processLinks.length; i++)
		{
			processLinks[i] = new ArrayList<>();
		}
	}
	/**
	 * Machine-wide links attached only to the first group's server device; closeServer closes and
	 * nulls the load links, cpuLink and memoryLink.
	 */
	private TLink networkLoadLink;
	private TLink networkLoadRelativeLink;
	private TLink networkNamesLink;
	private TLink networkFriendlyNamesLink;
	private TLink cpuLink;
	private TLink memoryLink;
	/**
	 * Per-group links; index g matches singleServers, fullName and the per-group value lists, and
	 * the callback relies on that match.
	 */
	private List<TLink> wCpuLink = new ArrayList<>();
	private List<TLink> wMemoryLink = new ArrayList<>();
	private List<TLink> suspendedTimeLink = new ArrayList<>();
	private List<TLink> suspendedLink = new ArrayList<>();
	/**
	 * Write links for Suspend, created lazily by setSuspended with one link per fullName entry and
	 * emptied by closeServer.
	 */
	private List<TLink> suspendedLinkWrite = new ArrayList<>();
	private TLink rebootLink;
	private List<TLink> reloadLink = new ArrayList<>();
	private List<TLink> infoLink = new ArrayList<>();

	/**
	 * Command links for the selected process, one per group, built lazily on first use. Their
	 * device names embed the process name, so closeProcessCommands empties them whenever the
	 * selection changes.
	 */
	private List<TLink> startLink = new ArrayList<>();
	private List<TLink> stopLink = new ArrayList<>();
	private List<TLink> restartLink = new ArrayList<>();

	private List<TLink> startMonitorLink = new ArrayList<>();
	private List<TLink> stopMonitorLink = new ArrayList<>();

	/**
	 * A single worker thread takes tasks from an unbounded queue, so server setup and commands
	 * never overlap and run in submission order. The rejection handler runs a rejected task on the
	 * caller's thread. afterExecute prints the stack trace and shows a dialog for any exception
	 * that escapes a task.
	 */
	private final ExecutorService executor;
	private final ScheduledExecutorService scheduler;
	private final Component application;
	{
		// single worker thread; rejected tasks run in the calling thread
		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), 
				new TINEThreadFactory("Watchdog GUI", false, true),
				(r, e) -> r.run())
		{
			// t is the throwable that ended the task, or null after normal completion, so the
			// dialog appears only for failed tasks.
			@Override
			protected void afterExecute(Runnable r, Throwable t) 
			{
				if (t != null)
				{
					t.printStackTrace();
					JOptionPane.showMessageDialog(
							ProcessController.this.application, 
							"There was an error during execution of one of the commands.\n"
									+ t.getClass().getSimpleName() + ": " + t.getMessage(), 
							"Unexpected error", 
							JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		// Used only by restart, to queue a delayed start of the restarted process.
		scheduler = Executors.newScheduledThreadPool(1);
	}

	/**
	 * Package-level access lets other classes queue work behind the controller's own tasks on the
	 * same single thread.
	 */
	ExecutorService getExecutor()
	{
		return executor;
	}

	/**
	 * Current process list; selectedProcess indexes into it, and -1 means nothing is selected.
	 */
	private Process[] processes;
	private int selectedProcess = -1;

	/**
	 * singleServers holds the first device name of each group. That name serves as the server and
	 * device part of the group's paths, e.g. "/ctx/WD_A/WD_A".
	 */
	private String context, server;
	private List<String> singleServers = new ArrayList<>();

	/**
	 * Name to select automatically once a process list with that name has been built.
	 */
	private String preselectedProcess;
	/**
	 * Per-group values that the getters combine: wCpu and wMemory are summed, suspendedTime takes
	 * the maximum, and suspended is true if any group is suspended.
	 */
	private List<Boolean> suspended = new ArrayList<>();
	private List<Integer> wCpu = new ArrayList<>();
	private List<Double> wMemory = new ArrayList<>();
	private List<Integer> suspendedTime = new ArrayList<>();
	private int cpuTotal;
	private double memoryFree;
	private boolean isWatchdog;
	private boolean watchdogHasProblems = false;
	/**
	 * Last status seen on a suspended-time link, limited to 0 or 145; the callback compares
	 * against it to decide when to reopen the server.
	 */
	private int lastSuspendedStatus = 0;
	/**
	 * Filled from APPVERSION in openServer and parsed by canHandleAutoRestartProperly; an empty
	 * string makes that check fail.
	 */
	private String version = "";
	private WatchdogMasterChannel cpuChannel, memoryChannel, networkRelativeChannel;

	/**
	 * True from construction until openServer and again from closeServer on; while true, callback
	 * drops every update.
	 */
	private boolean closed = true;

	/**
	 * Device path "/context/ser/ser" per group, in group order; used for the per-group links and
	 * the suspend writes.
	 */
	private List<String> fullName = new ArrayList<>();

	private boolean hasNetworkFriendlyNames = false;
	private boolean hasNetworkNames = false;

	/**
	 * True while openServer's task runs; callback skips per-group updates then, because the lists
	 * they index are being rebuilt.
	 */
	private AtomicBoolean busy = new AtomicBoolean(false);

	/**
	 * The component is used as the parent of every dialog the controller shows.
	 */
	public ProcessController(Component application) {
		super(false);
		this.application = application;
	}

	/**
	 * Fires "preselectedProcess" only when the name differs from the stored one.
	 */
	public void setPreselectedProcess(String name) {
		if (preselectedProcess != null && preselectedProcess.equals(name)) {
			return;
		}
		String oldValue = preselectedProcess;
		preselectedProcess = name;
		firePropertyChange("preselectedProcess", oldValue, preselectedProcess);
	}

	/**
	 * Ignores an unchanged pair and any null or empty value. Otherwise it stores the pair, tears
	 * down the old links, queues the new setup and fires "selectedServer". The event fires before
	 * the queued setup has finished.
	 */
	public void setSelectedServer(String context, String server) {
		if (this.server != null && this.context != null && this.server.equals(server) && this.context.equals(context)) {
			return;
		}
		if (server == null || server.isEmpty() || context == null || context.isEmpty()) {
			return;
		}
		String oldValue = this.server;
		this.context = context;
		this.server = server;
		closeServer();
		openServer(context, server);
		firePropertyChange("selectedServer", oldValue, server);
	}

	/**
	 * Reconnects to the current pair without firing an event; does nothing until a server has been
	 * selected.
	 */
	public void reselect() {
		if (server == null || server.isEmpty() || context == null || context.isEmpty()) {
			return;
		}
		closeServer();
		openServer(context, server);
	}

	public String getSelectedServer() {
		return server;
	}

	/**
	 * Synchronized with callback, so a callback never runs halfway through teardown. closed is set
	 * first, so callbacks that arrive afterwards return early. The method resets the selection and
	 * the process list, which fires events, and destroys the chart channels so that their getters
	 * build new ones for the next server.
	 */
	private synchronized void closeServer() {
		closed = true;
		lastSuspendedStatus = 0;
		if (cpuLink != null) {
			cpuLink.close();
			cpuLink = null;
		}
		if (memoryLink != null) {
			memoryLink.close();
			memoryLink = null;
		}
		if (networkLoadLink != null) {
			networkLoadLink.close();
			networkLoadLink = null;
		}
		if (networkLoadRelativeLink != null) {
			networkLoadRelativeLink.close();
			networkLoadRelativeLink = null;
		}
		if (rebootLink != null) {
			rebootLink.close();
			rebootLink = null;
		}
		clear(wCpuLink);
		clear(wMemoryLink);
		clear(suspendedTimeLink);
		clear(suspendedLink);
		clear(suspendedLinkWrite);
		clear(reloadLink);
		clear(infoLink);
		closeProcessCommands();
		for (List<TLink> links : processLinks) {
			for (TLink link : links) {
				if (link != null) {
					link.close();
				}
			}
			links.clear();
		}
		// Setting the selection to -1 also closes the command links through setSelectedProcess.
		setSelectedProcess(-1);
		setProcesses(null);
		if (cpuChannel != null) {
			cpuChannel.destroy();
			cpuChannel = null;
		}
		if (memoryChannel != null) {
			memoryChannel.destroy();
			memoryChannel = null;
		}
		if (networkRelativeChannel != null) {
			networkRelativeChannel.destroy();
			networkRelativeChannel = null;
		}

		filteredNetworkNames = null;
		filteredNetworkFriendlyNames = null;
	}

	/**
	 * Called whenever the selection changes, because each command link targets the process that
	 * was selected when the link was built.
	 */
	private void closeProcessCommands() {
		clear(startLink);
		clear(stopLink);
		clear(restartLink);
		clear(stopMonitorLink);
		clear(startMonitorLink);
	}

	/**
	 * Closes every link and then empties the list, so lazily built links are recreated on their
	 * next use.
	 */
	private static void clear(List<TLink> links) {
		for (TLink l : links) {
			l.close();
		}
		links.clear();
	}

	/**
	 * Returns only when both arguments are null. busy is set before the task is queued, so
	 * per-group callbacks are ignored until the task's finally block clears it.
	 */
	private synchronized void openServer(String context, String server) {
		if (context == null && server == null) {
			return;
		}
		closed = false;
		busy.set(true);
		executor.execute(() -> {
				try {
					// get device list
					String[] devices = TQuery.getDeviceNames(context, server);
					// The isWatchdog event has already fired at this point; a server that fails
					// the check gets no links at all.
					if (!checkIfWatchdog(devices)) {
						return;
					}

					setUpProcesses(devices);
					// Empty when the device list held only the server device; then no group,
					// machine or network links are attached.
					if (singleServers.isEmpty()) {
						return;
					}

					int num;
					for (int i = 0; i < singleServers.size(); i++) {
						String ser = singleServers.get(i);
						String fullName = new StringBuilder(100).append('/').append(context).append('/').append(ser)
								.append('/').append(ser).toString();
						this.fullName.add(fullName);

						// Each link is added to its list before attach, so a link that fails to
						// attach keeps its slot and indexOf still equals the group index. A
						// negative handle is a failure whose error code is -handle.
						TLink link = new TLink(fullName, P_WCPU, new TDataType(new int[1]), null, (short) 1);
						wCpuLink.add(link);
						int handle = link.attach((short) 3, this, 1000);
						if (handle < 0) {
							link.close();
						}

						link = new TLink(fullName, P_WMEMORY, new TDataType(new long[1]), null, (short) 1);
						wMemoryLink.add(link);
						handle = link.attach((short) 3, this, 1000);
						if (handle < 0) {
							link.close();
						}

						link = new TLink(fullName, P_SUSPENDED, new TDataType(new int[1]), null, (short) 1);
						suspendedLink.add(link);
						handle = link.attach((short) 3, this, 1000);
						if (handle < 0) {
							link.close();
							showErrorMessage("Error connecting to " + fullName + "[" + P_SUSPENDED + "] ("
									+ TErrorList.toString(-handle) + ").", "Connection Error");
						}

						link = new TLink(fullName, P_REMAINING_SUSPENDED_TIME, new TDataType(new int[1]), null,
								(short) 1);
						suspendedTimeLink.add(link);
						handle = link.attach((short) 3, this, 1000);
						if (handle < 0) {
							link.close();
							showErrorMessage(
									"Error connecting to " + fullName + "[" + P_REMAINING_SUSPENDED_TIME + "] ("
											+ TErrorList.toString(-handle) + ").",
									"Connection Error");
						}
					}

					// Machine-wide CPU and memory come from the first group only; if either attach
					// fails, the version and network setup below is skipped.
					String fname = fullName.get(0);
					cpuLink = new TLink(fname, P_CPU, new TDataType(new int[1]), null, (short) 1);
					int handle = cpuLink.attach((short) 3, this, 1000);
					if (handle < 0) {
						cpuLink.close();
						showErrorMessage("Error connecting to " + fname + "[" + P_CPU + "] ("
								+ TErrorList.toString(-handle) + ").", "Connection Error");
						return;
					}

					memoryLink = new TLink(fname, P_MEMORY, new TDataType(new long[1]), null, (short) 1);
					handle = memoryLink.attach((short) 3, this, 1000);
					if (handle < 0) {
						memoryLink.close();
						showErrorMessage("Error connecting to " + fname + "[" + P_MEMORY + "] ("
								+ TErrorList.toString(-handle) + ").", "Connection Error");
						return;
					}

					// The version is read with a single call; any nonzero completion code leaves
					// an empty string, which later counts as an old server in
					// canHandleAutoRestartProperly.
					TDataType dout = new TDataType(32, (short) 4);
					TLink versionLink = new TLink(
							"/" + context + "/" + singleServers.get(0) + "/" + singleServers.get(0),
							"APPVERSION", null, dout, (short) 1);
					int cc = versionLink.executeAndClose();
					if (cc == 0) {
						version = dout.toString();
					} else {
						version = "";
					}

					// The size of the NetworkInterfaceNames property sets the interface count. The
					// arrays are swapped under the monitor so the synchronized getters never see
					// arrays of mixed sizes.
					TPropertyQuery tpq[] = TQuery.getPropertyInformation(context, singleServers.get(0),
							singleServers.get(0), P_NETWORK_NAMES);
					hasNetworkFriendlyNames = false;
					hasNetworkNames = false;

					if (tpq != null && tpq.length > 0) {
						num = tpq[0].prpSize;

						synchronized (this) {
							networkLoad = new float[num];
							networkLoadRelative = new float[num];
							networkNames = new String[num];
							networkFriendlyNames = new String[num];
						}

						// Load links are attached only when the names link attached, because the
						// loads are filtered by name. The friendly names are optional.
						boolean skipNetworkStuff = false;
						networkNamesLink = new TLink(fname, P_NETWORK_NAMES, new TDataType(new String[num]), null,
								(short) 1);
						// The callback closes the names link after its first good delivery, so
						// names are read once per connection.
						handle = networkNamesLink.attach((short) 1, this, 1000);
						if (handle < 0) {
							networkNamesLink.close();
							skipNetworkStuff = true;
						}

						networkFriendlyNamesLink = new TLink(fname, P_NETWORK_FRIENDLY_NAMES,
								new TDataType(new String[num]), null, (short) 1);
						handle = networkFriendlyNamesLink.attach((short) 1, this, 1000);
						if (handle < 0) {
							networkFriendlyNamesLink.close();
						}

						if (!skipNetworkStuff) {
							networkLoadLink = new TLink(fname, P_NETWORK_LOAD, new TDataType(new float[num]), null,
									(short) 1);
							handle = networkLoadLink.attach((short) 3, this, 1000);
							if (handle < 0) {
								networkLoadLink.close();
							}

							networkLoadRelativeLink = new TLink(fname, P_NETWORK_RELATIVE, new TDataType(new float[num]),
									null, (short) 1);
							handle = networkLoadRelativeLink.attach((short) 3, this, 1000);
							if (handle < 0) {
								networkLoadRelativeLink.close();
							}
						}
					}
				} finally {
					// Runs after early returns and exceptions as well, so per-group callbacks
					// resume in every case.
					busy.set(false);
				}
			});
	}

	/**
	 * A server passes when its first device name starts with the server name, ignoring case
	 * (server "MyWD" with device "MYWD" passes, device "OTHER" fails), and that device offers all
	 * five required properties. Any failing step records false.
	 */
	private boolean checkIfWatchdog(String[] devices) {
		if (devices == null || devices.length == 0) {
			setIsWatchdog(false);
		} else if (!devices[0].toLowerCase().startsWith(server.toLowerCase())) {
			setIsWatchdog(false);
		} else {
			String[] props = TQuery.getDeviceProperties(context, server, devices[0]);
			if (props == null) {
				setIsWatchdog(false);
			} else {
				List<String> properties = Arrays.asList(props);
				if (!properties.contains(P_MEMORY) || !properties.contains(P_CPU) || !properties.contains(P_REBOOT)
						|| !properties.contains(P_REMAINING_SUSPENDED_TIME) || !properties.contains(P_SUSPENDED)) {
					setIsWatchdog(false);
				} else {
					setIsWatchdog(true);
				}
			}
		}

		return isWatchdog;
	}

	/**
	 * Fires "isWatchdog" only when the value actually changes.
	 */
	private void setIsWatchdog(boolean isWatchdog) {
		if (this.isWatchdog == isWatchdog) {
			return;
		}

		this.isWatchdog = isWatchdog;
		firePropertyChange("isWatchdog", !isWatchdog, isWatchdog);
	}

	public boolean isWatchdog() {
		return isWatchdog;
	}

	/**
	 * The first device is the server's own, so num counts the remaining devices. All per-group
	 * state is cleared up front so that indices from the previous server cannot leak into the new
	 * setup.
	 */
	private void setUpProcesses(String[] thedevices) {
		int num = thedevices.length - 1;

		for (int i = 0; i < processLinks.length; i++) {
			if (processLinks[i] == null) {
				processLinks[i] = new ArrayList<TLink>();
			} else {
				processLinks[i].clear();
			}
		}
		wCpu.clear();
		wMemory.clear();
		suspended.clear();
		suspendedTime.clear();
		singleServers.clear();
		fullName.clear();
		offsets.clear();
		lengths.clear();

		// A list holding only the watchdog device sets nothing up beyond clearing the state of the
		// previous setup.
		if (num == 0) {
			return;
		}

		List<List<String>> servers = new ArrayList<>();
		TSrvEntry entry = new TSrvEntry(server, context);
		int numProcesses = 0;

		// For a "GENS" server, the list is cut at every "WD_" name: [WD_A, p1, p2, WD_B, p3] gives
		// the groups [WD_A, p1, p2] and [WD_B, p3], and 5 - 2 = 3 processes. A list that does not
		// start with "WD_" throws; the exception reaches the executor's error dialog, and busy is
		// still cleared. Any other server forms a single group: [SRV, p1, p2] gives 2 processes.
		if ("GENS".equals(entry.fecName)) {
			// split the devices in groups, each starting with its watchdog device
			List<String> currentList = null;
			for (int i = 0; i < thedevices.length; i++) {
				if (thedevices[i].startsWith("WD_")) {
					// start a new list
					currentList = new ArrayList<String>();
					currentList.add(thedevices[i]);
					servers.add(currentList);
				} else {
					if (currentList == null) {
						// invalid device name - stop now.
						throw new IllegalArgumentException("The device names are not valid watchdog names.");
					}
					currentList.add(thedevices[i]);
				}
			}
			numProcesses = thedevices.length - servers.size();
		} else {
			servers.add(Arrays.asList(thedevices));
			numProcesses = thedevices.length - 1;
		}

		// Fresh arrays are allocated before any Process is built, so every Process receives
		// references to the arrays that the callback fills from here on.
		cpu = new int[numProcesses];
		memory = new double[numProcesses];
		nStops = new int[numProcesses];
		nStarts = new int[numProcesses];
		nCpuViolations = new int[numProcesses];
		nMemoryViolations = new int[numProcesses];
		notRunningSince = new long[numProcesses];
		lastStartRetry = new long[numProcesses];
		currentRetry = new int[numProcesses];
		status = new TBitfield[numProcesses];
		lastTineResponse = new long[numProcesses];
		lastTineRetry = new long[numProcesses];
		tineStatus = new int[numProcesses];
		processInfo = new ProcessInfo[numProcesses];
		int serversInGroup = servers.size();
		List<Process> processes = new ArrayList<Process>();
		int fullCounter = 0;
		for (int j = 0; j < serversInGroup; j++) {
			// Placeholder values for the group; the group's first callback overwrites them. Until
			// then they count into the sums and the maximum.
			wCpu.add(-1);
			wMemory.add(Double.NaN);
			suspended.add(false);
			suspendedTime.add(0);

			String[] devices = servers.get(j).toArray(new String[servers.get(j).size()]);
			num = devices.length - 1;
			singleServers.add(devices[0]);
			offsets.add(fullCounter);
			lengths.add(num);

			for (int i = 0; i < num; i++) {
				// Each Process gets its device name, its group number j and its global index
				// fullCounter, which is also its position in the shared arrays.
				Process p = new Process(devices[i + 1], j, fullCounter++, cpu, memory, nCpuViolations,
						nMemoryViolations, nStarts, nStops, notRunningSince, lastStartRetry, currentRetry, status,
						lastTineResponse, lastTineRetry, tineStatus, processInfo);
				if (preselectedProcess != null && preselectedProcess.equals(p.getName())) {
					setSelectedProcess(i);
				}
				processes.add(p);
			}

			// The per-group array properties are addressed through the group's first process
			// device. Each group therefore needs at least one process device, since devices[1] is
			// read here.
			String fullName = new StringBuilder(100).append('/').append(context).append('/').append(devices[0])
					.append('/').append(devices[1]).toString();

			TProcessInfo[] tinfo = new TProcessInfo[num];
			for (int i = 0; i < num; i++) {
				tinfo[i] = new TProcessInfo();
			}
			// The info link joins infoLink at index j, matching the group, before it is attached.
			infoLink.add(new TLink(fullName, P_INFO, new TDataType(tinfo), null, (short) 1));
			int handle = infoLink.get(j).attach((short) 2, this, 1000);
			if (handle < 0) {
				infoLink.get(j).close();
				showErrorMessage("Error connecting to " + fullName + "[" + P_INFO + "] ("
						+ TErrorList.toString(-handle) + ").", "Connection Error");
			}

			// The WDStsBits layout is registered before the status data type that refers to it by
			// tag is created; the callback later looks the layout up through that tag.
			TQuery.AcquireAndRegisterBitfieldInfo(context, singleServers.get(j), "WDStsBits", (short) 50);
			TDataType statusOut = new TDataType(num, (short) 50, "WDStsBits");
			statusOut.setTagKey("/" + context + "/" + server);

			// One link per PROCESS_PROPERTIES entry. The element types match the casts in
			// callback: int for counts and CPU, long for memory in bytes, double for the timestamp
			// properties, and the registered bitfield for Status.
			TLink[] pLinks = new TLink[13];
			pLinks[0] = new TLink(fullName, PROCESS_PROPERTIES[0], new TDataType(new int[num]), null,
					(short) 1);
			pLinks[1] = new TLink(fullName, PROCESS_PROPERTIES[1], new TDataType(new long[num]), null,
					(short) 1);
			pLinks[2] = new TLink(fullName, PROCESS_PROPERTIES[2], new TDataType(new int[num]), null,
					(short) 1);
			pLinks[3] = new TLink(fullName, PROCESS_PROPERTIES[3], new TDataType(new int[num]), null,
					(short) 1);
			pLinks[4] = new TLink(fullName, PROCESS_PROPERTIES[4], new TDataType(new double[num]), null,
					(short) 1);
			pLinks[5] = new TLink(fullName, PROCESS_PROPERTIES[5], new TDataType(new double[num]), null,
					(short) 1);
			pLinks[6] = new TLink(fullName, PROCESS_PROPERTIES[6], new TDataType(new int[num]), null,
					(short) 1);
			pLinks[7] = new TLink(fullName, PROCESS_PROPERTIES[7], statusOut, null, (short) 1);
			pLinks[8] = new TLink(fullName, PROCESS_PROPERTIES[8], new TDataType(new double[num]), null,
					(short) 1);
			pLinks[9] = new TLink(fullName, PROCESS_PROPERTIES[9], new TDataType(new double[num]), null,
					(short) 1);
			pLinks[10] = new TLink(fullName, PROCESS_PROPERTIES[10], new TDataType(new int[num]), null,
					(short) 1);
			pLinks[11] = new TLink(fullName, PROCESS_PROPERTIES[11], new TDataType(new int[num]), null,
					(short) 1);
			pLinks[12] = new TLink(fullName, PROCESS_PROPERTIES[12], new TDataType(new int[num]), null,
					(short) 1);

			// Link i goes into processLinks[i] at position j before attach, so a failed link still
			// keeps the group's slot.
			for (int i = 0; i < pLinks.length; i++) {
				processLinks[i].add(pLinks[i]);
				handle = pLinks[i].attach((short) 3, this, 1000);
				if (handle < 0) {
					pLinks[i].close();
					showErrorMessage("Error connecting to " + fullName + "[" + pLinks[i].getProperty() + "] ("
							+ TErrorList.toString(-handle) + ").", "Connection Error");
				}
			}
		}

		// Publishing the list also rebuilds process info from the info links attached above. After
		// that the preselected name is looked up by global index.
		setProcesses(processes.toArray(new Process[processes.size()]));
		if (preselectedProcess != null) {
			for (int i = 0; i < processes.size(); i++) {
				if (preselectedProcess.equals(processes.get(i).getName())) {
					setSelectedProcess(i);
					break;
				}
			}
		}

		// Runs once per controller: later servers keep the descriptions from the first server that
		// was loaded.
		if (propertyDescriptions == null) {
			propertyDescriptions = new String[PROCESS_PROPERTIES.length];
			for (int i = 0; i < PROCESS_PROPERTIES.length; i++) {
				TPropertyQuery[] tpq = TQuery.getPropertyInformation(context, singleServers.get(0), thedevices[1],
						PROCESS_PROPERTIES[i]);
				if (tpq != null && tpq.length > 0) {
					propertyDescriptions[i] = tpq[0].prpDescription;
				}
			}
		}
	}

	/**
	 * A null-to-null change is ignored. Otherwise the info is rebuilt from the data the info links
	 * already hold, without new requests, and "processes" is fired.
	 */
	private void setProcesses(Process[] processes) {
		if (this.processes == null && processes == null) {
			return;
		}
		Process[] oldValue = this.processes;
		this.processes = processes;

		// recreate process info from existing link copies
		// i.e. we do not re-open connections but only copy the info.
		for (int i = 0; i < infoLink.size(); i++) {
			setUpInfo(i);
		}

		firePropertyChange("processes", oldValue, processes);
	}

	public Process[] getProcesses() {
		return processes;
	}

	/**
	 * No event and no link change when the index is unchanged; any other change closes the command
	 * links before notifying listeners.
	 */
	public void setSelectedProcess(int selectedProcess) {
		if (this.selectedProcess == selectedProcess) {
			return;
		}
		int oldValue = this.selectedProcess;
		this.selectedProcess = selectedProcess;

		closeProcessCommands();

		firePropertyChange("selectedProcess", oldValue, this.selectedProcess);
	}

	public int getSelectedProcessIndex() {
		return selectedProcess;
	}

	/**
	 * Returns null when no list is loaded, when nothing is selected (-1), or when the index lies
	 * beyond the current list.
	 */
	public Process getSelectedProcess() {
		if (processes == null) {
			return null;
		}
		if (processes.length <= selectedProcess) {
			return null;
		}
		if (selectedProcess < 0) {
			return null;
		}

		return processes[selectedProcess];
	}

	/**
	 * Drops all links and state without selecting a new server.
	 */
	public void kill() {
		closeServer();
	}

	/**
	 * The write links are built once per connection, one per group. Every link's input is set to 1
	 * or 0 and then sent, so all groups are suspended or resumed together.
	 */
	public void setSuspended(boolean suspended) {
		if (suspendedLink == null) {
			return;
		}
		executor.execute(() -> {
			if (suspendedLinkWrite.isEmpty()) {
				for (String s : fullName) {
					suspendedLinkWrite
							.add(new TLink(s, P_SUSPENDED, null, new TDataType(new int[1]), (short) 2));
				}
			}
			for (TLink l : suspendedLinkWrite) {
				int[] inData = (int[]) l.getInputDataObject().getDataObject();
				inData[0] = suspended ? 1 : 0;
			}
			executeCommand(suspendedLinkWrite);
		});
	}

	/**
	 * Sends Reload to each group's own device "/context/s/s", with links built once per
	 * connection.
	 */
	public void reload() {
		if (suspendedLink == null) {
			return;
		}
		executor.execute(() -> {
			if (reloadLink.isEmpty()) {
				for (String s : singleServers) {
					String deviceName = new StringBuilder(100).append('/').append(context).append('/').append(s)
							.append('/').append(s).toString();
					reloadLink.add(new TLink(deviceName, P_RELOAD, null, null, (short) 2));
				}
			}
			executeCommand(reloadLink);
		});
	}

	/**
	 * Two steps: value 1 is sent first, then the user confirms on the event thread, then value 2
	 * is sent. Only the selected server's own device "/context/server/server" is addressed. An
	 * existing link is closed before reuse.
	 */
	public void reboot() {
		if (suspendedLink == null) {
			return;
		}
		executor.execute(() -> {
			if (rebootLink == null) {
				String fullName = new StringBuilder(100).append('/').append(context).append('/').append(server)
						.append('/').append(server).toString();
				rebootLink = new TLink(fullName, P_REBOOT, null, new TDataType(new int[1]), (short) 2);
			} else {
				rebootLink.close();
			}
			((int[]) rebootLink.getInputDataObject().getDataObject())[0] = 1;
			int h = rebootLink.execute(1000);
			if (h != 0) {
				rebootLink.close();
				String halfname = new StringBuilder(100).append('/').append(context).append('/').append(server)
						.toString();
				JOptionPane.showMessageDialog(application,
						"Error connecting to " + halfname + "[" + P_REBOOT + "] (" + TErrorList.toString(h) + ").",
						"Connection Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			try {
				boolean[] answer = new boolean[1];
				// invokeAndWait blocks the worker until the dialog closes; the one-element array
				// carries the answer out of the lambda. An interrupt or a failure in the dialog
				// cancels the reboot.
				SwingUtilities.invokeAndWait(() -> {
					int ans = JOptionPane.showConfirmDialog(application,
							"You are about the reboot the host of the watchdog.\n"
									+ "Are you 100% sure that you want to do that?",
							"Reboot Watchdog Host", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					answer[0] = ans == JOptionPane.YES_OPTION;
				});
				if (!answer[0]) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			((int[]) rebootLink.getInputDataObject().getDataObject())[0] = 2;
			h = rebootLink.executeAndClose(1000);

			if (h != 0) {
				// Completion code 76 gets the timeout message about the 10-second confirmation;
				// every other nonzero code gets the generic connection error.
				if (h == 76) {
					JOptionPane.showMessageDialog(application,
							"Timeout during reboot. You need to confirm the reboot within 10 seconds.", "Timeout",
							JOptionPane.INFORMATION_MESSAGE);
				} else {
					String halfname = new StringBuilder(100).append('/').append(context).append('/').append(server)
							.toString();
					JOptionPane.showMessageDialog(application,
							"Error connecting to " + halfname + "[" + P_REBOOT + "] (" + TErrorList.toString(h) + ").",
							"Connection Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}

	/**
	 * Does nothing when no process is selected.
	 */
	public void start() {
		Process p = getSelectedProcess();
		if (p == null) {
			return;
		}
		start(p);
	}

	/**
	 * Takes the Process as an argument so the delayed start scheduled by restart can reuse it.
	 * Only the link of the process's own group is sent, chosen by getGroupIndex.
	 */
	private void start(Process p) {
		executor.execute(() -> {
			if (startLink.isEmpty()) {
				for (String s : singleServers) {
					String deviceName = new StringBuilder(100).append('/').append(context).append('/').append(s)
							.append('/').append(p.getName()).toString();
					startLink.add(new TLink(deviceName, P_START, null, null, (short) 2));
				}
			}
			executeCommand(Arrays.asList(startLink.get(p.getGroupIndex())));
		});
	}

	/**
	 * Same pattern as start: links are built lazily for the selected process, one per group, and
	 * only the process's group is addressed.
	 */
	public void stop() {
		Process p = getSelectedProcess();
		if (p == null) {
			return;
		}
		executor.execute(() -> {
			if (stopLink.isEmpty()) {
				for (String s : singleServers) {
					String deviceName = new StringBuilder(100).append('/').append(context).append('/').append(s)
							.append('/').append(p.getName()).toString();
					stopLink.add(new TLink(deviceName, P_STOP, null, null, (short) 2));
				}
			}
			executeCommand(Arrays.asList(stopLink.get(p.getGroupIndex())));
		});
	}

	public void restart() {
		Process p = getSelectedProcess();
		if (p == null) {
			return;
		}
		// The restart link of the process's group is sent first. If the process has Autostart NO
		// and the server version is 2.1.3 or older, a start is scheduled 10 plus the process's
		// retry interval seconds later, e.g. a retry interval of 5 gives a start after 15 s.
		executor.execute(() -> {
			if (restartLink.isEmpty()) {
				for (String s : singleServers) {
					String deviceName = new StringBuilder(100).append('/').append(context).append('/').append(s)
							.append('/').append(p.getName()).toString();
					restartLink.add(new TLink(deviceName, P_RESTART, null, null, (short) 2));
				}
			}
			executeCommand(Arrays.asList(restartLink.get(p.getGroupIndex())));

			TProcessInfo.AutoStart as = (TProcessInfo.AutoStart) p.getProcessInfo().getValueOf("Autostart");
			if (as == TProcessInfo.AutoStart.NO && !canHandleAutoRestartProperly()) {
				// start it in a few seconds
				scheduler.schedule(() -> {
						start(p);
					}, 10 + (Integer) p.getProcessInfo().getValueOf("Retry Interval"),
					TimeUnit.SECONDS);
			}
		});
	}

	/**
	 * The version must have exactly three dot-separated numeric parts, and the result is true only
	 * for versions above 2.1.3. "2.1.4" and "3.0.0" give true; "2.1.3", "1.9.9", "2.2", "" and
	 * "2.x.1" give false.
	 */
	private boolean canHandleAutoRestartProperly() {
		String[] vers = version.split("\\.");
		if (vers.length != 3) {
			return false;
		}
		try {
			int major = Integer.parseInt(vers[0]);
			if (major > 2) {
				return true;
			}
			if (major < 2) {
				return false;
			}

			int minor = Integer.parseInt(vers[1]);
			if (minor > 1) {
				return true;
			}
			if (minor < 1) {
				return false;
			}

			int revision = Integer.parseInt(vers[2]);
			return revision > 3;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Sends StartTineMonitor to the selected process in its own group only.
	 */
	public void startMonitor() {
		Process p = getSelectedProcess();
		if (p == null) {
			return;
		}
		executor.execute(() -> {
			if (startMonitorLink.isEmpty()) {
				for (String s : singleServers) {
					String deviceName = new StringBuilder(100).append('/').append(context).append('/').append(s)
							.append('/').append(p.getName()).toString();
					startMonitorLink.add(new TLink(deviceName, P_START_TINE, null, null, (short) 2));
				}
			}
			executeCommand(Arrays.asList(startMonitorLink.get(p.getGroupIndex())));
		});
	}

	/**
	 * Same as startMonitor, but the StopTineMonitor links carry a one-element int input holding 1.
	 */
	public void stopMonitor() {
		Process p = getSelectedProcess();
		if (p == null) {
			return;
		}
		executor.execute(() -> {
			if (stopMonitorLink.isEmpty()) {
				for (String s : singleServers) {
					String deviceName = new StringBuilder(100).append('/').append(context).append('/').append(s)
							.append('/').append(p.getName()).toString();
					stopMonitorLink.add(new TLink(deviceName, P_STOP_TINE, null, new TDataType(new int[] { 1 }),
							(short) 2));
				}
			}
			executeCommand(Arrays.asList(stopMonitorLink.get(p.getGroupIndex())));
		});
	}

	/**
	 * Each call closes any earlier attachment and attaches once. The callback closes the link when
	 * the reply arrives, so the command is sent again on every call and no subscription is left
	 * open. A negative handle closes the link and shows the error queued on the event thread.
	 */
	private void executeCommand(List<TLink> link) {
		for (TLink l : link) {
			// remove last link
			l.close();
			int handle = l.attach((short) 1, (TLinkCallback) ll -> ll.close(), 1000);
			if (handle < 0) {
				l.close();
				showErrorMessage("Error connecting to " + l.getFullDeviceName() + " [" + l.getProperty() + "] ("
						+ TErrorList.toString(-handle) + ").", "Connection Error");
			}
		}
	}

	/**
	 * Synchronized with closeServer and openServer. The problem flag is updated first.
	 * Machine-wide, network and info links are handled even while setup runs; per-group links are
	 * skipped then. Per-process arrays are written on the event thread with the group looked up
	 * there, so updates that arrive after teardown find no group and are dropped.
	 */
	@Override
	public synchronized void callback(TLink link) {
		if (closed) {
			return;
		}
		checkForProblems();

		if (link == cpuLink) {
			int values[] = (int[]) link.getOutputDataObject().getDataObject();
			int oldValue = cpuTotal;
			// Only the first element of the machine-wide links is used; memory arrives in bytes
			// and is stored in megabytes.
			cpuTotal = values[0];
			firePropertyChange("cpu", oldValue, cpuTotal);
		} else if (link == memoryLink) {
			long values[] = (long[]) link.getOutputDataObject().getDataObject();
			double oldValue = memoryFree;
			memoryFree = values[0] / MEGABYTE;
			firePropertyChange("memory", oldValue, memoryFree);
		} else if (link == networkLoadLink) {
			// Status 35 closes the link and clears the field, so later deliveries match no branch
			// and the load is no longer updated.
			if (link.getLinkStatus() == 35) {
				link.close();
				networkLoadLink = null;
			} else {
				float values[] = (float[]) link.getOutputDataObject().getDataObject();
				// The values are copied into the arrays sized in openServer. The event carries no
				// data, so listeners read the new values through getNetworkLoad.
				for (int i = 0; i < values.length; i++) {
					networkLoad[i] = values[i];
				}
				firePropertyChange("networkLoad", null, 1);
			}
		} else if (link == networkLoadRelativeLink) {
			if (link.getLinkStatus() == 35) {
				link.close();
				networkLoadRelativeLink = null;
			} else {
				float values[] = (float[]) link.getOutputDataObject().getDataObject();
				for (int i = 0; i < values.length; i++) {
					networkLoadRelative[i] = values[i];
				}
				firePropertyChange("networkLoadRelative", null, 1);
			}
		} else if (link == networkNamesLink) {
			if (link.getLinkStatus() == 35) {
				link.close();
				networkNamesLink = null;
			} else {
				// The monitor is already held by the synchronized callback; the nested block
				// re-enters it.
				synchronized (this) {
					String values[] = (String[]) link.getOutputDataObject().getDataObject();
					for (int i = 0; i < values.length; i++) {
						networkNames[i] = values[i];
					}
					hasNetworkNames = true;
				}
				// The link is closed after the first good delivery, so interface names are fetched
				// once per connection.
				link.close();
				firePropertyChange("networkNames", null, 1);
			}
		} else if (link == networkFriendlyNamesLink) {
			if (link.getLinkStatus() == 35) {
				link.close();
				networkFriendlyNamesLink = null;
			} else {
				// Friendly names are stored only for status 0, but the link is closed whatever the
				// status, so there is no second attempt.
				if (link.getLinkStatus() == 0) {
					synchronized (this) {
						String values[] = (String[]) link.getOutputDataObject().getDataObject();
						for (int i = 0; i < values.length; i++) {
							networkFriendlyNames[i] = values[i];
						}
						hasNetworkFriendlyNames = true;
					}
					firePropertyChange("networkNames", null, 1);
				}
				link.close();
			}
		} else if (infoLink.contains(link)) {
			// Rebuilds the ProcessInfo objects of the group whose info link fired.
			setUpInfo(infoLink.indexOf(link));
		} else {

			// skip while the server setup is in progress, the data structures may change.
			if (busy.get()) {
				return;
			}

			if (wCpuLink.contains(link)) {
				if (link.getLinkStatus() == 35) {
					link.close();
				} else {
					// The bounds check drops updates for a group whose value lists are shorter
					// than the link lists, e.g. after they were cleared.
					int idx = wCpuLink.indexOf(link);

					if (idx < 0 || idx >= wCpu.size()) {
						return;
					}

					int values[] = (int[]) link.getOutputDataObject().getDataObject();
					// The aggregate is compared before and after, so the event carries the summed
					// CPU over all groups rather than this group's value.
					int oldValue = getWCpu();
					wCpu.set(idx, values[0]);
					int newValue = getWCpu();
					firePropertyChange("wCpu", oldValue, newValue);
				}
			} else if (wMemoryLink.contains(link)) {
				if (link.getLinkStatus() == 35) {
					link.close();
				} else {
					int idx = wMemoryLink.indexOf(link);

					if (idx < 0 || idx >= wMemory.size()) {
						return;
					}

					long values[] = (long[]) link.getOutputDataObject().getDataObject();
					double oldValue = getWMemory();
					// Stored in megabytes, e.g. 524288 bytes become 0.5.
					wMemory.set(idx, values[0] / MEGABYTE);
					double newValue = getWMemory();
					firePropertyChange("wMemory", oldValue, newValue);
				}
			} else if (suspendedTimeLink.contains(link)) {
				int idx = suspendedTimeLink.indexOf(link);

				if (idx < 0 || idx >= suspendedTime.size()) {
					return;
				}

				int values[] = (int[]) link.getOutputDataObject().getDataObject();
				int oldValue = getSuspendedTime();
				suspendedTime.set(idx, values[0]);
				int newValue = getSuspendedTime();
				firePropertyChange("suspendedTime", oldValue, newValue);
				// If this link reports 0 while the last recorded status was 145, the whole
				// connection is rebuilt on the worker. closeServer is synchronized and so waits
				// until this callback returns.
				if (link.getLinkStatus() == 0 && lastSuspendedStatus == 145) {
					// server is reachable again; reconnect
					executor.execute(() -> {
						closeServer();
						openServer(context, server);
					});
				}
				// Only 0 and 145 are recorded, so a status of 145, then other codes, then 0 still
				// triggers the reconnect.
				if (link.getLinkStatus() == 0 || link.getLinkStatus() == 145) {
					// only take these states
					lastSuspendedStatus = link.getLinkStatus();
				}
			} else if (suspendedLink.contains(link)) {
				int idx = suspendedLink.indexOf(link);

				if (idx < 0 || idx >= suspended.size()) {
					return;
				}

				int values[] = (int[]) link.getOutputDataObject().getDataObject();
				boolean oldValue = isSuspended();
				suspended.set(idx, values[0] != 0);
				boolean newValue = isSuspended();
				firePropertyChange("suspended", oldValue, newValue);
			} else if (processLinks[0].contains(link)) {
				// The output array is read on the callback thread and copied into cpu on the event
				// thread at the group's offset: group 1 with offset 3 and values [10, 20] sets
				// cpu[3] = 10 and cpu[4] = 20.
				int values[] = (int[]) link.getOutputDataObject().getDataObject();

				SwingUtilities.invokeLater(() -> {
					int idx = processLinks[0].indexOf(link);
					if (idx < 0 || idx >= offsets.size()) {
						return;
					}

					System.arraycopy(values, 0, cpu, offsets.get(idx), values.length);

					// The chart receives the whole cpu array as doubles, with the timestamp
					// converted from seconds to milliseconds, e.g. 1.5 s becomes 1500 ms.
					if (cpuChannel != null) {
						double[] data = new double[cpu.length];
						for (int i = 0; i < data.length; i++) {
							data[i] = cpu[i];
						}

						// link.getLastDataTimeStamp() is in seconds
						cpuChannel.setLiveData(data, (long) (link.getLastDataTimeStamp() * 1000));
					}
					firePropertyChange("processData", null, 1);
				});
			} else if (processLinks[1].contains(link)) {
				long values[] = (long[]) link.getOutputDataObject().getDataObject();

				SwingUtilities.invokeLater(() -> {
					int idx = processLinks[1].indexOf(link);
					if (idx < 0 || idx >= offsets.size()) {
						return;
					}
					int offset = offsets.get(idx);

					for (int i = 0; i < values.length; i++) {
						// Memory arrives in bytes and is stored per process in megabytes at the
						// group's offset.
						memory[i + offset] = values[i] / MEGABYTE;
					}

					if (memoryChannel != null) {
						double[] data = new double[memory.length];
						for (int i = 0; i < data.length; i++) {
							data[i] = memory[i];
						}

						// link.getLastDataTimeStamp() is in seconds
						memoryChannel.setLiveData(data, (long) (link.getLastDataTimeStamp() * 1000));
					}
					firePropertyChange("processData", null, 1);
				});
			} else if (processLinks[2].contains(link)) {
				int values[] = (int[]) link.getOutputDataObject().getDataObject();
				SwingUtilities.invokeLater(() -> {
					int idx = processLinks[2].indexOf(link);
					if (idx < 0 || idx >= offsets.size()) {
						return;
					}
					System.arraycopy(values, 0, nCpuViolations, offsets.get(idx), values.length);
					firePropertyChange("processData", null, 1);
				});
			} else if (processLinks[3].contains(link)) {
				int values[] = (int[]) link.getOutputDataObject().getDataObject();
				SwingUtilities.invokeLater(() -> {
					int idx = processLinks[3].indexOf(link);
					if (idx < 0 || idx >= offsets.size()) {
						return;
					}
					System.arraycopy(values, 0, nMemoryViolations, offsets.get(idx), values.length);
					firePropertyChange("processData", null, 1);
				});
			} else if (processLinks[4].contains(link)) {
				double values[] = (double[]) link.getOutputDataObject().getDataObject();
				SwingUtilities.invokeLater(() -> {
					int idx = processLinks[4].indexOf(link);
					if (idx < 0 || idx >= offsets.size()) {
						return;
					}
					int offset = offsets.get(idx);

					for (int i = 0; i < values.length; i++) {
						// Timestamps arrive as doubles and are stored as the long that
						// Utilities.toUTC returns for each process.
						notRunningSince[i + offset] = Utilities.toUTC(values[i]);
					}
					firePropertyChange("processData", null, 1);
				});
			} else if (processLinks[5].contains(link)) {
				double values[] = (double[]) link.getOutputDataObject().getDataObject();
				SwingUtilities.invokeLater(() -> {
					int idx = processLinks[5].indexOf(link);
					if (idx < 0 || idx >= offsets.size()) {
						return;
					}
					int offset = offsets.get(idx);

					for (int i = 0; i < values.length; i++) {
						lastStartRetry[i + offset] = Utilities.toUTC(values[i]);
					}
					firePropertyChange("processData", null, 1);
				});
			} else if (processLinks[6].contains(link)) {
				int values[] = (int[]) link.getOutputDataObject().getDataObject();
				SwingUtilities.invokeLater(() -> {
					int idx = processLinks[6].indexOf(link);
					if (idx < 0 || idx >= offsets.size()) {
						return;
					}
					System.arraycopy(values, 0, currentRetry, offsets.get(idx), values.length);
					firePropertyChange("processData", null, 1);
				});
			} else if (processLinks[7].contains(link)) {
				// One TBitfield copy is made per element from the layout registered under the
				// data's tag, and getData fills the copies on the callback thread. Only storing
				// them at the group's offset is left to the event thread, which fires both
				// "processData" and "processStatus".
				TDataType d = link.getOutputDataObject();
				TBitfield dout[] = new TBitfield[d.dArrayLength];
				TBitfield bf = TBitfieldRegistry.getBitfield(d.getTag());
				for (int i = 0; i < dout.length; i++) {
					dout[i] = new TBitfield(bf);
				}
				d.getData((TCompoundDataObject[]) (Object) dout);

				SwingUtilities.invokeLater(() -> {
					int idx = processLinks[7].indexOf(link);
					if (idx < 0 || idx >= offsets.size()) {
						return;
					}
					int offset = offsets.get(idx);

					for (int i = 0; i < dout.length; i++) {
						status[i + offset] = dout[i];
					}
					firePropertyChange("processData", null, 1);
					firePropertyChange("processStatus", null, 1);
				});
			} else if (processLinks[8].contains(link)) {
				double values[] = (double[]) link.getOutputDataObject().getDataObject();
				SwingUtilities.invokeLater(() -> {
					int idx = processLinks[8].indexOf(link);
					if (idx < 0 || idx >= offsets.size()) {
						return;
					}
					int offset = offsets.get(idx);

					for (int i = 0; i < values.length; i++) {
						lastTineResponse[i + offset] = Utilities.toUTC(values[i]);
					}
					firePropertyChange("processData", null, 1);
				});
			} else if (processLinks[9].contains(link)) {
				double values[] = (double[]) link.getOutputDataObject().getDataObject();
				SwingUtilities.invokeLater(() -> {
					int idx = processLinks[9].indexOf(link);
					if (idx < 0 || idx >= offsets.size()) {
						return;
					}
					int offset = offsets.get(idx);

					for (int i = 0; i < values.length; i++) {
						lastTineRetry[i + offset] = Utilities.toUTC(values[i]);
					}
					firePropertyChange("processData", null, 1);
				});
			} else if (processLinks[10].contains(link)) {
				int values[] = (int[]) link.getOutputDataObject().getDataObject();
				SwingUtilities.invokeLater(() -> {
					int idx = processLinks[10].indexOf(link);
					if (idx < 0 || idx >= offsets.size()) {
						return;
					}
					System.arraycopy(values, 0, tineStatus, offsets.get(idx), values.length);
					firePropertyChange("processData", null, 1);
				});
			} else if (processLinks[11].contains(link)) {
				int values[] = (int[]) link.getOutputDataObject().getDataObject();
				SwingUtilities.invokeLater(() -> {
					int idx = processLinks[11].indexOf(link);
					if (idx < 0 || idx >= offsets.size()) {
						return;
					}
					System.arraycopy(values, 0, nStarts, offsets.get(idx), values.length);
					firePropertyChange("processData", null, 1);
				});
			} else if (processLinks[12].contains(link)) {
				int values[] = (int[]) link.getOutputDataObject().getDataObject();
				SwingUtilities.invokeLater(() -> {
					int idx = processLinks[12].indexOf(link);
					if (idx < 0 || idx >= offsets.size()) {
						return;
					}
					System.arraycopy(values, 0, nStops, offsets.get(idx), values.length);
					firePropertyChange("processData", null, 1);
				});
			}
		}
	}

	/**
	 * Returns when no process list is published. The group's current info output is decoded into
	 * new TProcessInfo objects. Only on completion code 0 are the group's ProcessInfo entries
	 * replaced on the event thread, at the global indices offset to offset + len - 1.
	 */
	private void setUpInfo(int idx) {
		if (processes == null) {
			return;
		}

		int len = lengths.get(idx);
		int offset = offsets.get(idx);
		TProcessInfo[] tinfo = new TProcessInfo[len];
		for (int i = 0; i < tinfo.length; i++) {
			tinfo[i] = new TProcessInfo();
		}

		int c = infoLink.get(idx).getOutputDataObject().getData(tinfo);

		if (c == 0) {
			SwingUtilities.invokeLater(() -> {
				for (int i = 0; i < len; i++) {
					TProcessInfo t = tinfo[i];

					processInfo[i + offset] = new ProcessInfo(this, t.getAlias(), t.getProcessName(), t.isService(),
							t.getPath(), t.getParameters(), t.isMatchParameters(), t.isMatchPath(),
							t.getWorkingDirectory(), t.getCaption(), t.getPrecedingProcesses(), t.getEnvironment(),
							t.getMonitorNSecondsAfterStart(), t.getPauseNSecondsAfterStart(), t.getNumberOfRetries(),
							t.getRetryInterval(), t.getAutoStart(), t.getMaxCpuLoad(),
							t.getNumberOfAllowedCpuLoadViolations(), t.getMaxMemory(),
							t.getNumberOfAllowedMemoryViolations(), t.getTineProperty(), t.getPollingRate(),
							t.getTimeout(), t.getTimeoutRestart());
				}
				firePropertyChange("processInfo", null, 1);
			});
		}
	}

	public void setInfo(ProcessInfo info) {
		// The write goes to "/context/server/alias", the selected server's path with the Alias
		// value as device. On a nonzero code the user sees the error and every group's info is
		// rebuilt from the last received data, which replaces the edited values.
		String alias = (String) info.getValueOf("Alias");

		String deviceName = new StringBuilder(132).append('/').append(context).append('/').append(server).append('/')
				.append(alias).toString();
		executor.execute(() -> {
			TDataType in = new TDataType(new TProcessInfo[] { toInfo(info) });
			TLink link = new TLink(deviceName, P_INFO, new TDataType(), in, (short) 2);
			int cc = link.executeAndListen();
			link.close();
			if (cc != 0) {
				JOptionPane.showMessageDialog(application,
						"Could not write the new process info: " + TErrorList.getErrorString(cc) + ".", "Write Error",
						JOptionPane.ERROR_MESSAGE);
				for (int i = 0; i < infoLink.size(); i++) {
					setUpInfo(i);

				}
			}
		});
	}

	/**
	 * Copies only the editable limits, timings, flags, property and Autostart into a new record;
	 * alias, path, parameters and similar fields are not set. Each value must have the type it is
	 * cast to, otherwise the cast throws ClassCastException.
	 */
	private static TProcessInfo toInfo(ProcessInfo info) {
		TProcessInfo tinfo = new TProcessInfo();
		tinfo.setMaxCpuLoad((Integer) info.getValueOf("Max CPU Load"));
		tinfo.setMaxMemory((Double) info.getValueOf("Max Memory"));
		tinfo.setMonitorNSecondsAfterStart((Integer) info.getValueOf("Monitor N Seconds After Start"));
		tinfo.setNumberOfAllowedCpuLoadViolations((Integer) info.getValueOf("No. of Allowed CPU Violations"));
		tinfo.setNumberOfAllowedMemoryViolations((Integer) info.getValueOf("No. of Allowed Memory Violations"));
		tinfo.setNumberOfRetries((Integer) info.getValueOf("Number of Retries"));
		tinfo.setPauseNSecondsAfterStart((Integer) info.getValueOf("Pause N Seconds After Start"));
		tinfo.setPollingRate((Integer) info.getValueOf("Polling Rate"));
		tinfo.setRetryInterval((Integer) info.getValueOf("Retry Interval"));
		tinfo.setTimeout((Integer) info.getValueOf("Timeout"));
		tinfo.setTimeoutRestart((Integer) info.getValueOf("Timeout Restart"));
		tinfo.setTineProperty((String) info.getValueOf("TINE Property"));
		tinfo.setMatchParameters((Boolean) info.getValueOf("Match Parameters"));
		tinfo.setMatchPath((Boolean) info.getValueOf("Match Path"));
		tinfo.setIsService((Boolean) info.getValueOf("Is Service"));
		tinfo.setAutoStart((TProcessInfo.AutoStart) info.getValueOf("Autostart"));
		return tinfo;
	}

	/**
	 * Returns the shared empty array when no interfaces exist, and null while names are still
	 * outstanding. Otherwise it returns the cached filtered list, built on first use, which skips
	 * null names and, with the filter on, ISATAP names: ["eth0", "isatap.a", null] gives ["eth0"].
	 */
	public String[] getNetworkNames() {
		synchronized (this) {
			if (filteredNetworkNames == null && networkNames.length > 0 && hasNetworkNames) {
				List<String> filtered = new ArrayList<>();
				for (String s : networkNames) {
					if (s == null) {
						continue;
					}
					if (FILTER_ISATAP_INTERFACE) {
						if (!ISATAP_PATTERN.matcher(s).matches()) {
							filtered.add(s);
						}
					} else {
						filtered.add(s);
					}
				}
				filteredNetworkNames = filtered.toArray(new String[filtered.size()]);
			}
			return networkNames.length == 0 ? networkNames : filteredNetworkNames;
		}
	}

	/**
	 * When the two arrays differ in length, friendly names are returned unfiltered, or the
	 * filtered names if no friendly names arrived. Otherwise entries are kept by the name at the
	 * same index: names ["eth0", "isatap.a"] with friendly names ["LAN", "Tunnel"] give ["LAN"].
	 */
	public String[] getNetworkFriendlyNames() {
		synchronized (this) {
			// names and friendly names do not line up, no filtering possible
			if (networkFriendlyNames.length != networkNames.length) {
				return hasNetworkFriendlyNames ? networkFriendlyNames : getNetworkNames();
			}

			if (filteredNetworkFriendlyNames == null && networkFriendlyNames.length > 0 && hasNetworkFriendlyNames) {
				List<String> filtered = new ArrayList<>();
				for (int i = 0; i < networkNames.length; i++) {
					if (networkNames[i] == null) {
						continue;
					}
					if (FILTER_ISATAP_INTERFACE) {
						if (!ISATAP_PATTERN.matcher(networkNames[i]).matches()) {
							filtered.add(networkFriendlyNames[i]);
						}
					} else {
						filtered.add(networkFriendlyNames[i]);
					}
				}
				filteredNetworkFriendlyNames = filtered.toArray(new String[filtered.size()]);
			}
			return hasNetworkFriendlyNames
					? (networkFriendlyNames.length == 0 ? networkFriendlyNames : filteredNetworkFriendlyNames)
					: getNetworkNames();
		}
	}

	/**
	 * Before filtering exists, or when the lengths disagree or names are missing, the raw array is
	 * returned. Otherwise the loads are kept at the same indices as the kept names: names ["eth0",
	 * "isatap.a"] with loads [3.0, 1.0] give [3.0]. If the cached filtered count no longer fits
	 * the names, the index exception falls back to the raw array.
	 */
	public float[] getNetworkLoad() {
		synchronized (this) {
			if (filteredNetworkNames == null || networkLoad.length != networkNames.length || !hasNetworkNames) {
				return networkLoad;
			}
			try {
				float[] filtered = new float[filteredNetworkNames.length];
				int j = 0;
				for (int i = 0; i < networkNames.length; i++) {
					if (networkNames[i] == null) {
						continue;
					}
					if (FILTER_ISATAP_INTERFACE) {
						if (!ISATAP_PATTERN.matcher(networkNames[i]).matches()) {
							filtered[j++] = networkLoad[i];
						}
					} else {
						filtered[j++] = networkLoad[i];
					}
				}
				return filtered;
			} catch (ArrayIndexOutOfBoundsException e) {
				return networkLoad;
			}
		}

	}

	/**
	 * Same filtering as getNetworkLoad, applied to the relative load values.
	 */
	public float[] getNetworkLoadRelative() {
		synchronized (this) {
			if (filteredNetworkNames == null || networkLoadRelative.length != networkNames.length || !hasNetworkNames) {
				return networkLoadRelative;
			}
			try {
				float[] filtered = new float[filteredNetworkNames.length];
				int j = 0;
				for (int i = 0; i < networkNames.length; i++) {
					if (networkNames[i] == null) {
						continue;
					}
					if (FILTER_ISATAP_INTERFACE) {
						if (!ISATAP_PATTERN.matcher(networkNames[i]).matches()) {
							filtered[j++] = networkLoadRelative[i];
						}
					} else {
						filtered[j++] = networkLoadRelative[i];
					}
				}
				return filtered;
			} catch (ArrayIndexOutOfBoundsException e) {
				return networkLoadRelative;
			}
		}
	}

	/**
	 * Sum over all groups, so the total includes the -1 placeholders of groups that have not
	 * reported yet.
	 */
	public int getWCpu() {
		int value = 0;
		for (Integer w : wCpu) {
			value += w;
		}
		return value;
	}

	/**
	 * Sum over all groups in megabytes; a group that has not reported yet keeps its NaN
	 * placeholder, which makes the sum NaN.
	 */
	public double getWMemory() {
		double value = 0;
		for (Double d : wMemory) {
			value += d;
		}
		return value;
	}

	public int getCpu() {
		return cpuTotal;
	}

	public double getMemory() {
		return memoryFree;
	}

	/**
	 * Largest remaining time over all groups; never below 0, because the maximum starts at 0.
	 */
	public int getSuspendedTime() {
		int time = 0;
		for (Integer t : suspendedTime) {
			time = Math.max(time, t);
		}
		return time;
	}

	/**
	 * True as soon as any group reports a nonzero Suspend value.
	 */
	public boolean isSuspended() {
		for (Boolean b : suspended) {
			if (b) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts as a problem: an empty list or a nonzero link status among the first eleven process
	 * lists (indices 0 to 10, so the two counter lists are not checked), a missing or failing
	 * cpuLink or memoryLink, and any failing suspend or suspended-time link. "watchdogHasProblems"
	 * fires only when the result changes.
	 */
	private void checkForProblems() {
		boolean problem = false;
		for (int i = 0; i < processLinks.length - 2; i++) {
			problem |= processLinks[i].isEmpty();
			for (TLink link : processLinks[i]) {
				problem |= link.getLinkStatus() != 0;
			}
		}

		problem |= cpuLink == null || cpuLink.getLinkStatus() != 0;
		problem |= memoryLink == null || memoryLink.getLinkStatus() != 0;

		for (TLink l : suspendedTimeLink) {
			problem |= l.getLinkStatus() != 0;
		}
		for (TLink l : suspendedLink) {
			problem |= l.getLinkStatus() != 0;
		}

		if (watchdogHasProblems == problem) {
			return;
		}

		watchdogHasProblems = problem;
		firePropertyChange("watchdogHasProblems", !watchdogHasProblems, watchdogHasProblems);
	}

	public boolean isWatchdogHasProblems() {
		return watchdogHasProblems;
	}

	/**
	 * The dialog is queued on the event thread, so the worker and callback threads continue
	 * without waiting for the user.
	 */
	private void showErrorMessage(String message, String title) {
		SwingUtilities.invokeLater(
				() -> JOptionPane.showMessageDialog(application, message, title, JOptionPane.ERROR_MESSAGE));
	}

	//////////////////////// CONTEXT / SERVERS ///////////////////////////////////////////////////

	private boolean watchdogServersOnly = true;
	/**
	 * Server-list state, independent of the connected server. By default watchdogServersOnly
	 * limits the list to servers found through the "WDOG" query.
	 */
	private String selectedContext;
	private String[] servers;
	private String[] contexts;

	/**
	 * Ignores an unchanged context and queues a server-list reload. "selectedContext" fires before
	 * the new servers arrive.
	 */
	public void setSelectedContext(String context) {
		if (selectedContext != null && selectedContext.equals(context)) {
			return;
		}
		String oldValue = selectedContext;
		selectedContext = context;
		reloadContext();
		firePropertyChange("selectedContext", oldValue, selectedContext);
	}

	public String getSelectedContext() {
		return selectedContext;
	}

	public String[] getServers() {
		return servers;
	}

	/**
	 * Contexts are sorted and published from the worker. A null query result keeps the old list
	 * and fires no event.
	 */
	public void loadContexts() {
		executor.execute(() -> {
				String[] contexts = TQuery.getContexts();
				if (contexts != null) {
					Arrays.sort(contexts);

					String[] oldValue = this.contexts;
					this.contexts = contexts;
					firePropertyChange("contexts", oldValue, contexts);
				}
			});
	}

	public String[] getContexts() {
		return contexts;
	}

	/**
	 * Changing the filter reloads the server list for the selected context, if there is one.
	 */
	public void setWatchdogServersOnly(boolean watchdogOnly) {
		if (watchdogServersOnly == watchdogOnly) {
			return;
		}
		watchdogServersOnly = watchdogOnly;
		reloadContext();
		firePropertyChange("watchdogServersOnly", !watchdogServersOnly, watchdogServersOnly);
	}

	public boolean isWatchdogServersOnly() {
		return watchdogServersOnly;
	}

	/**
	 * Does nothing without a selected context. The filtered query passes "WDOG"; the result is
	 * sorted ignoring case, and a null result is published as null.
	 */
	public void reloadContext() {
		if (selectedContext != null) {
			executor.execute(() -> {
					String[] servers = null;
					if (watchdogServersOnly) {
						servers = TQuery.getDeviceServers(selectedContext, "WDOG");
					} else {
						servers = TQuery.getDeviceServers(selectedContext);
					}
					if (servers != null) {
						Arrays.sort(servers, String.CASE_INSENSITIVE_ORDER);
					}

					String[] oldValue = this.servers;
					this.servers = servers;
					firePropertyChange("servers", oldValue, servers);
				});
		}
	}

	//////////////////////// UTILITY FUNCTION ///////////////////////////////////////////////////////

	public static boolean isWatchdog(String context, String server, String devices[]) {
		// Applies the same rules as checkIfWatchdog but touches no state and fires no event;
		// callers that already hold the device list pass it in to avoid a second query.
		if (devices == null) {
			devices = TQuery.getDeviceNames(context, server);
		}
		if (devices == null || devices.length == 0) {
			return false;
		} else if (!devices[0].toLowerCase().startsWith(server.toLowerCase())) {
			return false;
		} else {
			String[] props = TQuery.getDeviceProperties(context, server, devices[0]);
			if (props == null) {
				return false;
			}
			List<String> properties = Arrays.asList(props);
			return properties.contains(P_MEMORY) && properties.contains(P_CPU) && properties.contains(P_REBOOT)
					&& properties.contains(P_REMAINING_SUSPENDED_TIME) && properties.contains(P_SUSPENDED);
		}
	}

	/**
	 * Restarts a process 
	 * @param context the context of the server
	 * @param server the name of the watchdog server
	 * @param processName the name of the process 
	 * @return the command return status. 
	 */
	public static int restartProcess(String context, String server, String processName) {
		// The path is "/context/server/processName"; the command is sent once, and the returned
		// completion code is 0 on success.
		String fullName = new StringBuilder(100).append('/').append(context).append('/').append(server).append('/')
				.append(processName).toString();
		TLink link = new TLink(fullName, P_RESTART, null, null, (short) 2);
		return link.executeAndClose(1000);
	}

	/**
	 * Created lazily with the process list current at the first call. closeServer destroys it, and
	 * the cpu callback feeds it live data only while it exists.
	 */
	public WatchdogMasterChannel getCPUChannel() {
		if (cpuChannel == null) {
			cpuChannel = new WatchdogMasterChannel(context, server, P_WCPU, processes, "%", false);
		}
		return cpuChannel;
	}

	/**
	 * Memory chart channel, created lazily in megabytes, destroyed by closeServer and fed by the
	 * memory callback.
	 */
	public WatchdogMasterChannel getMemoryChannel() {
		if (memoryChannel == null) {
			memoryChannel = new WatchdogMasterChannel(context, server, P_WMEMORY, processes, "MBytes", true);
		}
		return memoryChannel;
	}
	/**
	 * Created lazily with the friendly names current at the first call; closeServer destroys it.
	 */
	public WatchdogMasterChannel getNetworkRelativeChannel() {
		if (networkRelativeChannel == null) {
			networkRelativeChannel = new WatchdogMasterChannel(context, server, P_NETWORK_RELATIVE, getNetworkFriendlyNames());
		}
		return networkRelativeChannel;
	}
}
