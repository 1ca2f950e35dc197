package de.pellerio.tine.addrUtils;

import de.pellerio.tine.endianUtils.Swap;
import de.pellerio.tine.server.logger.MsgLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Address record of a front end controller (FEC).
 */
public final class FECAddr
{

    /** Internet loopback address when TINE is configured to use IPv4
    */
    public static final String LOOPBACKADDR4 = "127.0.0.1";

    /** Internet loopback address when TINE is configured to use IPv6
    */
    public static final String LOOPBACKADDR6 = "0:0:0:0:0:0:0:1";

    /**
     * Values of bit 0 of addrFlags: legacy means the bit is clear and modern means it is set, as
     * useModernMulticastRules tests.
     */
    public static final int ADDRFLAG_MCAST_LEGACY = 0;
    public static final int ADDRFLAG_MCAST_MODERN = 1;

    protected String  fecName     = new String( new StringBuffer( 16 ));
    protected byte [] netAdr      = new byte [ 16 ];
    protected byte [] lclAdr      = new byte [  8 ];
    protected String  strAdr      = new String( new StringBuffer( 16 * 2 + 8 ));
    protected int     portOffset ;
    protected int     inetProtocol;
    protected int     tineProtocol;
    protected int     addrFlags;
    
    /**
     * Wire size of one record is 16 name + 16 address + 8 local + 40 address string + 4 ints of 4
     * bytes = 96. toByteArray must write exactly this much, and SrvAddr adds it to its own size.
     */
    public  static int sizeInBytes = 96;
    
    ByteArrayOutputStream dBuffer = new ByteArrayOutputStream( sizeInBytes );
    byte [] hByteArray;
    
    
    private static boolean isIPv6Site = false;


   /** static query which mode the TINE install is configured to.
    *@return true if TINE is configured for IPv6 mode
    */
   public static boolean isIPv6Site() { return isIPv6Site; }

   /** get loopback address depending on mode the TINE install is configured to.
    *@return the appropriate loopback address
    */
   public static String getLoopBackAddr() { return isIPv6Site?LOOPBACKADDR6:LOOPBACKADDR4; }

   /**
    * Only the name, address string, protocols and the first four bytes of netAdr carry over, which
    * is where an IPv4 address sits.
    */
   public FECAddr4 toFECAddrIPv4(){
	    FECAddr4 fa4 = new FECAddr4();
	    fa4.setFecName(fecName);
	    fa4.setIpAddr(strAdr);
	    fa4.setInetProtocol(inetProtocol);
	    fa4.setTineProtocol(tineProtocol);
	   
	    System.arraycopy( this.netAdr, 0, fa4.ipHAddr, 0, 4);
	   
	    return fa4;
	}

   /** set global mode of TINE install for all further requests in this process
    */
   public static void setIPv6Site( boolean value ) { isIPv6Site = value; }

    /** at each record instance, we can test what TINE IP variant was used by the 
     * client that sent this record.
     *@return true if the instance of record uses IPv6 (default false)
     */
    public boolean isIPv6() { return strAdr.contains( ":" ); }
    
    /** at each record instance, we can test what TINE IP variant was used by the 
     * client that sent this record.
     *@return true if the instance of record uses IPv4 (default true)
     */
    public boolean isIPv4() { return !isIPv6(); }

    /**
     * All sixteen address bytes zero counts as no address. SrvAddr then resolves the address
     * string and fills netAdr.
     */
    public boolean hasAdr()
    {
        for (int i = 0; i < 16; i++ )
            if( netAdr[i] != 0 )
                return true;
        return false;
    }

    /** The OFFSET of the portnumber will be transmitted here rather than the full portnumber
    *@return the portnumber offset to be added to the base port
    */
    public int getPortOffset ()
    { 
    	return portOffset ; 
    	}


    public int getAddressFlags(){ return addrFlags; }
    public void setAddressFlags( int flags ) { addrFlags = flags; }

