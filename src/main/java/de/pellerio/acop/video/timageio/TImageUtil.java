package de.pellerio.acop.video.timageio;

/**
 * Text helpers of the image I/O.
 */
public final class TImageUtil {

	private TImageUtil() {
	}

	/**
	 * Pads a text with a character up to a length; a longer text is returned as it is.
	 * 
	 * @param left
	 *            true to pad in front (e.g. leading zeros), false behind
	 */
	public static String padString(String text, int length, char pad, boolean left) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = text.length(); i < length; i++) {
			sb.append(pad);
		}
		return left ? sb + text : text + sb;
	}
}
