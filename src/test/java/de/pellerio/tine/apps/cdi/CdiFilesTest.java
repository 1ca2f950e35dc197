/*
 * Tests the CDI address tables: CDIVerify on CSV files, CDIParser on a stream, the Deployer
 * writing a table to a CDI server with CdiDbManager reading it back, and the CDITable panels.
 * Tables come either from files under stubs/cdi or from temporary files with a header line
 * followed by rows. The GUI tests build a CDITable on the verified model and drive it through its
 * own components. They reach those components with find and click, which walk the Swing container
 * tree depth-first.
 */
package de.pellerio.tine.apps.cdi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.cdi.utils.CdiDbEntry;
import de.pellerio.cdi.utils.CdiDbManager;
import de.pellerio.tine.apps.cdi.gui.CDITable;
import de.pellerio.tine.apps.cdi.gui.Deployer;
import de.pellerio.tine.client.StandInForTests;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.Test;

/**
 * CDIVerify on the example tables in stubs/cdi (one right, one with a mistake), the CDI
 * editor's deployment of a table to the stand-in's CDI server and back, and its template table.
 */
public class CdiFilesTest {

	/**
	 * Runs CDIVerify on the file and returns every message it logs, in order, so tests can search
	 * the report text.
	 */
	private static List<String> verify(String file) {
		List<String> lines = new ArrayList<>();
		Logger log = Logger.getAnonymousLogger();
		// Keeps the messages out of the parent handlers, so only the handler below receives them.
		log.setUseParentHandlers(false);
		log.addHandler(new Handler() {
			// Stores the raw message only, so the assertions match the text exactly as CDIVerify
			// logged it.
			@Override public void publish(LogRecord r) { lines.add(r.getMessage()); }
			@Override public void flush() { }
			@Override public void close() { }
		});
		new de.pellerio.tine.apps.cdi.CDIVerify(new File(file), log).verify();
		return lines;
	}

	@Test
	public void verifyAcceptsTheExampleAndReportsTheMistake() {
		// toString joins all messages into one string, so contains finds a message wherever it is
		// in the list.
		assertTrue(verify("stubs/cdi/cdiaddr_test.csv").toString().contains("CDI file OK"));
		String bad = verify("stubs/cdi/cdiaddr_mistake.csv").toString();
		// The whole report is the failure message, so a failing run shows every logged line.
		assertTrue(bad, bad.contains("FAILED in line 5") && bad.contains("'one' could not be parsed as integer"));
	}

	@Test
	public void aQuotedValueBeginningWithACommaReadsBack() throws Exception {
		// as printForCDI writes a value holding a comma
		File file = File.createTempFile("cdiaddr", ".csv");
		file.deleteOnExit();
		// The closing quote ends the DESCRIPTION field, so its leading comma is part of the value,
		// and the value is expected back without the quotes.
		Files.write(file.toPath(), Arrays.asList("NAME,TARGET,BUS,LINE,ADDRESS_BASE,FORMAT,NUMBER,ACCESS,DESCRIPTION",
				"VALVE,/HARDWARE/CDIMAG,CANESD,1,0x201,BYTE,1,READWRITE,\",set point\""));
		CDIVerify v = new CDIVerify(file, Logger.getAnonymousLogger());
		v.verify();
		assertEquals(",set point", v.getCDIDataModel().getEntry(0).getValue(LineParameter.DESCRIPTION));
	}

	@Test
	public void deployedTableReadsBackFromTheCdiServer() throws Exception {
		StandInForTests.start();
		CDIVerify v = new CDIVerify(new File("stubs/cdi/cdiaddr_test.csv"), Logger.getAnonymousLogger());
		v.verify();
		// Taken before deployment so the same entries can later be offered to a server that is not
		// a CDI server.
		CdiDbEntry[] sent = v.getCDIDataModel().toCdiDbEntries();
		// the editor's deployment of a table (as Push to Server, without the restart question)
		new Deployer(v.getCDIDataModel(), null, Logger.getAnonymousLogger(), null).deploy(v.getCDIDataModel(), "/HARDWARE/CDIMAG", false, false);
		CdiDbEntry[] back = CdiDbManager.readCdiAddr("/HARDWARE/CDIMAG");
		// the editor takes any other text as an error of the read
		assertEquals("last operation completed successfully", CdiDbManager.getLastErrorMessage());
		// The example file holds three rows, TEMP1, TEMP2 and VALVE, and they come back in that
		// order.
		assertEquals(3, back.length);
		CDIDataModel model = new CDIDataModel(back, null, null, null, Logger.getAnonymousLogger());
		assertArrayEquals(new String[] { "TEMP1", "TEMP2", "VALVE" },
				new String[] { back[0].getDevName(), back[1].getDevName(), back[2].getDevName() });
		assertEquals("0x201", back[2].getBaseAddress());
		assertEquals(1, back[2].getLine());
		assertEquals("VALVE", model.toCdiDbEntries()[2].getDevName());
		// a server that is no CDI server refuses the table
		assertTrue(CdiDbManager.assignCdiAddr("/TEST/SineServer", sent) != 0);
		assertEquals("illegal property", CdiDbManager.getLastErrorMessage());
	}

