/*
 * Declares the same platform callbacks as ServiceBridge, but named callSuper…, except
 * superAttachBaseContext and onBindDefault.
 */
package cn.gardero.pfu.host.component.container.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

/**
 * ProxyService's own platform implementations, reached by its delegate through invoke.
 */
public interface ServiceSuperCalls {
    void superAttachBaseContext(Context context);

    void callSuperOnCreate();

    void callSuperOnStart(Intent intent, int startId);

    int callSuperOnStartCommand(Intent intent, int flags, int startId);

    void callSuperOnDestroy();

    void callSuperOnConfigurationChanged(Configuration newConfig);

    void callSuperOnLowMemory();

    void callSuperOnTrimMemory(int level);

    boolean callSuperOnUnbind(Intent intent);

    void callSuperOnRebind(Intent intent);

    void callSuperOnTaskRemoved(Intent rootIntent);

    /**
     * Unlike the others, this name has no callSuper prefix. It is the bind counterpart of
     * ServiceBridge.superOnBind.
     */
    IBinder onBindDefault(Intent intent);
}
