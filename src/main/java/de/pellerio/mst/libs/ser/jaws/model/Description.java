/*
 * Binds a description element's text content and optional kind attribute; no kind marks the plain
 * description, and kind "tooltip" in any letter case marks a tooltip.
 */
package de.pellerio.mst.libs.ser.jaws.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

public class Description {

    @XmlValue
    private String value;

    @XmlAttribute(name="kind")
    private String kind;

    public String getValue() {
        return value;
    }

    public String getKind() {
        return kind;
    }

    public boolean isTooltip() {
        return "tooltip".equalsIgnoreCase(kind);
    }

    public boolean isDescription() {
        return kind == null;
    }
}
