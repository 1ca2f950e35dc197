/*
 * Coordinates the channels of a multi-channel analyzer: one selected main array channel, overview
 * channels built from machine configurations or single devices, and history channels that each
 * follow one element of an array channel. Each new channel gets characteristics, device names and
 * archive sources. It is then either switched to live mode or loaded with archived data for a date
 * span, and announced through property-change and channel events. Shared settings such as polling
 * rate, live span, buffer limit and reference subtraction are pushed to every existing channel
 * when they change. Long loads run on the executor service, report progress through the state
 * machine and check the abort flag between steps. The class also reads and writes channel lists,
 * reference arrays, data exports and the user settings file.
 */
package de.pellerio.tine.apps.mca;

import com.cosylab.util.CommonException;
import com.cosylab.util.DateSpan;
import com.cosylab.util.PrimitiveDoubleList;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.DataSourceUtilities;
import de.pellerio.tine.apps.MultiChannelAnalyzer;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.HistoryResult;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.util.ExecutionException;
import de.pellerio.tine.apps.common.util.Interpolation;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.histUtils.THistorySource;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.NAME32DBLDBL;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;

public class MCAEngine extends DefaultApplicationService<MCAChannel>
{

	/**
	 * Overview channels, shown beside the main channel; kept apart from history channels so each
	 * group can be rebuilt or removed on its own.
	 */
	private final List<MCAChannel> overViewChannels = new ArrayList<>();
	/**
	 * History channels in insertion order; the duplicate check in the array-channel add path scans
	 * this list.
	 */
	private final List<MCAChannel> historyChannels = new ArrayList<>();
	/**
	 * Guarded by the synchronized setter and getter, because selection runs on worker threads
	 * while others read it.
	 */
	private MainChannel selectedMainChannel;

	/**
	 * Created lazily by getSelector on first use.
	 */
	private MCASelector selector;

	/**
	 * Copied into every history channel by setSubtractHistoryReference and into each newly created
	 * history channel.
	 */
	private boolean subtractHistoryReference = false;
	/**
	 * Extra points a channel may hold beyond the number of history points, so live updates can be
	 * appended to loaded history. With 5000 history points the buffer limit becomes 6000.
	 */
	private int liveDataAppendBufferSize = 1000;

	/**
	 * Length of the initial date span in days; the constructor multiplies it by 24*3600*1000.
	 */
	private double defaultSpan = 1;
	private int defaultLiveSpan = 10;

	/**
	 * Date span used for history channels; when null, the selected date span is used instead.
	 */
	private DateSpan currentDateSpan;
	private final MultiChannelAnalyzer application;

	/**
	 * Value pushed to all channels by setPollingRate; channels created later take theirs from
	 * their own connection parameters.
	 */
	private int pollingRate = 1000;

	public MCAEngine(final MultiChannelAnalyzer application)
	{
		this.application = application;
		// Starts with a span ending now and reaching defaultSpan days back; with the default of 1
		// that is 86,400,000 ms. In live mode the overridden setter also turns this length into
		// the live span.
		setSelectedDateSpan(new DateSpan(new Date(System.currentTimeMillis() - (long)(this.defaultSpan * 24 * 3600 * 1000)), new Date()));
	}

	@Override
	protected Component getApplication()
	{
		return this.application;
	}

	public MCASelector getSelector()
	{
		// Lazy creation; the selector gets this engine, so it cannot be built before the
		// constructor has run.
		if (this.selector == null)
		{
			this.selector = new MCASelector(this);
		}

		return this.selector;
	}

	/**
	 * Wraps the internal add with LOADING_DATA and NORMAL states. It returns null when the channel
	 * is a duplicate or loading was aborted.
	 */
	public MCAChannel addHistoryChannel(final ArrayChannel multiChannel, final int deviceIndex, final String forcedName)
	{
		getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading history data for '" + multiChannel.getFullName() + "[" + deviceIndex + "]'."));

		final MCAChannel channel = this.addHistoryChannelInternal(multiChannel, deviceIndex, forcedName);

		getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data for channel '" + multiChannel.getFullName() + "[" + deviceIndex + "]' loaded."));

		return channel;
	}

	/**
	 * Derives connection and history parameters for one element of an array channel. It refuses
	 * duplicates, picks the element's reference value and delegates creation. Afterwards it sets
	 * archive sources, buffer limit, optional forced name, dynamic units and the parent link.
	 */
	private MCAChannel addHistoryChannelInternal(final ArrayChannel multiChannel, final int index, final String forcedName)
	{
		ConnectionParameters connectionParameters = null;
		HistoryParameters historyParameters = null;

		// A stacked channel combines several configurations, so it builds the parameters for each
		// index itself.
		if (multiChannel instanceof StackedMainChannel)
		{
			connectionParameters = ((StackedMainChannel) multiChannel).getConnectionParameters(index);
			historyParameters = ((StackedMainChannel) multiChannel).getHistoryParameters(index);
		}
		else
		{
			// Without a device-name array, the element is addressed by index, e.g. index 3 becomes
			// device "#3".
			final String device = multiChannel.getDevicesArray() != null? multiChannel.getDevicesArray()[index]: "#" + index;

			connectionParameters = new ConnectionParameters(
					"TINE",
					multiChannel.getConnectionParameters().getDeviceContext(),
					multiChannel.getConnectionParameters().getDeviceGroup(),
					device,
					multiChannel.getConnectionParameters().getDeviceProperty(),
					AccessMode.POLL,
					1000,
					1);

			historyParameters = new HistoryParameters(
					multiChannel.getHistoryParameters().getHistoryContext(),
					multiChannel.getHistoryParameters().getHistoryServer(),
					device,
					multiChannel.getHistoryParameters().getHistoryProperty(),
					index);
		}

		final MCAChannel[] channels = getHistoryChannels();
		// A channel counts as a duplicate only when both the remote name and the history
		// parameters match.
		for (final MCAChannel c : channels)
		{
			if (c.getConnectionParameters().getRemoteName().equals(connectionParameters.getRemoteName()) &&
				c.getHistoryParameters().equals(historyParameters))
			{
				// No duplicates
				return null;
			}
		}

		double[] ref = multiChannel.getArrayReferenceValues();
		// Elements without a reference entry (no array, or index past its end) get reference 0.
		double reference = 0;
		if (ref != null && ref.length > index)
		{
			reference = ref[index];
		}

		final MCAChannel channel = addHistoryChannelInternal(
						connectionParameters,
						historyParameters,
						multiChannel.getYUnits(),
						multiChannel.getDefaultMax(),
						multiChannel.getDefaultMin(),
						multiChannel.getDevicesArray(),
						reference,
						multiChannel.getCharacteristics());

		// Loading was aborted
		if (channel == null)
		{
			return null;
		}

		final String[] sources = THistory.getArchiveSource(
												connectionParameters.getDeviceContext(), connectionParameters.getDeviceGroup(),
												connectionParameters.getDeviceProperty(), connectionParameters.getDeviceName(), 1000);

		channel.setArchiveSources(sources);
		// Set again here, after loading, with the same formula as in the inner creation method.
		channel.setBufferLimit(getNumberOfHistoryPoints() + this.liveDataAppendBufferSize);

		if (forcedName != null)
		{
			channel.setForcedName(forcedName);
		}

		// Only a MainChannel supplies dynamic units; a stacked channel keeps whatever the channel
		// already has.
		if (multiChannel instanceof MainChannel)
		{
			channel.setDynamicUnits(((MainChannel) multiChannel).getDynamicUnits());
		}

		channel.setParent(multiChannel);

		return channel;
	}

