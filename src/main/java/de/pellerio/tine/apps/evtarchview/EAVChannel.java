/*
 * Chart channel that shows one archived event recording instead of live data, and every live-mode
 * entry point is rejected. Data arrives by asking the engine's Selector for a frame on its
 * executor. The EventHeader supplies axis limits, units and the scaling that turns sample indices
 * and raw counts into seconds and engineering units. Numeric data goes through setTineData and
 * string data through setTineStringData; setting numeric data clears any string data, and both
 * notify property listeners.
 */
package de.pellerio.tine.apps.evtarchview;

import com.cosylab.util.CommonException;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.channel.CommonScatterChannel;
import de.pellerio.tine.apps.common.util.EventHeader;
import de.pellerio.tine.eventArchive.DHS;

public class EAVChannel extends CommonScatterChannel implements CinematicChannel {

	private String[] tineStringData;
	private Selector selector;
	private EventHeader headerInfo;
	private final int numberOfFrames;
	
	private final String eventTrigger;
	private final double startTime;
	private final double endTime;
	
	private EventData data;
	
	/**
	 * Background task that fetches one frame from the Selector for this channel's device address
	 * and time window and hands the result to setData.
	 */
	private class DataLoad implements Runnable {

		private final int frame;
		
		DataLoad(int frame) {
			// Channels without frames request frame -1 whatever number is passed in.
			this.frame = hasFrames ? frame : -1;
		}
		
		@Override
		public void run() {
			setData(selector.getData(description, eventTrigger,
					connectionParameters.getDeviceContext(),
					connectionParameters.getDeviceGroup(), connectionParameters.getDeviceName(),
					connectionParameters.getDeviceProperty(), startTime, endTime, frame, headerInfo));
		}

	}

	private static ConnectionParameters createConnectionParameters(String context, String server, String device,
			String property) {
		return new ConnectionParameters("TINE", context, server, device, property, AccessMode.POLL, 1000);
	}

	private static HistoryParameters createHistoryParameters(String context, String server, String device,
			String property) {
		return new HistoryParameters(context, server, device, property, 0);
	}

	private int selectedFrame = 0;
	private final boolean hasFrames;
	
	public EAVChannel(EventArchiveEngine engine, String description,
			EventHeader header, int numberOfFrames, String eventTrigger, String deviceContext, String deviceServer,
			String device, String property, double startTime, double endTime) {
		super(engine, createConnectionParameters(deviceContext, deviceServer, device, property),
				createHistoryParameters(deviceContext, deviceServer, device, property), "", "", Double.NaN, Double.NaN,
				description);
		
		selector = engine.getSelector();
		
		// hasFrames remembers whether frames exist, while numberOfFrames is at least 1, so a
		// frameless channel still reports one frame (0 becomes 1).
		hasFrames = numberOfFrames > 0;
		
		this.numberOfFrames = numberOfFrames > 0 ? numberOfFrames : 1;
		this.eventTrigger = eventTrigger;
		this.startTime = startTime;
		this.endTime = endTime;
		// Turns live mode off in the base class; live updates are never enabled in this channel.
		super.setLive(false);
		// Runs after the fields are set because setHeaderInfo refreshes the visible data, which
		// uses the header scaling.
		setHeaderInfo(header);
	}

	@Override
	public int getNumberOfFrames() {
		return numberOfFrames;
	}
	
	private void setHeaderInfo(EventHeader headerInfo) {
		// An equal header is ignored; the first call always proceeds because no header is stored
		// yet.
		if (this.headerInfo != null && this.headerInfo.equals(headerInfo)) {
			return;
		}
		
		EventHeader oldValue = this.headerInfo;
		this.headerInfo = headerInfo;
		firePropertyChange("headerInfo", oldValue, this.headerInfo);
		
		if (headerInfo != null) {
			
			overrideCharacteristics(headerInfo);
		}
		// Refreshes the plot even when the header is null, in which case getScaledVisibleData
		// falls back to unscaled data.
		updateVisibleData(false);
	}

