/*
 * Checks how ParamDecoder splits the start arguments into the frame class, an optional app name
 * with ".xml" dropped, an optional Maschine and the user parameters that follow. Each test builds
 * a decoder either from one array or from a separate frame name plus the rest, then reads its
 * public fields and getters. No state is shared between the tests.
 */
package de.pellerio.mst.libs.framework.mstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.pellerio.mst.libs.framework.mstapp.mode.Maschine;

import org.junit.Test;

/**
 * The start arguments: &lt;MstFrameMain class&gt; [AppName[.XML]] [Maschine] [user parameters].
 */
public class MstParamDecoderTest {

	@Test
	public void helpWithoutClassOrWithQuestionMark() {
		// With no arguments at all the decoder asks for help, leaves appName as an empty string
		// rather than null and builds no maschine manager.
		ParamDecoder none = new ParamDecoder(new String[0]);
		assertTrue(none.helpNeeded);
		assertEquals("", none.appName);
		assertNull(none.maschineMgr);
		// A trailing question mark on the class argument also asks for help.
		assertTrue(new ParamDecoder(new String[] { "a.b.MyFrame?" }).helpNeeded);
	}

	@Test
	public void appNameAndMaschineDefaultToClassNameAndNA() {
		ParamDecoder d = new ParamDecoder(new String[] { "a.b.MyFrame" });
		assertFalse(d.helpNeeded);
		// Without a second argument the app name is the simple class name after the last dot.
		assertEquals("MyFrame", d.appName);
		assertFalse(d.getParameterAppNameWasSupplied());
		assertFalse(d.getParameterMaschineWasSupplied());
		assertEquals(Maschine.NA, d.getMaschineMgr().getMaschine());
		// userParameter answers null, not an exception, for an index past the end.
		assertNull(d.userParameter(0));
	}

	@Test
	public void xmlSuffixIsDroppedAndUserParametersFollowTheReservedOnes() {
		ParamDecoder d = new ParamDecoder(new String[] { "a.b.MyFrame", "Tool.xml", "Petra", "u1", "u2" });
		assertEquals("Tool", d.appName);
		assertTrue(d.getParameterMaschineWasSupplied());
		// "Petra" maps to Maschine.Pe, and only the two slots after the class are reserved, so
		// "u1" is user parameter 0.
		assertEquals(Maschine.Pe, d.getMaschineMgr().getMaschine());
		assertEquals("u1", d.userParameter(0));
		assertEquals("u2", d.userParameter(1));
		assertNull(d.userParameter(2));
		assertNull(d.userParameter(-1));
	}

	@Test
	public void aSeparateFrameNameShiftsTheArgumentsByOne() {
		// With the frame name passed on its own, the array starts at the app name, so "App", "L2"
		// and "x" land in the same slots they would take after a class argument.
		ParamDecoder d = new ParamDecoder("a.b.MyFrame", "App", "L2", "x");
		assertEquals("a.b.MyFrame", d.mstFrameMainName);
		assertEquals("App", d.appName);
		assertEquals(Maschine.L2, d.getMaschineMgr().getMaschine());
		assertEquals("x", d.userParameter(0));
	}

	@Test
	public void emptyAppNameFallsBackToClassName() {
		// An empty app name counts as not supplied.
		assertEquals("MyFrame", new ParamDecoder(new String[] { "a.b.MyFrame", "" }).appName);
	}
}
