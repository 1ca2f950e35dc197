/*
 * Reverses, in place, the byte order of the numeric fields in a byte array holding one or more
 * records of the structure named by tag. Each branch fixes a record size and returns with the
 * array untouched when the length is not a whole multiple of it. Otherwise it walks the array
 * record by record, reversing 2-, 4- or 8-byte groups at fixed offsets and leaving the other bytes
 * alone. An unmatched tag changes nothing.
 */
package de.pellerio.tine.eventArchive;

/**
 * Swaps, in place, the byte order of the numeric fields of the archive structures named by a tag.
 */
public class eaSwap {
	static byte barr[];
	static float fltval;
	static double dblval;

	public static void Bytes(byte[] barr, String tag) {
		// compareTo returns zero only on an exact match, so "AES" never catches "AESNOT" or
		// "AESCON".
		if (tag.compareTo("AESNOT") == 0) {
			// Records are 272 bytes; only the first four 4-byte words, bytes 0 to 15, are
			// reversed.
			int bounds = 4 + 4 + 8 + 256;
			if ((barr.length % bounds) != 0)
				return;
			for (int i = 0; i < barr.length; i = (i + bounds)) {
				for (int j = 0; j < 16; j = (j + 4)) {
					byte b1 = barr[i + j];
					byte b2 = barr[i + j + 1];
					barr[i + j] = barr[i + j + 3];
					barr[i + j + 1] = barr[i + j + 2];
					barr[i + j + 2] = b2;
					barr[i + j + 3] = b1;
				}
			}
		} else if (tag.compareTo("AESCON") == 0) {
			// Records are 32 bytes, with the first four 4-byte words reversed.
			int bounds = (4 * 8);
			if ((barr.length % bounds) != 0)
				return;
			for (int i = 0; i < barr.length; i = (i + bounds)) {
				for (int j = 0; j < 16; j = (j + 4)) {
					byte b1 = barr[i + j];
					byte b2 = barr[i + j + 1];
					barr[i + j] = barr[i + j + 3];
					barr[i + j + 1] = barr[i + j + 2];
					barr[i + j + 2] = b2;
					barr[i + j + 3] = b1;
				}
			}
		} else if (tag.compareTo("AES") == 0) {
			// Records are 296 bytes; only the first two words, bytes 0 to 7, are reversed.
			int bounds = (4 + 4 + 8 + 256 + 24);
			if ((barr.length % bounds) != 0)
				return;
			for (int i = 0; i < barr.length; i = (i + bounds)) {
				for (int j = 0; j < 8; j = (j + 4)) {
					byte b1 = barr[i + j];
					byte b2 = barr[i + j + 1];
					barr[i + j] = barr[i + j + 3];
					barr[i + j + 1] = barr[i + j + 2];
					barr[i + j + 2] = b2;
					barr[i + j + 3] = b1;
				}
			}
		} else if (tag.compareTo("AIB") == 0) {
			int bounds = 72;
			if ((barr.length % bounds) != 0)
				return;
			for (int i = 0; i < barr.length; i = (i + bounds)) {
				int offset, j = 0;
				// Swaps two 2-byte values at bytes 0-3, then leaves j at 4 for one 4-byte word at
				// bytes 4-7.
				for (j = 0; j < 4; j = (j + 2)) {
					byte b1 = barr[i + j];
					barr[i + j] = barr[i + j + 1];
					barr[i + j + 1] = b1;
				}
				offset = j;
				for (j = offset; j < (4 + offset); j = (j + 4)) {
					byte b1 = barr[i + j];
					byte b2 = barr[i + j + 1];
					barr[i + j] = barr[i + j + 3];
					barr[i + j + 1] = barr[i + j + 2];
					barr[i + j + 2] = b2;
					barr[i + j + 3] = b1;
				}
			}
		} else if (tag.compareTo("PIB") == 0) {
			int bounds = 56;
			if ((barr.length % bounds) != 0)
				return;
			for (int i = 0; i < barr.length; i = (i + bounds)) {
				int j = 0;
				// Five words cover bytes 0-19, and j ends at 20.
				for (j = 0; j < 20; j = (j + 4)) {
					byte b1 = barr[i + j];
					byte b2 = barr[i + j + 1];
					barr[i + j] = barr[i + j + 3];
					barr[i + j + 1] = barr[i + j + 2];
					barr[i + j + 2] = b2;
					barr[i + j + 3] = b1;
				}
				// offset is 36, so the next loop runs j = 20, 28, 36, 44 and reverses four 8-byte
				// groups over bytes 20-51; after that, two shorts at bytes 52-55 are swapped.
				int offset = j + 16;
				for (; j < (16 + offset); j = (j + 8)) {
					byte b1 = barr[i + j];
					byte b2 = barr[i + j + 1];
					byte b3 = barr[i + j + 2];
					byte b4 = barr[i + j + 3];
					barr[i + j] = barr[i + j + 7];
					barr[i + j + 1] = barr[i + j + 6];
					barr[i + j + 2] = barr[i + j + 5];
					barr[i + j + 3] = barr[i + j + 4];
					barr[i + j + 4] = b4;
					barr[i + j + 5] = b3;
					barr[i + j + 6] = b2;
					barr[i + j + 7] = b1;
				}
				int offset1 = j;
				for (; j < (4 + offset1); j = (j + 2)) {
					byte b1 = barr[i + j];
					barr[i + j] = barr[i + j + 1];
					barr[i + j + 1] = b1;
				}
			}
		} else if (tag.compareTo("DHS") == 0) {
			int bounds = 344;
			if ((barr.length % bounds) != 0)
				return;
			for (int i = 0, j = 0; i < barr.length; i = (i + bounds)) {
				j = 0;
				int offset = 32;
				// Nine words over bytes 0-35, then two shorts over 36-39 and five words over
				// 40-59.
				for (; j < (4 + offset); j = (j + 4)) {
					byte b1 = barr[i + j];
					byte b2 = barr[i + j + 1];
					barr[i + j] = barr[i + j + 3];
					barr[i + j + 1] = barr[i + j + 2];
					barr[i + j + 2] = b2;
					barr[i + j + 3] = b1;
				}
				int offset1 = j;
				for (; j < (4 + offset1); j = (j + 2)) {
					byte b1 = barr[i + j];
					barr[i + j] = barr[i + j + 1];
					barr[i + j + 1] = b1;
				}
				int offset2 = j;
				for (; j < (20 + offset2); j = (j + 4)) {
					byte b1 = barr[i + j];
					byte b2 = barr[i + j + 1];
					barr[i + j] = barr[i + j + 3];
					barr[i + j + 1] = barr[i + j + 2];
					barr[i + j + 2] = b2;
					barr[i + j + 3] = b1;
				}
				// j is still 60 here, so the bound is 84 and six more words, bytes 60-83, are
				// reversed; the rest of each 344-byte record is left as is.
				int offset3 = j + 16;
				for (; j < (8 + offset3); j = (j + 4)) {
					byte b1 = barr[i + j];
					byte b2 = barr[i + j + 1];
					barr[i + j] = barr[i + j + 3];
					barr[i + j + 1] = barr[i + j + 2];
					barr[i + j + 2] = b2;
					barr[i + j + 3] = b1;
				}
			}
		} else if (tag.compareTo("ADRB") == 0) {
			int bounds = 64;
			if ((barr.length % bounds) != 0)
				return;
			for (int i = 0, j = 0; i < barr.length; i = (i + bounds)) {
				j = 0;
				int offset = j;
				for (; j < (12 + offset); j = (j + 4)) {
					byte b1 = barr[i + j];
					byte b2 = barr[i + j + 1];
					barr[i + j] = barr[i + j + 3];
					barr[i + j + 1] = barr[i + j + 2];
					barr[i + j + 2] = b2;
					barr[i + j + 3] = b1;
				}
				// j is 12 after the three words, so the bound becomes 64 and 26 shorts cover bytes
				// 12-63 of the 64-byte record.
				int offset1 = j + 48;
				for (; j < (4 + offset1); j = (j + 2)) {
					byte b1 = barr[i + j];
					barr[i + j] = barr[i + j + 1];
					barr[i + j + 1] = b1;
				}
			}
		}
	}
}
/* end of eaSwap class */
