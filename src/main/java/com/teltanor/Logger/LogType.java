/*
 * Log levels with integer codes, ERROR 1 and INFO 2.
 */
package com.teltanor.Logger;

public enum LogType {
    ERROR(1),
    INFO(2);

    private final int enum_value;

    LogType(int value) {
        this.enum_value = value;
    }

    public int value() {
        return enum_value;
    }

    /**
     * Scans every constant in order; a code with no match, such as 3, throws
     * IllegalArgumentException.
     */
    public LogType fromValue(int enum_value) {
        for (LogType my_enum : LogType.values()) {
            if (my_enum.value() == enum_value) {
                return my_enum;
            }
        }
        throw new IllegalArgumentException("Unknown enum value: " + enum_value);
    }
}
