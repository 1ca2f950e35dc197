package de.pellerio.tine.queryUtils;

/**
 * The size and format of a device's property (TQuery.getDevicePropertyInformation).
 */
public class PropertyQueryEx {
    public int prpSize;
    public short prpFormat;
}