	/**
	 * Creates a history channel, loads characteristics unless they are given, fills in device
	 * names and either goes live or loads history for the current date span. It then adds the
	 * channel to the list and fires both events. It returns null only when aborted, before the
	 * channel is listed. Other exceptions are reported and the channel is still returned.
	 */
	private MCAChannel addHistoryChannelInternal(
			final ConnectionParameters connectionParameters,
			final HistoryParameters historyParameters,
			final String units,
			final double max,
			final double min,
			String[] devicesArray,
			final double reference,
			Map<String, Object> characteristics)
	{
		final MCAChannel channel = new MCAChannel(getSelectedMainChannel(), this, connectionParameters, historyParameters, units, max, min, connectionParameters.getDeviceProperty());
		// The reference and subtraction flag are set before any data load, so loaded values can
		// already be shown relative to the reference.
		channel.setReference(reference);
		channel.setSubtractReference(this.subtractHistoryReference);
		channel.setBufferLimit(getNumberOfHistoryPoints() + this.liveDataAppendBufferSize);

		try
		{
			getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading characteristics for channel '" + channel.getFullName() + "'."));
			channel.setStatus(new ChannelStatus(ChannelStatus.Status.Preparing, "Loading characteristics.", channel));

			if (characteristics == null)
			{
				characteristics = getCharacteristics(connectionParameters);
			}

		}
		catch (final Exception e)
		{
			reportException(e);
			// A failed characteristics lookup falls back to an empty map so the steps below can
			// still run.
			if (characteristics == null)
			{
				characteristics = new HashMap<>();
			}
		}

		try
		{
			channel.setCharacteristics(characteristics);

			if (devicesArray == null)
			{
				// Device names, if none were passed, come from the "xLabels" characteristic and
				// may still be null.
				devicesArray = (String[])characteristics.get("xLabels");
			}
			channel.setDevicesArray(devicesArray);

			// Abort is checked before the slow history load, so a cancelled run leaves no
			// half-loaded channel in the list.
			if (Thread.currentThread().isInterrupted() || isAborted())
			{
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Channels loading aborted."));
				return null;
			}
			if (isLiveMode())
			{
				channel.setLive(true, getLiveSpan());
			}
			else
			{
				channel.setLive(false, getLiveSpan());
				// History channels use the current date span, while overview channels use the
				// selected one.
				loadHistoryInternal(channel, getCurrentDateSpan().getStartingDate().getTime(), getCurrentDateSpan().getFinishingDate().getTime());
			}

			// The old array is taken before adding, so listeners get two distinct snapshots.
			final MCAChannel[] oldValue = getHistoryChannels();
			this.historyChannels.add(channel);
			firePropertyChange("channels", oldValue, getHistoryChannels());

			// The event carries the list size after the add.
			fireChannelAdded(new MCAChannel[] { channel }, this.historyChannels.size());

		}
		catch (final Exception e)
		{
			reportException(e);
		}

		return channel;
	}

	/**
	 * Falls back to the selected date span until a current span is set explicitly.
	 */
	public DateSpan getCurrentDateSpan()
	{
		if (this.currentDateSpan == null)
		{
			return getSelectedDateSpan();
		}

		return this.currentDateSpan;
	}

	public void setCurrentDateSpan(final DateSpan span)
	{
		this.currentDateSpan = span;
	}

	public int getPollingRate()
	{
		return this.pollingRate;
	}

	public void setPollingRate(final int pollingRate)
	{
		// A call with the current value does nothing: no propagation and no event.
		if (this.pollingRate == pollingRate)
		{
			return;
		}

		final int oldValue = this.pollingRate;
		this.pollingRate = pollingRate;

		// Pushed to history, overview and main channels alike, so every channel polls at the same
		// rate.
		this.historyChannels.forEach(c -> c.setPollingRate(pollingRate));
		this.overViewChannels.forEach(c -> c.setPollingRate(pollingRate));
		if (this.selectedMainChannel != null)
		{
			this.selectedMainChannel.setPollingRate(pollingRate);
		}

		firePropertyChange("pollingRate", oldValue, this.pollingRate);
	}

	@Override
	public void setNumberOfHistoryPoints(final int numberOfHistoryPoints)
	{
		super.setNumberOfHistoryPoints(numberOfHistoryPoints);

		// The reload runs on the executor, so the caller does not wait for history channels and
		// then overview channels to reload.
		getExecutorService().execute(() -> {
			reloadChannels(getHistoryChannels());
			reloadChannels(getOverViewChannels());
		});
	}

	private Map<String, Object> getCharacteristics(final ConnectionParameters parameters) throws ConnectionFailed
	{
		return DataSourceUtilities.getCharacteristics(parameters);
	}

	public void removeHistoryChannel(final MCAChannel channel)
	{
		final MCAChannel[] oldValue = getHistoryChannels();

		// Only a channel that was actually in the list is destroyed and announced; unknown
		// channels are ignored.
		final boolean removed = this.historyChannels.remove(channel);

		if (removed)
		{
			channel.destroy();
			firePropertyChange("channels", oldValue, getHistoryChannels());
			fireChannelRemoved(new MCAChannel[] { channel }, this.historyChannels.size());
		}
	}

	/**
	 * Returns a fresh array each time, so callers may keep or change it without touching the list.
	 * The add and remove methods rely on this for old and new event values.
	 */
	public MCAChannel[] getHistoryChannels()
	{
		final MCAChannel[] addedChannels = new MCAChannel[this.historyChannels.size()];
		return this.historyChannels.toArray(addedChannels);
	}

	/**
	 * Adds a single scalar channel described by graph parameters. History parameters reuse the
	 * connection's context, group, device and property with index 0. No device names or reference
	 * are given, so characteristics are fetched and the reference is 0.
	 */
	public MCAChannel addHistoryChannel(final AcopGraphParameters parameters)
	{
		final ConnectionParameters cp = parameters.getConnectionParameters();
		final HistoryParameters p = new HistoryParameters(cp.getDeviceContext(), cp.getDeviceGroup(), cp.getDeviceName(), cp.getDeviceProperty(), 0);

		getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading history data for '" + cp.getRemoteName() + "'."));

		final MCAChannel channel = addHistoryChannelInternal(cp, p, parameters.getUnits(), parameters.getMaximum(), parameters.getMinimum(), null, 0, null);

		getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data for channel '" + cp.getRemoteName() + "' loaded."));

		return channel;
	}

