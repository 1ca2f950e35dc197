/*
 * Filters messages by level: in STANDARD mode a message passes when its level's istErnsterAls
 * check against the configured level is true. A null level falls back to debug. Equality and the
 * hash use the mode and the level's ordinal.
 */
package de.pellerio.mst.libs.framework.mstapp.logging.filter;

import de.pellerio.mst.libs.framework.mstapp.logging.LogLvl;
import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LogFilterLogLvl extends ALogFilter {
  private static final String NAME = "LogLevelFilter";

  private static final String ATTRIBUTNAME = "LogLevel";

  private static final LogLvl DEFAULT_LOG_LVL = LogLvl.debug;

  private LogLvl logLvl;

  public LogFilterLogLvl() {
    this(DEFAULT_LOG_LVL);
  }

  public LogFilterLogLvl(LogLvl lvl) {
    setLogLvl(lvl);
  }

  public LogFilterLogLvl(LogFilterLogLvl logLogFilterLogLvl) {
    // Sets the default level first, then copies the source's mode and level.
    this((LogLvl) null);
    set(logLogFilterLogLvl);
  }

  @Override
  protected boolean passOnStandardModus(LogMsg logMsg) {
    // No null check is needed here, because ALogFilter.pass rejects a null message before it calls
    // this method.
    return logMsg.getLevel().istErnsterAls(getLogLvl());
  }

  @Override
  protected String getName() {
    return NAME;
  }

  @Override
  protected void decorateElement(Document document, Element element) {
    element.setAttribute(ATTRIBUTNAME, getLogLvl().toString());
  }


  public LogLvl getLogLvl() {
    return logLvl;
  }

  public void setLogLvl(LogLvl logLvl) {
    if (logLvl == null) {
      logLvl = DEFAULT_LOG_LVL;
    }
    this.logLvl = logLvl;
  }

  public void set(LogFilterLogLvl logFilterLogLvl) {
    super.set(logFilterLogLvl);
    // Copies the level after super.set has copied the mode.
    setLogLvl(logFilterLogLvl.getLogLvl());
  }

  public boolean equals(Object obj) {
    if (obj instanceof LogFilterLogLvl) {
      LogFilterLogLvl filter = (LogFilterLogLvl) obj;

      return super.equals(filter) && (getLogLvl().ordinal() == filter.getLogLvl().ordinal());
    }
    return false;
  }

  public int hashCode() {
    return (getLogLvl().ordinal());
  }
}
