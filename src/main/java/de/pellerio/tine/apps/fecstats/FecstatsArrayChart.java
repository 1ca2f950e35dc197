/*
 * Draws the channel's per-server values as a histogram labelled with server names and highlights
 * chosen servers in green. Names to highlight are stored and mapped to indices in the sorted
 * server list whenever a channel is set or sends "serverArrays", because regrouping can move
 * servers to other indices; tags are reapplied after each draw. Mouse zoom stores the visible x
 * span, which limits the bin width on the next draw. Tooltips show the FEC under the cursor, its
 * servers and the value.
 */
package de.pellerio.tine.apps.fecstats;

import de.pellerio.acop.chart.AcopAdapter;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopDrawStyleEnum;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.chart.AcopFFTEnum;
import de.pellerio.tine.apps.common.beans.ArrayChart;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FecstatsArrayChart extends ArrayChart<FecstatsArrayChannel> {

	private static final long serialVersionUID = 1L;

	private double zoomXMax;
	private double zoomXMin;

	/**
	 * Indices of tagged names in the server array; rebuilt from taggedDevices whenever the server
	 * order may have changed.
	 */
	private ArrayList<Integer> taggedIndices = new ArrayList<Integer>();
	private String[] taggedDevices;

	private void retagChart() {
		for (Integer i : taggedIndices) {
			tag(i, Color.green);
		}
	}

	public void setTaggedDevices(String[] devices) {
		taggedDevices = devices;
		tagDevices(devices);
	}

	/**
	 * Names not found among the server devices are skipped; with no channel the names stay in
	 * taggedDevices and setChannel applies them later.
	 */
	private void tagDevices(String[] devices) {
		if (devices == null) {
			return;
		}
		if (getChannel() == null) {
			return;
		}
		// Old tags are removed first, so a server that moved or dropped out is not left
		// highlighted.
		for (Integer i : taggedIndices) {
			unTag(i);
		}
		taggedIndices.clear();
		List<String> serverDevices = Arrays.asList(getChannel()
				.getServerDevicesArray());
		for (String s : devices) {
			int idx = serverDevices.indexOf(s);
			if (idx > -1) {
				taggedIndices.add(idx);
			}
		}
		retagChart();
	}

	@Override
	public void setChannel(FecstatsArrayChannel c) {
		super.setChannel(c);
		if (taggedDevices != null) {
			tagDevices(taggedDevices);
		}
	}

	protected class FecstatsArrayChannelListener extends
			ArrayChart.ArrayChannelListener {
		protected FecstatsArrayChannelListener() {
			super(FecstatsArrayChart.this);
		}

		protected void handlePropertyChangeEvent(PropertyChangeEvent e) {
			String prop = e.getPropertyName();
			// Server order may have changed, so the bins are reset and the tags remapped.
			if ("serverArrays".equals(prop)) {
				resetBins();
				tagDevices(taggedDevices);
			} else {
				super.handlePropertyChangeEvent(e);
			}
		}
	};

	public FecstatsArrayChart() {
		getAcop().addAcopListener(new AcopAdapter() {
			// The stored span lets drawArrayData size the bins for the zoomed range.
			public void acopMouseZoom(AcopEvent zoom) {
				zoomXMax = zoom.getZoomXMax();
				zoomXMin = zoom.getZoomXMin();
				resetBins();
			}
		});
		getAcop().setXlabelRotation(-30);
		getAcop().setXTicks(25);
		getAcop().setFrameBottomOffset(60);
		getAcop().setFrameRightOffset(40);

		getAcop().setTextAntiAliasing(true);
	}

	@Override
	public void removeAllChannels() {
		// taggedDevices is kept, so the tags return when a channel is set again.
		setChannel(null);
	}

	protected void updateTitle() {
		super.setSuperTitle(title
				+ " "
				+ Utilities.simpleFullFormat(new Date(getChannel()
						.getArrayDataTimestamp())));
	}

	@Override
	protected void drawArrayData() {
		if (getChannel() == null) {
			return;
		}
		updateTitle();
		getAcop().setForeground(new Color(255, 100, 100));
		getAcop().setDrawStyle(AcopDrawStyleEnum.PS_SOLID.ordinal());
		getAcop().setDisplayMode(AcopDisplayMode.SimpleHistogram.ordinal());

		double[] a = getChannel().getServerArrayData();

		if (a != null) {
			// Takes the narrower of the widths for all bins and for the zoomed span; a zero span
			// yields 1.
			int width = Math.min(calculateBinWidth(a.length),
					calculateBinWidth((int) (zoomXMax - zoomXMin)));
			getAcop().setDrawWidth(width);
		} else {
			a = new double[0];
		}

		getAcop().setXTicks(Math.min(25, a.length));

		// A negative handle means nothing is drawn yet: the first draw creates the data set, and
		// later draws only refresh it.
		if (dataHandle < 0) {
			String[] names = getChannel().getServerDevicesArray();
			// Names serve as x labels only without FFT and when they match the value count; an
			// x-axis array takes precedence over them.
			if (getFFTType() != AcopFFTEnum.NoFFT) {
				names = null;
			}

			if (names != null) {
				if (names.length != a.length) {
					names = null;
				}
			}

			double[] xAxis = getXAxisData();
			if (xAxis != null) {
				dataHandle = getAcop().draw(a, xAxis, null, null, 0, 0);
			} else {
				dataHandle = getAcop().draw(a, null, null, names, 0, 0);
			}
		} else {
			// store current axis data
			double[] xAxis = getXAxisData();
			getAcop().refreshScreen(a, dataHandle, xAxis);
		}
		tagChannels();
		if (dataHandle >= 0) {
			double yMin = getAcop().getYDataMin(dataHandle);
			double yMax = getAcop().getYDataMax(dataHandle);
			double std = getAcop().getYDataStdDiv(dataHandle);
			double mean = getAcop().getYDataMean(dataHandle);
			getChannel().setStatisticalParameters(yMin, yMax, mean, std);
		}

		if (isXAutoScale() || isYAutoScale()) {
			autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(),
					isYAutoScale());
		}
		// Reapplied after drawing and autoscaling, so the highlights survive the redraw.
		retagChart();
	}

	/**
	 * Divides 80% of the chart width, less both frame widths and the left and right offsets, among
	 * the bins and leaves a one-pixel gap. Example: width 1000 gives 800; a frame width of 5 and
	 * offsets of 50 and 40 leave 700; 100 bins give 7, which is returned as 6. Zero bins or no
	 * space gives 1.
	 */
	private int calculateBinWidth(int numberOfBins) {
		int space = (int) (0.8 * (double) getAcop().getWidth());
		space -= (2 * getAcop().getFrameWidth())
				+ getAcop().getFrameLeftOffset() + getAcop().getFrameRightOffset();
		if (numberOfBins != 0 && space > 0) {
			int width = space / numberOfBins;
			if (width > 1) {
				return width - 1;
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

	/**
	 * The x range comes from the x-axis endpoints when they exist, otherwise from -0.5 to the
	 * server count; the zoom span restarts at 0.
	 */
	protected synchronized void initializeMinMax() {
		if (channel == null) {
			return;
		}
		double max = 0;
		double min = -0.5;
		double[] xAxis = getXAxisData();
		if (xAxis != null && xAxis.length >= 1) {
			min = xAxis[0];
			max = xAxis[xAxis.length - 1];
		} else {
			if (getChannel().getServerDevicesArray() != null) {
				max = getChannel().getServerDevicesArray().length;
			} else {
				max = getChannel().getServerArrayData().length;
			}
		}
		setXRangeMax(max);
		setXRangeMin(min);
		zoomXMax = getXRangeMax();
		zoomXMin = 0;
	}

	protected ArrayChart.ArrayChannelListener getChannelListener() {
		if (channelListener == null) {
			channelListener = new FecstatsArrayChannelListener();
		}
		return channelListener;
	}

	@Override
	protected String extractTooltipText(AcopEvent evt) {
		// Maps the histogram index to a server, its FEC and that FEC's servers. Past the names,
		// the index itself is used as the label; past the values, the mouse y. Example: index 2
		// over [s0, s1, s2, s3], with s2 on FEC A, gives A, A's servers in brackets, then the
		// formatted value.
		if (channel != null && channel.getServerDevicesArray() != null
				&& channel.getServerArrayData() != null) {
			StringBuilder sb = new StringBuilder(200);
			int index = evt.getHistoIndex();
			String fec = null;
			String[] server = null;
			if (channel.getServerDevicesArray().length > index) {
				fec = channel.getFECNameForServer(channel
						.getServerDevicesArray()[index]);
				server = channel.getServersForFec(fec);
			} else {
				fec = String.valueOf(index);
				server = new String[] { fec };
			}
			sb.append(fec);
			sb.append(' ');
			sb.append(Arrays.toString(server));
			if (channel.getServerArrayData().length > index) {
				sb.append(',').append(' ');
				sb.append(format(channel.getServerArrayData()[index]));
			} else {
				sb.append(',').append(' ');
				sb.append(format(evt.getMousePositionY()));
			}
			return sb.toString();
		}
		return "";
	}

}
