/*
 * Holds the six parts that address an archived channel and turns them into one name and back. The
 * parsing constructor reads what getRemoteName writes, so a value survives the trip; a sub index
 * of 0 is written without its comma and read back as 0. equals and hashCode use all six fields,
 * including the settable device, property and index, so changing one changes the hash.
 */
package de.pellerio.acop.displayers.chart;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names the archived (history) data of a channel: the context, the history server, the device, the
 * property, the index in the property's array and a sub index. The remote name is
 * "/CONTEXT/SERVER/DEVICE/PROPERTY[INDEX]", with ",SUBINDEX" inside the brackets when the sub index
 * is not 0.
 */
public class HistoryParameters implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String historyContext;
    private String historyServer;
    private String historyDevice;
    private String historyProperty;
    private int historyIndex;
    private int subIndex;

    /**
     * Sub index 0, which getRemoteName leaves out of the name.
     */
    public HistoryParameters(String context, String server, String device, String property, int index) {
        this(context, server, device, property, index, 0);
    }

    public HistoryParameters(String context, String server, String device, String property, int index, int subIndex) {
        this.historyContext = context;
        this.historyServer = server;
        this.historyDevice = device;
        this.historyProperty = property;
        this.historyIndex = index;
        this.subIndex = subIndex;
    }

    /**
     * Parses a remote name as {@link #getRemoteName()} writes it. A leading protocol ("TINE/") is
     * skipped; a missing index is 0.
     * 
     * @param remoteName "/CONTEXT/SERVER/DEVICE/PROPERTY[INDEX]" or "/CONTEXT/SERVER/DEVICE/PROPERTY[INDEX,SUBINDEX]"
     */
    public HistoryParameters(String remoteName) {
        String name = remoteName.trim();
        if (name.startsWith("TINE/")) {
            // substring(4) keeps the slash, so the next step strips it: "TINE/C/S/D/P[3,2]"
            // becomes "C/S/D/P[3,2]", then index 3, sub index 2 and "C/S/D/P".
            name = name.substring(4);
        }
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        // A bracket at position 0 is not taken as an index; a non-numeric or empty index makes
        // parseInt throw NumberFormatException out of the constructor.
        if (name.endsWith("]") && name.lastIndexOf('[') > 0) {
            int b = name.lastIndexOf('[');
            String[] idx = name.substring(b + 1, name.length() - 1).split(",");
            historyIndex = Integer.parseInt(idx[0].trim());
            if (idx.length > 1) {
                subIndex = Integer.parseInt(idx[1].trim());
            }
            name = name.substring(0, b);
        }
        String[] parts = new String[] { "", "", "", "" };
        // Limit 4 keeps further slashes in the property: "C/S/D/P/Q" gives property "P/Q"; with
        // fewer parts the rest stay "", so "C/S" leaves device and property empty.
        String[] s = name.split("/", 4);
        System.arraycopy(s, 0, parts, 0, s.length);
        historyContext = parts[0];
        historyServer = parts[1];
        historyDevice = parts[2];
        historyProperty = parts[3];
    }

    public String getRemoteName() {
        StringBuilder sb = new StringBuilder();
        sb.append('/').append(historyContext).append('/').append(historyServer).append('/').append(historyDevice).append('/').append(historyProperty);
        sb.append('[').append(historyIndex);
        // Example: index 3 with sub index 0 gives "/C/S/D/P[3]", with sub index 2 gives
        // "/C/S/D/P[3,2]".
        if (subIndex != 0) {
            sb.append(',').append(subIndex);
        }
        return sb.append(']').toString();
    }

    public String getHistoryContext() {
        return historyContext;
    }

    public String getHistoryServer() {
        return historyServer;
    }

    public String getHistoryDevice() {
        return historyDevice;
    }

    public void setHistoryDevice(String historyDevice) {
        this.historyDevice = historyDevice;
    }

    public String getHistoryProperty() {
        return historyProperty;
    }

    public void setHistoryProperty(String historyProperty) {
        this.historyProperty = historyProperty;
    }

    public int getHistoryIndex() {
        return historyIndex;
    }

    public void setHistoryIndex(int historyIndex) {
        this.historyIndex = historyIndex;
    }

    public int getSubIndex() {
        return subIndex;
    }

    @Override
    public HistoryParameters clone() {
        try {
            return (HistoryParameters) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached, since the class implements Cloneable.
            throw new InternalError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HistoryParameters)) {
            return false;
        }
        HistoryParameters o = (HistoryParameters) obj;
        return Objects.equals(historyContext, o.historyContext) && Objects.equals(historyServer, o.historyServer) && Objects.equals(historyDevice, o.historyDevice)
                && Objects.equals(historyProperty, o.historyProperty) && historyIndex == o.historyIndex && subIndex == o.subIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(historyContext, historyServer, historyDevice, historyProperty, historyIndex, subIndex);
    }

    @Override
    public String toString() {
        return getRemoteName();
    }
}
