/*
 * Keeps the game's current Activity without preventing its collection.
 */
package cn.gundam.sdk.shell;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The game's current Activity, held weakly.
 */
public final class ActivityHolder {
    /**
     * Starts as an empty reference, never null. Volatile makes each replacement visible to all
     * threads.
     */
    private static volatile WeakReference<Activity> activity = new WeakReference<>(null);

    private ActivityHolder() {
    }

    public static void setActivity(Activity current) {
        activity = new WeakReference<>(current);
    }
}
