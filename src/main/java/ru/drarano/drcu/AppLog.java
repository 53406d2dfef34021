/*
 * Sends log messages to the Android log and to an SLF4J logger named by the same tag, and builds
 * prefixed tags. Info and error calls reach the Android log only while loggingEnabled is set, but
 * warnings always do. The SLF4J copy is written on each of these calls whatever the flag says.
 */
package ru.drarano.drcu;

import android.util.Log;

import org.slf4j.LoggerFactory;

public class AppLog {

    // length of the "anweb_" tag prefix
    private static final int PREFIX_LENGTH = 6;

    /**
     * Global switch read on each info or error call; it has no effect on warnings or on the SLF4J
     * output.
     */
    public static boolean loggingEnabled = false;

    public static String prefixTag(String tag) {
        // Android log tags are limited to 23 characters
        if (tag.length() > 23 - PREFIX_LENGTH) {
            return "anweb_" + tag.substring(0, 23 - PREFIX_LENGTH - 1);
        } else {
            return "anweb_" + tag;
        }
    }

    public static void logTrace(String tag, String message) {
    }

    public static void logVerbose(String tag, String message) {
    }

    public static void logVerboseWithCause(String tag, String message, Throwable tr) {
    }

    public static void logDebugWithCause(String tag, String message, Throwable tr) {
    }

    public static void logInfo(String tag, String message) {
        if (loggingEnabled) {
            Log.i(tag, message);
        }

        // Info messages go to SLF4J at debug level, not info.
        LoggerFactory.getLogger(tag).debug(message);
    }

    public static void logError(String tag, String message) {
        if (loggingEnabled) {
            Log.e(tag, message);
        }

        LoggerFactory.getLogger(tag).error(message);
    }

    public static void logErrorWithCause(String tag, String message, Throwable tr) {
        if (loggingEnabled) {
            Log.e(tag, message, tr);
        }

        LoggerFactory.getLogger(tag).error(message, tr);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
        LoggerFactory.getLogger(tag).warn(message);
    }

    public static void logWarningWithCause(String tag, String message, Throwable tr) {
        Log.w(tag, message, tr);
        LoggerFactory.getLogger(tag).warn(message, tr);
    }
}
