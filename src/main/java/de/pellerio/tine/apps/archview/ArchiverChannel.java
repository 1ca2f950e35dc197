package de.pellerio.tine.apps.archview;

import com.cosylab.gui.displayers.DataConsumer;
import com.cosylab.gui.displayers.DataState;
import com.cosylab.gui.displayers.StringSeqConsumer;
import com.cosylab.util.BitSetUtilities;
import com.cosylab.util.CommonException;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.AcopTransportDataSource;
import de.pellerio.acop.transport.adapters.AdapterFactoryService;
import de.pellerio.acop.transport.adapters.TineDoubleSeqConsumer;
import de.pellerio.acop.transport.adapters.TineStringSeqConsumer;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.RunnableWithID;
import de.pellerio.tine.apps.common.beans.EquationEditor;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.CommonAnnotatedChannel;
import de.pellerio.tine.apps.common.channel.CommonTrendChannel;
import de.pellerio.tine.apps.common.channel.DoubleConsumerAdapter;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.channel.StringArrayChannel;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TArrayType;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.types.IMAGE;

import java.beans.PropertyVetoException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

@SuppressWarnings("unchecked")
public class ArchiverChannel extends CommonAnnotatedChannel implements ArrayChannel, StringArrayChannel {

	/** This enum specifies the subset of data of a device which
	 *  should be displayed when the subdevice is used. Default is
	 *  to display all data (SUBDEVICE*DEVICES data points), but
	 *  can be changed to show the data for all devices for a given
	 *  subdevice (DEVICES data points) or vice versa (SUBDEVICES).
	 */
	public static enum ArrayPresentation {
		ALL,
		DEVICES,
		SUBDEVICES
	}

	/**
	 * Loads the archived array snapshot for one timestamp in the background and publishes it as
	 * the channel's current array, string and image data.
	 */
	private class ArrayHistoryDataThread implements RunnableWithID {

		private long timestamp;

		private boolean central;

		public ArrayHistoryDataThread(long timestamp, boolean central) {
			this.timestamp = timestamp;
			this.central = central;
		}

		/**
		 * Tasks for channels with equal connection parameters report the same ID.
		 */
		public int getID() {
			return getConnectionParameters().hashCode();
		}

		@Override
		public void run() {

			DefaultApplicationService.Snapshot s = engine.getArrayHistoryData(ArchiverChannel.this,
					timestamp, false, central, false);

			if (isImage) {
				orgArrayData = s.data;
			} else if (s.isStringType) {
				orgArrayStringData = s.stringData;
				// String arrays also get a numeric twin. Each entry becomes the hash code of its
				// string, or 0 for null, so numeric consumers see equal strings as equal values.
				orgArrayData = new double[orgArrayStringData.length];
				for (int i = 0; i < orgArrayData.length; i++) {
					orgArrayData[i] = orgArrayStringData[i] == null ? 0
							: orgArrayStringData[i].hashCode();
				}
			} else {
				orgArrayData = s.data;
			}

			long time = Utilities.toUTC(s.time);
			int index = calculateArrayTimestampIndex(time);
			// Do not update actual timestamp
			setSelectedIndex(index, false, false);
			setActualDataTimestamp(time);


			if (isImage) {
				setImage(((ArchiverEngine.IMAGESnapshot)s).image);
			} else if (s.isStringType) {
				setArrayStringData(orgArrayStringData);
				setArrayData(orgArrayData);
			} else {
				setArrayData(orgArrayData);
			}

		}
	}

	private class ArchiverArrayStringConsumer implements TineStringSeqConsumer {

		public void updateValue(long timestamp, long systemstamp, long userstamp,
				String[] value) throws CommonException {

			if (isDestroyed()) {
				return;
			}

			// The numeric twin is sized to the string count but left all zeros. Only the string
			// data is published.
			orgArrayStringData = value;
			orgArrayData = new double[orgArrayStringData.length];

			setArrayStringData(value);
			internalSetArrayDataTimeStamp(timestamp);
		}

		public <D extends DataConsumer> D getDataConsumer(Class<D> type) {
			if (type.isAssignableFrom(getClass())) {
				return (D) this;
			}
			return null;
		}

		public DataConsumer getDefaultDataConsumer() {
			return this;
		}

		public String getName() {
			return ArchiverChannel.this.getName();
		}

		public String[] getSupportedCharacteristics() {
			return ArchiverChannel.this.getSupportedCharacteristics();
		}

		public Class<DataConsumer>[] getSupportedConsumerTypes() {
			return new Class[] { StringSeqConsumer.class };
		}

		public void setCharacteristics(Map characteristics) {
		}

		public void updateDataState(DataState state) {
			ArchiverChannel.this.updateDataState(state);
		}
	}

	/**
	 * -1 means the channel shows the whole value. Values of 0 and above select one bit, counted
	 * from 0.
	 */
	private int channelBit = -1;

	private boolean arrayBitBreakdown = false;

	private String[] archiveSources;

	private int lastTouchedIndex = -1;

	private long referenceTimestamp = 0;

	private long arrayDataTimestamp = 0;

	private double[] referenceValues = new double[0];

	private double[] arrayData = new double[0];

	private double[] orgArrayData = new double[0];

	private String[] orgArrayStringData = new String[0];

	private String[] arrayStringData = new String[0];

	private String[] bitDevicesArray = null;

	private double[] upperTolerance = null;

	private double[] lowerTolerance = null;

	private IMAGE image = null;

	private float absoluteTolerance = Float.NaN;

	private float relativeTolerance = Float.NaN;

	private double rangeMin = Double.NaN;

	private double rangeMax = Double.NaN;

	private String rangeUnits = null;

	private TArchiverSelector.Bit[] bitArray;

	private double[] xAxisData;

	private String function;

	private ConnectionParameters arrayParameters;

	private AcopTransportDataSource arrayDataSource;

	private TineDoubleSeqConsumer arrayConsumer;

	private ArchiverArrayStringConsumer arrayStringConsumer;

	private boolean hasMultipleDevices = false;

	private int numberOfBits = TArchiverSelector.Bit.ALL_BIT.bit;

	private boolean visible = true;

	private boolean useSecondaryAxis = false;

	private boolean channelIsFromFile = false;

	private boolean plotBitsAtZero = false;

	private String bitName;

	private long selectedTimestamp = -1;

	private long actualDataTimestamp = -1;

	/**
	 * Maximum number of live samples appendToBuffer stores before it falls back to a full reload.
	 */
	private int bufferLimit = 3000;

	private String subdeviceName;

	private TArchiverSelector.DeviceSubDevice dsd;

	private boolean spectrum = false;

	private boolean scalar = false;

	private boolean useDeviceDescription = false;

	private boolean isImage = false;

	private ArchiverChannel associatedChannel;

	private ScatterChannel.Reference referenceType = ScatterChannel.Reference.NO_REFERENCE;

	private ArrayPresentation arrayPresentation = ArrayPresentation.ALL;

	private final TArchiverSelector.Field field;

	/**
	 * Constructor.
	 * @param connectionParameters
	 * @param historyParameters
	 * @param units
	 * @param bitName
	 * @param max
	 * @param min
	 * @param description
	 * @param channelBit
	 */
	public ArchiverChannel(ArchiverEngine engine,
			ConnectionParameters connectionParameters,
			HistoryParameters historyParameters,
			String units, String bitName,
			double max, double min,
			String description,
			int channelBit, int deviceIndex, int subindex, String subdeviceName,
			TArchiverSelector.DeviceSubDevice dsd, boolean useDeviceDescription, TArchiverSelector.Field field) {
		super(engine, connectionParameters, historyParameters, units,
				max, min, description, deviceIndex, subindex);
		this.channelBit = channelBit;
		this.bitName = bitName;
		this.subdeviceName = subdeviceName;
		this.dsd = dsd;
		this.useDeviceDescription = useDeviceDescription;
		this.field = field;
	}

	@Override
	public short getFieldFormat() {
		return field == null ? super.getFieldFormat() : field.getFieldFormat();
	}

