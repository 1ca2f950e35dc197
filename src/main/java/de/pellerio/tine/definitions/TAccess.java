/*
 * Maps access rights to bits in a 16-bit mask, and converts between that mask, free-text access
 * strings and display text. Static helpers build a mask from a string (getAccessCode), test a
 * string for the exclusive-read and force-output keywords, and test or strip bits in raw byte and
 * short values. Instances wrap one mutable mask that add() widens and clear() resets. Several
 * constants share a bit, so a set bit cannot tell which of its two names was meant.
 */
package de.pellerio.tine.definitions;

/**
 * Access right bits consistent to the TINE definition
 * 
 */
public final class TAccess {
	/**
	 * The bit mask of this instance; only add() and clear() change it after construction.
	 */
	private short access = 0;

	public static final short CA_NULL = 0x0000;
	public static final short CA_READ = 0x0001;
	public static final short CA_WRITE = 0x0002;
	public static final short CA_REPEAT = 0x0004;
	public static final short CA_SYNC = 0x0008;
	public static final short CA_ALARM = 0x0010;
	public static final short CA_HIST = 0x0020;
	public static final short CA_FIRST = 0x0040;
	/**
	 * CA_LAST and CA_STATIC share 0x0080, so isLast() also reports CA_STATIC.
	 */
	public static final short CA_LAST = (short) 0x0080;
	public static final short CA_STATIC = (short) 0x0080;
	public static final short CA_RETRY = 0x0100;			// same bit as CA_FORCEOUTPUT
	public static final short CA_FORCEOUTPUT = 0x0100;
	public static final short CA_NETWORK = 0x0200;
	public static final short CA_QUERY = 0x0400;			// same bit as CA_SINGLE
	public static final short CA_SINGLE = 0x0400;
	public static final short CA_LOCKED = 0x0800;			// same bit as CA_XREAD
	public static final short CA_XREAD = 0x0800;
	public static final short CA_NORETRY = 0x1000;			// same bit as CA_NOSYNC
	public static final short CA_NOSYNC = 0x1000;
	public static final short CA_CONNECT = 0x2000;
	public static final short CA_MUTABLE = 0x4000;			// same bit as CA_SAVERESTORE
	public static final short CA_SAVERESTORE = 0x4000;

	public TAccess(int code) {
		// Only the low 16 bits are kept, so 0x12345 is stored as 0x2345.
		access = (short) code;
	}

	public TAccess() {
		this(TAccess.CA_NULL);
	}

	public void clear() {
		access = TAccess.CA_NULL;
	}

    /**
     * Builds a mask from a digit code, from keywords, or from both; null gives CA_NULL.
     */
    public static short getAccessCode(String accStr) {
        short acc = TAccess.CA_NULL;
        if (accStr != null) {
            // accept integer values 0 (none), 1 (read only), 2 (write), 3 (read+write)
            try {
                // Text that is not an integer throws here and is ignored, and the keyword scan
                // below still runs.
                int value = Integer.parseInt(accStr);
                if(value==1) {
                    acc |= TAccess.CA_READ;
                }
                if(value==2) {
                    acc |= TAccess.CA_WRITE;
                }
                if(value==3) {
                    // 3 gives CA_READ + CA_WRITE = 0x0003; other numbers add nothing here.
                    acc |= TAccess.CA_READ + TAccess.CA_WRITE;
                }
            } catch (Exception ex) {
            }

            // Matching is by case-insensitive substring, so "XREAD" also sets CA_READ and "NOSYNC"
            // sets CA_SYNC; "read/write" yields 0x0003.
            String accUpperStr = accStr.toUpperCase();
            if (accUpperStr.contains("READ"))
                acc |= TAccess.CA_READ;
            if (accUpperStr.contains("WRITE"))
                acc |= TAccess.CA_WRITE;
            if (accUpperStr.contains("NETWORK"))
                acc |= TAccess.CA_NETWORK;
            if (accUpperStr.contains("SYNC"))
                acc |= TAccess.CA_SYNC;
            if (accUpperStr.contains("CONNECT"))
                acc |= TAccess.CA_CONNECT;
            if (accUpperStr.contains("SAVERESTORE"))
                acc |= TAccess.CA_SAVERESTORE;
            if (accUpperStr.contains("FORCEOUTPUT"))
            	acc |= TAccess.CA_FORCEOUTPUT;
        }
        return acc;
    }
    
    public static boolean hasExclusiveRead(String accessString) {
    	if(accessString!=null) {
    		accessString = accessString.toUpperCase();
    		if(accessString.contains("XREAD"))
    			return true;
    	}
    	return false;
    }
    
    public static boolean isEnforceOutput(String accessString) {
    	if(accessString!=null)
    		if(accessString.toUpperCase().contains("FORCEOUTPUT"))
    			return true;
    	return false;
    }