	/**
	 * Builds one overview channel per configuration. A failure for one configuration is reported
	 * and the loop goes on with the next. On abort it returns at once, so the "overViewChannels"
	 * property change and the final NORMAL state are skipped. Channels added before the abort stay
	 * listed and have already been announced.
	 */
	public void addOverViewChannels(final MachineConfiguration... configurations)
	{
		getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Setting up overview channels for selected configurations."));

		final MCAChannel[] oldValue = getOverViewChannels();

		for (final MachineConfiguration c : configurations)
		{

			try
			{
				// No main channel is passed; overview channels stand on their own.
				final MCAChannel channel = new MCAChannel(null, this, c);

				final ConnectionParameters cp = channel.getConnectionParameters();
				final String[] sources = THistory.getArchiveSource(
						cp.getDeviceContext(), cp.getDeviceGroup(),
						cp.getDeviceProperty(), cp.getDeviceName(), 1000);
				channel.setArchiveSources(sources);

				getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading characteristics for channel '" + channel.getFullName() + "'."));
				channel.setStatus(new ChannelStatus(ChannelStatus.Status.Preparing, "Loading characteristics.", channel));
				channel.setCharacteristics(getCharacteristics(channel.getConnectionParameters()));

				if (Thread.currentThread().isInterrupted() || isAborted())
				{
					getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Channels loading aborted."));
					return;
				}

				try
				{
					// A failed device-name lookup is reported but keeps the channel; it just has
					// no device names.
					final String[] devicesNames = getDevicesArray(c.getContext(), c.getServer(), c.getProperty());
					channel.setDevicesArray(devicesNames);
				}
				catch (final ConnectionFailed ex)
				{
					reportException(ex);
				}

				if (Thread.currentThread().isInterrupted() || isAborted())
				{
					getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Channels loading aborted."));
					return;
				}

				if (isLiveMode())
				{
					channel.setLive(true, getLiveSpan());
				}
				else
				{
					channel.setLive(false, getLiveSpan());
					// Overview channels load over the selected date span, not the current one.
					loadHistoryInternal(channel, getSelectedDateSpan().getStartingDate().getTime(), getSelectedDateSpan().getFinishingDate().getTime());
				}

				// The buffer limit is set after loading, using the same total as history channels.
				channel.setBufferLimit(getNumberOfHistoryPoints() + this.liveDataAppendBufferSize);

				this.overViewChannels.add(channel);
				fireOverViewChannelAdded(new MCAChannel[] { channel });

				// This check comes after the channel was listed, so an abort here keeps this
				// channel but skips the remaining configurations.
				if (Thread.currentThread().isInterrupted() || isAborted())
				{
					getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Channels loading aborted."));
					return;
				}


			}
			catch (final Exception e)
			{
				reportException(e);
			}
		}

		firePropertyChange("overViewChannels", oldValue, getOverViewChannels());
		getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Overview channels set up."));
	}

	/**
	 * Adds an overview channel for one device of the same array as the given channel. Its history
	 * index is the device's position in that channel's device names, or 0 when the name is absent
	 * or there are no names. For names {"A","B","C"} and device "C", the index is 2.
	 */
	public void addOverViewChannel(final MCAChannel brother, final String device)
	{
		getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Setting up overview channel for " + device + "."));

		final MCAChannel[] oldValue = getOverViewChannels();

		final ConnectionParameters cp = brother.getConnectionParameters();
		final HistoryParameters hp = brother.getHistoryParameters();

		try
		{

			final String[] devices = brother.getDevicesArray();
			int index = 0;
			if (devices != null)
			{
				for (int i = 0; i < devices.length; i++)
				{
					if (devices[i].equals(device))
					{
						index = i;
						break;
					}
				}
			}

			final HistoryParameters newHP = new HistoryParameters(hp.getHistoryContext(), hp.getHistoryServer(), device, hp.getHistoryProperty(), index);
			// Units are null and max and min are NaN, since no defaults are known for a single
			// device.
			final MCAChannel channel = new MCAChannel(null, this, cp.deriveWithDeviceName(device), newHP, null, Double.NaN, Double.NaN, null);

			getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading characteristics for channel '" + channel.getFullName() + "'."));
			channel.setStatus(new ChannelStatus(ChannelStatus.Status.Preparing, "Loading characteristics.", channel));
			channel.setDevicesArray(devices);
			channel.setCharacteristics(getCharacteristics(channel.getConnectionParameters()));

			if (Thread.currentThread().isInterrupted() || isAborted())
			{
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Channels loading aborted."));
				return;
			}

			if (isLiveMode())
			{
				channel.setLive(true, getLiveSpan());
			}
			else
			{
				channel.setLive(false, getLiveSpan());
				loadHistoryInternal(channel, getSelectedDateSpan().getStartingDate().getTime(), getSelectedDateSpan().getFinishingDate().getTime());
			}

			channel.setBufferLimit(getNumberOfHistoryPoints() + this.liveDataAppendBufferSize);

			this.overViewChannels.add(channel);
			fireOverViewChannelAdded(new MCAChannel[] { channel });

			if (Thread.currentThread().isInterrupted() || isAborted())
			{
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Channels loading aborted."));
				return;
			}
		}
		catch (final Exception e)
		{
			reportException(e);
		}

		firePropertyChange("overViewChannels", oldValue, getOverViewChannels());
		getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Overview channels set up."));
	}

	/**
	 * Builds an overview channel from plain context, server, property and device strings, with
	 * history index 0 and access rate 2000. Device names are fetched for the whole property before
	 * the channel is created.
	 */
	public void addOverViewChannel(final String context, final String server, final String property, final String device)
	{
		getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Setting up overview channel for " + context + "/" + server + "/" + device + "/" + property + "."));

		final MCAChannel[] oldValue = getOverViewChannels();

		final ConnectionParameters cp = new ConnectionParameters("TINE", context, server, device, property, AccessMode.POLL, 2000);
		final HistoryParameters hp = new HistoryParameters(context, server, device, property, 0);

		try
		{
			final String[] devices = getDevicesArray(context, server, property);
			final MCAChannel channel = new MCAChannel(null, this, cp, hp, null, Double.NaN, Double.NaN, null);

			final String[] sources = THistory.getArchiveSource(
					cp.getDeviceContext(), cp.getDeviceGroup(),
					cp.getDeviceProperty(), cp.getDeviceName(), 1000);
			channel.setArchiveSources(sources);

			getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading characteristics for channel '" + channel.getFullName() + "'."));
			channel.setStatus(new ChannelStatus(ChannelStatus.Status.Preparing, "Loading characteristics.", channel));
			channel.setDevicesArray(devices);
			channel.setCharacteristics(getCharacteristics(channel.getConnectionParameters()));

			if (Thread.currentThread().isInterrupted() || isAborted())
			{
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Channels loading aborted."));
				return;
			}

			if (isLiveMode())
			{
				channel.setLive(true, getLiveSpan());
			}
			else
			{
				channel.setLive(false, getLiveSpan());
				loadHistoryInternal(channel, getSelectedDateSpan().getStartingDate().getTime(), getSelectedDateSpan().getFinishingDate().getTime());
			}

			channel.setBufferLimit(getNumberOfHistoryPoints() + this.liveDataAppendBufferSize);

			this.overViewChannels.add(channel);
			fireOverViewChannelAdded(new MCAChannel[] { channel });

			if (Thread.currentThread().isInterrupted() || isAborted())
			{
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Channels loading aborted."));
				return;
			}
		}
		catch (final Exception e)
		{
			reportException(e);
		}

		firePropertyChange("overViewChannels", oldValue, getOverViewChannels());
		getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Overview channels set up."));
	}

