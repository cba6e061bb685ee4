/*
 * Static front for writing to the Android log. The info, error and dev overloads fill in
 * LENGTH_LONG and a permission of true where they are left out, then pass through show into log.
 * There, the level picks Log.e or Log.i, each with its own fixed tag.
 */
package com.teltanor.Logger;

import android.util.Log;

public class Logger {

    public final static int LENGTH_SHORT = 0;
    public final static int LENGTH_LONG = 1;

    public static void info(String message) {
        show(LogType.INFO, message, LENGTH_LONG, true);
    }

    public static void info(String message, boolean permission) {
        show(LogType.INFO, message, LENGTH_LONG, permission);
    }

    public static void info(String message, int length, boolean permission) {
        show(LogType.INFO, message, length, permission);
    }

    public static void error(String message) {
        show(LogType.ERROR, message, LENGTH_LONG, true);
    }

    public static void error(String message, boolean permission) {
        show(LogType.ERROR, message, LENGTH_LONG, permission);
    }

    public static void error(String message, int length, boolean permission) {
        show(LogType.ERROR, message, length, permission);
    }

    /**
     * dev messages go out at INFO level, so they share the INFO tag with info and cannot be told
     * apart from it in the log.
     */
    public static void dev(String message) {
        show(LogType.INFO, message, LENGTH_LONG, true);
    }

    public static void dev(String message, boolean permission) {
        show(LogType.INFO, message, LENGTH_LONG, permission);
    }

    public static void dev(String message, int length, boolean permission) {
        show(LogType.INFO, message, length, permission);
    }

    public static void show(LogType log_type, String message, int length, boolean permission) {
        log(log_type, message);
    }

    public static void log(LogType log_type, String message) {
        // Compares the integer codes, so every level other than ERROR ends up in Log.i.
        if (log_type.value() == LogType.ERROR.value()) {
            Log.e("ONEWAY : ERROR", message);
        } else {
            Log.i("ONEWAY : INFO", message);
        }
    }

}
