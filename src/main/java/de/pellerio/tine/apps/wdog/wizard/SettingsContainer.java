/*
 * Holds one complete watchdog configuration, made of general, server and per-process settings,
 * together with where it came from (a file, or a server and context) and a host name and IP. Saved
 * state is gathered from the parts: isSaved asks each part in turn, setSaved marks each part, and
 * setProcesses marks the server part dirty when the process count changes. toString joins each
 * part's generated configuration in general, server, processes order, one block per line, giving
 * the text to store.
 */
package de.pellerio.tine.apps.wdog.wizard;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class SettingsContainer {
    // general settings
    private final GeneralSettings general;

    // server settings
    private final ServerSettings server;

    // process settings
    private final List<ProcessSettings> processes;

    // various temporary references

    private String hostName;

    private String ip;

    //the source of the information
    private File sourceFile;

    private String sourceServer;

    private String sourceContext;

    private String sourceName;

    public SettingsContainer() {
        this(new GeneralSettings(), new ServerSettings(), new ArrayList<>());
    }

    /**
     * Copies the process list, so later changes to the caller's list do not reach this container;
     * the general and server parts are kept by reference.
     */
    public SettingsContainer(GeneralSettings general, ServerSettings server, List<ProcessSettings> processes) {
        this.general = general;
        this.server = server;
        this.processes = new ArrayList<>(processes);
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        // When the system property DEBUG is true, any value, null included, is replaced by
        // 127.0.0.1.
        if (Boolean.parseBoolean(System.getProperty("DEBUG", "false"))) {
            ip = "127.0.0.1";
        }
        this.ip = ip;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
        setIp(null);
    }

    public String getHostName() {
        // Derived lazily from the server name and then cached: "WD_PC01" gives "PC01". The
        // placeholder WD_<COMPUTER_NAME> returns null without caching, and a name without the WD_
        // prefix leaves it null.
        if (hostName == null) {
            String ser = server.getServer();
            if (ser.equals("WD_<COMPUTER_NAME>"))
                return null;
            if (ser.startsWith("WD_"))
                hostName = ser.substring(3);
        }
        return hostName;
    }

    public void setSourceFile(File file) {
        sourceFile = file;
    }

    public Optional<File> getSourceFile() {
        return Optional.ofNullable(sourceFile);
    }

    public Optional<String> getSourceName() {
        return Optional.ofNullable(sourceName);
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public Optional<String> getSourceServer() {
        return Optional.ofNullable(sourceServer);
    }

    public void setSourceServer(String sourceServer) {
        this.sourceServer = sourceServer;
    }

    public void setSourceContext(String sourceContext) {
        this.sourceContext = sourceContext;
    }

    public Optional<String> getSourceContext() {
        return Optional.ofNullable(sourceContext);
    }

    /**
     * @return general settings
     */
    public GeneralSettings getGeneral() {
        return general;
    }

    /**
     * @return server settings
     */
    public ServerSettings getServer() {
        return server;
    }

    /**
     * @return process settings list.
     */
    public List<ProcessSettings> getProcesses() {
        return Collections.unmodifiableList(processes);
    }

    /**
     * Sets new processes list.
     *
     * @param list list of the new processes replacing the old ones.
     */
    public void setProcesses(List<ProcessSettings> list) {
        // Only a change in count marks the server part dirty; replacing the processes with the
        // same number of entries does not.
        if(processes.size() != list.size()) {
            server.setDirty();//invoke update
        }
        // Copying before clear keeps the data when the argument is this container's own list or
        // the view returned by getProcesses, which clear would otherwise empty first.
        List<ProcessSettings> copy = new ArrayList<>(list);
        processes.clear();
        processes.addAll(copy);
    }

    /**
     * @return true if all settings are saved.
     */
    public boolean isSaved() {
        if (!server.isSaved()) {
            return false;
        }
        if (!general.isSaved()) {
            return false;
        }
        for (ProcessSettings ps : processes) {
            if (!ps.isSaved()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mark settings as saved.
     */
    public void setSaved() {
        general.setSaved();
        server.setSaved();
        for (ProcessSettings ps : processes) {
            ps.setSaved();
        }
    }

    /**
     * Get whole configuration as a string, to be saved
     */
    @Override
    public String toString() {
        String g = general.generateConfiguration();
        String s = server.generateConfiguration();
        // The capacity assumes about 2000 characters per process block; the builder grows past
        // that if needed.
        StringBuilder sb = new StringBuilder(g.length() + s.length() + processes.size() * 2000);
        sb.append(g).append('\n');
        sb.append(s).append('\n');
        for (ProcessSettings ps : processes) {
            sb.append(ps.generateConfiguration()).append('\n');
        }
        return sb.toString();
    }
}
