/*
 * Serves fixed linac and experiment lists and randomly generated channel data through the
 * DAQAccess interface, without contacting any data source. Descriptors of other types are
 * converted by copying their six text fields into a new chan_descr, while ones already of the
 * DOOCS type pass through unchanged. getData builds one concentrator per requested descriptor,
 * holding two series of random containers spread over the requested time range, and can then block
 * for three seconds. Calls share no state beyond the fixed arrays and the wait flag.
 */
package de.pellerio.tine.apps.daq.data.impl;

import daq.chan_descr;

import de.pellerio.tine.apps.daq.DAQChannel;
import de.pellerio.tine.apps.daq.data.ChannelDescriptor;
import de.pellerio.tine.apps.daq.data.DAQAccess;
import de.pellerio.tine.apps.daq.data.DAQException;
import de.pellerio.tine.apps.daq.data.DataContainer;
import de.pellerio.tine.apps.daq.data.DataContainerConcentrator;

import java.util.HashMap;
import java.util.Map;

public class DAQAccessSimulator implements DAQAccess<DOOCSChannelDescriptor> {

    /**
     * Both arrays are returned as-is by getExperiments and getLinacs, not copied, so a caller
     * writing into them changes what every later caller sees.
     */
    private static final String[] EXPERIMENTS = new String[] { "linac", "linac_slow", "GMD_DATA", "MTS_RF", "snapshot", "BAMDIAG",
            "EOS_THz", "HASVUV_PG2", "HASVUV_PIRAD", "STREAKING_BL1", "STREAKING_BL3", "HASVUV_PG0", "PG2_BEAM_LINE",
            "PG_SPLITTER", "COMPACT_SPECTROMETER", "PG2_SPECTROMETER", "IRDIAG", "SASE_PG2", "IMAGE_DATA", "BL1_BEAM_LINE",
            "test_linac" };
    private static final String[] LINACS = new String[] { "FLASH", "XFEL" };

    /**
     * When true, getData blocks its calling thread for 3000 ms after the data is built.
     */
    private final boolean simulateWait;

    public DAQAccessSimulator(boolean simulateWait) {
        super();
        this.simulateWait = simulateWait;
    }

    @Override
    public String[] getLinacs() {
        return LINACS;
    }

    @Override
    public String[] getExperiments() {
        return EXPERIMENTS;
    }

    /**
     * Converts element by element in the same order; an empty input gives an empty array.
     */
    @Override
    public DOOCSChannelDescriptor[] toDescriptors(ChannelDescriptor[] descriptors) {
        DOOCSChannelDescriptor[] retVal = new DOOCSChannelDescriptor[descriptors.length];
        for (int i = 0; i < descriptors.length; i++) {
            retVal[i] = toDOOCSChannelDescriptor(descriptors[i]);
        }
        return retVal;
    }

    @Override
    public DOOCSChannelDescriptor[] toDescriptors(DAQChannel[] channels) {
        DOOCSChannelDescriptor[] descriptors = new DOOCSChannelDescriptor[channels.length];
        for (int i = 0; i < descriptors.length; i++) {
            ChannelDescriptor desc = channels[i].getDescriptor();
            descriptors[i] = toDOOCSChannelDescriptor(desc);
        }
        return descriptors;
    }

    /**
     * An existing DOOCSChannelDescriptor is returned as the same instance; any other
     * implementation is copied field by field into a new chan_descr and always marked valid.
     */
    private DOOCSChannelDescriptor toDOOCSChannelDescriptor(ChannelDescriptor desc) {
        if (desc instanceof DOOCSChannelDescriptor) {
            return (DOOCSChannelDescriptor) desc;
        }
        chan_descr d = new chan_descr();
        d.daq_name = desc.getDAQName();
        d.units = desc.getUnits();
        d.responsible = desc.getResponsible();
        d.subsystem = desc.getSubsystem();
        d.prop_name = desc.getProperty();
        d.prop_desc = desc.getDescription();
        return new DOOCSChannelDescriptor(d, true);
    }

    /**
     * Ignores the time range, linac and experiment and always returns five descriptors: the two
     * fixed POWERMETER names, then Test/MyTest/haha/sth_2 through sth_4, since the loop starts at
     * index 2.
     */
    @Override
    public DOOCSChannelDescriptor[] getChannelDescriptors(long startTimeInMillis, long stopTimeInMillis, String linac,
            String experiment) throws DAQException {
        DOOCSChannelDescriptor[] descriptors = new DOOCSChannelDescriptor[5];
        descriptors[0] = new DOOCSChannelDescriptor("POWERMETER/GUN.PREF", true);
        descriptors[1] = new DOOCSChannelDescriptor("POWERMETER/GUN.PFOR", true);
        for (int i = 2; i < descriptors.length; i++) {
            descriptors[i] = new DOOCSChannelDescriptor("Test/MyTest/haha/sth_" + i, true);
        }
        return descriptors;
    }

    @Override
    public String[] getFiles(long startTimeInMillis, long stopTimeInMillis, String linac, String experiment)
            throws DAQException {
        return null;
    }

    @Override
    public Map<DOOCSChannelDescriptor, DataContainerConcentrator> getData(long startTimeInMillis, long stopTimeInMillis,
            String linac, String experiment, DOOCSChannelDescriptor[] descriptors)
            throws DAQException {
        // Each descriptor gets this many series, stored under the keys Data 0 and Data 1.
        int n = 2; // n files
        Map<DOOCSChannelDescriptor, DataContainerConcentrator> data = new HashMap<DOOCSChannelDescriptor, DataContainerConcentrator>();
        // Drawn once per call, so every descriptor and both series share it; the second
        // DataContainer argument is i + bb, which starts somewhere from 2,000,000 to 2,009,999 and
        // then adds the point index.
        int bb = (int) (2e6 + 10000 * Math.random());
        for (DOOCSChannelDescriptor desc : descriptors) {
            // Point counts are redrawn for each descriptor but shared by its two series: after
            // truncation mLength lands in 90..109 and length in 800..999.
            int mLength = (int) (Math.random() * 20 + 90); // m data points
            int length = (int) (Math.random() * 200 + 800); // each with length xi,yi,ii
            DataContainerConcentrator dcc = new DataContainerConcentrator(desc);
            for (int k = 0; k < n; k++) { // n files
                DataContainer[] d = new DataContainer[mLength];
                // Spreads points evenly from the start time; a range of 0 to 10,000 ms with 100
                // points gives step 100.0 and timestamps 0, 100, ..., 9,900, so the stop time is
                // never reached. A stop before the start gives a negative step.
                double step = (double) (stopTimeInMillis - startTimeInMillis) / (double) d.length;
                // Each series gets its own level in [0, 10); y values sit less than 0.1 above it,
                // i values fall in [0, 2), and x is the sample index.
                double base = Math.random() * 10;
                for (int i = 0; i < d.length; i++) {
                    float[] xValues = new float[length];
                    float[] yValues = new float[length];
                    float[] iValues = new float[length];
                    for (int j = 0; j < length; j++) {
                        xValues[j] = j;
                        yValues[j] = (float) (base + 0.1 * Math.random());
                        iValues[j] = (float) (2 * Math.random());
                    }
                    d[i] = new DataContainer((long) (startTimeInMillis + i * step), i + bb, xValues, yValues, iValues);
                }
                dcc.set("Data " + k, d);
            }
            // Descriptors are map keys, so input entries that are equal leave only the last
            // concentrator built for them.
            data.put(desc, dcc);
        }
        if (simulateWait) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it; the built data is
                // returned anyway.
                Thread.currentThread().interrupt();
            }
        }
        return data;
    }
}
