package de.pellerio.acop.displayers.tools;

import com.cosylab.gui.adapters.Converter;
import com.cosylab.gui.displayers.DisplayerParameters;

import de.pellerio.acop.transport.ConnectionParameters;

/**
 * The parameters of a displayer of one remote property: the connection, the array index shown, the
 * value range, the units, the printf format and the converter applied to the values. They are
 * kept as named parameters, so a transfer handler can set them on another displayer by name; the
 * getters and setters make them a bean that java.beans.XMLEncoder writes and XMLDecoder reads back.
 */
public class AcopDisplayerParameters extends DisplayerParameters {

    private static final long serialVersionUID = 1L;

    public static final String CONNECTION_PARAMETERS = "connectionParameters";
    public static final String ARRAY_INDEX = "arrayIndex";
    public static final String MINIMUM = "minimum";
    public static final String MAXIMUM = "maximum";
    public static final String UNITS = "units";
    public static final String FORMAT = "format";
    public static final String CONVERTER = "converter";

    public AcopDisplayerParameters() {
    }

    public AcopDisplayerParameters(ConnectionParameters connectionParameters, int arrayIndex, double minimum, double maximum, String units, String format) {
        this(connectionParameters, arrayIndex, minimum, maximum, units, format, null);
    }

    public AcopDisplayerParameters(ConnectionParameters connectionParameters, int arrayIndex, double minimum, double maximum, String units, String format, Converter converter) {
        addParameter(CONNECTION_PARAMETERS, connectionParameters);
        addParameter(ARRAY_INDEX, arrayIndex);
        addParameter(MINIMUM, minimum);
        addParameter(MAXIMUM, maximum);
        addParameter(UNITS, units);
        addParameter(FORMAT, format);
        if (converter != null) {
            addParameter(CONVERTER, converter);
        }
    }

    /**
     * Copies all named parameters of another set.
     */
    protected AcopDisplayerParameters(DisplayerParameters parameters) {
        if (parameters != null) {
            String[] names = parameters.getNames();
            Object[] values = parameters.getValues();
            for (int i = 0; i < names.length; i++) {
                addParameter(names[i], values[i]);
            }
        }
    }

    public ConnectionParameters getConnectionParameters() {
        return (ConnectionParameters) getParameter(CONNECTION_PARAMETERS);
    }

    public void setConnectionParameters(ConnectionParameters connectionParameters) {
        addParameter(CONNECTION_PARAMETERS, connectionParameters);
    }

    /**
     * @return the remote name of the connection, the name of the displayed data
     */
    public String getName() {
        ConnectionParameters p = getConnectionParameters();
        return p == null ? null : p.getRemoteName();
    }

    public int getArrayIndex() {
        Object o = getParameter(ARRAY_INDEX);
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    public void setArrayIndex(int arrayIndex) {
        addParameter(ARRAY_INDEX, arrayIndex);
    }

    public double getMinimum() {
        return doubleValue(MINIMUM);
    }

    public void setMinimum(double minimum) {
        addParameter(MINIMUM, minimum);
    }

    public double getMaximum() {
        return doubleValue(MAXIMUM);
    }

    public void setMaximum(double maximum) {
        addParameter(MAXIMUM, maximum);
    }

    public String getUnits() {
        return (String) getParameter(UNITS);
    }

    public void setUnits(String units) {
        addParameter(UNITS, units);
    }

    public String getFormat() {
        return (String) getParameter(FORMAT);
    }

    public void setFormat(String format) {
        addParameter(FORMAT, format);
    }

    public Converter getConverter() {
        return (Converter) getParameter(CONVERTER);
    }

    public void setConverter(Converter converter) {
        addParameter(CONVERTER, converter);
    }

    /**
     * @return the number stored under the name, NaN when there is none
     */
    protected double doubleValue(String name) {
        Object o = getParameter(name);
        return o instanceof Number ? ((Number) o).doubleValue() : Double.NaN;
    }
}
