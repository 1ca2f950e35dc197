/*
 * Listener called through drop with the event of a completed drop.
 */
package de.pellerio.tine.apps.common.util;

import java.util.EventListener;

public interface DnDListener extends EventListener {

	void drop(DnDEvent e);

}
