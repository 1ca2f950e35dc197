/*
 * Base for consumers of double-sequence data that answers the consumer and data-state queries
 * itself and leaves the remaining consumer methods to subclasses. It hands itself out as the
 * consumer and advertises DoubleSeqConsumer as its one supported type and no characteristics. Any
 * characteristics it is given are ignored. Data-state changes go through a PropertyChangeSupport
 * that is created only when the first listener is added.
 */
package de.pellerio.tine.apps.common.channel;

import com.cosylab.gui.displayers.DataConsumer;
import com.cosylab.gui.displayers.DataState;
import com.cosylab.gui.displayers.DataStateProvider;
import com.cosylab.gui.displayers.DoubleSeqConsumer;

import de.pellerio.acop.transport.adapters.TineDoubleSeqConsumer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

public abstract class DoubleConsumerAdapter implements TineDoubleSeqConsumer, DataStateProvider {

    private PropertyChangeSupport propertyChangeSupport;
    private DataState dataState = new DataState("Normal");

    /**
     * Returns this when the requested type is this object's class or one of its supertypes,
     * otherwise null; the unchecked cast is backed by the isAssignableFrom test.
     */
    public <D extends DataConsumer> D getDataConsumer(Class<D> type) {
        if (type.isAssignableFrom(getClass())) {
            return (D) this;
        }
        return null;
    }

    public DataConsumer getDefaultDataConsumer() {
        return this;
    }

    @Override
    public String getName() {
        return null;
    }

    public String[] getSupportedCharacteristics() {
        return new String[0];
    }

    public Class<DataConsumer>[] getSupportedConsumerTypes() {
        return new Class[] { DoubleSeqConsumer.class };
    }

    public void setCharacteristics(Map<String, Object> characteristics) {
    }

    public void updateDataState(DataState state) {
        // Compares only the type field, so a new state of the same type is discarded; the initial
        // state is Normal.
        if (state.type.equals(dataState.type)) {
            return;
        }
        DataState oldValue = dataState;
        this.dataState = state;
        firePropertyChange("dataState", oldValue, dataState);
    }
    
    public DataState getDataState() {
        return dataState;
    }
    
    protected void firePropertyChange(String property, Object oldValue, Object newValue) {
        // No support object exists before the first listener is added, so events fired earlier are
        // dropped.
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
    }
    
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(property, listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.removePropertyChangeListener(listener);
    }
}
