package cn.gardero.pfu.host.component.container.service;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import cn.gardero.pfu.common.Invoker;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * A service's lifecycle, run by a plugin inside a host's proxy service. The delegate reaches the
 * proxy's platform implementations through the Invoker it is handed.
 */
public interface ServiceDelegate {
    void attachInvoker(Invoker invoker);

    void onCreate();

    void onStart(Intent intent, int startId);

    int onStartCommand(Intent intent, int flags, int startId);

    IBinder onBind(Intent intent);

    boolean onUnbind(Intent intent);

    void onRebind(Intent intent);

    void onHandleIntent(Intent intent);

    void onConfigurationChanged(Configuration newConfig);

    void onLowMemory();

    void onTrimMemory(int level);

    void onTaskRemoved(Intent rootIntent);

    void onDestroy();

    void dump(FileDescriptor fd, PrintWriter writer, String[] args);
}
