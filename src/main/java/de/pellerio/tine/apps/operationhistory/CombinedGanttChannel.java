/*
 * Merges the sub-channels held in channels into one series for a bar-line Gantt chart. Each point
 * holds the summed per-step increment of the sub-channels' values. differenceAll collects the span
 * between each sub-channel's first and last value. updateTineData rebuilds both from the current
 * sub-channel data, and live mode is forwarded to the sub-channels.
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.channel.CommonTrendChannel;

import java.awt.Color;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public abstract class CombinedGanttChannel extends AvailabilityChannel implements AnnotatedChannelAdapter {
    protected double differenceAll; // sum of all differences between start and end time.
    protected CombinedGanttChannel(DefaultApplicationService<? extends CommonTrendChannel> engine, String context, String name, Color color, int offset, Supplier<ExecutorService> executor) {
        // The connection and history parameters are built from context and name with fixed server
        // and property names, polling every 1000 ms.
        super(engine, new ConnectionParameters("TINE", context, "Server", name, "Property", AccessMode.POLL, 1000), new HistoryParameters(context, "Server", name, "Property", 0), name, offset, 0, false, executor);
        // super.setColor is needed because this class's own setColor ignores colours.
        super.setColor(color);
    }

    @Override
    public boolean equals(Object obj) {
        // channels that are otherwise equal must also share the same offset
        boolean b = super.equals(obj);
        if (!b) return false;
        CombinedGanttChannel ch = (CombinedGanttChannel) obj;
        return getOffset() == ch.getOffset();
    }

    @Override
    void updateTineData() {
        differenceAll = 0;
        // With no sub-channels the earlier series is kept, but differenceAll is already reset to
        // 0.
        if (channels.size()==0) return;
        double[][] first = channels.get(0).getTineData();
        int length = first[0].length;
        double[][] dataToSet = new double[2][length];

        if (first[0].length>0) {
            dataToSet[0][0] = first[0][0]; //timestamp
            //dataToSet[1][0] is 0 per default.
            differenceAll = first[1][first[0].length-1] - first[1][0]; //difference between start and end time
        }

        for (int i=0;i<channels.size();i++) {
            double[][] data = channels.get(i).getTineData();
            if (data[0].length >0) {
                // The first channel's length caps every channel: longer ones are cut off, and
                // shorter ones leave their tail at the existing sums. Values 0, 5, 9 add
                // increments 5 and 4 at indices 1 and 2. Each channel overwrites the timestamps.
                for (int j = 1; j<data[0].length && j<length; j++) {
                    dataToSet[0][j] = data[0][j]; //timestamp
                    dataToSet [1][j] += data[1][j]-data[1][j-1]; // difference between the current and last timestamp
                }
            }
            // The first channel's span was already counted above, so only later channels are added
            // here.
            if (i > 0 && data[0].length >0) {
                differenceAll += data[1][data[0].length-1]-data[1][0];
            }
        }

        //set the time-stamp for the next. as the diff is 0, this should be fine.
        for (int i=0;i<dataToSet[0].length-1;i++)  {
            // A zero increment after a nonzero one gets the previous timestamp plus zero.
            // Timestamps 10, 20 with increments 3, 0 become 10, 10.
            if (dataToSet[1][i]!=0 && dataToSet[1][i+1]==0) {
                dataToSet[0][i+1] = dataToSet[0][i] + dataToSet[1][i+1];
            }
        }
        setTineData(dataToSet);
    }

    @Override
    protected double[][] getData(double[][] orgData) {
        return orgData;
    }

    @Override
    public double getDifferenceAll() {
        return differenceAll;
    }

    @Override
    public void setLive(boolean live) {
        for (AvailabilityChannel c : channels) c.setLive(live);
    }

    @Override
    public void setColor(Color c) {
        //intentionally does nothing
    }

    @Override
    public AcopDisplayMode getPreferredDisplayMode() {
        return AcopDisplayMode.BarlineGantt;
    }



}