	public void removeOverViewChannel(final MCAChannel channel)
	{
		if (channel == null)
		{
			return;
		}

		final MCAChannel[] oldValue = getOverViewChannels();
		// Destroyed before removal, so its updates stop before listeners hear of the removal.
		channel.destroy();

		this.overViewChannels.remove(channel);
		firePropertyChange("overViewChannels", oldValue, getOverViewChannels());
		fireOverViewChannelRemoved(new MCAChannel[] { channel });
	}

	/**
	 * Destroys all overview channels and clears the list. Events fire only when there was
	 * something to remove, and the removed event carries the whole old array at once.
	 */
	void removeAllOverViewChannel()
	{
		final MCAChannel[] oldValue = getOverViewChannels();
		Arrays.stream(oldValue).forEach(c -> {
			c.destroy();
		});

		this.overViewChannels.clear();

		if (oldValue.length > 0)
		{
			firePropertyChange("overViewChannels", oldValue, getOverViewChannels());
			fireOverViewChannelRemoved(oldValue);
		}
	}

	public MCAChannel[] getOverViewChannels()
	{
		final MCAChannel[] addedChannels = new MCAChannel[this.overViewChannels.size()];
		return this.overViewChannels.toArray(addedChannels);
	}

	private void fireOverViewChannelAdded(final MCAChannel[] ch)
	{
		// The count in the event is the list size at firing time. Only listeners that implement
		// MCAEngineListener are told; other channel listeners never see overview events.
		final ChannelEvent<MCAChannel> e = new ChannelEvent<>(this, ch, this.overViewChannels.size());
		this.channelListeners.stream()
				.filter(l -> l instanceof MCAEngineListener)
				.forEach(c -> ((MCAEngineListener) c).overViewChannelsAdded(e));
	}

	private void fireOverViewChannelRemoved(final MCAChannel[] ch)
	{
		final ChannelEvent<MCAChannel> e = new ChannelEvent<>(this, ch, this.overViewChannels.size());
		this.channelListeners.stream()
				.filter(l -> l instanceof MCAEngineListener)
				.forEach(c -> ((MCAEngineListener) c).overViewChannelsRemoved(e));
	}

	@Override
	public void setLiveMode(final boolean live)
	{
		// The whole switch runs on the executor. The main, overview and history channels are
		// switched first, and super.setLiveMode comes last, so isLiveMode reports the new mode
		// only once every channel has been switched.
		getExecutorService().execute(() ->{
			getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Setting live span for channels.");

			if (this.selectedMainChannel != null)
			{
				this.selectedMainChannel.setLive(live);
			}

			// Read once, so all channels get the same span even if it changes during the loop.
			final long span = getLiveSpan();
			Arrays.stream(getOverViewChannels()).forEach(c -> c.setLive(live, span));
			Arrays.stream(getHistoryChannels()).forEach(c -> c.setLive(live, span));

			super.setLiveMode(live);

			getStateMachine().setState(State.ApplicationState.NORMAL, "Live span for channels set.");
		});
	}

	@Override
	public void setLiveSpan(final long liveSpan)
	{
		// Pushed to channels before the base class stores it.
		Arrays.stream(getOverViewChannels()).forEach(c -> c.setLiveSpan(liveSpan));
		Arrays.stream(getHistoryChannels()).forEach(c -> c.setLiveSpan(liveSpan));

		super.setLiveSpan(liveSpan);
	}

	@Override
	public void setSelectedDateSpan(final DateSpan span)
	{
		super.setSelectedDateSpan(span);

		// In live mode the length of the chosen span becomes the live span. A two-hour span, for
		// example, gives a live span of 7,200,000 ms.
		if (isLiveMode())
		{
			setLiveSpan(span.getTimeSpan());
		}
	}

	@Override
	protected void clearCache()
	{
		// The state-data cache is keyed by time window, so it must be emptied along with the base
		// cache or stale windows would be reused.
		this.contextDataCache.clear();
		super.clearCache();
	}

	/**
	 * For MCA channels, copies status list and annotation times and flags from the primary source.
	 * Empty or missing arrays become null, so old markers don't linger. Context annotations change
	 * only when the result carries a context source. Other channel types skip straight to the base
	 * class.
	 */
	@Override
	protected void setResultToChannel(final TrendChannel channel, final HistoryResult<?> result, final long start, final long stop, final boolean merge)
	{
		THistorySource src = result.getSrc();

		if (channel instanceof MCAChannel)
		{
			NAME32DBLDBL[] statuses = src.getStatusList();

			double[] annotations = src.getAnnotationTimes();
			boolean[] annActive = src.getAnnotationActive();

			if (statuses != null && statuses.length > 0)
			{
				((MCAChannel)channel).setStatuses(statuses);
			}
			else
			{
				((MCAChannel)channel).setStatuses(null);
			}

			if (annotations != null && annotations.length > 0)
			{
				((MCAChannel)channel).setAnnotationTimestamps(annotations);
				((MCAChannel)channel).setAnnotationActive(annActive);
			}
			else
			{
				((MCAChannel)channel).setAnnotationTimestamps(null);
				((MCAChannel)channel).setAnnotationActive(null);
			}

			src = result.getContextSrc();

			if (src != null)
			{
				annotations = src.getAnnotationTimes();
				annActive = src.getAnnotationActive();

				if (annotations != null && annotations.length > 0)
				{
					((MCAChannel)channel).setContextAnnotationTimestamps(annotations);
					((MCAChannel)channel).setContextAnnotationActive(annActive);
				}
				else
				{
					((MCAChannel)channel).setContextAnnotationTimestamps(null);
					((MCAChannel)channel).setContextAnnotationActive(null);
				}
			}
		}

		super.setResultToChannel(channel, result, start, stop, merge);
	}

