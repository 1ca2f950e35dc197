package de.pellerio.tine.accesslayer;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The channel factory is used to generate {@link TINEChannel} links. Each
 * TINEChannel is either an implementation of a polling link, or a non-polling
 * link. To ensure speedy execution of the links, MasterChannels are created
 * with TINEChannel's 'hanging' of them. Since a MasterChannel only maintains
 * one link, only one polling link is used for all equivalent channels, based on
 * the address,output format and output size.
 */
public final class ChannelFactory {

    /**
     * Default wait in milliseconds for the blocking getValue(String).
     */
    private static int WAIT_TIME = 2000;

    /**
     * Output array length used whenever a caller passes a size <= 0. MasterChannel also treats
     * this value as "size not yet resolved".
     */
    static int DEFAULT_SIZE = 128;

    /**
     * Seconds a master channel stays cached after its last user leaves. A request arriving in that
     * window reuses the open link instead of building a new one.
     */
    final static int KEEP_ALIVE_SINGLE_LINKS = 30;

    private static ChannelFactory INSTANCE;

    /**
     * Get the only instance of this factory.
     * 
     * @return {@link ChannelFactory}.
     */
    public synchronized static ChannelFactory getInstance() {
        // Created lazily under the class lock, so concurrent first calls still get one instance.
        if (INSTANCE == null) {
            INSTANCE = new ChannelFactory();
        }
        return INSTANCE;
    }

    /**
     * Keyed by getChannelKey. All reads and writes synchronise on the map itself, and usage
     * counters are changed under the same lock.
     */
    private Map<String, MasterChannel> channelCache = new HashMap<String, MasterChannel>();

    private ScheduledExecutorService executorService;

    /**
     * Maps scheduled task wrappers to the channel they run, so that rejections and failures
     * reach that channel.
     */
    private final Map<Runnable, TINEChannel> channelTasks = new ConcurrentHashMap<Runnable, TINEChannel>();

