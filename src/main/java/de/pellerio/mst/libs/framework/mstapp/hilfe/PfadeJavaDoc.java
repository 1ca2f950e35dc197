/*
 * Builds JavaDoc addresses: the inherited builder joins the root, accelerator and subsystem, then
 * appends the name from getDateiName.
 */
package de.pellerio.mst.libs.framework.mstapp.hilfe;

import de.pellerio.mst.libs.framework.mstapp.ApplicationInfo;

/**
 * Implementiert die Pfade für JavaDoc im Schema: 
 * [ Wurzel ] + [ Beschleuniger ] + "/" + [ Subsystem ] + "/" + [ App ] + "/index.html"
 */
class PfadeJavaDoc extends AHilfePfadeAL {
	private static final String ROOT = "http://launcher.example/webapps/javadoc/";

	public PfadeJavaDoc(ApplicationInfo applicationInfo) {
		super(applicationInfo);	
	}

	@Override
	public final String getSystemRoot() {
		return ROOT;
	}

	@Override
	String getSubSystemRoot() {
		return this.getSystemRoot();
	}

	@Override
	String getDateiName(String appName) {
		// Example: PETRA, SWFW and app "My App" give ROOT + "PETRA/SWFW/MyApp/index.html".
		return cleanAppname(appName) + "/index.html";
	}

}