	@Override
	public Optional<String> getFieldName() {
		return field == null ? super.getFieldName() : Optional.of(field.getName());
	}

	@Override
	public int getFieldIndex() {
		return field == null ? super.getFieldIndex() : field.getIndex();
	}

	/**
	 * Text values of a live structure field (FieldDataSource) go to the channel's text buffer.
	 */
	public void updateValue(long timestamp, long systemstamp, long userstamp, String value) throws CommonException {
		getStringConsumer().updateValue(timestamp, systemstamp, userstamp, value);
	}

	/**
	 * Live data are read at this rate (ms); a running acquisition restarts with it.
	 */
	public synchronized void setPollingRate(int rate) {
		if (connectionParameters.getAccessRate() == rate) {
			return;
		}
		connectionParameters = connectionParameters.deriveWithAccessRate(rate);
		if (isLive()) {
			stopLive();
			startLive();
		}
	}

	public TArchiverSelector.Field getField() {
		return field;
	}

	boolean isUseDeviceDescription() {
		return useDeviceDescription;
	}

	public String getSubdeviceName() {
		return subdeviceName;
	}

	void setBit(TArchiverSelector.Bit bit) {
		channelBit = bit.bit;
		bitName = bit.name;
	}

	/**
	 * Defines whether or not channel's bits should be plotted starting from zero.
	 * Only applies to bitwise channels.
	 *
	 * @param plotAtZero true if the bits should be plotted starting from zero, false otherwise.
	 */
	public void setPlotBitsAtZero(boolean plotAtZero) {
		if (plotBitsAtZero == plotAtZero) {
			return;
		}
		plotBitsAtZero = plotAtZero;
		// The flag has already changed, so its negation is the old value.
		firePropertyChange("plotBitsAtZero", !plotBitsAtZero, plotBitsAtZero);
		updateVisibleData(false);
	}

	/**
	 * Returns whether or not channel's bits should be plotted starting from zero.
	 * Only applies to bitwise channels.
	 *
	 * @return true if the bits should be plotted starting from zero, false otherwise.
	 */
	public boolean isPlotBitsAtZero() {
		return plotBitsAtZero;
	}


	/**
	 * Get data of this channel.
	 * In fact this method will be called individually for each
	 * channel and will return data arrays for this single channel.
	 * In fact own sent oData will be left intact but subclass should provide
	 * its own data in its own new 2D array of doubles.
	 * @param oData original unchanged data
	 * @return channel data, may be also same instance as oData but not necessary
	 */
	@Override
	protected double[][] getData(double[][] oData) {

		if (!visible) {
			return new double[2][0];
		}

		double[][] orgData = super.getData(oData);

		if (orgData == null
				|| orgData[0].length == 0) {
			return orgData;
		}

		synchronized (mutex) {

			if (channelBit >= 0 && orgData[0].length > 0) {

				// A single-bit channel plots only the state of channelBit in each value. The value
				// is cast to long, so any fraction is dropped before the bit test.
				double[][] data = new double[2][orgData[0].length];

				if (plotBitsAtZero) {
					for (int i = 0; i < orgData[0].length; i++) {
						BitSet binary = BitSetUtilities.forLong((long) orgData[1][i]);
						data[1][i] = binary.get(channelBit) ? 1.0 : 0;
						data[0][i] = orgData[0][i];
					}
				} else {
					// Stacked layout: bit k plots at k+1 when clear and at k+1.4 when set, so
					// several bit channels share one axis without overlapping. Example: channelBit
					// 3 plots at 4.0 or 4.4.
					for (int i = 0; i < orgData[0].length; i++) {
						BitSet binary = BitSetUtilities.forLong((long) orgData[1][i]);
						data[1][i] = binary.get(channelBit) ? channelBit + 1.4 : channelBit + 1;
						data[0][i] = orgData[0][i];
					}
				}

				return data;
			}
		}

		// Bit channels return above, so the arithmetic function is only applied to whole-value
		// channels. If evaluation fails, the error is reported and the unmodified values are
		// returned.
		if (function != null) {
			try {
				// Replaces the value row of the array that super.getData returned.
				orgData[1] = EquationEditor.calculateExpression(function, orgData[1]);
			} catch (Exception e) {
				engine.reportException(e);
			}
		}

		return orgData;
	}

	public double getRealMax() {
		return DoubleStream.of(getTineData()[1]).max()
				.orElse(Double.NEGATIVE_INFINITY);
	}

	public double getRealMin() {
		return DoubleStream.of(getTineData()[1]).min()
				.orElse(Double.NEGATIVE_INFINITY);
	}

	/**
	 * Empty data gives NaN, because the result is 0 / 0.
	 */
	public double getRealMean() {
		double[][] data = getTineData();
		return DoubleStream.of(data[1]).sum()
				/ data[1].length;
	}

	@Override
	protected void setLastTouchedValue(double value) {
		// A single-bit channel reports the state of its bit as 0 or 1 instead of the raw value.
		if (channelBit >= 0) {
			BitSet binary = BitSetUtilities.forLong((long) value);
			value = binary.get(channelBit) ? 1.0 : 0;
		}
		super.setLastTouchedValue(value);
	}

	/**
	 * Get Channel bit
	 * @return Channel bit
	 */
	public int getChannelBit() {
		return channelBit;
	}

	@Override
	protected void setLastReceivedValue(double value) {
		if (channelBit >= 0) {
			BitSet binary = BitSetUtilities.forLong((long) value);
			value = binary.get(channelBit) ? 1.0 : 0;
		}
		super.setLastReceivedValue(value);
	}

	/**
	 * Set channel with this configuration.
	 * @param c
	 */
	public void setConfiguration(Configuration c) {

		if (isDestroyed()) {
			return;
		}

		LinLogStyle  s = c.getLinLog();
		setStyle(s);
		setDataDeviceIndex(c.getIndex());
		setHistoryDeviceIndex(c.getIndex());

		// Limits from the configuration are applied only if they differ from each other or if the
		// current limits are unset. Otherwise an equal pair leaves the existing limits alone.
		if (c.getMax() != c.getMin()
				|| Double.isNaN(getMax())
				|| Double.isNaN(getMin())) {
			setMax(c.getMax());
			setDefaultMax(c.getMax());
			setMin(c.getMin());
			setDefaultMin(c.getMin());
		}
		setDataSubindex(c.getSubindex());

		if (c.getUnits() != null  &&  c.getUnits().length() > 0) {
			setUnits(c.getUnits());
		}

		if (c.getHelp() != null && c.getHelp().trim().length() > 0) {
			setDescription(c.getHelp());
		}

		setVisible(c.isVisible());
	}

	@Override
	public String toString() {

		final StringBuilder b=new StringBuilder(200);

		// Comma-separated line: server, property, history index, subindex, two zero fields, min,
		// max, 0 for LIN or 1 otherwise, units, description. NaN limits are written as 32.0.
		return b
				.append(getHistoryParameters().getHistoryServer())
				.append(',').append(' ')
				.append(getHistoryParameters().getHistoryProperty())
				.append(',').append(' ')
				.append(getHistoryParameters().getHistoryIndex())
				.append(',').append(' ')
				.append(getDataSubindex())
				.append(',').append(' ')
				.append(0)
				.append(',').append(' ')
				.append(0)
				.append(',').append(' ')
				.append(Double.isNaN(getMin()) ? 32.0 : getMin())
				.append(',').append(' ')
				.append(Double.isNaN(getMax()) ? 32.0 : getMax())
				.append(',').append(' ')
				.append(getStyle() == LinLogStyle.LIN ? '0' : '1')
				.append(',').append(' ')
				.append(getYUnits())
				.append(',').append(' ')
				.append(getDescription()).toString();
	}

	/**
	 * Sets devices array.
	 * @param devices with devices
	 */
	@Override
	public void setDevicesArray(String[] devices) {
		super.setDevicesArray(devices);
		hasMultipleDevices = (devices != null && devices.length > 1);
	}

