/*
 * Static wrappers over android.util.Log.
 */
package cn.gardero.pfu.log;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void info(String tag, String format, Object... args) {
        // String.format runs before logging, so a format that doesn't match its args throws here.
        Log.i(tag, String.format(format, args));
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, Throwable e) {
        // A null message is logged as the text "null", with the stack trace.
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
