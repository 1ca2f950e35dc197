/*
 * Holds an alarm code paired with its message text, built empty, from explicit values, or from a
 * TAlarmDefinition's tag and code. Equality and hashing use both code and message, but ordering
 * uses the code alone, so two definitions that compare as zero can still be unequal. toString
 * renders "<code> message", or an empty string for the default empty definition.
 */
package de.pellerio.tine.apps.alarmdbm;

import de.pellerio.tine.server.alarms.TAlarmDefinition;

import java.util.Objects;

public class AlarmDefinition implements Comparable<AlarmDefinition> {

    // ==============================================================================================
    // Fields
    // ==============================================================================================

    /** alarm definition string */
    private String message;

    /** alarm definition code */
    private int code;

    // ==============================================================================================
    // Constructors
    // ==============================================================================================

    /** Instantiates a new alarm definition. **/
    public AlarmDefinition() {
        message = "";
        code = 0;
    }

    public AlarmDefinition(final String definition, final int code) {
        message = definition;
        this.code = code;
    }

    public AlarmDefinition(final TAlarmDefinition definition) {
        // The definition's alarm tag becomes the message text; the alarm code is copied as is.
        message = definition.getAlarmTag();
        code = definition.getAlarmCode();
    }

    // ==============================================================================================
    // Interface
    // ==============================================================================================
    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    // ==============================================================================================
    // Overridden Methods
    // ==============================================================================================

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AlarmDefinition)) {
            return false;
        }
        AlarmDefinition other = (AlarmDefinition) obj;
        // Both fields must match, consistent with hashCode combining the same two values.
        return Objects.equals(code, other.code) && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, message);
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // An empty string is returned instead of "<0> " when both fields hold their defaults, as
        // after the no-argument constructor.
        if (code == 0 && message.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('<');
        sb.append(code);
        sb.append('>');
        sb.append(' ');
        sb.append(message);
        return sb.toString();
    }

    @Override
    public int compareTo(AlarmDefinition o) {
        // Orders ascending by code only, ignoring the message: codes 7 and 9 give -2, so 7 sorts
        // first.
        return code - o.code;
    }
}
