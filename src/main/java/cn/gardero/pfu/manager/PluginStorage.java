package cn.gardero.pfu.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The plugin settings the host app keeps, such as "current_plugin_path" for a newer plugin file.
 */
public final class PluginStorage {
    public static final String PREFERENCES = "pfu_plugin";
    private static SharedPreferences preferences;

    private PluginStorage() {
    }

    static void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
