package de.pellerio.tine.definitions;

/**
 * Graph types a property suggests for its display.
 */
public final class TGraphType
{
	private static final String[] names = { "none", "polyline", "bar", "histogram", "scatter", "text", "image", "multi-channel" };

	public static String toString(short code)
	{
		return code >= 0 && code < names.length ? names[code] : "unknown";
	}
}
