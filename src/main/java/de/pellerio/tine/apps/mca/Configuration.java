/*
 * One configuration entry, with every text field null-safe and trimmed, plus a list of further
 * entries appended to it. Getters parse optional tags in the description (ADESC), partner (ZSCALE,
 * ZOFFSET) and alias (ZOFFSET, ZEGU) fields on demand. Each tag gives either a numeric or text
 * constant, or a "remoteName/property" address. Results are cached in fields so later calls skip
 * parsing. The constant getters only report values after the matching property getter has run. Any
 * parse exception is swallowed, which leaves the address null and the constant unset.
 */
package de.pellerio.tine.apps.mca;

import java.util.ArrayList;

public class Configuration {

    private final String context;
    private final String device;
    private final String server;
    private final String property;
    private final String tag;
    private final String description;
    private final String hstServer;
    private final boolean reversed;
    private final String high;
    private final String partner;
    private final String alias;
    private String offsetProperty;
    private String scaleProperty;
    private String unitsProperty;
    private String zRemoteName;
    private String descriptionProperty;
    /**
     * Set by getZunitsProperty when the ZEGU text is a unit name rather than an address; stays
     * null until then.
     */
    private String zUnitsConst = null;
    /**
     * NaN means no numeric constant has been parsed; a ZSCALE or ZOFFSET number replaces it.
     */
    private double zScaleConst = Double.NaN;
    private double zOffsetConst = Double.NaN;
    private String visibleDescription;
    private String newDescription;
    private ArrayList<Configuration> appendedConfiguration = new ArrayList<>();

    Configuration(String context, String server, String device, String property, String tag, String description, String hstServer, boolean reversed,
            String high, String partner, String alias) {
        // Nulls become empty strings so the trim calls below and the later contains checks never
        // meet null.
        context = context == null ? "" : context;
        server = server == null ? "" : server;
        device = device == null ? "" : device;
        property = property == null ? "" : property;
        tag = tag == null ? "" : tag;
        description = description == null ? "" : description;
        hstServer = hstServer == null ? "" : hstServer;
        high = high == null ? "" : high;
        partner = partner == null ? "" : partner;
        alias = alias == null ? "" : alias;

        this.context = context.trim();
        this.server = server.trim();
        this.property = property.trim();
        this.tag = tag.trim();
        this.description = description.trim();
        this.hstServer = hstServer.trim();
        this.reversed = reversed;
        this.high = high.trim();
        this.partner = partner.trim();
        this.alias = alias.trim();
        this.device = device.trim();
    }

    void appendConfiguration(Configuration c) {
        appendedConfiguration.add(c);
    }

    Configuration[] getAppendedConfigurations() {
        return appendedConfiguration.toArray(new Configuration[appendedConfiguration.size()]);
    }

    public boolean isReversed() {
        return reversed;
    }

    public String getContext() {
        return context;
    }

    public String getDescription() {
        return description;
    }

    public String getHigh() {
        return high;
    }

    public String getHstServer() {
        return hstServer;
    }

    public String getProperty() {
        return property;
    }

    public String getServer() {
        return server;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        // The display text is built once and cached. It keeps the description up to the "ADESC"
        // tag and appends the visible value in brackets. With "Beam ADESC<...>" and a visible
        // value of "5 mA", it becomes "Beam  (5 mA)".
        if (visibleDescription != null) {
            if (newDescription == null) {
                newDescription = description.substring(0, description.indexOf("ADESC"))
                        + " (" + visibleDescription + ")";
            }

            return newDescription;
        } else {
            return description;
        }
    }

    public String getZDescriptionProperty() {
        if (descriptionProperty == null) {
            try {
                // The spec is taken between the first '<' in the description and the next '>', or
                // the end if there is no '>'. The text before the last '[' is the remote name, and
                // the text inside the brackets is the property. "T ADESC</A/B/C[D]>" gives spec
                // "/A/B/C[D]" and the result "/A/B/C/D".
                if (description != null && description.length() > 0 && description.contains("ADESC")) {
                    int index = description.indexOf('<');
                    int end = description.indexOf('>', index + 1);

                    if (end < index) {
                        end = description.length();
                    }

                    String spec = description.substring(index + 1, end);
                    index = spec.lastIndexOf('[');

                    String remoteName = spec.substring(0, index);

                    end = spec.lastIndexOf(']');

                    if (end < index) {
                        end = spec.length();
                    }

                    String property = spec.substring(index + 1, end);

                    descriptionProperty = remoteName + '/' + property;
                }
            } catch (Exception ex) {
            }
        }

        return descriptionProperty;
    }

