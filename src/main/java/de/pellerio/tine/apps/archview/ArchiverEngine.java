package de.pellerio.tine.apps.archview;

import com.cosylab.util.CommonException;
import com.cosylab.util.DateSpan;
import com.cosylab.util.PrimitiveDoubleList;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.launcher.Launcher;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.DataSourceUtilities;
import de.pellerio.tine.apps.ArchiveViewer;
import de.pellerio.tine.apps.archview.TArchiverSelector.Bit;
import de.pellerio.tine.apps.archview.TArchiverSelector.DeviceSubDevice;
import de.pellerio.tine.apps.archview.TArchiverSelector.Field;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.HistoryResult;
import de.pellerio.tine.apps.common.MessageHandler;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.State.ApplicationState;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.ChannelStatus.Status;
import de.pellerio.tine.apps.common.channel.StringTrendChannel;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.util.DataWriter;
import de.pellerio.tine.apps.common.util.ExecutionException;
import de.pellerio.tine.apps.common.util.Interpolation;
import de.pellerio.tine.apps.common.util.StringDouble;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.histUtils.DAQPrm;
import de.pellerio.tine.histUtils.TArchiver;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.histUtils.THistorySource;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.IMAGE;
import de.pellerio.tine.types.NAME32;
import de.pellerio.tine.types.NAME32DBLDBL;
import de.pellerio.tine.types.TCompoundDataObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This class represents the engine of the ArchiveViewer. It is responsible for control of all application data. Visual
 * elements (the actual GUI) only visualize the data and pass all actions to this class.
 * 
 */
public class ArchiverEngine extends DefaultApplicationService<ArchiverChannel>
{

	/**
	 * This key in a channel's characteristics map holds its bit count.
	 */
	static final String C_NUMBER_OF_BITS = "numberOfBits";

	/**
	 * The type of the browsing.
	 * 
	 * 
	 */
	public enum BrowsingType
	{

		LOCAL_HISTORY, CENTRAL_ARCHIVE, CONFIGURATIONS;

		/**
		 * Matching ignores case. Any other value, null included, selects the central archive.
		 */
		static BrowsingType getBrowsingType(String value)
		{
			if (PRP_MODE_SUBSYSTEMS.equalsIgnoreCase(value))
			{
				return BrowsingType.CONFIGURATIONS;
			}

			if (PRP_MODE_LOCAL.equalsIgnoreCase(value))
			{
				return BrowsingType.LOCAL_HISTORY;
			}

			return BrowsingType.CENTRAL_ARCHIVE;
		}

		/**
		 * @return True if the browsing is local.
		 */
		public boolean isLocalHistory()
		{
			return this == LOCAL_HISTORY;
		}

		/**
		 * @return True if the browsing is central.
		 */
		public boolean isCentralArchive()
		{
			return this == CENTRAL_ARCHIVE;
		}

		/**
		 * @return True if the browsing is configuration-based.
		 */
		public boolean isConfigurationBrowsing()
		{
			return this == CONFIGURATIONS;
		}
	}

	private final List<ArchiverChannel> channels = new ArrayList<>();
	private final List<ArchiverChannel> selectedChannel = new ArrayList<>();
	protected ArchiverConfigurationHandler configurationHandler;
	private TArchiverSelector selector;
	private BrowsingType browsingType = BrowsingType.CENTRAL_ARCHIVE;

	private DataFilter[] dataFilters;
	private final Object mutex = new Object();

	private boolean normalizedMode = false;
	private boolean allBitsAtZero = false;
	private boolean useOpticalZoom = true;

	private boolean displayUnknownDeviceNames = false;

	private double defaultSpan = 1;

	private boolean warnAboutLogChannels = true;

	private int liveDataAppendBufferSize = 1000;

	private int pollingRate = 2000;

	/**
	 * Beyond this number of visible channels, newly added channels start hidden and making another
	 * channel visible is reverted.
	 */
	static final int MAX_CHANNELS = 132;
	private boolean suspended = false;

	private final Map<HistoryParameters, String[]> archiveSourcesCache = new HashMap<HistoryParameters, String[]>();

	private JFrame application;

	public static final String PRP_LOCAL_CONFIG = "av.localConfig";
	public static final String PRP_MODE = "av.mode";
	public static final String PRP_MACHINE = "av.machine";
	public static final String PRP_SUBSYSTEM = "av.subsystem";
	public static final String PRP_SERVER = "av.server";
	public static final String PRP_CONFIGURATION = "av.configuration";
	public static final String PRP_PROPERTY = "av.property";
	public static final String PRP_DEVICE = "av.device";
	public static final String PRP_MODE_SUBSYSTEMS = "sub";
	public static final String PRP_MODE_LOCAL = "local";
	public static final String PRP_AVAILABLE_SUBSYSTEMS = "av.availableSubsystems";
	public static final String PRP_DATESPAN = "av.datespan";
	public static final String PRP_LIVE = "av.live";
	public static final String EXT_APP_NAME = "extAppName";
	public static final String EXT_APP = "extApp";
	public static final String WARN_ABOUT_LOG_CHANNEL = "warnAboutLogChannels";

	private static ArchiverEngine instance;

	/**
	 * The engine of the viewer running in this program (the last one created).
	 */
	public static ArchiverEngine getInstance()
	{
		return instance;
	}

	/**
	 * Creates a new ArchiveViewer logic.
	 * 
	 * @param application
	 */
	public ArchiverEngine(JFrame application)
	{
		this.application = application;
		instance = this;

		// The default span is in days and is converted to milliseconds. The initial value of 1
		// gives 86,400,000 ms; a span of 0.5 would give 43,200,000 ms.
		setSelectedDateSpan(new DateSpan(new Date(System.currentTimeMillis() - (long) (defaultSpan * 86400 * 1000)),
				new Date()));
		setLoadTolerance(true);
	}

	/**
	 * Suspends the application with all data loads.
	 * 
	 * @param suspended
	 */
	public void setSuspended(boolean suspended)
	{
		if (suspended == this.suspended)
		{
			return;
		}

		this.suspended = suspended;

		firePropertyChange("suspended", !suspended, suspended);
	}

	/**
	 * @return True if the ArchiveViewer is suspended.
	 */
	public boolean isSuspended()
	{
		return suspended;
	}

	/**
	 * Sets the default span in history.
	 * 
	 * @param defaultSpan
	 */
	public void setDefaultSpan(double defaultSpan)
	{
		if (this.defaultSpan == defaultSpan)
		{
			return;
		}

		double oldValue = this.defaultSpan;
		this.defaultSpan = defaultSpan;

		firePropertyChange("defaultSpan", oldValue, defaultSpan);
	}

	/**
	 * @return The default span in history.
	 */
	public double getDefaultSpan()
	{
		return defaultSpan;
	}

	/**
	 * @return The ArchiverConfigurationHandler
	 */
	public ArchiverConfigurationHandler getConfigurationHandler()
	{
		// Created lazily on first use and kept for the engine's lifetime.
		if (configurationHandler == null)
		{
			configurationHandler = new ArchiverConfigurationHandler(this);
		}
		return configurationHandler;
	}

	/**
	 * @return The TArchiverSelector associated with this engine.
	 */
	public TArchiverSelector getSelector()
	{
		// Created lazily on first use with this engine as its owner.
		if (selector == null)
		{
			selector = new TArchiverSelector(this, true);
		}

		return selector;
	}

	/**
	 * Aborts all activities of all channels.
	 */
	@Override
	public void abortAll()
	{
		// Aborting runs on its own thread. Channels still pending, loading or preparing afterwards
		// are marked as errors, so none of them stays in a busy state.
		new Thread(() -> {
			abortInternal();
			Utilities.stream(getChannels()).filter(c -> c.getStatus().getStatus() == Status.Pending
					|| c.getStatus().getStatus() == Status.Loading || c.getStatus().getStatus() == Status.PendingLoad
					|| c.getStatus().getStatus() == Status.Preparing).forEach(c -> {
				c.setStatus(new ChannelStatus(Status.Error, "Activity aborted by user.", c));
			});
		}).start();
	}

	/**
	 * This gives the lambda in abortAll the inherited abort without recursing into the override.
	 */
	private void abortInternal()
	{
		super.abortAll();
	}

	/*
	 * Applies the configured data filters to the given channel data.
	 */
	protected double[][] filterData(TrendChannel channel, double[][] data)
	{
		// Row 0 holds timestamps and row 1 holds values. Null data or data without timestamps is
		// returned unchanged.
		if (data == null || data[0].length <= 0)
		{
			return data;
		}

		// The mutex keeps setDataFilters from swapping the filter array during a pass.
		synchronized (mutex)
		{
			if (dataFilters == null || dataFilters.length == 0)
			{
				return data;
			}

			PrimitiveDoubleList timestamps = new PrimitiveDoubleList();
			PrimitiveDoubleList values = new PrimitiveDoubleList();

			// Only filters that apply to this channel are used. If none do, the original array is
			// returned rather than a copy.
			DataFilter[] filters = Arrays.stream(dataFilters).filter(f -> f.isForChannel(channel))
					.toArray(DataFilter[]::new);
			if (filters.length == 0)
			{
				return data;
			}

			// A point is kept only if every filter for this channel accepts its value, and its
			// timestamp is kept with it. For example, values [1, 5, 9] with a single "less than 6"
			// filter become [1, 5].
			for (int i = 0; i < data[1].length; i++)
			{
				double d = data[1][i];
				if (Arrays.stream(filters).allMatch(f -> f.isAcceptable(d)))
				{
					values.add(d);
					timestamps.add(data[0][i]);
				}
			}
			return new double[][] { timestamps.toArray(), values.toArray() };
		}
	}

	/**
	 * Adds a channel to visual mode's channels' list. The data is loaded.
	 * 
	 * @param subindex
	 *            - The index in the subdevice-subdevice mode.
	 * @param subdeviceName
	 *            - The name of the subdevice in
	 *            the subdevice-subdevice mode.
	 * @param allDevices
	 * @param useAnnotatedProperty
	 *            - Select true to add the annotated property instead of the history property.
	 * @param field
	 * @param bit
	 * @return The newly created channel.
	 */
	public ArchiverChannel addChannel(int subindex, String subdeviceName, DeviceSubDevice allDevices,
			boolean useAnnotatedProperty, Field field, Bit bit)
	{
		MachineData machineData = getSelector().getSelectedMachineData();
		HistoryPropertyInfo property = getSelector().getSelectedTag();

		// The device index is the selected device's position among the available devices. The
		// annotated property replaces the history property when requested.
		ArchiverChannel c = addChannel(machineData.getMachine(), machineData.getArchiveServer(),
				machineData.getDataServer(), getSelector().getSelectedDevice(),
				useAnnotatedProperty ? new HistoryPropertyInfo(getSelector().getSelectedAnnotatedProperty()) : property,
				bit, Utilities.extractDeviceIndex(getSelector().getAvailableDevices(),
						getSelector().getSelectedDevice()),
				subindex, subdeviceName, allDevices, field);
		if (c == null)
		{
			return null;
		}
		// Spectrum channels keep the "#"-numbered devices built during loading.
		if (!c.isSpectrum())
		{
			c.setDevicesArray(getSelector().getAvailableDevices());
		}
		c.setBitArray(getSelector().getAvailableBitsNoAll());

		return c;
	}

	/**
	 * Loads all bit channels from given bits list at once.
	 * 
	 * @param context
	 * @param server
	 * @param dataServer
	 * @param device
	 * @param property
	 * @param devices
	 *            - The list of all devices for given bits' context.
	 * @param bits
	 *            - The bits list.
	 * @param field
	 */
	public void addChannels(String context, String server, String dataServer, String device,
			HistoryPropertyInfo property, String[] devices, Bit[] bits, Field field)
	{
		int index = Utilities.extractDeviceIndex(devices, device);
		clearCache();
		Bit[] availableBits = getSelector().getAvailableBitsNoAll();

		// ALL_BIT is skipped; each remaining bit becomes its own channel on the same device index.
		Arrays.stream(bits).filter(b -> !Bit.ALL_BIT.equals(b))
				.peek(b -> getStateMachine().setState(ApplicationState.LOADING_DATA, String.format(
						"Loading history data for '%s/%s/%s/%s {%s}'.", context, server, device, property, b.name)))
				.map(b -> addChannelInternal(context, server, dataServer, device, property, b, index, 0, devices, false,
						null, null, null, field))
				.filter(channel -> channel != null)
				.forEach(channel -> {
					channel.setBitArray(availableBits);
					channel.setDevicesArray(devices);
				});

		getStateMachine().setState(ApplicationState.NORMAL, "History data for bit channels loaded.");
	}

