/*
 * Binds the information element and picks values out of its repeated children. Descriptions and
 * icons are lists told apart by their kind attribute. getDescription, getTooltip, getMainIcon and
 * getShortcutIcon each return the first matching entry, and toString builds a summary from those
 * lookups plus the shortcut's menu and desktop flags. Elements absent from the XML stay null, so
 * each lookup checks for null first.
 */
package de.pellerio.mst.libs.ser.jaws.model;

import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;

public class Information {

    @XmlElement(name="title")
    private String title;

    @XmlElement(name="vendor")
    private String vendor;

    @XmlElement(name="homepage")
    private Homepage homepage;

    @XmlElement(name="description")
    private List<Description> descriptions;

    @XmlElement(name="icon")
    private List<Icon> icons;

    @XmlElement(name="shortcut")
    private Shortcut shortcut;

    /**
     * Fields stay null here, unlike the sibling classes, so callers of the plain getters must
     * expect null.
     */
    public Information() {
    }

    public String getTitle() {
        return title;
    }

    public String getVendor() {
        return vendor;
    }

    public Homepage getHomepage() {
        return homepage;
    }

    public List<Description> getDescriptions() {
        return descriptions;
    }

    public List<Icon> getIcons() {
        return icons;
    }

    public Shortcut getShortcut() {
        return shortcut;
    }

    /**
     * The first entry with no kind wins, and later ones are ignored; a missing text value gives an
     * empty Optional.
     */
    public Optional<String> getDescription() {
        if (descriptions != null) {
            for (Description d : descriptions) {
                if (d.isDescription()) {
                    return Optional.ofNullable(d.getValue());
                }
            }
        }
        return Optional.empty();
    }

    public Optional<String> getTooltip() {
        if (descriptions != null) {
            for (Description d : descriptions) {
                if (d.isTooltip()) {
                    return Optional.ofNullable(d.getValue());
                }
            }
        }
        return Optional.empty();
    }

    public Optional<String> getMainIcon() {
        if (icons != null) {
            for (Icon icon : icons) {
                if (icon.isDefault()) {
                    return Optional.ofNullable(icon.getHref());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Falls back to the default icon when no shortcut-kind icon exists, so a file with only a
     * plain icon still yields one.
     */
    public Optional<String> getShortcutIcon() {
        if (icons != null) {
            for (Icon icon : icons) {
                if (icon.isShortcut()) {
                    return Optional.ofNullable(icon.getHref());
                }
            }
        }
        return getMainIcon();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("Title: ").append(title);
        sb.append("\nVendor: ").append(vendor);
        if (homepage != null) {
            sb.append("\nHomepage: ").append(homepage.getHref());
        }
        getDescription().ifPresent(d -> sb.append("\nDescription: ").append(d));
        getTooltip().ifPresent(d -> sb.append("\nTooltip: ").append(d));
        getMainIcon().ifPresent(i -> sb.append("\nIcon: ").append(i));

        // With a menu the line reads e.g. "Shortcut: Tools (desktop)"; with only a desktop element
        // it reads "Shortcut: desktop"; with neither, nothing is written.
        if (shortcut != null) {
            Menu menu = shortcut.getMenu();
            if (menu != null) {
                sb.append("\nShortcut: ").append(menu.getSubMenu());
                if (shortcut.isDesktop())
                    sb.append(" (desktop)");
            } else if (shortcut.isDesktop()) {
                sb.append("\nShortcut: desktop");
            }
        }

        return sb.toString();
    }
}
