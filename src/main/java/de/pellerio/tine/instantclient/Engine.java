package de.pellerio.tine.instantclient;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.exceptions.UnresolvedAddressException;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.util.HashMap;
import java.util.function.Consumer;

/**
 * The work behind an InstantClient: the selected context, server, device and property, the
 * name lists to choose from, and reading or writing the property through a link.
 */
public class Engine {

	private String context = "";
	private String server = "";
	private String device = "";
	private String property = "";
	private final Consumer<Engine> listener;

	Engine(Consumer<Engine> listener) {
		this.listener = listener;
	}

	/**
	 * Selects the names given under the keys "context", "server", "device" and "property";
	 * the others keep their value (device and property only while the server stays the same),
	 * or with reset are cleared. The view is told afterwards.
	 */
	public void reloadNames(HashMap<String, String> names, boolean reset) {
		String newServer = names.getOrDefault("server", server);
		if (reset || !newServer.equals(server) || !names.getOrDefault("context", context).equals(context)) {
			device = property = "";
		}
		if (reset) {
			context = server = "";
		}
		context = names.getOrDefault("context", context);
		server = names.getOrDefault("server", server);
		device = names.getOrDefault("device", device);
		property = names.getOrDefault("property", property);
		listener.accept(this);
	}

	void select(String context, String server, String device, String property) {
		this.context = orEmpty(context);
		this.server = orEmpty(server);
		this.device = orEmpty(device);
		this.property = orEmpty(property);
	}

	String getContext() {
		return context;
	}

	String getServer() {
		return server;
	}

	String getDevice() {
		return device;
	}

	String getProperty() {
		return property;
	}

	String[] contexts() {
		return orEmpty(TQuery.getContexts());
	}

	String[] servers() {
		return context.isEmpty() ? new String[0] : orEmpty(TQuery.getDeviceServers(context));
	}

	String[] devices() {
		return server.isEmpty() ? new String[0] : orEmpty(TQuery.getDeviceNames(context, server));
	}

	String[] properties() {
		return server.isEmpty() ? new String[0] : orEmpty(TQuery.getDeviceProperties(context, server, device));
	}

	/** The description of the selected property, as text. */
	String describe() {
		TPropertyQuery[] q = TQuery.getPropertyInformation(context, server, device, property);
		if (q == null) {
			return TErrorList.toString(TQuery.getLastQueriedStatus());
		}
		TPropertyQuery p = q[0];
		return p.prpName + ": " + p.prpSize + " x " + de.pellerio.tine.definitions.TFormat.toString(p.prpFormat) + " ["
				+ p.prpMinValue + " .. " + p.prpMaxValue + " " + p.prpUnits + "] " + p.prpDescription;
	}

	/**
	 * Reads the selected property in its own format and size, or writes input (parsed in the
	 * property's input format) when write is set. Returns the values or the error.
	 */
	String execute(boolean write, String input) {
		TPropertyQuery[] q = TQuery.getPropertyInformation(context, server, device, property);
		if (q == null) {
			return TErrorList.toString(TQuery.getLastQueriedStatus());
		}
		TPropertyQuery p = q[0];
		TDataType dout = write ? null : new TDataType(Math.max(p.prpSize, 1), p.prpFormat, p.prpTag);
		TDataType din = null;
		if (write) {
			din = TDataType.toTDataType(input, p.prpFormatIn);
			if (din == null) {
				return "cannot read \"" + input + "\" as " + de.pellerio.tine.definitions.TFormat.toString(p.prpFormatIn);
			}
		}
		try {
			TLink l = new TLink("/" + context + "/" + server + "/" + device, property, dout, din, write ? TAccess.CA_WRITE : TAccess.CA_READ);
			int cc = l.executeAndClose(2000);
			if (cc != 0 && (dout == null || !TErrorList.hasData(cc))) {
				return TErrorList.toString(cc);
			}
			return write ? "written" : (cc != 0 ? TErrorList.toString(cc) + ": " : "") + dout.toString();
		} catch (UnresolvedAddressException e) {
			return e.getMessage();
		}
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	private static String[] orEmpty(String[] s) {
		return s == null ? new String[0] : s;
	}
}
