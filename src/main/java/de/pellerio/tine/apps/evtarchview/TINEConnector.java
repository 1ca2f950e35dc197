/*
 * Lists the event archive servers as configurations, built once from the archive server contexts
 * and then cached.
 */
package de.pellerio.tine.apps.evtarchview;

import de.pellerio.tine.apps.common.util.EventArchiveConnector;
import de.pellerio.tine.eventArchive.TEventArchive;

import java.util.ArrayList;

public class TINEConnector extends EventArchiveConnector {
	
	private EAVConfiguration[] configurationList = null;
	
	public TINEConnector(EventArchiveEngine engine) {
		super(engine);
	}
	
	public EAVConfiguration[] getEventArchiveServers() {
		// The result is cached after the first call, and null contexts give an empty array rather
		// than null.
		if(configurationList == null) {
			String[] contexts = TEventArchive.getArchiveServerContexts();
			ArrayList<EAVConfiguration> conf = new ArrayList<EAVConfiguration>();
			if(contexts != null) {
				for(int i=0; i<contexts.length; i++) {
					// Each context is paired with the same fixed "EVENTS" value.
					conf.add(new EAVConfiguration(contexts[i], "EVENTS"));
				}
			}
			configurationList = conf.toArray(new EAVConfiguration[conf.size()]);
		}
		return configurationList;
	}
}
