/*
 * Carries a parse failure for a CDI header or entry, together with the line number, the character
 * position in that line and, for one constructor, the affected LineParameter. Every constructor
 * leaves critical true except the header constructor that takes an explicit flag.
 */
package de.pellerio.tine.apps.cdi;

public class CDIParseException extends CDIConsistencyException
{
    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 unless a constructor that takes both a line and a position is used, as CDIParser
     * does when it rethrows.
     */
    private int line = -1;

    /**
     * Stays -1 for the two constructors that take only an entry and a message.
     */
    private int linePosition = -1;

    private LineParameter parameter;
    
    /**
     * Critical exceptions reject parsing entire line. 
     * This flag is usually true of header exceptions.
     */
    private boolean critical = true;

    public CDIParseException(CDIEntry entry, String m) {
        super(entry, m, null);
    }

    public CDIParseException(CDIEntry entry, String m, int pos) {
        super(entry, m, null);
        linePosition = pos;
    }

    public CDIParseException(CDIEntry entry, String m, int pos, Throwable e) {
        super(entry, m, e);
        linePosition = pos;
    }

    public CDIParseException(CDIHeader entry, String m, int pos, Throwable e) {
        super(entry, m, e);
        linePosition = pos;
    }

    public CDIParseException(CDIHeader entry, String m, int pos, Throwable e, boolean critical) {
        super(entry, m, e);
        linePosition = pos;
        this.critical = critical;
    }

    public CDIParseException(CDIEntry entry, String message, int line, int linePosition, Throwable cause) {
        this(entry, message, linePosition, cause);
        this.line = line;
    }

    /**
     * Always marks the exception critical, whatever flag the wrapped exception had.
     */
    public CDIParseException(CDIHeader entry, String message, int line, int linePosition, Throwable cause) {
        this(entry, message, linePosition, cause, true);
        this.line = line;
    }

    public CDIParseException(CDIEntry e, LineParameter p, String m) {
        this(e, m);
        parameter = p;
    }

    public LineParameter getParameter() {
        return parameter;
    }

    public int getLine() {
        return line;
    }

    public int getLinePosition() {
        return linePosition;
    }

    public boolean isCritical() {
        return critical;
    }

}
