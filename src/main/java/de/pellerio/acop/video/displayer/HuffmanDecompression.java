package de.pellerio.acop.video.displayer;

/**
 * Decodes Huffman coded gray frames (ImageFormat.IMAGE_FORMAT_HUFFYUV).
 * <p>
 * The coded frame is: 256 bytes with the code length (0 = unused, 1..31 bits) of each residual
 * value 0..255, then the codes, most significant bit first. Codes are canonical: in the order of
 * (length, value) each code is the previous one plus one, shifted left when the length grows. Each
 * decoded residual r gives the byte (previous byte + r) mod 256; the byte before the first is 0.
 */
public final class HuffmanDecompression {

	private static final int MAX_BITS = 31;

	private HuffmanDecompression() {
	}

	/**
	 * Decodes len bytes.
	 * 
	 * @param src
	 *            the coded frame
	 * @param srcOffset
	 *            where it starts in src
	 * @param dst
	 *            receives the bytes
	 * @param dstOffset
	 *            where they go in dst
	 * @param len
	 *            number of bytes to decode; fewer are written if the codes end or are not valid
	 * @return the number of bytes written
	 */
	public static int decompressHuffYUV(byte[] src, int srcOffset, byte[] dst, int dstOffset, int len) {
		if (src.length - srcOffset < 256) {
			return 0;
		}
		int[] count = new int[MAX_BITS + 1];
		for (int v = 0; v < 256; v++) {
			int l = src[srcOffset + v] & 0xFF;
			if (l > MAX_BITS) {
				return 0;
			}
			count[l]++;
		}
		count[0] = 0;
		// the values ordered by (length, value)
		int[] index = new int[MAX_BITS + 2];
		for (int l = 1; l <= MAX_BITS; l++) {
			index[l + 1] = index[l] + count[l];
		}
		int[] symbols = new int[256];
		int[] next = index.clone();
		for (int v = 0; v < 256; v++) {
			int l = src[srcOffset + v] & 0xFF;
			if (l > 0) {
				symbols[next[l]++] = v;
			}
		}

		long bitPos = (long) (srcOffset + 256) * 8;
		long bitEnd = (long) src.length * 8;
		int previous = 0;
		int n = 0;
		while (n < len && dstOffset + n < dst.length) {
			int code = 0;
			int first = 0;
			int symbol = -1;
			for (int l = 1; l <= MAX_BITS && bitPos < bitEnd; l++) {
				code |= (src[(int) (bitPos >> 3)] >> (7 - (int) (bitPos & 7))) & 1;
				bitPos++;
				if (code - first < count[l]) {
					symbol = symbols[index[l] + code - first];
					break;
				}
				first = (first + count[l]) << 1;
				code <<= 1;
			}
			if (symbol < 0) {
				break;
			}
			previous = (previous + symbol) & 0xFF;
			dst[dstOffset + n++] = (byte) previous;
		}
		return n;
	}
}
