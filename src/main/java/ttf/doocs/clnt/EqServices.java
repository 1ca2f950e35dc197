package ttf.doocs.clnt;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by all ENS_DB instances of the process: the ENS cache, the ENS host and the user
 * identity used for the RPC authentication.
 */
public class EqServices {
	protected static final List<ENS_DB> services_ = new ArrayList<ENS_DB>();
	protected static final List<ENS_DB> tine_DB_ = new ArrayList<ENS_DB>();
	protected static String ens_host_ = null;
	protected static int fromLdap_ = 0;
	protected static int uid_ = 0;
	protected static int gid_ = 0;
	protected static int[] groups_ = new int[0];
	protected static String localhost_ = null;
}