	@Override
	public boolean isUseExtendedRange()
	{
		// Extended range is never used in live mode, whatever the base setting is.
		return super.isUseExtendedRange() && !isLiveMode();
	}

	/**
	 * State data keyed by "historyContext/historyServer/start/stop", e.g. "ctx/srv/0/60000". The
	 * key holds no device, so all channels on one server and window share an entry. A null value
	 * records that no data came back, and later requests for that window reuse it without a query.
	 */
	private HashMap<String, THistorySource> contextDataCache = new HashMap<>();

	/**
	 * Keys read by applyParameters. Machine, subsystem and configuration go to the selector; the
	 * timespan is parsed as a live span.
	 */
	public static final String PRP_MACHINE = "mca.machine";
	public static final String PRP_SUBSYSTEM = "mca.subsystem";
	public static final String PRP_CONFIGURATION = "mca.configuration";
	public static final String PRP_TIMESPAN = "mca.timespan";

	@Override
	protected void loadHistoryInternal(final TrendChannel channel, final long start, final long stop, final int size)
	{
		// Windows shorter than 30 minutes are widened backwards from stop. A 10-minute request
		// ending at stop is loaded from stop minus 1,800,000 ms.
		long stime = start;
		// Use 30 minutes as min span
		if (stop - stime < 30 * 60 * 1000)
		{
			stime = stop - 30 * 60 * 1000;
		}
		super.loadHistoryInternal(channel, stime, stop, size);
	}

	/**
	 * Attaches the "State" keyword data of the channel's history server for the window to the
	 * result, using the cache when it can. Errors are reported and the result is left without
	 * context data.
	 */
	protected void loadContextData(final HistoryResult<?> result, final TrendChannel channel, final long start, final long stop)
	{
		try
		{
			final String d = channel.getHistoryParameters().getHistoryContext() + "/" +
					channel.getHistoryParameters().getHistoryServer() + "/" +
					start + "/" + stop;
			if (!this.contextDataCache.containsKey(d))
			{
				channel.setStatus(new ChannelStatus(ChannelStatus.Status.Loading, "Loading state data.", channel));

				final HistoryResult<?> stateResult = getHistoryData(channel.getHistoryParameters().getHistoryContext(),
													channel.getHistoryParameters().getHistoryServer(),
													"keyword",
													"State",
													start,
													stop,
													5,
													isUseExtendedRange());

				// A missing result or empty data is cached as null. The result's context source is
				// not set then, and later cache hits set it to null.
				if (stateResult == null || stateResult.getData() == null)
				{
					this.contextDataCache.put(d, null);
				}
				else
				{
					result.setContextSrc(stateResult.getSrc());
					this.contextDataCache.put(d, stateResult.getSrc());
				}
			}
			else
			{
				final THistorySource src = this.contextDataCache.get(d);

				result.setContextSrc(src);
			}
		}
		catch (final Exception e)
		{
			reportException(e);
		}
	}

	/**
	 * Replaces the selected main channel for a configuration, or clears it when conf is null. The
	 * old channel is destroyed and its array-data timestamp kept, so a history-mode view stays at
	 * the same moment. A characteristics failure still creates the channel but marks it broken
	 * with an Error status. Preselected channels load at the end, and the property change fires
	 * last.
	 */
	synchronized void setSelectedMainChannel(final Configuration conf)
	{
		// The shared characteristics cache is cleared so the new configuration is read fresh.
		DataSourceUtilities.clearCache();

		long position = System.currentTimeMillis();
		final MainChannel oldValue = this.selectedMainChannel;
		if (this.selectedMainChannel != null)
		{
			this.selectedMainChannel.destroy();
			position = this.selectedMainChannel.getArrayDataTimestamp();
			this.selectedMainChannel = null;
		}

		// The state before loading is kept and restored once loading succeeds.
		State.ApplicationState state = getStateMachine().getState().getMachineState();
		if (conf != null)
		{
			// The connection uses device "#0"; it only serves for characteristics, remote-name
			// messages and the property query.
			final ConnectionParameters parameters = new ConnectionParameters("TINE", conf.getContext(), conf.getServer(), "#0", conf.getProperty(), AccessMode.POLL, 1000);

			getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading Multi Channel '" + parameters.getRemoteName() + "'.");

			boolean error = false;

			Map<String, Object> characteristics = new HashMap<>();

			try
			{
				getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading characteristics for '" + parameters.getRemoteName() + "'.");
				characteristics = getCharacteristics(parameters);
			}
			catch (final Exception e)
			{
				reportException(e);
				error = true;
			}

			if (isAborted())
			{
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Channels loading aborted."));
				return;
			}

			// Configurations with appended configurations get a stacked channel, which handles its
			// own devices.
			if (conf.getAppendedConfigurations().length != 0)
			{
				this.selectedMainChannel = new StackedMainChannel(this, conf, null);
			}
			else
			{
				String[] devicesNames = null;
				// After a characteristics failure the device names are not even requested.
				if (!error)
				{
					try
					{
						devicesNames = getDevicesArray(conf.getContext(), conf.getServer(), conf.getProperty());
					}
					catch (final ConnectionFailed ex)
					{
						reportException(ex);
						error = true;
					}
				}

				final String[] properties = TQuery.getDeviceProperties(parameters.getDeviceContext(), parameters.getDeviceGroup(), parameters.getDeviceName());

				boolean hasPosProperty = false;
				boolean hasNamProperty = false;

				if (properties != null)
				{
					final List<String> list = Arrays.asList(properties);

					// The flags tell whether the server exports companion ".ZPOS" and ".NAM"
					// properties for this property.
					hasPosProperty = list.contains(parameters.getDeviceProperty() + ".ZPOS");
					hasNamProperty = list.contains(parameters.getDeviceProperty() + ".NAM");
				}

				this.selectedMainChannel = new MainChannel(this, conf, devicesNames, hasPosProperty, hasNamProperty);
			}

			// On abort after creation, the new channel stays selected, but no property change
			// fires and no preselected channels load.
			if (isAborted())
			{
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Channels loading aborted."));
				return;
			}

			this.selectedMainChannel.setBroken(error);
			this.selectedMainChannel.setCharacteristics(characteristics);
			this.selectedMainChannel.setLive(isLiveMode());

			if (isAborted())
			{
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Channels loading aborted."));
				return;
			}

			if (error)
			{
				this.selectedMainChannel.setStatus(new ChannelStatus(ChannelStatus.Status.Error, "Error loading characteristics.", this.selectedMainChannel));
			}

			if (!isLiveMode())
			{
				// Only in history mode is the old channel's timestamp restored; live mode follows
				// current data. When there was no old channel, the position is the time of this
				// call.
				this.selectedMainChannel.setArrayDataTimestamp(position);
			}

			getStateMachine().setState(state, "Multi Channel '" + parameters.getRemoteName() + "' loaded.");
		}
		else
		{
			this.selectedMainChannel = null;
		}

		if (isAborted())
		{
			return;
		}

		if (this.selectedMainChannel != null)
		{
			loadPreselectedChannels();
		}

		if (isAborted())
		{
			return;
		}

		firePropertyChange("selectedMainChannel", oldValue, this.selectedMainChannel);
	}

