/*
 * Builds Web Start addresses: the inherited builder adds accelerator and subsystem to the Released
 * root and appends the space-free name plus ".jnlp".
 */
package de.pellerio.mst.libs.framework.mstapp.hilfe;

import de.pellerio.mst.libs.framework.mstapp.ApplicationInfo;

/**
 * Implementiert die Pfade für Web-Start im Schema: 
 * [ Wurzel ] + "Released/" + [ Beschleuniger ] + "/" + [ Subsystem ] + "/" + [ App ] + ".jnlp"
 */
class PfadeWebStart extends AHilfePfadeAL {
	private static final String ROOT = "http://launcher.example/webapps/";

	private static final String PREFIX = "Released/";

	public PfadeWebStart(ApplicationInfo applicationInfo) {
		super(applicationInfo);	
	}

	@Override
	public final String getSystemRoot() {
		return ROOT;
	}

	@Override
	String getSubSystemRoot() {
		// Only subsystem and file paths get the Released/ prefix; the general menu entry from
		// getSystemRoot keeps the bare root.
		return this.getSystemRoot() + PREFIX;
	}

	@Override
	String getDateiName(String appName) {
		return cleanAppname(appName) + ".jnlp";
	}

}
