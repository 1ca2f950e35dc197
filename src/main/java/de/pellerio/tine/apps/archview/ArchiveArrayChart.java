/*
 * Displays one archived array channel as a chart of its elements and marks chosen elements in each
 * tagging channel's colour. setChannel swaps image channels out and resolves the array form of the
 * channel. It then picks a polyline for spectra or a histogram otherwise, and builds the title.
 * setTaggedChannels fills the taggedChannels map and raises the tag flag; tagChannels applies the
 * marks on a later redraw once a data handle exists, then clears the flag. A lazily made listener
 * reacts to presentation and x-axis data changes by rebuilding the title, range and bins.
 */
package de.pellerio.tine.apps.archview;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.tine.apps.common.beans.ArrayChart;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.IntStream;

public class ArchiveArrayChart extends ArrayChart<ArchiverChannel> {

    private static final long serialVersionUID = 1L;

    /**
     * Created once by getChannelListener and returned on every later call.
     */
    private ArrayChannelListener listener;

    @Override
    protected void tagChannels() {
        // Runs only after setTaggedChannels has raised the flag and a data handle (non-negative)
        // exists; clearing the flag at the end applies the marks once per request instead of on
        // every redraw.
        if (tag && dataHandle >= 0) {
            ArchiverChannel c = (ArchiverChannel) getChannel();
            taggedChannels.keySet().forEach(ch -> {
                // Bit channels are marked at their bit number, channels shown against a subdevice
                // chart at the index for the current array presentation, and all others at their
                // history index.
                if (ch.isBitChannel()) {
                    tag(((ArchiverChannel) ch).getChannelBit(), ch.getColor());
                } else if (c != null && c.getSubdeviceName() != null) {
                    tag(((ArchiverChannel) ch).getActualIndex(c.getArrayPresentation()), ch.getColor());
                } else {
                    tag(ch.getHistoryParameters().getHistoryIndex(), ch.getColor());
                }
            });
            tag = false;
        }
    }

    @Override
    public void setChannel(ArchiverChannel channel) {
        // An image channel is not drawn here, so the chart is cleared by recursing with null,
        // which takes the histogram branch and returns early from makeTitle.
        if (channel != null && channel.isImage()) {
            setChannel(null);
            return;
        }
        if (channel != null) {
            // The array form may itself be null, which is then handled like no channel.
            channel = channel.getArrayChannel();
        }
        // Spectra get a connected line and the channel's range units on x; everything else is a
        // bar histogram with no x label.
        if (channel != null && channel.isSpectrum()) {
            setDisplayMode(AcopDisplayMode.PolyLine);
            setXAxisLabel(channel.getRangeUnits());
        } else {
            setDisplayMode(AcopDisplayMode.SimpleHistogram);
            setXAxisLabel(null);
        }
        // Must precede makeTitle, which reads the channel back through getChannel.
        super.setChannel(channel);
        makeTitle();
    }

    @Override
    protected void initializeMinMax() {
        if (channel == null) {
            return;
        }
        super.initializeMinMax();
        double max = ((ArchiverChannel) channel).getRangeMax();
        double min = ((ArchiverChannel) channel).getRangeMin();
        // The channel's range replaces the one set by the superclass only when both bounds are
        // numbers.
        if (!Double.isNaN(max) && !Double.isNaN(min)) {
            setXRangeMax(max);
            setXRangeMin(min);
        }
    }

    /**
     * The title is the device property; with a subdevice it also names the subdevice in DEVICES
     * presentation or the device in SUBDEVICES presentation, and stays bare for ALL.
     */
    private void makeTitle() {
        ArchiverChannel c = (ArchiverChannel) getChannel();
        if (c == null) {
            return;
        }
        if (c.getSubdeviceName() != null) {
            String title = ((ArchiverChannel) channel).getConnectionParameters().getDeviceProperty();
            if (c.getArrayPresentation() == ArchiverChannel.ArrayPresentation.ALL) {
                super.setTitle(title);
            } else if (c.getArrayPresentation() == ArchiverChannel.ArrayPresentation.DEVICES) {
                super.setTitle(title + " [" + c.getSubdeviceName() + "]");
            } else if (c.getArrayPresentation() == ArchiverChannel.ArrayPresentation.SUBDEVICES) {
                super.setTitle(title + " [" + c.getConnectionParameters().getDeviceName() + "]");
            }
        } else {
            super.setTitle(((ArchiverChannel) channel).getConnectionParameters().getDeviceProperty());
        }
    }

