/*
 * Pairs a keyword with a data object and an integer status set by callers; the timestamp is read
 * through from that data object.
 */
package Globals;

import de.pellerio.tine.dataUtils.TDataType;

public class TineGlobal {
    private String name;                    // keyword name
    private int status;                     // link status
    private TDataType data;	            // data object

    public TineGlobal(String keyword, TDataType dout)
    {
        // Status starts at a fixed value until setStatus stores a new one.
        status = 45;
        name = new String(keyword);
        data = dout;
    }

    public String getName()
    {
        return name;
    }

    public double getDataTimeStamp()
    {
        // A null data object gives a timestamp of zero instead of throwing.
        return data != null ? data.getDataTimeStamp() : 0.0;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int newStatus)
    {
        status = newStatus;
    }

    public TDataType getDataObject()
    {
        return data;
    }
}
