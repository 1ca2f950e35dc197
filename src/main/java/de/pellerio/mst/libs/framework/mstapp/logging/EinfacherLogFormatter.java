/*
 * Turns LogMsg records into single text lines: number, level, date, category, message,
 * application, run id and PC name, joined by a tab. Each field passes through its own overridable
 * hook method, so subclasses such as ServerFormatter change the layout by overriding hooks instead
 * of format. The message field is escaped by msgFormat, quoted and padded by decorate and pad, and
 * may carry the throwable's stack trace unless ignoreThrowable is set. Several messages are joined
 * by newline, and getHeader yields a matching title line.
 */
package de.pellerio.mst.libs.framework.mstapp.logging;

import de.pellerio.mst.libs.framework.mstapp.util.IFormatAsString;
import de.pellerio.mst.libs.framework.mstapp.util.MstDateFormat;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Einfacher, einzeiliger Formatter fuer LogMsgs. Die Felder werden durch den SEPARATOR_InMSG getrennt.
 *
 */
public class EinfacherLogFormatter implements ILogFormatter {

    /**
     * Maps each substring to its escape text; no replacement contains a tab or a quote, so the
     * HashMap's iteration order does not change the result.
     */
    private static final HashMap<String, String> escapedSubStrings = new HashMap<String, String>(2);
    public static final char PAD_CHARACTER = ' ';
    public static final String SEPARATOR_InMSG = "\t";
    public static final String LINE_SEPARATOR = "\n";
    
    private IFormatAsString<Date> formatDate;
    /**
     * Width unit for the decorated message, which is padded with spaces up to the next multiple of
     * this value; 1 means no padding.
     */
    private int padRaster = 100;
    private boolean ignoreThrowable = false;
    
    static {
        // Zeichen, die in Meldungen ersetzt werden, damit Trenner und Dekoration eindeutig bleiben
        escapedSubStrings.put(SEPARATOR_InMSG, "&tab;");
        escapedSubStrings.put("\"", "&quot;");
    }

    /**
     * With pad raster 1 every length is already a multiple, so no spaces are added, and
     * ignoreThrowable drops stack traces, giving compact lines.
     */
    public static EinfacherLogFormatter createNopadNothrowableFormatter() {
        final EinfacherLogFormatter ret = new EinfacherLogFormatter();
        ret.setIgnoreThrowable(true);
        ret.setPadRaster(1);
        return ret;
    }

    // *** Constructors ***
    public EinfacherLogFormatter() {
        formatDate = MstDateFormat.ISO.getIFormatAsString();
    }

    /**
     * Titles come in the same order as format writes the fields; pass true when the header
     * precedes a format(List) output, so it ends with the newline like each message.
     */
    @Override
    public String getHeader(final boolean withMultiMessageSeparator) {
        return "Nr" + getSEPARATOR_InMSG() + "Level" + getSEPARATOR_InMSG() + "Datum" + getSEPARATOR_InMSG() + "Kategorie" + getSEPARATOR_InMSG() + "Meldung"
                + getSEPARATOR_InMSG() + "Applikation" + getSEPARATOR_InMSG() + "RunId" + getSEPARATOR_InMSG() + "PCName" + (withMultiMessageSeparator?getMultiMessageSeparator() : "");
    }

    /**
     * Field order here must stay aligned with getHeader; the date goes through the configured
     * IFormatAsString, ISO unless replaced.
     */
    @Override
    public String format(final LogMsg logMsg) {
        return nrFormat(logMsg.nr) + getSEPARATOR_InMSG() + levelFormat(logMsg.level) + getSEPARATOR_InMSG() + getFormatDate().format(logMsg.date) + getSEPARATOR_InMSG() + kategorieFormat(logMsg.kategorie) + getSEPARATOR_InMSG() + msgAndThrowableFormat(logMsg.message, logMsg.throwable) + getSEPARATOR_InMSG() + applikationFormat(logMsg.applikation) + getSEPARATOR_InMSG() + runIdFormat(logMsg.runId) + getSEPARATOR_InMSG() + pcNameFormat(logMsg.pcName);
    }

    /**
     * Every message, the last one included, is followed by the multi-message separator; an empty
     * list yields an empty string.
     */
    @Override
    public String format(final List<LogMsg> msgList) {
        final StringBuffer buffer = new StringBuffer();
        for (LogMsg msg : msgList) {
            buffer.append(format(msg)).append(getMultiMessageSeparator());
        }
        return buffer.toString();
    }

    // *** Was fuer dieses Format typisch ueberschrieben werden kann. ***
    // Jede Zeile wird nur fuer ein LogMsg geloggt
    public final IFormatAsString<Date> getFormatDate() {
        return formatDate;
    }