	/**
	 * Adds a channel based on given parameters. Part of the TINE AcoP connection.
	 * 
	 * @param parameters
	 *            - The parameters of the graph.
	 * @return The newly created channel.
	 */
	public ArchiverChannel addChannel(AcopGraphParameters parameters)
	{
		ConnectionParameters cp = parameters.getConnectionParameters();
		int index = parameters.getArrayIndex();

		// An index of -1 means no index was given, so it is resolved from the device list. If that
		// fails, the error is reported and -1 is passed on.
		if (index == -1)
		{
			try
			{
				String[] devices = getDevicesArray(cp.getDeviceContext(), cp.getDeviceGroup(), cp.getDeviceProperty());
				index = Utilities.extractDeviceIndex(devices, cp.getDeviceName());
			} catch (Exception e)
			{
				reportException(e);
			}
		}

		Integer subIndex = (Integer) parameters.getParameter("subIndex");
		String subDevice = (String) parameters.getParameter("subDeviceName");
		DeviceSubDevice allDevices = (DeviceSubDevice) parameters.getParameter("allDevices");
		// A subdevice name is kept only together with its device container.
		if (allDevices == null)
		{
			subDevice = null;
		}

		ArchiverChannel channel = addChannel(cp.getDeviceContext(), cp.getDeviceGroup(), cp.getDeviceName(),
				new HistoryPropertyInfo(cp.getDeviceProperty()), index, subIndex != null ? subIndex : 0, true,
				subDevice, allDevices, null, null);
		if (channel == null)
		{
			return null;
		}
		if (parameters.getUnits() != null)
		{
			channel.setUnits(parameters.getUnits());
		}

		// NaN limits mean none were given, so the channel's own limits are kept.
		if (!Double.isNaN(parameters.getMaximum()))
		{
			channel.setMax(parameters.getMaximum());
		}

		if (!Double.isNaN(parameters.getMinimum()))
		{
			channel.setMin(parameters.getMinimum());
		}

		return channel;
	}

	/**
	 * Adds a channel to the ArchiveViewer based on the information from the previous channel.
	 * 
	 * @param source
	 *            - Previous channel to base the new one.
	 * @param deviceIndex
	 *            - The index within channel's device container.
	 * @return The newly added channel.
	 */
	public ArchiverChannel addChannel(ArchiverChannel source, int deviceIndex)
	{
		HistoryPropertyInfo property = new HistoryPropertyInfo(source.getHistoryParameters().getHistoryProperty(),
				source.isUseDeviceDescription());

		// The history context and server come from the source's history parameters, the data
		// server from its connection. The subindex restarts at 0.
		return addChannel(source.getHistoryParameters().getHistoryContext(),
				source.getHistoryParameters().getHistoryServer(), source.getConnectionParameters().getDeviceGroup(),
				source.getDeviceName(deviceIndex), property, source.getSubdeviceName(), source.getDeviceIndex(
						deviceIndex),
				0, source.getDevicesArray(), source.getAllDevices(), source.getField());
	}

	/**
	 * Adds a channel to the ArchiveViewer based on the information from the previous bit channel.
	 * 
	 * @param source
	 *            - Previous channel to base the new one.
	 * @param bit
	 *            - The number of the new channel's bit.
	 * @return The newly added channel.
	 */
	public ArchiverChannel addBitChannel(ArchiverChannel source, int bit)
	{
		HistoryPropertyInfo property = new HistoryPropertyInfo(source.getHistoryParameters().getHistoryProperty(),
				source.isUseDeviceDescription());

		// The bit is taken from the source's bit array by position, which must be within range.
		// Without a bit array, one is built as "Bit #<n>" on device "#<history index>".
		ArchiverChannel c = addChannel(source.getHistoryParameters().getHistoryContext(),
				source.getHistoryParameters().getHistoryServer(), source.getConnectionParameters().getDeviceGroup(),
				source.getHistoryParameters().getHistoryDevice(), property,
				source.getBitArray() != null ? source.getBitArray()[bit]
						: new Bit(bit, "Bit #" + bit, "#" + source.getHistoryParameters().getHistoryIndex()),
				source.getHistoryParameters().getHistoryIndex(), 0, source.getSubdeviceName(),
				source.getAllDevices(), source.getField());

		if (c == null)
		{
			return null;
		}
		c.setArrayBitBreakdown(true);
		c.setBitArray(source.getBitArray());
		return c;
	}

	/**
	 * Adds a channel with specified parameters to current visual channels' list and immediately initializes data and
	 * characteristics loading.
	 * 
	 * @param context
	 * @param server
	 * @param device
	 * @param tag
	 * @param deviceIndex
	 * @param subindex
	 *            - The index in the subdevice-subdevice mode.
	 * @param forceLocalHistory
	 * @param subdeviceName
	 * @param allDevices
	 * @param field
	 * @param bit
	 *            - The bit of the channel; if null, all bits are used.
	 * @return The newly added channel.
	 */
	public ArchiverChannel addChannel(String context, String server, String device, HistoryPropertyInfo tag,
			int deviceIndex, int subindex, boolean forceLocalHistory, String subdeviceName, DeviceSubDevice allDevices,
			Field field, Bit bit)
	{
		// In local-history mode, or when forced, the history server also serves the data.
		// Otherwise the data server is derived from the context.
		String dataServer = getHistoryBrowsingType().isLocalHistory() || forceLocalHistory ? server
				: getSelector().extractDataServer(context);

		// A null bit means the channel covers all bits.
		bit = bit == null ? Bit.ALL_BIT : bit;

		return addChannel(context, server, dataServer, device, tag, bit, deviceIndex, subindex, subdeviceName,
				allDevices, field);
	}

	public ArchiverChannel[] addChannels(String context, String server, String[] devices, HistoryPropertyInfo tag,
			boolean forceLocalHistory, Field field)
	{
		if (devices == null)
		{
			return null;
		}
		clearCache();

		String dataServer = getHistoryBrowsingType().isLocalHistory() || forceLocalHistory ? server
				: getSelector().extractDataServer(context);

		getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading history data for multiple channels.");

		// The log-channel warning is switched off for the batch and restored afterwards, so its
		// dialog appears at most once.
		boolean b = isWarnAboutLogChannels();
		setWarnAboutLogChannels(false);

		// Each device's position in the array becomes its device index. A null device list makes
		// each channel query its own.
		ArchiverChannel[] channels = IntStream.range(0, devices.length).peek(i -> {
			getStateMachine().setState(ApplicationState.LOADING_DATA,
					String.format("Loading history data for '%s/%s/%s [%s]'.", context, server, devices[i], tag));
		}).mapToObj(i -> addChannelInternal(context, server, dataServer, devices[i], tag, Bit.ALL_BIT, i, 0, null,
				false, null, null, null, field)).toArray(ArchiverChannel[]::new);

		setWarnAboutLogChannels(b);
		getStateMachine().setState(ApplicationState.NORMAL, "Channels added.");
		return channels;
	}

	/**
	 * Adds several channels at once for loaded subdevices. The data is loaded.
	 * 
	 * @param context
	 * @param server
	 * @param dataServer
	 * @param property
	 * @param subdevice
	 * @param subdeviceIndex
	 * @param devices
	 * @param numSubDevices
	 * @param allDevices
	 * @param field
	 * @return The newly added channels.
	 */
	public ArchiverChannel[] addChannelsForSubdevice(String context, String server, String dataServer,
			HistoryPropertyInfo property, String subdevice, int subdeviceIndex, String[] devices, int numSubDevices,
			DeviceSubDevice allDevices, Field field)
	{
		if (devices == null)
		{
			return null;
		}
		clearCache();

		getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading history data for multiple channels.");

		boolean b = isWarnAboutLogChannels();
		setWarnAboutLogChannels(false);

		// The subindex is the flat position device * numSubDevices + subdevice. With 4 subdevices,
		// device 2 and subdevice 1 give 9.
		ArchiverChannel[] channels = IntStream.range(0, devices.length).peek(i -> {
			getStateMachine().setState(ApplicationState.LOADING_DATA,
					String.format("Loading history data for '%s/%s/%s [%s]'.", context, server, devices[i], property));
		}).mapToObj(i -> addChannelInternal(context, server, dataServer, devices[i], property, Bit.ALL_BIT, i,
				i * numSubDevices + subdeviceIndex, devices, false, null, subdevice, allDevices, field))
				.toArray(ArchiverChannel[]::new);

		setWarnAboutLogChannels(b);
		getStateMachine().setState(ApplicationState.NORMAL, "Channels added.");

		return channels;
	}

	/**
	 * Adds multiple channels to the element mode at a time from subdevice-subdevice view.
	 * 
	 * @param context
	 * @param server
	 * @param dataServer
	 * @param property
	 * @param device
	 * @param deviceIndex
	 * @param subdevices
	 * @param devices
	 *            - The devices loaded for the channels.
	 * @param allDevices
	 * @param field
	 * @return The newly added channels.
	 */
	public ArchiverChannel[] addChannelsForDevice(String context, String server, String dataServer,
			HistoryPropertyInfo property, String device, int deviceIndex, String[] subdevices, String[] devices,
			DeviceSubDevice allDevices, Field field)
	{
		if (subdevices == null)
		{
			return null;
		}

		getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading history data for multiple channels.");
		clearCache();

		ArchiverChannel[] channels = new ArchiverChannel[subdevices.length];
		boolean b = isWarnAboutLogChannels();
		setWarnAboutLogChannels(false);
		for (int i = 0; i < subdevices.length; i++)
		{
			getStateMachine().setState(ApplicationState.LOADING_DATA,
					"Loading history data for '" + context + "/" + server + "/" + subdevices[i] + "/" + property + "'.");
			// The subindex uses the same flat layout: with 3 subdevices, device 2 and subdevice 1
			// give 7.
			channels[i] = addChannelInternal(context, server, dataServer, device, property, Bit.ALL_BIT, deviceIndex, i
					+ subdevices.length
					* deviceIndex, devices, false, null, subdevices[i], allDevices, field);
		}
		setWarnAboutLogChannels(b);
		getStateMachine().setState(ApplicationState.NORMAL, "Channels added.");
		return channels;
	}

	/**
	 * Adds a channel with specified parameters to current visual channels' list and immediately initializes data and
	 * characteristics loading.
	 * 
	 * @param property
	 * @param device
	 * @param bit
	 * @param subIndex
	 * @param subdevice
	 * @param allDevices
	 * @param field
	 * @return The newly added channel.
	 */
	public ArchiverChannel addChannel(Property property, String device, Bit bit, int subIndex, String subdevice,
			DeviceSubDevice allDevices, Field field)
	{
		getStateMachine().setState(ApplicationState.LOADING_DATA,
				"Loading history data for '" + property.getName() + "'.");
		double min = property.getPlotMin();
		double max = property.getPlotMax();
		// Plot limits of 0 and 0 are treated as unset, so the channel is not pinned to a
		// zero-height range.
		if (min == 0 && max == 0)
		{
			min = Double.NaN;
			max = Double.NaN;
		}

		// A null device falls back to the property's own device.
		if (device == null)
		{
			device = property.getDeviceName();
		}
		// The property's server is used both as the data server and as the history server.
		ArchiverChannel channel = addChannelInternal(property.getContext(), property.getServer(), property.getProperty(),
				device, property.getDescription(), property.getUnits(), min, max, property.getServer(),
				new HistoryPropertyInfo(property.getHistoryProperty()), bit, 0, subIndex, null, false, null, subdevice,
				allDevices, field);
		if (channel == null)
		{
			return null;
		}
		channel.setBitArray(getSelector().getAvailableBitsNoAll());

		if (channel.hasData())
		{
			getStateMachine().setState(ApplicationState.NORMAL,
					"History data for channel '" + property.getName() + "' loaded.");
		}
		else
		{
			getStateMachine().setState(ApplicationState.NORMAL,
					"No history data available for channel '" + property.getName() + "'.");
		}

		return channel;
	}

