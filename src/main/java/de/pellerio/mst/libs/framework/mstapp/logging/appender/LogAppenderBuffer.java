/*
 * Keeps the most recent log messages in memory, up to a capacity, and passes each logged message
 * or list on to registered client sinks. Storing goes through a private appender whose filter
 * starts in ALWAYS_PASS; doFilter later replaces its settings and replays the stored messages
 * through it. Public entry points that change state are synchronized on the buffer, so storing,
 * trimming and forwarding happen as one step per call.
 */
package de.pellerio.mst.libs.framework.mstapp.logging.appender;

import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.logging.filter.FilterModus;
import de.pellerio.mst.libs.framework.mstapp.logging.filter.HauptLogFilter;
import de.pellerio.mst.libs.framework.mstapp.util.xml.IXmlBeschreibung;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LogAppenderBuffer implements ILogAppenderKern, IXmlBeschreibung {
  public static final String NAME = "LogAppenderBuffer";

  public static final int DEFAULT_CAPACITY = 100;

  /**
   * Storage side of the buffer; its filter decides which messages are kept, while clients get
   * every message that reaches the buffer.
   */
  private class LogAppender extends ALogAppender {

    public LogAppender() {
      // No formatter is needed, because messages are stored as objects, not formatted as text.
      super(null);
      turnFilterOff();
    }

    @Override
    public void doWrite(LogMsg msg) {
      setLastMessage(msg);
      getMsgList().add(msg);

      // Trimming right after the add keeps the list at capacity or less; with capacity 100, the
      // 101st message removes the oldest one.
      adjustListSize();
    }


    @Override
    public void flush() {
    }

    @Override
    public Element getBeschreibungAsElement(Document document) {
      return getBeschreibungAsElement(document, NAME);
    }

    private void turnFilterOff() {
      getFilter().setModus(FilterModus.ALWAYS_PASS);
    }

    /**
     * Copies the given filter's settings into this appender's filter, empties the stored list and
     * feeds the old contents back in. Only messages the new filter passes are stored again, and
     * the new settings stay in force for later messages.
     */
    private void doFilter(HauptLogFilter wegWirfFilter) {
      HauptLogFilter hauptLogFilter = (HauptLogFilter) getFilter();

      hauptLogFilter.set(wegWirfFilter);

      List<LogMsg> msgListOri = getMsgList();
      List<LogMsg> msgListCopy = new ArrayList<LogMsg>(msgListOri);
      msgListOri.clear();
      setLastMessage(null);
      // The replay goes through the outer doLog, so the kept messages are also forwarded to every
      // client a second time; the monitor is already held by the outer doFilter, and Java locks
      // are reentrant.
      LogAppenderBuffer.this.doLog(msgListCopy);
    }

  }

  /**
   * Forwards each call to all registered sinks in the order they were registered.
   */
  private class ClientMgr implements ILogAppenderKern {
    private final Collection<ILogAppenderKern> clients = new ArrayList<ILogAppenderKern>();

    public ClientMgr() {
      ;
    }

    @Override
    public void doLog(LogMsg msg) {
      for (ILogAppenderKern client : clients) {
        try {
          client.doLog(msg);
        } catch (Exception e) {
          // One failing client is logged as a warning and does not stop delivery to the clients
          // after it.
          Logger.SWFW.warn(e);
        }
      }
    }

    @Override
    public void doLog(List<LogMsg> msgList) {
      for (ILogAppenderKern client : clients) {
        try {
          client.doLog(msgList);
        } catch (Exception e) {
          Logger.SWFW.warn(e);
        }
      }
    }

    @Override
    public void flush() {
      for (ILogAppenderKern client : clients) {
        try {
          client.flush();
        } catch (Exception e) {
          Logger.SWFW.warn(e);
        }
      }
    }

    public boolean register(ILogAppenderKern logAppenderKern) {
      // Null and a client already in the list, by equals, are both rejected with false.
      if ((logAppenderKern != null) && (!clients.contains(logAppenderKern))) {
        return clients.add(logAppenderKern);
      }
      return false;
    }

    public boolean deregister(ILogAppenderKern logAppenderKern) {
      return clients.remove(logAppenderKern);
    }

    public boolean isRegistered(ILogAppenderKern appender) {
      return clients.contains(appender);
    }

  }

  private final LogAppender logAppender = new LogAppender();

  private final List<LogMsg> msgList;

  private int capacity;

  private LogMsg lastMessage;

  private ClientMgr clientMgr;

  public LogAppenderBuffer() {
    this(DEFAULT_CAPACITY);
  }

  public LogAppenderBuffer(int capacity) {
    this(capacity, null);
  }

  public LogAppenderBuffer(List<LogMsg> messages) {
    this(DEFAULT_CAPACITY, messages);
  }

  public LogAppenderBuffer(int capacity, List<LogMsg> messages) {
    // The given list is copied, so later changes to it do not affect the buffer. The copy is not
    // cut down to capacity until the next stored message or setCapacity call, and the last message
    // stays null.
    List<LogMsg> nonNullMessages = (messages != null) ? messages : new LinkedList<LogMsg>();
    this.msgList = new LinkedList<LogMsg>(nonNullMessages);
    this.capacity = capacity;
    this.clientMgr = new ClientMgr();
  }

  @Override
  public synchronized void doLog(LogMsg msg) {
    getLogAppender().doLog(msg);
    getClientMgr().doLog(msg);
  }

  @Override
  public synchronized void doLog(List<LogMsg> msgList) {
    getLogAppender().doLog(msgList);
    getClientMgr().doLog(msgList);
  }

  @Override
  public synchronized void flush() {
    getLogAppender().flush();

    getClientMgr().flush();
  }

  @Override
  public Element getBeschreibungAsElement(Document document) {
    return getLogAppender().getBeschreibungAsElement(document);
  }

  @Override
  public String getXMLBeschreibung(int nTabs) {
    return getLogAppender().getXMLBeschreibung(nTabs);
  }

  public final synchronized int getCapacity() {
    return capacity;
  }

  /**
   * Zero is accepted and empties the buffer at once; a negative value throws.
   */
  public final synchronized void setCapacity(int capacity) {
    if (capacity < 0) {
      throw new IllegalArgumentException("Illegal Capacity (muss > 0 sein): " + capacity);
    }
    this.capacity = capacity;
    adjustListSize();
  }

  public final synchronized int getSize() {
    return getMsgList().size();
  }

  public final LogMsg getLastMessage() {
    return lastMessage;
  }



  /**
   * Independent copy of the storage filter, including its bypass filter, that a caller can change
   * and hand to doFilter.
   */
  public final HauptLogFilter getFilterClone() {
    return new HauptLogFilter((HauptLogFilter) getLogAppender().getFilter());
  }


  public final synchronized void doFilter(HauptLogFilter wegWirfFilter) {
    getLogAppender().doFilter(wegWirfFilter);
    // Clients are flushed after the replay, because they have just received the replayed messages.
    getClientMgr().flush();
  }

  public synchronized boolean register(ILogAppenderKern logAppenderKern) {
    return getClientMgr().register(logAppenderKern);
  }

  public synchronized boolean deregister(ILogAppenderKern logAppenderKern) {
    return getClientMgr().deregister(logAppenderKern);
  }

  public boolean isRegistered(ILogAppenderKern appender) {
    return getClientMgr().isRegistered(appender);
  }

  public final synchronized List<LogMsg> getMessages() {
    // Returned as a copy, so the caller can iterate it while other threads keep logging.
    List<LogMsg> copy = new ArrayList<LogMsg>(getMsgList());
    return copy;
  }

  public LogMsg getMessage(int index) {
    return getMsgList().get(index);
  }

  private void adjustListSize() {
    List<LogMsg> msgList = getMsgList();
    // Removes from the front, the oldest entry; with 5 stored and capacity 3, two messages are
    // dropped.
    while ((msgList.size() > 0) && (msgList.size() > getCapacity())) {
      msgList.remove(0);
    }
  }

  private final LogAppender getLogAppender() {
    return logAppender;
  }

  private final List<LogMsg> getMsgList() {
    return msgList;
  }

  private void setLastMessage(LogMsg msg) {
    this.lastMessage = msg;
  }

  private ClientMgr getClientMgr() {
    return clientMgr;
  }
}
