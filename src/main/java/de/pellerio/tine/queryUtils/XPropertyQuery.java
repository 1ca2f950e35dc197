/*
 * Holds one property's description in public fields that the caller fills in, and prints it on one
 * line; the string fields start empty rather than null.
 */
package de.pellerio.tine.queryUtils;

/**
 * The description of a property with its history depths
 * (TQuery.getDevicePropertyInformationX / getStockPropertyInformationX).
 */
public class XPropertyQuery {
    public String prpName = "";
    public String prpDescription = "";
    public int prpSize;
    public short prpFormat;
    public int prpHistoryDepthShort;
    public int prpHistoryDepthLong;
    public float prpMinValue;
    public float prpMaxValue;
    public String prpUnits = "";

    public String toString() {
        // For example, Sine of size 1024, format 5, range -1 to 1 and units V gives "Sine: 1024 x
        // 5 [-1.0 .. 1.0 V] (desc)"; the history depths are not printed.
        return prpName + ": " + prpSize + " x " + prpFormat + " [" + prpMinValue + " .. " + prpMaxValue + " " + prpUnits
                + "] (" + prpDescription + ")";
    }
}
