package de.pellerio.tine.apps.common.channel;

import com.cosylab.gui.displayers.DataConsumer;
import com.cosylab.gui.displayers.DataState;
import com.cosylab.gui.displayers.DataStateProvider;
import com.cosylab.gui.displayers.DoubleSeqConsumer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

/**
 * Optional aggregation for the consumer. If the consumer is not needing all 
 * the functionality required here, this layer should eliminate the work of 
 * implementing all the default methods.
 *
 */
public abstract class DoubleConsumerAdapter implements DoubleSeqConsumer, DataStateProvider {

	/**
	 * Created lazily by the first addPropertyChangeListener call. Until then, firing and removing
	 * do nothing.
	 */
	private PropertyChangeSupport propertyChangeSupport;
	/**
	 * Every consumer starts in the "Normal" state.
	 */
	private DataState dataState = new DataState("Normal");
	
	@Override
	public <D extends DataConsumer> D getDataConsumer(Class<D> type) {
		// returns this instance when it is of the requested type
		if (type.isAssignableFrom(this.getClass())) return (D)this;
		return null;
	}

	@Override
	public DataConsumer getDefaultDataConsumer() {
		return this;
	}

	@Override
	public String getName() {
		// No name is provided by default.
		return null;
	}

	@Override
	public String[] getSupportedCharacteristics() {
		return new String[0];
	}

	@Override
	public Class<DataConsumer>[] getSupportedConsumerTypes() {
		// Only DoubleSeqConsumer is advertised, matching getDataConsumer.
		return new Class[]{DoubleSeqConsumer.class};
	}

	@Override
	public void setCharacteristics(Map characteristics) {
	}

	/** 
	 * Replaces the data state when its type differs from the current one
	 * and fires a PCL.
	 */
	@Override
	public void updateDataState(DataState state) {
		// Only the types are compared, with ==, so a new state of the same type but with different
		// content is ignored and fires nothing.
		if (state.type == this.dataState.type) return;
		DataState oldValue = this.dataState;
		this.dataState = state;
		firePropertyChange("dataState", oldValue, this.dataState);
	}

	@Override
	public DataState getDataState() {
		return dataState;
	}
	
	/**
	 * Delegates to the private field property change support implementation.
	 * @param property the property name
	 * @param oldValue the old value - primitive expected to be in auto-boxed
	 *  form
	 * @param newValue the new value - primitive expected to be in auto-boxed
	 *  form
	 */
	protected void firePropertyChange(String property, Object oldValue,
			Object newValue) {
		if (propertyChangeSupport == null) return;
		propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
	}

	/**
	 * Called by the interface method, delegates to the internal property change
	 * support.
	 */
	public void addPropertyChangeListener(String property,
			PropertyChangeListener listener) {
		if (propertyChangeSupport == null) propertyChangeSupport = new PropertyChangeSupport(this);
		propertyChangeSupport.addPropertyChangeListener(property, listener);
	}

	/**
	 * Called by the interface method, delegates to the internal property change
	 * support.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (propertyChangeSupport == null) propertyChangeSupport = new PropertyChangeSupport(this);
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Called by the interface method, delegates to the internal property change
	 * support.
	 */
	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		if (propertyChangeSupport == null) return;
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Called by the interface method, delegates to the internal property change
	 * support.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (propertyChangeSupport == null) return;
		propertyChangeSupport.removePropertyChangeListener(listener);
	}
}
