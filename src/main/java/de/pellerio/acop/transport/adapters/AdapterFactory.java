package de.pellerio.acop.transport.adapters;

import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the data sources of remote properties and releases them.
 */
public class AdapterFactory {

    private final Set<AcopTransportDataSource> sources = ConcurrentHashMap.newKeySet();

    /**
     * Creates a data source with the characteristics the server gives.
     * 
     * @throws ConnectionFailed when the server gives no information of the property
     */
    public AcopTransportDataSource createDataSource(ConnectionParameters parameters) throws ConnectionFailed {
        return createDataSource(parameters, null);
    }

    /**
     * Creates a data source.
     * 
     * @param parameters the remote property
     * @param characteristics the characteristics, or null to ask the server for them
     * @throws ConnectionFailed when the characteristics are not given and the server gives none
     */
    public AcopTransportDataSource createDataSource(ConnectionParameters parameters, Map<String, Object> characteristics) throws ConnectionFailed {
        if (characteristics == null) {
            characteristics = DataSourceUtilities.getCharacteristics(parameters);
        }
        AcopTransportDataSource source = new AcopTransportDataSource(parameters, characteristics);
        sources.add(source);
        return source;
    }

    /**
     * Releases a data source: its link is closed and its consumers get no more readings.
     */
    public void releaseDataSource(AcopTransportDataSource source) {
        if (source != null && sources.remove(source)) {
            source.release();
        }
    }
}
