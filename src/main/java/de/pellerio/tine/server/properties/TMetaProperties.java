package de.pellerio.tine.server.properties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The meta properties: decorations a property name may carry (".HIST", ".EGU", ...) to ask for
 * something about the property instead of its value, with the size and format such a request
 * suggests (size 0: that of the property itself).
 */
public final class TMetaProperties
{
	private static final TMetaProperties instance = new TMetaProperties();
	/** decoration -> {size, format} */
	private static final Map<String, int[]> decorations = new LinkedHashMap<String, int[]>();

	static
	{
		decorations.put(".HIST", new int[] { 0, 38 });
		decorations.put("._HIST", new int[] { 0, 38 });
		decorations.put(".EGU", new int[] { 1, 24 });
		decorations.put(".NAM", new int[] { 0, 36 });
		decorations.put(".XAXIS", new int[] { 0, 5 });
		decorations.put(".SEQ", new int[] { 0, 3 });
		decorations.put(".NSEQ", new int[] { 1, 3 });
		decorations.put(".ENUM", new int[] { 0, 22 });
		decorations.put(".INFO", new int[] { 256, 4 });
		decorations.put(".ZPOS", new int[] { 0, 5 });
		decorations.put(".EVENT", new int[] { 0, 38 });
	}

	private TMetaProperties() {}

	public static TMetaProperties getInstance() { return instance; }

	public String[] getMetaPropertyDecorations() { return decorations.keySet().toArray(new String[0]); }

	private static int[] of(String property)
	{
		int i = property == null ? -1 : property.lastIndexOf('.');
		if (i > 0 && property.charAt(i - 1) == '.') i--;
		return i < 0 ? null : decorations.get(property.substring(i).toUpperCase());
	}

	/** The size a request of the decorated property should take; 0: the property's own size. */
	public static int getSuggestedDataSize(String property)
	{
		int[] d = of(property);
		return d == null ? 0 : d[0];
	}

	/** The format a request of the decorated property should take (255: unknown decoration). */
	public static short getSuggestedFormat(String property)
	{
		int[] d = of(property);
		return (short) (d == null ? 255 : d[1]);
	}
}
