package de.pellerio.mst.libs.framework.mstapp.mode;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * Beschriftungen, die dem aktuellen Zustand folgen, bis sie wieder abgemeldet werden.
 */
public interface IRegisterForCaption {

	public void registerForCaption(JLabel label);

	public void registerForCaption(AbstractButton menuItemOrButtonOrEtc);

	public void deregisterForCaption(Object object);

}