	public EventHeader getHeaderInfo() {
		return headerInfo;
	}

	@Override
	public void setLive(boolean live) {
		if (!live) {
			return;
		}
		throw new UnsupportedOperationException("Live mode not supported.");
	}

	protected synchronized void startLive() {
		throw new UnsupportedOperationException("Live mode not supported.");
	}

	public void updateValue(long timestamp, long systemstamp, long userstamp, double[] value) throws CommonException {
		throw new UnsupportedOperationException("Live mode not supported.");
	}

	protected double[][] getScaledVisibleData(double[][] orgData) {
		if (headerInfo == null) {
			return getRegularData(orgData);
		}
		
		double[][] data = new double[2][orgData[0].length];
		
		// Example: SamplingRate 1000, 100 pre-trigger values, HighEGU 100 and HighCount 50 map
		// sample 150 with raw value 500 to x = 0.05 s and y = 1000; a zero HighCount leaves y
		// unscaled.
		DHS dhs = headerInfo.getDhs();
		double factor = 1.0;
		if (dhs.HighCount != 0) {
			factor = dhs.HighEGU / dhs.HighCount;
		}
		
		double xf = 1.0 / dhs.SamplingRate;
		double offset = dhs.numPreTriggerValues;
		
		for (int i = 0; i < orgData[0].length; ++i) {
			// The shift puts the trigger sample at x = 0 and gives earlier samples negative times.
			data[0][i] = xf * (orgData[0][i] - offset);
			data[1][i] = orgData[1][i] * factor;
		}
		
		return data;
	}

	protected double[][] getScaledLogVisibleData(double[][] orgData) {
		throw new UnsupportedOperationException();
	}

	protected double[][] getLogVisibleData(double[][] orgData) {
		throw new UnsupportedOperationException();
	}

	protected void clearData() {
	}

	/**
	 * A null result leaves the previously shown data in place; the runtime type of the array
	 * decides between the string and numeric paths.
	 */
	private void setData(EventData data) {
		this.data = data;
		if (data != null) {
			if (data.data instanceof String[]) {
				setTineStringData((String[])data.data);
			} else {
				setTineData(toDoubleArray(data.data));
			}
		}
	}
	
	public long getTimestamp() {
		return data != null ? data.dataTimestamp : 0L;
	}
	
	public long getSystemStamp() {
		return data != null ? data.systemStamp : 0L;
	}
	
	public boolean isStringType() {
		return data != null && data.data instanceof String[];
	}

	/**
	 * int arrays are widened into a new array, double arrays are returned as is, and anything else
	 * becomes an empty array.
	 */
	private double[] toDoubleArray(Object intOrDoubleArray) {
		if (intOrDoubleArray instanceof int[]) {
			int[] a = (int[]) intOrDoubleArray;
			double[] b = new double[a.length];
			for (int i = 0; i < a.length; ++i) {
				b[i] = a[i];
			}
			return b;
		} else if (intOrDoubleArray instanceof double[]) {
			return (double[]) intOrDoubleArray;
		} else {
			return new double[0];
		}
	}

	public String getTextData() {
		if (data == null) {
			return "";
		}
		return objectToString(data.data);
	}

