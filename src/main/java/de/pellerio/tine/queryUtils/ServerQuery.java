package de.pellerio.tine.queryUtils;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * One server entry. Name, context, subsystem, os and xref have protected setters. Address,
 * importance, pinned, port offset and the xref role can be set by anyone.
 */
public class ServerQuery {

    private String name = null;
    private String context = null;
    private String subsystem = null;
    private String os = null;
    private String xref = null;
    private int importance = 0;
    private int pinned = 0;       

    /**
     * Four bytes, so setAddress(int) always yields an IPv4 address.
     */
    private byte[] haddr = new byte[4];
    private InetAddress ia = null;
    private String ip = null;

    private int portoffset = 0;

    private boolean xrefIsFec = false;

    public void setXRefIsFec(boolean xrefIsFec) {
        this.xrefIsFec = xrefIsFec;
    }

    public boolean getXRefIsFec() {
        return xrefIsFec;
    }

    public int getImportance() { return importance; }
    public void setImportance(int importance) { this.importance = importance; }

    public int getPinned() { return pinned; }
    public void setPinned(int pinned) { this.pinned = pinned; }

    /**
	 * Returns the portoffset
	 * 
	 * @return the portoffset
	 */
    public int getPortOffset() {
        return portoffset;
    }

    /**
	 * Sets portoffset
	 * 
	 * @param portoffset the new portoffset
	 */
    public void setPortOffset(int portoffset) {
        this.portoffset = portoffset;
    }

    /**
	 * Sets the IP address.
	 * 
	 * @param ip the ip to set
	 */
    public void setAddress(String ip) {
        this.ip = ip; try { ia = InetAddress.getByName(ip); } catch (java.io.IOException e) { ia = null; }
    }

    /**
	 * Sets the IP address.
	 * 
	 * @param address IP address as int
	 */
    public void setAddress(int address) {
        // The lowest byte comes first: 0x0100007F becomes 127.0.0.1.
        haddr[0] = (byte)(address & 0xff);
        haddr[1] = (byte)((address >> 8) & 0xff);
        haddr[2] = (byte)((address >> 16) & 0xff);
        haddr[3] = (byte)((address >> 24) & 0xff);
        // If the lookup throws, ia keeps its previous value.
        try {
            ia = InetAddress.getByAddress(haddr);
        } catch (Exception ex) {}
    }

    /**
	 * Returns the ip
	 * 
	 * @return the ip
	 */
    public String getIpAddress() {
        // A string given to setAddress(String) wins. Otherwise the text is taken from ia once and
        // cached, so a later setAddress(int) does not change the returned string.
        if(ip==null && ia!=null)
            ip = ia.getHostAddress();
        return ip;
    }

    /**
	 * Returns the address
	 * 
	 * @return the address
	 */
    public InetAddress getAddress() {
        return ia;
    }    

    /**
	 * Returns the context
	 * 
	 * @return the context
	 */
    public String getContext() {
        return context;
    }

    /**
	 * Sets context
	 * 
	 * @param context the new context
	 */
    protected void setContext(String context) {
        this.context = context;
    }

    /**
	 * Returns the name
	 * 
	 * @return the name
	 */
    public String getName() {
        return name;
    }

    /**
	 * Sets name
	 * 
	 * @param name the new name
	 */
    protected void setName(String name) {
        this.name = name;
    }

    /**
	 * Returns the os
	 * 
	 * @return the os
	 */
    public String getOs() {
        return os;
    }

    /**
	 * Sets os
	 * 
	 * @param os the new os
	 */
    protected void setOs(String os) {
        this.os = os;
    }

    /**
	 * Returns the subsystem
	 * 
	 * @return the subsystem
	 */
    public String getSubsystem() {
        return subsystem;
    }

    /**
	 * Sets subsystem
	 * 
	 * @param subsystem the new subsystem
	 */
    protected void setSubsystem(String subsystem) {
        this.subsystem = subsystem;
    }

    /**
	 * Returns the xref
	 * 
	 * @return the xref
	 */
    public String getXref() {
        return xref;
    }

    /**
     * Returns the fec name
     */
    public String getFecName() {
        // xrefIsFec swaps which of name and xref is the FEC and which is the server.
        return xrefIsFec ? xref : name;
    }

    /**
     * Returns the server name
     */
    public String getServerName() {
        // With xrefIsFec false this returns xref, which may be null even when name is set.
        return xrefIsFec ? name : xref;
    }

    /**
	 * Sets xref
	 * 
	 * @param xref the new xref
	 */
    protected void setXref(String xref) {
        this.xref = xref;
    }

    @Override
    public String toString() {
        String result = "";
        // The label follows the role: with xrefIsFec false this line prints xref under "server".
        // All fields null give an empty string.
        if(name!=null) result += "server = "+getServerName()+"\n";
        if(context!=null) result += "context = "+context+"\n";
        if(subsystem!=null) result += "subsystem = "+subsystem+"\n";
        if(os!=null) result += "os = "+os+"\n";
        if(xref!=null) result += "FEC = "+getFecName()+"\n";
        return result;
    }

    /**
     * Same fields as equals; pinned, portoffset, ip and xrefIsFec are left out of both. All fields
     * are mutable, so changing one changes the hash of an object already in a hash set.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((context == null) ? 0 : context.hashCode());
        result = prime * result + Arrays.hashCode(haddr);
        result = prime * result + ((ia == null) ? 0 : ia.hashCode());
        result = prime * result + importance;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((os == null) ? 0 : os.hashCode());
        result = prime * result
            + ((subsystem == null) ? 0 : subsystem.hashCode());
        result = prime * result + ((xref == null) ? 0 : xref.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ServerQuery other = (ServerQuery) obj;
        if (context == null) {
            if (other.context != null)
                return false;
        } else if (!context.equals(other.context))
            return false;
        // Both the raw bytes and the InetAddress must match.
        if (!Arrays.equals(haddr, other.haddr))
            return false;
        if (ia == null) {
            if (other.ia != null)
                return false;
        } else if (!ia.equals(other.ia))
            return false;
        if (importance != other.importance)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (os == null) {
            if (other.os != null)
                return false;
        } else if (!os.equals(other.os))
            return false;
        if (subsystem == null) {
            if (other.subsystem != null)
                return false;
        } else if (!subsystem.equals(other.subsystem))
            return false;
        if (xref == null) {
            if (other.xref != null)
                return false;
        } else if (!xref.equals(other.xref))
            return false;
        return true;
    }
}
