/*
 * Binds a shortcut element: an optional menu child, a desktop child whose presence alone counts
 * (its text is ignored), and an install attribute that is false when missing.
 */
package de.pellerio.mst.libs.ser.jaws.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class Shortcut {

    @XmlElement(name="menu")
    private Menu menu;

    @XmlElement(name="desktop")
    private String desktop;

    @XmlAttribute(name="install")
    private boolean install;

    public Shortcut() {
        install = false;
    }

    public Menu getMenu() {
        return menu;
    }

    public boolean isDesktop() {
        return desktop != null;
    }

    public boolean isInstall() {
        return install;
    }

}