	/**
	 * Adds multiple channels to the ArchiveViewer from once.
	 * 
	 * @param property
	 * @param devices
	 *            - The array of device names.
	 * @param bit
	 * @param field
	 * @return The array of newly added channels.
	 */
	public ArchiverChannel[] addChannels(Property property, String[] devices, Bit bit, Field field)
	{

		getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading history data for many channels.");
		clearCache();
		double min = property.getPlotMin();
		double max = property.getPlotMax();
		if (min == 0 && max == 0)
		{
			min = Double.NaN;
			max = Double.NaN;
		}

		ArchiverChannel[] channels = new ArchiverChannel[devices.length];

		boolean b = isWarnAboutLogChannels();
		setWarnAboutLogChannels(false);

		for (int i = 0; i < devices.length; i++)
		{
			getStateMachine().setState(ApplicationState.LOADING_DATA,
					"Loading history data for device " + devices[i] + ".");
			channels[i] = addChannelInternal(property.getContext(), property.getServer(), property.getProperty(),
					devices[i], property.getDescription(), property.getUnits(), min, max, property.getServer(),
					new HistoryPropertyInfo(property.getHistoryProperty()), bit, 0, 0, null, false, null, null, null,
					field);
			if (channels[i] != null)
			{
				channels[i].setBitArray(getSelector().getAvailableBitsNoAll());
			}
		}

		setWarnAboutLogChannels(b);
		getStateMachine().setState(ApplicationState.NORMAL,
				"History data for " + devices.length + " channels loaded.");
		return channels;
	}

	/**
	 * Adds array devices loaded for one of the subdevices.
	 * 
	 * @param property
	 * @param devices
	 * @param bit
	 * @param subdeviceIndex
	 * @param subDevice
	 * @param numSubdevices
	 * @param allDevices
	 * @param field
	 * @return The newly added channels.
	 */
	public ArchiverChannel[] addChannelsForSubdevice(Property property, String[] devices, Bit bit, int subdeviceIndex,
			String subDevice, int numSubdevices, DeviceSubDevice allDevices, Field field)
	{
		getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading history data for many channels.");
		clearCache();
		double min = property.getPlotMin();
		double max = property.getPlotMax();
		if (min == 0 && max == 0)
		{
			min = Double.NaN;
			max = Double.NaN;
		}

		ArchiverChannel[] channels = new ArchiverChannel[devices.length];

		boolean b = isWarnAboutLogChannels();
		setWarnAboutLogChannels(false);

		for (int i = 0; i < devices.length; i++)
		{
			getStateMachine().setState(ApplicationState.LOADING_DATA,
					"Loading history data for device " + devices[i] + ".");
			channels[i] = addChannelInternal(property.getContext(), property.getServer(), property.getProperty(),
					devices[i], property.getDescription(), property.getUnits(), min, max, property.getServer(),
					new HistoryPropertyInfo(property.getHistoryProperty()), bit, 0, i * numSubdevices + subdeviceIndex,
					null, false, null, subDevice, allDevices, field);
			if (channels[i] != null)
			{
				channels[i].setBitArray(getSelector().getAvailableBitsNoAll());
			}
		}

		setWarnAboutLogChannels(b);
		getStateMachine().setState(ApplicationState.NORMAL,
				"History data for " + devices.length + " channels loaded.");
		return channels;
	}

	/**
	 * Adds several devices from subdevice (for multi-devices) array.
	 * 
	 * @param property
	 * @param subdevices
	 * @param device
	 * @param bit
	 * @param deviceIndex
	 * @param allDevices
	 * @param field
	 * @return The newly added channels.
	 */
	public ArchiverChannel[] addChannelsForDevice(Property property, String[] subdevices, String device, Bit bit,
			int deviceIndex, DeviceSubDevice allDevices, Field field)
	{

		getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading history data for many channels.");
		clearCache();
		double min = property.getPlotMin();
		double max = property.getPlotMax();
		if (min == 0 && max == 0)
		{
			min = Double.NaN;
			max = Double.NaN;
		}

		ArchiverChannel[] channels = new ArchiverChannel[subdevices.length];

		boolean b = isWarnAboutLogChannels();
		setWarnAboutLogChannels(false);

		for (int i = 0; i < subdevices.length; i++)
		{
			getStateMachine().setState(ApplicationState.LOADING_DATA,
					"Loading history data for device " + subdevices[i] + ".");
			channels[i] = addChannelInternal(property.getContext(), property.getServer(), property.getProperty(),
					device, property.getDescription(), property.getUnits(), min, max, property.getServer(),
					new HistoryPropertyInfo(property.getHistoryProperty()), bit, 0, deviceIndex * subdevices.length + i,
					null, false, null, subdevices[i], allDevices, field);
			if (channels[i] != null)
			{
				channels[i].setBitArray(getSelector().getAvailableBitsNoAll());
			}
		}

		setWarnAboutLogChannels(b);
		getStateMachine().setState(ApplicationState.NORMAL,
				"History data for " + subdevices.length + " channels loaded.");
		return channels;
	}

	/**
	 * Adds multiple bit-channels to the ArchiveViewer from once.
	 * 
	 * @param property
	 * @param devices
	 *            - The one device to add channels for.
	 * @param bit
	 *            - The list of bits.
	 * @param field
	 * @return The array of newly added channels.
	 */
	public ArchiverChannel[] addChannels(Property property, String devices, Bit[] bit, Field field)
	{

		getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading history data for many channels.");
		clearCache();
		double min = property.getPlotMin();
		double max = property.getPlotMax();
		if (min == 0 && max == 0)
		{
			min = Double.NaN;
			max = Double.NaN;
		}

		ArchiverChannel[] channels = new ArchiverChannel[bit.length];

		boolean b = isWarnAboutLogChannels();
		setWarnAboutLogChannels(false);

		for (int i = 0; i < bit.length; i++)
		{
			// ALL_BIT entries are skipped and leave null slots in the returned array.
			if (bit[i].equals(Bit.ALL_BIT))
			{
				continue;
			}
			getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading history data for bit " + bit[i] + ".");
			channels[i] = addChannelInternal(property.getContext(), property.getServer(), property.getProperty(),
					devices, property.getDescription(), property.getUnits(), min, max, property.getServer(),
					new HistoryPropertyInfo(property.getHistoryProperty()), bit[i], 0, 0, null, false, null, null, null, field);

			if (channels[i] != null)
			{
				channels[i].setBitArray(getSelector().getAvailableBitsNoAll());
			}
		}
		setWarnAboutLogChannels(b);
		getStateMachine().setState(ApplicationState.NORMAL, "History data for channels loaded.");
		return channels;
	}

	/**
	 * A simplified function to add channel to the ArchiveViewer. Later normal loading of data and characteristics
	 * should follow.
	 * 
	 * @param context
	 * @param historyServer
	 * @param dataServer
	 * @param device
	 * @param property
	 * @param channelBit
	 * @param deviceIndex
	 * @param subindex
	 *            - The index in the subdevice-subdevice mode.
	 * @param devicesArray
	 * @param channelFromFile
	 * @param bitFromConfiguration
	 * @param subdeviceName
	 * @param allDevices
	 * @param field
	 * @return The newly added channel.
	 */
	protected ArchiverChannel addChannelInternal(String context, String historyServer, String dataServer,
			String device, HistoryPropertyInfo property, Bit channelBit, int deviceIndex, int subindex,
			String[] devicesArray, boolean channelFromFile, Bit bitFromConfiguration, String subdeviceName,
			DeviceSubDevice allDevices, Field field)
	{
		// Description and units start empty and limits as NaN. The property name serves as both
		// the data property and the history property.
		ArchiverChannel c = addChannelInternal(context, dataServer, property.name, device, "", "", Double.NaN,
				Double.NaN, historyServer, property, channelBit,
				deviceIndex, subindex, devicesArray, channelFromFile, bitFromConfiguration, subdeviceName, allDevices, field);
		if (c != null)
		{
			c.setBitArray(getSelector().getAvailableBitsNoAll());
		}
		return c;
	}

	private int getNumVisibleChannels()
	{
		return (int) Arrays.stream(getChannels()).filter(c -> c.isVisible()).count();
	}

	/**
	 * Internal function for adding channel to the ArchiveViewer.
	 * 
	 * @param connectionParameters
	 * @param historyParameters
	 * @param description
	 * @param units
	 * @param min
	 * @param max
	 * @param channelBit
	 * @param deviceIndex
	 * @param subindex
	 *            - The index in the subdevice-subdevice mode.
	 * @param devicesArray
	 * @param channelFromFile
	 * @param bitFromConfiguration
	 * @param subdeviceName
	 * @param allDevices
	 * @param useDeviceDescription
	 * @param field
	 * @return The newly created ArchiverChannel. It has already the data loaded.
	 */
	@SuppressWarnings("unused")
	protected ArchiverChannel addChannelInternal(ConnectionParameters connectionParameters,
			HistoryParameters historyParameters, String description, String units, double min, double max,
			Bit channelBit, int deviceIndex, int subindex, String[] devicesArray, boolean channelFromFile,
			Bit bitFromConfiguration, String subdeviceName, DeviceSubDevice allDevices, boolean useDeviceDescription,
			Field field)
	{
		// Note the argument order: max is passed before min. The bit name and bit number both come
		// from channelBit.
		ArchiverChannel channel = new ArchiverChannel(this, connectionParameters, historyParameters, units,
				channelBit.name,
				max, min, description, channelBit.bit, deviceIndex, subindex, subdeviceName, allDevices,
				useDeviceDescription, field);
		// The listener enforces MAX_CHANNELS whenever a channel is switched visible later on. It
		// runs on the Swing thread because it may open a dialog. The skip flag ignores the
		// "visible" event raised by its own setVisible(false), so reverting the change does not
		// re-enter the check.
		channel.addPropertyChangeListener("visible", new PropertyChangeListener()
		{
			boolean skip = false;

			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				if (skip)
				{
					return;
				}

				if (((Boolean) evt.getNewValue()).booleanValue())
				{
					Utilities.executeOnSwingThread(() -> {
						int count = getNumVisibleChannels();
						if (count > MAX_CHANNELS)
						{
							JOptionPane.showMessageDialog(getApplication(), "You have reached maximum number of "
									+ "visible channels. Please hide some of them.", "Too Many Channels",
									JOptionPane.INFORMATION_MESSAGE);
							skip = true;
							((ArchiverChannel) evt.getSource()).setVisible(false);
							skip = false;
						}
					});
				}
			}
		});

		// The count is taken before this channel is added. The new channel is hidden when
		// MAX_CHANNELS or more channels are already visible.
		if (getNumVisibleChannels() >= MAX_CHANNELS)
		{
			channel.setVisible(false);
		}
		channel.setPlotBitsAtZero(allBitsAtZero);

		ArchiverChannel[] oldValue = getChannels();

		// Duplicates are found with equals. When one matches, the existing channel is returned and
		// the freshly built one is dropped before any loading; it is never registered and its
		// listener never fires.
		for (ArchiverChannel c : channels)
		{
			if (c.equals(channel))
			{
				return c;
			}
		}

		channel.setChannelIsFromFile(channelFromFile);
		channels.add(channel);

		String errorMessage = null;

