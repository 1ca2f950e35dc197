package de.pellerio.acop.transport.adapters;

import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads what the servers tell of their properties and gives it as the characteristics of a data
 * source. The property queries are cached per property until {@link #clearCache()}.
 */
public final class DataSourceUtilities {

    public static final String UNITS = "units";
    public static final String MINIMUM = "minimum";
    public static final String MAXIMUM = "maximum";
    public static final String DESCRIPTION = "description";
    public static final String SEQUENCE_LENGTH = "sequenceLength";
    public static final String DATA_FORMAT = "dataFormat";
    public static final String TAG = "tag";
    public static final String X_LABELS = "xLabels";

    private static final Map<String, TPropertyQuery[]> cache = new ConcurrentHashMap<String, TPropertyQuery[]>();

    private DataSourceUtilities() {
    }

    /**
     * Returns the information the server gives of a property, from the cache when it was asked for
     * before.
     * 
     * @return the property queries, or null when the server gives none
     */
    public static TPropertyQuery[] getPropertyQuery(String context, String server, String device, String property) throws ConnectionFailed {
        String key = context + "/" + server + "/" + device + "/" + property;
        TPropertyQuery[] q = cache.get(key);
        if (q == null) {
            q = TQuery.getPropertyInformation(context, server, device, property);
            if (q != null && q.length > 0) {
                cache.put(key, q);
            }
        }
        return q;
    }

    /**
     * @return the description of the property, or null when the server gives none
     */
    public static String getDescription(String context, String server, String device, String property) throws ConnectionFailed {
        TPropertyQuery[] q = getPropertyQuery(context, server, device, property);
        return q == null || q.length == 0 ? null : q[0].prpDescription;
    }

    /**
     * Forgets the cached property information.
     */
    public static void clearCache() {
        cache.clear();
    }

    /**
     * Returns the characteristics of the property the parameters name: "units" (String), "minimum"
     * and "maximum" (Float), "description" and "tag" (String), "sequenceLength" (Integer, the
     * property size unless the parameters give a size) and "dataFormat" (TFormat). For an array whose
     * elements are the server's devices (as many devices as elements), "xLabels" (String[]) holds
     * the device names.
     * 
     * @throws ConnectionFailed when the server gives no information of the property
     */
    public static Map<String, Object> getCharacteristics(ConnectionParameters parameters) throws ConnectionFailed {
        TPropertyQuery[] q = getPropertyQuery(parameters.getDeviceContext(), parameters.getDeviceGroup(), parameters.getDeviceName(), parameters.getDeviceProperty());
        if (q == null || q.length == 0) {
            throw new ConnectionFailed("No property information for '" + parameters.getRemoteName() + "'.", null);
        }
        TPropertyQuery p = q[0];
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(UNITS, p.prpUnits);
        map.put(MINIMUM, Float.valueOf(p.prpMinValue));
        map.put(MAXIMUM, Float.valueOf(p.prpMaxValue));
        map.put(DESCRIPTION, p.prpDescription);
        map.put(TAG, p.prpTag);
        map.put(DATA_FORMAT, TFormat.valueOf(p.prpFormat));
        int size = parameters.getPropertySize() > 0 ? parameters.getPropertySize() : p.prpSize;
        map.put(SEQUENCE_LENGTH, Integer.valueOf(size));
        if (size > 1) {
            String[] devices = TQuery.getDeviceNames(parameters.getDeviceContext(), parameters.getDeviceGroup());
            if (devices != null && devices.length == size) {
                map.put(X_LABELS, devices);
            }
        }
        return map;
    }
}
