/*
 * Defines the numeric error codes of calls and turns each into a fixed text. getErrorString gives
 * "error " plus the number for any code that has no case of its own.
 */
package ttf.doocs.clnt;

/**
 * Error codes of calls and their texts.
 */
public class EqErrors {
	public static final int OK = 0;
	public static final int NO_DATA = 101;
	public static final int ILL_PROPERTY = 102;
	public static final int ILL_LOCATION = 103;
	public static final int ILL_TYPE = 104;
	public static final int WRITE_FAILED = 105;
	public static final int READ_ONLY = 106;
	public static final int ENS_NOT_FOUND = 110;
	public static final int TIMEOUT = 111;
	public static final int RPC_ERROR = 112;
	public static final int ILL_PROTOCOL = 113;
	public static final int CHANNEL_ERROR = 234;
	public static final int CLIENT_ERROR = 1234;

	/**
	 * Every named code has its own case, so a new code needs both a constant and a case here, or
	 * it falls through to the generic text.
	 */
	public static String getErrorString(int code) {
		switch (code) {
		case OK: return "ok";
		case NO_DATA: return "no data";
		case ILL_PROPERTY: return "illegal property";
		case ILL_LOCATION: return "illegal location";
		case ILL_TYPE: return "illegal data type";
		case WRITE_FAILED: return "write failed";
		case READ_ONLY: return "property is read only";
		case ENS_NOT_FOUND: return "ENS: no entry for this address";
		case TIMEOUT: return "RPC call timeout";
		case RPC_ERROR: return "RPC call failed";
		case ILL_PROTOCOL: return "protocol not supported";
		case CHANNEL_ERROR: return "channel error";
		case CLIENT_ERROR: return "client error";
		}
		// Reached only for codes with no case; for example, 999 gives "error 999".
		return "error " + code;
	}
}
