/*
 * Holds one IPv4 front end controller address and converts it to and from a fixed 64-byte record.
 * toByteArray lays the fields out in a set order into the reusable dBuffer and keeps the result in
 * hByteArray. toStruct reads hByteArray back in that same order, so the two methods must always
 * change together. Name and address strings travel as zero-padded 16-byte fields, and the three
 * ints each pass through Swap.Long on the way out and on the way back in.
 */
package de.pellerio.tine.addrUtils;

import de.pellerio.tine.endianUtils.Swap;
import de.pellerio.tine.server.logger.MsgLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Legacy (IPv4) address record of a front end controller (FEC).
 */
public final class FECAddr4
{
	/** Internet loopback address when TINE is configured to use IPv4
	*/
    public static final String LOOPBACKADDR = "127.0.0.1";

    protected String  fecName     = new String( new StringBuffer( 16 ));
    /**
     * The ipx fields have no other use in this class; they are carried byte for byte only to keep
     * their slots in the record.
     */
    protected byte [] ipxNetwork  = new byte [  4 ];
    protected byte [] ipxNode     = new byte [  6 ];
    protected byte [] ipxImmediateAddress      = new byte [ 6 ];
    protected String  ipAddr      = new String( new StringBuffer( 16 ));
    /**
     * Numeric address bytes; SrvAddr writes a resolved address in here when hasAdr returns false.
     */
    protected byte [] ipHAddr     = new byte [  4 ];
    protected int     portOffset ;
    protected int     inetProtocol;
    protected int     tineProtocol;
    
    /**
     * Record length: 16 name + 4 + 6 + 6 + 16 address string + 4 address bytes + 3 ints of 4 bytes
     * = 64.
     */
    public  static int sizeInBytes = 64;
    
    ByteArrayOutputStream dBuffer = new ByteArrayOutputStream( sizeInBytes );
    byte [] hByteArray;

    /**
     * An all-zero address counts as absent, which lets callers resolve ipAddr instead.
     */
    public boolean hasAdr()
    {
        for (int i = 0; i < 4; i++ )
            if( ipHAddr[i] != 0 )
                return true;
        return false;
    }
    /** The OFFSET of the portnumber will be transmitted here rather than the full portnumber
     *@return the portnumber offset to be added to the base port */
    public int getPortOffset ()
    { 
    	return portOffset ; 
    }

    public byte[] toByteArray(){
	try {
	    // The reset is needed because dBuffer is reused across calls; without it each call would
	    // append another record after the previous one.
	    dBuffer.reset();
	    DataOutputStream  ds = new DataOutputStream( dBuffer );
	    byte[] bstr = new byte [ 0x40 ] ;
	    byte [] tmp = fecName.getBytes();

	    // Copies at most 16 bytes of the name and zero-pads the rest: a 20-byte name loses its
	    // last 4 bytes, and a 5-byte name gets 11 zeros.
	    for( int i = 0; i < 16; i++ )
		bstr[ i ] = i < tmp.length ? tmp[ i ] : 0 ;
	    ds.write( bstr, 0, 16 );
	    ds.write( ipxNetwork, 0, 4 );
	    ds.write( ipxNode, 0, 6 );
	    ds.write( ipxImmediateAddress, 0, 6 );
	    tmp = ipAddr.getBytes();
	    for( int i = 0; i < 16; i++ )
		bstr[ i ] = i < tmp.length ? tmp[ i ] : 0 ;
	    ds.write( bstr, 0, 16 );
	    ds.write( ipHAddr, 0, 4 );

	    ds.writeInt( Swap.Long( portOffset ));
	    ds.writeInt( Swap.Long( inetProtocol ));
	    ds.writeInt( Swap.Long( tineProtocol ));
	    ds.close();
	}
	catch( IOException e )
	    {
		e.printStackTrace();
		MsgLog.log( "FECAddr", "could not prepare byte stream", 66, e, 0);
                // On failure null is returned and hByteArray keeps its earlier contents.
                return null;
	    }
	hByteArray = dBuffer.toByteArray();
	return hByteArray;
    }

    public void toStruct(){
	try {
	    // Parses hByteArray, so it must already hold a record in the layout that toByteArray
	    // writes.
	    ByteArrayInputStream dis = new ByteArrayInputStream( hByteArray );
            DataInputStream ds = new DataInputStream( dis );
	    byte [] bstr = new byte [ 0x40 ];
	    ds.read( bstr, 0, 16 );
            // The name ends at the first zero byte; a full 16-byte name has no terminator, so all
            // 16 bytes are kept.
            int n = 0;
            while( n < 16 && bstr[ n ] != 0 ) n++;
            fecName = new String( bstr, 0, n );
            ds.read( ipxNetwork, 0, 4 );
            ds.read( ipxNode, 0, 6 );
            ds.read( ipxImmediateAddress, 0, 6 );
            ds.read( bstr, 0, 16 );
            n = 0;
            while( n < 16 && bstr[ n ] != 0 ) n++;
            ipAddr = new String( bstr, 0, n );
            ds.read( ipHAddr, 0, 4 );
            // Undoes the Swap.Long applied in toByteArray, in the same field order.
            portOffset     = Swap.Long( ds.readInt());
            inetProtocol   = Swap.Long( ds.readInt());
            tineProtocol   = Swap.Long( ds.readInt());
            ds.close(); dis.close();
	}
        catch( IOException e )
	    {
		e.printStackTrace();
		MsgLog.log( "FECAddr", "could not prepare byte stream", 66, e, 0);
	    }



    }

    public String toString(){
	String msg = new String( "FEC name : " + fecName );
	msg = msg.concat( "\nFEC ip   : " + ipAddr );
	msg = msg.concat( "\nFEC port : " + portOffset );
	msg = msg.concat( "\nFEC tine protocol : " + tineProtocol );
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
		return ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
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
