/*
 * Reads csv text through csv and csvColumn the way the globals loader does, with columns matched
 * by header name and in any order. The read helper records each column handler call, each finished
 * row and the return of readFile, so every test compares one ordered list. A last test covers
 * Str.trim.
 */
package de.pellerio.tine.csvUtils;

import static org.junit.Assert.assertEquals;

import de.pellerio.tine.stringUtils.Str;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Reading csv files as TineGlobals does: columns found by header name, in any order.
 */
public class CsvReaderTest {

	/**
	 * KEYWORD defaults to an empty string and SIZE to "1"; extra columns are added after these
	 * two.
	 */
	private static List<String> read(String text, csvColumn... extra) {
		List<String> out = new ArrayList<String>();
		csvColumn[] cols = new csvColumn[2 + extra.length];
		cols[0] = new csvColumn("KEYWORD", "", (v, i) -> {
			out.add(i + ":" + v);
			return 0;
		});
		cols[1] = new csvColumn("SIZE", "1", (v, i) -> {
			out.add("size=" + v);
			return 0;
		});
		System.arraycopy(extra, 0, cols, 2, extra.length);
		csv f = new csv(text == null ? null : new BufferedReader(new StringReader(text)));
		int n = f.readFile(cols, i -> {
			out.add("row " + i);
			return 0;
		});
		f.close();
		out.add("n=" + n);
		return out;
	}

	@Test
	public void columnsAreFoundByHeaderName() {
		// Trace: the comment and empty lines are skipped, "size" matches SIZE, the quoted comma
		// stays in one field, and the doubled quotes become one quote. The empty SIZE takes the
		// default "1", while the last row, which has only one field, gives null to both columns.
		String file = "# globals\nFORMAT,size,KEYWORD\nfloat,4,HECur\n\n\"int, long\",,\"Say \"\"hi\"\"\"\nfloat\n";
		assertEquals(List.of("0:HECur", "size=4", "row 0", "1:Say \"hi\"", "size=1", "row 1", "2:null", "size=null",
				"row 2", "n=3"), read(file));
	}

	@Test
	public void handlerCanStopTheFile() {
		// A second KEYWORD column returns -1 on row 1, so "row 1" is never logged and readFile
		// returns 1.
		csvColumn stop = new csvColumn("KEYWORD", "", (v, i) -> i == 1 ? -1 : 0);
		assertEquals(List.of("0:a", "size=1", "row 0", "1:b", "size=1", "n=1"), read("KEYWORD,SIZE\na,\nb,\nc,\n", stop));
	}

	@Test
	public void missingFileOrHeaderReadsNothing() {
		// A missing reader or a file with no header line gives -1 and no handler calls.
		assertEquals(List.of("n=-1"), read(null));
		assertEquals(List.of("n=-1"), read("\n# only a comment\n"));
	}

	@Test
	public void strTrimCutsFixedLengthNames() {
		// Trimming ends at the first NUL character and drops the spaces around the name; null
		// gives an empty string.
		assertEquals("SineGen0", Str.trim(" SineGen0 \0\0garbage"));
		assertEquals("", Str.trim(null));
	}
}