	/**
	 * Returns name of this channel formatted like: 'deviceName [index] {bit name or #}'
	 * @return name of this channel formatted like: 'deviceName [index] {bit name or #}'
	 */
	@Override
	public String getName() {

		final String name=getHistoryParameters().getHistoryProperty();
		final StringBuilder sb=new StringBuilder(200);

		sb.append(name);

		if (hasMultipleDevices) {
			sb.append(' ').append('[');
			sb.append(getHistoryParameters().getHistoryDevice());
			if (subdeviceName != null) {
				sb.append('/').append(subdeviceName);
			} else {
				// Subindex 0 is omitted from the name.
				if (getDataSubindex() != 0)
					sb.append('/').append(getDataSubindex());
			}
			sb.append(']');

		}

		if (channelBit >= 0) {
			sb.append(' ').append('{');
			if (bitName != null && !bitName.isEmpty()) {
				sb.append(bitName);
			} else {
				// An unnamed bit is shown 1-based, so channelBit 0 appears as {1}.
				sb.append(channelBit + 1);
			}
			sb.append('}');
		}

		if (field != null) {
			sb.append(' ').append('(').append(field.getName()).append(')');
		}

		return sb.toString();
	}

	/**
	 * Return arrayData
	 * @return arrayData
	 */
	public double[] getArrayData() {
		return arrayData;
	}

	private void setArrayData(double[] data) {

		if (isDestroyed()) {
			return;
		}

		if (data == null)  {
			data = new double[0];
		}

		final double[] oldValue = arrayData;

		if (isArrayBitBreakdown()) {

			// Bit breakdown: splits the value at the data device index into numberOfBits entries
			// of 0 or 1. If the index is outside the data, every entry stays 0.
			arrayData = new double[numberOfBits];

			if (getDataDeviceIndex() >=0 && getDataDeviceIndex() < data.length) {
				BitSet binary = BitSetUtilities.forLong((long) data[getDataDeviceIndex()]);
				for (int i = 0; i < numberOfBits; i++) {
					arrayData[i] = binary.get(i) ? 1.0 : 0;
				}
			}

		} else if (subdeviceName != null && data.length != 0) {

			if (arrayPresentation == ArrayPresentation.ALL) {
				// Unchanged data is skipped without an event in ALL mode and in plain mode. The
				// DEVICES, SUBDEVICES and breakdown branches always rebuild and fire.
				if (Arrays.equals(data, arrayData))  {
					return;
				}
				arrayData = new double[data.length];
				System.arraycopy(data, 0, arrayData, 0, data.length);
			} else if (arrayPresentation == ArrayPresentation.DEVICES) {

				// DEVICES mode: the flat sequence is device-major (device * subdevices +
				// subdevice). One value is picked per device. Example: 3 devices, 4 subdevices and
				// subdevice index 2 give entries 2, 6 and 10.
				arrayData = new double[dsd.devices.length];

				int index = dsd.getSubdeviceIndex(subdeviceName);
				int l = dsd.subdevices.length;

				for (int i = 0; i < arrayData.length; i ++) {
					arrayData[i] = data[(i * l) + index];
				}
			} else if (arrayPresentation == ArrayPresentation.SUBDEVICES) {

				// SUBDEVICES mode: takes the contiguous block of this device. Example: 4
				// subdevices and device index 1 give entries 4..7.
				arrayData = new double[dsd.subdevices.length];

				int index = dsd.getDeviceIndex(getConnectionParameters().getDeviceName());
				int l = arrayData.length * index;

				for (int i = 0; i < arrayData.length; i ++) {
					arrayData[i] = data[l + i];
				}
			}
		} else {
			if (Arrays.equals(data, arrayData))  {
				return;
			}
			arrayData = new double[data.length];
			System.arraycopy(data, 0, arrayData, 0, data.length);
		}

		// A length change invalidates the cached x axis, so it is dropped and rebuilt lazily by
		// getXAxisData before the event.
		if (oldValue != null && arrayData != null
				&& oldValue.length != arrayData.length) {

			double[] old = xAxisData;
			xAxisData = null;
			firePropertyChange("xAxisData", old, getXAxisData());
		}

		firePropertyChange("arrayData", oldValue, arrayData);
	}


	private void setImage(IMAGE image) {

		if (isDestroyed()) {
			return;
		}

		final IMAGE  oldValue = this.image;

		this.image = image;

		firePropertyChange("image", oldValue, this.image);
	}


	/**
	 * Set array data.
	 * @param data to set
	 */
	public void setArrayStringData(String[] data) {

		if (isDestroyed()) {
			return;
		}

		if (data == null)  {
			data = new String[0];
		}
		if (Arrays.equals(data, arrayStringData))  {
			return;
		}
		final String[]   oldValue = arrayStringData;
		arrayStringData = new String[data.length];
		System.arraycopy(data, 0, arrayStringData, 0, data.length);

		firePropertyChange("arrayStringData", oldValue, arrayStringData);
	}

	/**
	 * Return data of this channel.
	 * @return data
	 */
	@Override
	public String[] getArrayStringData() {
		return arrayStringData;
	}

	/**
	 * The method returns array of devices for given channel.
	 * @return array of devices
	 */
	@Override
	public String[] getDevicesArray() {

		if (isArrayBitBreakdown()) {
			return bitDevicesArray;
		} else if (subdeviceName != null) {

			if (arrayPresentation == ArrayPresentation.ALL) {
				return dsd.getNames();
			} else if (arrayPresentation == ArrayPresentation.DEVICES) {
				String[] nam = new String[dsd.devices.length];
				System.arraycopy(dsd.devices, 0, nam, 0, nam.length);
				return nam;
			} else if (arrayPresentation == ArrayPresentation.SUBDEVICES) {
				String[] nam = new String[dsd.subdevices.length];
				System.arraycopy(dsd.subdevices, 0, nam, 0, nam.length);
				return nam;
			}
		}

		return super.getDevicesArray();
	}

	/**
	 * Return the actual device the given index is associated with.
	 * If no index is provided or device has only a single index property,
	 * then this method equals to getDevicesArray()[index].
	 * Otherwise the device at given index is returned. If index is invalid
	 * array out of bounds exception will be thrown.
	 * @param index - property index
	 * @return the actual device the given index is associated with.
	 */
	public String getDeviceName(int index) {
		// With subdevices the index runs over the flat device-major sequence. Example: 4
		// subdevices and index 9 give device 2.
		if (subdeviceName == null) {
			return getDevicesArray()[index];
		}
		return dsd.devices[index / dsd.subdevices.length];
	}

	/**
	 * Return the actual device index for the given index in the sequence.
	 * If no subdevice is associated with the device, then provided index
	 * is returned. Otherwise this method calculates actually associated
	 * device name index.
	 * @param fullindex - index of the device in sequence
	 * @return the actual device index for the given full index of the sequence.
	 */
	public int getDeviceIndex(int fullindex) {
		return subdeviceName == null ? fullindex
				: fullindex / dsd.subdevices.length;
	}

	/**
	 * Return actual device for the given presentation mode.
	 * @param presentation array presentation mode
	 * @return actual device associated with this channel for the given presentation mode
	 */
	String getActualDevice(ArrayPresentation presentation) {

		if (subdeviceName != null) {
			if (presentation == ArrayPresentation.ALL) {
				return getHistoryParameters().getHistoryDevice() + "/" + subdeviceName;
			} else if (presentation == ArrayPresentation.DEVICES) {
				return getHistoryParameters().getHistoryDevice();
			} else if (presentation == ArrayPresentation.SUBDEVICES) {
				return subdeviceName;
			}
		}

		return getHistoryParameters().getHistoryDevice();
	}

