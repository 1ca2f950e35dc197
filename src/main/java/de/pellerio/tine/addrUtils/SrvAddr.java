/*
 * Combines the naming of a server (subsystem, experiment, equipment and context names) with its
 * front end controller address, and serializes both into one record. The record starts with a
 * 104-byte naming part. It is followed either by the 64-byte IPv4 address part or by the 96-byte
 * part also used by FECAddr, chosen by the legacy flag given to toByteArray and toStruct, so both
 * calls must use the same flag. Constructors fill the fields from a FECAddr, a FECAddr4 or plain
 * strings, resolving the host through InetAddress when no numeric address is present.
 */
package de.pellerio.tine.addrUtils;

import de.pellerio.tine.endianUtils.Swap;
import de.pellerio.tine.server.logger.MsgLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Server address record: equipment and context names together with the FEC address.
 */
public final class SrvAddr
{
    public String     fecName;
    public String     subSystem;
    public String     expName;
    public String     eqmName;
    public String     eqmContext;
    /**
     * Written and read as an opaque 16-byte block, in the legacy layout only.
     */
    private byte []    ipx = new byte [ 0x10 ];
    /**
     * Written and read as an 8-byte block, in the modern layout only.
     */
    private byte [] lclAdr = new byte [ 8 ];
    public String     ipAddr;
    public int        portOffset;
    public byte []    netAdr = new byte [ 16 ]; // holds an IPv4 or IPv6 address
    public int        inetProtocol;
    public int        tineProtocol;
    public int		  addrFlags;

    /**
     * Naming part: 16 fec name + 16 subsystem + 32 exp + 8 eqm + 32 context = 104 bytes.
     */
    public static int expSizeInBytes = 0x68;

    /**
     * Whole record sizes: 96 + 104 = 200 for the modern layout, and 64 + 104 = 168 for the legacy
     * layout.
     */
    public static int sizeInBytes    = FECAddr.sizeInBytes + expSizeInBytes;
    public static int legacySizeInBytes    = FECAddr4.sizeInBytes + expSizeInBytes;


    ByteArrayOutputStream dBuffer = new ByteArrayOutputStream( sizeInBytes );

    /**
     * Holds the last record produced by toByteArray and is the input that toStruct parses.
     */
    private byte [] hByteArray;

    SrvAddr(){
    }
    
    /**
     * Copies the FEC fields only; the naming fields stay null, and pushStringToBytes writes them
     * out as zero bytes.
     */
    public SrvAddr( FECAddr fecAddr ) 
    {
        this.fecName = fecAddr.fecName ;
        this.ipAddr  = fecAddr.strAdr ;
        this.portOffset = fecAddr.portOffset ;
        this.inetProtocol = fecAddr.inetProtocol ;
        this.tineProtocol = fecAddr.tineProtocol ;
        this.addrFlags = fecAddr.addrFlags ;
        // When the source carries no numeric address, the host string is resolved and the result
        // is written back into the given FECAddr itself, at most 16 bytes, so the caller's object
        // changes too. If resolution fails, the error is logged and netAdr keeps whatever the
        // source held.
        if (!fecAddr.hasAdr()){
            try {
                byte []  badr  = InetAddress.getByName( this.ipAddr.trim() ).getAddress();
                int len = badr.length;
                if( len > 16 )
                	len = 16;
                System.arraycopy( badr, 0, fecAddr.netAdr, 0, len);
            }
            catch( UnknownHostException e)
                {
                    e.printStackTrace();
                    MsgLog.log( "SrvAddr", e.getMessage(), 66, e, 0);
                }
        }
        System.arraycopy( fecAddr.netAdr, 0, netAdr, 0, 16);
    }
    
    public SrvAddr( FECAddr4 fecAddr ) 
    {
        this.fecName = fecAddr.fecName ;
        this.ipAddr  = fecAddr.ipAddr ;
        this.portOffset = fecAddr.portOffset ;
        this.inetProtocol = fecAddr.inetProtocol ;
        this.tineProtocol = fecAddr.tineProtocol ;

        // Does the same resolve-and-write-back as the FECAddr constructor, but copies only the
        // first 4 bytes; addrFlags is not taken over and stays 0.
        if (!fecAddr.hasAdr()){
            try {
                byte []  badr  = InetAddress.getByName( this.ipAddr.trim() ).getAddress();
                System.arraycopy( badr, 0, fecAddr.ipHAddr, 0, 4);
            }
            catch( UnknownHostException e)
                {
                    e.printStackTrace();
                    MsgLog.log( "SrvAddr", e.getMessage(), 66, e, 0);
                }
        }
        // Only the first 4 of the 16 netAdr bytes are set here.
        System.arraycopy( fecAddr.ipHAddr, 0, netAdr, 0, 4);
    }
    
