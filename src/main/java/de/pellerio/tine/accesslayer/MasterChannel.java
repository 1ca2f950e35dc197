package de.pellerio.tine.accesslayer;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TPropertyQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The master channel is the base class for a channel and is
 * responsible for generating links, and updating the attached 
 * {@link TINEChannel}s
 */
class MasterChannel implements TLinkCallback {

    /**
     * The shared read link, created on the first with() call and reattached when the mode is
     * upgraded. Writes go through writeLink (synchronous) or a link of their own (asynchronous)
     * so they do not disturb it.
     */
    private TLink link;
    private TLink writeLink;
    private final String address;
    private final TFormat dataOutFormat;
    private final int dataOutSize;
    private final Object dataIn;
    /**
     * Resolved output format and size. They are null and 0 until the first with() and may be
     * refined from delivered data or property information.
     */
    private TFormat actualDataOutFormat;
    private int actualDataOutSize;
    private List<TINEChannel> channels = new ArrayList<TINEChannel>();
    /**
     * Counts users handed out by the factory minus removals. Reaching 0 schedules a delayed
     * release.
     */
    private volatile AtomicInteger counter = new AtomicInteger(0);
    private int currentRate;
	private ConnectionMode currentMode;
    /**
     * Set after the first link callback, so channels attached later receive the current value or
     * error immediately.
     */
    private volatile boolean hasValue;
    /**
     * mutex guards link, mode, rate and the resolved format and size; writeMutex guards writeLink.
     */
    private Object mutex = new Object();
    private Object writeMutex = new Object();

    /**
     * Create a master channel for the given address, with a
     * desired output format and output size.
     * @param address The address of the property
     * @param dataOut The desired format of the output data. May be null
     * @param dataOutSize The desired output size. Ignored if <=0
     * @param dataIn The data to be sent into the property if polling under STP.
     */
    MasterChannel(String address, TFormat dataOut, int dataOutSize, Object dataIn) {
        this.address = address;
        this.dataOutFormat = dataOut;
        this.dataOutSize = dataOutSize;
        this.dataIn = dataIn;
    }
    
    /**
     * Return the "dataIn" object passed in the constructor. Can be null.
     * @return The input data, or null.
     */
    Object getDataIn() {
    	return dataIn;
    }

    /**
     * Increment a counter for usage. Returns the new postValue
     * @return The value after increment.
     */
    synchronized int increment() {
        return counter.incrementAndGet();
    }

    /**
     * Decrement a counter. Returns the postValue after the operation
     * @return The usage counter.
     */
    synchronized int decrement() {
        return counter.decrementAndGet();
    }

    synchronized int getCounter() {
        return counter.get();
    }