    /**
     * Null is rejected because format calls the date formatter for every message.
     */
    public final void setFormatDate(final IFormatAsString<Date> formatDate) {
        if (formatDate == null) {
            throw new NullPointerException("Das Objekt formatDate darf nicht null sein.");
        }
        this.formatDate = formatDate;
    }

    public String getSEPARATOR_InMSG() {
        return SEPARATOR_InMSG;
    }

    public String getLINE_SEPARATOR() {
        return LINE_SEPARATOR;
    }

    // Da die Formate einzeilig sind, trennt der LINE_SEPARATOR mehrere Messages.
    public String getMultiMessageSeparator() {
        return LINE_SEPARATOR;
    }

    public String nrFormat(final long nr) {
        return Long.toString(nr);
    }

    public String levelFormat(final LogLvl level) {
        return msgFormat(level.toString());
    }

    public String applikationFormat(final String application) {
        return application;
    }

    public String runIdFormat(final UUID runId) {
        return msgFormat(runId.toString());
    }

    public String pcNameFormat(final String pcName) {
        return pcName;
    }

    public String kategorieFormat(final Logger logKategorie) {
        return msgFormat(logKategorie.toString());
    }

    /**
     * Four shapes: no throwable gives the escaped message; an empty message gives the stack trace,
     * or only the throwable's getMessage text when ignoreThrowable is set; with both present,
     * ignoreThrowable keeps only the message, otherwise the message line comes before the trace.
     */
    public String msgAndThrowableFormat(final String msg, final Throwable throwable) {
        if (throwable == null) {
            return decorate(msgFormat(msg));
        } else if (msg == null || msg.length() == 0) {
            if (getIgnoreThrowable()) {
                return decorate(msgFormat(throwable.getMessage()));
            } else {
                return decorate(throwableFormat(throwable));
            }
        } else {
            // Es gibt einen Throwable und eine msg
            if (getIgnoreThrowable()) {
                return decorate(msgFormat(msg));
            } else {
                // Example: message "Timeout" with IOException("Timeout reading") prints only the
                // trace, since its text already contains "Timeout".
                final String toCompareWH = throwableFormat(throwable);
                // Ist die msg schon im Throwable enthalten, wird sie nicht doppelt ausgegeben.
                if (msg == null || toCompareWH.contains(msg)) {
                    return decorate(toCompareWH);
                } else {
                    return decorate(msgFormat(msg) + getLINE_SEPARATOR() + toCompareWH);
                }
            }
        }
    }

    public String throwableFormat(final Throwable throwable) {
        // Builds throwable.toString(), then '[', then one escaped stack frame per line, and
        // finally swaps the last newline for ']'; with no frames the newline after '[' is the one
        // removed, giving for example "java.lang.Exception: x[]".
        StringBuffer tSB = new StringBuffer(msgFormat(throwable.toString())).append("[").append(getLINE_SEPARATOR());
        for (StackTraceElement traceElement : throwable.getStackTrace()) {
            tSB = tSB.append(msgFormat(traceElement.toString())).append(getLINE_SEPARATOR());
        }
        // Das letzte Trennzeichen wird durch die schliessende Klammer ersetzt
        return tSB.deleteCharAt(tSB.length() - 1).append("]").toString();
    }

    // Ersetzt die Zeichen aus escapedSubStrings in der msg.
    public String msgFormat(String msg) {
        // Null becomes an empty string, so a missing message or throwable text still yields a
        // field instead of failing.
        if (msg == null) {
            return new String();
        }
        for (String key : escapedSubStrings.keySet()) {
            final String value = escapedSubStrings.get(key);
            msg = msg.replace(key, value);
        }
        return msg;
    }

    public String decorate(final String string) {
        return pad("\"" + string + "\"");
    }

    public String pad(final String string) {
        // Example with padRaster 100: a 37-character string has remainder 37 and gets 63 spaces to
        // reach 100; a 200-character string has remainder 0 and stays as is.
        final int charsIntoPadRaster = string.length() % getPadRaster();
        if (charsIntoPadRaster <= 0) {
            return string;
        } else {
            return string + paddedString(getPadRaster() - charsIntoPadRaster);
        }

    }

    public String paddedString(final int padLength) {
        final StringBuffer buffer = new StringBuffer(padLength);
        for (int i = 0; i < padLength; i++) {
            buffer.append(PAD_CHARACTER);
        }
        return buffer.toString();
    }

    public final int getPadRaster() {
        return padRaster;
    }

    public final void setPadRaster(final int padRaster) {
        // Zero is refused because pad takes the length modulo this value, which would throw
        // ArithmeticException.
        if (padRaster <= 0) {
            throw new IllegalArgumentException("Das padRaster muss groesser 0 sein.");
        }
        this.padRaster = padRaster;
    }

    public void setIgnoreThrowable(final boolean ignoreThrowable) {
        this.ignoreThrowable = ignoreThrowable;
    }

    public boolean getIgnoreThrowable() {
        return ignoreThrowable;
    }
}