		try
		{
			getStateMachine().setState(new State(ApplicationState.LOADING_DATA,
					"Loading characteristics for channel '" + channel.getFullName() + "'."));
			channel.setStatus(new ChannelStatus(Status.Preparing, "Loading characteristics.", channel));
			Map<String, Object> ch = null;
			try
			{
				// A failed characteristics query is not fatal. The channel gets an empty map, and
				// the error is shown as its status at the end of the method. On success, the bit
				// count derived from the data format is stored under C_NUMBER_OF_BITS for later
				// lookups.
				ch = DataSourceUtilities.getCharacteristics(connectionParameters);
				TFormat format = (TFormat) ch.get("dataFormat");
				// A data format value of 55 flags the channel as an image. getArrayHistoryData
				// then loads IMAGE snapshots for it instead of the inherited array path.
				if (format.getValue() == 55)
				{
					channel.setIsImage(true);
				}
				int n = TArchiverSelector.extractNumberOfBits(format);
				ch.put(C_NUMBER_OF_BITS, n);
			} catch (ConnectionFailed ex)
			{
				errorMessage = "Characteristics loading failed.";
				ch = new HashMap<>();
			}

			channel.setCharacteristics(ch);

			// Callers that already know the device list pass it in to skip this query. Spectrum
			// channels get synthetic names from the row size: a rowSize of 3 gives "#0", "#1",
			// "#2". Other channels query the device list, and a failure is appended to
			// errorMessage on a new line.
			if (devicesArray == null)
			{
				if (channel.isSpectrum())
				{
					int length = (int) ch.get("rowSize");
					devicesArray = new String[length];
					for (int i = 0; i < length; i++)
					{
						devicesArray[i] = "#" + String.valueOf(i);
					}
				}
				else
				{
					try
					{
						devicesArray = getDevicesArray(connectionParameters.getDeviceContext(),
								connectionParameters.getDeviceGroup(), connectionParameters.getDeviceProperty());
					} catch (ConnectionFailed cf)
					{
						errorMessage = errorMessage == null ? cf.getMessage() : errorMessage + "\n" + cf.getMessage();
					}
				}
			}

			// useDeviceDescription comes from the property's hasDescList. In that case the channel
			// description is replaced by the device's own description.
			if (useDeviceDescription)
			{
				String desc = getSelector().getDescriptionsForDevice(historyParameters.getHistoryContext(),
						historyParameters.getHistoryServer(), historyParameters.getHistoryProperty(), devicesArray,
						historyParameters.getHistoryDevice());
				channel.setDescription(desc);
			}

			channel.setDevicesArray(devicesArray);

			// This abort checkpoint returns null even though the channel is already in the channel
			// list. Callers that go through this method receive null after an abort.
			if (Thread.currentThread().isInterrupted() || isAborted())
			{
				getStateMachine().setState(new State(ApplicationState.NORMAL, "Channels loading aborted."));
				return null;
			}

			// New channels follow the engine's normalized mode. Outside that mode autoscale is
			// switched off, the same as setNormalizedMode(false) does for existing channels.
			channel.setScaledData(isNormalizedMode());
			if (!isNormalizedMode())
			{
				channel.setAutoScale(false);
			}
			// A bit taken from a configuration overrides the channel's bit, but only for bit
			// channels.
			if (channel.isBitChannel() && bitFromConfiguration != null)
			{
				channel.setBit(bitFromConfiguration);
			}

			// Archive sources are cached per HistoryParameters, so adding many channels of the
			// same history issues one query. A null result is stored as null and is queried again
			// next time. clearCache empties this map.
			String[] sources = archiveSourcesCache.get(historyParameters);
			if (sources == null)
			{
				sources = THistory.getArchiveSource(historyParameters.getHistoryContext(),
						historyParameters.getHistoryServer(),
						historyParameters.getHistoryProperty(), historyParameters.getHistoryDevice(), 1000);

				archiveSourcesCache.put(historyParameters, sources);
			}

			channel.setArchiveSources(sources);

			// Only scalar channels look for an associated property, and only the first DAQ
			// parameter's associate is used. The associated channel reads device "#0" of that
			// property. Any runtime or I/O failure in this block leaves the channel without an
			// associated channel and is not reported.
			if (channel.isScalar())
			{
				try
				{
					DAQPrm[] prms = TArchiver.getDAQKeyInfo(historyParameters.getHistoryContext(),
							historyParameters.getHistoryProperty());

					if (prms != null)
					{
						String associate = prms[0].getAssociate();
						if (associate != null && !associate.trim().isEmpty())
						{
							ConnectionParameters cp = connectionParameters.deriveWithDeviceProperty(associate)
									.deriveWithDeviceName("#0");
							HistoryParameters hp = historyParameters.clone();
							hp.setHistoryProperty(associate);
							hp.setHistoryDevice("#0");

							ArchiverChannel associatedChannel = new ArchiverChannel(this, cp, hp, units,
									channelBit.name,
									max, min, description, channelBit.bit, deviceIndex, subindex, subdeviceName, allDevices,
									useDeviceDescription, field);

							Map<String, Object> chs = DataSourceUtilities.getCharacteristics(cp);
							int n = TArchiverSelector.extractNumberOfBits((TFormat) chs.get("dataFormat"));
							chs.put(C_NUMBER_OF_BITS, n);
							associatedChannel.setCharacteristics(chs);

							// The associated spectrum channel's device names are plain indices
							// "0", "1", ..., without the "#" prefix used for the main channel.
							if (associatedChannel.isSpectrum())
							{
								int length = (int) chs.get("rowSize");
								// Reassigning devicesArray here affects only the associated
								// channel. The main channel's array was already set above.
								devicesArray = new String[length];
								for (int i = 0; i < length; i++)
								{
									devicesArray[i] = String.valueOf(i);
								}

								associatedChannel.setDevicesArray(devicesArray);
							}
							else
							{

								try
								{
									devicesArray = getDevicesArray(cp.getDeviceContext(), cp.getDeviceGroup(),
											cp.getDeviceProperty());

									associatedChannel.setDevicesArray(devicesArray);
								} catch (ConnectionFailed cf)
								{
									errorMessage = errorMessage == null ? cf.getMessage() : errorMessage + "\n"
											+ cf.getMessage();
								}
							}

							if (Thread.currentThread().isInterrupted() || isAborted())
							{
								getStateMachine().setState(
										new State(ApplicationState.NORMAL, "Channels loading aborted."));
								return null;
							}

							// The scaling and bit settings are applied to the main channel again
							// after the associated channel is built, before the two are linked.
							channel.setScaledData(isNormalizedMode());
							if (!isNormalizedMode())
							{
								channel.setAutoScale(false);
							}
							if (channel.isBitChannel() && bitFromConfiguration != null)
							{
								channel.setBit(bitFromConfiguration);
							}

							channel.setAssociatedChannel(associatedChannel);
						}
					}

				} catch (RuntimeException | IOException e)
				{
				}
			}

			// Listeners learn of the channel before its data arrives. In live mode the channel
			// starts live with the current live span; otherwise history is loaded over the
			// selected date span.
			fireChannelAdded(new ArchiverChannel[] { channel }, channels.size());
			if (isLiveMode())
			{
				channel.setLive(isLiveMode(), getLiveSpan());
			}
			else
			{
				getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading data.");
				loadHistoryInternal(channel, getSelectedDateSpan().getStartingDate().getTime(), getSelectedDateSpan()
						.getFinishingDate().getTime());
			}

		} catch (Exception e)
		{
			reportException(e);
		}

		// The error status is set after loading, so it overrides whatever status loading left on
		// the channel.
		if (errorMessage != null)
		{
			channel.setStatus(new ChannelStatus(Status.Error, errorMessage, channel));
		}

		// The buffer holds one full history load plus room for live appends. With 5000 history
		// points and the default append size of 1000, the limit is 6000.
		channel.setBufferLimit(getNumberOfHistoryPoints() + liveDataAppendBufferSize);