    protected ArrayChannelListener getChannelListener() {
        if (listener == null) {
            listener = new ArrayChannelListener(this) {
                @Override
                protected void handlePropertyChangeEvent(PropertyChangeEvent e) {
                    String name = e.getPropertyName();
                    // A presentation change alters which elements the array holds, so bins are
                    // cleared, title, x range and default scale are rebuilt, and bins are cleared
                    // again against the new scale.
                    if ("arrayPresentation".equals(name)) {
                        resetBins();
                        makeTitle();
                        initializeMinMax();
                        defaultScale();
                        resetBins();
                    } else if ("xAxisData".equals(name)) {
                        // New x-axis data only moves the x range.
                        initializeMinMax();
                    } else {
                        super.handlePropertyChangeEvent(e);
                    }
                }
            };
        }
        return listener;
    }

    @Override
    public void setTaggedChannels(Channel[] channels) {
        // Old marks are dropped first, so an empty array leaves nothing tagged.
        taggedChannels.clear();
        if (channel != null && ((ArchiverChannel) channel).getSubdeviceName() != null) {
            String[] devices = ((ArchiverChannel) channel).getDevicesArray();
            // Without a device list the map stays empty and nothing is redrawn.
            if (devices == null) {
                return;
            }
            // Unmarks every element below the device count before new marks are added.
            IntStream.range(0, devices.length).forEach(this::unTag);
            HistoryParameters p = ((ArchiverChannel) channel).getHistoryParameters();
            ArchiverChannel.ArrayPresentation presentation = ((ArchiverChannel) channel).getArrayPresentation();
            // A candidate must be a non-bit channel with this chart's history context and server,
            // and its property unless this chart has none; it is kept only if its index is below
            // the device count and its device appears in the list, ignoring case. Example: with
            // devices {"A","B","C"}, a channel resolving to "b" at index 1 is tagged at 1; one at
            // index 3 is skipped.
            Arrays.stream(channels).filter(c -> !c.isBitChannel()).forEach(c -> {
                HistoryParameters param = c.getHistoryParameters();
                if (param.getHistoryContext().equals(p.getHistoryContext())
                        && param.getHistoryServer().equals(p.getHistoryServer())
                        && (p.getHistoryProperty() == null || param.getHistoryProperty().equals(p.getHistoryProperty()))) {
                    String device = ((ArchiverChannel) c).getActualDevice(presentation);
                    int index = ((ArchiverChannel) c).getActualIndex(presentation);
                    if (index < devices.length && Arrays.stream(devices).anyMatch(device::equalsIgnoreCase)) {
                        taggedChannels.put(c, index);
                    }
                }
            });
            // The marks are painted by tagChannels during this redraw.
            tag = true;
            drawArrayData();
        } else {
            super.setTaggedChannels(channels);
        }
    }

    /**
     * Appends the array timestamp to the title, plus the rounded system stamp when the selected
     * index is at least 1 and inside the stamps array; e.g. a stamp of 1234.6 shows as "[1235]".
     */
    protected void updateTitle() {
        if (getChannel() == null) {
            return;
        }
        int index = ((ArchiverChannel) getChannel()).getSelectedIndex();
        double[] stamps = ((ArchiverChannel) getChannel()).getSystemStamps();
        if (stamps != null && stamps.length > index && index > 0) {
            int systemStamp = (int) Math.round(stamps[index]);
            setSuperTitle(title + " " + Utilities.formatTime(new Date(((ArchiverChannel) getChannel()).getArrayDataTimestamp())) + " ["
                    + systemStamp + "]");
        } else {
            setSuperTitle(title + " " + Utilities.formatTime(new Date(((ArchiverChannel) getChannel()).getArrayDataTimestamp())));
        }
    }

    @Override
    protected double[] getXAxisData() {
        // Spectra supply their own x values; other arrays use the superclass's.
        return ((ArchiverChannel) getChannel()).isSpectrum() ? ((ArchiverChannel) getChannel()).getXAxisData() : super.getXAxisData();
    }

}
