/*
 * Binds the java or j2se element's heap sizes and extra VM arguments as raw strings. Nothing is
 * parsed, so values like "512m" pass through as written, and absent attributes stay null and print
 * as "null" in toString.
 */
package de.pellerio.mst.libs.ser.jaws.model;

import javax.xml.bind.annotation.XmlAttribute;

public class Java {

    @XmlAttribute(name="initial-heap-size")
    private String initialHeapSize;

    @XmlAttribute(name="max-heap-size")
    private String maxHeapSize;

    @XmlAttribute(name="java-vm-args")
    private String javaVMArgs;

    public Java() {
    }

    public String getInitialHeapSize() {
        return initialHeapSize;
    }

    public String getMaxHeapSize() {
        return maxHeapSize;
    }

    public String getJavaVMArgs() {
        return javaVMArgs;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("Initial heap: ").append(initialHeapSize);
        sb.append("; Max heap: ").append(maxHeapSize);
        sb.append("; Java VM args: ").append(javaVMArgs);
        return sb.toString();
    }

}