    /**
     * Generate a poll-able channel for this master channel. This will
     * be automatically registered for changes in the underlying TINE
     * link.
     * 
     * @see Channel for further details.
     * @param mode The access/connection mode.
     * @param pollInMillis The polling rate for the event.
     * @param outputObject The requested output data. If non-null, you can access the
     * returned data via {@link TINEChannel#getValue()} and 
     * {@link TINEChannel#getRawValue()}. May be null.
     * @param callback The callback to call on poll or change event.
     * @return The channel created for the given parameters.
     * @throws ConnectionException Thrown if a problem arose in setting up
     * the internal link.
     */
    TINEChannel with(ConnectionMode mode, int pollInMillis,TDataType outputObject,  ChannelCallback callback) throws ConnectionException {
        synchronized (mutex) {
        	// Rates from 1 to 99 ms are raised to 100; 0 and negative rates are left alone.
        	if (pollInMillis < 100 && pollInMillis > 0) {
        		pollInMillis = 100;
        	}
            // The link is rebuilt only to upgrade it. CHANGE replaces SINGLE or POLL, and POLL
            // replaces them only when faster than the current rate. A current CHANGE link is never
            // replaced. Example: a SINGLE link records rate 1000, so POLL at 500 rebuilds it while
            // POLL at 2000 keeps it.
            boolean makeNewLink = false;
            if (currentMode == null) {
                makeNewLink = true;
            }
            else if (currentMode == ConnectionMode.SINGLE) {
                if (mode == ConnectionMode.POLL) {
                    if (currentRate > pollInMillis) {
                        makeNewLink = true;
                    }
                }
                else if (mode == ConnectionMode.CHANGE) {
                    makeNewLink = true;
                }
            }
            else if (currentMode == ConnectionMode.POLL) {
                if (mode == ConnectionMode.POLL) {
                    if (currentRate > pollInMillis) {
                        makeNewLink = true;
                    }
                }
                else if (mode == ConnectionMode.CHANGE) {
                    makeNewLink = true;
                }
            }
            else if (currentMode == ConnectionMode.CHANGE) {
            	// Cannot make change links
            }
            if (makeNewLink) {
            	// The first time, defaults are resolved and the link is built. Later, the same
            	// TLink is closed and attached again in the new mode.
            	if (link == null) {
            		this.actualDataOutFormat = dataOutFormat;
            		this.actualDataOutSize = dataOutSize;
            		if (dataOutFormat == null) {
            			this.actualDataOutFormat = TFormat.valueOf((short) 254);
            		}
            		if (dataOutSize <= 0) {
            			this.actualDataOutSize = ChannelFactory.DEFAULT_SIZE;
            		}
            		TDataType dout = new TDataType(actualDataOutSize, actualDataOutFormat.getValue());
            		TDataType din;
            		if (dataIn == null) {
            			din = null;
            		}
            		else if (dataIn instanceof TDataType) {
            			din = (TDataType) dataIn;
            		}
            		else {
            			din = TDataType.toTDataType(dataIn);
            		}
            		this.link = new TLink(address, dout, din, (short) 1);
            	}
            	else {
            		this.link.close();
            	}
        		int rateToUse = pollInMillis;
            	short tmode;
                // CHANGE attaches with tmode 2 at 100 ms and gives the channel rate 0. SINGLE
                // attaches with tmode 3 at 1000 ms and gives rate -1. POLL attaches with tmode 3
                // at the requested rate.
                if (mode == ConnectionMode.CHANGE) {
                	tmode = 2;
                	pollInMillis = 0;
                	rateToUse = 100;
                }
                else if (mode == ConnectionMode.SINGLE) {
                	tmode = 3;
                	pollInMillis = -1;
                	rateToUse = 1000;
                }
                else {
                	tmode = 3;
                	rateToUse = pollInMillis;
                }
                int cc = link.attach(
                		tmode,
                		this, 
                		rateToUse);
                // Stored before the result is checked, so a failed attach still counts as the
                // current mode and rate for the next request.
                this.currentMode = mode;
                this.currentRate = rateToUse;
                // A negative result carries the TINE error code negated.
                if (cc < 0) {
                    throw new ConnectionException("Could not create a link with mode " +
                    		mode + " at rate " + pollInMillis + " [" + TErrorList.getErrorCode(-cc) + 
                    		"]", -cc);
                }
            }
        }
        TINEChannel channel = new TINEChannel(this, mode, pollInMillis, outputObject, callback);
        synchronized (channels) {
            channels.add(channel);
            // A late-joining channel gets the link's current data or error now instead of waiting
            // for the next update.
            if (hasValue) {
            	int status = link.getLinkStatus();
            	if (TErrorList.hasData(status)) {
            		channel.updateValue(link.getOutputDataObject(),status);
            	}
            	else {
            		channel.updateError(status);
            	}
            }
        }
        return channel;
    }

