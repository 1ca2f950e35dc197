/*
 * Holds one spectrum channel's settings on top of DeviceConfiguration's context, server, device
 * and property. These settings are free-text tag, shell, alias, partner and description strings
 * plus an Append mode. The editor packs its advanced sub-values into alias, partner and
 * description, so those strings may end in suffixes like " ZSCALE<2.5>".
 */
package de.pellerio.tine.apps.adm.appconfig;

public class MCAConfiguration extends DeviceConfiguration {

    /**
     * enumeration for MCA data appearance and motion
     */
    public enum Append {
        /**
         * The codes work as bit flags: APPEND is 1, REVERSE is 2, and BOTH is 3, their bitwise OR.
         */
        NOTHING(0), APPEND(1), REVERSE(2), BOTH(3);

        int code;

        Append(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Maps the two flags onto one constant; for example, get(true, false) is APPEND and
         * get(true, true) is BOTH.
         */
        public static Append get(boolean append, boolean reverse) {
            if (append && reverse)
                return BOTH;
            if (append)
                return APPEND;
            if (reverse)
                return REVERSE;
            return NOTHING;
        }

        /**
         * Returns the names in declaration order, NOTHING to BOTH, so Append.valueOf turns each
         * entry back into its constant.
         */
        public static String[] stringValues() {
            Append[] vals = Append.values();
            String[] s = new String[vals.length];
            for (int i = 0; i < vals.length; i++) {
                s[i] = vals[i].name();
            }
            return s;
        }
    }

    private String tag;
    private String shell;
    private String alias;
    private String partner;
    private String description;
    private Append append;

    public MCAConfiguration(String context, String server, String device, String property, String tag, String shell, String alias, String partner,
            String description, Append append) {
        super(context, server, device, property);
        this.tag = tag;
        this.shell = shell;
        this.alias = alias;
        this.partner = partner;
        this.description = description;
        this.append = append;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getShell() {
        return shell;
    }

    public void setShell(String shell) {
        this.shell = shell;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Append getAppend() {
        return append;
    }

    public void setAppend(Append append) {
        this.append = append;
    }

    @Override
    public String toString() {
        // For example, description "Det A" with property "SPEC" prints "Det A (SPEC)".
        return description + " (" + getProperty() + ")";
    }
}
