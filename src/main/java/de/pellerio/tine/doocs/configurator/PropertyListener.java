/*
 * Callback through which a Property with a changed value is passed on.
 */
package de.pellerio.tine.doocs.configurator;

public interface PropertyListener {
	public void valueUpdated(Property p);
}