	/**
	 * Return actual device index for the given presentation mode.
	 * @param presentation array presentation mode
	 * @return actual device index associated with this channel for the given presentation mode
	 */
	int getActualIndex(ArrayPresentation presentation) {

		if (subdeviceName != null) {
			if (presentation == ArrayPresentation.ALL) {
				return getDataSubindex();
			} else if (presentation == ArrayPresentation.DEVICES) {
				return getDataDeviceIndex();
			} else if (presentation == ArrayPresentation.SUBDEVICES) {
				return dsd.getSubdeviceIndex(subdeviceName);
			}
		}

		return getDataDeviceIndex();

	}

	/**
	 * Sets actual data timestamp as time of the array originating event for
	 * this channel which caused current history data and history timestamp to be
	 * visualized.
	 * @param timestamp actual timestamp
	 */
	private void setActualDataTimestamp(long timestamp) {

		if (this.actualDataTimestamp == timestamp) {
			return;
		}

		final long oldValue = actualDataTimestamp;
		actualDataTimestamp = timestamp;

		firePropertyChange("actualDataTimestamp", oldValue, actualDataTimestamp);
	}

	/**
	 * Get time of the array originating event for
	 * this channel which caused current history data and history timestamp to be
	 * visualized.
	 * @return actual timestamp
	 */
	public long getActualDataTimestamp() {
		return actualDataTimestamp;
	}

	/**
	 * Set tine data (called in case of load of new data).
	 * @param tineData to set
	 */
	@Override
	public void setTineData(double[][] tineData) {
		// Recomputes AVERAGE, MAX or MIN references from the new data.
		super.setTineData(tineData);
		setReferenceType(getReferenceType());
	}

	/**
	 * Set current array timestamp for the given channel from current clock cursor timestamp.
	 * @param timestamp current timestamp
	 */
	public void setArrayDataTimestamp(long timestamp) {

		if (isDestroyed()) {
			return;
		} else if (isLive()) {
			return;
		}

		selectedTimestamp = timestamp;

		// calculateArrayTimestampIndex returns the first sample after a timestamp that falls
		// between samples, so one is subtracted to select the sample before it, unless the
		// timestamp matches a sample or lies at or after the newest one. Example: samples
		// 10, 20, 30 and cursor 25 give 2, which selects index 1. The result is clamped to 0.
		int index = calculateArrayTimestampIndex(timestamp);
		if (index < tineData[0].length && tineData[0][index] > Utilities.toTineTime(timestamp)) {
			index--;
		}
		if (index < 0) {
			index = 0;
		}

		setSelectedIndex(index, true, true);
	}

	/**
	 * Set index in data and history of this array channel.
	 * @param index
	 */
	@Override
	public void setSelectedIndex(int index) {
		// Clearing selectedTimestamp makes the reload use the sample's own timestamp, which is set
		// just before the reload in the private overload.
		selectedTimestamp = -1;
		setSelectedIndex(index, true, true);
	}

	/**
	 * Set index in data and history of this array channel.
	 * @param index
	 */
	private void setSelectedIndex(int index, boolean reloadData, boolean setActualTimestamp) {

		if (isDestroyed()) {
			return;
		} else if (isLive()) {
			return;
		}

		// Indices outside the loaded data, and the already selected index, are ignored. Live
		// channels and destroyed channels ignore selection entirely.
		if (tineData == null || !(tineData[0].length > index)) {
			return;
		}

		if (index == getSelectedIndex()) {
			return;
		}

		long time = selectedTimestamp;
		super.setSelectedIndex(index);

		long timestamp = Utilities.toUTC(tineData[0][index]);
		// Must precede setIndex: when no cursor time was given (-1), the reload reads
		// arrayDataTimestamp.
		internalSetArrayDataTimeStamp(timestamp);

		// Update associated channels
		setIndex(index, time, timestamp, reloadData, setActualTimestamp);
	}

	/**
	 * Walks the associatedChannel chain, updating timestamps on each link. Only the last channel
	 * in the chain, which has no association, loads history or sets the actual timestamp. The
	 * chain must not loop back on itself, or this recursion never ends.
	 */
	private void setIndex(int index, long time, long timestamp, boolean reloadData, boolean setActualTimestamp) {
		if (associatedChannel == null) {
			if (reloadData) {
				engine.getDismissableExecutorService()
						.execute(new ArrayHistoryDataThread(time == -1
								? arrayDataTimestamp : time, getHasCentralData()));
			} else if (setActualTimestamp) {
				setActualDataTimestamp(timestamp);
			}
		} else {

			associatedChannel.internalSetArrayDataTimeStamp(timestamp);
			associatedChannel.setIndex(index, time, timestamp, reloadData, setActualTimestamp);
		}
	}

	private void internalSetArrayDataTimeStamp(long stamp) {
		if (stamp == arrayDataTimestamp) {
			return;
		}
		long oldValue = arrayDataTimestamp;
		arrayDataTimestamp = stamp;
		firePropertyChange("arrayDataTimestamp", oldValue, arrayDataTimestamp);
	}

	/**
	 * The method returns the position of array point index
	 * in data for the given time stamp.
	 * @param timestamp for calculation
	 * @return index
	 */
	private int calculateArrayTimestampIndex(long timestamp){

		double arrayTimestamp = Utilities.toTineTime(timestamp);

		if (tineData[0].length == 0 || tineData[0][0]>=arrayTimestamp) {
			return 0;
		} else if (tineData[0][tineData[0].length-1]<=arrayTimestamp) {
			return tineData[0].length-1;
		}

		for (int k=0;k<tineData[0].length-1;k++) {
			if (tineData[0][k]==arrayTimestamp) {
				return k;
			} else if (tineData[0][k]<arrayTimestamp && tineData[0][k+1]>arrayTimestamp) {
				return k+1;
			}
		}

		return 0;
	}

	/**
	 * Sets the array bit breakdown mode on and off.
	 * If on is true, then the arrayData array will be filled with
	 * binary states of bits (8,16,32) of arrayData.
	 * Otherwise the whole arrayData is returned.
	 * Default constructor value = false.
	 * @param arrayBitBreakdown true or false
	 */
	public void setArrayBitBreakdown(boolean arrayBitBreakdown) {

		if (this.arrayBitBreakdown == arrayBitBreakdown) {
			return;
		}

		this.arrayBitBreakdown = arrayBitBreakdown;

		if (this.arrayBitBreakdown) {

			if (bitArray == null) {
				// Labels are built from the current numberOfBits when breakdown is switched on.
				// Later changes to numberOfBits do not relabel them. Named bits come first, and
				// the rest are numbered from 1.
				bitDevicesArray = IntStream.range(1, numberOfBits + 1)
						.mapToObj(i -> "Bit # " + i).toArray(String[]::new);
			}  else {
				bitDevicesArray = new String[numberOfBits];
				for (int i = 0; i < numberOfBits && i < bitArray.length; i++) {
					bitDevicesArray[i] = bitArray[i].toString();
				}
				if (numberOfBits > bitArray.length) {
					for (int i = bitArray.length; i < numberOfBits; i++) {
						bitDevicesArray[i] = "Bit #" + (i + 1);
					}
				}
			}
		}

		// Old reference values no longer match the new array length, so the reference is cleared
		// before the array is rebuilt from orgArrayData.
		setArrayReferenceTimestamp(0);
		setArrayReferenceValues(null);
		setArrayData(orgArrayData);

		firePropertyChange("arrayBitBreakdown", !arrayBitBreakdown, arrayBitBreakdown);
	}

	/**
	 * Return whether or not this array data is works in bit break down mode.
	 * If true, then the arrayData array is filled with
	 * binary states of bits (8,16,32) of arrayData.
	 * Otherwise the whole arrayData is returned.
	 * Default constructor value = false.
	 * @return isArrayBitBreakdown
	 */
	public boolean isArrayBitBreakdown() {
		return arrayBitBreakdown;
	}

	/**
	 * Return the time stamp of current array data.
	 * @return arrayDataTimestamp
	 */
	public long getArrayDataTimestamp() {
		return arrayDataTimestamp;
	}

	/**
	 * Return all devices associated for this channel data property.
	 * @return dsd DeviceSubDevice
	 */
	public TArchiverSelector.DeviceSubDevice getAllDevices() {
		return dsd;
	}

