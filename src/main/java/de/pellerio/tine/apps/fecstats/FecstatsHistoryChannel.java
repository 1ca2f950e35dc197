/*
 * Turns a channel's visible time series of a running count into a histogram: per-bin sums of the
 * rises between consecutive samples.
 */
package de.pellerio.tine.apps.fecstats;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.channel.CommonAnnotatedChannel;

public class FecstatsHistoryChannel extends CommonAnnotatedChannel {

	public FecstatsHistoryChannel() {
	}

	public FecstatsHistoryChannel(DefaultApplicationService<? extends FecstatsArrayChannel> engine,
			ConnectionParameters connectionParameters, HistoryParameters ihp, String units, double max, double min,
			String description) {
		super((DefaultApplicationService) engine, connectionParameters, ihp, units, max, min, description, 0, 0);
	}

	/**
	 * Returns {bin centres, increments} with span/binSize bins, rounded up. Each sample's change
	 * from the previous sample goes into the bin of the later sample, and a decrease subtracts.
	 * E.g. times 0,10,20,25, values 0,3,5,9, binSize 10: three bins centred at 5, 15 and 25 hold
	 * 0, 3 and 6.
	 */
	public double[][] getHistogramData(long binSize) {
		if (binSize == 0) {
			return new double[0][0];
		}
		double[][] originalData = getVisibleData();
		if ((originalData.length == 0) || (originalData[0].length == 0)) {
			return new double[0][0];
		} else {
			double startTime = originalData[0][0];
			double endTime = originalData[0][originalData[0].length - 1];
			double span = endTime - startTime;
			int binNum=(int) (span / binSize);
			if (Double.compare(span / binSize, Math.floor(span / binSize)) != 0) {
				binNum++;
			}
			// When all samples share one time, the result is an empty two-row array, which the
			// chart treats as drawable but empty, unlike the zero-row result for binSize zero or
			// no data.
			if((binNum == 0)) {
				return new double[2][0];
			}
			double[][] result = new double[2][binNum];
			for (int i = 0; i < result[0].length; i++) {
				result[0][i] = startTime + i * binSize + binSize / 2.0;
			}
			for (int i = 1; i < originalData[0].length; i++) {
				int binIdx = (int) ((originalData[0][i] - startTime) / binSize);
				// a point exactly at the end of the span belongs to the last bin
				if (binIdx >= binNum) {
					binIdx = binNum - 1;
				}
				result[1][binIdx] = result[1][binIdx] + (originalData[1][i] - originalData[1][i - 1]);
			}
			return result;
		}
	}

}
