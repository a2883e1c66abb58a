package cn.uc.gamesdk.module;

import android.app.Application;
import android.util.Log;

import cn.gundam.sdk.shell.ISdk;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Finds the SDK module that the app's class loader lists in META-INF/services/cn.gundam.sdk.shell.ISdk.
 */
public final class ModuleLoader {
    private static final ModuleLoader INSTANCE = new ModuleLoader();

    private ModuleLoader() {
    }

    public static ModuleLoader getInstance() {
        return INSTANCE;
    }

    /**
     * A new module, or null when none loads.
     */
    public ISdk loadSdk(Application application) {
        try {
            for (ISdk sdk : ServiceLoader.load(ISdk.class, application.getClassLoader())) {
                return sdk;
            }
        } catch (ServiceConfigurationError e) {
            Log.e("ModuleLoader", "No SDK module", e);
        }
        return null;
    }
}
