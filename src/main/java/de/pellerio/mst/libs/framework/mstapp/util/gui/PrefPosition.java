/*
 * Stores the bounds of components as one preference value and puts them back when a value is
 * loaded. Every instance shares the static map in Encoder, keyed by the name given to the
 * constructor. Opening the preference panel first copies the component's current bounds into that
 * map, and the panel's save string is the whole map encoded as XML. On load, onNewSaveString
 * replaces the shared map with the decoded one and then applies this name's rectangle to the
 * component.
 */
package de.pellerio.mst.libs.framework.mstapp.util.gui;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;
import de.pellerio.mst.libs.framework.mstapp.preferences.PrefSpeicherMode;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanel;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APreferences;
import de.pellerio.mst.libs.framework.mstapp.util.xml.XMLCoder;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Speichert Position und Groesse einer Komponente als Preference und stellt
 * sie beim Laden wieder her.
 */
public class PrefPosition extends APreferences {

    private static final String TITLE = "Programm Position und Größe";
    private static final String[] KEYWORDS = { "Position", "Größe", "Resize" };
    private final Component component;
    private final String name;

    public PrefPosition(String name, Component component,
            IPreferences parent) {
        // The name is trimmed only for the title, so a null name throws here before the component
        // check runs. The map key is the untrimmed name.
        super(name.trim() + " " + TITLE, parent, KEYWORDS);
        if (component == null)
            throw new NullPointerException(
                    "Die component darf nicht null sein.");
        this.component = component;
        this.name = name;
    }

    public APrefClientPanel createPrefClientPanel(IPrefContainer prefContainer) {
        // The bounds are recorded before the panel exists, so the save string the panel returns
        // already holds the current position and size.
        Encoder.setRectangle(this.name, this.component);
        return new PrefPositionPanel(this.component, prefContainer);
    }

    public void onNewSaveString(String saveString) {

        // A successful decode replaces the map for all instances at once. If the string does not
        // decode to a Map, the previous map stays in place.
        Encoder.decode(saveString);

        Rectangle rectangle = Encoder.getRectangle(this.name, this.component);
        this.component.setBounds(rectangle);
    }

    private static class Encoder {

        /**
         * Map keys are names, so two instances with the same name overwrite each other's
         * rectangle.
         */
        private static Map<String, Rectangle> map = new HashMap<String, Rectangle>();

        static void decode(String saveString) {
            final String msgPref = "PrefPosition: Kann den gespeicherten Wert"
                    + "nicht dekodieren. Ignorier ihn.";
            final String msgSuff = " Original String: '" + saveString + "'";
            try {
                Object object = XMLCoder.stringToBean(saveString);
                if (!(object instanceof Map<?, ?>)) {
                    String msg = msgPref + " Erwarte ein Objekt vom Typ Map."
                            + msgSuff;
                    Logger.SWFW.warn(msg);
                }
                else
                    map = (Map<String, Rectangle>) object;
            }
            catch (Exception e) {
                String msg = msgPref + msgSuff;
                Logger.SWFW.warn(msg, e);
            }
        }

        static void setRectangle(String name, Component component) {
            map.put(name, component.getBounds());
        }

        static String encode() {
            Map<String, Rectangle> map = Encoder.map;
            String s = XMLCoder.beanToStringStripped(map);
            return s;
        }

        static Rectangle getRectangle(String name, Component component) {
            try {
                Rectangle rectangle = map.get(name);
                // With no entry for the name, the component's own bounds are returned, so the
                // following setBounds leaves it unchanged.
                return rectangle == null ? component.getBounds() : rectangle;
            }
            catch (Exception e) {
                String msg = "PrefPosition.Encoder: Problem mit Rectangle von '"
                        + name + "'.";
                Logger.SWFW.warn(msg, e);
            }
            return component.getBounds();
        }
    }

    private class PrefPositionPanel extends APrefClientPanel {

        private static final long serialVersionUID = 1L;

        public PrefPositionPanel(Component component, IPrefContainer prefContainer) {
            super(prefContainer);

            // The container is flagged as changed as soon as the panel is built, so the encoded
            // map is saved even if the user edits nothing.
            prefContainer.setChanged(true);
        }

        public void onDispose() {
            /* nix */
        }

        public String getSaveString() {
            return Encoder.encode();
        }

        public PrefSpeicherMode getSpeicherMode() {
            return PrefSpeicherMode.APPLOCAL;
        }

        public void onReset() {
            /* nix */
        }

        public void onSet() throws Exception {
            /* nix */
        }

    }
}
