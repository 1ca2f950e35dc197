/*
 * Binds an icon element's href and kind attributes. getHref drops one leading slash, as Homepage
 * does. The kind predicates let Information pick the default icon (no kind) or the shortcut icon.
 */
package de.pellerio.mst.libs.ser.jaws.model;

import javax.xml.bind.annotation.XmlAttribute;

public class Icon {

    @XmlAttribute(name="href")
    private String href;

    @XmlAttribute(name="kind")
    private String kind;

    public Icon() {
        href = "";
    }

    public String getHref() {
        if (href.isEmpty()) {
            return href;
        }
        return href.charAt(0) == '/' ? href.substring(1) : href;
    }

    public String getKind() {
        return kind;
    }

    public boolean isDefault() {
        return kind == null;
    }

    public boolean isSplash() {
        return "splash".equalsIgnoreCase(kind);
    }

    public boolean isShortcut() {
        return "shortcut".equalsIgnoreCase(kind);
    }
}
