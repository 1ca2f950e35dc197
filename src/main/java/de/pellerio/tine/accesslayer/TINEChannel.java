package de.pellerio.tine.accesslayer;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;

/**
 * One subscriber's view of a {@link MasterChannel}: the master hands each read result to
 * updateValue/updateError, the channel keeps it and runs itself on the factory's scheduler to
 * call its callback (ChannelCallback2 and ChannelListener callbacks get the data too).
 */
class TINEChannel implements Channel, Runnable {

    private final MasterChannel master;
    private final ConnectionMode mode;
    private final int rate;
    private final TDataType outputObject;
    private final ChannelCallback callback;
    private volatile TDataType rawValue;
    private volatile int status = TErrorList.link_not_open;
    private volatile boolean stopped;
    /** Set when a fatal error is pending for run(). */
    private volatile ConnectionException fatal;

    TINEChannel(MasterChannel master, ConnectionMode mode, int rate, TDataType outputObject, ChannelCallback callback) {
        this.master = master;
        this.mode = mode;
        this.rate = rate;
        this.outputObject = outputObject;
        this.callback = callback;
    }

    /**
     * Takes a read result: copies the data into the output object, if the channel has one, and
     * schedules the callback.
     * @param data The link's data.
     * @param status The link status.
     */
    void updateValue(TDataType data, int status) {
        if (stopped) {
            return;
        }
        if (outputObject != null) {
            synchronized (outputObject) {
                outputObject.dataCopy(data);
            }
            rawValue = outputObject;
        }
        else {
            rawValue = data;
        }
        this.status = status;
        schedule();
    }

    /**
     * Takes a failed read and schedules the callback.
     * @param status The link status.
     */
    void updateError(int status) {
        if (stopped) {
            return;
        }
        this.status = status;
        schedule();
    }

    /**
     * Reports that the channel's link could not be set up again.
     * @param e The cause.
     */
    void updateFatalError(ConnectionException e) {
        if (stopped) {
            return;
        }
        fatal = e;
        if (e.getStatus() != 0) {
            status = e.getStatus();
        }
        schedule();
    }

    private void schedule() {
        ChannelFactory.getInstance().getSchedulerService().execute(this);
    }

    /**
     * Calls the callback with the channel's current state.
     */
    @Override
    public void run() {
        if (stopped || callback == null) {
            return;
        }
        ConnectionException e = fatal;
        if (e != null) {
            fatal = null;
            callback.channelError(e.getMessage(), e);
            return;
        }
        int s = status;
        TDataType d = rawValue;
        if (TErrorList.hasData(s)) {
            callback.updateValue(this);
            if (callback instanceof ChannelCallback2) {
                ((ChannelCallback2) callback).updateValue(this, d);
            }
            if (callback instanceof ChannelListener) {
                ((ChannelListener) callback).updateValue(new ChannelReadEvent(d, s));
            }
        }
        else {
            callback.updateErrorStatus(this);
            if (callback instanceof ChannelCallback2) {
                ((ChannelCallback2) callback).updateErrorStatus(this, d, s);
            }
            if (callback instanceof ChannelListener) {
                ((ChannelListener) callback).updateError(new ChannelReadEvent(d == null ? new TDataType() : d, s));
            }
        }
    }

    @Override
    public ChannelCallback getCallback() {
        return callback;
    }

    @Override
    public String getName() {
        return master.getName();
    }

    @Override
    public TFormat getOutputFormat() {
        return master.getActualFormat();
    }

    @Override
    public int getOutputSize() {
        return master.getActualSize();
    }

    @Override
    public long getRate() {
        return rate;
    }

    @Override
    public ConnectionMode getMode() {
        return mode;
    }

    /**
     * The data of the last read as a Java object (the array the data type holds), or null
     * if there was none.
     */
    @Override
    public Object getValue() {
        TDataType d = rawValue;
        return d == null ? null : d.getDataObject();
    }

    @Override
    public TDataType getRawValue() {
        return rawValue;
    }

    @Override
    public void setValue(Object value) throws ConnectionException {
        master.setValue(value, callback);
    }

    @Override
    public void setValueSync(Object value) throws ConnectionException {
        master.setValue(value);
    }

    @Override
    public int getStatus() {
        return status;
    }

    /**
     * Stops the callbacks and detaches the channel from its master (once).
     */
    @Override
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        master.remove(this);
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }
}
