/*
 * Wraps a ServiceDelegate and passes each callback to it with the same arguments, returning the
 * target's result unchanged. The wrapper adds no state or checks, so the plugin's delegate alone
 * decides every outcome. That includes attachInvoker, which gives the delegate its way back to the
 * proxy's platform implementations. Changing this class means keeping it in step with
 * ServiceDelegate, one method per callback.
 */
package cn.gardero.pfu.host.component.container.service;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import cn.gardero.pfu.common.Invoker;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * The proxies' hold on a plugin's service delegate: every callback goes to it.
 */
public class ProxyServiceDelegate implements ServiceDelegate {
    /**
     * Fixed at construction. Each callback dereferences it directly.
     */
    private final ServiceDelegate target;

    public ProxyServiceDelegate(ServiceDelegate target) {
        this.target = target;
    }

    @Override
    public void attachInvoker(Invoker invoker) {
        target.attachInvoker(invoker);
    }

    @Override
    public void onCreate() {
        target.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        target.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The target's start mode goes back to the platform as is, so the plugin decides how the
        // service restarts.
        return target.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder from the target reaches the proxy unchanged.
        return target.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // On Android, returning true here asks for onRebind when clients bind again. The target
        // makes that choice.
        return target.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        target.onRebind(intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        target.onHandleIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        target.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        target.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        target.onTrimMemory(level);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        target.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        target.onDestroy();
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        target.dump(fd, writer, args);
    }
}
