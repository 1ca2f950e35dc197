package brabeNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bus tool's tree and node commands against the stand-in's CANopen bus /TEST/TICOM. */
public class CanopenBusTest
{
	/**
	 * Built once in connect and read by every test, so node states carry over from one test to the
	 * next.
	 */
	private static CanopenBusTreeModel bus;

	@BeforeClass
	public static void connect() throws Exception
	{
		StandInForTests.start();
		bus = new CanopenBusTreeModel(TicomView.BrabeNor.getServerPath());
		while (bus.getDevices().getChildCount() < 4) Thread.sleep(50);
	}

	/**
	 * Searches the bus's devices one by one for the given name. An unknown name throws an
	 * AssertionError that carries the name, so the test fails with a readable message.
	 */
	private static CanNodeDevice node(String name)
	{
		for (int i = 0; i < bus.getDevices().getChildCount(); i++)
			if (bus.getDevices().getChild(i).getName().equals(name)) return (CanNodeDevice) bus.getDevices().getChild(i);
		throw new AssertionError("no node " + name);
	}

	@Test(timeout = 20000)
	public void stoppingANodeShowsInTheTreeAndTheGroupTakesTheWorstState() throws Exception
	{
		CanNodeDevice valve = node("Valve4");
		// A return of 0 means only that the request was accepted, so the loops below poll until
		// the node, and then its group, report the new state.
		assertEquals(0, valve.requestNMT(CanNodeDevice.NMTREQ_STOP));
		while (valve.getNodeState() != NodeState.STOPPED) Thread.sleep(50);
		while (bus.getDevices().getEffectiveState() != BusInfo.STOPPED) Thread.sleep(50);
		assertEquals("stopped", valve.getNodeStateString());
		// Put back to operational, so that tests that run later see the node running again.
		assertEquals(0, valve.requestNMT(CanNodeDevice.NMTREQ_OPERATIONAL));
		while (valve.getNodeState() != NodeState.OPERATIONAL) Thread.sleep(50);
	}

	@Test(timeout = 20000)
	public void aNodeShowsItsIdentityAndPdoVariables()
	{
		CanNodeDevice motor = node("Motor1");
		// Reads the identity into the object that getCanNodeIdInfo returns, and the checks that
		// follow read from that object.
		assertEquals(0, motor.readNodeIdInfo());
		assertEquals(1, motor.getCanNodeIdInfo().nodeId[0]);
		assertEquals("stepper motor drive", motor.getCanNodeIdInfo().manufactureDeviceName.toString());
		// Fills the view's transmit and receive PDO tables, which are shared between tests. Motor1
		// gives two transmit rows.
		motor.readNodeData();
		assertEquals(2, TicomView.BrabeNor.JTable_tPdoVariables.getRowCount());
		assertEquals("Motor1.Position", TicomView.BrabeNor.JTable_tPdoVariables.getValueAt(0, 0));
		assertEquals("Motor1.TargetPosition", TicomView.BrabeNor.JTable_rPdoVariables.getValueAt(0, 0));
	}

	@Test(timeout = 20000)
	public void readingANodeAgainKeepsOneLinkPerPdoVariable()
	{
		CanNodeDevice motor = node("Motor1");
		motor.readNodeData();
		// Counts the active links for one PDO variable before and after a second read. Equal
		// counts show that reading again does not add a second link for the same variable.
		long links = positionLinks();
		motor.readNodeData();
		assertEquals(links, positionLinks());
	}

	private static long positionLinks()
	{
		// Keeps a link only when its property is exactly Motor1.Position. Calling equals on the
		// literal lets a null property count as no match instead of throwing.
		return java.util.Arrays.stream(de.pellerio.tine.client.TLinkFactory.getInstance().getActiveLinks()).filter(l -> "Motor1.Position".equals(l.getProperty())).count();
	}

	@Test(timeout = 20000)
	public void objectDictionaryReadsConvertByTypeAndReportMissingEntries()
	{
		CanNodeDevice temp = node("Temp3");
		// Each sdoRead writes its result into the view's JLabel_odRead, so every check reads that
		// label right after the call.
		temp.sdoRead(0x1008, 0);
		assertEquals("temperature controller", TicomView.BrabeNor.JLabel_odRead.getText());
		temp.sdoRead(0x1018, 4);
		// Numeric entries show as decimal and then hex, for example 4711003 and 0x47e25b, which
		// are the same value.
		assertEquals("4711003 ( 0x47e25b )", TicomView.BrabeNor.JLabel_odRead.getText());
		temp.sdoRead(0x2000, 0);
		// An entry that does not exist empties the value label and puts the error code in the
		// status label.
		assertEquals("", TicomView.BrabeNor.JLabel_odRead.getText());
		assertTrue(TicomView.BrabeNor.JLabel_odReadStatus.getText(), TicomView.BrabeNor.JLabel_odReadStatus.getText().startsWith("OD read error: 62"));
	}

	@Test(timeout = 20000)
	public void reprogrammingANodeEndsWithTheFileChecksumInFlash() throws Exception
	{
		// The file is written fresh for each run, so the expected checksum is computed from its
		// actual bytes.
		java.io.File f = java.io.File.createTempFile("firmware", ".s19");
		f.deleteOnExit();
		java.nio.file.Files.write(f.toPath(), "S00600004844521B\nS9030000FC\n".getBytes());
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(java.nio.file.Files.readAllBytes(f.toPath()));
		// CRC32.getValue returns a long. Casting it to int and using Integer.toHexString gives the
		// unsigned hex digits without leading zeros, and the label must show exactly this text,
		// "0x" followed by uppercase digits.
		String sum = "0x" + Integer.toHexString((int) crc.getValue()).toUpperCase();
		CanNodeDevice io = node("DigIO2");
		FlashProgrammerDisplayer display = new FlashProgrammerDisplayer();
		io.setProgrammerDisplay(display);
		// The node is assigned to the display before the file name is set and the button is
		// clicked, so the reprogram action works on this node.
		io.flashProgrammerAssignDevice();
		display.JTextField_fileName.setText(f.getPath());
		// doClick runs the button's action, and the programming itself goes on while the loop
		// below polls the flash checksum label.
		display.JBUTTON_reprogram.doClick();
		while (!display.JLABEL_flashSum.getText().equals(sum)) Thread.sleep(50);
		// Once the flash sum matches, the RAM sum must show the same value.
		assertEquals(sum, display.JLABEL_ramSum.getText());
		while (display.PANEL_idle.getBackground() != java.awt.Color.GREEN) Thread.sleep(50);
		// the node boots into pre-operational after programming
		while (io.getNodeState() != NodeState.PREOPERATIONAL) Thread.sleep(50);
		// Returns the node to operational and closes its links, so later tests see it running.
		io.requestNMT(CanNodeDevice.NMTREQ_OPERATIONAL);
		io.closeLinks();
	}
}
