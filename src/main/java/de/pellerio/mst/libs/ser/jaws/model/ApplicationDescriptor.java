/*
 * Holds the application-desc element of a JNLP document as bound by JAXB: the main-class attribute
 * and the ordered argument child elements, with a multi-line dump for logging.
 */
package de.pellerio.mst.libs.ser.jaws.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class ApplicationDescriptor {

    @XmlAttribute(name="main-class")
    private String mainClass;

    @XmlElement(name="argument")
    private List<String> arguments;

    /**
     * Empty defaults keep getMainClass and toString, which calls arguments.size(), from meeting
     * null when the XML omits these parts.
     */
    public ApplicationDescriptor() {
        this.mainClass = "";
        this.arguments = new ArrayList<>();
    }

    public String getMainClass() {
        return mainClass;
    }

    public List<String> getArguments() {
        return arguments;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(100+arguments.size()*100);
        sb.append("MainClass: ").append(mainClass);
        sb.append("\nArguments:");
        arguments.forEach(a -> sb.append("\n  ").append(a));
        return sb.toString();
    }

}