		// This property change fires even when loading threw. Its old value was captured before
		// the channel was added.
		firePropertyChange("channels", oldValue, getChannels());
		return channel;
	}

	protected ArchiverChannel addChannelInternal(String context, String dataServer, String dataProperty,
			String deviceName, String description, String units, double min, double max, String historyServer,
			HistoryPropertyInfo historyProperty, Bit channelBit, int deviceIndex, int subindex, String[] devicesArray,
			boolean channelFromFile, Bit bitFromConfiguration, String subdeviceName, DeviceSubDevice allDevices,
			Field field)
	{

		// Data is read over TINE by polling at the engine's current polling rate.
		ConnectionParameters connectionParameters = new ConnectionParameters("TINE", context, dataServer, deviceName,
				dataProperty,
				AccessMode.POLL, pollingRate, 1);

		// History uses the same context and device as the data connection, but the history server.
		HistoryParameters historyParameters = new HistoryParameters(context, historyServer, deviceName,
				historyProperty.name, deviceIndex,
				subindex);

		return addChannelInternal(connectionParameters, historyParameters, description, units, min, max, channelBit,
				deviceIndex, subindex, devicesArray, channelFromFile, bitFromConfiguration, subdeviceName, allDevices,
				historyProperty.hasDescList, field);
	}

	/**
	 * Loads and adds a channel with given parameteres to current visual channels' list.
	 * 
	 * @param context
	 * @param server
	 * @param dataServer
	 * @param device
	 * @param tag
	 * @param subDeviceName
	 * @param deviceIndex
	 * @param subIndex
	 *            - The index in the subdevice-subdevice mode.
	 * @param devicesArray
	 * @param allDevices
	 * @param field
	 * @return The newly added channel.
	 */
	public ArchiverChannel addChannel(String context, String server, String dataServer, String device,
			HistoryPropertyInfo tag, String subDeviceName, int deviceIndex, int subIndex, String[] devicesArray,
			DeviceSubDevice allDevices, Field field)
	{
		String name = String.format("%s/%s/%s/%s", context, server, device, tag);

		getStateMachine().setState(ApplicationState.LOADING_DATA,
				String.format("Loading history data for '%s'.", name));

		ArchiverChannel channel = addChannelInternal(context, server, dataServer, device, tag, Bit.ALL_BIT, deviceIndex,
				subIndex, devicesArray, false, null, subDeviceName, allDevices, field);
		if (channel == null)
		{
			return null;
		}

		if (channel.hasData())
		{
			getStateMachine().setState(ApplicationState.NORMAL,
					String.format("History data for channel '%s' loaded.", name));
		}
		else
		{
			getStateMachine().setState(ApplicationState.NORMAL,
					String.format("No history data available for channel '%s'.", name));
		}

		return channel;
	}

	/**
	 * A simplified method to add and load a channel with given parameteres.
	 * 
	 * @param context
	 * @param server
	 * @param dataServer
	 * @param device
	 * @param tag
	 * @param channelBit
	 * @param deviceIndex
	 * @param subindex
	 *            - The index in the subdevice-subdevice mode.
	 * @param subdeviceName
	 * @param allDevices
	 * @param field
	 * @return The newly created channel.
	 */
	public ArchiverChannel addChannel(String context, String server, String dataServer, String device,
			HistoryPropertyInfo tag, Bit channelBit, int deviceIndex, int subindex, String subdeviceName,
			DeviceSubDevice allDevices, Field field)
	{
		String name = String.format("%s/%s/%s/%s", context, server, device, tag);

		getStateMachine().setState(ApplicationState.LOADING_DATA,
				String.format("Loading history data for '%s'.", name));

		ArchiverChannel channel = addChannelInternal(context, server, dataServer, device, tag, channelBit, deviceIndex,
				subindex, null, false, null, subdeviceName, allDevices, field);
		if (channel == null)
		{
			return null;
		}

		channel.setBitArray(getSelector().getAvailableBitsNoAll());

		if (channel.hasData())
		{
			getStateMachine().setState(ApplicationState.NORMAL,
					String.format("History data for channel '%s' loaded.", name));
		}
		else
		{
			getStateMachine().setState(ApplicationState.NORMAL,
					String.format("No history data available for channel '%s'.", name));
		}

		return channel;
	}

	/**
	 * Adds to the current set of view channels the ones loaded from given configurations.
	 * 
	 * @param configurations
	 * @param defaultContext
	 *            - The default accelerator context to
	 *            use for loading the data.
	 */
	public void addChannels(Configuration[] configurations, String defaultContext)
	{
		getStateMachine().setState(
				new State(ApplicationState.LOADING_DATA, "Loading history data for selected configurations."));
		clearCache();
		String context = defaultContext;
		boolean oneHasData = false;

		for (Configuration c : configurations)
		{
			try
			{
				// Configurations describing mathematical operations are reported and skipped; the
				// rest are still loaded.
				if (Utilities.isMathematicalOperation(c.getName()))
				{
					getMessageHandler().errorInitializingChannel(
							"Configuration '" + c.getContext() + "/" + c.getHistoryServer() + "/#" + c.getIndex()
									+ "'\ndescribes a mathematical operation '" + c.getName()
									+ "'.\nMathematical operations are not implemented.",
							MessageHandler.ErrorType.INVALIDCONFIGURATION);
					continue;
				}

				// The context is reset for every configuration, so one configuration's context
				// never carries over to the next.
				if (c.hasContext())
				{
					context = c.getContext();
				}
				else
				{
					context = defaultContext;
				}

				String[] devicesNames = null;
				boolean error = false;

				if (Thread.currentThread().isInterrupted() || isAborted())
				{
					getStateMachine().setState(new State(ApplicationState.NORMAL, "Channels loading aborted."));
					return;
				}

				try
				{
					// A failed device-name query does not stop the configuration. devicesNames
					// stays null, and the channel later gets an error status.
					devicesNames = getDevicesArray(context, c.getHistoryServer(), c.getName());
				} catch (ConnectionFailed ex)
				{
					reportException(ex);
					error = true;
				}

				String deviceName = c.getDevice();
				int index = c.getIndex();

				// Without an explicit device, the name is looked up by index. If the list is null
				// or too short, "#<index>" is used: index 3 with two names gives "#3". With an
				// explicit device, an index of 0 is resolved from the name, and the result is
				// written back into the configuration.
				if (!c.hasDevice())
				{
					deviceName = devicesNames != null && devicesNames.length > c.getIndex() ? devicesNames[index] : "#"
							+ index;
				}
				else
				{
					if (index == 0)
					{
						index = Utilities.extractDeviceIndex(devicesNames, deviceName);
					}

					c.setIndex(index);
				}

				if (Thread.currentThread().isInterrupted() || isAborted())
				{
					getStateMachine().setState(new State(ApplicationState.NORMAL, "Channels loading aborted."));
					return;
				}

				// The ".ENUM" variant of the property is queried first. The plain property name is
				// queried only when that returns nothing.
				TPropertyQuery[] query = TQuery.getPropertyInformation(c.getContext(), c.getHistoryServer(), deviceName,
						c.getName() + ".ENUM");

				if (query == null || query.length == 0)
				{
					query = TQuery.getPropertyInformation(c.getContext(), c.getHistoryServer(), deviceName, c.getName());
				}

				int numberOfBits = 0;
				int rowSize = 0;

				if (query != null && query.length > 0)
				{
					int lenght = query[0].prpSize;
					int rows = query[0].numRows;
					short type = query[0].prpArrayType;

					// The low three bits of the array type choose how bits and rows are counted.
					// In one branch the bit count comes from the data format and a row spans all
					// bits. In the other, the property size is the bit count and rowSize is size /
					// rows; for example a size of 32 with 4 rows gives 8.
					if ((type & 0x7) != 4)
					{
						numberOfBits = TArchiverSelector.extractNumberOfBits(TFormat.valueOf((short) query[0].prpFormat));
						rowSize = numberOfBits;
					}
					else
					{
						numberOfBits = lenght;
						rowSize = lenght / rows;
					}
				}

				NAME32[] name = new NAME32[numberOfBits];
				TDataType dataOut = new TDataType((TCompoundDataObject[]) name);

				TLink link = new TLink("/" + c.getContext() + "/" + c.getHistoryServer() + "/keyword", c
						.getName() + ".ENUM", dataOut, new TDataType(), (short) 1);

				int l = link.execute(1000);
				link.close();

				// The default name is "Bit #<subindex>". A name fetched from the keyword server is
				// used only if the link returned 0 and the flat position rowSize * index +
				// subindex is inside the array. For example, rowSize 8, index 2 and subindex 3
				// read name[19].
				String bitName = "Bit #" + c.getSubindex();

				if (l == 0 && name.length > rowSize * index + c.getSubindex())
				{
					bitName = name[rowSize * index + c.getSubindex()].name;
				}

				Bit bit = new Bit(c.getSubindex(), bitName, c.getDevice());

				// The channel itself is added with ALL_BIT. The configured bit is passed as
				// bitFromConfiguration, which addChannelInternal applies only to bit channels.
				ArchiverChannel channel = addChannelInternal(context, c.getHistoryServer(), c.getDataServer(),
						deviceName, new HistoryPropertyInfo(c.getName()), Bit.ALL_BIT, index, c.getSubindex(),
						devicesNames,
						c.isReadFromFile(), bit, null, null, null);

				// A null channel is treated as an abort and ends the whole batch.
				if (Thread.currentThread().isInterrupted() || isAborted() || channel == null)
				{
					getStateMachine().setState(new State(ApplicationState.NORMAL, "Channels loading aborted."));
					return;
				}

				if (error)
				{
					channel.setStatus(new ChannelStatus(Status.Error, "Error loading device names.", channel));
				}

				if (channel.hasData())
				{
					oneHasData = true;
				}

				// The channel's device list is replaced by the names resolved here, which may be
				// null.
				channel.setConfiguration(c);
				channel.setDevicesArray(devicesNames);

				if (Thread.currentThread().isInterrupted() || isAborted())
				{
					getStateMachine().setState(new State(ApplicationState.NORMAL, "Channels loading aborted."));
					return;
				}
			} catch (Exception e)
			{
				reportException(e);
			}
		}

		// The final message depends only on whether at least one loaded channel has data.
		if (oneHasData)
		{
			getStateMachine().setState(new State(ApplicationState.NORMAL, "History data loaded."));
		}
		else
		{
			getStateMachine().setState(
					new State(ApplicationState.NORMAL, "No history data available for selected channels."));
		}
	}

	/**
	 * Removes given channels.
	 * 
	 * @param channel
	 */
	public void removeChannel(ArchiverChannel... channel)
	{
		ArchiverChannel[] oldValue = getChannels();

		boolean r = false;
		for (ArchiverChannel c : channel)
		{
			// Only channels actually present are deselected and destroyed. Events fire only if at
			// least one was removed, and the removed event receives the full argument array.
			boolean removed = channels.remove(c);

			if (removed)
			{
				removeSelectedChannel(c);
				c.destroy();
			}

			r = r || removed;
		}

		if (r)
		{
			firePropertyChange("channels", oldValue, getChannels());
			fireChannelRemoved(channel, channels.size());
		}
	}

	/**
	 * @return All available channels for the ArchiverViewer.
	 */
	public ArchiverChannel[] getChannels()
	{
		// A new array is returned each time, so changing it does not affect the channel list.
		return channels.toArray(new ArchiverChannel[channels.size()]);
	}

	/**
	 * @return The number of channels in the visual model.
	 */
	public int getChannelCount()
	{
		return channels.size();
	}

	/**
	 * Removes all existing channels from the model.
	 */
	public void removeAllChannels()
	{
		ArchiverChannel[] oldValue = getChannels();
		// Channels are destroyed before the list is cleared. The removed event fires only if there
		// were channels, while the state and property change always fire.
		Arrays.stream(oldValue).forEach(c -> c.destroy());
		channels.clear();
		setSelectedChannel();

		if (oldValue.length > 0)
		{
			fireChannelRemoved(oldValue, 0);
		}
		getStateMachine().setState(new State(ApplicationState.NORMAL, "Channels removed."));
		firePropertyChange("channels", oldValue, getChannels());
	}

	/**
	 * Sets the array of channels that are selected on the
	 * graph.
	 * 
	 * @param channel
	 */
	public void setSelectedChannel(ArchiverChannel... channel)
	{
		ArchiverChannel[] oldValue = getSelectedChannel();
		selectedChannel.clear();
		// The selection is replaced; calling with no arguments clears it.
		Arrays.stream(channel).forEach(selectedChannel::add);
		firePropertyChange("selectedChannel", oldValue, getSelectedChannel());
	}

	/**
	 * @return The array of selected (on the graph) channels.
	 */
	public ArchiverChannel[] getSelectedChannel()
	{
		return selectedChannel.toArray(new ArchiverChannel[selectedChannel.size()]);
	}

	/**
	 * Removes the channel from the list of selected.
	 * 
	 * @param channel
	 */
	public void removeSelectedChannel(ArchiverChannel channel)
	{
		ArchiverChannel[] oldValue = getSelectedChannel();
		if (selectedChannel.remove(channel))
		{
			firePropertyChange("selectedChannel", oldValue, getSelectedChannel());
		}
	}

	/**
	 * Stores all shown points from selected channels to following file system in CSV format.
	 * 
	 * @param f
	 * @param start
	 * @param end
	 */
	public void storeAllChannelDataToFile(File f, double start, double end)
	{

		ArchiverChannel[] ch = getChannels();
		try
		{
			// The channels are cloned on the calling thread, so the background write sees them as
			// they were at call time.
			ArchiverChannel[] clones = Arrays.stream(ch).map(c -> c.clone()).toArray(ArchiverChannel[]::new);
			getExecutorService().execute(() -> {
				try
				{

					DataWriter.storeChannel(f, clones, start, end, isUseSystemStamp(), getSelectedLocale());
					getMessageHandler().dataStored(clones, f.getAbsolutePath(), true);
				} catch (Exception e1)
				{
					reportException(e1);
					getMessageHandler().dataStored(clones, f.getAbsolutePath(), false);
				}
			});
		} catch (Exception e)
		{
			reportException(e);
		}
	}

	/**
	 * Stores all archived points from selected channels to following specified directory in CSV format.
	 * 
	 * @param f
	 * @param start
	 * @param end
	 * @param filter
	 *            - If true, then all channels will be stored to a single file. Otherwise, each channel will be stored
	 *            to
	 *            an individual file.
	 */
	public void storeAllChannelPureDataToFile(File f, double start, double end, boolean filter)
	{

		ArchiverChannel[] ch = getChannels();
		try
		{
			int points = 0;
			for (int i = 0; i < ch.length; i++)
			{
				// Each channel counts the larger of its central and local point totals. Only a sum
				// above 50000 asks for confirmation.
				points += Math.max(ch[i].getTotalNumberOfPointsCentral(), ch[i].getTotalNumberOfPointsLocal());
			}

			if (points > 50000)
			{
				int ans = JOptionPane
						.showConfirmDialog(
								application,
								"There are "
										+ points
										+ " data points stored for the selected channels.\n"
										+ "Exporting the data might take several seconds.\nAre you sure you want to continue?",
								"Export Data", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				// Only an explicit Yes continues; No or closing the dialog cancels the export.
				if (ans != JOptionPane.YES_OPTION)
				{
					return;
				}
			}

			int p = points;
			ArchiverChannel[] clones = Arrays.stream(ch).map(c -> c.clone())
					.toArray(ArchiverChannel[]::new);
			getExecutorService().execute(() -> {
				try
				{
					String file = f.getAbsolutePath();
					// A ".csv" suffix, in any case, is stripped so it can be re-added per file.
					// "out.csv" becomes "out.csv" for a single file, or "out_<channel>.csv" for
					// each channel.
					if (file.toLowerCase().endsWith(".csv"))
					{
						file = file.substring(0, file.length() - 4);
					}

					getStateMachine().setState(ApplicationState.LOADING_DATA, "Write archived data to file " + file + '.');
					Locale locale = getSelectedLocale();

					if (filter)
					{
						DataWriter.dumpAllData(clones, p, new File(file + ".csv"), start, end, locale);
					}
					else
					{
						for (ArchiverChannel c : clones)
						{
							THistory.writeArchivedDataToFile(
									file + '_' + c.getName() + ".csv",
									c.getHistoryParameters().getHistoryContext(),
									c.getHistoryParameters().getHistoryServer(),
									c.getHistoryParameters().getHistoryProperty(),
									c.getHistoryParameters().getHistoryDevice(), start, end, false, locale);
						}
					}
					getStateMachine().setState(ApplicationState.NORMAL, "Archived data written to file " + file + '.');
					// Listeners are told about the original channels, not the clones that were
					// written.
					getMessageHandler().dataStored(ch, file, true);

				} catch (Exception e1)
				{
					reportException(e1);
					getStateMachine().setState(ApplicationState.NORMAL, "Writing archived data failed.");
					getMessageHandler().dataStored(ch, f.getAbsolutePath(), false);
				}
			});
		} catch (Exception e)
		{
			reportException(e);
		}
	}

	/**
	 * Stores array data from given channel to specified file.
	 * 
	 * @param f
	 * @param c
	 */
	public void storeArrayDataToFile(File f, ArchiverChannel c)
	{
		try
		{
			ArchiverChannel channel = c.clone();
			getExecutorService().execute(() -> {
				try
				{
					DataWriter.storeArrayData(f, channel, getSelectedLocale());
					getMessageHandler().dataStored(channel, f.getAbsolutePath(), true);
				} catch (Exception e1)
				{
					reportException(e1);
					getMessageHandler().dataStored(channel, f.getAbsolutePath(), false);
				}
			});
		} catch (Exception e)
		{
			reportException(e);
		}
	}

	/**
	 * Stores all interpolated data from selected channels to following file system with pre-defined interpolation type
	 * and number of points.
	 * 
	 * @param f
	 * @param start
	 * @param end
	 * @param type
	 * @param numPoints
	 */
	public void storeInterpolatedChannelDataToFile(File f, double start, double end,
			Interpolation.InterpolationType type, int numPoints)
	{

		ArchiverChannel[] ch = getChannels();
		try
		{
			ArchiverChannel[] clones = Arrays.stream(ch).map(c -> c.clone()).toArray(ArchiverChannel[]::new);
			getExecutorService().execute(() -> {
				try
				{
					DataWriter.storeInterpolatedChannel(f, clones, start, end, type, numPoints, getSelectedLocale());
					getMessageHandler().dataStored(clones, f.getAbsolutePath(), true);
				} catch (Exception e1)
				{
					reportException(e1);
					getMessageHandler().dataStored(clones, f.getAbsolutePath(), false);
				}
			});
		} catch (Exception e)
		{
			reportException(e);
		}

	}

	/**
	 * Saves the current ArchiveViewer configuration to the file in the file system.
	 * 
	 * @param f
	 */
	public void saveConfigurationFile(File f)
	{

		ArchiverChannel[] ch = getChannels();
		try
		{
			ArchiverChannel[] clones = Arrays.stream(ch).map(c -> c.clone()).toArray(ArchiverChannel[]::new);
			getExecutorService().execute(() -> {
				try
				{
					getConfigurationHandler().writeConfiguration(f, clones);
				} catch (CommonException e1)
				{
					reportException(e1);
				}
			});

		} catch (Exception e)
		{
			reportException(e);
		}
	}

	/**
	 * Saves the current ArchiveViewer's visual configuration to the file in the file system.
	 * 
	 * @param f
	 * @param configuration
	 */
	public void saveVisualConfigurationFile(File f, VisualConfiguration configuration)
	{
		getExecutorService().execute(() -> {
			try
			{
				getConfigurationHandler().writeVisualConfiguration(f, configuration);
			} catch (CommonException e1)
			{
				reportException(e1);
			}
			// The selector reloads its configurations even when writing failed.
			getSelector().reloadConfigurations();
		});
	}

	/**
	 * Loads channels from the configuration file in the file system and replaces current view channels with the ones
	 * specified in the file.
	 * 
	 * @param f
	 */
	public void openChannelConfiguration(File f)
	{
		getExecutorService().execute(() -> {
			Configuration[] configurations;
			try
			{
				// The current channels are removed before the file is read, so a read failure
				// leaves the view empty. Configurations without their own context get a null
				// default context.
				removeAllChannels();
				configurations = getConfigurationHandler().readConfiguration(f);
				Arrays.stream(configurations).forEach(c -> c.setReadFromFile(true));
				addChannels(configurations, null);
			} catch (CommonException e)
			{
				reportException(e);
			}
		});
	}

	/**
	 * Loads channels and visual configurations from the configuration file in the file system and replaces current view
	 * channels with the ones specified in the file.
	 * 
	 * @param f
	 * @return The current visual configuration.
	 */
	public VisualConfiguration openVisualConfiguration(File f)
	{
		try
		{
			return getConfigurationHandler().readVisualConfiguration(f);
		} catch (ExecutionException e)
		{
			reportException(e);
			return null;
		} catch (ClassCastException e)
		{
			try
			{
				openChannelConfiguration(f);
			} catch (Exception ex)
			{
				reportException(ex);
			}
			return null;
		}
	}

	@Override
	public void setLiveMode(boolean live)
	{
		ArchiverChannel[] channels = getChannels();
		if (channels.length != 0)
		{
			getStateMachine().setState(ApplicationState.LOADING_DATA, "Initializing live channels");
		}

		// Existing channels are switched only after the inherited mode change, using the live span
		// read afterwards.
		super.setLiveMode(live);

		long span = getLiveSpan();
		if (channels.length != 0)
		{
			Arrays.stream(channels).forEach(c -> c.setLive(live, span));
			getStateMachine().setState(ApplicationState.NORMAL, "Live channels initialized.");
		}
	}

	@Override
	protected void setLiveSpan(long liveSpan)
	{
		super.setLiveSpan(liveSpan);

		Arrays.stream(getChannels()).forEach(c -> c.setLiveSpan(liveSpan));
	}

	/**
	 * Sets the data filters for the channels.
	 * 
	 * @param filters
	 */
	public void setDataFilters(DataFilter[] filters)
	{
		DataFilter[] oldValue = null;
		synchronized (mutex)
		{
			oldValue = dataFilters;
			Utilities.stream(dataFilters).forEach(f -> f.setFilterApplied(false));
			dataFilters = filters;
			Utilities.stream(dataFilters).forEach(f -> f.setFilterApplied(true));
		}

		firePropertyChange("dataFilters", oldValue, dataFilters);
	}

	/**
	 * @return The data filters.
	 */
	public DataFilter[] getDataFilters()
	{
		// The array is returned without locking and without a copy.
		return dataFilters;
	}

	/**
	 * @return The current history browsing type.
	 */
	public BrowsingType getHistoryBrowsingType()
	{
		return browsingType;
	}

	/**
	 * Sets the history browsing type for the selector.
	 * 
	 * @param type
	 */
	public void setHistoryBrowsingType(BrowsingType type)
	{
		if (browsingType == type)
		{
			return;
		}

		BrowsingType oldValue = browsingType;
		browsingType = type;
		// Listeners are notified before the selector applies the new type.
		firePropertyChange("historyBrowsingType", oldValue, browsingType);

		getSelector().applyHistoryBrowsingType(type);
	}

	/**
	 * Sets all channels to normalized mode.
	 * 
	 * @param normalizedMode
	 */
	public void setNormalizedMode(boolean normalizedMode)
	{
		if (this.normalizedMode == normalizedMode)
		{
			return;
		}

		this.normalizedMode = normalizedMode;

		if (normalizedMode)
		{
			Arrays.stream(getChannels()).forEach(c -> c.setScaledData(true));
		}
		else
		{
			// When leaving normalized mode, autoscale is switched off before each channel returns
			// to unscaled data.
			Arrays.stream(getChannels()).peek(c -> c.setAutoScale(false)).forEach(c -> c.setScaledData(false));
		}

		firePropertyChange("normalizedMode", !normalizedMode, normalizedMode);
	}

	/**
	 * @return True if all channels are in the normalized mode
	 */
	public boolean isNormalizedMode()
	{
		return normalizedMode;
	}

	/**
	 * @return The boolean value that defines whether the application warns the user about log channels. </br>The
	 *         purpose of this flag is restricting the message dialog to appear multiple times when adding multiple
	 *         channels in a row.
	 */
	public boolean isWarnAboutLogChannels()
	{
		return warnAboutLogChannels;
	}

	/**
	 * Sets whether the application warns the user about log channels. </br>The purpose of this flag is restricting the
	 * message dialog to appear multiple times when adding multiple channels in a row.
	 * 
	 * @param warn
	 */
	public void setWarnAboutLogChannels(boolean warn)
	{
		if (warnAboutLogChannels == warn)
		{
			return;
		}

		warnAboutLogChannels = warn;

		firePropertyChange("warnAboutLogChannels", !warn, warn);
	}

	/**
	 * @param channel
	 * @return True if the given channel is selected on the graph.
	 */
	public boolean isChannelSelected(ArchiverChannel channel)
	{
		return Arrays.stream(getSelectedChannel()).anyMatch(c -> c == channel);
	}

	protected String getLogFileName()
	{
		return "ArchiveViewer.log";
	}

	public String getDefaultLogbookContext()
	{
		if (browsingType.isLocalHistory())
		{
			return getSelector().getSelectedLocalContext();
		}

		return getSelector().getSelectedMachineData() == null ? null : getSelector().getSelectedMachineData()
				.getMachine();
	}

	/**
	 * @return The default polling rate for channels.
	 */
	public int getPollingRate()
	{
		return pollingRate;
	}

	/**
	 * Sets the default polling rate for all channels.
	 * 
	 * @param pollingRate
	 */
	public void setPollingRate(int pollingRate)
	{
		if (this.pollingRate == pollingRate)
		{
			return;
		}

		int oldValue = this.pollingRate;
		this.pollingRate = pollingRate;

		// Existing channels get the new rate here, and channels created later take it from the
		// field.
		for (ArchiverChannel c : channels)
		{
			c.setPollingRate(pollingRate);
		}

		firePropertyChange("pollingRate", oldValue, this.pollingRate);
	}

	/**
	 * Applies external start-up parameteres to the current ArchiveViewer. Can be called on start-up or while the
	 * applications runs.
	 * 
	 * @param args
	 */
	public void applyParameters(String[] args)
	{
		// System properties are copied in sorted key order and passed as the base map for parsing
		// the arguments.
		Properties org = System.getProperties();

		Iterator<Object> iterator = org.keySet().iterator();

		ArrayList<String> newP = new ArrayList<String>();
		while (iterator.hasNext())
		{
			newP.add(String.valueOf(iterator.next()));
		}

		Collections.sort(newP);
		LinkedHashMap<String, String> pr = new LinkedHashMap<String, String>();
		for (String s : newP)
		{
			pr.put(s, org.getProperty(s));
		}

		Map<String, String> properties = de.pellerio.tine.apps.common.Utilities.argsToParameters(args, pr,
				PRP_MACHINE);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(PRP_LOCAL_CONFIG, properties.get(PRP_LOCAL_CONFIG));
		params.put(PRP_MODE, properties.get(PRP_MODE));
		params.put(PRP_MACHINE, properties.get(PRP_MACHINE));
		params.put(PRP_SUBSYSTEM, properties.get(PRP_SUBSYSTEM));
		params.put(PRP_SERVER, properties.get(PRP_SERVER));
		params.put(PRP_CONFIGURATION, properties.get(PRP_CONFIGURATION));

		if (properties.containsKey(WARN_ABOUT_LOG_CHANNEL))
		{
			setWarnAboutLogChannels(Boolean.parseBoolean(properties.get(WARN_ABOUT_LOG_CHANNEL)));
		}

		// A missing av.live value parses as false, so applying parameters without it switches live
		// mode off.
		boolean live = Boolean.parseBoolean(properties.get(PRP_LIVE));

		setLiveMode(live);
		String availableSubsystems = properties.get(PRP_AVAILABLE_SUBSYSTEMS);
		if (availableSubsystems != null)
		{
			// Available subsystems are given as a comma-separated list.
			String[] systems = availableSubsystems.split(",");
			params.put(PRP_AVAILABLE_SUBSYSTEMS, systems);
		}

		String property = properties.get(PRP_PROPERTY);
		String device = properties.get(PRP_DEVICE);

		params.put(PRP_PROPERTY, property);
		params.put(PRP_DEVICE, device);

		String d = properties.get(PRP_DATESPAN);
		if (d != null)
		{
			// The span is split on '-'. The first part is the start; the second part is the end,
			// or the current time when it is missing.
			String[] dates = d.split("-");
			try
			{
				Date start = Utilities.parseStartUpParameter(dates[0]);
				Date end;
				if (dates.length > 1)
				{
					end = Utilities.parseStartUpParameter(dates[1]);
				}
				else
				{
					end = new Date();
				}

				setSelectedDateSpan(new DateSpan(start, end));
			} catch (ParseException e)
			{
				reportException(e);
			}
		}

		ArrayList<String> visibleConnections = new ArrayList<String>();
		ArrayList<String> invisibleConnections = new ArrayList<String>();

		Iterator<String> it = properties.keySet().iterator();
		while (it.hasNext())
		{
			String s = it.next();
			// Keys starting with "-C" or "add.C" name visible connections, and keys starting with
			// "-I" or "add.I" name hidden ones. The prefix is stripped to give the connection
			// name.
			if (s.startsWith("-C"))
			{
				visibleConnections.add(s.substring(2));
			}
			else if (s.startsWith("-I"))
			{
				invisibleConnections.add(s.substring(2));
			}
			else if (s.startsWith("add.C"))
			{
				visibleConnections.add(s.substring(5));
			}
			else if (s.startsWith("add.I"))
			{
				invisibleConnections.add(s.substring(5));
			}
		}

		// Only when neither property nor device was given does the first connection (visible ones
		// preferred) choose the selector's machine, server, property and device, with subsystem
		// "ALL".
		if (device == null && property == null && (visibleConnections.size() > 0 || invisibleConnections.size() > 0))
		{
			String c = null;
			if (visibleConnections.size() > 0)
			{
				c = visibleConnections.get(0);
			}
			else
			{
				c = invisibleConnections.get(0);
			}

			String name;
			// A name starting with "TINE" is used as given. "/CTX/SRV/DEV/PRP" becomes
			// "TINE/CTX/SRV/DEV/PRP", and "CTX/SRV/DEV/PRP" becomes "TINE/CTX/SRV/DEV/PRP".
			if (c.startsWith("TINE"))
			{
				name = c;
			}
			else if (c.length() > 0 && c.charAt(0) == '/')
			{
				name = "TINE" + c;
			}
			else
			{
				name = "TINE" + "/" + c;
			}

			ConnectionParameters p = new ConnectionParameters(name, AccessMode.POLL, getPollingRate());
			params.put(PRP_MACHINE, p.getDeviceContext());
			params.put(PRP_SERVER, p.getDeviceGroup());
			params.put(PRP_SUBSYSTEM, "ALL");
			params.put(PRP_PROPERTY, p.getDeviceProperty());
			params.put(PRP_DEVICE, p.getDeviceName());
		}

		// Selection, channel creation and the local configuration file are handled in this order
		// on the executor. The channels force local history and use device index 0.
		getExecutorService().execute(() -> {
			getSelector().searchAndSelectStuff(params);
			visibleConnections.stream().map(
					c -> new ConnectionParameters(c.startsWith("TINE") ? c : c.length() > 0 && c.charAt(0) == '/' ? "TINE"
							+ c
							: "TINE" + "/" + c, AccessMode.POLL, getPollingRate()))
					.forEach(p -> {

						addChannel(p.getDeviceContext(), p.getDeviceGroup(), p.getDeviceName(),
								new HistoryPropertyInfo(p.getDeviceProperty()), 0, 0, true, null, null, null, null);
					});

			invisibleConnections.stream().map(
					c -> new ConnectionParameters(c.startsWith("TINE") ? c : c.length() > 0 && c.charAt(0) == '/' ? "TINE"
							+ c
							: "TINE" + "/" + c, AccessMode.POLL, getPollingRate()))
					.forEach(p -> {
						ArchiverChannel added = addChannel(p.getDeviceContext(), p.getDeviceGroup(), p.getDeviceName(),
								new HistoryPropertyInfo(p.getDeviceProperty()), 0, 0, true,
								null, null, null, null);
						if (added != null)
						{
							added.setVisible(false);
						}
					});

			String file = (String) params.get(PRP_LOCAL_CONFIG);
			if (file != null)
			{
				File f = new File(file);
				if (f.exists())
				{
					VisualConfiguration configuration = openVisualConfiguration(f);
					if (configuration == null)
					{
						// Without a readable visual configuration, nothing is applied.
						return;
					}
					applyVisualConfiguration(configuration);
				}
			}
		});

		externalApp = properties.get(EXT_APP);
		externalAppName = properties.get(EXT_APP_NAME);
	}

	/**
	 * Applies given visual configuration to visual elements of the engine.
	 * 
	 * @param config
	 */
	public void applyVisualConfiguration(VisualConfiguration config)
	{
		((ArchiveViewer) application).applyVisualConfiguration(config);
	}

	int addToLocalHistory(String context, String server, String device, String property, int dataSize, int dataFormat,
			int pollInterval, int archInterval, int heartBeat, int depthShort, int depthLong, float pTolerance,
			float aTolerance)
	{

		// THistory.addToLocalHistory takes the property before the device and the heartbeat after
		// the two depths. The arguments are passed in that order.
		return THistory.addToLocalHistory(context, server, property, device, dataSize, dataFormat, pollInterval,
				archInterval, depthShort, depthLong, heartBeat, pTolerance, aTolerance);
	}

	/**
	 * Checks whether given connection and channel describe the same history property, except the field.
	 * 
	 * @param conf
	 * @param channel
	 * @return True if the configuration and channel describe the same history.
	 */
	public static boolean belongTogether(Configuration conf, ArchiverChannel channel)
	{
		if (conf == null || channel == null)
		{
			return false;
		}

		ConnectionParameters p = channel.getConnectionParameters();
		HistoryParameters h = channel.getHistoryParameters();

		// The field is not compared. The configuration's values are the receivers of equals, so
		// they must not be null. The context is checked against the connection context, and the
		// data server against the device group.
		return conf.getContext().equals(p.getDeviceContext()) && conf.getHistoryServer().equals(
				h.getHistoryServer())
				&& conf.getDataServer().equals(p.getDeviceGroup()) && conf.getName().equals(h.getHistoryProperty())
				&& conf.getDevice().equals(h.getHistoryDevice()) && conf.getIndex() == h.getHistoryIndex();
	}

	/**
	 * Clears the cache of loaded data for channels' contexts.
	 */
	@Override
	public void clearCache()
	{
		// Besides the inherited cache, this clears the state-data cache, the archive-source cache
		// and the shared characteristics cache.
		super.clearCache();
		contextDataCache.clear();
		archiveSourcesCache.clear();

		DataSourceUtilities.clearCache();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void setResultToChannel(TrendChannel channel, HistoryResult<?> result, long start, long stop,
			boolean merge)
	{
		int length = result.getCentralArchiveNumberOfPoints();
		channel.setTotalNumberOfPointsCentral(length);

		length = result.getLocalArchiveNumberOfPoints();
		channel.setTotalNumberOfPointsLocal(length);

		channel.setHasCentralData(result.isCentralArchive());
		channel.setSystemStamps(result.getSystemStamps());

		THistorySource src = result.getSrc();
		NAME32DBLDBL[] statuses = src.getStatusList();

		double[] annotations = src.getAnnotationTimes();
		boolean[] annActive = src.getAnnotationActive();

		ArchiverChannel ac = (ArchiverChannel) channel;

		// All updates to the channel are made between suspend and resume. Empty status and
		// annotation lists are stored as null.
		ac.suspend();
		if (statuses != null && statuses.length > 0)
		{
			ac.setStatuses(statuses);
		}
		else
		{
			ac.setStatuses(null);
		}

		if (annotations != null && annotations.length > 0)
		{
			ac.setAnnotationTimestamps(annotations);
			ac.setAnnotationActive(annActive);
		}
		else
		{
			ac.setAnnotationTimestamps(null);
			ac.setAnnotationActive(null);
		}

		// Context annotations are replaced only when a context source is present. Without one, the
		// channel keeps its previous context annotations.
		src = result.getContextSrc();
		if (src != null)
		{
			annotations = src.getAnnotationTimes();
			annActive = src.getAnnotationActive();

			if (annotations != null && annotations.length > 0)
			{
				ac.setContextAnnotationTimestamps(annotations);
				ac.setContextAnnotationActive(annActive);
			}
			else
			{
				ac.setContextAnnotationTimestamps(null);
				ac.setContextAnnotationActive(null);
			}
		}

		DateSpan span = new DateSpan(new Date(start), new Date(stop));

		ac.setLoadedHistoryDateSpan(span);

		ac.setHistorySource(result.getSrc());
		ac.setAbsoluteTolerance(result.getAbsoluteTolerance());
		ac.setRelativeTolerance(result.getRelativeTolerance());

		if (result.getData() instanceof double[][])
		{
			double[][] data = (double[][]) result.getData();
			// New data is filtered before it is merged, so points already held by the channel are
			// not filtered again.
			if (merge)
			{
				double[][] newData = filterData(channel, data);
				data = merge(channel.getTineData(), newData);
			}
			else
			{
				data = filterData(channel, data);
			}

			double[] lower = null;
			double[] upper = null;
			// Tolerance bands are computed only when both tolerances are numbers and at least one
			// is non-zero. Otherwise both bands are cleared with nulls.
			if (!Double.isNaN(result.getAbsoluteTolerance()) && !Double.isNaN(result.getRelativeTolerance())
					&& (result.getAbsoluteTolerance() != 0 || result.getRelativeTolerance() != 0))
			{
				lower = THistory.getToleratedLowerValues(data[1], result.getAbsoluteTolerance(), result
						.getRelativeTolerance());
				upper = THistory.getToleratedUpperValues(data[1], result.getAbsoluteTolerance(), result
						.getRelativeTolerance());
			}

			ac.setToleranceData(upper, lower);
			channel.setTineData(data);
		}
		else if (result.getData() instanceof StringDouble[]
				&& StringTrendChannel.class.isAssignableFrom(channel.getClass()))
		{
			if (merge)
			{
				StringDouble[] data = ((StringTrendChannel) channel).getStringTineData();
				StringDouble[] newData = (StringDouble[]) result.getData();
				((StringTrendChannel) channel).setStringTineData(merge(data, newData));
			}
			else
			{
				((StringTrendChannel) channel).setStringTineData((StringDouble[]) result.getData());
			}
		}

		if (channel instanceof ArchiverChannel)
		{
			((ArchiverChannel) channel).resume();
		}
	}

	private HashMap<String, THistorySource> contextDataCache = new HashMap<String, THistorySource>();
	private static final String SETTINGS_FILE = "archiveViewerSettings.xml";

	/**
	 * Argument name for the start time.
	 */
	public static final String START_TIME = "startTime";

	/**
	 * Argument name for the end time.
	 */
	public static final String END_TIME = "stopTime";

	/**
	 * Argument name for the selected time.
	 */
	public static final String TIMESTAMP = "time";

	/**
	 * Argument name for the list of visible channels.
	 */
	public static final String CHANNELS = "channels";

	/**
	 * Argument name for the listening port.
	 */
	public static final String LISTENING_PORT = "listeningPort";

	/**
	 * Argument name for the accelerator.
	 */
	public static final String ACCELERATOR = "accelerator";

	/**
	 * Port on which the external application listens.
	 */
	public static final int PORT = 22889;
	private String externalApp;
	private String externalAppName;

	protected void loadContextData(HistoryResult<?> result, TrendChannel channel, long start, long stop)
	{
		try
		{
			String d = createCacheKey(channel.getHistoryParameters().getHistoryContext(), channel
					.getHistoryParameters().getHistoryServer(), channel
					.getHistoryParameters().getHistoryDevice(), channel.getHistoryParameters().getHistoryProperty(),
					"keyword", "State", start, stop, isUseExtendedRange(), ((ArchiverChannel) channel).getFieldIndex());

			// The cache key includes the span, the extended-range flag and the field index, so any
			// change to these triggers a new state query.
			if (!contextDataCache.containsKey(d))
			{
				channel.setStatus(new ChannelStatus(Status.Loading, "Loading state data.", channel));
				HistoryResult<?> stateResult = getHistoryData(channel.getHistoryParameters().getHistoryContext(),
						channel.getHistoryParameters().getHistoryServer(), "keyword", "State", start, stop, 5,
						isUseExtendedRange());

				// An empty state result is cached as null. Later calls with the same key find the
				// key, set a null context source, and do not query again.
				if (stateResult == null || stateResult.getData() == null)
				{
					contextDataCache.put(d, null);
					return;
				}
				result.setContextSrc(stateResult.getSrc());
				contextDataCache.put(d, stateResult.getSrc());
			}
			else
			{
				THistorySource src = contextDataCache.get(d);
				result.setContextSrc(src);
			}

		} catch (Exception e)
		{
			reportException(e);
		}
	}

	/**
	 * Sets whether the bits are be plotted at 0 or when 1.
	 * 
	 * @param plotAtZero
	 */
	public void setPlotAllBitsAtZero(boolean plotAtZero)
	{
		if (allBitsAtZero == plotAtZero)
		{
			return;
		}

		allBitsAtZero = plotAtZero;

		for (ArchiverChannel c : getChannels())
		{
			c.setPlotBitsAtZero(allBitsAtZero);
		}

		firePropertyChange("plotAllBitsAtZero", !allBitsAtZero, allBitsAtZero);
	}

	/**
	 * @return True if all bit channels should be plotted everywhere at 0 level and when 1 at the bit level.
	 */
	public boolean isPlotBitsAtZero()
	{
		return allBitsAtZero;
	}

	/**
	 * Set true whether the application must display the unknown device names in full-site mode.
	 * 
	 * @param display
	 */
	public void setDisplayUnknownDeviceNames(boolean display)
	{
		if (displayUnknownDeviceNames == display)
		{
			return;
		}

		displayUnknownDeviceNames = display;
		// Re-setting the selected tag makes the selector rebuild its device list with the new
		// setting.
		getSelector().setSelectedTag(getSelector().getSelectedTag());

		firePropertyChange("displayUnknownDeviceNames", !display, display);
	}

	/**
	 * @return True if the application displays the unknown device names in full-site mode.
	 */
	public boolean isDisplayUnknownDeviceNames()
	{
		return displayUnknownDeviceNames;
	}

	/**
	 * Sets whether to use optical zoom on the graph.
	 * 
	 * @param opticalZoom
	 */
	public void setUseOpticalZoom(boolean opticalZoom)
	{
		if (useOpticalZoom == opticalZoom)
		{
			return;
		}

		useOpticalZoom = opticalZoom;
		firePropertyChange("useOpticalZoom", !useOpticalZoom, useOpticalZoom);
	}

	/**
	 * @return True if the application uses optical zoom on the graph.
	 */
	public boolean isUseOpticalZoom()
	{
		return useOpticalZoom;
	}

	/**
	 * @return The buffer size for appending live data.
	 */
	public int getLiveDataAppendBufferSize()
	{
		return liveDataAppendBufferSize;
	}

	/**
	 * Sets the buffer size for appending live data.
	 * 
	 * @param liveDataAppendBufferSize
	 */
	public void setLiveDataAppendBufferSize(int liveDataAppendBufferSize)
	{
		if (this.liveDataAppendBufferSize == liveDataAppendBufferSize)
		{
			return;
		}

		int oldValue = this.liveDataAppendBufferSize;
		this.liveDataAppendBufferSize = liveDataAppendBufferSize;

		// The event fires before the existing channels' buffer limits are updated.
		firePropertyChange("liveDataAppendBufferSize", oldValue, this.liveDataAppendBufferSize);

		ArchiverChannel[] channels = getChannels();
		int p = getNumberOfHistoryPoints() + liveDataAppendBufferSize;
		for (ArchiverChannel c : channels)
		{
			c.setBufferLimit(p);
		}
	}

	/**
	 * Sets the number of points to be retrieved from one of the archives.
	 * 
	 * @param numberOfHistoryPoints
	 */
	@Override
	public void setNumberOfHistoryPoints(int numberOfHistoryPoints)
	{
		super.setNumberOfHistoryPoints(numberOfHistoryPoints);

		int p = getNumberOfHistoryPoints() + liveDataAppendBufferSize;

		// Buffer limits are updated at once, while the channels are reloaded on the executor.
		Arrays.stream(getChannels()).forEach(c -> c.setBufferLimit(p));
		getExecutorService().execute(() -> {
			reloadChannels(getChannels());
		});
	}

	/**
	 * Saves the application defined settings to the file in the user home.
	 * 
	 * @param configuration
	 * @param defaultSettings
	 */
	public void saveSettings(ArchiverConfiguration configuration, boolean defaultSettings)
	{

		if (defaultSettings)
		{
			int ans = JOptionPane
					.showConfirmDialog(
							application,
							"Are you sure you want to revert the settings to default?\nRestart of the application is required for the changes to take effect.",
							"Confirm Reversal", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (ans != JOptionPane.YES_OPTION)
			{
				return;
			}

			// If the settings file cannot be deleted, the user is asked to remove it by hand.
			if (getFile().exists() && !getFile().delete())
			{
				JOptionPane.showMessageDialog(application, "The settings could not be reverted.\nPlease, delete file "
						+ getFile().getAbsolutePath() + " manually", "Revert Failed", JOptionPane.ERROR_MESSAGE);
			}
		}
		else
		{
			int ans = JOptionPane.showConfirmDialog(application, "Are you sure you want to save the current settings?",
					"Confirm Save", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (ans != JOptionPane.YES_OPTION)
			{
				return;
			}

			if (getChannels().length != 0)
			{
				ans = JOptionPane.showConfirmDialog(application,
						"Would you like to include the channel configurations?",
						"Save Settings", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

				if (ans == JOptionPane.CANCEL_OPTION)
				{
					return;
				}

				if (ans == JOptionPane.NO_OPTION)
				{
					// Answering No removes the channels from the passed configuration itself. The
					// array and correlation channels below are always removed.
					configuration.getVisualConfiguration().setChannels(null);
				}
			}

			configuration.getVisualConfiguration().setArrayChannel(null);
			configuration.getVisualConfiguration().setXCorrChannel(null);
			configuration.getVisualConfiguration().setYCorrChannel(null);

			getExecutorService().execute(() -> {
				try
				{
					getConfigurationHandler().writeArchiverConfiguration(getFile(), configuration);
				} catch (CommonException e)
				{
					reportException(e);
				}
			});
		}
	}

	/**
	 * @return The user-defined settings.
	 */
	public ArchiverConfiguration loadSettings()
	{
		// Null means either that no settings file exists or that reading it failed.
		if (!getFile().exists())
		{
			return null;
		}

		try
		{
			return getConfigurationHandler().readArchiverConfiguration(getFile());
		} catch (ExecutionException e)
		{
			reportException(e);
			return null;
		}
	}

	private File getFile()
	{
		// The settings file is archiveViewerSettings.xml in the user's home directory.
		String location = System.getProperty("user.home");
		return new File(location, SETTINGS_FILE);
	}

	/**
	 * Starts an external application that identifies this ArchiveViewer as its source for loading data. The logic
	 * collects all the necessary parameters and passes them
	 * further.
	 * 
	 * @param span
	 * @param lastTouchedValue
	 */
	public void startExternalApplication(DateSpan span, double lastTouchedValue)
	{

		try
		{
			ArchiverChannel[] channels = getChannels();
			StringBuilder ch = new StringBuilder(1000);
			// Only visible channels are exported, as comma-separated names with the trailing comma
			// removed.
			Arrays.stream(channels).filter(c -> c.isVisible())
					.forEach(c -> ch.append(c.getExportedName()).append(','));
			String s = ch.toString();
			if (s.length() > 0)
			{
				s = s.substring(0, s.length() - 1);
			}

			MachineData md = getSelector().getSelectedMachineData();
			String context = md != null ? md.getMachine() : "";

			// The accelerator is the first channel's context, whether or not that channel is
			// visible. With no channels it is the selected machine, or "" when none is selected.
			String accelerator = channels.length == 0 ? context
					: channels[0].getConnectionParameters().getDeviceContext();
			String channel = s;
			long startTime = span.getStartingDate().getTime();
			long endTime = span.getFinishingDate().getTime();
			long time = Utilities.toUTC(lastTouchedValue);
			String[] args = { CHANNELS + '=' + channel, START_TIME + '=' + startTime, END_TIME + '=' + endTime,
					TIMESTAMP + '=' + time, LISTENING_PORT + '=' + PORT, ACCELERATOR + '=' + accelerator };
			String[] jnlpargs = { "jnlp." + CHANNELS + '=' + channel, "jnlp." + START_TIME + '=' + startTime,
					"jnlp." + END_TIME + '=' + endTime, "jnlp." + TIMESTAMP + '=' + time,
					"jnlp." + LISTENING_PORT + '=' + PORT, "jnlp." + ACCELERATOR + '=' + accelerator };

			getExecutorService().execute(() -> {
				try
				{
					// an already running external application receives the selection on the listening port
					try (Socket sc = new Socket(InetAddress.getLocalHost(), PORT);
							OutputStream outStream = sc.getOutputStream();)
					{
						// An already running application receives the selection as
						// "channels|accelerator|time". A connection failure falls back to starting
						// the application.
						outStream.write((channel + '|' + accelerator + '|' + time).getBytes());
					}
				} catch (Exception e)
				{
					try
					{
						// A name containing ".jnlp" after its first character is launched through
						// Web Start with "jnlp."-prefixed arguments. Any other name is treated as
						// a class whose main method gets the arguments plus "exitOnClose=false".
						if (externalApp.indexOf(".jnlp") > 0)
						{
							Launcher.runWebstartApplication(externalApp, jnlpargs, false);
						}
						else
						{
							Method m = Class.forName(externalApp).getMethod("main", new Class[] { String[].class });
							String[] newArgs = new String[args.length + 1];
							System.arraycopy(args, 0, newArgs, 0, args.length);
							newArgs[args.length] = "exitOnClose=false";

							m.invoke(null, new Object[] { newArgs });
						}
					} catch (Exception commandFailure)
					{
						try
						{
							// As a last resort the name is executed as a command with the plain
							// arguments. Only if this also fails is the first failure's message
							// shown.
							String[] st = new String[args.length + 1];
							st[0] = externalApp;
							System.arraycopy(args, 0, st, 1, args.length);
							Runtime.getRuntime().exec(st);
						} catch (Exception execFailure)
						{
							JOptionPane.showMessageDialog(application, "Could not start the application "
									+ externalAppName + ". " + commandFailure.getMessage(), "Command Error",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			});
		} catch (Exception e1)
		{
			JOptionPane.showMessageDialog(application, "Could not start the application " + externalAppName + ". "
					+ e1.getMessage(), "Command Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public JFrame getApplication()
	{
		return application;
	}

	/**
	 * Holds information about an IMAGE snapshot.
	 * 
	 * 
	 */
	public static class IMAGESnapshot extends DefaultApplicationService.Snapshot
	{
		/**
		 * The image.
		 */
		public final IMAGE image;

		/**
		 * Creates new IMAGESnapshot.
		 * 
		 * @param image
		 * @param time
		 * @param error
		 *            - Error code.
		 */
		public IMAGESnapshot(IMAGE image, double time, int error)
		{
			// The numeric arrays are empty because the data of an image snapshot lives only in the
			// image field.
			super(new double[0], new String[0], time, false, error);
			this.image = image;
		}
	}

	@Override
	public synchronized Snapshot getArrayHistoryData(ArrayChannel channel, long timeStamp, boolean defaultDevice,
			boolean central, boolean checkSize)
	{
		if (channel instanceof ArchiverChannel && ((ArchiverChannel) channel).isImage())
		{
			double[] time = new double[] { Utilities.toTineTime(timeStamp) };
			// State is changed only if the engine was NORMAL on entry, so a load nested inside
			// another operation does not reset its state.
			boolean fireNormal = getStateMachine().getState().getMachineState() == ApplicationState.NORMAL;
			int error = 0;
			IMAGE image = null;
			try
			{
				// The image buffer is sized from the channel's "sequenceLength" characteristic.
				int size = (int) (DataSourceUtilities.getCharacteristics(channel.getConnectionParameters()).get(
						"sequenceLength"));
				image = new IMAGE(size);
				if (fireNormal)
				{
					getStateMachine().setState(
							new State(ApplicationState.WAITING_FOR_RESPONSE, "Loading array data for channel '"
									+ channel.getFullName() + "'.", false));
				}

				// The device is the history device when defaultDevice is set, otherwise "#0". The
				// central archive is read from the "HISTORY" server; otherwise the channel's own
				// device group is read.
				String device = defaultDevice ? channel.getHistoryParameters().getHistoryDevice() : "#0";
				String server = central ? "HISTORY" : channel.getConnectionParameters().getDeviceGroup();
				error = THistory.getArchivedSnapshot(channel.getHistoryParameters().getHistoryContext(), server,
						channel.getHistoryParameters().getHistoryProperty(), device, time, image);
			} catch (NullPointerException e)
			{
				System.err.println("Array history query failed.");
				reportException(e);
			} catch (Exception e)
			{
				reportException(e);
			} finally
			{
				if (fireNormal)
				{
					getStateMachine().setState(
							new State(ApplicationState.NORMAL, "Array data for channel '" + channel.getFullName()
									+ "' loaded.", false));
				}
			}
			// If loading failed before the buffer was created, the snapshot carries a null image
			// together with the error code.
			return new IMAGESnapshot(image, time[0], error);
		}

		return super.getArrayHistoryData(channel, timeStamp, defaultDevice, central, checkSize);
	}

	@Override
	public ExecutorService getExecutorService()
	{
		return (ExecutorService) super.getExecutorService();
	}
}
