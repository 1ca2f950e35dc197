/*
 * Stands in for an MQTT broker serving the values of the DOOCS-side stand-in.
 */
package standin.doocs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONObject;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.eq_rpc;

/**
 * Stand-in for an MQTT broker (protocol 3.1.1, QoS 0, on 127.0.0.1) that serves the values of the
 * DOOCS-side stand-in: every second, and right after a SUBSCRIBE, each subscribed topic "F/D/L/P"
 * that names a stand-in property gets its value as {"type":"INT|FLOAT|STRING","value":"..."}.
 * Messages that clients publish are passed on to the subscribers of their topic.
 */
public class MqttBroker {
	private final ServerSocket server;
	private final Function<String, EqData> values;
	private final Map<Socket, List<String>> clients = new ConcurrentHashMap<Socket, List<String>>();
	private volatile boolean running = true;

	MqttBroker(int port, Function<String, EqData> values) throws IOException {
		this.values = values;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::accept, "MQTT broker");
		acceptor.setDaemon(true);
		acceptor.start();
		Thread ticker = new Thread(() -> {
			while (running) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
				for (Map.Entry<Socket, List<String>> c : clients.entrySet())
					for (String t : new ArrayList<String>(c.getValue()))
						publishValue(c.getKey(), t);
			}
		}, "MQTT values");
		ticker.setDaemon(true);
		ticker.start();
	}

	int getPort() {
		return server.getLocalPort();
	}

	void stop() {
		running = false;
		try {
			server.close();
			for (Socket s : clients.keySet())
				s.close();
		} catch (IOException e) {
		}
	}

	private void accept() {
		while (running) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "MQTT client " + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		List<String> topics = new java.util.concurrent.CopyOnWriteArrayList<String>();
		try (DataInputStream in = new DataInputStream(s.getInputStream())) {
			while (running) {
				int head = in.read();
				if (head < 0) break;
				int len = 0, mul = 1, b;
				do {
					b = in.readUnsignedByte();
					len += (b & 0x7f) * mul;
					mul *= 128;
				} while ((b & 0x80) != 0);
				byte[] body = new byte[len];
				in.readFully(body);
				switch (head >> 4) {
				case 1: // CONNECT -> CONNACK accepted
					// CONNECT is always accepted. Its body (client id, credentials, will,
					// clean-session flag) is never read. A real broker checks the protocol level
					// and refuses one it does not support.
					clients.put(s, topics);
					send(s, 0x20, new byte[] {0, 0});
					break;
				case 3: { // PUBLISH -> subscribers
					int tl = ((body[0] & 0xff) << 8) | (body[1] & 0xff);
					String topic = new String(body, 2, tl, StandardCharsets.UTF_8);
					int qos = (head >> 1) & 3;
					int off = 2 + tl + (qos > 0 ? 2 : 0);
					// QoS 1 gets its PUBACK, but QoS 2 gets no PUBREC, and the message goes out to
					// subscribers at QoS 0 without keeping the retain flag. A real broker
					// completes the QoS 2 handshake and stores retained messages.
					if (qos == 1) send(s, 0x40, new byte[] {body[2 + tl], body[3 + tl]});
					byte[] payload = java.util.Arrays.copyOfRange(body, off, body.length);
					for (Map.Entry<Socket, List<String>> c : clients.entrySet())
						for (String t : c.getValue())
							if (matches(t, topic)) publish(c.getKey(), topic, payload);
					break;
				}
				case 8: { // SUBSCRIBE -> SUBACK with QoS 0 granted, then the values
					List<String> added = new ArrayList<String>();
					int i = 2;
					while (i < body.length) {
						int tl = ((body[i] & 0xff) << 8) | (body[i + 1] & 0xff);
						added.add(new String(body, i + 2, tl, StandardCharsets.UTF_8));
						i += 3 + tl;
					}
					byte[] ack = new byte[2 + added.size()];
					ack[0] = body[0];
					ack[1] = body[1];
					send(s, 0x90, ack);
					topics.addAll(added);
					for (String t : added)
						publishValue(s, t);
					break;
				}
				case 10: { // UNSUBSCRIBE -> UNSUBACK
					int i = 2;
					while (i < body.length) {
						int tl = ((body[i] & 0xff) << 8) | (body[i + 1] & 0xff);
						topics.remove(new String(body, i + 2, tl, StandardCharsets.UTF_8));
						i += 2 + tl;
					}
					send(s, 0xb0, new byte[] {body[0], body[1]});
					break;
				}
				case 12: // PINGREQ -> PINGRESP
					send(s, 0xd0, new byte[0]);
					break;
				case 14: // DISCONNECT
					return;
				}
			}
		} catch (IOException e) {
			// client gone
		} finally {
			clients.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static boolean matches(String filter, String topic) {
		// String.split drops trailing empty levels, so "a/" and "a" match the same filters here,
		// unlike MQTT, where they are different topics.
		String[] f = filter.split("/"), t = topic.split("/");
		for (int i = 0; i < f.length; i++) {
			if (f[i].equals("#")) return true;
			if (i >= t.length || !f[i].equals("+") && !f[i].equals(t[i])) return false;
		}
		return f.length == t.length;
	}

	private void publishValue(Socket s, String topic) {
		EqData v = values.apply(topic);
		if (v == null || v.error() != 0) return;
		String type = v.type() == eq_rpc.DATA_INT || v.type() == eq_rpc.DATA_BOOL ? "INT"
				: v.type() == eq_rpc.DATA_FLOAT || v.type() == eq_rpc.DATA_DOUBLE ? "FLOAT" : "STRING";
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("value", v.get_string());
		publish(s, topic, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void publish(Socket s, String topic, byte[] payload) {
		byte[] t = topic.getBytes(StandardCharsets.UTF_8);
		byte[] body = new byte[2 + t.length + payload.length];
		body[0] = (byte) (t.length >> 8);
		body[1] = (byte) t.length;
		System.arraycopy(t, 0, body, 2, t.length);
		System.arraycopy(payload, 0, body, 2 + t.length, payload.length);
		send(s, 0x30, body);
	}

	private void send(Socket s, int head, byte[] body) {
		byte[] msg = new byte[body.length + 5];
		int n = 0, len = body.length;
		msg[n++] = (byte) head;
		do {
			int b = len % 128;
			len /= 128;
			msg[n++] = (byte) (len > 0 ? b | 0x80 : b);
		} while (len > 0);
		System.arraycopy(body, 0, msg, n, body.length);
		try {
			synchronized (s) {
				OutputStream o = s.getOutputStream();
				o.write(msg, 0, n + body.length);
				o.flush();
			}
		} catch (IOException e) {
			clients.remove(s);
		}
	}
}
