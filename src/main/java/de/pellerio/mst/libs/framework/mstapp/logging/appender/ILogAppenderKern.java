/*
 * Core calls any log sink accepts: log one message, log a list and flush pending output.
 */
package de.pellerio.mst.libs.framework.mstapp.logging.appender;

import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;

import java.util.List;

public interface ILogAppenderKern {

  public void doLog(LogMsg msg);

  public void doLog(List<LogMsg> msgList);

  public void flush();

}