	/**
	 * Clones archiver channel and its parameters.
	 * @return clone of archiver channel.
	 */
	@Override
	public ArchiverChannel clone() {
		// tineData, the devices array and arrayStringData are copied. orgArrayData, arrayData and
		// orgArrayStringData are shared with this channel by reference.
		ArchiverChannel c = new ArchiverChannel(
				(ArchiverEngine) engine,
				connectionParameters.clone(),
				historyParameters.clone(),
				getYUnits(),
				bitName,
				getMax(),
				getMin(),
				description, channelBit,
				getDataDeviceIndex(), getDataSubindex(),
				subdeviceName, dsd, useDeviceDescription, field);
		c.setPlotBitsAtZero(plotBitsAtZero);
		c.setTotalNumberOfPointsCentral(getTotalNumberOfPointsCentral());
		c.setTotalNumberOfPointsLocal(getTotalNumberOfPointsLocal());
		c.setScaledData(isScaledData());
		c.setStyle(getStyle());
		c.setAutoScale(isAutoScale());
		c.setDefaultMax(getOriginalDefaultMax());
		c.setDefaultMin(getOriginalDefaultMin());
		c.setUnits(getYUnits());
		double[][] data = getTineData();
		double[][] clone = new double[2][data[0].length];
		System.arraycopy(data[0], 0, clone[0], 0, data[0].length);
		System.arraycopy(data[1], 0, clone[1], 0, data[0].length);
		c.setTineData(clone);
		c.setSystemStamps(systemStamps);
		c.setLoadedHistoryDateSpan(getLoadedHistoryDateSpan());
		c.setSelectedIndex(getSelectedIndex());
		c.arrayDataTimestamp = arrayDataTimestamp;
		double[] historyData = new double[arrayData.length];
		System.arraycopy(arrayData, 0, historyData, 0, historyData.length);
		c.orgArrayData = orgArrayData;
		c.arrayData = arrayData;
		// Runs after the array fields are assigned, so breakdown mode is derived from the shared
		// orgArrayData.
		c.setArrayBitBreakdown(isArrayBitBreakdown());
		if (super.getDevicesArray() != null) {
			String[] devices = new String[super.getDevicesArray().length];
			System.arraycopy(super.getDevicesArray(), 0, devices, 0, devices.length);
			c.setDevicesArray(devices);
		}
		String[] stringData = new String[arrayStringData.length];
		System.arraycopy(arrayStringData, 0, stringData, 0, stringData.length);
		c.arrayStringData = stringData;
		c.orgArrayStringData = orgArrayStringData;
		c.updateVisibleData(false);
		c.setVisible(isVisible());

		return c;
	}


	/**
	 * Method for grabbing of values to set as reference values for function derivation calculation.
	 */
	public synchronized void grabArrayReferenceValues() {

		if (arrayData == null) {
			return;
		}

		double[] reference = new double[arrayData.length];
		System.arraycopy(getArrayData(), 0, reference, 0, reference.length);

		setArrayReferenceTimestamp(getArrayDataTimestamp());
		setArrayReferenceValues(reference);
	}

	/**
	 * Method for setting of values which will be set as reference values for function derivation calculation.
	 */
	public void setArrayReferenceValues(double[] reference) {
		final double[] oldValue =  referenceValues;
		referenceValues = reference;
		firePropertyChange("arrayReferenceValues", oldValue, referenceValues);
	}

	private void setArrayReferenceTimestamp(long timestamp) {
		if (referenceTimestamp == timestamp) {
			return;
		}
		final long oldValue = referenceTimestamp;
		referenceTimestamp = timestamp;
		firePropertyChange("arrayReferenceTimestamp", oldValue, timestamp);

	}

	/**
	 * Method for getting of values which will be set as reference values for function derivation calculation.
	 */
	@Override
	public double[] getArrayReferenceValues() {
		return referenceValues;
	}

	@Override
	public long getArrayReferenceTimestamp() {
		return referenceTimestamp;
	}

	/**
	 * Return the index of last touched array data point.
	 * @return lastTouchedIndex
	 */
	public int getLastTouchedIndex() {
		return lastTouchedIndex;
	}

	/**
	 * Set the index of last touched array data point.
	 * @param index
	 */
	public void setLastTouchedIndex(int index) {

		if (isDestroyed()) {
			return;
		}

		final int oldValue = lastTouchedIndex;

		lastTouchedIndex = index;

		firePropertyChange("lastTouchedIndex", oldValue, lastTouchedIndex);
	}

	@Override
	protected synchronized void stopLive() {
		super.stopLive();
		stopArrayLive();
	}

	/**
	 * Starts array live.
	 */
	public void startArrayLive() {

		if (isDestroyed()) {
			return;
		}

		// Opens a polled connection to the whole array property at the channel's access rate.
		// arrayParameters is rebuilt on every call, but a data source is only created if none
		// exists.
		arrayParameters = new ConnectionParameters("TINE",
				connectionParameters.getDeviceContext(),
				connectionParameters.getDeviceGroup(), "#0",
				connectionParameters.getDeviceProperty(), AccessMode.POLL,
				connectionParameters.getAccessRate(),
				ConnectionParameters.ACTUAL_PROPERTY_SIZE);

		if (arrayDataSource == null) {
			try {
				arrayDataSource = AdapterFactoryService.getInstance()
						.getAdapterFactory()
						.createDataSource(arrayParameters, getCharacteristics());

				if (isTextType()) {
					arrayDataSource.addConsumer(getArrayStringConsumer());
				} else {
					arrayDataSource.addConsumer(getArrayConsumer());
				}
			} catch (ConnectionFailed e) {
				engine.reportException(e);
			} catch (PropertyVetoException e) {
				engine.reportException(e);
			}
		}
	}

	/**
	 * Stops array live if running.
	 */
	public void stopArrayLive() {
		if (arrayDataSource != null) {
			// Both consumers are removed because only one of them was added, depending on the text
			// type. The getters create a consumer if it is missing.
			arrayDataSource.removeConsumer(getArrayConsumer());
			arrayDataSource.removeConsumer(getArrayStringConsumer());
			AdapterFactoryService.getInstance()
			.getAdapterFactory().releaseDataSource(arrayDataSource);
			arrayDataSource = null;
		}
	}

	private TineDoubleSeqConsumer getArrayConsumer() {
		if (arrayConsumer == null) {
			arrayConsumer = new DoubleConsumerAdapter() {

				public void updateValue(long timestamp, long systemstamp,
						long userstamp, double[] value) throws CommonException {
					// Live array data replaces the original array before the visible array is
					// derived from it.
					orgArrayData = value;
					setArrayData(value);
					internalSetArrayDataTimeStamp(timestamp);
				}
			};
		}
		return arrayConsumer;
	}

	private TineStringSeqConsumer getArrayStringConsumer() {
		if (arrayStringConsumer == null) {
			arrayStringConsumer = new ArchiverArrayStringConsumer();
		}
		return arrayStringConsumer;
	}

