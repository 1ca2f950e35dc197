/*
 * Binds a menu element, exposing only its submenu attribute, which is null when absent.
 */
package de.pellerio.mst.libs.ser.jaws.model;

import javax.xml.bind.annotation.XmlAttribute;

public class Menu {

    @XmlAttribute(name="submenu")
    private String subMenu;

    public String getSubMenu() {
        return subMenu;
    }

}
