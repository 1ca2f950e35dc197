package desy.de.doocs.enableTine;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/**
 * What a DOOCS server location tells about itself: host, library-side port offset, group index and
 * FEC name. One entry per location, read from the server at the first request and kept, so that a
 * FEC name filled in later is seen by every caller.
 */
public class DoocsHost {
	private static final Map<String, DoocsHost> entries = new HashMap<String, DoocsHost>();

	public String fecName;   // null when the server has none set
	public String hostIp;
	public int portOffset;   // < 0: unknown
	public int grpIndex;
	public InetAddress addr;

	public static synchronized DoocsHost getDoocsHostEntry(String doocsFacility, String doocsDevice, String doocsLocation) {
		String key = doocsFacility + "/" + doocsDevice + "/" + doocsLocation;
		DoocsHost h = entries.get(key);
		if (h != null) return h;
		h = new DoocsHost();
		h.addr = DoocsEntry.getServerAddress(doocsFacility, doocsDevice, doocsLocation);
		h.hostIp = h.addr != null ? h.addr.getHostAddress() : null;
		h.portOffset = DoocsEntry.getServerPortOffset(doocsFacility, doocsDevice, doocsLocation);
		h.grpIndex = DoocsEntry.getServerGroup(doocsFacility, doocsDevice, doocsLocation);
		EqData fec = new EqCall().get(new EqAdr(key + "/SVR.TINE_FEC"), new EqData());
		if (fec.error() == 0 && !fec.get_string().trim().isEmpty()) h.fecName = fec.get_string().trim();
		entries.put(key, h);
		return h;
	}
}