	/**
	 * Returns thresholds as two rows: row 0 holds minimums, row 1 maximums, one column per device.
	 * Length comes from the device names, else from the array data. It is an empty 2x0 array when
	 * the length is 0, or when the query returns a non-zero status or throws.
	 */
	double[][] getThresholds(final MainChannel channel)
	{
		final ConnectionParameters cp = channel.getConnectionParameters();
		int length = 0;

		if (channel.getDevicesArray() != null)
		{
			length = channel.getDevicesArray().length;
		}
		else if (channel.getArrayData() != null)
		{
			length = channel.getArrayData().length;
		}

		if (length == 0)
		{
			return new double[2][0];
		}

		final float[] tmax = new float[length];
		final float[] tmin = new float[length];

		int c = 0;
		try
		{
			c = TQuery.getThresholds(cp.getDeviceContext(), cp.getDeviceGroup(), cp.getDeviceProperty(), tmax, tmin);
		}
		catch (final RuntimeException e)
		{
			reportException(e);
			c = -1;
		}

		if (c != 0)
		{
			return new double[2][0];
		}

		final double[][] ret = new double[2][length];

		for (int i = 0; i < length; i++)
		{
			ret[0][i] = tmin[i];
			ret[1][i] = tmax[i];
		}

		return ret;
	}

	public synchronized MainChannel getSelectedMainChannel()
	{
		return this.selectedMainChannel;
	}

	public void setSubtractHistoryReference(final boolean subtract)
	{
		if (this.subtractHistoryReference == subtract)
		{
			return;
		}

		this.subtractHistoryReference = subtract;

		Arrays.stream(getHistoryChannels()).forEach( c -> {
			c.setSubtractReference(subtract);
		});

		firePropertyChange("subtractHistoryReference", !subtract, subtract);
	}

	public boolean isSubtractHistoryReference()
	{
		return this.subtractHistoryReference;
	}

	public void storeArrayDataToFile(final File f, final MainChannel c) throws IOException
	{
		DataWriter.storeArrayData(f, c.clone(), getSelectedLocale());
	}

	public void storeDataToFile(final File f, final MCAChannel[] channels, final double start, final double end) throws IOException
	{
			final MCAChannel[] ch = Arrays.stream(channels).map(c -> c.clone()).toArray(MCAChannel[]::new);
			de.pellerio.tine.apps.common.util.DataWriter.storeChannel(f, ch, start, end, isUseSystemStamp(), getSelectedLocale());
	}

	/**
	 * Interpolates all history channels over start to end and writes them to the file. Success or
	 * failure is passed to the message handler, not thrown.
	 */
	public void storeInterpolatedChannelDataToFile(final File f, final double start, final double end, final Interpolation.InterpolationType type, final int numPoints)
	{
		final MCAChannel[] clones = Arrays.stream(getHistoryChannels())
				.map(c -> c.clone())
				.toArray(MCAChannel[]::new);

		try
		{
			de.pellerio.tine.apps.common.util.DataWriter.storeInterpolatedChannel(f, clones, start, end, type, numPoints, getSelectedLocale());
			getMessageHandler().dataStored(clones, f.getAbsolutePath(), true);
		}
		catch (final Exception e)
		{
			reportException(e);
			getMessageHandler().dataStored(clones, f.getAbsolutePath(), false);
		}
	}

	/**
	 * Exports the archived data of all history channels in the background. Above 50,000 points in
	 * total (each channel counts the larger of its central and local totals), the user must
	 * confirm first; three channels of 20,000 points give 60,000 and trigger the dialog. With
	 * filter set, one combined CSV is written; otherwise each channel's archive is written to its
	 * own file.
	 */
	public void storeAllChannelPureDataToFile(final File f, final double start, final double end, final boolean filter)
	{
		final MCAChannel[] ch = getHistoryChannels();
		try
		{
			int points = 0;
			for (int i = 0; i < ch.length; i++)
			{
				points += Math.max(ch[i].getTotalNumberOfPointsCentral(), ch[i].getTotalNumberOfPointsLocal());
			}

			/* Export data warning. */
			if (points > 50000)
			{
				final int ans = JOptionPane.showConfirmDialog(this.application,
						"There are " + points + " data points stored for the selected channels."
						+ "\nExporting the data might take several seconds."
						+ "\nAre you sure you want to continue?", "Export Data", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);

				if (ans != JOptionPane.YES_OPTION)
				{
					return;
				}
			}
			final int p = points;
			getExecutorService().execute(() -> {
				try
				{
					String file = f.getAbsolutePath();

					// The match ignores case, so "out.CSV" becomes base "out". The combined export
					// is then "out.csv" and a per-channel file is "out_<name>.csv".
					if (file.toLowerCase().endsWith(".csv"))
					{
						file = file.substring(0, file.length() - 4);
					}

					getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Write archived data to file " + file + ".");

					final Locale locale = getSelectedLocale();
					if (filter)
					{
						de.pellerio.tine.apps.common.util.DataWriter.dumpAllData(ch, p, new File(file + ".csv"), start, end, locale);
					}
					else
					{
						for (final MCAChannel c : ch)
						{
							THistory.writeArchivedDataToFile(file + "_" + c.getName() + ".csv",
									c.getHistoryParameters().getHistoryContext(),
									c.getHistoryParameters().getHistoryServer(),
									c.getHistoryParameters().getHistoryProperty(),
									c.getHistoryParameters().getHistoryDevice(),
									start,
									end,
									false,
									locale);
						}
					}

					getStateMachine().setState(State.ApplicationState.NORMAL, "Archived data written to file " + file + ".");
					getMessageHandler().dataStored(ch, file, true);
				}
				catch (final Exception e1)
				{
					reportException(e1);
					getStateMachine().setState(State.ApplicationState.NORMAL, "Writing archived data failed.");
					getMessageHandler().dataStored(ch, f.getAbsolutePath(), false);
				}
			});
		}
		catch (final Exception e)
		{
			reportException(e);
		}
	}

	@Override
	public String format(final Date date)
	{
		return Utilities.simpleFullFormat(date);
	}

	protected String getLogFileName()
	{
		return "MCA.log";
	}

	/**
	 * The selected machine's name, or null when no machine data is selected.
	 */
	public String getDefaultLogbookContext()
	{
		return this.getSelector().getSelectedMachineData() == null? null: this.getSelector().getSelectedMachineData().getMachineName();
	}

