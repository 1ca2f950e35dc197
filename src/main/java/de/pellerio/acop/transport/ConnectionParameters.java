/*
 * Every constructor ends in the eight-argument one, which turns null strings into empty ones and a
 * null access mode into POLL, so no getter returns null. A remote name given as one string is
 * first cut into five parts by split, and getRemoteName joins them back with '/'. Equality and the
 * hash use that joined name together with mode, rate and size, so an instance built from parts and
 * one built from a string are equal when their joined names match.
 */
package de.pellerio.acop.transport;

import java.io.Serializable;
import java.util.Objects;

/**
 * Describes a connection to a remote property: the protocol, the device context, the device group
 * (server), the device name, the property, the access mode, the access rate in milliseconds and the
 * property size. The remote name joins the first five with '/', e.g. "TINE/CTX/SRV/DEV/PROP".
 * Instances are immutable; the derive methods return changed copies.
 */
public class ConnectionParameters implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /** The property size the server reports for the property. */
    public static final int AUTO_PROPERTY_SIZE = 0;
    /** The size of the data the server actually delivers, which may be smaller than the property size. */
    public static final int ACTUAL_PROPERTY_SIZE = -1;

    /**
     * Used by the constructors that take no protocol or no rate; the rate is in milliseconds.
     */
    public static final String DEFAULT_PROTOCOL = "TINE";
    public static final int DEFAULT_ACCESS_RATE = 1000;

    private final String protocol;
    private final String deviceContext;
    private final String deviceGroup;
    private final String deviceName;
    private final String deviceProperty;
    private final AccessMode accessMode;
    private final int accessRate;
    private final int propertySize;

    /**
     * All name parts are empty, so getRemoteName gives "TINE////".
     */
    public ConnectionParameters() {
        this(DEFAULT_PROTOCOL, "", "", "", "", AccessMode.POLL, DEFAULT_ACCESS_RATE, AUTO_PROPERTY_SIZE);
    }

    public ConnectionParameters(String remoteName) {
        this(remoteName, AccessMode.POLL, DEFAULT_ACCESS_RATE);
    }

    public ConnectionParameters(String remoteName, AccessMode accessMode, int accessRate) {
        this(remoteName, accessMode, accessRate, AUTO_PROPERTY_SIZE);
    }

    /**
     * @param remoteName "PROTOCOL/CONTEXT/SERVER/DEVICE/PROPERTY"; missing parts are empty, the rest
     *            after the fourth '/' is the property.
     */
    public ConnectionParameters(String remoteName, AccessMode accessMode, int accessRate, int propertySize) {
        // No statement may come before this(...), so the name is split in a static helper and its
        // five parts go through a private constructor.
        this(split(remoteName), accessMode, accessRate, propertySize);
    }

    private ConnectionParameters(String[] parts, AccessMode accessMode, int accessRate, int propertySize) {
        this(parts[0], parts[1], parts[2], parts[3], parts[4], accessMode, accessRate, propertySize);
    }

    public ConnectionParameters(String context, String server, String device, String property, AccessMode accessMode, int accessRate) {
        this(DEFAULT_PROTOCOL, context, server, device, property, accessMode, accessRate, AUTO_PROPERTY_SIZE);
    }

    public ConnectionParameters(String protocol, String context, String server, String device, String property, AccessMode accessMode, int accessRate) {
        this(protocol, context, server, device, property, accessMode, accessRate, AUTO_PROPERTY_SIZE);
    }

    /**
     * Access rate and property size are kept as given, with no range check; 0 and -1 carry the
     * meanings of AUTO_PROPERTY_SIZE and ACTUAL_PROPERTY_SIZE.
     */
    public ConnectionParameters(String protocol, String context, String server, String device, String property, AccessMode accessMode, int accessRate, int propertySize) {
        this.protocol = protocol == null ? "" : protocol;
        this.deviceContext = context == null ? "" : context;
        this.deviceGroup = server == null ? "" : server;
        this.deviceName = device == null ? "" : device;
        this.deviceProperty = property == null ? "" : property;
        this.accessMode = accessMode == null ? AccessMode.POLL : accessMode;
        this.accessRate = accessRate;
        this.propertySize = propertySize;
    }

    private static String[] split(String remoteName) {
        String[] parts = new String[] { "", "", "", "", "" };
        if (remoteName == null) {
            return parts;
        }
        // The limit of 5 keeps any further '/' in the property: "TINE/CTX/SRV/DEV/A/B" gives the
        // property "A/B". Fewer parts leave the last entries empty, and a leading '/' as in
        // "/CTX/SRV/DEV/P" gives an empty protocol, not the default.
        String[] s = remoteName.split("/", 5);
        System.arraycopy(s, 0, parts, 0, s.length);
        return parts;
    }

    /**
     * Empty parts keep their separators, so the result always has at least four '/' and splitting
     * it again gives back the same parts when only the property contains '/'.
     */
    public String getRemoteName() {
        return protocol + "/" + deviceContext + "/" + deviceGroup + "/" + deviceName + "/" + deviceProperty;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getDeviceContext() {
        return deviceContext;
    }

    public String getDeviceGroup() {
        return deviceGroup;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceProperty() {
        return deviceProperty;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }

    public int getAccessRate() {
        return accessRate;
    }

    public int getPropertySize() {
        return propertySize;
    }

    /**
     * Each derive method passes the other fields through the public constructor, so a null name
     * part becomes empty as it would in a new instance.
     */
    public ConnectionParameters deriveWithDeviceName(String device) {
        return new ConnectionParameters(protocol, deviceContext, deviceGroup, device, deviceProperty, accessMode, accessRate, propertySize);
    }

    public ConnectionParameters deriveWithDeviceProperty(String property) {
        return new ConnectionParameters(protocol, deviceContext, deviceGroup, deviceName, property, accessMode, accessRate, propertySize);
    }

    public ConnectionParameters deriveWithAccessRate(int rate) {
        return new ConnectionParameters(protocol, deviceContext, deviceGroup, deviceName, deviceProperty, accessMode, rate, propertySize);
    }

    public ConnectionParameters deriveWithPropertySize(int size) {
        return new ConnectionParameters(protocol, deviceContext, deviceGroup, deviceName, deviceProperty, accessMode, accessRate, size);
    }

    @Override
    public ConnectionParameters clone() {
        try {
            return (ConnectionParameters) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable; the copy is shallow, which is
            // enough as all fields are final primitives, Strings or an enum constant.
            throw new InternalError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionParameters)) {
            return false;
        }
        ConnectionParameters o = (ConnectionParameters) obj;
        // For example, new ConnectionParameters("CTX", "SRV", "DEV", "P", POLL, 1000) equals new
        // ConnectionParameters("TINE/CTX/SRV/DEV/P"): both have protocol TINE, size 0 and the same
        // joined name.
        return getRemoteName().equals(o.getRemoteName()) && accessMode == o.accessMode && accessRate == o.accessRate && propertySize == o.propertySize;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal instances hash alike.
        return Objects.hash(getRemoteName(), accessMode, accessRate, propertySize);
    }

    @Override
    public String toString() {
        // Instances that differ only in mode, rate or size give the same text.
        return getRemoteName();
    }
}
