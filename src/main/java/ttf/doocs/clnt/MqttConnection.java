/*
 * Opens one MQTT client per address on the broker named by its host and subscribes to the topic
 * built from facility, device, location and property at QoS 0. The client is kept in a shared map
 * keyed by show_adr(), so stopConnection can later find it, disconnect and close it. Errors are
 * printed to stderr and end in null or a quiet return.
 */
package ttf.doocs.clnt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Connection to the MQTT broker named by the host part of an address ("mqtt://host[:port]/F/D/L/P",
 * port 1883 by default), subscribed to the topic "F/D/L/P".
 */
public class MqttConnection {
	private static final Map<String, MqttClient> clients = new HashMap<String, MqttClient>();

	private static String topic(EqAdr adr) {
		return adr.facility() + "/" + adr.device() + "/" + adr.location() + "/" + adr.property();
	}

	/**
	 * @return the connected client, or null when the broker can't be reached
	 */
	public MqttClient startConnection(EqAdr adr) {
		String host = adr.host();
		if (host == null || host.isEmpty()) return null;
		// For example, "broker" becomes "broker:1883", while "broker:1884" is kept as it is.
		if (!host.contains(":")) host = host + ":1883";
		try {
			MqttClient client = new MqttClient("tcp://" + host, MqttClient.generateClientId(), new MemoryPersistence());
			MqttConnectOptions opts = new MqttConnectOptions();
			opts.setCleanSession(true);
			opts.setConnectionTimeout(2);
			client.connect(opts);
			try {
				client.subscribe(topic(adr), 0);
			} catch (MqttException e) {
				// A client that connected but could not subscribe is torn down before the
				// exception is rethrown, so it never enters the map.
				try {
					client.disconnectForcibly();
					client.close();
				} catch (MqttException ignored) {
				}
				throw e;
			}
			synchronized (clients) {
				clients.put(adr.show_adr(), client);
			}
			return client;
		} catch (MqttException e) {
			System.err.println("MqttConnection: " + host + ": " + e);
			return null;
		}
	}

	public void stopConnection(EqAdr adr) {
		MqttClient client;
		synchronized (clients) {
			// The lock covers only the map; disconnect and close run outside it.
			client = clients.remove(adr.show_adr());
		}
		if (client == null) return;
		try {
			if (client.isConnected()) client.disconnect();
			client.close();
		} catch (MqttException e) {
			System.err.println("MqttConnection: " + e);
		}
	}
}
