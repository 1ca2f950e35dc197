/*
 * Test helper: the programs reach the name service's LDAP directory on port 389 only. jndi.properties
 * (src/test/resources) names this factory for their connections, which it sends to the port where a
 * test started the stand-in's directory, so no test needs port 389.
 */
package standin.doocs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class DirectorySocketFactory extends SocketFactory {
	/** the port of the directory a test started */
	public static int port = 389;

	public static SocketFactory getDefault() {
		return new DirectorySocketFactory();
	}

	private static int to(int p) {
		return p == 389 ? port : p;
	}

	@Override
	public Socket createSocket(String host, int p) throws IOException {
		return new Socket(host, to(p));
	}

	@Override
	public Socket createSocket(InetAddress host, int p) throws IOException {
		return new Socket(host, to(p));
	}

	@Override
	public Socket createSocket(String host, int p, InetAddress local, int localPort) throws IOException {
		return new Socket(host, to(p), local, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int p, InetAddress local, int localPort) throws IOException {
		return new Socket(host, to(p), local, localPort);
	}
}
