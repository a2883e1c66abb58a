package cn.uc.gamesdk.log;

import android.content.Context;
import android.util.Log;

/**
 * Logs to Android's log and to the LogCollector, each line tagged with the
 * app and the shell's version.
 */
public final class SdkLog {
    private static volatile String version = "";

    private SdkLog() {
    }

    public static void init(Context context, String sdkVersion) {
        version = context.getPackageName() + " " + sdkVersion;
    }

    public static void debug(String tag, String method, String message) {
        Log.d(tag, line(method, message));
    }

    public static void info(String tag, String method, String message) {
        Log.i(tag, line(method, message));
    }

    private static String line(String method, String message) {
        String line = "[" + version + "] " + method + ": " + message;
        LogCollector.get().lines.add(line);
        return line;
    }
}
