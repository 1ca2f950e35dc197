/*
 * Component that exports and imports graph parameters and accepts drop-listener registrations.
 */
package de.pellerio.tine.apps.common.util;

import de.pellerio.acop.displayers.tools.AcopGraphParameters;

public interface DnDReceiver {

	AcopGraphParameters[] exportParameters();

	void importParameters(AcopGraphParameters parameters);

	void addDnDListener(DnDListener listener);

	void removeDnDListener(DnDListener listener);

}
