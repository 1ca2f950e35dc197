/*
 * Holds one name/value pair bound by JAXB from the element's attributes. Both fields start empty,
 * so an absent attribute reads as "" rather than null.
 */
package de.pellerio.mst.libs.ser.jaws.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A property element: a system property the started application gets.
 */
public class Property {

    @XmlAttribute(name="name")
    private String name;

    @XmlAttribute(name="value")
    private String value;

    public Property() {
        name = "";
        value = "";
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return name + "=" + value;
    }
}
