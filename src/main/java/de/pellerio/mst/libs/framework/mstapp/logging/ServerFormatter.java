package de.pellerio.mst.libs.framework.mstapp.logging;

import de.pellerio.mst.libs.framework.mstapp.util.MstDateFormat;
import de.pellerio.mst.libs.framework.mstapp.util.StringPadding;

import java.util.Date;
import java.util.UUID;

/**
 * Compact variant of the single-line format: the separator is empty and level, category,
 * application, PC name and run id render as nothing, so a line is the number through a
 * StringPadding of width 7, the date in the KURZ format, then a space and the message. decorate no
 * longer quotes or pads, so padRaster has no effect here.
 */
public class ServerFormatter extends EinfacherLogFormatter {

    public static final int DEFAULT_NR_LENTH = 7;
    public static final int DEFAULT_TEXT_LENTH = 30;
    private StringPadding nrPadding;
    private StringPadding textPadding;

    public ServerFormatter() {
        setNrPadding(DEFAULT_NR_LENTH);
        // Replaces the ISO date format that the superclass constructor set.
        setFormatDate(MstDateFormat.KURZ.getIFormatAsString());
        setTextPadding(DEFAULT_TEXT_LENTH);
    }

    @Override
    public String getSEPARATOR_InMSG() {
        return "";
    }

    public int getNrPadding() {
        return nrPadding.STRING_SIZE;
    }

    public void setNrPadding(final int nrPadding) {
        this.nrPadding = new StringPadding(nrPadding);
    }

    public int getTextPadding() {
        return textPadding.STRING_SIZE;
    }

    public void setTextPadding(final int textPadding) {
        this.textPadding = new StringPadding(textPadding);
    }

    // Gleiche Laenge wie die formatierten Spalten
    public String getTitel(final String nrSpaltenName, final String datumsSpaltenName, final String textSpaltenName) {
        // The date column width is the length of the current time formatted now; textPadding is
        // applied only to this title, message lines are not padded with it.
        final int dateLength = getFormatDate().format(new Date()).length();
        return
                new StringPadding(nrPadding.STRING_SIZE).format(nrSpaltenName)
                + new StringPadding(dateLength).format(datumsSpaltenName)
                + textPadding.format(decorate(msgFormat(textSpaltenName)));
    }

    // *** actual formatting ***
    @Override
    public String nrFormat(final long nr) {
        return nrPadding.format(Long.toString(nr));
    }

    @Override
    public String levelFormat(final LogLvl level) {
        return "";
    }

    @Override
    public String kategorieFormat(final Logger logKategorie) {
        return "";
    }

    @Override
    public String decorate(final String string) {
        // Adds only a leading space, no quotes and no call to pad, so the message keeps its own
        // length.
        return " " + string;
    }

    @Override
    public String applikationFormat(final String application) {
        return "";
    }

    @Override
    public String pcNameFormat(final String pcName) {
        return "";
    }

    @Override
    public String runIdFormat(final UUID runId) {
        return "";
    }
}