	/**
	 * Replaces all history channels with those listed in a file written by
	 * saveHistoryConfiguration. It runs on the executor. The first line is a header and is
	 * skipped. Each later line holds 14 fields split on ';' in the header's order. Any exception
	 * stops the remaining lines, and the finally block restores NORMAL in every case.
	 */
	public void loadHistoryConfiguration(final File file)
	{
		getExecutorService().execute(() -> {
			Arrays.stream(getHistoryChannels()).forEach(this::removeHistoryChannel);

			try (BufferedReader bf = new BufferedReader(new FileReader(file)))
			{
				getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading history data from '" + file.getAbsolutePath() + "'."));

				String line = bf.readLine();
				while (bf.ready())
				{
					line = bf.readLine();

					if (line == null)
					{
						continue;
					}

					line = line.trim();
					if (line.isEmpty())
					{
						continue;
					}

					final String[] l = line.split("\\;");

					final ConnectionParameters cp = new ConnectionParameters(
						  	"TINE", l[0], l[1], l[2], l[3], AccessMode.POLL, Integer.parseInt(l[4]), Integer.parseInt(l[5]));
					final HistoryParameters hp = new HistoryParameters(l[6], l[7], l[8], l[9], Integer.parseInt(l[10]));

					// Field 13 is the maximum and field 12 the minimum, matching the header's
					// Min;Max order.
					final MCAChannel channel = addHistoryChannelInternal(cp, hp, l[11], Double.parseDouble(l[13]), Double.parseDouble(l[12]), null, 0, null);

					final String[] sources = THistory.getArchiveSource(
							cp.getDeviceContext(), cp.getDeviceGroup(),
							cp.getDeviceProperty(), cp.getDeviceName(), 1000);

					channel.setArchiveSources(sources);

					final String deviceName = cp.getDeviceName();
					// Index-addressed devices such as "#7" are named after the main channel's x
					// value at that index, when x-array data is used and the index is in range.
					if (deviceName.charAt(0) == '#')
					{
						final int device = Integer.parseInt(deviceName.substring(1));
						final MainChannel main = this.getSelectedMainChannel();

						if (main != null && main.isUseXArrayData())
						{

							final double[] xValues = main.getVisibleData()[0];

							if (device < xValues.length)
							{
								// Whole x values lose their decimals: 12.0 becomes "12", while
								// 12.5 stays "12.5".
								final String forcedName = xValues[device] == (long)xValues[device] ?
										String.valueOf((long)xValues[device]) :
											String.valueOf(xValues[device]);

								channel.setForcedName(forcedName);
								channel.setDynamicUnits(main.getDynamicUnits());
								channel.setParent(main);
							}
						}
					}
				}
			}
			catch (final Exception e)
			{
				reportException(e);
			}
			finally
			{
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data loaded from file '" + file.getAbsolutePath() + "'."));
			}
		});
	}

	/**
	 * Writes the history channel list as semicolon-separated lines under a header, in the format
	 * loadHistoryConfiguration reads. If the name does not end with ".mca" (any case), the
	 * extension is added, so "set" becomes "set.mca".
	 */
	public void saveHistoryConfiguration(File file)
	{
		if (!file.getAbsolutePath().toLowerCase().endsWith(".mca"))
		{
			file = new File(file.getParentFile(), file.getName() + ".mca");
		}

		try (PrintWriter pw = new PrintWriter(new FileWriter(file)))
		{
			final MCAChannel[] channels = getHistoryChannels();
			pw.println("Context;Server;Device;Property;AccessRate;PropertySize;HistoryContext;HistoryServer;HistoryDevice;HistoryProperty;HistoryDeviceIndex;Units;Min;Max");

			for (final MCAChannel c : channels)
			{
				final ConnectionParameters cp = c.getConnectionParameters();
				final StringBuilder sb = new StringBuilder(500);
				sb.append(cp.getDeviceContext()).append(';');
				sb.append(cp.getDeviceGroup()).append(';');
				sb.append(cp.getDeviceName()).append(';');
				sb.append(cp.getDeviceProperty()).append(';');
				sb.append(cp.getAccessRate()).append(';');
				sb.append(cp.getPropertySize()).append(';');

				final HistoryParameters hp = c.getHistoryParameters();

				sb.append(hp.getHistoryContext()).append(';');
				sb.append(hp.getHistoryServer()).append(';');
				sb.append(hp.getHistoryDevice()).append(';');
				sb.append(hp.getHistoryProperty()).append(';');
				sb.append(hp.getHistoryIndex()).append(';');

				sb.append(c.getYUnits()).append(';');
				sb.append(c.getDefaultMin()).append(';');
				sb.append(c.getDefaultMax());

				pw.println(sb.toString());
				pw.flush();
			}
		}
		catch (final Exception e)
		{
			reportException(e);
		}
	}

	/**
	 * Creates a history channel for each connection name collected by applyParameters, using the
	 * selected main channel's history context, server, property, units and limits. The list is
	 * cleared after the run, so only the first main-channel selection that reaches here loads
	 * them.
	 */
	private void loadPreselectedChannels()
	{
		if (this.visibleConnections.size() == 0)
		{
			return;
		}

		getExecutorService().execute(() -> {
			final MainChannel channel = getSelectedMainChannel();

			if(channel == null)
			{
				return;
			}

			getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading history data for preselected channels."));

			for(final String c : this.visibleConnections)
			{
				String name;
				// Names are normalized to start with "TINE": "TINE/a/b/c/d" stays, "/a/b/c/d" and
				// "a/b/c/d" both become "TINE/a/b/c/d".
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

				final ConnectionParameters p = new ConnectionParameters(name, AccessMode.POLL, 1000);

				final String[] devices = channel.getDevicesArray();
				// The history index is the device's position in the main channel's device names,
				// or 0 when no name matches.
				final int index = devices == null ? 0 : IntStream.range(0, devices.length)
								.filter(i -> p.getDeviceName().equals(devices[i]))
								.findFirst()
								.orElse(0);

				final HistoryParameters hp = new HistoryParameters(channel.getHistoryParameters().getHistoryContext(), channel.getHistoryParameters().getHistoryServer(), p.getDeviceName(), channel.getHistoryParameters().getHistoryProperty(), index);

				getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading history data for preselected channel '" + c +"'."));
				addHistoryChannelInternal(p, hp, channel.getYUnits(), channel.getMax(), channel.getMin(), channel.getDevicesArray(), 0, null);
			}

			this.visibleConnections.clear();
			getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data for predefined channels loaded loaded."));
		});

	}

	/**
	 * Connection names taken from "-C" keys in applyParameters and consumed by
	 * loadPreselectedChannels.
	 */
	private ArrayList<String> visibleConnections = new ArrayList<>();