	/**
	 * Method is used to define new channel characteristics.
	 * Please specify only those characteristics you would like to change.
	 * The data source will send only those characteristics which changed since
	 * the last data source update.
	 */
	@Override
	public void setCharacteristics(Map ch) {
		Object o;

		// The field's format is written into the caller's map before it is evaluated below, so it
		// takes precedence over a server-supplied dataFormat.
		if (field != null) {
			ch.put("dataFormat", TFormat.valueOf(field.getFieldFormat()));
		}

		o = ch.get("sequenceLength");
		// This only ever raises hasMultipleDevices to true. Only setDevicesArray can clear it
		// again.
		if (!hasMultipleDevices) {
			hasMultipleDevices = (o != null && (Integer) o > 1);
		}

		o = ch.get("numberOfBits");
		if (o != null) {
			setNumberOfBits((Integer) o);
		}

		if (channelBit != TArchiverSelector.Bit.ALL_BIT.bit && isBitChannel()) {
			setMax(Double.NaN, false);
			setMin(Double.NaN, false);
			setDefaultMax(Double.NaN);
			setDefaultMin(Double.NaN);
			// Graph ceiling for a bit channel, with headroom above the top stacked trace, which
			// sits at n + 0.4. Other widths are scaled by 1.2 and truncated by the compound
			// assignment, for example 12 bits gives 14.
			int n = numberOfBits;
			if (n == 32) {
				n = 40;
			} else if (n == 64) {
				n = 70;
			} else if (n == 24) {
				n = 30;
			} else if (n == 16) {
				n = 20;
			} else if (n == 8) {
				n = 10;
			} else {
				n *= 1.2;
			}
			ch.put("maximum", new Float(n));
			ch.put("minimum", new Float(0) );
			ch.put("graphMax", new Float(n));
			ch.put("graphMin", new Float(0));
		}

		o = ch.get("dataFormat");
		if (o != null) {
			int val = ((TFormat)o).getValue();
			// Either marker below makes the channel a spectrum. spectrum is private and only ever
			// set to true, so it stays set for the life of the channel.
			if (val == 28) {
				spectrum = true;
			}
		}

		o = ch.get("arrayType");
		if (o != null) {
			int val = ((TArrayType)o).getValue();
			if ((val & 0x20) == 32) {
				spectrum = true;
			}
			scalar = ((TArrayType)o).isScalar();
		}

		o = ch.get("rangeMin");
		// A zero range limit only replaces an unset (NaN) limit, so a later zero does not
		// overwrite a non-zero range already received.
		if (o != null
				&& (((Float)o).floatValue() != 0 || Double.isNaN(rangeMin))) {
			rangeMin = (double) ((Float)o).floatValue();
		}

		o = ch.get("rangeMax");
		if (o != null
				&& (((Float)o).floatValue() != 0 || Double.isNaN(rangeMax))) {
			rangeMax = (double) ((Float)o).floatValue();
		}

		o = ch.get("rangeUnits");
		if (o != null) {
			rangeUnits = (String)o;
		}

		// The overrides above must be in the map before the superclass processes it.
		super.setCharacteristics(ch);
	}

	public double getRangeMax() {
		return rangeMax;
	}

	public double getRangeMin() {
		return rangeMin;
	}

	public String getRangeUnits() {
		return rangeUnits;
	}


	/**
	 * Returns true in case this array channel represents a spectrum data e.g. x/y pairs..
	 *
	 * @return true in case this array channel represents a spectrum data e.g. x/y pairs..
	 */
	public boolean isSpectrum() {
		return spectrum;
	}

	/**
	 * Returns true in case this channel represents scalar data.
	 *
	 * @return true in case this channel represents scalar data.
	 */
	public boolean isScalar() {
		return scalar;
	}

	/**
	 * Set channel description.
	 */
	@Override
	protected void setDescription(String description) {
		super.setDescription(description);
	}

	/**
	 * Set channel number of bits.
	 */
	private void setNumberOfBits(int no) {

		if (numberOfBits == no) {
			return;
		}

		int oldValue = numberOfBits;

		numberOfBits = no;

		firePropertyChange("numberOfBits", oldValue, numberOfBits);

	}

	/**
	 * Returns whether the channel contains binary numeric data, judged by
	 * its bit data format or by the units "bits" or "hex".
	 * @return true for a bit channel, false otherwise or if the format is unknown.
	 */
	@Override
	public boolean isBitChannel() {

		TFormat format = getFormat();

		if (format == null) {
			return false;
		}

		final short val = format.getValue();


		return val == 11
				|| val == 50
				|| val == 51
				|| val == 52
				|| val == 53
				|| Objects.equals(getYUnits(), "bits")
				|| Objects.equals(getYUnits(), "hex");
	}

	public double[] getPeakData() {
		throw new UnsupportedOperationException("Peak hold not supported in archiver.");
	}

	public boolean isPeakHold() {
		return false;
	}

	public void setPeakHold(boolean hold) {
	}

	/**
	 * Return this channel as a configuration.
	 * @return configuration of this channel
	 */
	public Configuration toConfiguration() {
		return new Configuration(connectionParameters.getDeviceContext(),
				historyParameters.getHistoryServer(),
				connectionParameters.getDeviceGroup(),
				historyParameters.getHistoryProperty(),
				historyParameters.getHistoryDevice(),
				historyParameters.getHistoryIndex(), getDataSubindex(),
				getMin(), getMax(), getYUnits(),
				getDescription(),
				isVisible(),
				getStyle());
	}

	/**
	 * Get preferred display mode for this channel.
	 * @return preferred display mode for this channel.
	 */
	@Override
	public AcopDisplayMode getPreferredDisplayMode() {
		if (isUseSecondaryAxis()) {
			return AcopDisplayMode.PolyLineCross;
		}
		return AcopDisplayMode.PolyLineDots;
	}