	/**
	 * Lists arrays one element per line as "index: value", e.g. {3, 4} gives "0: 3\n1: 4"; an
	 * empty array gives an empty string, and other objects use String.valueOf.
	 */
	private String objectToString(Object intOrDoubleArrayOrStruct) {
		if (intOrDoubleArrayOrStruct == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		if (intOrDoubleArrayOrStruct instanceof int[]) {
			int[] a = (int[])intOrDoubleArrayOrStruct;
			if (a.length > 0) {
				result.append("0: ");
				result.append(a[0]);
				for (int i = 1; i < a.length; ++i) {
					result.append('\n');
					result.append(i);
					result.append(": ");
					result.append(a[i]);
				}
			}
		} else if (intOrDoubleArrayOrStruct instanceof double[]) {
			double[] a = (double[])intOrDoubleArrayOrStruct;
			if (a.length > 0) {
				result.append("0: ");
				result.append(a[0]);
				for (int i = 1; i < a.length; ++i) {
					result.append('\n');
					result.append(i);
					result.append(": ");
					result.append(a[i]);
				}
			}
		} else if (intOrDoubleArrayOrStruct instanceof String[]) {
			String[] a = (String[])intOrDoubleArrayOrStruct;
			if (a.length > 0) {
				result.append("0: ");
				result.append(a[0]);
				for (int i = 1; i < a.length; ++i) {
					result.append('\n');
					result.append(i);
					result.append(": ");
					result.append(a[i]);
				}
			}
		} else {
			return String.valueOf(intOrDoubleArrayOrStruct);
		}
		
		return result.toString();
	}

	@Override
	public void setTineData(double[][] tineData) {
		// Missing x values are filled with sample indices, e.g. three y values get x = 0, 1, 2.
		if (tineData[0] == null) {
			double[] data = new double[tineData[1].length];
			for (int i = 0; i < data.length; ++i) {
				data[i] = i; // index
			}
			
			tineData[0] = data;
		}
		// Numeric data replaces any string data, so listeners see tineStringData go to null.
		setTineStringData(null);
		super.setTineData(tineData);
	}

	public void setTineStringData(String[] data) {
		
		// Both null means no change and fires no event; non-null input is copied before it is
		// stored.
		if (tineStringData == null && data == null) {
			return;
		}
		
		String[] oldValue = tineStringData;
		if (data != null) {
			tineStringData = new String[data.length];
			System.arraycopy(data, 0, tineStringData, 0, data.length);
		} else {
			tineStringData = null;
		}
		firePropertyChange("tineStringData", oldValue, tineStringData);
	}

	public String[] getTineStringData() {
		return tineStringData;
	}

	public void setTineData(double[] tineData) {
		setTineData(new double[][] { null, tineData });
	}

	@Override
	public EAVChannel clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("EAVChannel cloning is not supported");
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || !(obj instanceof EAVChannel)) {
			return false;
		}
	
		// Channels are equal when their descriptions match, and hashCode uses the same
		// description.
		return ((EAVChannel) obj).getDescription().equals(this.getDescription());
	}
	
	@Override
	public int hashCode() {
		return getDescription().hashCode();
	}
	
	private void overrideCharacteristics(EventHeader header) {
		// The header's EGU limits become both the current and the default Y range, and the x units
		// are seconds to match the time axis built in getScaledVisibleData.
		originalDefaultMax = header.getDhs().HighEGU;
		originalDefaultMin = header.getDhs().LowEGU;

		setMax(header.getDhs().HighEGU, true);
		setDefaultMax(header.getDhs().HighEGU);
		setMin(header.getDhs().LowEGU, true);
		setDefaultMin(header.getDhs().LowEGU);
		setUnits(header.getDhs().egu);
		setXUnits("seconds");
	}

	@Override
	public String getFullName() {
		return headerInfo.getChannelName() + " [" + headerInfo.getEvent() + "]";
	}

	@Override
	public void setSelectedFrame(int frame) {
		// Reselecting the current frame does nothing; otherwise listeners are told first and the
		// frame loads asynchronously, so the data updates later.
		if (selectedFrame == frame) {
			return;
		}
		int oldValue = selectedFrame;
		selectedFrame = frame;
		firePropertyChange("selectedFrame", oldValue, selectedFrame);
		
		selector.getDismissableExecutor().execute(new DataLoad(selectedFrame));
	}

	@Override
	public int getSelectedFrame() {
		return selectedFrame;
	}
}
