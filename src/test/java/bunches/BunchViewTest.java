package bunches;

import static org.junit.Assert.assertEquals;

import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.displayers.AcopChart;
import de.pellerio.tine.client.StandInForTests;

import java.awt.Point;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JLabel;

import org.junit.Test;

/** The bunch monitor reads the fill pattern of the stand-in's PETRA bunch scope and shows its sum and fill count. */
public class BunchViewTest
{
	private static Object field(Object o, String name) throws Exception
	{
		Field f = bunchView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test(timeout = 20000)
	public void showsTheBunchCurrentsTheirSumAndTheFilledBunches() throws Exception
	{
		StandInForTests.start();
		bunchView[] v = new bunchView[1];
		java.awt.EventQueue.invokeAndWait(() -> v[0] = new bunchView());
		JLabel filled = (JLabel) field(v[0], "numBunchesLabel");
		while (!filled.getText().equals("36")) Thread.sleep(50);
		float[] currents = (float[]) field(v[0], "bunchCurrents");
		assertEquals(40, currents.length);
		float sum = 0;
		for (float c : currents) sum += c;
		assertEquals(sum, ((float[]) field(v[0], "bunchSum"))[0], 0.5);
		assertEquals(0, currents[39], 1e-6);

		Method click = bunchView.class.getDeclaredMethod("bunchChartClick", AcopEvent.class);
		click.setAccessible(true);
		// the empty bunch 39 goes to the second trend, then the reference bunch 0 is clicked
		for (int bunch : new int[] { 39, 0 })
			java.awt.EventQueue.invokeAndWait(() -> {
				try { click.invoke(v[0], new AcopEvent(v[0], new Point(), 0, 0, bunch, 0, 0)); }
				catch (Exception e) { throw new RuntimeException(e); }
			});
		Thread.sleep(3000); // the trends take a point a second
		AcopChart trend = (AcopChart) field(v[0], "trendChart");
		assertEquals(0, trend.getYDataMax(((int[]) field(v[0], "hTrendDisplay"))[1]), 1e-6);
		v[0].dispose();
	}
}
