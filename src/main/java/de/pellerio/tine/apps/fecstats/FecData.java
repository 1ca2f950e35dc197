/*
 * Holds one front-end record: server, subsystem, host, address, importance, port offset and an
 * optional FECInfo. Descriptive fields come from the FECInfo, and each getter returns null when no
 * FECInfo was given.
 */
package de.pellerio.tine.apps.fecstats;

import de.pellerio.tine.addrUtils.FECInfo;

public class FecData {
    private final String frontEnd;
    private final String hostComputer;
    private final String address;
    private final FECInfo fecInfo;
    private final String importance;
    private final String server;
    private final String subsystem;
    private final String portOffset;
    private final String bareHostName;

    public FecData(String server, String subsystem, String frontEnd, String hostComputer,
            String address, FECInfo fecInfo, String importance,
            String portOffset) {
        this.server = server;
        this.frontEnd = frontEnd;
        this.hostComputer = hostComputer;
        this.address = address;
        this.fecInfo = fecInfo;
        this.importance = importance;
        this.subsystem = subsystem;
        this.portOffset = portOffset;
        // The bare host name is the host up to its first dot, e.g. "abc.def" becomes "abc". A name
        // without a dot is kept whole, and null stays null.
        String host = hostComputer;
        if (host != null) {
            int index = host.indexOf('.');
            if (index >= 0)
                host = host.substring(0, index);
        }
        this.bareHostName = host;

    }

    public String getBareHostName() {
        return bareHostName;
    }

    public String getPortOffset() {
        return portOffset;
    }

    public String getSubsystem() {
        return subsystem;
    }

    public String getServer() {
        return server;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        if (fecInfo == null)
            return null;
        return fecInfo.getDesc();
    }

    public String getFrontEnd() {
        return frontEnd;
    }

    public String getHostComputer() {
        return hostComputer;
    }

    public String getLocation() {
        if (fecInfo == null)
            return null;
        return fecInfo.getLoc();
    }

    public String getOs() {
        if (fecInfo == null)
            return null;
        return fecInfo.getOs();
    }

    public String getResponsible() {
        if (fecInfo == null)
            return null;
        return fecInfo.getResp();
    }

    public String getHardware() {
        if (fecInfo == null)
            return null;
        return fecInfo.getHdw();
    }

    public String getVer() {
        if (fecInfo == null)
            return null;
        return fecInfo.getVer();
    }

    public String getImportance() {
        return importance;
    }
}
