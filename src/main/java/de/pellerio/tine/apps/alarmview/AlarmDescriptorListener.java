/*
 * Callback interface told through an AlarmDescriptorEvent when an alarm count changes.
 */
package de.pellerio.tine.apps.alarmview;

import java.util.EventListener;

public interface AlarmDescriptorListener extends EventListener {
	public void alarmsCountChanged(AlarmDescriptorEvent e);
}
