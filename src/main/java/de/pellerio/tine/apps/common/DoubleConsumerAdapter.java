/*
 * Base for a data consumer that takes sequences of doubles and reports a data state. Subclasses
 * supply the data-receiving methods, because the class is abstract. Listener support is created
 * only when the first listener is added. A state update fires a "dataState" property event only
 * when the incoming state's type differs from the current one.
 */
package de.pellerio.tine.apps.common;

import com.cosylab.gui.displayers.DataConsumer;
import com.cosylab.gui.displayers.DataState;
import com.cosylab.gui.displayers.DataStateProvider;
import com.cosylab.gui.displayers.DoubleSeqConsumer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

public abstract class DoubleConsumerAdapter implements DoubleSeqConsumer, DataStateProvider {
	
	private PropertyChangeSupport propertyChangeSupport;
	/**
	 * Every instance starts in a "Normal" state until updateDataState brings a state of another
	 * type.
	 */
	private DataState dataState = new DataState("Normal");
		
	@Override
	public <D extends DataConsumer> D getDataConsumer(final Class<D> type) {
		// Returns this object when the requested type is a class or interface the runtime class
		// extends or implements, so DoubleSeqConsumer.class always matches; any other type gets
		// null.
		if (type.isAssignableFrom(getClass())) {
			return (D) this;
		}
		return null;
	}

	@Override
	public DataConsumer getDefaultDataConsumer() {// We only support one consumer
		return this;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String[] getSupportedCharacteristics() {
		return new String[0];
	}

	@Override
	public Class<DataConsumer>[] getSupportedConsumerTypes() {
		return new Class[] { DoubleSeqConsumer.class };
	}

	@Override
	public void setCharacteristics(Map characteristics) {
	}

	@Override
	public void updateDataState(DataState state){
		// States are compared by type alone, so a new state object of the same type is dropped and
		// getDataState keeps returning the old object.
		if(state.type == dataState.type){
			return;
		}
		DataState newState = state;
		DataState oldState = dataState;
		// The field is updated before firing, so a listener that calls getDataState already sees
		// the new state.
		dataState = newState;
		firePropertyChange("dataState", oldState, newState);
	}

	@Override
	public DataState getDataState() {
		return this.dataState;
	}
	
	protected void firePropertyChange(String property, Object oldValue, Object newValue){
		// With no listener ever added there is no support object and the event is skipped.
		if(propertyChangeSupport == null){
			return;
		}
		propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
	}
	
	public void addPropertyChangeListener(String property,
			PropertyChangeListener listener) {
		// The first registration of either kind creates the shared support object with this
		// instance as event source.
		if(propertyChangeSupport == null){
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(property, listener);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if(propertyChangeSupport == null){
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		// Removing before any listener was added does nothing.
		if(propertyChangeSupport == null){
			return;
		}
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if(propertyChangeSupport == null){
			return;
		}
		propertyChangeSupport.removePropertyChangeListener(listener);
	}
}
