package de.pellerio.acop.print.logbook;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

import org.junit.Test;

/**
 * A logbook print shows the window, also where its borders can't paint into the printer's graphics.
 */
public class PrintUtilitiesTest {

	@Test
	public void aWindowWithEtchedBordersPrintsOnAFlippedPage() throws Exception {
		JPanel window = new JPanel();
		window.setBorder(new EtchedBorder());
		window.setBackground(Color.RED);
		window.setSize(200, 100);
		PrintUtilities print = new PrintUtilities(window, null, true);

		BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		// printers hand a graphics whose y axis points up
		g.translate(0, 792);
		g.scale(1, -1);
		assertEquals(Printable.PAGE_EXISTS, print.new ContentPrintable("PETRA", null).print(g, new PageFormat(), 0));
		assertEquals(Color.RED.getRGB(), page.getRGB(72 + 100, 792 - 72 - 60));
	}
}
