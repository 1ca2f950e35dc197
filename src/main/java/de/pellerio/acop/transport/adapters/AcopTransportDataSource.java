package de.pellerio.acop.transport.adapters;

import com.cosylab.gui.displayers.DataConsumer;
import com.cosylab.gui.displayers.DataState;
import com.cosylab.gui.displayers.DoubleSeqConsumer;
import com.cosylab.gui.displayers.StringConsumer;
import com.cosylab.gui.displayers.StringSeqConsumer;
import com.cosylab.util.CommonException;

import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.definitions.TMode;

import java.beans.PropertyVetoException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads one remote property through a link and hands each reading to its consumers: numbers to
 * double sequence consumers, text to string (sequence) consumers, with the time stamp and the data
 * stamps. A failed reading sets the consumers' data state to "Error" with the link's error, a good
 * one back to "Normal". The link is attached when the first consumer is added (polled at the access
 * rate, on data change for POLL_NETWORK, once for READ) and closed when the last is removed.
 */
public class AcopTransportDataSource {

    private final ConnectionParameters connectionParameters;
    private final Map<String, Object> characteristics;
    private final List<DataConsumer> consumers = new CopyOnWriteArrayList<DataConsumer>();
    private TLink link;
    private String lastState;

    AcopTransportDataSource(ConnectionParameters connectionParameters, Map<String, Object> characteristics) {
        this.connectionParameters = connectionParameters;
        this.characteristics = Collections.unmodifiableMap(characteristics);
    }

    public ConnectionParameters getConnectionParameters() {
        return connectionParameters;
    }

    public Map<String, Object> getCharacteristics() {
        return characteristics;
    }

    /**
     * Adds a consumer: it gets the characteristics and then the readings.
     * 
     * @throws PropertyVetoException when the consumer takes none of the data types of the property,
     *             or the link cannot be attached
     */
    public synchronized void addConsumer(DataConsumer consumer) throws PropertyVetoException {
        if (consumer == null || consumers.contains(consumer)) {
            return;
        }
        if (isText() ? consumer.getDataConsumer(StringSeqConsumer.class) == null && consumer.getDataConsumer(StringConsumer.class) == null
                : consumer.getDataConsumer(DoubleSeqConsumer.class) == null) {
            throw new PropertyVetoException("Consumer '" + consumer.getName() + "' takes no data of '" + connectionParameters.getRemoteName() + "'.", null);
        }
        consumer.setCharacteristics(characteristics);
        consumers.add(consumer);
        if (link == null) {
            try {
                open();
            } catch (ConnectionFailed e) {
                consumers.remove(consumer);
                throw new PropertyVetoException(e.getMessage(), null);
            }
        }
    }

    /**
     * Removes a consumer; the link is closed when none is left.
     */
    public synchronized void removeConsumer(DataConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            close();
        }
    }

    private boolean isText() {
        Object format = characteristics.get(DataSourceUtilities.DATA_FORMAT);
        return format instanceof TFormat && TFormat.isString(((TFormat) format).getValue());
    }

    private void open() throws ConnectionFailed {
        ConnectionParameters p = connectionParameters;
        Object f = characteristics.get(DataSourceUtilities.DATA_FORMAT);
        short format = f instanceof TFormat ? ((TFormat) f).getValue() : 0;
        Object s = characteristics.get(DataSourceUtilities.SEQUENCE_LENGTH);
        int size = p.getPropertySize() > 0 ? p.getPropertySize() : s instanceof Integer ? Math.max(1, (Integer) s) : 1;
        TDataType out = new TDataType(size, format);
        TLink l = new TLink("/" + p.getDeviceContext() + "/" + p.getDeviceGroup() + "/" + p.getDeviceName(), p.getDeviceProperty(), out, null, TAccess.CA_READ);
        short mode = p.getAccessMode() == AccessMode.READ ? TMode.CM_SINGLE : p.getAccessMode() == AccessMode.POLL_NETWORK ? TMode.CM_DATACHANGE : TMode.CM_TIMER;
        int id = l.attach(mode, this::deliver, p.getAccessRate());
        if (id < 0) {
            l.close();
            throw new ConnectionFailed("Cannot attach '" + p.getRemoteName() + "': " + l.getError(-id), null);
        }
        link = l;
    }

    /**
     * Drops all consumers and closes the link.
     */
    synchronized void release() {
        consumers.clear();
        close();
    }

    private void close() {
        if (link != null) {
            link.close();
            link = null;
        }
    }

    /**
     * Hands the link's reading to the consumers.
     */
    void deliver(TLink l) {
        long timestamp = l.getLastTimeStamp();
        if (l.getLinkStatus() != 0) {
            setState(new DataState("Error", timestamp, l.getLastError()));
            return;
        }
        setState(new DataState("Normal", timestamp, null));
        TDataType out = l.getOutputDataObject();
        long system = out.getSystemDataStamp();
        long user = out.getUserDataStamp();
        int n = out.getCompletionLength();
        for (DataConsumer c : consumers) {
            try {
                if (isText()) {
                    String[] text = new String[n];
                    out.getData(text);
                    StringSeqConsumer seq = c.getDataConsumer(StringSeqConsumer.class);
                    if (seq != null) {
                        seq.updateValue(timestamp, system, user, text);
                    } else {
                        StringConsumer sc = c.getDataConsumer(StringConsumer.class);
                        if (sc != null) {
                            sc.updateValue(timestamp, system, user, n == 1 ? text[0] : String.join(" ", text));
                        }
                    }
                } else {
                    double[] values = new double[n];
                    out.getData(values);
                    DoubleSeqConsumer dc = c.getDataConsumer(DoubleSeqConsumer.class);
                    if (dc != null) {
                        dc.updateValue(timestamp, system, user, values);
                    }
                }
            } catch (CommonException | RuntimeException e) {
                c.updateDataState(new DataState("Error", timestamp, e.getMessage()));
            }
        }
    }

    private void setState(DataState state) {
        if (state.type.equals(lastState) && "Normal".equals(state.type)) {
            return;
        }
        lastState = state.type;
        for (DataConsumer c : consumers) {
            c.updateDataState(state);
        }
    }
}