    public SrvAddr( String fecName, String fecIP, int fecPort,
                    String eqmName, String expName, String ctxName ){
    	// Delegates with address flags 0, which useModernMulticastRules reports as Legacy.
    	this(fecName,fecIP,fecPort,0,eqmName, expName, ctxName );
    }
    public SrvAddr( String fecName, String fecIP, int fecPort, int flags,
                    String eqmName, String expName, String ctxName ){
        this.fecName    = new String( fecName );
        this.eqmContext = new String( ctxName );
        this.expName    = new String( expName );
        this.eqmName    = new String( eqmName );
        this.ipAddr     = new String( fecIP );
        this.portOffset    = fecPort;
        // The protocol fields get fixed values here rather than values taken from the arguments.
        this.inetProtocol = 8;
        this.tineProtocol = 6;
        this.addrFlags = flags;
        try {
        	int len=4;
        	if( ipAddr.contains(":") )
        		len=16;
            byte []  badr  = InetAddress.getByName( this.ipAddr.trim() ).getAddress();
            System.arraycopy( badr, 0, netAdr, 0, len);
        }
        catch( UnknownHostException e )
        {
        	e.printStackTrace();
            MsgLog.log( "SrvAddr", e.getMessage(), 66, e, 0);
        }
    }

    /** The OFFSET of the portnumber will be transmitted here rather than the full portnumber
     *@return the portnumber offset to be added to the base port */
    public int getPortOffset ()
    { 
    	return this.portOffset ; 
    }

    public int getAddressFlags(){ return addrFlags; }
    public void setAddressFlags( int flags ) { addrFlags = flags; }

    /**
     * Fills b[0..maxlen) with the string's bytes followed by zeros. With s = "ABC" and maxlen 8
     * the result is A B C and five zeros, and null gives all zeros. The length limit counts the
     * characters of s.
     */
    private void pushStringToBytes( String s, byte [] b, int maxlen )
    {
    	int i=0;
    	int len=0;

     	if( s != null )
    	{
        	len = s.length();
        	if( len > maxlen )
        		len = maxlen;
        	System.arraycopy(s.getBytes(), 0, b, 0, len);
    	}
    	for( i=len; i<maxlen; i++)
    		b[i]=0;
    }

    public byte[] toByteArray( boolean legacy ){
	try {

	    // dBuffer is reused across calls, so it is reset first; otherwise records would pile up
	    // one after another.
	    dBuffer.reset();

	    DataOutputStream  ds = new DataOutputStream( dBuffer );

	    byte[] bstr = new byte [ 0x40 ] ;
	    pushStringToBytes(fecName,bstr,16);
	    ds.write( bstr, 0, 16 ); // fec name
	    pushStringToBytes(subSystem,bstr,16);
	    ds.write( bstr, 0, 16 ); // subsystem name
	    pushStringToBytes(expName,bstr,32);
	    ds.write( bstr, 0, 32 ); // exp name
	    pushStringToBytes(eqmName,bstr,8);
	    ds.write( bstr, 0, 8 ); // eqm name
	    pushStringToBytes(eqmContext,bstr,32);
	    ds.write( bstr, 0, 32 ); // eqm context

	    // The FEC name is written a second time, as the first field of the address part.
	    pushStringToBytes(fecName,bstr,16);
	    ds.write( bstr, 0, 16 ); // fec name
	    // Legacy address part: name 16, ipx 16, address string 16, 4 address bytes and 3 ints = 64
	    // bytes. The modern branch writes name 16, netAdr 16, lclAdr 8, address string 40 and 4
	    // ints = 96 bytes.
	    if( legacy )
	    {
	        ds.write( ipx, 0, 16 );
	        pushStringToBytes(ipAddr,bstr,16);
	        ds.write( bstr, 0, 16 );

	        ds.write( netAdr, 0, 4 );
	        ds.writeInt( Swap.Long( portOffset ));
	        ds.writeInt( Swap.Long( inetProtocol ));
	        ds.writeInt( Swap.Long( tineProtocol ));
	    }
	    else
	    {
	        ds.write( netAdr, 0, 16 );
	        ds.write( lclAdr, 0, 8 );
	        pushStringToBytes(ipAddr,bstr,40);
	        ds.write( bstr, 0, 40 );
	        ds.writeInt( Swap.Long( portOffset ));
	        ds.writeInt( Swap.Long( inetProtocol ));
	        ds.writeInt( Swap.Long( tineProtocol ));
	        ds.writeInt( Swap.Long( addrFlags ));
	    }
	    ds.close();
	}
	catch( IOException e )
	    {
		e.printStackTrace();
		MsgLog.log( "SrvAddr", "could not prepare byte stream", 66, e, 0);
                // On failure null is returned and hByteArray is left unchanged.
                return null;
	    }
	hByteArray = dBuffer.toByteArray();
	return hByteArray;
    }

