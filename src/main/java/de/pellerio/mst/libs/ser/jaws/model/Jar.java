package de.pellerio.mst.libs.ser.jaws.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A jar or nativelib element. Two jars are equal when their href is, so JNLPFile.getJars can drop
 * a jar listed by several matching resources.
 */
public class Jar {

    @XmlAttribute(name="href")
    private String href;

    @XmlAttribute(name="main")
    private boolean main;

    public Jar() {
        href = "";
        main = false;
    }

    public String getHref() {
        return href;
    }

    public boolean isMain() {
        return main;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Jar && href.equals(((Jar) o).href);
    }

    @Override
    public int hashCode() {
        return href.hashCode();
    }

    public String toString() {
        return "Main: " + main + " href: " + href;
    }
}
