/*
 * Implementations render one LogMsg, a list of them, or a header line as text.
 */
package de.pellerio.mst.libs.framework.mstapp.logging;

import java.util.List;

/**
 * Formatiert LogMsgs als Text.
 */
public interface ILogFormatter {

	public String getHeader(boolean withMultiMessageSeparator);

	public String format(LogMsg logMsg);

	public String format(List<LogMsg> msgList);

}
