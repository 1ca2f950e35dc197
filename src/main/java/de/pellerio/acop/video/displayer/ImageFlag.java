package de.pellerio.acop.video.displayer;

/**
 * Bits of FrameHeader.imageFlags.
 */
public enum ImageFlag {
	/** The frame was not compressed with losses. */
	IMAGE_LOSSLESS(0x1),
	/** Multi-byte pixels are little-endian. */
	LITTLE_ENDIAN_BYTE_ORDER(0x2);

	private final int id;

	private ImageFlag(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * @return the names of the flags set in flags, joined by " | ", "none" if no flag is set; unknown
	 *         bits are shown in hex
	 */
	public static String toString(int flags) {
		StringBuilder sb = new StringBuilder();
		int known = 0;
		for (ImageFlag f : values()) {
			known |= f.id;
			if ((flags & f.id) != 0) {
				sb.append(sb.length() > 0 ? " | " : "").append(f.name());
			}
		}
		if ((flags & ~known) != 0) {
			sb.append(sb.length() > 0 ? " | " : "").append("0x").append(Integer.toHexString(flags & ~known));
		}
		return sb.length() > 0 ? sb.toString() : "none";
	}
}
