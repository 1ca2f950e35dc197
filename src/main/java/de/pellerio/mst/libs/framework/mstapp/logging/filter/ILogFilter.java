package de.pellerio.mst.libs.framework.mstapp.logging.filter;

import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;
import de.pellerio.mst.libs.framework.mstapp.util.xml.IXmlBeschreibung;

public interface ILogFilter extends IXmlBeschreibung {

	/**
	 * @return true, wenn die Meldung durchgelassen wird.
	 */
	public boolean pass(LogMsg logMsg);

	/**
	 * @return true, wenn die Meldung ausgefiltert wird.
	 */
	public boolean filter(LogMsg logMsg);

}
