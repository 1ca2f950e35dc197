/*
 * Editable copy of one McaCfg entry with five text fields and a changed flag. The McaCfg
 * constructor copies the fields and clears the flag at the end; every setter sets it again.
 * toSource returns the stored McaCfg while nothing changed and otherwise builds a new one from the
 * fields. equals and hashCode compare the five fields only, which is what the service's remove and
 * selection checks rely on.
 */
package de.pellerio.tine.apps.oheditor;

import de.pellerio.tine.histUtils.McaCfg;

import java.util.Objects;

public class OperationHistoryConfiguration {

    private String context = "";
    private String server = "";
    private String device = "";
    private String property = "";
    private String description = "";
    /**
     * True for objects built with the no-argument constructor, so a new entry counts as modified
     * from the start.
     */
    private boolean changed = true;
    private McaCfg source;

    public OperationHistoryConfiguration() {
        this.changed = true;
    }

    public OperationHistoryConfiguration(McaCfg source) {
        this.setContext(source.getContext());
        this.setServer(source.getServer());
        this.setDevice(source.getDevice());
        this.setProperty(source.getProperty());
        this.setDescription(source.getDescription());
        this.source = source;
        // Must stay last, because the setters above each set changed to true.
        this.changed = false;
    }

    public String getContext() {
        return this.context;
    }

    public void setContext(String context) {
        this.context = context;
        this.changed = true;
    }

    public String getServer() {
        return this.server;
    }

    public void setServer(String server) {
        this.server = server;
        this.changed = true;
    }

    public String getDevice() {
        return this.device;
    }

    public void setDevice(String device) {
        this.device = device;
        this.changed = true;
    }

    public String getProperty() {
        return this.property;
    }

    public void setProperty(String property) {
        this.property = property;
        this.changed = true;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
        this.changed = true;
    }

    /**
     * While changed is true, each call builds a fresh McaCfg; an entry loaded and never edited
     * returns the same instance it was created from.
     */
    public McaCfg toSource() {
        if (this.changed || this.source == null) {
            this.source = new McaCfg();
            this.source.setContext(this.context);
            this.source.setServer(this.server);
            this.source.setDevice(this.device);
            this.source.setProperty(this.property);
            this.source.setDescription(this.description);
        }
        return this.source;
    }

    public boolean isChanged() {
        return this.changed;
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals and leaves out changed and source, so edit status
        // doesn't affect equality.
        return Objects.hash(context, description, device, property, server);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        OperationHistoryConfiguration other = (OperationHistoryConfiguration) obj;
        return Objects.equals(context, other.context) && Objects.equals(description, other.description)
                && Objects.equals(device, other.device) && Objects.equals(property, other.property)
                && Objects.equals(server, other.server);
    }

}