    /**
     * convert byte stream to data structure
     */
    public void toStruct( boolean legacy ){
		// Reads hByteArray in the order toByteArray writes it, so the legacy flag must match the
		// one used to produce those bytes.
		try {
		    ByteArrayInputStream dis = new ByteArrayInputStream( hByteArray );
	        DataInputStream ds = new DataInputStream( dis );
		    byte [] bstr = new byte [ 0x40 ];

		    ds.read( bstr, 0, 16 ); // fec name
		    // trim drops the zero padding, because String.trim removes every leading and trailing
		    // char at or below a space.
		    fecName = new String( bstr , 0 , 16 ).trim(); // max. 16 chars
		    ds.read( bstr, 0, 16 ); // subsystem name
		    subSystem = new String( bstr , 0 , 16 ).trim();
		    ds.read( bstr, 0, 32 ); // exp name
		    expName = new String( bstr , 0 , 32 ).trim(); // max. 32 chars
		    ds.read( bstr, 0, 8 ); // eqm name
		    eqmName = new String( bstr , 0 , 6 ).trim();
		    ds.read( bstr, 0, 32 ); // eqm context
		    eqmContext = new String( bstr , 0 , 32 ).trim();
		    ds.read( bstr, 0, 16 ); // fec name
		    // The second copy, in the address part, overwrites the name read first.
		    fecName = new String( bstr , 0 , 16 ).trim(); // max. 16 chars
		    
	        if( legacy ){
	        	ds.read( ipx , 0, 16 );
	        	ds.read( bstr, 0, 16 ); 
	        	ipAddr = new String( bstr , 0 , 16 ).trim(); // max. 16 chars
	
	        	ds.read( netAdr, 0, 4 ); 
	        	// Each int is passed through Swap.Long again to undo the step applied when
	        	// writing.
	        	portOffset    = Swap.Long( ds.readInt()) ;
	
	        	inetProtocol  = Swap.Long( ds.readInt());
	        	tineProtocol  = Swap.Long( ds.readInt());
	        }
	        else {
	            ds.read( netAdr, 0, 16 ); // network address
	            ds.read( lclAdr, 0, 8 ); // local address
	            ds.read( bstr, 0, 40 );  // ip address string
	            ipAddr = new String( bstr , 0 , 40 ).trim(); // max. 40 chars
	
	            portOffset    = Swap.Long( ds.readInt()) ;
	
	            inetProtocol  = Swap.Long( ds.readInt());
	            tineProtocol  = Swap.Long( ds.readInt());
	            addrFlags     = Swap.Long( ds.readInt());
	        }
	        ds.close();
	        dis.close();
		}
	    catch( IOException e )
	    {
			e.printStackTrace();
			MsgLog.log( "SrvAddr", "could not prepare byte stream", 66, e, 0);
	    }
    }

    /**
     * Bit 0 of addrFlags selects the rules: flags 3 gives Modern, flags 2 gives Legacy.
     */
    public boolean useModernMulticastRules(){ return (addrFlags&1)==1; }
    public String getMulticastRulesAsString() { return useModernMulticastRules()?"Modern":"Legacy"; }

    public String toString() {
        String msg = new String( "Exp name : " + expName );
        msg = msg.concat( "\nEqm name : " + eqmName );
        msg = msg.concat( "\nContext  : " + eqmContext );
        msg = msg.concat( "\nFEC name : " + fecName );
        msg = msg.concat( "\nFEC ip   : " + ipAddr );
        msg = msg.concat( "\nFEC portOffset : " + portOffset );
        msg = msg.concat( "\ntine protocol : " + tineProtocol );
        msg = msg.concat( "\nFEC multicast rules : " + getMulticastRulesAsString() );
        return msg;
    }
}