	/**
	 * Reads start parameters from the arguments and system properties. A timespan, if present, is
	 * parsed as a long and set as live span; non-numbers are reported. Keys starting with "-C"
	 * give connection names to preselect. Machine, subsystem and configuration are handed to the
	 * selector's search on the executor.
	 */
	public void applyParameters(final String[] args)
	{
		final Map<String, String> properties = de.pellerio.tine.apps.common.Utilities.argsToParameters(args, System.getProperties(), PRP_MACHINE);
		final Map<String, String> params = new HashMap<>();
		params.put(PRP_MACHINE, properties.get(PRP_MACHINE));
		params.put(PRP_SUBSYSTEM, properties.get(PRP_SUBSYSTEM));
		params.put(PRP_CONFIGURATION, properties.get(PRP_CONFIGURATION));

		final String t = properties.get(PRP_TIMESPAN);

		if (t != null)
		{
			try
			{
				final long span = Long.parseLong(t);
				setLiveSpan(span);
			}
			catch (final NumberFormatException e)
			{
				reportException(e);
			}
		}

		for(final Iterator<String> it = properties.keySet().iterator(); it.hasNext();)
		{
			final String s = it.next();
			if(s.startsWith("-C"))
			{
				// The text after "-C" is kept, so "-C/ctx/srv/dev/prop" stores
				// "/ctx/srv/dev/prop".
				this.visibleConnections.add(s.substring(2));
			}
		}

		getExecutorService().execute(() -> getSelector().searchAndSelectStuff(params));
	}

	public int getLiveDataAppendBufferSize()
	{
		return this.liveDataAppendBufferSize;
	}

	public void setLiveDataAppendBufferSize(final int liveDataAppendBufferSize)
	{
		if (this.liveDataAppendBufferSize == liveDataAppendBufferSize)
		{
			return;
		}

		final int oldValue = this.liveDataAppendBufferSize;
		this.liveDataAppendBufferSize = liveDataAppendBufferSize;

		firePropertyChange("liveDataAppendBufferSize", oldValue, this.liveDataAppendBufferSize);

		// Every existing channel gets the new limit, history points plus append buffer.
		final int p = getNumberOfHistoryPoints() + liveDataAppendBufferSize;
		Arrays.stream(getOverViewChannels()).forEach(c -> c.setBufferLimit(p));
		Arrays.stream(getHistoryChannels()).forEach(c -> c.setBufferLimit(p));
	}


	/**
	 * Within this class the value is read only by the constructor, so a change has no effect on
	 * the span already set.
	 */
	public void setDefaultSpan(final double defaultSpan)
	{
		if (this.defaultSpan == defaultSpan)
		{
			return;
		}

		final double oldValue = this.defaultSpan;
		this.defaultSpan = defaultSpan;

		firePropertyChange("defaultSpan", oldValue, defaultSpan);
	}

	public double getDefaultSpan()
	{
		return this.defaultSpan;
	}

	public void setDefaultLiveSpan(final int defaultLiveSpan)
	{
		if (this.defaultLiveSpan == defaultLiveSpan)
		{
			return;
		}

		final double oldValue = this.defaultLiveSpan;
		this.defaultLiveSpan = defaultLiveSpan;

		firePropertyChange("defaultLiveSpan", oldValue, defaultLiveSpan);
	}

	public int getDefaultLiveSpan()
	{
		return this.defaultLiveSpan;
	}

	/**
	 * Writes a "# Timestamp" line, the timestamp, a "# Data" line and then one value per line, the
	 * layout loadReference parses.
	 */
	public void saveReference(final File destination, final double[] data, final long timestamp)
	{
		try (PrintWriter pw = new PrintWriter(new FileWriter(destination)))
		{
			pw.println("# Timestamp");
			pw.println(timestamp);
			pw.println("# Data");

			for (int i = 0; i < data.length; i++)
			{
				pw.println(data[i]);
			}
		}
		catch (final Exception e)
		{
			reportException(e);
		}
	}

	/**
	 * Parses a reference file. The line after "# Timestamp" is the timestamp. Other lines starting
	 * with '#' are skipped, and every remaining line is read as a double. A decimal comma is
	 * accepted, so "1,5" reads as 1.5. Lines that still fail to parse are dropped. The timestamp
	 * stays -1 if none is found, and any other error returns null after reporting.
	 */
	public Reference loadReference(final File source)
	{
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(source))))
		{
			final PrimitiveDoubleList list = new PrimitiveDoubleList();
			long timestamp = -1;
			while (br.ready())
			{
				String line = br.readLine();

				if (line == null)
				{
					break;
				}

				line = line.trim();

				if (line.isEmpty())
				{
					continue;
				}

				if (!line.equals("# Timestamp"))
				{
					if (line.charAt(0) != '#')
					{
						try
						{
							list.add(Double.parseDouble(line.replace(',', '.')));
						}
						catch (final NumberFormatException e)
						{
							// Ignore
						}
					}

					continue;
				}

				line = br.readLine();

				if (line == null)
				{
					break;
				}
				line = line.trim();

				timestamp = Long.parseLong(line);
			}

			return new Reference(timestamp, list.toArray());
		}
		catch (final Exception e)
		{
			reportException(e);
		}

		return null;
	}

	/**
	 * With defaultSettings set, asks for confirmation and deletes the settings file, telling the
	 * user to delete it by hand if that fails. Otherwise, after confirmation, writes the
	 * configuration to the file on the executor. Declining either dialog does nothing.
	 */
	public void saveSettings(final MCAConfiguration configuration, final boolean defaultSettings)
	{
		if (defaultSettings)
		{
			final int ans = JOptionPane.showConfirmDialog(this.application,
					"Are you sure you want to revert the settings to default?" +
					"\nRestart of the application is required for the changes to take effect.",
					"Confirm Reversal", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			if (ans != JOptionPane.YES_OPTION)
			{
				return;
			}

			if (getFile().exists())
			{
				if (!getFile().delete())
				{
					JOptionPane.showMessageDialog(this.application, "The settings could not be reverted." +
						"\nPlease, delete file " + getFile().getAbsolutePath() + " manually", "Revert Failed", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else
		{
			final int ans = JOptionPane.showConfirmDialog(this.application,
					"Are you sure you want to save the current settings?",
					"Confirm Save", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			if (ans != JOptionPane.YES_OPTION)
			{
				return;
			}

			getExecutorService().execute(() ->{
				try
				{
					getSelector().getConfigurationHandler().writeMCAConfiguration(getFile(), configuration);
				}
				catch (final CommonException e)
				{
					reportException(e);
				}
			});
		}
	}

	/**
	 * Returns null when the settings file does not exist or cannot be read.
	 */
	public MCAConfiguration loadSettings()
	{
		if (!getFile().exists())
		{
			return null;
		}

		try
		{
			return getSelector().getConfigurationHandler().readMCAConfiguration(getFile());
		}
		catch (final ExecutionException e)
		{
			reportException(e);
		}

		return null;
	}

	private static final String SETTINGS_FILE = "mcaSettings.xml";

	/**
	 * The settings file lives in the user's home directory.
	 */
	private File getFile()
	{
		final String location = System.getProperty("user.home");

		return new File(location, SETTINGS_FILE);
	}
}
