package brabeNor;

public class CanData {

	static public final int CO_DATA_TYPE_UNKNOWN = -1;		/* Data type unknown */             
	static public final int CO_NO_DATA = 0;                 /* no data                  */        
	static public final int CO_BOOL1 = 1;                   /* BOOLEAN, bit                  */
	static public final int CO_INT8 = 2;                    /* INTEGER, 8 bit                */
	static public final int CO_INT16 = 3;                   /* INTEGER, 16 bit               */
	static public final int CO_INT32 = 4;                   /* INTEGER, 32 bit               */
	static public final int CO_UINT8 = 5;                   /* UNSIGNED, 8 bit               */
	static public final int CO_UINT16 = 6;                  /* UNSIGNED, 16 bit              */
	static public final int CO_UINT32 = 7;                  /* UNSIGNED, 32 bit              */
	static public final int CO_REAL32 = 8;                  /* REAL, 32 bit                  */
	static public final int CO_VIS_STR = 9;                 /* VISIBLE STRING(1 byte per char)*/
	static public final int CO_OCTET_STR = 10;              /* OCTET STRING                  */
	static public final int CO_UNICODE_STR = 11;            /* UNICODE STRING(not supported) */
	static public final int CO_TIME_OF_DAY = 12;            /* TIME OF DAY(not suppported)   */
	static public final int CO_TIME_DIFF = 13;              /* TIME DIFFERENCE(not supported)*/
	static public final int CO_BIT_STR = 14;                /* BIT STRING                    */
	static public final int CO_DOMAIN = 15;                 /* DOMAIN(not supported)         */
	static public final int CO_INT24 = 16;                  /* INTEGER, 24 bit               */
	static public final int CO_REAL64 = 17;                 /* REAL, 64 bit                  */
	static public final int CO_INT40 = 18;                  /* INTEGER, 40 bit               */
	static public final int CO_INT48 = 19;                  /* INTEGER, 48 bit               */
	static public final int CO_INT56 = 20;                  /* INTEGER, 56 bit               */
	static public final int CO_INT64 = 21;                  /* INTEGER, 64 bit               */
	static public final int CO_UINT24 = 22;                 /* UNSIGNED, 24 bit              */
	static public final int CO_UINT40 = 24;                 /* UNSIGNED, 40 bit              */
	static public final int CO_UINT48 = 25;                 /* UNSIGNED, 48 bit              */
	static public final int CO_UINT56 = 26;                 /* UNSIGNED, 56 bit              */
	static public final int CO_UINT64 = 27;                 /* UNSIGNED, 64 bit              */

	
	/**
	 * Little-endian and unsigned: byte 0 is least significant and no sign is extended. {0x34,
	 * 0x12} gives 0x1234 = 4660, {0xFF} gives 255, and an empty array gives 0. Beyond 8 bytes the
	 * earliest bytes are shifted out of the long.
	 */
	public static long bytesArrayToLong( byte [] ba ) {
	    
	    long returnValue = 0;
	    
	    for (int i = ba.length - 1; i >= 0; i--) {
	      // Maps a negative byte into 0..255, e.g. -1 becomes 255.
	      returnValue = returnValue * 256 + (ba[i] < 0 ? (short)ba[i] + 256 : (int)(short)ba[i]);
	    }
	    
	    return returnValue;
	  }
	
	/**
	 * Inverse of bytesArrayToLong: always 8 bytes, least significant first. 0x1234 gives {0x34,
	 * 0x12, 0, 0, 0, 0, 0, 0}.
	 */
	public static byte [] longToByteArray( long l ) {

	    byte[] b = new byte[8];
	    
	    for (int i=0; i<b.length; i++) {
	       b[i] = (byte)(l & 0xFF);
	       l >>= 8;
	    }
	    
	    return b;
	}
	
	public static String convertCanDataToString(byte [] data, int canDataType) {
	    
	    
	    // Checked before any type so that data[0] below cannot go out of bounds.
	    if( data.length < 1 ) {
	        
	        return("no data");
	    }
	    
	    switch(canDataType) {
			
			case CO_DATA_TYPE_UNKNOWN: return("data type unknown");

			case CO_NO_DATA: return("no data");

			case CO_BOOL1: return( (data[0] == 0) ? "false" : "true");

			// Only the first byte is read, as signed: 0xFF prints -1.
			case CO_INT8: return( Integer.toString(data[0]) );

			case CO_INT16:
			case CO_INT32:
		    case CO_INT24:
		    case CO_INT40:
		    case CO_INT48:
		    case CO_INT56:
		    case CO_INT64:		    
			case CO_UINT8:
			case CO_UINT16:
			case CO_UINT32:
			case CO_UINT24:
			case CO_UINT40:
			case CO_UINT48:
			case CO_UINT56:
			case CO_UINT64:
				// Signed and unsigned types are decoded alike, without sign extension: {0xFE,
				// 0xFF} prints "65534 ( 0xfffe )".
				return( Long.toString(bytesArrayToLong(data)) + " ( 0x" + Long.toHexString( bytesArrayToLong(data) ) + " )" );

			case CO_OCTET_STR: return("data type not supported yet"); //TODO: implementierung! leerzeichen etc!

			case CO_UNICODE_STR: return("data type not supported yet"); //TODO: implementierung! leerzeichen etc!

			case CO_TIME_OF_DAY: return("data type not supported yet"); //TODO: implementieren

			case CO_TIME_DIFF: return("data type not supported yet"); //TODO: implementieren

			case CO_BIT_STR: return("data type not supported yet"); //TODO: implementieren

			case CO_DOMAIN: return("data type not supported yet"); //TODO: implementieren

			case CO_REAL32:
			case CO_REAL64:
				return("double not supported yet.");
	
			case CO_VIS_STR:

				 // string ends at the first zero byte, if any
				 for(int i=0; i< data.length; i++) {
					 
					 if( data[i] == 0 ) {
						 // Bytes are decoded with the platform default charset.
						 return(new String(data, 0, i));
					 }	 
				 }
				 // Without a zero byte the whole array is used.
				 return(new String(data));

			default: 
				return("unknown CAN data type");
	    }
	}
}
