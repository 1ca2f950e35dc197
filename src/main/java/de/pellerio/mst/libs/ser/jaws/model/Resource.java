/*
 * Binds one resources block: properties, jars, native libraries, an optional java/j2se element and
 * optional os/arch filters. JNLPFile asks isForCurrentOs which blocks apply on the running
 * machine, then merges their lists. The lists start empty so those merges can stream them without
 * null checks.
 */
package de.pellerio.mst.libs.ser.jaws.model;

import de.pellerio.mst.libs.ser.jaws.Utilities;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

public class Resource {

    @XmlElement(name="property")
    private List<Property> properties;

    @XmlElement(name="jar")
    private List<Jar> jars;

    @XmlElement(name="nativelib")
    private List<Jar> nativeJars;

    /**
     * Either element name fills the same field.
     */
    @XmlElements({
        @XmlElement(name="java"),
        @XmlElement(name="j2se")
    })
    private Java java;

    @XmlAttribute(name="os")
    private String os;

    @XmlAttribute(name="arch")
    private String arch;

    public Resource() {
        properties = new ArrayList<>(10);
        jars = new ArrayList<>(10);
        nativeJars = new ArrayList<>(10);
    }

    public List<Property> getProperties() {
        return properties;
    }

    public List<Jar> getJars() {
        return jars;
    }

    public List<Jar> getNativeJars() {
        return nativeJars;
    }

    public Java getJava() {
        return java;
    }

    public String getOs() {
        return os;
    }

    public String getArch() {
        return arch;
    }

    public boolean isForCurrentOs() {
        // Blocks without os or arch apply everywhere.
        if (os == null && arch == null) {
            return true;
        }
        // Reject when the declared os/arch disagrees with the running platform
        boolean isMeWindows = Utilities.isWindows();
        // The XOR rejects a mismatch in either direction: os "Windows" on a non-Windows machine
        // gives true^false, and os "Linux" on Windows gives false^true.
        if (os != null && (os.toLowerCase().contains("win") ^ isMeWindows)) {
            return false;
        }
        boolean isMe64Arch = Utilities.is64Bit();
        // Same substring test for arch: "amd64" matches only when Utilities.is64Bit is true, and
        // "x86" only when it is false.
        if (arch != null && (arch.contains("64") ^ isMe64Arch)) {
            return false;
        }
        return true;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(properties.size()*100+jars.size()*100+100);
        sb.append("Resource:\n");
        if (java != null) {
            sb.append(java.toString()).append('\n');
        }
        // Native jars are not included in this dump.
        properties.forEach(p -> sb.append("Resource: ").append(p).append('\n'));
        jars.forEach(p -> sb.append("Jar: ").append(p).append('\n'));
        if (os != null)
            sb.append("os: ").append(os).append('\n');
        if (arch != null)
            sb.append("arch: ").append(arch).append('\n');
        return sb.toString();
    }

}
