/*
 * Named configuration source tied to its machine data; the entries are read through the handler on
 * first request and then cached.
 */
package de.pellerio.tine.apps.mca;

public class ConfigurationFile {

    private String name;
    private Configuration[] configurations;
    private MCAConfigurationHandler handler;
    private MachineData data;

    ConfigurationFile(MCAConfigurationHandler handler, String name, MachineData data) {
        this.handler = handler;
        this.name = name;
        this.data = data;
    }

    public MachineData getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public Configuration[] getConfigurations() {
        if (configurations == null) {
            // If the handler returns null, nothing is cached and the next call reads again.
            configurations = handler.readConfiguration(data, name);
        }

        return configurations;
    }
}
