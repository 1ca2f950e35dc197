package de.pellerio.tine.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings a server reports (stock property SRVSETTINGS), as name and value pairs.
 */
public class TServerSettings {

	private final Map<String, String> settings = new LinkedHashMap<String, String>();

	/** @param lines "name=value" lines; others are left out */
	public TServerSettings(String[] lines) {
		for (String line : lines) {
			int i = line.indexOf('=');
			if (i > 0) {
				settings.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : settings.entrySet()) {
			sb.append(e.getKey()).append(" : ").append(e.getValue()).append('\n');
		}
		return sb.toString();
	}
}
