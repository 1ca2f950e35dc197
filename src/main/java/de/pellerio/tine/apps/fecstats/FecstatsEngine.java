/*
 * Drives a statistics viewer for front-end computers (FECs). It loads contexts, device properties
 * and a server-to-FEC map from a FECSTATS device server, and builds two channels: an array channel
 * for the selected property and a history channel for the selected FEC. Each selection setter
 * stores the value, fires a property-change event and pushes slow queries onto the executor
 * service, so results arrive later from background tasks. The selections cascade in order: a
 * context change clears cached queries and the property, then reloads properties and the map.
 * Picking a property rebuilds the array channel and re-selects the FEC so its history follows.
 * Date-span changes re-time both channels, and applyParameters starts the same cascade from
 * startup arguments.
 */
package de.pellerio.tine.apps.fecstats;

import com.cosylab.util.DateSpan;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.addrUtils.TFecEntry;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.NAME32;
import de.pellerio.tine.types.TCompoundDataObject;

import java.awt.Component;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FecstatsEngine extends DefaultApplicationService<FecstatsArrayChannel>
{
	/**
	 * Holds one entry per property name, sorted by name and rebuilt by setProperties. It stays an
	 * empty array until the first load finishes.
	 */
	private Property[] properties = new Property[0];
	private Property selectedProperty;

	private String[] contexts = new String[0];
	private String selectedContext;

	private long binSize;

	/**
	 * Maps each FEC name to the set of server names it hosts. populateFECServerMap clears and
	 * refills it, and all server and FEC lookups below read it.
	 */
	private Map<String, Set<String>> fecServerMap = new HashMap<>();

	private FecstatsArrayChannel mainArrayChannel;
	private FecstatsHistoryChannel historyChannel;
	private String selectedFECName;
	private Component application;

	private FecData fecData;
	/**
	 * Caches the server list for the current context. setSelectedContext resets it to null so that
	 * getServerQuery fetches it again lazily.
	 */
	private ServerQuery[] queries;
	/**
	 * Holds the server last chosen through selectServer. loadHistoryChannel uses it in place of
	 * the query's server name when it begins with that name.
	 */
	private String selectedServer;

	/**
	 * Each key has an alternate under the "fsv." prefix below. applyParameters reads the
	 * "fecstats." key first and falls back to the alternate only when the first is absent.
	 */
	public static final String PRP_CONTEXT = "fecstats.context";
	public static final String PRP_PROPERTY = "fecstats.property";
	public static final String PRP_SERVER = "fecstats.server";
	public static final String PRP_DATESPAN = "fecstats.datespan";

	public static final String PRP_CONTEXT2 = "fsv.context";
	public static final String PRP_PROPERTY2 = "fsv.property";
	public static final String PRP_SERVER2 = "fsv.server";
	public static final String PRP_DATESPAN2 = "fsv.datespan";

	public FecstatsEngine(Component application)
	{
		this.application = application;
	}

	@Override
	protected Component getApplication()
	{
		return application;
	}

	public void loadContexts()
	{
		// Runs the query off the calling thread. setContexts then fires an event only if the
		// sorted result differs from the stored list.
		getExecutorService().execute(() -> setContexts(TQuery.getContexts("FECSTATS")));
	}

	private void setContexts(String[] contexts)
	{
		if (contexts == null)
			contexts = new String[0];

		// Sorting before the comparison makes server order irrelevant. For example, a stored {A,B}
		// against a new {B,A} fires no event.
		Arrays.sort(contexts);

		if (Arrays.equals(this.contexts, contexts))
			return;

		String[] oldVal = this.contexts;
		this.contexts = contexts;
		firePropertyChange("contexts", oldVal, this.contexts);
	}

	public String[] getContexts()
	{
		return contexts;
	}

	public void setSelectedContext(String context)
	{
		// A null argument never counts as unchanged, so selecting null always resets the state and
		// fires an event.
		if (context != null && context.equals(selectedContext))
			return;

		// Dropping the cached queries and using a placeholder property keeps any data from the
		// previous context out of the next history load.
		queries = null;
		selectedProperty = new Property();

		String oldVal = selectedContext;
		selectedContext = context;
		// Clearing the FEC goes through setSelectedFECName, which also schedules a history reload.
		setSelectedFECName(null);

		firePropertyChange("selectedContext", oldVal, selectedContext);

		// Both loaders get false here, so each queues its own task instead of running inside this
		// one.
		getExecutorService().execute(() ->
		{
			loadProperties(getSelectedContext(), false);
			loadFECsAndServers(selectedContext, false);
		});
	}

	public String getSelectedContext()
	{
		return selectedContext != null ? selectedContext : "";
	}

	private void loadProperties(String context, boolean sameThread)
	{
		Runnable r = () ->
		{
			getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading properties.");
			setProperties(TQuery.getDeviceProperties(context, "FECSTATS", "#0"));
			getStateMachine().setState(State.ApplicationState.NORMAL, "Properties loaded.");
		};
		if (sameThread)
		{
			r.run();
		}
		else
		{
			getExecutorService().execute(r);
		}
	}

	private void setProperties(String[] propertyNames)
	{
		if (propertyNames == null)
			propertyNames = new String[0];

		Arrays.sort(propertyNames);
		Property[] oldValue = this.properties;
		this.properties = new Property[propertyNames.length];

		for (int i = 0; i < propertyNames.length; i++)
		{
			// Fetches information for each property separately and builds the Property from the
			// first returned entry.
			TPropertyQuery[] pq = TQuery.getPropertyInformation(selectedContext, "FECSTATS", "#0",
					propertyNames[i]);
			this.properties[i] = new Property(selectedContext, "FECSTATS", "#0", pq[0]);
		}
		firePropertyChange("properties", oldValue, this.properties);

		// After the event fires, selects the property whose verbose name is "Timeout Count" by
		// default. If there is none, the current selection, such as the placeholder set on a
		// context change, is left in place.
		if (properties != null)
		{
			for (Property p : properties)
			{
				if (p.getPropertyNameVerbose().equals("Timeout Count"))
				{
					setSelectedProperty(p);
					return;
				}
			}
		}
	}

	public Property[] getProperties()
	{
		return properties;
	}

	public void setSelectedProperty(Property property)
	{
		if (property == null)
			return;

		if (property.equals(selectedProperty))
			return;

		Property oldVal = selectedProperty;
		selectedProperty = property;
		firePropertyChange("selectedProperty", oldVal, selectedProperty);

		// Rebuilds the array channel on the executor. It then sets the FEC to null and back, which
		// gets past the equality guard in setSelectedFECName so the history channel reloads for
		// the new property. Both calls schedule a reload, and each task reads selectedFECName only
		// when it runs.
		getExecutorService().execute(() ->
		{
			loadArrayChannel();
			mainArrayChannel.updateSelectedProperty(getSelectedProperty().getPropertyName());

			if (selectedFECName != null)
			{
				String fec = selectedFECName;
				setSelectedFECName(null);
				setSelectedFECName(fec);
			}
		});
	}

	public Property getSelectedProperty()
	{
		// Creates a placeholder on demand, so callers can read property fields without checking
		// for null.
		if (selectedProperty == null)
			selectedProperty = new Property();
		return this.selectedProperty;
	}

	private void loadFECsAndServers(String context, boolean thisThread)
	{
		Runnable r = () ->
		{
			getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading FECs");
			String[] serverFecPairs = getServerFECPairs(context);
			populateFECServerMap(serverFecPairs);
			getStateMachine().setState(State.ApplicationState.NORMAL, "FEC Data Loaded");
		};
		if (thisThread)
		{
			r.run();
		}
		else
		{
			getExecutorService().execute(r);
		}
	}

	private static String[] getServerFECPairs(String context)
	{
		// Reads into a fixed buffer of 1000 names with one synchronous link call. Reading stops at
		// the first null or empty name. A nonzero completion code returns null, which
		// populateFECServerMap treats as an empty map.
		NAME32[] data = new NAME32[1000];
		TDataType dout = new TDataType((TCompoundDataObject[]) data);

		TLink link = new TLink("/" + context + "/FECSTATS/#0", "ServerFecPairs", dout, null,
				(short) 1);
		int cc = link.executeAndClose();

		if (cc == 0)
		{
			ArrayList<String> list = new ArrayList<>();
			for (int i = 0; i < data.length; i++)
			{
				if (data[i] != null && data[i].name != null && !data[i].name.isEmpty())
				{
					list.add(data[i].name);
				}
				else
				{
					break;
				}
			}
			return list.toArray(new String[list.size()]);
		}
		else
		{
			return null;
		}
	}

	private void populateFECServerMap(String[] pairs)
	{
		fecServerMap.clear();
		if (pairs == null)
			return;

		// With an odd count the map stays empty and no "servers" event is fired.
		if (pairs.length % 2 != 0)
		{
			System.err.println("fec/server map is not even!!!");
			return;
		}

		// entries alternate: server name followed by its FEC name
		for (int i = 0; i < pairs.length; i += 2)
		{
			// For example, ["SRV1","FEC_A","SRV2","FEC_A"] becomes FEC_A -> {SRV1, SRV2}.
			String fec = pairs[i + 1];
			String server = pairs[i];

			Set<String> set = fecServerMap.get(fec);
			if (set == null)
			{
				set = new HashSet<>();
				fecServerMap.put(fec, set);
			}

			set.add(server);
		}

		firePropertyChange("servers", null, getServers());
	}

	/**
	 * Builds the union of all sets, with duplicates removed, and sorts it. A server listed under
	 * two FECs appears once here but counts twice in getServerCount.
	 */
	public String[] getServers()
	{
		HashSet<String> servers = new HashSet<>();
		for (Set<String> s : fecServerMap.values())
		{
			for (String ser : s)
			{
				servers.add(ser);
			}
		}

		String[] srv = servers.toArray(new String[servers.size()]);
		Arrays.sort(srv);
		return srv;
	}

	public int getServerCount()
	{
		int result = 0;
		for (String s : fecServerMap.keySet())
		{
			result += fecServerMap.get(s).size();
		}
		return result;
	}

	public String[] getServersForFEC(String fec)
	{
		Set<String> s = fecServerMap.get(fec);
		if (s == null)
			return new String[0];
		// The order follows the HashSet and is not sorted.
		String[] result = s.toArray(new String[s.size()]);
		return result;
	}

	public String getFECForServer(String server)
	{
		String result = "";
		// Scans in HashMap iteration order, so a server mapped to several FECs gets whichever one
		// is found first. Returns "" rather than null when there is no match.
		for (String fec : fecServerMap.keySet())
		{
			if (fecServerMap.get(fec).contains(server))
			{
				result = fec;
				break;
			}
		}
		return result;
	}

	public String[] getFECsArray()
	{
		return fecServerMap.keySet().toArray(new String[fecServerMap.size()]);
	}

	private void loadArrayChannel()
	{
		// Destroys the previous channel before building its replacement. The "arrayChannel" event
		// is fired even when construction throws.
		FecstatsArrayChannel oldVal = mainArrayChannel;
		if (oldVal != null)
		{
			oldVal.destroy();
		}

		try
		{
			ConnectionParameters conParam = new ConnectionParameters("TINE", getSelectedContext(),
					"FECSTATS", "#0", getSelectedProperty().getPropertyName(), AccessMode.READ, 2000,
					ConnectionParameters.AUTO_PROPERTY_SIZE);

			HistoryParameters histParam = new HistoryParameters(getSelectedContext(), "FECSTATS", "#0",
					getSelectedProperty().getPropertyName(), 0);
			// Starts the channel at the finishing time of the selected date span.
			mainArrayChannel = new FecstatsArrayChannel(this, conParam, histParam, "Server Name",
					getSelectedProperty().getPropertyMaxValue(),
					getSelectedProperty().getPropertyMinValue(), "",
					getSelectedDateSpan().getFinishingDate().getTime());

		}
		catch (Exception e)
		{
			reportException(e);
		}

		firePropertyChange("arrayChannel", oldVal, mainArrayChannel);
	}

	public FecstatsArrayChannel getMainFecstatChannel()
	{
		return mainArrayChannel;
	}

	private void channelDateSpanUpdate(DateSpan d)
	{
		getExecutorService().execute(() ->
		{
			// Moves the array channel to the span start and reloads every history channel over the
			// whole span.
			if (mainArrayChannel != null)
			{
				mainArrayChannel.updateSelectedTimestamp(d.getStartingDate().getTime());
			}
			if (getHistoryChannel() != null)
			{
				loadHistory(historyChannel, d.getStartingDate().getTime(),
						d.getFinishingDate().getTime(), false);
				reloadChannels(getHistoryChannels(), d.getStartingDate().getTime(),
						d.getFinishingDate().getTime());
			}
		});
	}

	public void setSelectedServerIndex(int index)
	{
		// A negative index clears the FEC to "". The history channel is destroyed in a task queued
		// after the reload task that setSelectedFECName has already scheduled.
		if (index < 0)
		{
			setSelectedFECName("");
			getExecutorService().execute(() ->
			{
				if (historyChannel != null)
				{
					historyChannel.destroy();
					historyChannel = null;
				}
			});
			return;
		}
		// The index refers to the main channel's server devices array, so that channel must
		// already be loaded.
		String server = getMainFecstatChannel().getServerDevicesArray()[index];
		setSelectedFECName(getFECForServer(server));
	}

	public void setSelectedFECName(String fec)
	{
		// A null argument never counts as unchanged. As a result, the null-then-restore toggle in
		// setSelectedProperty always fires and reloads.
		if (fec != null && fec.equals(selectedFECName))
			return;

		String oldVal = selectedFECName;
		selectedFECName = fec;
		firePropertyChange("selectedFECName", oldVal, selectedFECName);

		loadHistoryChannel();
	}

	public String getSelectedFECName()
	{
		return selectedFECName != null ? selectedFECName : "";
	}

	private ServerQuery getServerQuery(String fecName)
	{
		// Fetches the server list once per context and reuses it for every later lookup. Returns
		// null when no entry has the given FEC name.
		if (queries == null)
		{
			queries = TQuery.getServersEx(getSelectedContext(), "ALL", "ALL");
		}

		for (ServerQuery q : queries)
		{
			if (q.getFecName().equals(fecName))
			{
				return q;
			}
		}
		return null;
	}

	private void loadHistoryChannel()
	{
		// Captures the context now, but selectedFECName and the property are read only when the
		// task runs.
		String context = getSelectedContext();
		getExecutorService().execute(() ->
		{
			FecstatsHistoryChannel oldVal = historyChannel;

			if (oldVal != null)
			{
				oldVal.destroy();
			}
			ConnectionParameters cp = new ConnectionParameters("TINE", context, "FECSTATS",
					selectedFECName, getSelectedProperty().getPropertyName(), AccessMode.READ,
					2000, 1000);

			HistoryParameters hp = new HistoryParameters(context, "FECSTATS", selectedFECName,
					getSelectedProperty().getPropertyName(), 0);

			getStateMachine().setState(State.ApplicationState.LOADING_DATA,
					"Loading data for " + cp.getRemoteName());
			ServerQuery fec = getServerQuery(selectedFECName);
			if (fec == null)
			{
				setFecData(null);
			}
			else
			{
				// For example, if selectedServer is "SRV1_2" and the query's server is "SRV1",
				// "SRV1_2" is used; otherwise the query's server name is used.
				String server = selectedServer != null && selectedServer.startsWith(fec.getServerName()) ? selectedServer : fec.getServerName();
				FECInfo info = TQuery.getServerInformation(selectedFECName);
				TSrvEntry srvAddr = new TSrvEntry(server, context);
				// If no address resolves, falls back to the first server mapped to this FEC whose
				// name starts with the query's server name, and resolves again.
				if (srvAddr.fecAddr == null)
				{
					String[] servers = getServersForFEC(fec.getFecName());
					for (String s : servers)
					{
						if (s.startsWith(fec.getServerName()))
						{
							server = s;
							break;
						}
					}
					srvAddr = new TSrvEntry(server, context);
				}

				String frontEnd = srvAddr.fecName;
				// Address, host and port offset become empty strings when no address was resolved.
				String address = srvAddr.fecAddr != null ? srvAddr.fecAddr.fecHost.getHostAddress() : "";
				String host = srvAddr.fecAddr != null ? srvAddr.fecAddr.fecHost.getHostName() : "";
				String portOffset = srvAddr.fecAddr != null ? String.valueOf(srvAddr.fecAddr.fecPortOffset) : "";

				int val = fec.getImportance();
				// An importance value outside the enum's range is replaced by 0, the first
				// constant.
				if (val < 0 || val >= TFecEntry.fecImportance.values().length)
					val = 0;

				FecData data = new FecData(fec.getServerName(), fec.getSubsystem(), frontEnd, host,
						address, info, TFecEntry.fecImportance.values()[val].name(), portOffset);
				setFecData(data);
			}

			try
			{
				// The history channel is built whether or not a server query matched, and it loads
				// the whole selected span at once.
				historyChannel = new FecstatsHistoryChannel(this, cp, hp, "x",
						getSelectedProperty().getPropertyMaxValue(),
						getSelectedProperty().getPropertyMinValue(), "description");
				loadHistory(historyChannel, getSelectedDateSpan().getStartingDate().getTime(),
						getSelectedDateSpan().getFinishingDate().getTime(), false);
			}
			catch (Exception e)
			{
				reportException(e);
			}
			getStateMachine().setState(State.ApplicationState.NORMAL,
					"Data for " + cp.getRemoteName() + " loaded.");

			firePropertyChange("historyChannel", oldVal, historyChannel);
		});

	}

	private void setFecData(FecData data)
	{
		FecData oldValue = fecData;
		fecData = data;
		firePropertyChange("fecData", oldValue, fecData, false);
	}

	public FecData getFecData()
	{
		return fecData;
	}

	public FecstatsHistoryChannel getHistoryChannel()
	{
		return historyChannel;
	}

	public FecstatsHistoryChannel[] getHistoryChannels()
	{
		// Always returns one element, which can be null before any FEC is selected.
		return new FecstatsHistoryChannel[] { getHistoryChannel() };
	}

	@Override
	public void setSelectedDateSpan(DateSpan d)
	{
		// The base class stores the span first, so the queued update tasks read the new span
		// through getSelectedDateSpan.
		super.setSelectedDateSpan(d);
		channelDateSpanUpdate(d);
	}

	public void setBinSize(long size)
	{
		if (size == binSize)
			return;

		long oldVal = binSize;
		binSize = size;
		firePropertyChange("binSize", oldVal, binSize);
	}

	public long getBinSize()
	{
		return binSize;
	}

	private boolean initialParameters = false;

	boolean hasInitialParameters()
	{
		return this.initialParameters;
	}

	public void applyParameters(String args[])
	{
		Map<String, String> props = Utilities.argsToParameters(args, System.getProperties(),
				PRP_CONTEXT);

		String span = props.get(PRP_DATESPAN);
		if (span == null)
			span = props.get(PRP_DATESPAN2);

		if (span != null)
		{
			initialParameters = true;
			// The span is split on "-". With a single part, the end defaults to the current time.
			// Any parse failure is reported and leaves the span unchanged.
			String[] dates = span.split("-");
			try
			{
				Date start = de.pellerio.tine.apps.common.util.Utilities.parseStartUpParameter(dates[0]);
				Date end;
				if (dates.length > 1)
				{
					end = de.pellerio.tine.apps.common.util.Utilities.parseStartUpParameter(dates[1]);
				}
				else
				{
					end = new Date();
				}

				setSelectedDateSpan(new DateSpan(start, end));
			}
			catch (ParseException e)
			{
				reportException(e);
			}
		}

		String context = props.get(PRP_CONTEXT);
		if (context == null)
			context = props.get(PRP_CONTEXT2);

		if (context == null)
			return;

		final String ctx = context;

		// Each later step is queued on the executor after the load it depends on. The property
		// match and the FEC lookup read their lists when their own tasks run.
		initialParameters = true;
		loadContexts();
		getExecutorService().execute(() -> setSelectedContext(ctx));

		String property = props.get(PRP_PROPERTY);
		if (property == null)
			property = props.get(PRP_PROPERTY2);

		if (property != null)
		{
			final String prp = property;
			// This call queues another property load for the raw argument context, in addition to
			// the one queued by setSelectedContext.
			loadProperties(context, false);
			getExecutorService().execute(() ->
			{
				for (Property p : getProperties())
				{
					if (prp.equals(p.getPropertyName()))
					{
						setSelectedProperty(p);
						break;
					}
				}
			});
		}

		String server = props.get(PRP_SERVER);
		if (server == null)
			server = props.get(PRP_SERVER2);

		// Without a server argument, no FEC is preselected.
		if (server == null)
			return;

		final String srv = server;
		loadFECsAndServers(context, false);
		getExecutorService().execute(() -> setSelectedFECName(getFECForServer(srv)));
	}

	public String getDefaultLogbookContext()
	{
		return getSelectedContext();
	}

	protected String getLogFileName()
	{
		return "FECStatisticsViewer.log";
	}

	/**
	 * Stores the server even when it has no known FEC. The FEC is selected only when the map
	 * already contains the server.
	 */
	public void selectServer(String server)
	{
		selectedServer = server;
		String fec = getFECForServer(server);
		if (fec != null && !fec.isEmpty())
		{
			setSelectedFECName(fec);
		}
	}
}