    /**
     * Low level method to perform a write to a property using a TDataType as the input.
     * Uses a TLink. Callback registered as a one-shot link.
     * @param value The value to write. Cannot be null.
     * @param callback The channel callback which will handle errors.
     * @throws ConnectionException If a problem arises
     */
    void setValue(Object value, ChannelCallback callback) throws ConnectionException {
        // Each asynchronous write gets its own link, so a write still pending is not cancelled by
        // the next one. A value that cannot be converted is rejected with IllegalArgumentException.
        synchronized (writeMutex) {
            TDataType din;
            if (value instanceof TDataType) {
                din = (TDataType)value;
            }
            else {
                din = TDataType.toTDataType(value);
                if (din == null) {
                    throw new IllegalArgumentException(
                            "The value " + value + " cannot be sent over TINE.");
                }
            }
            TLink oneShot = new TLink(address, null, null, (short) 2);
            oneShot.setInputDataObject(din);
            int cc = oneShot.attach((short) 1, new TLinkCallback() {
                
                @Override
                public void callback(TLink link) {
                    // Status 0 counts as completed; any other status is passed to writeFailed.
                    if (link.getLinkStatus() == 0) {
                        callback.writeCompleted(address, value);
                    }
                    else {
                        callback.writeFailed(address, value, link.getLinkStatus());
                    }
                    // The link is closed after its single callback.
                    link.close();
                }
            }, 2000);
            // A negative attach result closes the link and is thrown negated as the status.
            if (cc < 0) {
                oneShot.close();
                throw new ConnectionException("Cannot write value to " 
                        + getName(), -cc);
            }
        }
    }

    /**
     * Low level method to perform a write to a property using a TDataType as the input.
     * Uses a TLink. Synchronous.
     * @param value The value to write. Cannot be null.
     * @throws ConnectionException If a problem arises
     */
    void setValue(Object value) throws ConnectionException {
        // Same conversion as the asynchronous write, but one link per master is reused by closing
        // it before each write, and it blocks. Any non-zero result is thrown.
        synchronized (writeMutex) {
            if (writeLink == null) {
                writeLink = new TLink(address, null, null, (short) 2);
            }
            else {
                writeLink.close();
            }
            TDataType din;
            if (value instanceof TDataType) {
                din = (TDataType)value;
            }
            else {
                din = TDataType.toTDataType(value);
                if (din == null) {
                    throw new IllegalArgumentException(
                            "The value " + value + " cannot be sent over TINE.");
                }
            }
            writeLink.setInputDataObject(din);
            int cc = writeLink.executeAndListen();
            if (cc != 0) {
                throw new ConnectionException("Cannot write value to " 
                        + getName(), cc);
            }
        }
    }
    
    
    /**
     * Get the address of the channel.
     * @return A TINE-based address in the format device/dd/property
     */
    String getName() {
        return address;
    }

    /**
     * Returns the format on output as initially requested from the factory.
     * Can be null.
     * @return null if the format wasn't set, otherwise a known TINE format.
     */
    TFormat getFormat() {
        return dataOutFormat;
    }

    /**
     * Returns the size on output as initially requested from the factory.
     * @return A negative value, if the size wasn't sent to the constructor,
     * otherwise the fixed size for output.
     */
    int getSize() {
        return dataOutSize;
    }

    /**
     * Returns the actual format on output, and is the same as the format when
     * the user sends a format different from 'TINE'
     * @return null, if the format wasn't set in the factory and the first
     * callback wasn't received. Otherwise a legitimate TINE format.
     */
    TFormat getActualFormat() {
        return actualDataOutFormat;
    }

    /**
     * Returns the actual size on output. This is the same as the user-defined value
     * in a constructor.
     * @return 0, in unknown cases. Otherwise the fixed size for output.
     */
    int getActualSize() {
        return actualDataOutSize;
    }