	/**
	 * @return the thresholds
	 */
	public double[][] getThresholds() {
		return new double[2][0];
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// channelBit and field are part of the identity, so per-bit and per-field channels on the
		// same property are distinct.
		result = prime * result + channelBit;
		result = prime * result + (field == null ? 0 : field.hashCode());
		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ArchiverChannel)) {
			return false;
		}

		return super.equals(obj)
				&& ((ArchiverChannel) obj).channelBit == channelBit
				&& Objects.equals(field, ((ArchiverChannel) obj).getField());
	}

	/**
	 * Returns whether or not this object is visible in diagram.
	 * @return whether or not this object is visible in diagram (checked).
	 */
	public boolean isSelected() {
		return ((ArchiverEngine)engine).isChannelSelected(this);
	}

	private boolean secondaryAxis = false;

	@Override
	public void setStyle(LinLogStyle style) {
		// LOG is stored as REAL_LOG. Every non-linear style puts the channel on the secondary axis
		// unless its data is scaled.
		if (style == LinLogStyle.LOG) {
			style = LinLogStyle.REAL_LOG;
		}
		secondaryAxis = (style != LinLogStyle.LIN);
		setUseSecondaryAxis(secondaryAxis && !isScaledData());
		super.setStyle(style);
		updateVisibleData(false);
	}

	@Override
	public void setScaledData(boolean scaled) {
		super.setScaledData(scaled);
		// Rechecks the secondary axis, because scaling overrides the style's choice.
		setUseSecondaryAxis(secondaryAxis && !isScaledData());
	}

	public boolean isUseSecondaryAxis() {
		return useSecondaryAxis;
	}


	/**
	 * @param use the useSecondaryAxis to set
	 */
	private void setUseSecondaryAxis(boolean use) {

		if (useSecondaryAxis == use) {
			return;
		}

		useSecondaryAxis = use;

		firePropertyChange("useSecondaryAxis", !use, use);
	}

	public boolean isFromFile() {
		return channelIsFromFile;
	}

	void setChannelIsFromFile(boolean fromFile) {
		channelIsFromFile = fromFile;
	}

	public void setBitArray(TArchiverSelector.Bit[] bitArray) {
		this.bitArray = bitArray;
		if (bitArray != null && bitArray.length > 0) {
			// The bit count is passed through setCharacteristics so that the bit-channel range
			// logic runs.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("numberOfBits", bitArray.length);

			// Single-bit channels drop their default limits, because setCharacteristics replaces
			// the graph range with one derived from the bit count.
			if (channelBit != TArchiverSelector.Bit.ALL_BIT.bit && isBitChannel()) {
				originalDefaultMax = Double.NaN;
				originalDefaultMin = Double.NaN;
			}

			setCharacteristics(map);
		}
	}

	TArchiverSelector.Bit[] getBitArray() {
		return bitArray;
	}

	/**
	 * Return property name for given index.
	 * @param index
	 * @return property name for given index
	 */
	public String getPropertyForIndex(int index) {
		return getConnectionParameters().getDeviceProperty();
	}

	/**
	 * Return array size for this channel.
	 * @return array size for this channel
	 */
	public int getDevicesSize() {

		// With subdevices, the size comes from the sequenceLength characteristic when present.
		// Otherwise it comes from the superclass device list.
		if (subdeviceName != null) {

			Object o = getCharacteristics().get("sequenceLength");
			if (o != null) {
				return ((Integer)o).intValue();
			}
		}

		return super.getDevicesArray().length;
	}

	/**
	 * Returns array of archive servers which are holding data
	 * for this array. Index of source contains the data for
	 * the given index of devices associated to the data index.
	 * If null, please check full name of the archive property
	 * to get the archive server on which this property resides.
	 * @return null or array of archive sources for this property.
	 */
	public String[] getArchiveSources() {
		return archiveSources;
	}

	void setArchiveSources(String[] sources) {
		archiveSources = sources;
		if (sources != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("<html>");
			sb.append(historyParameters.getHistoryContext()).append('/')
			.append(historyParameters.getHistoryServer()).append('/')
			.append(historyParameters.getHistoryDevice());

			if (subdeviceName != null) {
				sb.append('(').append(subdeviceName).append(')');
			}

			sb.append(' ').append('[')
			.append(historyParameters.getHistoryProperty()).append("]<br>");
			String[] devices = getDevicesArray();
			for (int i = 0; i < sources.length; i++) {
				// A device name is listed per source only when the device and source counts match.
				// Otherwise every line uses the connection's device name.
				if (devices != null && devices.length == sources.length) {
					sb.append(devices[i]);
				} else {
					sb.append(getConnectionParameters().getDeviceName());
				}
				sb.append(':').append(' ').append(sources[i]);
				if (i < sources.length - 1) {
					sb.append("<br>");
				}
			}
			sb.append("</html>");
			detailedDescription = sb.toString();
		} else {
			detailedDescription = getFullName();
		}
	}

	/**
	 * Returns full property name which can be exported to
	 * archive viewer.
	 * @return full property name which can be exported to archive viewer.
	 */
	String getExportedName() {

		ConnectionParameters cp = getConnectionParameters();

		// Uses the archive source at the data device index when it is in range. Otherwise the name
		// is built from the connection parameters.
		if (archiveSources != null) {
			// Archive info is found
			int index = getDataDeviceIndex();
			if (archiveSources.length > index && index > -1) {
				return archiveSources[index];
			}
		}

		return cp.getDeviceContext() + "/" + cp.getDeviceGroup() + "/" +
			cp.getDeviceName() + "/" + cp.getDeviceProperty();
	}

	void setAbsoluteTolerance(float absoluteTolerance) {
		this.absoluteTolerance = absoluteTolerance;
	}

	void setRelativeTolerance(float relativeTolerance) {
		this.relativeTolerance = relativeTolerance;
	}

	public float getAbsoluteTolerance() {
		return absoluteTolerance;
	}

	public float getRelativeTolerance() {
		return relativeTolerance;
	}

	public void setToleranceData(double[] upper, double[] lower) {
		upperTolerance = upper;
		lowerTolerance = lower;
	}

	public double[] getUpperTolerance() {
		return upperTolerance;
	}

	public double[] getLowerTolerance() {
		return lowerTolerance;
	}

	/**
	 * Set array presentation mode for this channel in case this channel is an array.
	 * @param arrayPresentation array presentation mode
	 */
	public void setArrayPresentation(ArrayPresentation arrayPresentation) {

		if (this.arrayPresentation == arrayPresentation) {
			return;
		}

		final ArrayPresentation oldValue = this.arrayPresentation;
		this.arrayPresentation = arrayPresentation;

		// The visible array is re-derived from the untouched original data for the new mode.
		setArrayData(orgArrayData);

		firePropertyChange("arrayPresentation", oldValue, arrayPresentation);

	}

	/**
	 * Return array presentation mode for this channel in case this channel is an array.
	 * @return array presentation mode
	 */
	public ArrayPresentation getArrayPresentation() {
		return arrayPresentation;
	}

	/**
	 * Append val to this channel's buffer.
	 * @param val value to append
	 * @param timestamp assciated with the value
	 * @param systemStamp associated with the value
	 * @return true on success, false otherwise.
	 */
	protected boolean appendToBuffer(double val, long timestamp, long systemStamp) {

		// While suspended, for example during clearData or a pending reload, incoming values are
		// rejected.
		if (suspended > 0) {
			return false;
		}

		double[][] data = null;
		// Tolerance band around the new value. Example: val 10, relative 0.1, absolute 0.5 gives
		// upper 11.5 and lower 8.5. The tolerances default to NaN, which makes the bands NaN until
		// they are set.
		double upper = (val*(1.0+relativeTolerance)+absoluteTolerance);
        double lower = (val*(1.0-relativeTolerance)-absoluteTolerance);
        double[] upperTol = null;
        double[] lowerTol = null;
        double[] sysStData = null;

		long liveSpan = getLiveSpan();

		synchronized (mutex) {
			try {
				double tineTime = Utilities.toTineTime(timestamp);

				// Three cases: two or more samples (append or trim), exactly one sample (build a
				// two-point buffer), and none (start a new buffer with the value alone).
				if (tineData[0].length > 1) {
					long currentTime = timestamp;
					// As long as the oldest sample is still inside the live span, the value is
					// simply appended and nothing is dropped.
					if (currentTime - liveSpan < Utilities.toUTC(tineData[0][0])) {
						data = new double[2][tineData[0].length+1];
						System.arraycopy(tineData[0], 0, data[0], 0, tineData[0].length);
						System.arraycopy(tineData[1], 0, data[1], 0, tineData[0].length);
						data[0][data[0].length-1] = tineTime;
						data[1][data[0].length-1] = val;
						if (upperTolerance != null && lowerTolerance != null) {
	                        upperTol = new double[tineData[0].length + 1];
	                        lowerTol = new double[tineData[0].length + 1];
	                        System.arraycopy(upperTolerance, 0, upperTol, 0, tineData[0].length);
	                        System.arraycopy(lowerTolerance, 0, lowerTol, 0, tineData[0].length);
	                        upperTol[upperTol.length - 1] = upper;
	                        lowerTol[upperTol.length - 1] = lower;
	                    }
						if (systemStamps != null) {

							sysStData = new double[systemStamps.length + 1];

							System.arraycopy(systemStamps, 0, sysStData, 0, systemStamps.length);
							sysStData[sysStData.length - 1] = systemStamp;
						}
					} else {
						// The oldest sample has left the live window, so the buffer is trimmed. i
						// becomes the first sample newer than the window start and is clamped to
						// 1..length-1. That keeps sample i-1 available as the leading value and
						// keeps the copy lengths non-negative.
						int i = 1;
						long startStamp = currentTime - liveSpan;
						for (i = 1; i < tineData[0].length; i++) {
							if (startStamp < Utilities.toUTC(tineData[0][i])) {
								break;
							}
						}

						if (i == tineData[0].length) {
							i--;
						}

						if (i < 1) {
							i = 1;
						}

						// The trimmed buffer holds samples i..end, one leading sample and the new
						// value, so its length is length - i + 2. Example: samples at 0, 10, 20,
						// 30 with the window starting at 15 give i = 2, and the result is [15
						// (value of sample 1), 20, 30, new], four entries.
						data = new double[2][tineData[0].length - i + 2];
						System.arraycopy(tineData[0], i, data[0], 1, tineData[0].length - i);
						System.arraycopy(tineData[1], i, data[1], 1, tineData[0].length - i);
						// The value of the last sample before the window is redrawn at the window
						// start, so the trace begins at the edge of the window instead of at the
						// first retained sample.
						data[1][0] = tineData[1][i-1];
						data[0][0] = Utilities.toTineTime(currentTime - liveSpan);
						data[0][data[0].length - 1] = tineTime;
						data[1][data[0].length - 1] = val;
						if (upperTolerance != null && lowerTolerance != null) {
	                        upperTol = new double[tineData[0].length - i + 2];
	                        lowerTol = new double[tineData[0].length - i + 2];
	                        System.arraycopy(upperTolerance, i, upperTol, 1, tineData[0].length - i);
	                        System.arraycopy(lowerTolerance, i, lowerTol, 1, tineData[0].length - i);
	                        upperTol[upperTol.length - 1] = upper;
	                        lowerTol[upperTol.length - 1] = lower;

	                        upper = (tineData[1][i-1] * (1.0 + relativeTolerance) + absoluteTolerance);
	                        lower = (tineData[1][i-1] * (1.0 - relativeTolerance) - absoluteTolerance);
	                        upperTol[0] = upper;
	                        lowerTol[0] = lower;
	                    }

						if (systemStamps != null) {
							sysStData = new double[systemStamps.length - i + 2];

							// System stamps start at i-1, one entry earlier than the data copy, so
							// entry 0 lines up with the leading sample.
							System.arraycopy(systemStamps, i-1, sysStData, 0, systemStamps.length - i + 1);

							sysStData[sysStData.length - 1] = systemStamp;
						}
					}
				} else if (tineData[0].length == 1) {
					data = new double[][]{{tineData[0][0], tineTime}, {tineData[1][0], val}};
					double nupper = (tineData[1][0] * (1.0 + relativeTolerance) + absoluteTolerance);
	                double nlower = (tineData[1][0] * (1.0 - relativeTolerance) - absoluteTolerance);
	                upperTol = new double[] {nupper, upper};
	                lowerTol = new double[] {nlower, lower};
			        if (systemStamps != null) {
			        	sysStData = new double[]{systemStamps[0], systemStamp};
			        }
				} else {
					data = new double[][]{{tineTime}, {val}};
	                upperTol = new double[]{upper};
	                lowerTol = new double[]{lower};
					sysStData = new double[]{systemStamp};
				}
			} catch (Exception e) {
				engine.reportException(e);
				return false;
			}
		}

		// A buffer longer than bufferLimit is not stored. Instead, the channel is suspended and a
		// full live reload is started, unless a load is already running or pending. The value is
		// dropped and false is returned either way.
		if (data[0].length > bufferLimit ) {
			if (getStatus().getStatus() != ChannelStatus.Status.Loading
					&& getStatus().getStatus() != ChannelStatus.Status.PendingLoad) {
				suspend();
				CommonTrendChannel.LiveThread th = new CommonTrendChannel.LiveThread(this, liveSpan, false);
				// When the engine is set to run threads itself, the reload runs on the calling
				// thread. Otherwise it goes to the executor.
				if (engine.isThreadExecutor()) {
					th.run();
				} else {
					engine.getExecutorService().execute(th);
				}
			}
			return false;
		}

		// Stamps and tolerances are stored before setTineData, so they are already in place when
		// the new data is published.
		setSystemStamps(sysStData);
		setToleranceData(upperTol, lowerTol);
		setTineData(data);

		return true;
	}

	@Override
	protected void clearData() {
		suspend();
		super.clearData();
		resume();
	}

	/**
	 * Return X data. Default = [0, arrayData.length).
	 * @return X axis data
	 */
	double[] getXAxisData() {

		double[] arrayData = getArrayData();

		// Built lazily and cached until the array length changes. With a usable range it is linear
		// from rangeMin, with step (max - min) / length. Example: range 0..10 over 5 points gives
		// 0, 2, 4, 6, 8. Otherwise the axis is the plain indices.
		if (xAxisData == null && arrayData != null && arrayData.length != 0) {

			xAxisData = new double[getArrayData().length];
			double diff = rangeMax-rangeMin;

			if (diff == 0 || Double.isNaN(diff)) {
				for (int i = 0; i < xAxisData.length; i++) {
					xAxisData[i] = i;
				}
			} else {
				diff /= xAxisData.length;
				for (int i = 0; i < xAxisData.length; i++) {
					xAxisData[i] = rangeMin + i * diff;
				}
			}
		}
		return xAxisData;
	}

	public void setReferenceType(ScatterChannel.Reference reference) {
		final ScatterChannel.Reference oldValue = referenceType;
		referenceType = reference;
		switch (reference) {
		case NO_REFERENCE:
			setReferenceValue(Double.NaN);
			break;
		case AVERAGE:
			setReferenceValue(getRealMean());
			break;
		case MAX:
			setReferenceValue(getRealMax());
			break;
		case MIN:
			setReferenceValue(getRealMin());
			break;
		default:
			break;
		}

		firePropertyChange("referenceType", oldValue, referenceType);
	}

	public ScatterChannel.Reference getReferenceType() {
		return referenceType;
	}

	/**
	 * Mirrors the associated channel's array and actual timestamps into this channel. A null
	 * channel is ignored. Each call adds another listener.
	 */
	void setAssociatedChannel(ArchiverChannel channel) {
		if (channel != null) {
			associatedChannel = channel;
			associatedChannel.addPropertyChangeListener(evt -> {
				String name = evt.getPropertyName();
				if ("arrayDataTimestamp".equals(name)) {
					internalSetArrayDataTimeStamp(associatedChannel.getArrayDataTimestamp());
				} else if ("actualDataTimestamp".equals(name)) {
					setActualDataTimestamp(associatedChannel.getActualDataTimestamp());
				}
			});
		}
	}

	public ArchiverChannel getArrayChannel() {
		return associatedChannel == null ? this : associatedChannel;
	}

	/**
	 * Calculates and returns the number of visible data points.
	 * @return the number of visible data points
	 */
	int getNumberOfVisiblePoints() {

		// Counts samples strictly between start and end. In live mode the window ends at the
		// newest sample and spans the live span (milliseconds, divided by 1000 to match the sample
		// time). If no history span is loaded, both bounds stay 0.
		double[] data = getTineData()[0];

		double end = 0;
		double start = 0;

		if (isLive()) {
			if (data.length <= 0) {
				return 0;
			}
			end = data[data.length-1];
			start = end - engine.getLiveSpan() / 1000.0;
		} else {
			DateSpan span = getLoadedHistoryDateSpan();
			if (span != null) {
				start = Utilities.toTineTime(span.getStartingDate().getTime());
				end = Utilities.toTineTime(span.getFinishingDate().getTime());
			}
		}

		int startIndex = -1;
		int endIndex = -1;

		for (int i = 0; i < data.length; i++) {
			if (data[i] > start) {
				startIndex = i;
				break;
			}
		}

		if (startIndex == -1) {
			return 0;
		}

		for (int i = data.length - 1; i > -1; i--) {
			if (data[i] < end) {
				endIndex = i;
				break;
			}
		}

		if (endIndex == -1) {
			return 0;
		}

		return endIndex - startIndex + 1;
	}

	/**
	 * Sets the arithmetic function for this trend channel.
	 * @param function the function to set
	 */
	public void setFunction(String function) {
		// Null-safe equality: an unchanged function fires no event and causes no redraw.
		if (this.function != null && this.function.equals(function) || this.function == null && function == null) {
			return;
		}
		final String oldValue = this.function;
		this.function = function;
		firePropertyChange("function", oldValue, function);
		updateVisibleData(false);
	}

	/**
	 * Method returns the arithmetic function pattern for this trend channel.
	 * @return the function
	 */
	public String getFunction() {
		return function;
	}

	public boolean isImage() {
		return isImage;
	}

	void setIsImage(boolean image) {
		this.isImage = image;
	}

	/**
	 * Method returns the current image for this trend channel.
	 * @return the image
	 */
	IMAGE getImage() {
		return image;
	}

	/**
	 * Overridden to return the group in case of archiver
	 * engine for local history, otherwise the default
	 * annotation server is returned.
	 * @return device group or annotation server.
	 */
	@Override
	protected String getAnnotationServer() {
		if (((ArchiverEngine)engine).getHistoryBrowsingType().isLocalHistory()) {
			return getConnectionParameters().getDeviceGroup();
		}
		return super.getAnnotationServer();
	}
}
