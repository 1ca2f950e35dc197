/*
 * Binds the homepage href attribute and returns it without one leading slash, so "/index.html"
 * becomes "index.html" and an empty href stays empty.
 */
package de.pellerio.mst.libs.ser.jaws.model;

import javax.xml.bind.annotation.XmlAttribute;

public class Homepage {

    @XmlAttribute(name="href")
    private String href;

    public Homepage() {
        href = "";
    }

    public String getHref() {
        if (href.isEmpty()) {
            return href;
        }
        return href.charAt(0) == '/' ? href.substring(1) : href;
    }
}
