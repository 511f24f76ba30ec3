/*
 * Builds prefixed log tags and forwards messages to android.util.Log at debug, error and info
 * level, turning null messages into text first.
 */
package com.fentatra.ECallMobile.utils;

import android.util.Log;

/**
 * Log helpers. A null message is logged as "null" (android.util.Log refuses null).
 */
public class LogUtils {
    private static final String LOG_PREFIX = "ECall_";

    public static String makeLogTag(Class<?> cls) {
        // Uses the simple name only, so same-named classes in different packages share one tag.
        return LOG_PREFIX + cls.getSimpleName();
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void i(String tag, Throwable throwable) {
        // A throwable without a message is logged with "null" as its text, and its stack trace is
        // still printed.
        Log.i(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
