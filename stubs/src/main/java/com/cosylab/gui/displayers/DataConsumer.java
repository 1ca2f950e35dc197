/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.displayers.DataConsumer), written from the callers of this tree.
 */
package com.cosylab.gui.displayers;

import java.util.Map;

/**
 * Receives data and its state from a data source. A consumer may offer other consumer types for the
 * same data (getDataConsumer) and takes the characteristics of the source (units, limits, ...).
 */
public interface DataConsumer {

	/** Returns a consumer of the given type fed by this one, or null if it offers none. */
	<D extends DataConsumer> D getDataConsumer(Class<D> type);

	/** Returns the consumer to use when no type is asked for. */
	DataConsumer getDefaultDataConsumer();

	/** Called when the state of the data changes. */
	void updateDataState(DataState state);

	/** Called with the characteristics of the source. */
	void setCharacteristics(Map<String, Object> characteristics);

	String getName();

	/** Returns the names of the characteristics this consumer reads. */
	String[] getSupportedCharacteristics();

	/** Returns the consumer types that getDataConsumer can give. */
	Class<DataConsumer>[] getSupportedConsumerTypes();
}
