/*
 * Names the time units a trace axis can use, parses them from unit text and converts values
 * between them. The first four constants step by a factor of 1000, and getTransformFactor relies
 * on their ordinals for this. ArrayIndex and Unknown sit outside that scale and pass values
 * through unchanged.
 */
package de.pellerio.tine.apps.scopetraceview;

public enum ChannelUnits {
    Seconds,
    Milliseconds,
    Microseconds,
    Nanoseconds,
    ArrayIndex,
    Unknown;

    /**
     * Matches prefixes case-insensitively, checked in order: s gives Seconds, mil or ms
     * Milliseconds, mic Microseconds, ns or nano Nanoseconds. Empty or other text gives Unknown,
     * and null throws NullPointerException. ArrayIndex is never returned.
     */
    public static ChannelUnits getUnits(String unitsRepresentation) {

        String units = unitsRepresentation.toLowerCase();
        if ((units.length() > 0) && (units.charAt(0) == 's')) {
            return Seconds;
        }
        if (units.startsWith("mil") || units.startsWith("ms")) {
            return Milliseconds;
        }
        if (units.startsWith("mic")) {
            return Microseconds;
        }

        if (units.startsWith("ns") || units.startsWith("nano")) {
            return Nanoseconds;
        }
        if (units.startsWith("unknown")) {
            return Unknown;
        }

        return Unknown;
    }

    public double toSeconds(double value) {
        switch (this) {
            case Seconds:
                return value;
            case Milliseconds:
                return value / 1000.0;
            case Microseconds:
                return value / 1000000.0;
            case Nanoseconds:
                return value / 1000000000.0;
            case ArrayIndex:
                return value;
        }
        return value;
    }

    /**
     * Returns 1000 raised to the ordinal gap. For example, Seconds to Milliseconds is 1000^(1-0) =
     * 1000. If either side is ArrayIndex or Unknown, the result is 1.0.
     */
    public double getTransformFactor(ChannelUnits units) {
        if ((this == ArrayIndex) || (this == Unknown) || (units == ArrayIndex) || (units == Unknown)) {
            return 1.0;
        }
        int org = this.ordinal();
        int newUnits = units.ordinal();
        return Math.pow(1000.0, (newUnits - org));
    }
}
