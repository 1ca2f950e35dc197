/*
 * Lets a Device subclass declare the group number that the Device constructor checks against.
 */
package de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry;

public interface IDeviceGenauEinerGruppe {
	public int getDevGrNoSoll();
}
