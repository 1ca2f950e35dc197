/*
 * Holds one saved trace setup: name, description, the context, server, device and property that
 * address the data, the target chart, and integer graph and draw modes. It is a serializable bean,
 * and its chart is never set directly. Instead, the constructor and setChartIndex derive the chart
 * from chartIndex. equals and hashCode compare the chart rather than the index. toString and
 * getRemoteName return slash-joined addresses with and without the context.
 */
package de.pellerio.tine.apps.scopetraceview;

import de.pellerio.tine.apps.ScopeTraceViewer;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

public class Configuration implements Serializable {
    private static final long serialVersionUID = 3094346594151651221L;

    private String name;
    private String description;
    // context
    private String context;
    // Server
    private String server;
    // Property name
    private String property;
    // Device name
    private String device;
    // Top, middle, bottom
    private ScopeTraceViewer.Charts chart = ScopeTraceViewer.Charts.Top;
    private int chartIndex = 0;
    /**
     * Graph and draw modes are opaque integers here: they are copied and compared but never
     * interpreted.
     */
    private int graphMode;
    private int drawMode;

    /**
     * Leaves every string null and chartIndex 0 with chart Top, which agree with each other.
     */
    public Configuration() {
    }

    public Configuration(String name, String description, String context, String server, String property,
            String device, int chartIndex, int graphMode, int drawMode) {
        this.name = name;
        this.description = description;
        this.context = context;
        this.server = server;
        this.property = property;
        this.device = device;
        this.chartIndex = chartIndex;
        // Uses the same mapping as setChartIndex: 0 is Top, 1 is Middle, and any other value,
        // negatives included, is Bottom.
        if (chartIndex == 0) {
            chart = ScopeTraceViewer.Charts.Top;
        } else if (chartIndex == 1) {
            chart = ScopeTraceViewer.Charts.Middle;
        } else {
            chart = ScopeTraceViewer.Charts.Bottom;
        }
        this.graphMode = graphMode;
        this.drawMode = drawMode;
    }

    public void setDrawMode(int drawMode) {
        this.drawMode = drawMode;
    }

    public void setGraphMode(int graphMode) {
        this.graphMode = graphMode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    @XmlTransient
    public ScopeTraceViewer.Charts getChart() {
        return chart;
    }

    public void setChartIndex(int chartIndex) {
        this.chartIndex = chartIndex;
        if (chartIndex == 0) {
            chart = ScopeTraceViewer.Charts.Top;
        } else if (chartIndex == 1) {
            chart = ScopeTraceViewer.Charts.Middle;
        } else {
            chart = ScopeTraceViewer.Charts.Bottom;
        }

    }

    public int getChartIndex() {
        return chartIndex;
    }

    public String getContext() {
        return context;
    }

    public String getDescription() {
        return description;
    }

    public String getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getProperty() {
        return property;
    }

    public String getServer() {
        return server;
    }

    public int getGraphMode() {
        return graphMode;
    }

    public int getDrawMode() {
        return drawMode;
    }

    /**
     * Builds the address without the context: server S, device D and property P give S/D/P. Null
     * parts appear as the text null.
     */
    public String getRemoteName() {
        return server + "/" + device + "/" + property;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects hash alike. chartIndex is left out, so
        // indices 2 and 7, both Bottom, count as equal.
        return Objects.hash(chart, context, description, device, name, property, server, drawMode, graphMode);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Configuration)) {
            return false;
        }

        Configuration c = (Configuration) obj;
        return ((chart == c.chart) && Objects.equals(context, c.context) && Objects.equals(description, c.description)
                && Objects.equals(device, c.device) && Objects.equals(name, c.name) && Objects.equals(property, c.property)
                && Objects.equals(server, c.server) && (graphMode == c.graphMode) && (drawMode == c.drawMode));
    }

    @Override
    public String toString() {
        // Gives the same address as getRemoteName, prefixed with the context.
        return context + "/" + server + "/" + device + "/" + property;
    }
}
