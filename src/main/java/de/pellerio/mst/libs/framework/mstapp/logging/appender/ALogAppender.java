/*
 * Base for appenders that write messages out: every message, alone or from a list, first passes
 * the appender's own HauptLogFilter and only then reaches the subclass's doWrite. The same filter
 * object backs getFilter and the bypass accessors, so a change made through any of them takes
 * effect on the next doLog. The XML description is an element named by the subclass, with the
 * filter's description as its child.
 */
package de.pellerio.mst.libs.framework.mstapp.logging.appender;

import de.pellerio.mst.libs.framework.mstapp.logging.ILogFormatter;
import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;
import de.pellerio.mst.libs.framework.mstapp.logging.filter.HauptLogFilter;
import de.pellerio.mst.libs.framework.mstapp.logging.filter.StdLogFilter;
import de.pellerio.mst.libs.framework.mstapp.util.xml.AXmlBeschreibung;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ALogAppender extends AXmlBeschreibung implements ILogAppender {

  /**
   * Returned as it is by getFilter, so a caller who changes that object changes what this appender
   * writes.
   */
  private final HauptLogFilter hauptLogFilter;
  private final ILogFormatter logFormatter;

  public ALogAppender(ILogFormatter formatter, HauptLogFilter hauptLogFilter) {
    logFormatter = formatter;
    this.hauptLogFilter = hauptLogFilter;
  }

  public ALogAppender(ILogFormatter formatter) {
    this(formatter, new HauptLogFilter());
  }

  /**
   * Receives each message that passed the main filter; this is where a subclass does its actual
   * output.
   */
  abstract public void doWrite(LogMsg msg);

  public final ILogFormatter getLogFormatter() {
    return logFormatter;
  }

  @Override
  public final void doLog(List<LogMsg> msgList) {
    for (LogMsg msg : msgList) {
      doLog(msg);
    }
  }

  @Override
  public final void doLog(LogMsg msg) {
    if (getHauptLogFilter().pass(msg)) {
      doWrite(msg);
    }
  }


  @Override
  public final StdLogFilter getFilter() {
    return getHauptLogFilter();
  }


  @Override
  public final StdLogFilter getBypassFilter() {
    return getHauptLogFilter().getBypassFilter();
  }

  @Override
  public boolean isBypassFilterEnabled() {
    return getHauptLogFilter().isBypassFilterEnabled();
  }

  @Override
  public void setBypassFilterEnabled(boolean enabled) {
    getHauptLogFilter().setBypassFilterEnabled(enabled);
  }

  /**
   * With a null document a new one is created through createDocument; if that also yields null, no
   * element can be built and null is returned.
   */
  protected Element getBeschreibungAsElement(Document document, String name) {
    if (document == null) {
      document = createDocument();
    }
    if (document == null) {
      return null;
    }

    Element element = document.createElement(name);

    element.appendChild(getHauptLogFilter().getBeschreibungAsElement(document));
    return element;
  }

  private HauptLogFilter getHauptLogFilter() {
    return hauptLogFilter;
  }
}
