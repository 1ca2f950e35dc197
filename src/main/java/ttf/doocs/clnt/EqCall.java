package ttf.doocs.clnt;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.acplt.oncrpc.OncRpcClient;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcProgramNotRegisteredException;
import org.acplt.oncrpc.OncRpcProtocols;
import org.acplt.oncrpc.OncRpcTimeoutException;
import org.acplt.oncrpc.XdrAble;

import de.pellerio.tine.dataUtils.TDataType;

/**
 * Calls to the servers. An address is looked up in the ENS (program eq_rpc.ENS_PROGRAM on the
 * ENSHOST, through its portmapper), which tells the host and the RPC program number of the server;
 * the answer is cached in ENS_DB. The call itself is an ONC-RPC over TCP to that program with the
 * address and the input data (ens_name_param) and returns the output data (ens_name_results).
 * Errors come back in the output data: error() and get_string().
 */
public class EqCall {
	private static ENS_DB ens;
	private static boolean trace = false;
	private static final Map<String, OncRpcClient> clients = new HashMap<String, OncRpcClient>();
	private static final int TIMEOUT = 2000; // msec

	/**
	 *  Constructor EqCall
	 */
	public EqCall() {
	}

	/**
	 * Sets up the ENS connection and the user identity now instead of at the first call.
	 * @param trace print every call and its outcome
	 */
	public EqCall(boolean trace) {
		EqCall.trace = trace;
		ens();
	}

	private static synchronized ENS_DB ens() {
		if (ens == null) ens = new ENS_DB();
		return ens;
	}

	/**
	 *  Method get
	 *  @return the error code, also in out.error()
	 */
	public int get(EqAdr adr, EqData in, EqData out) {
		return call(eq_rpc.EQ_GET, adr, in, out);
	}

	public EqData get(EqAdr adr, EqData in) {
		EqData out = new EqData();
		call(eq_rpc.EQ_GET, adr, in, out);
		return out;
	}

	public EqData set(EqAdr adr, EqData in) {
		EqData out = new EqData();
		call(eq_rpc.EQ_SET, adr, in, out);
		return out;
	}

	/**
	 * Lists names as an A_USTR: "*&#47;*" the facilities, "F/*" the devices (both from the ENS),
	 * "F/D/*" the locations and "F/D/L/*" the properties (from the server; the string of a
	 * property entry is "NAME description", its int the data type).
	 */
	public EqData names(EqAdr adr) {
		EqData out = new EqData();
		if (adr.facility().equals("*") || adr.device().equals("*")) {
			EqData res = ensCall(eq_rpc.ENS_NAMES, adr, out);
			if (res != null) out.copy_from(res);
		} else {
			call(eq_rpc.EQ_NAMES, adr, new EqData(), out);
		}
		return out;
	}

	private int call(int proc, EqAdr adr, EqData in, EqData out) {
		String proto = adr.protocol();
		if (proto.length() > 0 && !proto.equals("doocs")) {
			out.error(EqErrors.ILL_PROTOCOL, EqErrors.getErrorString(EqErrors.ILL_PROTOCOL) + ": " + proto);
		} else if (!adr.isValidAdr()) {
			out.error(EqErrors.ILL_LOCATION, "illegal address " + adr.show_adr());
		} else {
			ENSinfo info = resolve(adr, out);
			if (info != null) {
				ens_name_param p = new ens_name_param();
				p.eq_name = adr.EqName();
				p.eq_data = in != null && in.get_Block() != null ? in.get_Block() : new EqDataBlock();
				ens_name_results r = new ens_name_results();
				if (rpc(new String(info.hostname).trim(), info.prog_number, eq_rpc.EQ_VERSION, proc, p, r, out)) {
					out.copy_from(new EqData(r.eq_data));
				} else {
					// the server is gone or moved: ask the ENS again next time
					ens().remove(adr, info);
				}
			}
		}
		adr.lastCallError = out.error();
		if (trace) System.out.println("EqCall " + adr.show_adr() + " -> " + out);
		return out.error();
	}

	/**
	 * @return where the server of adr runs, from the cache or the ENS; null with the error in out
	 */
	private ENSinfo resolve(EqAdr adr, EqData out) {
		ENSinfo info = ens().find(adr);
		if (info != null) return info;
		EqData res = ensCall(eq_rpc.ENS_FIND, adr, out);
		if (res == null) return null;
		dUSTR u = res.get_ustr(0);
		if (res.error() != 0 || u == null) {
			out.error(res.error() != 0 ? res.error() : EqErrors.ENS_NOT_FOUND, res.error() != 0 ? res.get_string()
					: EqErrors.getErrorString(EqErrors.ENS_NOT_FOUND));
			return null;
		}
		info = new ENSinfo();
		info.prog_number = u.i1_data;
		info.server_mask = (int) u.f1_data;
		info.hostname = u.str_data;
		ens().append(adr, info);
		return info;
	}

