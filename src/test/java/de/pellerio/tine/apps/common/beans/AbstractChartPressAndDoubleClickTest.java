package de.pellerio.tine.apps.common.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.acop.chart.Acop;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.tine.apps.common.ChartMouseAdapter;

import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A chart hands a mouse press (where the operation-history viewer's "Select Area" takes the ends of
 * a correction), a double click (click count 2) and, with its popup off, a right click (where the
 * correction dialogs open their menu) on to its chart mouse listeners.
 */
public class AbstractChartPressAndDoubleClickTest {

	private static class Chart extends AbstractChart {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean canAutoScale() {
			return true;
		}

		@Override
		protected void redraw() {
		}

		@Override
		public AcopGraphParameters[] exportParameters() {
			return new AcopGraphParameters[0];
		}
	}

	private static Chart chart() {
		Chart chart = new Chart();
		chart.getAcop().setSize(400, 300);
		chart.getAcop().draw(new double[] { 4, 9, 6 }, new double[] { 100, 200, 300 });
		chart.autoScaleOnce();
		return chart;
	}

	@Test(timeout = 10000)
	public void pressAndDoubleClickReachTheListeners() throws Exception {
		Chart chart = chart();
		Acop acop = chart.getAcop();
		List<ChartMouseEvent> pressed = new ArrayList<>(), clicked = new ArrayList<>();
		chart.addChartMouseListener(new ChartMouseAdapter() {
			@Override
			public void chartMousePressed(ChartMouseEvent e) {
				pressed.add(e);
			}

			@Override
			public void chartMouseClicked(ChartMouseEvent e) {
				clicked.add(e);
			}
		});
		// the mouse events come through the event queue, as from the screen
		int x = acop.getWidth() / 2, y = acop.getHeight() / 2;
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new MouseEvent(acop, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new MouseEvent(acop, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 2, false, MouseEvent.BUTTON1));
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, pressed.size());
		assertEquals(MouseEvent.BUTTON1, pressed.get(0).getTrigger().getButton());
		// the x value of the point pressed, inside the data range
		assertTrue(pressed.get(0).getXValue() > 100 && pressed.get(0).getXValue() < 300);
		assertEquals(1, clicked.size());
		assertEquals(2, clicked.get(0).getTrigger().getClickCount());
	}

	@Test(timeout = 10000)
	public void aRightClickReachesTheListenersOfAChartWithoutPopup() throws Exception {
		Chart chart = chart();
		Acop acop = chart.getAcop();
		acop.setPopupEnabled(false);
		List<ChartMouseEvent> clicked = new ArrayList<>();
		chart.addChartMouseListener(ChartMouseAdapter.clicked(clicked::add));
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(acop, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				MouseEvent.BUTTON3_DOWN_MASK, acop.getWidth() / 2, acop.getHeight() / 2, 1, false, MouseEvent.BUTTON3));
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, clicked.size());
		assertEquals(MouseEvent.BUTTON3, clicked.get(0).getTrigger().getButton());
	}
}