    /**
     * Field order and widths must match toStruct. Strings are cut or zero padded to fixed widths
     * of 16 and 40 bytes. Returns null if writing fails.
     */
    public byte[] toByteArray(){
	try {
	    dBuffer.reset();
	    DataOutputStream  ds = new DataOutputStream( dBuffer );
	    byte[] bstr = new byte [ 0x40 ] ;
	    byte [] tmp = fecName.getBytes();

	    for( int i = 0; i < 16; i++ )
		bstr[ i ] = i < tmp.length ? tmp[ i ] : 0 ;
	    ds.write( bstr, 0, 16 );
	    ds.write( netAdr, 0, 16 );
	    ds.write( lclAdr, 0, 8 );
	    tmp = strAdr.getBytes();
	    for( int i = 0; i < 40; i++ )
		bstr[ i ] = i < tmp.length ? tmp[ i ] : 0 ;
	    ds.write( bstr, 0, 40 );

	    // Each int passes through Swap.Long here and again in toStruct, so keep both sides in step
	    // or the numbers come back changed.
	    ds.writeInt( Swap.Long( portOffset ));
	    ds.writeInt( Swap.Long( inetProtocol ));
	    ds.writeInt( Swap.Long( tineProtocol ));
	    ds.writeInt( Swap.Long( addrFlags ));
	    ds.close();
	}
	catch( IOException e )
	    {
		e.printStackTrace();
		MsgLog.log( "FECAddr", "could not prepare byte stream", 66, e, 0);
                return null;
	    }
	// Kept in hByteArray so that toStruct can decode the same bytes.
	hByteArray = dBuffer.toByteArray();
	return hByteArray;
    }

    /**
     * Decodes hByteArray, which must hold a full 96-byte record. A shorter one makes readInt
     * throw; that is logged, and the fields read before it stay overwritten.
     */
    public void toStruct(){
	try {
	    ByteArrayInputStream dis = new ByteArrayInputStream( hByteArray );
            DataInputStream ds = new DataInputStream( dis );
	    byte [] bstr = new byte [ 0x40 ];
	    ds.read( bstr, 0, 16 );
            fecName = fieldString( bstr, 16 );
            ds.read( netAdr, 0, 16 );
            ds.read( lclAdr, 0, 8 );
            ds.read( bstr, 0, 40 );
            strAdr = fieldString( bstr, 40 );

            portOffset     = Swap.Long( ds.readInt()) ;
            inetProtocol   = Swap.Long( ds.readInt());
            tineProtocol   = Swap.Long( ds.readInt());
            addrFlags =  Swap.Long( ds.readInt());
            ds.close(); dis.close();
	}
        catch( IOException e )
	    {
		e.printStackTrace();
		MsgLog.log( "FECAddr", "could not prepare byte stream", 66, e, 0);
	    }



    }

    private static String fieldString( byte [] b, int len )
    {
        int n = 0;
        while( n < len && b[ n ] != 0 ) n++;
        return new String( b, 0, n );
    }

    public void setMulticastRules(int rules)
    {
    	// Only ever sets bit 0, and other bits are untouched. A zero argument leaves the bit as it
    	// was, so once set it cannot be cleared here. Example: flags 0x4 with rules 2 gives 0x5.
    	addrFlags |= rules==0 ? 0 : 1;
    }
    public int getMulticastRules()
    {
    	return addrFlags & 1;
    }
    public boolean useModernMulticastRules(){ return (addrFlags&1)==1; }
    public String getMulticastRulesAsString() { return useModernMulticastRules()?"Modern":"Legacy"; }

    public String toString(){
	String msg = new String( "FEC name : " + fecName );
	msg = msg.concat( "\nFEC ip   : " + strAdr );
	msg = msg.concat( "\nFEC port : " + portOffset );
	msg = msg.concat( "\nFEC tine protocol : " + tineProtocol );
	msg = msg.concat( "\nFEC multicast rules : " + getMulticastRulesAsString() );
	return msg;
    }

	public String getFecName() {
		return fecName;
	}

	public void setFecName(String fecName) {
		this.fecName = fecName;
	}

	public int getInetProtocol() {
		return inetProtocol;
	}

	public void setInetProtocol(int inetProtocol) {
		this.inetProtocol = inetProtocol;
	}

	public String getIpAddr() {
		return strAdr;
	}

	public void setIpAddr(String ipAddr) {
		this.strAdr = ipAddr;
	}

	public int getTineProtocol() {
		return tineProtocol;
	}

	public void setTineProtocol(int tineProtocol) {
		this.tineProtocol = tineProtocol;
	}

	public void setPortOffset(int portOffset) {
		this.portOffset = portOffset;
	}
}
