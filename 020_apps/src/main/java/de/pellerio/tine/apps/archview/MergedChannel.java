/*
 * Derives a virtual archive channel whose y values come from evaluating a user formula over
 * several source channels. The constructor compiles the formula with the single-letter variables A
 * to Z and keeps its own copy of the map from source channel to variable letter. On the first
 * updateData call, the source with the most x points becomes the master. Its x values form the
 * merged axis, and a listener on its tineData property re-runs updateData whenever that data
 * changes, unless updates are paused. Live settings are passed on to every source, and point
 * counts come from the master once it exists.
 */
package de.pellerio.tine.apps.archview;

import de.congrace.exp4j.Calculable;
import de.congrace.exp4j.ExpressionBuilder;
import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MergedChannel extends ArchiverChannel
{
	/**
	 * Keys are the source channels; values are the letters each one binds to in the formula.
	 */
	private final Map<ArchiverChannel, String> sources;
	private final Calculable evaluationExpression;
	/**
	 * Null until the first updateData call and fixed after that, so the tineData listener is
	 * registered only once.
	 */
	private ArchiverChannel masterChannel;

	/**
	 * Only the expression is filled in; the other connection fields stay empty or take fixed
	 * values.
	 */
	private static ConnectionParameters cp(String expression)
	{
		return new ConnectionParameters("", "", expression, "", AccessMode.POLL, 1000);
	}

	private static HistoryParameters hp(String expression)
	{
		return new HistoryParameters("", "", "", expression, 0);
	}

	public MergedChannel(ArchiverEngine engine, String expression,
			Map<ArchiverChannel, String> sources)
					throws UnknownFunctionException, UnparsableExpressionException
	{
		super(engine, cp(expression), hp(expression), "", "", Double.NaN, Double.NaN, expression, -1, 0, 0, "", null,
				false, null, null);

		this.sources = new HashMap<ArchiverChannel, String>(sources);
		// Throws the declared exceptions when the formula names an unknown function or cannot be
		// parsed, so no channel is built for such a formula.
		this.evaluationExpression = new ExpressionBuilder(expression).withVariableNames(MergeChannelsDialog.VARIABLES)
				.build();

		// The description holds the formula and then one "letter: channel name" line per source.
		StringBuilder sb = new StringBuilder(10000);
		sb.append("<html>").append(expression).append("<br>");
		sources.forEach(
				(channel, variable) -> sb.append(variable).append(": ").append(channel.getName()).append("<br>"));
		sb.append("</html>");
		this.detailedDescription = sb.toString().trim();
		setDescription("Merged Channel");
	}

	@Override
	public String[] getDevicesArray()
	{
		return null;
	}

	ArchiverChannel[] getSourceChannels()
	{
		return sources.keySet().toArray(new ArchiverChannel[sources.size()]);
	}

	void updateData()
	{
		Iterator<ArchiverChannel> it = sources.keySet().iterator();

		if (masterChannel == null) {
			// At least one source is required, because next() throws on an empty map. Ties keep
			// the channel met first, since the comparison is strict, and HashMap order decides
			// which that is.
			masterChannel = it.next();
			while (it.hasNext()) {
				ArchiverChannel c = it.next();
				if (masterChannel.getTineData()[0].length < c.getTineData()[0].length) {
					masterChannel = c;
				}
			}
			// Only changes to the master's data trigger a re-evaluation; changes to other sources
			// alone do not.
			masterChannel.addPropertyChangeListener("tineData", PropertyChangeAdapter.condition(e -> {
				return !pauseUpdates;
			}, e -> {
				updateData();
			}));
		}

		double[] xValues = masterChannel.getTineData()[0];

		double[][] tineData = new double[2][xValues.length];
		Map<ArchiverChannel, DoubleInteger> indices = new HashMap<>();
		// Each source starts at index 0. After each lookup, the index returned by getValueAt is
		// stored and passed into the next lookup for that channel.
		sources.keySet().forEach(c -> indices.put(c, DoubleInteger.of(0.0, 0)));
		// Walks the master's x values from last to first, so each channel's stored index follows
		// the same direction.
		for (int i = xValues.length - 1; i > -1; i--) {
			// set the x value for the current index
			double x = xValues[i];
			tineData[0][i] = x;
			// set all variables to the values on this x position
			sources.forEach((channel, c) -> {
				DoubleInteger di = indices.get(channel);
				di = channel.getValueAt(x, di.index);
				indices.put(channel, di);
				// The compiled formula is shared across all points, so every source variable must
				// be set before calculate is called.
				evaluationExpression.setVariable(c, di.value);
			});
			// now evaluate
			tineData[1][i] = evaluationExpression.calculate();
		}
		if (xValues.length > 0) {
			// The result at the last x index becomes the last received value; an empty axis leaves
			// that value unchanged.
			setLastReceivedValue(tineData[1][xValues.length - 1]);
		}
		setTineData(tineData);
	}

	@Override
	public void setLive(boolean live)
	{
		// Only the sources are switched; no live state of this channel itself is set here.
		sources.keySet().forEach(c -> {
			c.setLive(live);
		});
	}

	@Override
	public void setLiveSpan(long liveSpan)
	{
		sources.keySet().forEach(c -> {
			c.setLiveSpan(liveSpan);
		});
	}

	@Override
	public int getTotalNumberOfPointsCentral()
	{
		// Before the first updateData call there is no master, so the count falls back to the
		// length of this channel's own data.
		if (masterChannel == null) {
			return tineData[0].length;
		}
		return masterChannel.getTotalNumberOfPointsCentral();
	}

	@Override
	public int getTotalNumberOfPointsLocal()
	{
		if (masterChannel == null) {
			return tineData[0].length;
		}
		return masterChannel.getTotalNumberOfPointsLocal();
	}
}
