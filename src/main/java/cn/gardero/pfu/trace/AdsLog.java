/*
 * Logs warnings and errors under one fixed tag.
 */
package cn.gardero.pfu.trace;

import android.util.Log;

public final class AdsLog {
    private static final String TAG = "AdsFramework";

    private AdsLog() {
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String format, Object... args) {
        // Formats before logging, so args must match the placeholders.
        Log.e(TAG, String.format(format, args));
    }
}
