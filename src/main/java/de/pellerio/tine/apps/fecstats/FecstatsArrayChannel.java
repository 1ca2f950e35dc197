/*
 * Presents FEC statistics from the history archive as an array channel, regrouped per server. A
 * timestamp or property change queues a HistoryDataThread on the engine's executor. That thread
 * fetches one snapshot, stores its time and per-FEC values, spreads each FEC's value over that
 * FEC's servers, sorts the servers by name and fires "serverArrays". Listeners receive "arrayData"
 * when the raw values change and "serverArrays" after each regrouping. Live updates and most
 * array-channel features are inert here: their methods do nothing or return null, zero or false.
 */
package de.pellerio.tine.apps.fecstats;

import com.cosylab.util.CommonException;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.CommonChannel;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class FecstatsArrayChannel extends CommonChannel implements
		ArrayChannel {

	private FecstatsEngine engine;

	/**
	 * Kept so that a property change refetches the new property for the same moment.
	 */
	private long selectedTimestamp;

	/**
	 * Per-FEC values from the latest snapshot, index-aligned with getDevicesArray().
	 */
	private double[] arrayData;

	private long arrayDataTimestamp;

	/**
	 * Per-server values and names, index-aligned and sorted by name; generateServerArrays rebuilds
	 * both together.
	 */
	private double[] serverArrayData;

	private String[] serverDevicesArray;

	/**
	 * FEC name to its servers, filled once from a device-server query on the first non-empty
	 * regrouping and preferred over the engine's mapping afterwards.
	 */
	private Map<String, String[]> serversForFec = new HashMap<String, String[]>();

	private class HistoryDataThread implements Runnable {

		private long timestamp;

		public HistoryDataThread(long timestamp) {
			this.timestamp = timestamp;
		}

		@Override
		public void run() {
			// Runs on the engine executor, off the caller's thread; the timestamp is set before
			// the data, so "arrayData" listeners already read the matching time.
			DefaultApplicationService.Snapshot snap = engine.getArrayHistoryData(FecstatsArrayChannel.this,
					timestamp, true, false, false);
			setArrayDataTimestamp(Utilities.toUTC(snap.time));
			setArrayData(snap.data);
			generateServerArrays();
		}

	}

	/**
	 * @return the arrayData
	 */
	public double[] getArrayData() {
		// Null becomes an empty array, so callers can take the length and index without checks;
		// the other getters do the same.
		if (arrayData == null) {
			arrayData = new double[0];
		}
		return arrayData;
	}

	/**
	 * @param arrayData
	 *            the arrayData to set
	 */
	public void setArrayData(double[] arrayData) {
		// A null snapshot is ignored and the old data kept; unchanged content fires no event.
		if (arrayData != null) {
			if (!Arrays.equals(arrayData, this.arrayData)) {
				double[] oldVal = this.arrayData;
				this.arrayData = arrayData;
				firePropertyChange("arrayData", oldVal, this.arrayData);
			}
		}
	}

	/**
	 * Expands per-FEC values to per-server values: each server of device i receives data[i], and
	 * servers of FECs absent from the devices get a slot left at 0.0. Example: devices [A, B],
	 * data [3, 5], A has s1 and s2, B has s0, a further FEC C has s3, server count 4: before
	 * sorting, the names are [s1, s2, s0, s3] and the values [3, 3, 5, 0].
	 */
	private void generateServerArrays() {
		double[] data = getArrayData();
		String[] devices = getDevicesArray();
		if (data != null && data.length != 0 && devices != null
				&& devices.length != 0) {
			int number = engine.getServerCount();
			double[] oldVal = serverArrayData;
			serverArrayData = new double[number];
			serverDevicesArray = new String[number];

			// Starts with every known server; each one placed from the data is removed, so only
			// those still needing a slot are left.
			LinkedList<String> tempList = new LinkedList<String>();
			for (String s : engine.getFECsArray()) {
				for (String s2 : engine.getServersForFEC(s)) {
					tempList.add(s2);
				}
			}
			int idx = 0;
			for (int i = 0; i < devices.length; i++) {
				for (String s : engine.getServersForFEC(devices[i])) {
					serverDevicesArray[idx] = s;
					tempList.remove(s);
					serverArrayData[idx] = data[i];
					idx++;
				}
			}
			// Leftover servers get a name only; their value stays 0.0.
			for (String s : tempList) {
				serverDevicesArray[idx] = s;
				idx++;
			}
			// The example above becomes names [s0, s1, s2, s3] with values [5, 3, 3, 0].
			sortServerArrays();
			if (serversForFec.size() == 0) {
				ServerQuery[] servers = TQuery.getDeviceServersEx(
						getConnectionParameters().getDeviceContext(), "ALL",
						"ALL");
				HashMap<String, Set<String>> temp = new HashMap<String, Set<String>>();
				for (ServerQuery sq : servers) {
					String fec = sq.getFecName();
					Set<String> set = temp.get(fec);
					if (set == null) {
						set = new HashSet<String>();
						temp.put(fec, set);
					}
					set.add(sq.getName());
				}
				Iterator<Map.Entry<String, Set<String>>> it = temp.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, Set<String>> e = it.next();
					serversForFec.put(e.getKey(),
							e.getValue().toArray(new String[0]));
				}
			}
			// Fired after the cache is filled, so listeners calling getServersForFec already see
			// the query results.
			firePropertyChange("serverArrays", oldVal, serverArrayData);
		}
	}

	/**
	 * Sorts the names and carries the values along: sorting indices by the name at each index
	 * gives the permutation, the names are sorted into the same order, and the values are gathered
	 * through it. For names [s1, s2, s0, s3] the permutation is [2, 0, 1, 3].
	 */
	private void sortServerArrays() {
		Integer[] index = new Integer[serverDevicesArray.length];
		for (int i = 0; i < index.length; i++) {
			index[i] = new Integer(i);
		}
		Arrays.sort(index, (o1, o2) -> serverDevicesArray[o1.intValue()]
				.compareTo(serverDevicesArray[o2.intValue()]));
		Arrays.sort(serverDevicesArray);

		double[] temp = new double[serverArrayData.length];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = serverArrayData[index[i].intValue()];
		}
		serverArrayData = temp;
	}

	/**
	 * @return the serverArrayData
	 */
	public double[] getServerArrayData() {
		if (serverArrayData == null) {
			serverArrayData = new double[0];
		}
		return serverArrayData;
	}

	/**
	 * Falls back to the engine's mapping until the cache holds this FEC.
	 */
	public String[] getServersForFec(String fec) {
		String[] servers = serversForFec.get(fec);
		if (servers == null) {
			return engine.getServersForFEC(fec);
		} else {
			return servers;
		}
	}

	/**
	 * @return the serverDevicesArray
	 */
	public String[] getServerDevicesArray() {
		if (serverDevicesArray == null) {
			serverDevicesArray = new String[0];
		}
		return serverDevicesArray;
	}

	public String getFECNameForServer(String server) {
		return engine.getFECForServer(server);
	}

	/**
	 * Switches the device property, rebuilds the history parameters from their current values, and
	 * refetches at the stored timestamp.
	 */
	public void updateSelectedProperty(String property) {
		connectionParameters = connectionParameters
				.deriveWithDeviceProperty(property);
		historyParameters = new HistoryParameters(
				historyParameters.getHistoryContext(),
				historyParameters.getHistoryServer(),
				historyParameters.getHistoryDevice(), historyParameters
						.getHistoryProperty(),
				historyParameters.getHistoryIndex());

		engine.getExecutorService().execute(
				new HistoryDataThread(selectedTimestamp));
	}

	/**
	 * Stored so that a later property change fetches the same moment.
	 */
	public void updateSelectedTimestamp(long timestamp) {
		selectedTimestamp = timestamp;
		engine.getExecutorService().execute(new HistoryDataThread(timestamp));
	}

	public FecstatsArrayChannel(FecstatsEngine engine,
			ConnectionParameters connectionParameters,
			HistoryParameters historyParameters, String units, double max,
			double min, String description, long timestamp) {
		super(engine, connectionParameters, historyParameters, units, max, min,
				description);
		this.engine = engine;
		this.selectedTimestamp = timestamp;
	}

	/**
	 * Live values are ignored; data arrives only through HistoryDataThread.
	 */
	public void updateValue(long argTimeStamp, long argInTimeStamp,
			long argOutTimeStamp, double[] newValue) throws CommonException {
	}

	protected void updateVisibleData(boolean onSameThread) {

	}

	protected void clearData() {
	}

	public void setStatisticalParameters(double yMin, double yMax, double mean,
			double std) {
	}

	@Override
	public double[] getStatisticalParameters() {
		return null;
	}

	@Override
	public void setArrayDataTimestamp(long timestamp) {
		this.arrayDataTimestamp = timestamp;
	}

	@Override
	public long getArrayDataTimestamp() {
		return arrayDataTimestamp;
	}

	@Override
	public void grabArrayReferenceValues() {

	}

	@Override
	public double[] getArrayReferenceValues() {
		return null;
	}

	@Override
	public long getArrayReferenceTimestamp() {
		return 0;
	}

	@Override
	public void setLastTouchedIndex(int index) {

	}

	@Override
	public int getLastTouchedIndex() {
		return 0;
	}

	@Override
	public void setPeakHold(boolean hold) {

	}

	@Override
	public boolean isPeakHold() {
		return false;
	}

	@Override
	public double[] getPeakData() {
		return null;
	}

	@Override
	public double[][] getThresholds() {
		return null;
	}

	@Override
	public void setArrayBitBreakdown(boolean arrayBitBreakdown) {

	}

	@Override
	public boolean isArrayBitBreakdown() {
		return false;
	}

	@Override
	public String getPropertyForIndex(int index) {
		return null;
	}

}