    /*
     * (non-Javadoc)
     * @see
     * de.pellerio.tine.client.TLinkCallback#callback(de.pellerio.tine.client.TLink)
     */
    @Override
    public void callback(TLink link) {
        int status = link.getLinkStatus();
        // Status 25 or 14 triggers a requery of property information. This happens only when the
        // requested format or size was left open (null, 254, <= 0 or DEFAULT_SIZE). The link is
        // then reattached with the property's own format and size.
        if ((status == 25 || status == 14) &&
            (dataOutFormat == null ||
             (dataOutFormat.getValue() == 254) ||
             (dataOutSize <= 0) ||
             (dataOutSize == ChannelFactory.DEFAULT_SIZE))) {
            // We need to requery property information
            ConnectionException ex = null;
            synchronized (mutex) {
                // Double check in the mutex
                if (dataOutFormat == null ||
                    (dataOutFormat.getValue() == 254) ||
                    (dataOutSize <= 0) ||
                    (dataOutSize == ChannelFactory.DEFAULT_SIZE)) {
                    try {
                        // Get cached information
                        TPropertyQuery tpq = ChannelFactory.getInstance().getPropertyQuery(address);
                        this.actualDataOutFormat = TFormat.valueOf((short) tpq.prpFormat);
                        this.actualDataOutSize = tpq.prpSize;
                        // Set the current output format
                        link.close();
                        link.setOutputDataObject(new TDataType(actualDataOutSize, actualDataOutFormat.getValue()));
                        int cc = link.attach(currentMode == ConnectionMode.CHANGE?
                                (short) 2 :
                                    (short) 3,
                                this,
                                this.currentRate);
                        if (cc < 0) {
                            throw new ConnectionException("Could not create a link with mode " +
                                    this.currentMode + " at rate " + this.currentRate + " [" + TErrorList.getErrorCode(-cc) + 
                                    "]", -cc);
                        }
                    }
                    catch (ConnectionException e) {
                        ex = e;
                    }
                }
            }
            // A failed requery is reported to every channel as a fatal error, after the mutex is
            // released, on a snapshot of the list.
            if (ex != null) {
                TINEChannel[] chs = null;
                synchronized (channels) {
                    chs = channels.toArray(new TINEChannel[channels.size()]);
                }
                for (TINEChannel c : chs) {
                    c.updateFatalError(ex);
                }
            }
        }
        else {
            synchronized (mutex) {
                // Cache for later use
                if (actualDataOutFormat.getValue() == 254) {
                    this.actualDataOutFormat = TFormat.valueOf(link.getOutputDataObject().getFormat());
                }
                if (actualDataOutSize == ChannelFactory.DEFAULT_SIZE) {
                    this.actualDataOutSize = link.getOutputDataObject().getCompletionLength();
                }
            }
            // Set on error statuses too, since late joiners also receive the current error.
            hasValue = true;
            TDataType dout = link.getOutputDataObject();
            TINEChannel[] chs = null;
            // Callbacks run on a snapshot without holding the list lock, so a channel can remove
            // itself during its callback.
            synchronized (channels) {
                chs = channels.toArray(new TINEChannel[channels.size()]);
            }
            if (TErrorList.hasData(status)) {
                for (TINEChannel c : chs) {
                    c.updateValue(dout, status);
                }
            }
            else {
                for (TINEChannel c : chs) {
                    c.updateError(status);
                }
            }
        }
    }

    /**
     * Remove an attached channel and decrement the counter
     * for this link
     * @param channel The channel to remove.
     */
    void remove(TINEChannel channel) {
        synchronized (channels) {
            channels.remove(channel);
        }
        // At count 0, release is scheduled after KEEP_ALIVE_SINGLE_LINKS (30 s). releaseChannel
        // rechecks the count, so reuse within that window keeps the link open.
        if (decrement() == 0) {
        	synchronized (mutex) {
				ChannelFactory.getInstance().getSchedulerService().schedule(new Runnable() {
					@Override
					public void run() {
						 ChannelFactory.getInstance().releaseChannel(MasterChannel.this);
					}
				},ChannelFactory.KEEP_ALIVE_SINGLE_LINKS, TimeUnit.SECONDS);
        	}
        }
    }
    
    /**
     * Close the underlying TINE link and detach all channels.
     */
    void destroy() {
        // Closes only the read link and drops all attached channels.
        synchronized (mutex) {
            link.close();
            channels.clear();
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    

}
