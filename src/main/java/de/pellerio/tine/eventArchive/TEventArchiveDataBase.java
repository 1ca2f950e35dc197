package de.pellerio.tine.eventArchive;

import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.ServiceRecords;

import java.io.IOException;

/**
 * <P>
 * TEventArchiveDataBase - the configuration of a context's event archiver (/ctx/EVENTA): the
 * trigger table, the data-acquisition steps of each trigger, trigger inputs and data files, and
 * the transient-recorder configurations. Setters return the completion code; resetServer makes
 * the event archiver apply them.
 * </P>
 */
public final class TEventArchiveDataBase {

	private TEventArchiveDataBase() {
	}

	private static String[] read(String ctx, String table, Object... key) {
		return ServiceRecords.read(TEventArchive.eventa(ctx), table, ServiceRecords.row(key));
	}

	/** As read, but a failed read throws: the callers of the getters below tell it from an empty answer. */
	private static String[] get(String ctx, String table, Object... key) throws IOException {
		String[] r = read(ctx, table, key);
		if (r == null)
			throw new IOException(table + " of " + TEventArchive.eventa(ctx) + ": " + TErrorList.getErrorString(ServiceRecords.lastStatus));
		return r;
	}

	private static int set(String ctx, String table, Object[] rows, Object... key) {
		return ServiceRecords.write(TEventArchive.eventa(ctx), table, ServiceRecords.row(key) + "\n" + ServiceRecords.toRows(rows));
	}

	public static ARBQS[] getTriggerTable(String ctx) throws IOException {
		return ServiceRecords.fromRows(ARBQS.class, get(ctx, "TRIGGERTABLE"));
	}

	public static int setTriggerTable(String ctx, ARBQS[] triggers) {
		return set(ctx, "TRIGGERTABLE", triggers);
	}

	public static DASQS[] getTriggerDataBase(String ctx, String trigger) throws IOException {
		return ServiceRecords.fromRows(DASQS.class, get(ctx, "TRIGGERDB", trigger));
	}

	public static int setTriggerDataBase(String ctx, String trigger, DASQS[] steps) {
		return set(ctx, "TRIGGERDB", steps, trigger);
	}

	/**
	 * @return the names of the input files of the triggers
	 */
	public static String[] getTriggerDataFiles(String ctx) throws IOException {
		return ServiceRecords.firstColumn(get(ctx, "TRIGGERINPUTNAMES", ""));
	}

	/**
	 * @return the input (text) of a trigger's input file
	 */
	public static Object getTriggerInputData(String ctx, String file, int size) throws IOException {
		String[] r = get(ctx, "TRIGGERINPUT", file);
		String s = String.join("\n", r);
		return size > 0 && s.length() > size ? s.substring(0, size) : s;
	}

	public static int setTriggerInputData(String ctx, String file, Object data) {
		return ServiceRecords.write(TEventArchive.eventa(ctx), "TRIGGERINPUT", file + "\n" + String.valueOf(data) + "\n");
	}

	public static TrgView[] getTrcConfigs(String ctx) {
		return ServiceRecords.fromRows(TrgView.class, read(ctx, "TRCCONFIGS"));
	}

	public static int setTrcConfigs(String ctx, TrgView[] configs) {
		return set(ctx, "TRCCONFIGS", configs);
	}

	public static TrgChn[] getTrcChannels(String ctx, String component) {
		return ServiceRecords.fromRows(TrgChn.class, read(ctx, "TRCCHANNELS", component));
	}

	public static int setTrcChannels(String ctx, String component, TrgChn[] channels) {
		return set(ctx, "TRCCHANNELS", channels, component);
	}

	public static TrgCmp[] getTrcComponents(String ctx, String config) {
		return ServiceRecords.fromRows(TrgCmp.class, read(ctx, "TRCCOMPONENTS", config));
	}

	/**
	 * Sets the components of a configuration from their views (trigger, context, description, file as server).
	 */
	public static int setTrcComponentViews(String ctx, String config, TrgView[] views) {
		StringBuilder sb = new StringBuilder(config).append('\n');
		for (TrgView v : views)
			sb.append(ServiceRecords.row(v.getContext(), v.getFile(), v.getTrigger(), v.getDescription())).append('\n');
		return ServiceRecords.write(TEventArchive.eventa(ctx), "TRCCOMPONENTS", sb.toString());
	}

	public static int resetServer(String ctx) {
		return ServiceRecords.write(TEventArchive.eventa(ctx), "RELOAD", "");
	}
}
