/*
 * Stand-in for the "adpsdk" ad plugin's service: it records each callback it gets and reaches the
 * platform's own implementations back through the proxy's commands.
 */
package stubs.adpsdk;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;

import cn.gardero.pfu.common.Invoker;
import cn.gardero.pfu.host.component.container.service.ServiceDelegate;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdpServiceDelegate implements ServiceDelegate {
    /**
     * Each callback it got, as "name@thread".
     */
    public static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();
    public final IBinder binder = new Binder();
    private Invoker proxy;

    private void record(String callback) {
        EVENTS.add(callback + "@" + Thread.currentThread().getName());
    }

    @Override
    public void attachInvoker(Invoker invoker) {
        proxy = invoker;
    }

    @Override
    public void onCreate() {
        record("onCreate");
        proxy.invoke("supperOnCreate");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        record("onStart");
        proxy.invoke("supperOnStart", intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        record("onStartCommand");
        proxy.invoke("supperOnStartCommand", intent, flags, startId);
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        record("onBind");
        proxy.invoke("bindService", binder, intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        record("onUnbind");
        proxy.invoke("unbindService", binder);
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        record("onRebind");
        proxy.invoke("supperOnRebind", intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        record("onHandleIntent " + intent.getAction());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        record("onConfigurationChanged");
        proxy.invoke("supperOnConfigurationChanged", newConfig);
    }

    @Override
    public void onLowMemory() {
        record("onLowMemory");
        proxy.invoke("supperOnLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        record("onTrimMemory " + level);
        proxy.invoke("supperOnTrimMemory", level);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        record("onTaskRemoved");
        proxy.invoke("supperOnTaskRemoved", rootIntent);
    }

    @Override
    public void onDestroy() {
        record("onDestroy");
        proxy.invoke("supperOnDestroy");
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("adpsdk service");
    }
}
