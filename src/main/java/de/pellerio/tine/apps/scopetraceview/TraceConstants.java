package de.pellerio.tine.apps.scopetraceview;

public interface TraceConstants {

    public static final String INFO = "INFO";
    public static final String AVE = "AVE";
    public static final String REF = "REF";
    public static final String SCH = "SCH";
    public static final String SEQSCH = "SEQ.SCH";
    public static final String SCHHIST = "SCH.HIST";
    public static final String PULSE_SEQ = "PULSE.SEQ";
    public static final String TS_SEQ = "TS.SEQ";
    public static final String SEQ = "SEQ";
    public static final String NSEQ = "NSEQ";
    public static final String XAXIS = "XAXIS";
    public static final String SAVEREF = "SAVEREF";
    public static final String SAMPLETIME = "SAMPLETIME";
    public static final String SAMPLEINDEX = "SAMPLEINDEX";
    public static final String AMPLITUDE = "AMPLITUDE";

    /**
     * Strips a known suffix plus one separator character; unmatched names are returned unchanged.
     * INFO and NSEQ are both 4 characters long, as are AVE, REF, SCH and SEQ among themselves.
     * NSEQ must be tested before SEQ: "TRACE.NSEQ" gives "TRACE" here, but stripping SEQ would
     * leave "TRACE.". Likewise SAVEREF is tested before REF, so "TRACE.SAVEREF" gives "TRACE".
     * "X.SEQ.SCH" gives "X.SEQ". A name with nothing before the separator, such as "INFO", throws.
     */
    public static String getProperty(String property) {
        if (property.endsWith(INFO) || property.endsWith(NSEQ)) {
            return property.substring(0, property.length() - INFO.length() - 1);
        }

        if (property.endsWith(SAVEREF)) {
            return property.substring(0, property.length() - SAVEREF.length() - 1);
        }

        if (property.endsWith(AVE) || property.endsWith(REF) || property.endsWith(SCH) || property.endsWith(SEQ)) {
            return property.substring(0, property.length() - AVE.length() - 1);
        }

        if (property.endsWith(XAXIS)) {
            return property.substring(0, property.length() - XAXIS.length() - 1);
        }

        return property;
    }

    /**
     * These test only the suffix: isSequence is true for "...NSEQ", and isScheduled is true for
     * "...SEQ.SCH".
     */
    public static boolean isAverage(String property) {
        return property.endsWith(AVE);
    }

    public static boolean isReference(String property) {
        return property.endsWith(REF);
    }

    public static boolean isSequence(String property) {
        return property.endsWith(SEQ);
    }


    public static boolean isScheduled(String property) {
        return property.endsWith(SCH);
    }
}
