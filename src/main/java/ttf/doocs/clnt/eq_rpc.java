package ttf.doocs.clnt;

/**
 * Numbers of the RPC interface: programs, procedures and the data type codes.
 */
public class eq_rpc {
	/** the name service (" ENS") */
	public static final int ENS_PROGRAM = 0x20454E53;
	public static final int ENS_VERSION = 1;
	/** ENS procedures: where a server runs, the identity of a user, the listing of facilities/devices */
	public static final int ENS_FIND = 1;
	public static final int ENS_AUTH = 2;
	public static final int ENS_NAMES = 3;

	/** a server's program number is RPC_BASE + its port offset */
	public static final int RPC_BASE = 610489121;
	public static final int EQ_VERSION = 1;
	/** server procedures */
	public static final int EQ_GET = 1;
	public static final int EQ_SET = 2;
	public static final int EQ_NAMES = 3;

	public static final int DATA_NULL = 0;
	public static final int DATA_INT = 1;
	public static final int DATA_FLOAT = 2;
	public static final int DATA_STRING = 3;
	public static final int DATA_BOOL = 4;
	public static final int DATA_DOUBLE = 6;
	public static final int DATA_TEXT = 7;
	public static final int DATA_XYZS = 12;
	public static final int DATA_IIII = 14;
	public static final int DATA_IFFF = 15;
	public static final int DATA_USTR = 16;
	public static final int DATA_TTII = 18;
	public static final int DATA_SPECTRUM = 19;
	public static final int DATA_XML = 20;
	public static final int DATA_IMAGE = 22;
	public static final int DATA_GSPECTRUM = 24;
	public static final int DATA_SHORT = 25;
	public static final int DATA_LONG = 26;
	public static final int DATA_USHORT = 27;
	public static final int DATA_UINT = 28;
	public static final int DATA_ULONG = 29;
	public static final int DATA_A_FLOAT = 100;
	public static final int DATA_A_USTR = 103;
	public static final int DATA_A_INT = 105;
	public static final int DATA_A_DOUBLE = 110;
	public static final int DATA_A_XYZS = 112;
	public static final int DATA_A_SHORT = 113;
	public static final int DATA_A_LONG = 114;
	public static final int DATA_A_USHORT = 116;
	public static final int DATA_A_UINT = 117;
	public static final int DATA_A_ULONG = 118;
	public static final int DATA_A_TS_SPECTRUM = 1013;
	public static final int DATA_A_TS_GSPECTRUM = 1015;
}