    /**
     * True only when the string holds "XREAD" and, once the first "XREAD" is cut out, no other
     * "READ" is left.
     */
    public static boolean hasUnlockedExclusiveRead(String accessString) {
        if(accessString == null) {
            return false;
        } else {
            int index;
            accessString = accessString.toUpperCase();
        
            // check for occurrence of xread access right (TAccess.CA_XREAD)
            index = accessString.indexOf("XREAD");
            if(index >= 0) {
                // check for occurrence of read access right (CA_READ)
                String tmpAccessString = accessString.substring(0, index) + accessString.substring(index+5, accessString.length());
                if(tmpAccessString.indexOf("READ") < 0)
                    return true;        
            }
        }
        return false;
    }    
    
    public static short toBase(short access) {
        // Keeps only the read and write bits, so 0x2203 becomes 0x0003.
        return (short) (access & (CA_READ + CA_WRITE));
    }

	public static TAccess valueOf(short access) {
		return new TAccess(access);
	}

	@Override
	public String toString() {
		return (toString(access));
	}

	public static String toString(short access) {
		String prefix = "";
		// CA_NETWORK is tested second and replaces the "sync " prefix; 0x0209 gives "network read
		// only".
		if ((access & CA_SYNC) == CA_SYNC)
			prefix = "sync ";
		if ((access & CA_NETWORK) == CA_NETWORK)
			prefix = "network ";
		switch (access & (CA_READ | CA_WRITE)) {
		case CA_NULL:
			return "none";
		case CA_READ:
			return (prefix + "read only");
		case CA_WRITE:
			return (prefix + "write");
		default:
			// Only reached when both low bits are set, as with 0x0003.
			return (prefix + "read/write");
		}
	}

	public short toShort() {
		return (access);
	}

	public boolean includes(short ca) {
		// True only if every bit of ca is set, so includes(CA_NULL) is always true.
		return ((access & ca) == ca);
	}

	public boolean isRead() {
		return ((access & TAccess.CA_READ) != 0);
	}

	public static boolean isRead(byte access) {
		short a = (short) access;
		if (a < 0)
			a = (short) (a + 256);
		return ((access & TAccess.CA_READ) != 0);
	}

	public boolean isWrite() {
		return ((access & TAccess.CA_WRITE) != 0);
	}

	public static boolean isWrite(byte access) {
		short a = (short) access;
		if (a < 0)
			a = (short) (a + 256);
		return ((access & TAccess.CA_WRITE) != 0);
	}

	public boolean isNetwork() {
		return ((access & TAccess.CA_NETWORK) != 0);
	}

	public static boolean isNetwork(short access) {
		short a = (short) access;
		if (a < 0)
			a = (short) (a + 256);
		return ((access & TAccess.CA_NETWORK) != 0);
	}

	public static boolean isConnected(short access) {
		short a = (short) access;
		if (a < 0)
			a = (short) (a + 256);
		return ((access & TAccess.CA_CONNECT) != 0);
	}
	
	public boolean isFirst() {
		return ((access & TAccess.CA_FIRST) != 0);
	}

	public static boolean isFirst(byte access) {
		short a = (short) access;
		if (a < 0)
			a = (short) (a + 256);
		return ((access & TAccess.CA_FIRST) != 0);
	}

	public boolean isLast() {
		return ((access & TAccess.CA_LAST) != 0);
	}

	//
	// CA_STATIC = CA_LAST:
	//
	public static boolean isLast(byte access) {
		short a = (short) access;
		if (a < 0)
			a = (short) (a + 256);
		return ((access & TAccess.CA_LAST) != 0);
	}

	/**
	 * Clears the given bits and narrows back to a byte: (byte) 0xC1 without CA_FIRST gives 0x81.
	 */
	public static byte removeBits(byte access, short bits) {
		short a = (short) access;
		if (a < 0)
			a = (short) (a + 256);
		a = (short) (a & ~bits);
		return ((byte) a);
	}

	public static boolean isSynchronous(byte access) {
		short a = (short) access;
		if (a < 0)
			a = (short) (a + 256);
		// Needs both CA_FIRST and CA_LAST, that is 0x00C0; either one alone gives false.
		return ((access & (TAccess.CA_FIRST | TAccess.CA_LAST)) == (TAccess.CA_FIRST | TAccess.CA_LAST));
	}

	public boolean isNull() {
		return (access == CA_NULL);
	}

	public boolean canRetry() {
		return ((access & TAccess.CA_RETRY) != 0);
	}

	/**
	 * Overloads rather than overrides Object.equals and compares raw masks; a null argument throws
	 * NullPointerException.
	 */
	public boolean equals(TAccess compare) {
		return (access == compare.access);
	}

	public boolean includes(TAccess compare) {
		return (includes(compare.access));
	}

	public void add(short ca) {
		// OR only adds bits; clear() is the only way to remove them.
		access |= ca;
	}

	public void add(TAccess compare) {
		access |= compare.access;
	}
}
