package de.pellerio.tine.apps.operationhistory;

import com.cosylab.util.DateSpan;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.channel.CommonTrendChannel;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.AvailCor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * Channel showing one system's availability with its corrections. Preview corrections are kept in
 * a separate list so they can be taken out again without touching the others.
 */
public class AvailabilityCorrectionsChannel extends AvailabilityChannel {
    private List<AvailCor> previewCorrections = new ArrayList<>();

    protected AvailabilityCorrectionsChannel(DefaultApplicationService<? extends CommonTrendChannel> engine, ConnectionParameters conPars, HistoryParameters histPars, String name, Supplier<ExecutorService> executor) {
        super(engine, conPars, histPars, name, 0, 1, false, executor);
    }

    @Override
    public boolean equals(Object obj) {
        // channels that are otherwise equal must also share the same offset
        boolean b = super.equals(obj);
        if (!b) return false;
        // The cast relies on super.equals having already returned false for any object that is not
        // of this class.
        AvailabilityCorrectionsChannel ch = (AvailabilityCorrectionsChannel) obj;
        return getOffset() == ch.getOffset();
    }

    /**
     * find the nearest timestamp in the tine data for the given double value, timestamp-wise
     * @return timestamp
     */
    double snap(double x, boolean down) {
        double[][] data = getTineData();
        if (data[0].length==0) return x;
        if (x<data[0][0]) return data[0][0];
        int length = data[0].length-1;
        if (x>=data[0][length]) return data[0][length];
        for (int i=0;i<length;i++) {
            // The upper bound is exclusive, so an x equal to a timestamp matches the interval
            // starting there, as in getValueAt.
            if (data[0][i]<=x && data[0][i+1]>x) {
                double val = data[1][i];

                if (down) {
                    for (int j=i-1;j>-1;j--) {
                        if (data[1][j]!=val) return data[0][j+1];
                    }
                } else {
                    for (int j=i+1;j<=length;j++) {
                        if (data[1][j]!=val) return data[0][j];
                    }
                }
                // A run reaching the first or the last sample snaps to it.
                return data[0][down ? 0 : length];

            }

        }
        return x;
    }

    /**
     * returns null, if no data
     */
    String getValueAt(double x, boolean includeOriginalState) {
        // A correction covering x overrides the data. The "original" state is shown as the
        // negation of the corrected one.
        for (AvailCor s : corrections) {
            if (s.getStartTime()<=x && s.getStopTime()>=x) return includeOriginalState ?
                    (!s.getIsAvailable() + " -> " + s.getIsAvailable()) : (s.getIsAvailable() + "");
        }
        double[][] data = getTineData();
        if (data[0].length==0) return null;
        if (x<=data[0][0]) return data[1][0]+"";
        int length = data[0].length-1;
        if (x>=data[0][length]) return data[1][length]+"";
        // Between samples the value of the sample at or before x holds. The upper bound is
        // exclusive here, as in snap.
        for (int i=0;i<length;i++) {
            if (data[0][i]<=x && data[0][i+1]>x) {
                return data[1][i]+"";
            }
        }
        return null;
    }

    /**
     * returns true, if no data
     */
    boolean getValueAt(double x) {
        for (AvailCor s : corrections) {
            if (s.getStartTime()<=x && s.getStopTime()>=x) {
                return s.getIsAvailable();
            }
        }
        double[][] data = getTineData();
        if (data[0].length==0) return true;
        if (x<=data[0][0]) return data[1][0]==1;
        int length = data[0].length-1;
        if (x>=data[0][length]) return data[1][length]==1;
        for (int i=0;i<length;i++) {
            if (data[0][i]<=x && data[0][i+1]>x) {
                // A value of exactly 1 means available; anything else counts as not available.
                return data[1][i]==1;

            }

        }
        return false;

    }

    /**
     * set preview corrections
     * true, if some were added
     * */
    boolean addPreviewCorrections(List<AvailCor> corrections) {
        // Only the given corrections whose system matches this channel's name, ignoring case, join
        // corrections and are tracked as previews, so removeAllPreviewCorrections leaves the
        // others in place.
        boolean added = false;
        for (AvailCor sc : corrections) {
                if (sc.getSystem().equalsIgnoreCase(name) || sc.getSystem().equalsIgnoreCase(name)) {
                this.corrections.add(sc);
                previewCorrections.add(sc);
                added = true;
            }
        }
        return added;
    }

    //removes the corrections and returns them
    List<AvailCor> removeAllPreviewCorrections() {
        corrections.removeAll(previewCorrections);
        // The list is copied before clearing, since clearing the preview list would otherwise
        // empty the returned list.
        List<AvailCor> retVal = new ArrayList<AvailCor>(previewCorrections);
        previewCorrections.clear();
        return retVal;
    }

    /**
     * remove the correction, also from original list of corrections behind.
     * */
    boolean removePreviewCorrection(AvailCor correction) {
        corrections.remove(correction);
        return previewCorrections.remove(correction);
    }

    AvailCor[] getCorrections(long from, long to) {
        return getAvailabilityCorrections(from, to);
    }

    @Override
	public String getName() {
		return name;
	}

	public AvailabilityCorrectionsChannel getCopy() {
		AvailabilityCorrectionsChannel channel = new AvailabilityCorrectionsChannel((DefaultApplicationService) engine, connectionParameters, historyParameters, name, executorSupplier);
		// The sub-channels are shared with the copy, not copied.
		for (AvailabilityChannel c : channels) {
			channel.addChannel(c);
		}
		channel.setApplyCorrections(applyCorrections);
		channel.setCorrections(corrections, totalCorrection);
		// Runs last so it sees the channels, flag and corrections set above.
		channel.updateTineData();
		return channel;
	}

}
