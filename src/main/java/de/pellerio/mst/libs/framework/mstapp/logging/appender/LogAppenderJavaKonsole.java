/*
 * Writes each message that passes the appender's filter to the Java console as text from its
 * formatter. Levels up to and including warn, by enum order, go to System.out, and all others go
 * to System.err. When it is built, it prints a banner with its own XML description, indented one
 * tab.
 */
package de.pellerio.mst.libs.framework.mstapp.logging.appender;

import de.pellerio.mst.libs.framework.mstapp.logging.EinfacherLogFormatter;
import de.pellerio.mst.libs.framework.mstapp.logging.ILogFormatter;
import de.pellerio.mst.libs.framework.mstapp.logging.LogLvl;
import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LogAppenderJavaKonsole extends ALogAppender {
  /**
   * An instance field, but it is set before the constructor body calls getXMLBeschreibung, so the
   * printed description already carries this name.
   */
  public final String NAME = "LogAppenderJavaKonsole";

  private boolean lastWriteToSystemOut = false;

  public LogAppenderJavaKonsole() {
    this(new EinfacherLogFormatter());
  }

  public LogAppenderJavaKonsole(ILogFormatter logFormatter) {
    super(logFormatter);

    System.out.println();
    System.out.println("===============================================================================\n");
    System.out.println(getClass().getName() + " startet mit folgenden Einstellungen:");
    int nTabs = 1;
    System.out.println(getXMLBeschreibung(nTabs));
    System.out.println("===============================================================================");
    System.out.println();
  }

  @Override
  public void flush() {
  }

  @Override
  public synchronized void doWrite(LogMsg msg) {
    String outString = getLogFormatter().format(msg);

    // Messages of level warn or lower by ordinal go to standard out, and anything ordered after
    // warn goes to standard error.
    if (msg.level.ordinal() <= LogLvl.warn.ordinal()) {
      System.out.println(outString);
      lastWriteToSystemOut = true;
    } else {
      // Flushing standard out before switching to standard error keeps buffered output from
      // showing up after the error line on a shared console.
      if (lastWriteToSystemOut == true) {
        System.out.flush();
      }
      System.err.println(outString);
      lastWriteToSystemOut = false;
    }
  }

  @Override
  public Element getBeschreibungAsElement(Document document) {
    return getBeschreibungAsElement(document, NAME);
  }
}
