package de.pellerio.tine.queryUtils;

/**
 * The description of a property as its server gives it (TQuery.getPropertyInformation).
 */
public class TPropertyQuery {
    public String prpName = "";
    public String prpDescription = "";
    /** Number of output elements. */
    public int prpSize;
    public short prpFormat;
    /** Number of input elements. */
    public int prpSizeIn;
    public short prpFormatIn;
    /** Structure tags of output and input (format 7). */
    public String prpTag = "";
    public String prpTagIn = "";
    public short prpArrayType;
    public int numRows;
    public short rowSize;
    public short prpAccess;
    public String prpUnits = "";
    public float prpMinValue;
    public float prpMaxValue;
    /** Units and range of the x axis. */
    public String rngUnits = "";
    public float rngMinValue;
    public float rngMaxValue;
    public int prpHistoryDepthShort;
    public int prpHistoryDepthLong;
    public short prpGraphType;
    public int prpNumOverloads;
    public String prpRedirection = "";
    public byte[] reserved = new byte[0];

    public String toString() {
        return prpName + ": " + prpSize + " x " + prpFormat + " (" + prpDescription + ")";
    }
}
