/*
 * Wraps a chan_descr record and exposes its fields through ChannelDescriptor, with a validity flag
 * fixed at construction. The getters read the record's fields live, and equals and hashCode are
 * built from the same six text fields, while compareTo orders by DAQ name only. An instance
 * behaves correctly as a hash key only while those fields stay unchanged.
 */
package de.pellerio.tine.apps.daq.data.impl;

import daq.chan_descr;

import de.pellerio.tine.apps.daq.data.ChannelDescriptor;

import java.util.HashMap;
import java.util.Map;

public class DOOCSChannelDescriptor implements ChannelDescriptor {

    private final chan_descr source;

    /**
     * Not part of equals or hashCode, so two descriptors that differ only in validity are equal.
     */
    private final boolean valid;

    DOOCSChannelDescriptor(chan_descr source, boolean valid) {
        this.source = source;
        this.valid = valid;
    }

    /**
     * Only daq_name is set on the fresh record; the other getters return whatever a new chan_descr
     * holds.
     */
    DOOCSChannelDescriptor(String name, boolean valid) {
        this.source = new chan_descr();
        this.source.daq_name = name;
        this.valid = valid;
    }

    @Override
    public String getDAQName() {
        return source.daq_name;
    }

    @Override
    public String getProperty() {
        return source.prop_name;
    }

    @Override
    public String getDescription() {
        return source.prop_desc;
    }

    @Override
    public String getResponsible() {
        return source.responsible;
    }

    @Override
    public String getSubsystem() {
        return source.subsystem;
    }

    @Override
    public String getUnits() {
        return source.units;
    }

    /**
     * Returns the wrapped record itself; changing its fields changes this object's hashCode and
     * equality, which leaves it in the wrong bucket of any HashMap where it is already a key.
     */
    public chan_descr getSource() {
        return source;
    }

    /**
     * Builds a new map on each call; values may be null since HashMap accepts them, and the DAQ
     * name is offered under displayName.
     */
    @Override
    public Map<String, Object> toCharacteristics() {
        final Map<String, Object> characteristics = new HashMap<String, Object>();
        characteristics.put("description", getDescription());
        characteristics.put("units", getUnits());
        characteristics.put("displayName", getDAQName());
        return characteristics;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return getDAQName();
    }

    /**
     * Null fields count as 0; with all six fields null the result is 31^6 = 887,503,681.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getDAQName() == null) ? 0 : getDAQName().hashCode());
        result = prime * result + ((getDescription() == null) ? 0 : getDescription().hashCode());
        result = prime * result + ((getProperty() == null) ? 0 : getProperty().hashCode());
        result = prime * result + ((getResponsible() == null) ? 0 : getResponsible().hashCode());
        result = prime * result + ((getSubsystem() == null) ? 0 : getSubsystem().hashCode());
        result = prime * result + ((getUnits() == null) ? 0 : getUnits().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a plain
        // DOOCSChannelDescriptor even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        DOOCSChannelDescriptor other = (DOOCSChannelDescriptor) obj;
        if (getDAQName() == null) {
            if (other.getDAQName() != null)
                return false;
        } else if (!getDAQName().equals(other.getDAQName()))
            return false;
        if (getDescription() == null) {
            if (other.getDescription() != null)
                return false;
        } else if (!getDescription().equals(other.getDescription()))
            return false;
        if (getProperty() == null) {
            if (other.getProperty() != null)
                return false;
        } else if (!getProperty().equals(other.getProperty()))
            return false;
        if (getResponsible() == null) {
            if (other.getResponsible() != null)
                return false;
        } else if (!getResponsible().equals(other.getResponsible()))
            return false;
        if (getSubsystem() == null) {
            if (other.getSubsystem() != null)
                return false;
        } else if (!getSubsystem().equals(other.getSubsystem()))
            return false;
        if (getUnits() == null) {
            if (other.getUnits() != null)
                return false;
        } else if (!getUnits().equals(other.getUnits()))
            return false;
        return true;
    }

    /**
     * Orders by DAQ name alone, so two descriptors with the same name but different units compare
     * as 0 yet are not equal; a null name on this side throws NullPointerException.
     */
    @Override
    public int compareTo(ChannelDescriptor o) {
        return getDAQName().compareTo(o.getDAQName());
    }

}