    private ChannelFactory() {
        // Registered as a shutdown hook, so cached links are closed and the scheduler stopped when
        // the JVM exits.
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                cleanUp();
            }
        }, "ChannelFactory-cleanup");
        th.setDaemon(false);
        Runtime.getRuntime().addShutdownHook(th);
    }

    /**
     * Splits a name into the first segment, the second segment, the remaining device part (which
     * may contain further slashes) and the trailing property. Example: "ctx/srv/dev/prp" and
     * "/ctx/srv/dev/prp" both give "ctx", "srv", "dev", "prp"; "ctx/srv/a/b/prp" gives device
     * "a/b". At least two segments must precede the property.
     */
    TPropertyQuery getPropertyQuery(String deviceName) throws ConnectionException {
        int idx = deviceName.lastIndexOf('/');
        String property = deviceName.substring(idx + 1);
        deviceName = deviceName.substring(0, idx);
        String[] devs = (deviceName.charAt(0) == '/') ? deviceName.substring(1).split("/") : deviceName
                .split("/");
        idx = deviceName.indexOf(devs[1], deviceName.indexOf(devs[0]) + devs[0].length());
        String dd = deviceName.substring(deviceName.indexOf('/', idx) + 1);
        TPropertyQuery[] tpq = TQuery.getPropertyInformation(devs[0], devs[1], dd, property);
        if (tpq == null) {
            throw new ConnectionException("Cannot read property information.");
        }
        // Only the first returned query is used.
        return tpq[0];
    }

    /**
     * Sets a value on a property synchronously, using the default format.
     * 
     * @param deviceName
     *            The name of the property. In TINE syntax, e.g.
     *            <dev>/<dd>/<prp>
     * @param value
     *            The input data. Can be null, but cannot be an empty array or a
     *            list/set or object.
     * @exception ConnectionException
     *                Thrown if the operation could not go ahead.
     */
    public void setValue(String deviceName, Object value) throws ConnectionException {
        // Writes reuse a cached holder only if one exists under the default key with no input
        // data. Otherwise a new holder is built for this call and never cached, so it gets its own
        // write link.
        MasterChannel holder;
        synchronized (channelCache) {
            String key = getChannelKey(deviceName, (short) 254, DEFAULT_SIZE, null);
            holder = channelCache.get(key);
            if (holder == null) {
                holder = new MasterChannel(deviceName, null, -1, null);
            }
        }
        // Runs outside the cache lock. Writes on one holder are serialised by its own write mutex
        // instead.
        holder.setValue(value);
    }

    /**
     * Sets a value on a property, like {@link #setValue(String,Object)} but the operation is
     * asynchronous.
     * 
     * @param deviceName
     *            The name of the property. In TINE syntax, e.g.
     *            <dev>/<dd>/<prp>
     * @param value
     *            The input data. Can be null, but cannot be an empty array or a
     *            list/set or object.
     * @param callback
     *            The callback notified when the write completes or fails.
     * @see #setValue(String, Object)
     * @exception ConnectionException
     *                Thrown if the operation could not go ahead.
     */
    public void setValueAsync(String deviceName, Object value, ChannelCallback callback)
            throws ConnectionException {
        MasterChannel holder;
        synchronized (channelCache) {
            // Same lookup as setValue; only the final write is asynchronous.
            String key = getChannelKey(deviceName, (short) 254, DEFAULT_SIZE, null);
            holder = channelCache.get(key);
            if (holder == null) {
                holder = new MasterChannel(deviceName, null, -1, null);
            }
        }
        holder.setValue(value, callback);
    }

    /**
     * Write a TINE native value to a property. The format parameters in the
     * property must be equivalent to the TINE format and size/dims of the input
     * value.
     * 
     * @param deviceName
     *            The device name, of the form <dev>/<dd>/<prp>
     * @param value
     *            The value to send. Cannot be null.
     * @exception ConnectionException
     *                If a problem arises.
     */
    public void setRawValue(String deviceName, TDataType value) throws ConnectionException {
        MasterChannel holder;
        synchronized (channelCache) {
            // Same holder lookup as setValue, and a TDataType is passed to the holder unconverted.
            String key = getChannelKey(deviceName, (short) 254, DEFAULT_SIZE, null);
            holder = channelCache.get(key);
            if (holder == null) {
                holder = new MasterChannel(deviceName, null, -1, null);
            }
        }
        holder.setValue(value);
    }

    /**
     * Write a TINE native value to a property, asynchronously. Treatment of the
     * value is by {@link ChannelFactory#setRawValue(String, TDataType)}. The
     * outcome of the write is reported in the callback.
     * 
     * @see #setRawValue(String, TDataType)
     * @param deviceName
     *            The device name, of the form <dev>/<dd>/<prp>
     * @param value
     *            The value to send. Cannot be null.
     * @param callback
     *            The callback notified when the write completes or fails.
     * @exception ConnectionException
     *                If a problem arises.
     */
    public void setRawValueAsync(String deviceName, TDataType value, ChannelCallback callback)
            throws ConnectionException {
        MasterChannel holder;
        synchronized (channelCache) {
            // Same holder lookup as setRawValue; the outcome is reported only through the
            // callback.
            String key = getChannelKey(deviceName, (short) 254, DEFAULT_SIZE, null);
            holder = channelCache.get(key);
            if (holder == null) {
                holder = new MasterChannel(deviceName, null, -1, null);
            }
        }
        holder.setValue(value, callback);
    }

    /**
     * Reads a value from the property. The read operation is blocking.
     * 
     * @see #getValue(String, TDataType, Object, int)
     * @param deviceName
     *            The device name, of the form <dev>/<dd>/<prp>
     * @return The value of the property.
     * @exception ConnectionException
     *                If a problem arises.
     */
    public Object getValue(String deviceName) throws ConnectionException {
        // Blocks for at most WAIT_TIME, i.e. 2000 ms.
        return getValue(deviceName, null, null, -1, null, WAIT_TIME);
    }

    /**
     * Reads a value from the property. The read operation is blocking.
     * 
     * @see #getValue(String, TDataType, Object, int)
     * @param deviceName
     *            The device name, of the form <dev>/<dd>/<prp>
     * @param outputFormat
     *            If not null, the field values for {@link TDataType#getFormat()} and
     *            {@link TDataType#getArrayLength()} are used to define the output format
     *            and size. If the format is size <= 0, the length is set to {@link #DEFAULT_SIZE}
     *            and
     *            just like NULL the property format is used.
     * @param value
     *            The input data. Can be null, but cannot be an empty array or a
     *            list/set or object.
     * @return The value of the property.
     * @exception ConnectionException
     *                If a problem arises.
     */
    @Deprecated
    public Object getValue(String deviceName, TDataType outputFormat, Object value)
            throws ConnectionException {
        // Waits a fixed 1000 ms.
        return getValue(deviceName, outputFormat, value, 1000);
    }

    /**
     * Reads a value from the property. The read operation is blocking.
     * 
     * @param deviceName
     *            The device name, of the form <dev>/<dd>/<prp>
     * @param outputFormat
     *            The format requested on output
     * @param value
     *            The input data to send to the device. If null, default input
     *            (i.e. via STP) is used in {@link TLink}
     * @param timeout
     *            The timeout to use in <u>millis</u> to wait for the value
     * @return The value of the property.
     * @exception ConnectionException
     *                If a problem arises.
     */
    public Object getValue(String deviceName, TDataType outputFormat,
            Object value, int timeout) throws ConnectionException {
        return getValue(deviceName, outputFormat, null, -1, value, timeout);
    }

    /**
     * A non-null outputFormat overrides format and size. Missing values then fall back to format
     * code 254 and DEFAULT_SIZE. Example: a TDataType of length 0 gives size 128.
     */
    private Object getValue(String deviceName, TDataType outputFormat,
            TFormat format, int size, Object value, int timeout) throws ConnectionException {
        // A fresh mutex per call, so concurrent blocking reads never wake each other.
        final Object mutex = new Object();
        if (outputFormat != null) {
            format = TFormat.valueOf(outputFormat.getFormat());
            size = outputFormat.getArrayLength();
        }
        if (format == null) {
            format = TFormat.valueOf((short) 254);
        }
        if (size <= 0) {
            size = DEFAULT_SIZE;
            outputFormat = null;
        }
        Channel channel;
        // The mutex is held across getChannel. An update delivered during setup therefore blocks
        // in the callback until this thread is inside wait().
        synchronized (mutex) {

            // A one-element array so the anonymous callback can clear the flag. It is cleared
            // before the callback locks the mutex.
            final boolean[] wait = new boolean[] { true };
            channel = getChannel(
                    deviceName,
                    format,
                    size,
                    outputFormat,
                    value,
                    ConnectionMode.SINGLE, 1000, new ChannelCallbackAdapter() {

                        @Override
                        public void updateValue(Channel channel) {
                            wait[0] = false;
                            synchronized (mutex) {
                                mutex.notifyAll();
                            }
                        }

                        @Override
                        public void updateErrorStatus(Channel channel) {
                            wait[0] = false;
                            synchronized (mutex) {
                                mutex.notifyAll();
                            }
                        }

                        @Override
                        public void channelError(String description, Throwable exception) {
                            wait[0] = false;
                            synchronized (mutex) {
                                mutex.notifyAll();
                            }
                        }
                    });
            if (channel == null) {
                throw new ConnectionException("Could not establish connection.");
            }
            // An interrupt ends the wait early, and the channel status is then checked as it
            // stands.
            try {
                long time = System.currentTimeMillis();
                // Stops on the first update, error or channelError, or after timeout ms. The 10 ms
                // wait re-checks the flag even without a notify. Example: timeout 2000 allows
                // roughly 200 short waits.
                while (wait[0] && (System.currentTimeMillis() - time < timeout)) {
                    mutex.wait(10);
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The status decides the outcome. If it carries data the last value is returned; otherwise
        // the status code goes into the exception.
        if (TErrorList.hasData(channel.getStatus())) {
            return channel.getValue();
        }
        else {
            throw new ConnectionException("Could not read the value: " + TErrorList.toString(channel.getStatus()), channel.getStatus());
        }
    }

    /**
     * Reads a value from the property asynchronously, using a single-shot link.
     * 
     * @param deviceName
     *            The device name, of the form <dev>/<dd>/<prp>
     * @param callback
     *            An asynchronous callback, which will be notified when the
     *            value is available / updated
     * @exception ConnectionException
     *                Thrown if a problem arises.
     */
    public void getValueAsync(String deviceName, ChannelCallback callback) throws ConnectionException {
        // Null format and size -1 are normalised to the defaults in getChannel.
        getChannel(deviceName, null, -1, null, ConnectionMode.SINGLE, 1000, callback);
    }

    /**
     * Reads a value from the property asynchronously, using a single-shot link.
     * 
     * @param deviceName
     *            The device name, of the form <dev>/<dd>/<prp>
     * @param callback
     *            An asynchronous callback, which will be notified when the
     *            value is available / updated
     * @param dataIn
     *            The input data to send to the device. Can be null.
     * @exception ConnectionException
     *                Thrown if a problem arises.
     */
    public void getValueAsync(String deviceName, ChannelCallback callback, Object dataIn) throws ConnectionException {
        getChannel(deviceName, null, -1, dataIn, ConnectionMode.SINGLE, 1000, callback);
    }

    /**
     * Reads a value from the property, in TINE native representation. The read
     * operation is blocking.
     * 
     * @see #getRawValue(String, TFormat, int, Object)
     * @param deviceName
     *            The device name, of the form <dev>/<dd>/<prp>
     * @return The raw value of the property. Errors are thrown wrapped in
     *         {@link ConnectionException}.
     * @exception ConnectionException
     *                If a problem arises.
     */
    public TDataType getRawValue(String deviceName) throws ConnectionException {
        return getRawValue(deviceName, null, -1, null);
    }

    /**
     * Reads a value from the property, in TINE native representation. The read
     * operation is blocking.
     * 
     * @see #getValue(String, TDataType, Object, int)
     * @param deviceName
     *            The device name, of the form <dev>/<dd>/<prp>
     * @param outputFormat
     *            The format requested on output
     * @param outputSize
     *            The array size on output. If < 1, {@link #DEFAULT_SIZE} is used.
     * @param value
     *            The input data to send to the device. If null, default input
     *            (i.e. via STP) is used in {@link TLink}
     * @return The raw value of the property. Errors are thrown wrapped in
     *         {@link ConnectionException}.
     * @exception ConnectionException
     *                If a problem arises.
     */
    public TDataType getRawValue(String deviceName, TFormat outputFormat, int outputSize,
            Object value) throws ConnectionException {
        // Here the flag starts false and a callback sets it true. The loop ends after
        // updateValue, updateErrorStatus or channelError, or after WAIT_TIME ms.
        final Object mutex = new Object();
        Channel channel;
        synchronized (mutex) {
            final boolean[] wait = new boolean[1];
            channel = getChannel(deviceName, outputFormat, outputSize, value, ConnectionMode.SINGLE, 1000, new ChannelCallbackAdapter() {

                @Override
                public void updateValue(Channel channel) {
                    wait[0] = true;
                    synchronized (mutex) {
                        mutex.notifyAll();
                    }
                }

                @Override
                public void updateErrorStatus(Channel channel) {
                    wait[0] = true;
                    synchronized (mutex) {
                        mutex.notifyAll();
                    }
                }

                @Override
                public void channelError(String description, Throwable exception) {
                    wait[0] = true;
                    synchronized (mutex) {
                        mutex.notifyAll();
                    }
                }
            });
            // No channel means no connection could be established.
            if (channel == null) {
                throw new ConnectionException("Could not establish connection.");
            }
            if (channel != null) {
                try {
                    long time = System.currentTimeMillis();
                    while (!wait[0] && (System.currentTimeMillis() - time < WAIT_TIME)) {
                        mutex.wait(100);
                    }
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (TErrorList.hasData(channel.getStatus())) {
            return channel.getRawValue();
        }
        else {
            throw new ConnectionException("Could not read the value: " + TErrorList.toString(channel.getStatus()), channel.getStatus());
        }
    }

    /**
     * Generate a channel from a property, with the given access mode and polling rate. The
     * generated 'link' is similar to the {@link TLink} class.
     * 
     * @see Channel for further usage.
     * @param deviceName
     *            The name of the property. In TINE syntax, e.g.
     *            <dev>/<dd>/<prp>
     * @param connectionMode
     *            The connection mode to use
     * @param pollingRateMillis
     *            The polling rate in milliseconds.
     * @param callback
     *            The channel callback to notify on channel changes.
     * @return A {@link Channel} which will receive updates from the device name.
     * 
     * @exception ConnectionException
     *                If a problem arises.
     */
    public Channel getChannel(String deviceName, ConnectionMode connectionMode, int pollingRateMillis,
            ChannelCallback callback) throws ConnectionException {
        return getChannel(deviceName, null, -1, null, connectionMode, pollingRateMillis, callback);
    }

    /**
     * Generate a channel from a property, with the given access mode and polling rate. The
     * generated 'link' is similar to the {@link TLink} class.
     * 
     * @see Channel for further usage.
     * @param deviceName
     *            The name of the property. In TINE syntax, e.g.
     *            <dev>/<dd>/<prp>
     * @param dataIn
     *            The input data in native TINE format. Can be null.
     * @param connectionMode
     *            The connection mode to use
     * @param pollingRateMillis
     *            The polling rate in milliseconds.
     * @param callback
     *            The channel callback to notify on channel changes.
     * @return A {@link Channel} which will receive updates from the device name.
     * 
     * @exception ConnectionException
     *                If a problem arises.
     */
    public Channel getChannel(String deviceName, ConnectionMode connectionMode, int pollingRateMillis,
            ChannelCallback callback, Object dataIn) throws ConnectionException {
        return getChannel(deviceName, null, -1, dataIn, connectionMode, pollingRateMillis, callback);
    }

    /**
     * Generate a channel from a property, with the given access mode and
     * polling rate. The generated 'link' is similar to the {@link TLink} class.
     * 
     * @see Channel for further usage.
     * @param deviceName
     *            The name of the property. In TINE syntax, e.g.
     *            <dev>/<dd>/<prp>
     * @param outputFormat
     *            The format on output of the property.
     * @param outputSize
     *            The size on output of the property.
     * @param connectionMode
     *            The connection mode to use
     * @param pollingRateMillis
     *            The polling rate in milliseconds.
     * @param callback
     *            The channel callback to notify on channel changes.
     * @return A {@link Channel} which will receive updates from the device
     *         name.
     * 
     * @exception ConnectionException
     *                If a problem arises.
     */
    public Channel getChannel(String deviceName, TFormat outputFormat, int outputSize,
            ConnectionMode connectionMode, int pollingRateMillis, ChannelCallback callback)
            throws ConnectionException {
        return getChannel(deviceName, outputFormat, outputSize, null, connectionMode, pollingRateMillis,
                callback);
    }

    /**
     * Generate a channel from a property, with the given access mode and polling rate. The
     * generated 'link' is similar to the {@link TLink} class.
     * 
     * @see Channel for further usage.
     * @param deviceName
     *            The name of the property. In TINE syntax, e.g.
     *            <dev>/<dd>/<prp>
     * @param outputFormat
     *            The format on output of the property.
     * @param outputSize
     *            The size on output of the property.
     * @param dataIn
     *            The input data in native TINE format. Can be null.
     * @param connectionMode
     *            The connection mode to use
     * @param pollingRateMillis
     *            The polling rate in milliseconds.
     * @param callback
     *            The channel callback to notify on channel changes.
     * @return A {@link Channel} which will receive updates from the device name.
     * 
     * @exception ConnectionException
     *                If a problem arises.
     */
    public Channel getChannel(String deviceName, TFormat outputFormat, int outputSize,
            Object dataIn, ConnectionMode connectionMode, int pollingRateMillis,
            ChannelCallback callback) throws ConnectionException {
        // Normalising null format and sizes <= 0 here makes equivalent requests map to the same
        // cache key.
        if (outputFormat == null) {
            outputFormat = TFormat.valueOf((short) 254);
        }
        if (outputSize <= 0) {
            outputSize = DEFAULT_SIZE;
        }
        return getChannel(deviceName, outputFormat, outputSize, null, dataIn, connectionMode,
                pollingRateMillis, callback);
    }

    /**
     * Generate a channel from a property, with the given access mode and
     * polling rate. The generated 'link' is similar to the {@link TLink} class.
     * 
     * @see Channel for further usage.
     * @param deviceName
     *            The name of the property. In TINE syntax, e.g.
     *            <dev>/<dd>/<prp>
     * @param outputData
     *            The requested output data. If non-null, you can access the
     *            returned data via {@link TINEChannel#getValue()} and
     *            {@link TINEChannel#getRawValue()}. The field values of
     *            {@link TDataType#getFormat()} and {@link TDataType#getArrayLength()} are used
     *            to define the output format and size. If NULL the default
     *            access format is used i.e. the format defined in the property.
     * @param dataIn
     *            The input data in native TINE format. Can be null.
     * @param connectionMode
     *            The connection mode to use
     * @param pollingRateMillis
     *            The polling rate in milliseconds.
     * @param callback
     *            The channel callback to notify on channel changes.
     * @return A {@link Channel} which will receive updates from the device name.
     * 
     * @exception ConnectionException
     *                If a problem arises.
     */
    public Channel getChannel(String deviceName, TDataType outputData, Object dataIn,
            ConnectionMode connectionMode, int pollingRateMillis, ChannelCallback callback)
            throws ConnectionException {
        // A non-null outputData supplies format and length as given. Its length is not clamped to
        // DEFAULT_SIZE.
        short format = 254;
        int size = DEFAULT_SIZE;
        if (outputData != null) {
            format = outputData.getFormat();
            size = outputData.getArrayLength();
        }
        return getChannel(deviceName, TFormat.valueOf(format), size, outputData, dataIn,
                connectionMode, pollingRateMillis, callback);
    }

    /**
     * outputData, when given, must agree with outputFormat and outputSize, or
     * IllegalArgumentException is thrown before any link is touched.
     */
    private Channel getChannel(String deviceName, TFormat outputFormat, int outputSize,
            TDataType outputData, Object dataIn, ConnectionMode connectionMode, int pollingRateMillis,
            ChannelCallback callback) throws ConnectionException {
        if (outputData != null) {
            if (outputData.getFormat() != outputFormat.getValue()) {
                throw new IllegalArgumentException(
                        "Invalid parameters. The input data doesn't match the input format.");
            }
            if (outputData.getArrayLength() != outputSize) {
                throw new IllegalArgumentException(
                        "Invalid parameters. The input data size doesn't match the input size.");
            }
        }
        MasterChannel holder;
        synchronized (channelCache) {
            // Two keys are built. An exact match is tried first, then a holder stored under the
            // default format and size with the same input data.
            String keyDefault = getChannelKey(
                    deviceName,
                    (short) 254,
                    DEFAULT_SIZE,
                    dataIn);
            String key = getChannelKey(deviceName, outputFormat.getValue(), outputSize, dataIn);
            holder = channelCache.get(key);
            if (holder == null) {
                holder = channelCache.get(keyDefault);
                if (holder != null) {
                    // A default-keyed holder is kept when it has not resolved anything yet (format
                    // null and size DEFAULT_SIZE). Otherwise it is kept only if its resolved
                    // format and size equal this request.
                    TFormat fmt = holder.getActualFormat();
                    int sz = holder.getActualSize();
                    if ((fmt == null) && (sz == DEFAULT_SIZE)) {
                        // No match generated currently, this was just a trial.
                    }
                    else {
                        if (fmt.getValue() != outputFormat.getValue() ||
                                (outputSize != sz)) {
                            // A mismatch leaves the default holder in place, and a new holder is
                            // built under the exact key.
                            holder = null;
                        }
                    }
                }

            }
            if (holder == null) {
                holder = new MasterChannel(deviceName, outputFormat, outputSize, dataIn);
                channelCache.put(key, holder);
            }
            // Incremented inside the cache lock. releaseChannel checks the counter under the same
            // lock, so a holder just handed out cannot be removed.
            holder.increment();
        }
        // Outside the cache lock, because with() may close and reattach the underlying link.
        return holder.with(connectionMode, pollingRateMillis, outputData, callback);
    }

    /**
     * Runs from the delayed keep-alive task. The counter is rechecked because a request in the
     * keep-alive window may have reused the holder. Returns true only when the holder was removed
     * and destroyed.
     */
    boolean releaseChannel(MasterChannel channel) {
        synchronized (channelCache) {
            if (channel.getCounter() == 0) {
                // Removed as the holder itself, not by a rebuilt key: the key holds the input's
                // contents, which the caller may have changed since.
                channelCache.values().remove(channel);
                channel.destroy();
                return true;
            }
            return false;
        }
    }

    synchronized ScheduledExecutorService getSchedulerService() {
        if (executorService == null) {
            // Created on first use with 10 core threads, shared by all channels.
            executorService = new ScheduledThreadPoolExecutor(10,
                    new ChannelThreadFactory("TINE-Data-Layer"),
                    new RejectedExecutionHandler() {

                        @Override
                        public void rejectedExecution(Runnable r,
                                ThreadPoolExecutor executor) {
                            // A rejected TINEChannel gets channelError and is stopped. Any other
                            // rejected task is dropped without notice.
                            TINEChannel c = (r instanceof TINEChannel) ? (TINEChannel) r : channelTasks.remove(r);
                            if (c != null) {
                                c.getCallback().channelError(
                                        "Cannot poll values for the channel " + c.getName() +
                                                ". Please try again.", new RejectedExecutionException());
                                c.stop();
                            }
                        }
                    })
            {
                @Override
                protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable,
                        RunnableScheduledFuture<V> task) {
                    if (runnable instanceof TINEChannel) {
                        channelTasks.put(task, (TINEChannel) runnable);
                    }
                    return task;
                }
                /*
                 * (non-Javadoc)
                 * @see java.util.concurrent.ThreadPoolExecutor#afterExecute(Runnable,
                 * Throwable)
                 */
                @Override
                protected void afterExecute(Runnable r, Throwable t) {
                    super.afterExecute(r, t);
                    TINEChannel task = channelTasks.get(r);
                    if ((t == null) && (task != null) && ((Future<?>) r).isDone()) {
                        channelTasks.remove(r);
                        try {
                            ((Future<?>) r).get();
                        }
                        catch (ExecutionException e) {
                            t = e.getCause();
                        }
                        catch (CancellationException e) {
                        }
                        catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    // Reports an exception thrown while running a TINEChannel to that channel's
                    // own callback.
                    if ((t != null) && ((r instanceof TINEChannel) || (task != null))) {
                        TINEChannel c = (task != null) ? task : (TINEChannel) r;
                        c.getCallback().channelError(
                                "There was an error in the channel callback for " + c.getName() +
                                        ".", t);

                    }
                }
            };
        }
        return executorService;
    }

    /**
     * Builds name/format/size/ followed by the input's class, TINE format, size and the bytes it
     * sends. Example: "ctx/srv/dev/prp", 254, 128, null gives "ctx/srv/dev/prp/254/128/". Inputs
     * whose contents differ get their own keys.
     */
    private static String getChannelKey(String name, short outputFormat, int outputSize, Object dataInput) {
        StringBuilder dataInStuff = new StringBuilder();
        if (dataInput != null) {
            TDataType din = TDataType.toTDataType(dataInput);
            dataInStuff = dataInStuff.append(dataInput.getClass()).append('/').
                    append(TDataType.getObjectFormat(dataInput)).append('/').
                    append(TDataType.getObjectSize(dataInput)).append('/').
                    append(din == null ? "" : Arrays.toString(din.toByteArray()));
        }
        return new StringBuilder(name.length() + dataInStuff.length() + 10).append(name).
                append('/').append(outputFormat).append('/').append(outputSize).
                append('/').append(dataInStuff).toString();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        cleanUp();
        super.finalize();
    }

    /**
     * Destroys every cached master channel and empties the cache. shutdownNow then also cancels
     * pending keep-alive releases.
     */
    private void cleanUp() {
        synchronized (channelCache) {
            for (MasterChannel c : channelCache.values()) {
                c.destroy();
            }
            channelCache.clear();
        }
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }
}
