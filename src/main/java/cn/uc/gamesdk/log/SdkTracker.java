/*
 * Static helpers that each write one info line through SdkLog under the tag SdkTracker, naming a
 * step of the start or the exit, so each line also lands in LogCollector. Only trackInitStart and
 * trackInitFailure carry a value; the others log an empty message.
 */
package cn.uc.gamesdk.log;

/**
 * Tracks the steps of the SDK's start in the log.
 */
public final class SdkTracker {
    private static final String TAG = "SdkTracker";

    private SdkTracker() {
    }

    public static void trackInitStart(long startTime) {
        SdkLog.info(TAG, "init_start", String.valueOf(startTime));
    }

    public static void trackPreloadStart() {
        SdkLog.info(TAG, "preload_start", "");
    }

    public static void trackPreloadSuccess() {
        SdkLog.info(TAG, "preload_success", "");
    }

    public static void trackInitSuccess() {
        SdkLog.info(TAG, "init_success", "");
    }

    public static void trackInitFailure(String reason) {
        SdkLog.info(TAG, "init_failure", reason);
    }

    public static void trackExit() {
        SdkLog.info(TAG, "exit", "");
    }
}