	@Test
	public void aTableFromAStreamWhoseDataIsNotReadyYetIsParsed() throws Exception {
		// a reader over a channel, as over a pipe or socket, does not report its data as ready
		CDIParser parser = new CDIParser(Channels.newReader(Channels.newChannel(new ByteArrayInputStream(
				"NAME,TARGET,BUS,LINE,ADDRESS_BASE,FORMAT,NUMBER,ACCESS,DESCRIPTION\nTEMP1,/HARDWARE/CDITEST,CANESD,0,0x181,INT16,1,READ,sensor\n"
						.getBytes())), "UTF-8"));
		// The header must be read before the first entry, even though the reader never reports
		// data as ready.
		assertTrue(parser.getHeader() != null);
		assertEquals("TEMP1", parser.nextEntry().getValue(LineParameter.NAME));
	}

	@Test
	public void anEditWhileATemplateTypeIsSelectedChangesTheTemplateShown() throws Exception {
		File file = File.createTempFile("cdiaddr", ".csv");
		file.deleteOnExit();
		// This header has ADDRESS_PARAMETERS, so DESCRIPTION is column 9; the setValueAt below
		// takes the index from the header. Each name is TYPE:FIELD, and the combo box selects the
		// type.
		Files.write(file.toPath(), Arrays.asList("NAME,TARGET,BUS,LINE,ADDRESS_BASE,ADDRESS_PARAMETERS,FORMAT,NUMBER,ACCESS,DESCRIPTION",
				"MOTOR:POS,,TEMPLATE,0,0,,INT16,1,READ,motor position",
				"PSU:CURRENT,,TEMPLATE,0,0,,FLOAT,1,READ,supply current",
				"MOTOR:SPEED,,TEMPLATE,0,1,,INT16,1,READWRITE,motor speed"));
		CDIVerify v = new CDIVerify(file, Logger.getAnonymousLogger());
		v.verify();
		CDIDataModel model = v.getCDIDataModel();
		CDITable templates = new CDITable(CDITable.TableType.TEMPLATE, Logger.getAnonymousLogger());
		templates.setDataModel(model);
		// With MOTOR selected, the table shows only model templates 0 and 2, so view row 1 is
		// model template 2.
		find(templates, JComboBox.class).setSelectedItem("MOTOR");
		// the second row shown is MOTOR:SPEED
		find(templates, JTable.class).setValueAt("speed set point", 1, model.getHeader().getIndex(LineParameter.DESCRIPTION));
		assertEquals("speed set point", model.getTemplate(2).getValue(LineParameter.DESCRIPTION));
		// PSU:CURRENT at template 1 is not shown, and the edit must leave it unchanged.
		assertEquals("supply current", model.getTemplate(1).getValue(LineParameter.DESCRIPTION));
	}

	@Test
	public void afterARemoveTheRowInItsPlaceIsEditedAndSelectedRowsAreHighlighted() throws Exception {
		CDIVerify v = new CDIVerify(new File("stubs/cdi/cdiaddr_test.csv"), Logger.getAnonymousLogger());
		v.verify();
		CDIDataModel model = v.getCDIDataModel();
		CDITable entries = new CDITable(CDITable.TableType.ENTRY, Logger.getAnonymousLogger());
		entries.setDataModel(model);
		JTable table = find(entries, JTable.class);
		// TEMP1 is edited and removed, then Clone copies TEMP2, now the row in its place
		table.editCellAt(0, 0);
		click(entries, "Remove");
		click(entries, "Clone");
		// After the remove, rows are TEMP2 and VALVE; Clone appends a copy of TEMP2, so index 2 of
		// the three rows is TEMP2.
		assertEquals("TEMP2", model.getEntry(2).getValue(LineParameter.NAME));
		// the clone, the last row, is removed, then VALVE, the new last row
		click(entries, "Remove");
		click(entries, "Remove");
		// The count goes 3, 2, 3, 2, 1, so only TEMP2 is left.
		assertEquals(1, model.entriesSize());
		// The remaining row is selected, so its renderer has the table's selection background.
		assertEquals(table.getSelectionBackground(), table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1).getBackground());
	}

	/**
	 * Clicks every button in the tree with this text, not just the first.
	 */
	private static void click(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText())) {
				((JButton) c).doClick();
			} else if (c instanceof Container) {
				click((Container) c, text);
			}
		}
	}

	/**
	 * Returns the first component of the type in depth-first order, or null if there is none.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			// A matching component is returned as a whole, without searching inside it.
			T found = type.isInstance(c) ? type.cast(c) : c instanceof Container ? find((Container) c, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