    public String getZScaleProperty() {
        // Parsing is skipped once either an address or a constant has been cached.
        if (scaleProperty == null && Double.isNaN(zScaleConst)) {
            try {
                if (partner != null && partner.length() > 0 && partner.contains("ZSCALE")) {
                    int nameStart = partner.indexOf("ZSCALE");
                    // The '<' is searched from the ZSCALE tag on, so angle brackets earlier in the
                    // partner text are ignored.
                    int index = partner.indexOf('<', nameStart);
                    int end = partner.indexOf('>', index + 1);

                    if (end < index) {
                        end = partner.length();
                    }

                    String spec = partner.substring(index + 1, end);

                    try {
                        // A numeric spec such as "2.5" is stored as the constant, and no address
                        // is returned.
                        zScaleConst = Double.parseDouble(spec);
                        return null;
                    } catch (NumberFormatException nfe) {
                        index = spec.lastIndexOf('[');
                        // The remote name is kept separately so ZOFFSET specs written as just
                        // "[prop]" can reuse it; "/A/B/C[S]" gives zRemoteName "/A/B/C" and the
                        // address "/A/B/C/S".
                        zRemoteName = spec.substring(0, index);
                        end = spec.lastIndexOf(']');

                        if (end < index) {
                            end = spec.length();
                        }

                        String property = spec.substring(index + 1, end);

                        scaleProperty = zRemoteName + '/' + property;
                    }
                }
            } catch (Exception ex) {
            }
        }

        return scaleProperty;
    }

    /**
     * The remote name only exists as a by-product of parsing ZSCALE, so the scale parse is run
     * first when the name is missing.
     */
    public String getZRemoteName() {
        if (zRemoteName == null) {
            getZScaleProperty();
        }

        return zRemoteName;
    }

    public String getZOffsetProperty() {
        if (offsetProperty == null && Double.isNaN(zOffsetConst)) {
            try {
                // A ZOFFSET tag in the alias takes priority; the partner is checked only when the
                // alias has none.
                if (alias != null && alias.length() > 0 && alias.contains("ZOFFSET")) {
                    int nameStart = alias.indexOf("ZOFFSET");
                    int index = alias.indexOf('<', nameStart);
                    int end = alias.indexOf('>', index + 1);

                    if (end < index) {
                        end = alias.length();
                    }

                    String spec = alias.substring(index + 1, end);

                    try {
                        zOffsetConst = Double.parseDouble(spec);
                        return null;
                    } catch (NumberFormatException nfe) {
                        index = spec.lastIndexOf('[');

                        String remoteName = null;

                        // A spec that starts with '[' names only a property and borrows the ZSCALE
                        // remote name. "[OFF]" then gives "/A/B/C/OFF" when zRemoteName is
                        // "/A/B/C".
                        if (index == 0) {
                            remoteName = getZRemoteName();
                        } else {
                            remoteName = spec.substring(0, index);
                        }

                        end = spec.lastIndexOf(']');

                        if (end < index) {
                            end = spec.length();
                        }

                        String property = spec.substring(index + 1, end);

                        offsetProperty = remoteName + '/' + property;
                    }
                } else if (partner != null && partner.length() > 0 && partner.contains("ZOFFSET")) {
                    int nameStart = partner.indexOf("ZOFFSET");
                    int index = partner.indexOf('<', nameStart);
                    int end = partner.indexOf('>', index + 1);

                    if (end < index) {
                        end = partner.length();
                    }

                    String spec = partner.substring(index + 1, end);

                    try {
                        zOffsetConst = Double.parseDouble(spec);
                        return null;
                    } catch (NumberFormatException nfe) {
                        index = spec.lastIndexOf('[');

                        String remoteName = null;

                        if (index == 0) {
                            remoteName = getZRemoteName();
                        } else {
                            remoteName = spec.substring(0, index);
                        }

                        end = spec.lastIndexOf(']');

                        if (end < index) {
                            end = spec.length();
                        }

                        String property = spec.substring(index + 1, end);

                        offsetProperty = remoteName + '/' + property;
                    }
                }
            } catch (Exception ex) {
            }
        }

        return offsetProperty;
    }

    public String getZunitsProperty() {
        if (unitsProperty == null && zUnitsConst == null) {
            try {
                if (alias != null && alias.length() > 0 && alias.contains("ZEGU")) {
                    // The search starts at the ZEGU tag, so the first '<' after the tag opens the
                    // spec.
                    String zegu = alias.substring(alias.indexOf("ZEGU"));
                    int index = zegu.indexOf('<');
                    int end = zegu.indexOf('>', index + 1);

                    if (end < index) {
                        end = zegu.length();
                    }

                    unitsProperty = zegu.substring(index + 1, end);

                    String[] parts = unitsProperty.split("[/]");

                    // Only a spec that splits into exactly four parts on '/' is kept as an
                    // address. "/A/B/C" gives "", "A", "B", "C", so it is an address. "mA" gives
                    // one part and becomes the units constant.
                    if (parts.length != 4) {
                        zUnitsConst = unitsProperty;
                        unitsProperty = null;
                    }
                }
            } catch (Exception ex) {
            }
        }

        return unitsProperty;
    }

    public String getzUnitsConst() {
        // Running the units parse first ensures the constant is filled in before it is read.
        getZunitsProperty();

        return zUnitsConst;
    }

    /**
     * Remains NaN until getZScaleProperty has parsed a numeric ZSCALE spec.
     */
    public double getzScaleConst() {
        return zScaleConst;
    }

    /**
     * Remains NaN until getZOffsetProperty has parsed a numeric ZOFFSET spec.
     */
    public double getzOffsetConst() {
        return zOffsetConst;
    }

    public String getVisibleDescription() {
        return visibleDescription;
    }

    public String getDevice() {
        return device;
    }

    void setVisibleDescription(String visibleDescription) {
        this.visibleDescription = visibleDescription;
    }
}
