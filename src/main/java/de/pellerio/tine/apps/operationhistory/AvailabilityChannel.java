/*
 * Models one system's availability as a step trace of 0 and 1 values over time, drawn at a
 * vertical offset on the availability chart. The trace is rebuilt from sub-channels: a channel
 * listens to those added with addChannel, and each "tineData" change of one of them makes
 * updateTineData rebuild this channel's data from the first sub-channel. That rebuild keeps an
 * uncorrected copy and, while corrections are enabled, overlays the manual corrections given to
 * setCorrections as forced steps. The span queries read either the uncorrected copy or the
 * corrected tineData, clipped to a millisecond window, and getData lifts each y value by the
 * offset for drawing.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.channel.CommonTrendChannel;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.AvailCor;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public class AvailabilityChannel extends CommonTrendChannel {

	/**
	 * One sample of the rebuilt trace. Equality and hash use x truncated to a whole number, so two
	 * points in the same whole x count as one for remove and indexOf, while sorting compares the
	 * exact x.
	 */
	static class Point implements Comparable<Point> {
		double x;
		double y;
		double yDiff;

		Point(double x, double y, double yDiff) {
			this.x = x;
			this.y = y;
			this.yDiff = yDiff;
		}

		@Override
		public String toString() {
			return x + ", " + y;
		}

		@Override
		public int compareTo(Point o) {
			return Double.compare(this.x, o.x);
		}

		@Override
		public int hashCode() {
			return (int) x;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (obj.getClass() != getClass()) {
				return false;
			}
			Point p = (Point) obj;
			return (int) this.x == (int) p.x;
		}
	}

	/**
	 * Vertical offset added to each y value in getData; the chart also uses it to stack channels,
	 * set the y range and place name labels.
	 */
	private int offset;
	/**
	 * Base figure of getDifferenceAll, raised by totalCorrection while corrections are applied.
	 */
	private double differenceAll;
	/**
	 * Virtual channels are skipped by AvailabilityChart.addChannels.
	 */
	private boolean virtual;

	protected Supplier<ExecutorService> executorSupplier;
	
	/**
	 * Sub-channels this channel listens to; only the first supplies data in updateTineData.
	 */
	protected List<AvailabilityChannel> channels = new ArrayList<>();
	protected List<AvailCor> corrections = new ArrayList<>();
	protected boolean applyCorrections = true;
	/**
	 * Copy of the first sub-channel's data before corrections; it starts empty, so getActiveSpans
	 * finds no spans until the first update.
	 */
	protected double[][] tineDataWithoutCorrection = new double[2][0];

	protected final String name;
	protected int totalCorrection;

	protected AvailabilityChannel(DefaultApplicationService<? extends CommonTrendChannel> engine, ConnectionParameters connectionParameters,
			HistoryParameters historyParameters, String name, int offset, double differenceAll, boolean virtual,  Supplier<ExecutorService> executor) {
		super((DefaultApplicationService) engine, connectionParameters, historyParameters, "", Double.MAX_VALUE, 0, "",
				0, 0);
		this.offset = offset;
		this.name = name;
		this.differenceAll = differenceAll;
		this.virtual = virtual;
		this.executorSupplier = executor;
	}

	@Override
	protected ExecutorService getExecutor() {
		// Without a supplier the inherited executor is used; otherwise the supplier is asked on
		// each call.
		if(executorSupplier == null) {
			return super.getExecutor();
		}
		return executorSupplier.get();
	}

	@Override
	protected double[][] getData(double[][] orgData) {
		double[][] data = super.getData(orgData);
		// Shifts y in place on the array the superclass returned, e.g. a value of 1 with offset 4
		// is drawn at 5.
		for (int i = 0; i < data[0].length; i++) {
			data[1][i] += offset;
		}
		return data;
	}

	void setApplyCorrections(boolean applyCorrections) {
		this.applyCorrections = applyCorrections;
	}

	void setCorrections(List<AvailCor> newCorrections, int totalCorrection) {
		corrections.clear();
		// Only corrections whose system equals this channel's name, ignoring case, are kept; the
		// same list object is refilled, so the list from getCorrections shows the new contents.
		newCorrections.stream().filter(c -> name.equalsIgnoreCase(c.getSystem())).forEach(c -> corrections.add(c));
		this.totalCorrection = totalCorrection;
	}

	int getCorrection() {
		return totalCorrection;
	}

	public int getOffset() {
		return offset;
	}

	void setOffset(int offset) {
		this.offset = offset;
	}
	
	public double getDifferenceAll() {
		// With differenceAll 3 and totalCorrection 2 this gives 5 while corrections are applied,
		// else 3.
		return applyCorrections ? differenceAll + totalCorrection : differenceAll;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public String getName() {
		return connectionParameters.getDeviceProperty();
	}

	@Override
	public AcopDisplayMode getPreferredDisplayMode() {
		return AcopDisplayMode.BarLine;
	}

	// Takes the data of the first sub-channel and, if enabled, applies this channel's corrections to it
	void updateTineData() {
		// Without sub-channels the data is left unchanged.
		if (channels.size() == 0) {
			return;
		}
		double[][] data = getChannels().get(0).getTineData();
		
		int length = data[0].length;
		// Room for each sample plus a start and a stop point per correction.
		List<Point> newData = new ArrayList<>(length + corrections.size() * 2);
		
		tineDataWithoutCorrection = new double[2][length];
		if(data[0].length > 0) {
			for (int j = 0; j < length; j++) {
				tineDataWithoutCorrection[0][j] = data[0][j];
				tineDataWithoutCorrection[1][j] = data[1][j];
			}
		}
		
		if (this.applyCorrections && data[0].length > 0) {

			// Each sample gets +1 for each covering available correction and -1 for each covering
			// unavailable one, then is clamped to 0..1; e.g. a 0 inside one available correction
			// becomes 1, and a 1 inside two unavailable ones becomes 0.
			for (int j = 0; j < data[0].length; j++) {
				if(j  >= length) {
					break;
				}
				
				int correction = 0;
				for (AvailCor sc : corrections) {
					if (sc.getStartTime() <= data[0][j] && sc.getStopTime() >= data[0][j]) {
						correction += sc.getIsAvailable() ? 1 : -1;
					}
				}
				double d = data[1][j] + correction;
				if (d < 0) {
					d = 0;
				}
				if (d > 1) {
					d = 1;
				}
				newData.add(new Point(data[0][j], d, 0));
				
			}
		}
		double[][] dataToSet = null;
		if (applyCorrections) {
			// Each correction then forces a step: at its start the corrected value (1 if
			// available, 0 if not), replacing any point with the same whole x, and at its stop the
			// opposite value.
			for (AvailCor c : corrections) {
				int corr = 0;
				if (c.getIsAvailable()) {
					corr = 1;
				} else {
					corr = 0;
				}
				Point p = new Point(c.getStartTime(), corr, 0);
				newData.remove(p);
				newData.add(p);

				p = new Point(c.getStopTime(), corr == 0 ? 1 : 0, 0);

				// An existing point with the same whole x as the stop is replaced only if the next
				// point in list order has the stop's y; otherwise it stays and no stop point is
				// added.
				int idx = newData.indexOf(p);

				if (idx >= 0) {
					if (idx < newData.size() - 1) {
						Point p2 = newData.get(idx + 1);
						if (Double.compare(p2.y, p.y) == 0) {
							newData.remove(p);
							newData.add(p);
						}
					}
				} else {
					newData.add(p);
				}
			}
			
			// Points were appended out of order, so sorting by exact x restores time order; e.g.
			// samples (100,0) and (200,0) with an available correction 150 to 180 give (100,0),
			// (150,1), (180,0), (200,0).
			Collections.sort(newData);
			dataToSet = new double[2][newData.size()];
			for (int i = 0; i < dataToSet[0].length; i++) {
				dataToSet[0][i] = newData.get(i).x;
				dataToSet[1][i] = newData.get(i).y;
			}
		} else {
			// With corrections off the uncorrected copy itself becomes the data, so both fields
			// share one array.
			dataToSet = tineDataWithoutCorrection;
		}
		setTineData(dataToSet);
	}

	void addChannel(AvailabilityChannel c) {
		channels.add(c);
		// This registration is what routes a sub-channel's data change to updateTineData through
		// propertyChange.
		c.addPropertyChangeListener(this);
	}

	List<AvailabilityChannel> getChannels() {
		return Collections.unmodifiableList(channels);
	}

	@Override
	public void destroy() {
		super.destroy();
		// Sub-channels are destroyed along with this channel.
		for (AvailabilityChannel c : channels) {
			c.destroy();
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if("tineData".equals(evt.getPropertyName())) {
			updateTineData();
		}
	}

    /** returns the system that this channel is about */
    String getSystem() {
        return name;
    }

    /**
     * Gets the start and end time, when this channel is active/available, that fall into the specified
     * timeframe.
     * When 'false' is specified for the 'available' parameter, the active spans for the unavailability is returned.
     * The corrections are not applied.
     * @param from
     * @param to
     * @param available
     */
    DateSpan[] getActiveSpans(long from, long to, boolean available) {
        List<DateSpan> list = new ArrayList<DateSpan>();
        int val = available?1:0;
        // A run starts at the first sample with the wanted value and ends at the first later
        // sample with another value, or at the last sample if the run reaches the end; a run that
        // starts before from but ends inside the window is cut to start at from.
        for (int i=0;i<tineDataWithoutCorrection[0].length;i++) {
            if (tineDataWithoutCorrection[1][i]==val) {
                Date startDate = new Date(Utilities.toUTC(tineDataWithoutCorrection[0][i]));
                while (i<tineDataWithoutCorrection[0].length && tineDataWithoutCorrection[1][i]==val) i++;
                if (i==tineDataWithoutCorrection[0].length) i--;
                Date endDate = new Date(Utilities.toUTC(tineDataWithoutCorrection[0][i]));
                long start = startDate.getTime();
                long end = endDate.getTime();
                // Samples are in time order, so the first run starting after to ends the scan.
                if (start>to) break;
                if (start>=from && end<=to) {
                    list.add(new DateSpan(startDate, endDate));
                } else if (start>=from && start<=to) {
                    list.add(new DateSpan(startDate, new Date(to)));
                } else if (end>=from && end<=to) {
                    list.add(new DateSpan(new Date(from), endDate));
                } else if (start<from && end>to) {
                    list.add(new DateSpan(new Date(from), new Date(to)));
                }
            }

        }
        return list.toArray(new DateSpan[list.size()]);
    }

    /**
     * Gets the start and end time, when this channel is active/available, that fall into the specified
     * timeframe.
     * When 'false' is specified for the 'available' parameter, all periods, where there is time markers, are returned.
     * The corrections are applied.
     * @param from
     * @param to
     * @param available
     */
    DateSpan[] getActiveSpansWithCorrections(long from, long to, boolean available) {
        List<DateSpan> list = new ArrayList<DateSpan>();
        int val = available?0:1; //as we want the not available, that should normally show a time marker
        // Sample x values are compared in seconds, hence the division by 1000; samples before from
        // are skipped, so a run that began earlier is reported from its first sample inside the
        // window.
        double fromm = from/1000d;
        double too = to/1000d;
        for (int i=0;i<tineData[0].length;i++) {
            if (tineData[0][i]<fromm) continue;
            if (tineData[0][i]>too) break;
            // With available true this matches samples that are not 0, with false those that are
            // not 1.
            if (tineData[1][i]!=val) {
                Date startDate = new Date(Utilities.toUTC(tineData[0][i]));
                while (i<tineData[0].length && tineData[1][i]!=val) i++;
                if (i==tineData[0].length) i--;
                Date endDate = new Date(Utilities.toUTC(tineData[0][i]));
                long start = startDate.getTime();
                long end = endDate.getTime();
                if (start>to) break;
                if (start>=from && end<=to) {
                    list.add(new DateSpan(startDate, endDate));
                } else if (start>=from && start<=to) {
                    list.add(new DateSpan(startDate, new Date(to)));
                } else if (end>=from && end<=to) {
                    list.add(new DateSpan(new Date(from), endDate));
                } else if (start<from && end>to) {
                    list.add(new DateSpan(new Date(from), new Date(to)));
                }
            }
        }
        return list.toArray(new DateSpan[list.size()]);
    }

    AvailCor[] getAvailabilityCorrections(long from, long to) {
        double s = from/1000d;
        double e = to/1000d;
        List<AvailCor> corrections = new ArrayList<AvailCor>();
        for (AvailCor sc : this.corrections) {
            if (name.equalsIgnoreCase(sc.getSystem())) {
                // Keeps corrections overlapping the window: starting before its end and stopping
                // at or after its start, both in seconds.
                if (sc.getStartTime()<e && sc.getStopTime()>=s) {
                    corrections.add(sc);
                }
            }
        }
        return corrections.toArray(new AvailCor[corrections.size()]);
    }

    /** The corrections of this channel's system, as set by setCorrections. */
    List<AvailCor> getCorrections() {
        return corrections;
    }

    /** The channel of failures whose system is not known, which blames no system. */
    boolean isUnknown() {
        return "unknown".equalsIgnoreCase(name);
    }
}
