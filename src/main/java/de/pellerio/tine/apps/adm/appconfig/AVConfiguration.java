/*
 * Archive viewer variant of the channel configuration that fixes the parent constructor's last
 * argument and supplies its own list text.
 */
package de.pellerio.tine.apps.adm.appconfig;

public class AVConfiguration
        extends STVConfiguration {

    // Default constructor
    public AVConfiguration() {
        super();
    }

    // Specialised constructor
    public AVConfiguration(String context,
                           String server,
                           String device,
                           String property,
                           int index,
                           int subIndex,
                           String units,
                           double scale,
                           double offset,
                           double max,
                           double min,
                           String description,
                           int plot) {
        // Every channel built here passes 0 as the parent's argument after plot.
        super(context, server, device, property, index, subIndex, units, scale,
              offset, max, min, description, plot, 0);
    }

    @Override
    public String toString() {
        // A device of KEYWORD in any letter case shows property and index, e.g. X [3]; any other
        // device gives description, property and device, e.g. Beam: X [D1].
        if ("keyword".equalsIgnoreCase(getDevice()))
            return getProperty() + " [" + getIndex() + "]";
        else
            return getDescription() + ": " + getProperty() + " [" + getDevice() + "]";
    }
}
