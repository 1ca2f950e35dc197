/*
 * Full appender contract: the core logging calls plus an XML description and access to the main
 * filter and its bypass filter.
 */
package de.pellerio.mst.libs.framework.mstapp.logging.appender;

import de.pellerio.mst.libs.framework.mstapp.logging.filter.StdLogFilter;
import de.pellerio.mst.libs.framework.mstapp.util.xml.IXmlBeschreibung;

public interface ILogAppender extends ILogAppenderKern, IXmlBeschreibung {

  public StdLogFilter getFilter();

  public StdLogFilter getBypassFilter();

  public boolean isBypassFilterEnabled();

  public void setBypassFilterEnabled(boolean enabled);

}
