/*
 * Three alarm levels, each carrying a fixed numeric code returned by getCode.
 */
package de.pellerio.tine.apps.alarmdbm;

public enum AlarmLevel {
    WARNING(7), ERROR(9), FATAL(13);

    private int code;

    private AlarmLevel(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
