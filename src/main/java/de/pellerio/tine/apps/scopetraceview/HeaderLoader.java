/*
 * Reads a device's "<property>.INFO" value once and turns its text into a TraceHeader. It first
 * asks for the property's information to find a struct tag and size, registers that struct, and
 * sizes an output buffer to match. It then reads the value through a TLink, splits the text into
 * lines and parses the first eleven of them. Any failure yields an empty Optional instead of an
 * exception.
 */
package de.pellerio.tine.apps.scopetraceview;

import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructRegistry;

import java.util.Optional;

public class HeaderLoader {

    /**
     * Returns empty if the property information is missing, the link call returns nonzero, there
     * are fewer than eleven lines, or any exception occurs.
     */
    public static Optional<TraceHeader> loadHeader(ConnectionParameters connectionParameters) {
        try {
            TPropertyQuery[] info = null;
            try {
                // Exceptions here are swallowed, so a failed query leaves info null and leads to
                // the early empty return.
                info = TQuery.getPropertyInformation(
                        connectionParameters.getDeviceContext(),
                        connectionParameters.getDeviceGroup(),
                        connectionParameters.getDeviceName(),
                        connectionParameters.getDeviceProperty() + "." + "INFO"
                );
            } catch (Exception e) {
            }
            if (info == null) {
                return Optional.empty();
            }
            String tag = null;
            int index = 0;
            // Picks the first entry that has a non-empty tag; if none has one, tag stays null and
            // index stays 0.
            for (int i = 0; i < info.length; i++) {
                if (info[i].prpTag.length() > 0) {
                    tag = info[i].prpTag;
                    index = i;
                    break;
                }
            }

            TQuery.AcquireAndRegisterStructInfo(
                    connectionParameters.getDeviceContext(),
                    connectionParameters.getDeviceGroup(),
                    tag
            );

            // A size of -1 is taken to mean the tag is not a struct. Otherwise the buffer holds
            // prpSize structs, e.g. 24 bytes times 3 gives 72 bytes.
            int ssiz = TStructRegistry.getSizeInBytes(tag);
            TDataType dataOut = null;
            if (ssiz != -1) {// struct
                ssiz = ssiz * info[index].prpSize;
                byte[] sdata = new byte[ssiz];
                dataOut = new TDataType(sdata, tag);
            } else {
                ssiz = info[index].prpSize;
                byte[] sdata = new byte[ssiz];
                dataOut = new TDataType(sdata);
            }

            TLink tLink = new TLink(
                    "/" + connectionParameters.getDeviceContext()
                    + "/" + connectionParameters.getDeviceGroup()
                    + "/" + connectionParameters.getDeviceName(),
                    connectionParameters.getDeviceProperty() + "." + "INFO",
                    dataOut,
                    new TDataType(),
                    (short) 1
            );

            // Any nonzero result from the read is treated as failure.
            int handle = tLink.execute(2000);
            if (handle != 0) {
                return Optional.empty();
            }

            // A newline delimiter puts each element on its own line, which the split below relies
            // on.
            dataOut.setArrayDelimiter("\n");
            String[] header = dataOut.toString().split("\n");
            for (int i = 0; i < header.length; i++) {
                // Drops everything up to the first '>', so "name> Foo " becomes "Foo"; a line with
                // no '>' is only trimmed.
                header[i] = header[i].substring(header[i].indexOf('>') + 1).trim();
            }
            // Lines beyond the eleventh are ignored, and a bad number throws
            // NumberFormatException, which is caught below and gives empty.
            if (header.length >= 11) {
                TraceHeader th = new TraceHeader(
                        header[0], header[1],
                        Integer.parseInt(header[2]),
                        Integer.parseInt(header[3]),
                        Integer.parseInt(header[4]),
                        Double.parseDouble(header[5]),
                        Double.parseDouble(header[6]),
                        header[7],
                        Double.parseDouble(header[8]),
                        Double.parseDouble(header[9]),
                        header[10],
                        null
                );
                return Optional.of(th);
            }
        } catch (RuntimeException e) {
        } catch (Exception e) {
        }
        return Optional.empty();
    }

}
