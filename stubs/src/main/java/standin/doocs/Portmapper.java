/*
 * Stands in for the ONC-RPC portmapper (rpcbind) of the host that runs the DOOCS-side stand-in.
 */
package standin.doocs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcPortmapClient;
import org.acplt.oncrpc.OncRpcPortmapServices;
import org.acplt.oncrpc.OncRpcProtocols;
import org.acplt.oncrpc.OncRpcServerIdent;
import org.acplt.oncrpc.XdrBoolean;
import org.acplt.oncrpc.XdrInt;
import org.acplt.oncrpc.XdrVoid;
import org.acplt.oncrpc.server.OncRpcCallInformation;
import org.acplt.oncrpc.server.OncRpcDispatchable;
import org.acplt.oncrpc.server.OncRpcServerTransportRegistrationInfo;
import org.acplt.oncrpc.server.OncRpcTcpServerTransport;

/**
 * Stand-in for the host's ONC-RPC portmapper (rpcbind), so that clients find the programs of the
 * DOOCS-side stand-in the usual way (port 111, TCP). Keeps the table of program, version, protocol
 * and port; procedures NULL, SET, UNSET and GETPORT. When a portmapper already runs on this
 * machine, the stand-in registers its programs there instead.
 */
public class Portmapper implements OncRpcDispatchable {
	private final Map<String, Integer> table = new HashMap<String, Integer>();
	private OncRpcTcpServerTransport transport;

	private static String key(OncRpcServerIdent m) {
		return m.program + "/" + m.version + "/" + m.protocol;
	}

	/**
	 * @return the portmapper running on port 111: this one, or null when another one was there
	 *         already
	 */
	static Portmapper start() throws OncRpcException, IOException {
		Portmapper pm = new Portmapper();
		try {
			pm.transport = new OncRpcTcpServerTransport(pm, InetAddress.getByName("127.0.0.1"), OncRpcPortmapClient.PMAP_PORT,
					new OncRpcServerTransportRegistrationInfo[] {
						new OncRpcServerTransportRegistrationInfo(OncRpcPortmapClient.PMAP_PROGRAM, OncRpcPortmapClient.PMAP_VERSION) },
					8192);
		} catch (IOException e) {
			return null; // port taken: a portmapper runs already
		}
		pm.transport.listen();
		return pm;
	}

	/** registers a TCP program here, or with the portmapper that runs already when pm is null */
	static void register(Portmapper pm, int prog, int vers, int port, boolean set) throws OncRpcException, IOException {
		if (pm != null) {
			synchronized (pm.table) {
				OncRpcServerIdent m = new OncRpcServerIdent(prog, vers, OncRpcProtocols.ONCRPC_TCP, port);
				if (set) pm.table.put(key(m), port);
				else pm.table.remove(key(m));
			}
			return;
		}
		OncRpcPortmapClient c = new OncRpcPortmapClient(InetAddress.getByName("127.0.0.1"), OncRpcProtocols.ONCRPC_TCP);
		try {
			c.unsetPort(prog, vers);
			if (set) c.setPort(prog, vers, OncRpcProtocols.ONCRPC_TCP, port);
		} finally {
			c.close();
		}
	}

	void stop() {
		transport.close();
	}

	public void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure)
			throws OncRpcException, IOException {
		OncRpcServerIdent m = new OncRpcServerIdent();
		switch (procedure) {
		case 0:
			call.retrieveCall(XdrVoid.XDR_VOID);
			call.reply(XdrVoid.XDR_VOID);
			return;
		case OncRpcPortmapServices.PMAP_SET: // refused while another port holds the program
			call.retrieveCall(m);
			synchronized (table) {
				boolean free = !table.containsKey(key(m));
				if (free) table.put(key(m), m.port);
				call.reply(new XdrBoolean(free));
			}
			return;
		case OncRpcPortmapServices.PMAP_UNSET: // all protocols of program and version
			call.retrieveCall(m);
			boolean found = false;
			synchronized (table) {
				for (int proto : new int[] {OncRpcProtocols.ONCRPC_TCP, OncRpcProtocols.ONCRPC_UDP}) {
					m.protocol = proto;
					found |= table.remove(key(m)) != null;
				}
			}
			call.reply(new XdrBoolean(found));
			return;
		case OncRpcPortmapServices.PMAP_GETPORT: // 0 = not registered
			call.retrieveCall(m);
			Integer port;
			synchronized (table) {
				port = table.get(key(m));
			}
			call.reply(new XdrInt(port != null ? port : 0));
			return;
		default:
			call.failProcedureUnavailable();
		}
	}
}
