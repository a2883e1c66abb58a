/*
 * Declares the superclass lifecycle methods of ProxyIntentService under super-prefixed names. Each
 * one mirrors one Service callback with the same parameters and return type.
 */
package cn.gardero.pfu.host.component.container.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

/**
 * ProxyIntentService's own platform implementations, reached by its delegate through invoke.
 */
public interface ServiceBridge {
    void superAttachBaseContext(Context baseContext);

    void superOnCreate();

    void superOnStart(Intent intent, int startId);

    /**
     * Returns the platform's start mode, which a delegate can hand back from its own
     * onStartCommand.
     */
    int superOnStartCommand(Intent intent, int flags, int startId);

    void superOnDestroy();

    void superOnConfigurationChanged(Configuration newConfig);

    void superOnLowMemory();

    void superOnTrimMemory(int level);

    boolean superOnUnbind(Intent intent);

    void superOnRebind(Intent intent);

    void superOnTaskRemoved(Intent rootIntent);

    IBinder superOnBind(Intent intent);
}
