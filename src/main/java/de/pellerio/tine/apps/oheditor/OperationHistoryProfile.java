/*
 * Editable copy of one PrfCfgEx profile: name, colour, state list, type, order number and several
 * display and statistics switches, plus a changed flag. The PrfCfgEx constructor copies the
 * values, sorts the states, parses the type and colour, and clears the flag last; setters set it
 * again. toSource returns the stored PrfCfgEx while unchanged, otherwise it builds one, packing
 * the switches into a flag integer and writing the colour with colorAsStr. colorAsStr and toColor
 * convert between Color and text in both directions.
 */
package de.pellerio.tine.apps.oheditor;

import de.pellerio.tine.apps.operationhistory.OperationProfile;
import de.pellerio.tine.histUtils.PrfCfgEx;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class OperationHistoryProfile {

    private String profileName = "";
    private Color color = Color.BLACK;
    private List<String> states = new ArrayList<>();
    private OperationProfile.OperationProfileType type = null;
    /**
     * True for profiles created with the no-argument constructor, so a new profile counts as
     * modified.
     */
    private boolean changed = true;
    private boolean mustDisplay = true;
    // Availability
    private boolean problems = false;
    private boolean nonOperational = false;
    private boolean subtractFromAvailability = false;
    private boolean excludeFromStatistics = false;
    /**
     * Written to and read from the metric of the PrfCfgEx.
     */
    private int orderNo = 0;

    private PrfCfgEx source;

    public OperationHistoryProfile() {
        this.changed = true;
    }

    public OperationHistoryProfile(PrfCfgEx source) {
        this.setProfileName(source.getProfileName());
        this.setColor(toColor(source.getColor()));
        this.setStates(source.getStates());
        this.setOrderNo(source.getMetric());
        this.setMustDisplay(source.isAlwaysVisible());
        this.setSubtractFromAvailability(source.isNotAvailableStatistics());
        this.setExcludeFromStatistics(source.isExcludedInStatistics());
        this.setProblems(source.isProblemStatistics());
        this.setNonOperational(source.isNonOperational());
        // Sorted after setStates copied them, e.g. "RUN", "IDLE" becomes "IDLE", "RUN".
        Collections.sort(this.states);
        try {
            // The type text is upper-cased before the enum lookup, so "slice" maps to SLICE; an
            // unknown name throws IllegalArgumentException, whose message is printed before SLICE
            // is used instead.
            this.setType(OperationProfile.OperationProfileType.valueOf(source.getType().toUpperCase()));
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            this.setType(OperationProfile.OperationProfileType.SLICE);
        }
        this.source = source;
        // Must stay last, since every setter above set changed to true.
        this.changed = false;
    }

    /**
     * Unlike the other setters, this marks the profile changed only when the value differs, e.g.
     * setOrderNo(3) on a profile already at 3 leaves the flag alone.
     */
    public void setOrderNo(int orderNo) {
        if (this.orderNo == orderNo) {
            return;
        }
        this.orderNo = orderNo;
        this.changed = true;
    }

    public void setMustDisplay(boolean mustDisplay) {
        this.mustDisplay = mustDisplay;
        this.changed = true;
    }

    public int getOrderNo() {
        return this.orderNo;
    }

    public boolean isMustDisplay() {
        return this.mustDisplay;
    }

    public String getProfileName() {
        return this.profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
        this.changed = true;
    }

    public Color getColor() {
        return this.color;
    }

    public void setColor(Color color) {
        this.color = color;
        this.changed = true;
    }

    /**
     * Returns the internal list itself; edits made through it don't set changed.
     */
    public List<String> getStates() {
        return states;
    }

    /**
     * Clears and refills the existing list, so a list previously returned by getStates sees the
     * new content.
     */
    public void setStates(String[] states) {
        this.states.clear();
        this.states.addAll(Arrays.asList(states));
        this.changed = true;
    }

    public OperationProfile.OperationProfileType getType() {
        return this.type;
    }

    public void setType(OperationProfile.OperationProfileType type) {
        this.type = type;
        this.changed = true;
    }

    public void setSubtractFromAvailability(boolean subtractFromAvailability) {
        this.subtractFromAvailability = subtractFromAvailability;
        this.changed = true;
    }

    public boolean isSubtractFromAvailability() {
        return this.subtractFromAvailability;
    }

    public boolean isExcludeFromStatistics() {
        return this.excludeFromStatistics;
    }

    public void setExcludeFromStatistics(boolean excludeFromStatistics) {
        this.excludeFromStatistics = excludeFromStatistics;
        this.changed = true;
    }

    public void setNonOperational(boolean nonOperational) {
        this.nonOperational = nonOperational;
        this.changed = true;
    }

    public boolean isNonOperational() {
        return this.nonOperational;
    }

    public void setProblems(boolean problems) {
        this.problems = problems;
        this.changed = true;
    }

    public boolean isProblems() {
        return this.problems;
    }

    public PrfCfgEx toSource() {
        if (this.changed || this.source == null) {
            this.source = new PrfCfgEx();
            this.source.setStates(this.states.toArray(new String[this.states.size()]));
            this.source.setType(this.type.name());
            this.source.setProfileName(this.profileName);
            this.source.setColor(colorAsStr(this.color));
            this.source.setMetric(this.orderNo);
            // Bit values: mustDisplay 1, nonOperational 2, excludeFromStatistics 4, problems 8,
            // subtractFromAvailability 16. Example: mustDisplay and problems set give 1 | 8 = 9.
            int flags = 0;
            if (this.mustDisplay) {
                flags |= 1;
            }
            if (this.nonOperational) {
                flags |= 2;
            }
            if (this.subtractFromAvailability) {
                flags |= 16;
            }
            if (this.excludeFromStatistics) {
                flags |= 4;
            }
            if (this.problems) {
                flags |= 8;
            }
            this.source.setFlags(flags);
        }
        return this.source;
    }

    public boolean isChanged() {
        return this.changed;
    }

    @Override
    public String toString() {
        return profileName;
    }

    @Override
    public int hashCode() {
        // Covers the same values as equals and leaves out changed and source.
        return Objects.hash(color, profileName, states, type, mustDisplay, orderNo, subtractFromAvailability, problems,
                nonOperational, excludeFromStatistics);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        OperationHistoryProfile other = (OperationHistoryProfile) obj;
        return Objects.equals(color, other.color) && Objects.equals(profileName, other.profileName)
                && Objects.equals(states, other.states) && Objects.equals(type, other.type)
                && mustDisplay == other.mustDisplay && orderNo == other.orderNo
                && subtractFromAvailability == other.subtractFromAvailability && problems == other.problems
                && nonOperational == other.nonOperational && excludeFromStatistics == other.excludeFromStatistics;
    }

    /**
     * Scans the public fields of Color and returns the name of the first whose value equals the
     * colour; non-Color fields never match, and any reflection exception just ends the scan.
     * Without a match the text is "r,g,b", e.g. (10, 20, 30) gives "10,20,30" and alpha is
     * dropped. The capacity of 11 fits the longest form, "255,255,255".
     */
    public static String colorAsStr(Color color) {
        // prefer the name of a matching Color constant, else "r,g,b"
        try {
            Field[] d = Color.class.getFields();
            for (Field f : d) {
                f.setAccessible(true);
                if (color.equals(f.get(null))) {
                    return f.getName();
                }
            }
        } catch (Exception e) {
        }
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        return new StringBuilder(11).append(r).append(',').append(g).append(',').append(b).toString();
    }

    private static Color toColor(final String color) {
        // The pattern is a character class holding only the comma. With exactly three parts, each
        // is parsed and clamped to 0..255, e.g. "300,-5,7" gives (255, 0, 7).
        String[] rgbValues = color.split("[,]");
        if (rgbValues.length == 3) {
            try {
                int r = Integer.parseInt(rgbValues[0]);
                int g = Integer.parseInt(rgbValues[1]);
                int b = Integer.parseInt(rgbValues[2]);
                r = (r < 0) ? 0 : (r > 255) ? 255 : r;
                g = (g < 0) ? 0 : (g > 255) ? 255 : g;
                b = (b < 0) ? 0 : (b > 255) ? 255 : b;
                return new Color(r, g, b);
            } catch (NumberFormatException e) {
            }
        }
        // Reached when the text is not three integers; it is then looked up as a static field of
        // Color, and any failure gives BLACK. Parts aren't trimmed, so "1, 2, 3" fails to parse,
        // matches no field and ends as BLACK.
        try {
            return (Color) Color.class.getField(color).get(null);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

}
