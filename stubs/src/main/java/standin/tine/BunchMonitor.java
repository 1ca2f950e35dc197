/*
 * Stand-in for a storage ring's bunch current monitor (not for outside code): computes the values
 * of the data-file server PETRA/BunchScope.Data (bunch currents, bunch profiles, their sum and
 * the fill statistics) from a fill pattern that loses beam and is topped up, and the beam current
 * of PETRA/GLOBALS. The values go into the server's stored values, so every stock property and
 * the history services see them like any other value.
 */
package standin.tine;

import de.pellerio.tine.dataUtils.TDataType;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class BunchMonitor
{
	/** Filled bunches (the rest is the gap), the current a top-up fills a bunch to (mA), the beam lifetime (s). */
	private static final int FILLED = 36;
	private static final double TARGET = 100.0 / FILLED, LIFETIME = 36000, TOPUP_PERIOD = 20;

	private final StandInServer srv;
	private final StandInData.Server scope, globals;
	private final double[] current;
	private final Random random = new Random();
	private long last = System.currentTimeMillis(), lastTopUp = last;

	private BunchMonitor(StandInServer srv, StandInData.Server scope, StandInData.Server globals)
	{
		this.srv = srv;
		this.scope = scope;
		this.globals = globals;
		current = new double[scope.devices.size()];
		for (int i = 0; i < current.length && i < FILLED; i++) current[i] = TARGET * (0.95 + 0.1 * random.nextDouble());
	}

	/** Called by StandInServer: starts computing when the data file has PETRA/BunchScope.Data. */
	static void register(StandInServer srv)
	{
		StandInData.Server s = srv.data.server("PETRA/BunchScope.Data");
		if (s == null) return;
		BunchMonitor m = new BunchMonitor(srv, s, srv.data.server("PETRA/GLOBALS"));
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "stand-in bunch monitor");
			t.setDaemon(true);
			return t;
		});
		m.step();
		timer.scheduleAtFixedRate(m::step, 500, 500, TimeUnit.MILLISECONDS);
	}

	/** Beam decay since the last step, a top-up of the weakest bunch when due, then the served values. */
	synchronized void step()
	{
		long now = System.currentTimeMillis();
		double decay = Math.exp(-(now - last) / 1000.0 / LIFETIME);
		last = now;
		for (int i = 0; i < current.length; i++) current[i] *= decay;
		if (now - lastTopUp >= TOPUP_PERIOD * 1000)
		{
			lastTopUp = now;
			int weakest = 0;
			for (int i = 1; i < Math.min(FILLED, current.length); i++)
				if (current[i] < current[weakest]) weakest = i;
			current[weakest] = TARGET * (1 + 0.02 * random.nextGaussian());
		}
		float threshold = (float) number(scope, "BunchFill.IThreshold");
		float sum = 0, max = 0;
		int filled = 0, maxIndex = 0;
		for (int i = 0; i < current.length; i++)
		{
			sum += current[i];
			if (current[i] > threshold) filled++;
			if (current[i] > max)
			{
				max = (float) current[i];
				maxIndex = i;
			}
		}
		for (int k = 0; k < current.length; k++)
		{
			String d = scope.devices.get(k);
			float[] from = new float[current.length - k];
			for (int i = 0; i < from.length; i++) from[i] = (float) (current[k + i] * (1 + 0.002 * random.nextGaussian()));
			put(scope, d, "I.Bunch", new TDataType(from));
			put(scope, d, "BunchTrace", new TDataType(profile(scope.prop("BunchTrace").size, current[k])));
			put(scope, d, "I.Sum", new TDataType(new float[] { sum }));
			put(scope, d, "BunchFill.N", new TDataType(new int[] { filled }));
			put(scope, d, "BunchFill.IMaximum", new TDataType(new float[] { max, maxIndex }));
		}
		if (globals != null)
			for (String d : globals.devices) put(globals, d, "BeamCurrent", new TDataType(new float[] { sum }));
	}

	/** A gaussian bunch of the given peak current in the middle of n samples, with a little noise. */
	private float[] profile(int n, double peak)
	{
		float[] y = new float[n];
		double sigma = n / 16.0;
		for (int i = 0; i < n; i++)
			y[i] = (float) (peak * Math.exp(-0.5 * Math.pow((i - n / 2.0) / sigma, 2)) + 0.01 * TARGET * random.nextGaussian());
		return y;
	}

	private double number(StandInData.Server s, String prop)
	{
		TDataType v = srv.generate(s, s.devices.get(0), s.prop(prop), null);
		return Double.parseDouble(StandInServer.text(v).split(";")[0]);
	}

	private static void put(StandInData.Server s, String device, String prop, TDataType v)
	{
		if (s.prop(prop) != null) s.values.put((device + "/" + s.prop(prop).name).toUpperCase(), v);
	}
}
