package de.pellerio.tine.apps.daq.data;

import de.pellerio.tine.apps.daq.DAQChannel;

import java.util.Map;

/**
 * Basic interface to all data accessing implementations.
 *
 */
public interface DAQAccess<T extends ChannelDescriptor> {

    /**
     * Returns the string array with experiment names.
     * 
     * @return experiment names array.
     */
    String[] getExperiments();

    /**
     * Returns the string array with linac names.
     * 
     * @return linac names array.
     */
    String[] getLinacs();

    /**
     * Returns the array of channel descriptors available within given time boundaries.
     * 
     * @param from
     *            start time, inclusive;
     * @param to
     *            stop time, inclusive;
     * @param experiment
     *            the experiment name for which the request is placed;
     * @param linac
     *            the linac name;
     * @return the array of channel descriptors.
     * @throws DAQException
     *             if DAQ access mechanism ran into trouble.
     */
    T[] getChannelDescriptors(long from, long to, String experiment, String linac) throws DAQException;

    /**
     * Returns the array of string that describe the file systems to pick the data within the provided boundaries
     * of experiment and linac.
     * 
     * @param from
     *            start time, inclusive;
     * @param to
     *            stop time, inclusive;
     * @param experiment
     *            the experiment name for which the request is placed;
     * @param linac
     *            the linac name;
     * 
     * @return the array of string with file system paths.
     * @throws DAQException
     *             if DAQ access mechanism ran into trouble.
     */
    String[] getFiles(long from, long to, String experiment, String linac) throws DAQException;

    /**
     * Reads data from the server.
     * 
     * @param start
     *            start time, inclusive;
     * @param stop
     *            stop time, inclusive;
     * @param experiment
     *            the experiment name for which the request is placed;
     * @param linac
     *            the linac name;
     * @param channels
     *            get data for the provided channels;
     * @return map instance containing all asked for data points.
     * @throws DAQException
     *             if data is absent and the reader couldn't find it.
     * @throws NotEnoughMemoryException
     *             if there is not enough memory to read the data
     */
    Map<T, DataContainerConcentrator> getData(long start, long stop, String experiment, String linac,
            T[] channels) throws NotEnoughMemoryException, DAQException;

    /**
     * Converts given browser channels to an array of channel's descriptors.
     * 
     * @param chns
     *            to create a descriptor from
     * @return the array of descriptors
     */
    T[] toDescriptors(DAQChannel[] chns);

    /**
     * Same conversion starting from generic descriptors, which may come from another
     * implementation; the result is typed for this access.
     */
    T[] toDescriptors(ChannelDescriptor[] chns);

}