	private EqData ensCall(int proc, EqAdr adr, EqData out) {
		ens_name_param p = new ens_name_param();
		p.eq_name = adr.EqName();
		ens_name_results r = new ens_name_results();
		if (!rpc(ens().get_enshost(false), eq_rpc.ENS_PROGRAM, eq_rpc.ENS_VERSION, proc, p, r, out)) return null;
		return new EqData(r.eq_data);
	}

	/**
	 * One call; connections are kept per host and program. A broken kept connection is dropped and
	 * the call tried once more on a new one.
	 */
	private boolean rpc(String host, int prog, int vers, int proc, XdrAble p, XdrAble r, EqData out) {
		String key = host + "#" + prog;
		for (int attempt = 0; attempt < 2; attempt++) {
			boolean kept;
			OncRpcClient c;
			synchronized (clients) {
				c = clients.get(key);
				kept = c != null;
			}
			try {
				if (c == null) {
					c = OncRpcClient.newOncRpcClient(InetAddress.getByName(host), prog, vers, OncRpcProtocols.ONCRPC_TCP);
					c.setTimeout(TIMEOUT);
					if (ens().get_auth() != null) c.setAuth(ens().get_auth());
					OncRpcClient prev;
					synchronized (clients) {
						prev = clients.putIfAbsent(key, c);
					}
					if (prev != null) {
						drop(key, c);
						c = prev;
					}
				}
				synchronized (c) {
					c.call(proc, p, r);
				}
				return true;
			} catch (OncRpcTimeoutException e) {
				drop(key, c);
				out.error(EqErrors.TIMEOUT, EqErrors.getErrorString(EqErrors.TIMEOUT) + " (" + host + ")");
				return false;
			} catch (OncRpcProgramNotRegisteredException e) {
				drop(key, c);
				out.error(EqErrors.RPC_ERROR, "RPC program " + prog + " not registered on " + host);
				return false;
			} catch (OncRpcException | IOException e) {
				drop(key, c);
				out.error(EqErrors.RPC_ERROR, "RPC to " + host + ": " + e.getMessage());
				if (!kept) return false;
			}
		}
		return false;
	}

	private static void drop(String key, OncRpcClient c) {
		synchronized (clients) {
			if (c != null && clients.get(key) == c) clients.remove(key);
		}
		if (c != null) {
			try {
				c.close();
			} catch (OncRpcException e) {
			}
		}
	}

	/**
	 * Puts the value of a library data object into out: arrays of one entry as the single value,
	 * longer ones as arrays, text as STRING, other objects as A_USTR of their text.
	 * @param first start from an empty out (drops the type and values it held)
	 */
	public static void Tine2Doocs(TDataType d, EqData out, boolean first) {
		if (d == null) return;
		if (first) out.init();
		Object o = d.getDataObject();
		int n = d.dCompletionLength;
		if (o instanceof int[]) {
			int[] v = (int[]) o;
			n = Math.min(n, v.length);
			if (n == 1) out.set(v[0]);
			else {
				out.allocate_array(eq_rpc.DATA_A_INT, n, 0);
				for (int i = 0; i < n; i++) out.set(v[i], i);
			}
		} else if (o instanceof short[]) {
			short[] v = (short[]) o;
			n = Math.min(n, v.length);
			if (n == 1) out.set(v[0]);
			else {
				out.allocate_array(eq_rpc.DATA_A_SHORT, n, 0);
				for (int i = 0; i < n; i++) out.set(v[i], i);
			}
		} else if (o instanceof long[]) {
			long[] v = (long[]) o;
			n = Math.min(n, v.length);
			if (n == 1) out.set(v[0]);
			else {
				out.allocate_array(eq_rpc.DATA_A_LONG, n, 0);
				for (int i = 0; i < n; i++) out.set(v[i], i);
			}
		} else if (o instanceof float[]) {
			float[] v = (float[]) o;
			n = Math.min(n, v.length);
			if (n == 1) out.set(v[0]);
			else {
				out.allocate_array(eq_rpc.DATA_A_FLOAT, n, 0);
				for (int i = 0; i < n; i++) out.set(v[i], i);
			}
		} else if (o instanceof double[]) {
			double[] v = (double[]) o;
			n = Math.min(n, v.length);
			if (n == 1) out.set(v[0]);
			else {
				out.allocate_array(eq_rpc.DATA_A_DOUBLE, n, 0);
				for (int i = 0; i < n; i++) out.set(v[i], i);
			}
		} else if (o instanceof char[]) {
			out.set(new String((char[]) o, 0, Math.min(n, ((char[]) o).length)).trim());
		} else if (o instanceof byte[]) {
			out.set(new String((byte[]) o, 0, Math.min(n, ((byte[]) o).length)).trim());
		} else if (o instanceof Object[]) {
			Object[] v = (Object[]) o;
			n = Math.min(n, v.length);
			out.allocate_array(eq_rpc.DATA_A_USTR, n, 0);
			for (int i = 0; i < n; i++) out.set(0, 0f, 0f, new time_t(0), String.valueOf(v[i]), i);
		} else if (o != null) {
			out.set(String.valueOf(o).trim());
		}
		out.set_time((int) (System.currentTimeMillis() / 1000));
	}
}
