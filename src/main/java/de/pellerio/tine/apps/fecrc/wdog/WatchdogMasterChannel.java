/*
 * Holds one hidden trend channel for each process with process info, or for each non-ISATAP
 * network interface, of a single server property. Each channel gets its own color. The class also
 * keeps the latest live sample and a Y-axis maximum. A single-thread executor runs reloads and
 * live-sample updates in the order they are submitted, and "busy" and "liveData" events fire from
 * that thread. For process channels, the maximum is cleared when any channel's visibility changes
 * and is recomputed by getMax from the visible channels.
 */
package de.pellerio.tine.apps.fecrc.wdog;

import com.cosylab.gui.components.util.ColorManager;

import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BinaryOperator;

/**
 * Groups the trend channels of a watchdog server's processes or network interfaces.
 */
public class WatchdogMasterChannel extends PropertyChangeSupportAdapter {

	/**
	 * One live reading: the value array and the time it was taken.
	 */
	public static class Sample {

		public final double[] data;
		public final long timestamp;

		Sample(double[] data, long timestamp) {
			this.data = data;
			this.timestamp = timestamp;
		}

	}

	private final String context;
	private final String server;
	private final String property;

	private final String units;
	private final boolean isMemory;

	private final double min = 0.;
	private double max;

	private Sample sample;

	/**
	 * destroy shuts this executor down and sets it to null, so reloadData, setLiveData and
	 * getExecutor must not be used after destroy.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private volatile boolean busy = false;

	private ColorManager colorManager = new ColorManager();

	/**
	 * A synchronized map, because the executor thread reads it while callers also use it.
	 * Insertion order is kept, so getChannels returns channels in the order they were built.
	 */
	private Map<Process, WatchdogTrendChannel> channels = Collections.synchronizedMap(new LinkedHashMap<>(20));

	public WatchdogMasterChannel(String context, String server, String property, Process[] processes, String units,
	        boolean isMemory) {
		super(true);
		this.context = context;
		this.server = server;
		this.property = property;
		this.units = units;
		this.isMemory = isMemory;
		// Starts at the lowest double, so any process limit replaces it. For example, limits of 50
		// and 80 give a maximum of 80 * 1.2 = 96.
		double dmax = -Double.MAX_VALUE;
		for (Process p : processes) {
			if (p.getProcessInfo() != null) {
				double mm = 0.0;
				// Memory reads "Max Memory" as a double. CPU reads "Max CPU Load" as an int and
				// widens it.
				if (isMemory)
					mm = (double)p.getProcessInfo().getValueOf("Max Memory");
				else mm = (int)p.getProcessInfo().getValueOf("Max CPU Load");
				dmax = Math.max(mm, dmax);
				WatchdogTrendChannel channel = new WatchdogTrendChannel(p.getName(), p.getName(), p.getIndex(), this,
				        colorManager.pickColor(), mm, false);
				// Any visibility change sets max to NaN, so the next getMax recomputes it from the
				// visible channels.
				channel.addPropertyChangeListener("visible", evt -> max = Double.NaN);
				channel.setVisible(false);
				channels.put(p, channel);
			}
		}
		max = dmax * 1.2; // add 20%
	}

	public WatchdogMasterChannel(String context, String server, String property, String[] networkNames) {
		super(true);
		this.context = context;
		this.server = server;
		this.property = property;
		this.units = "kB/s";
		this.isMemory = false;
		// A fixed ceiling of 100000 kB/s, used for the master and for every channel. No visibility
		// listener is added here, so it stays fixed.
		max = 100_000.0;
		for (int i = 0; i < networkNames.length; i++) {
			// Names matching the ISATAP pattern are skipped. Index i still follows networkNames,
			// so channel indices can have gaps.
			if (!ProcessController.ISATAP_PATTERN.matcher(networkNames[i]).matches()) {
				WatchdogTrendChannel channel = new WatchdogTrendChannel(server, networkNames[i], i, this,
				        colorManager.pickColor(), max, true);
				channel.setVisible(false);
				// Network channels are keyed by a DummyProcess. enableChannelForNetwork looks them
				// up by a new DummyProcess built from the same name.
				channels.put(new DummyProcess(networkNames[i]), channel);
			}
		}
	}

	public void reloadData(long start, long end) {
		executor.execute(() -> {
			busy = true;
			updateBusy();
			// iterate over a snapshot of the channels
			WatchdogTrendChannel[] chans = channels.values().toArray(new WatchdogTrendChannel[channels.size()]);
			for (WatchdogTrendChannel c : chans)
				c.reloadData(start, end);
			busy = false;
			updateBusy();
		});
	}

	public void setLiveSpan(long span) {
		Arrays.stream(getChannels()).forEach(c -> c.setLiveSpan(span));
	}

	void stop() {
		Arrays.stream(getChannels()).forEach(c -> c.setVisible(false));
	}

	public void enableChannelForProcess(Process process) {
		if (!channels.containsKey(process))
			return;
		WatchdogTrendChannel channel = channels.get(process);
		channel.setVisible(true);
	}

	public void enableChannelForNetwork(String network) {
		if (!channels.containsKey(new DummyProcess(network)))
			return;
		WatchdogTrendChannel channel = channels.get(new DummyProcess(network));
		channel.setVisible(true);
	}

	public WatchdogTrendChannel[] getChannels() {
		return channels.values().toArray(new WatchdogTrendChannel[channels.size()]);
	}

	@Override
	public void destroy() {
		super.destroy();
		executor.shutdown();
		executor = null;
	}

	public void setLiveData(double[] liveData, long timestamp) {
		// The caller's array is copied before it is queued, so later changes by the caller cannot
		// alter the stored sample.
		double[] data = new double[liveData.length];
		System.arraycopy(liveData, 0, data, 0, data.length);
		executor.execute(() -> {
			Sample oldValue = sample;
			sample = new Sample(data, timestamp);
			firePropertyChange("liveData", oldValue, sample);
		});
	}

	void updateBusy() {
		boolean isBusy = isBusy();
		// The old value is always the opposite of the new one, so the event always fires.
		firePropertyChange("busy", Boolean.valueOf(!isBusy), Boolean.valueOf(isBusy));
	}

	public boolean isBusy() {
		// Busy while a reload task is running, or while any channel reports that it is loading.
		if (busy)
			return busy;
		else return channels.values().stream().filter(c -> c.isLoading()).findAny().isPresent();
	}

	public Sample getLiveData() {
		return sample;
	}

	public String getContext() {
		return context;
	}

	public String getServer() {
		return server;
	}

	public String getProperty() {
		return property;
	}

	public double getMax() {
		// Takes the largest maximum among the visible channels and adds 20%. For example, 40 and
		// 70 give 84. With no visible channel, or a result that is not positive, it returns 120
		// for memory or 48 for CPU and does not cache it, so the next call computes again.
		if (Double.isNaN(max)) {
			double m = channels.values().stream().filter(c -> c.isVisible()).map(c -> c.getMax())
			        .reduce(BinaryOperator.maxBy(Double::compare)).orElse(-Double.MAX_VALUE);
			if (!(m > 0.0))
				return isMemory ? 120.0 : 48.0;
			m *= 1.2; // add 20%
			max = m;
		}
		return max;
	}

	public double getMin() {
		return min;
	}

	public String getUnits() {
		return units;
	}

	ExecutorService getExecutor() {
		return executor;
	}

}
