/*
 * Runs a plugin's service inside a host-declared Android Service. Lifecycle callbacks that carry
 * an Intent first look up the plugin named in the intent extras and wrap its host service delegate
 * in a ProxyServiceDelegate. From then on every callback goes to that delegate, or to the platform
 * Service implementation when no delegate exists. The delegate calls back through invoke with a
 * ServiceCommand name to reach the superclass implementations that the callSuper methods expose.
 * Static maps shared by all instances hold binder-to-intent links and a key-based binder store for
 * platform levels without Bundle.putBinder.
 */
package cn.gardero.pfu.host.component.container.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import cn.gardero.pfu.common.Invoker;
import cn.gardero.pfu.log.Logger;
import cn.gardero.pfu.plugin.PluginInfo;
import cn.gardero.pfu.plugin.PluginRegistry;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyService extends Service implements Invoker, ServiceDelegate, ServiceSuperCalls {
    /**
     * Keyed by binder token and shared by every ProxyService instance and thread, so a
     * ConcurrentHashMap is used; entries stay until unbindIntent removes them.
     */
    private static final Map<Object, Intent> BINDER_INTENTS = new ConcurrentHashMap<>();
    /**
     * Process-wide binder store used below API 18. It is keyed only by the string key, so the
     * Bundle argument is ignored there and two bundles using the same key share one entry.
     */
    private static final Map<String, Object> BUNDLE_FALLBACK = new ConcurrentHashMap<>();

    public static void bindIntent(IBinder token, Intent intent) {
        BINDER_INTENTS.put(token, intent);
    }

    public static Intent getBindIntent(IBinder token) {
        return BINDER_INTENTS.get(token);
    }

    public static void unbindIntent(IBinder token) {
        BINDER_INTENTS.remove(token);
    }

    /**
     * On API 18 and above the binder goes into the Bundle itself; below that it goes into
     * BUNDLE_FALLBACK, so getBinder must be called with the same key in the same process to read
     * it back.
     */
    public static void putBinder(Bundle bundle, String key, IBinder value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bundle.putBinder(key, value);
        } else {
            BUNDLE_FALLBACK.put(key, value);
        }
    }

    public static IBinder getBinder(Bundle bundle, String key) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? bundle.getBinder(key) : (IBinder) BUNDLE_FALLBACK.get(key);
    }

    /**
     * Created lazily by ensureDelegate on the first Intent-carrying callback and kept for the life
     * of this instance; while it is null, callbacks fall through to the platform Service.
     */
    ServiceDelegate delegate;
    /**
     * Includes the instance hash so log lines from different proxy instances can be told apart.
     */
    protected final String tag = "PS:" + hashCode();

    /**
     * Returns null when the intent is null (a sticky restart), has no extras or lacks the key;
     * that null is passed on to the registry lookup.
     */
    protected String getPluginName(Intent intent) {
        return intent != null && intent.getExtras() != null ? intent.getExtras().getString("PFU_KEY_PLUGIN_NAME") : null;
    }

    /**
     * Creates the delegate at most once. After it is set, later intents are ignored even if they
     * name another plugin. When the registry has no info, delegate stays null and only an error is
     * logged, so the next Intent-carrying callback tries again.
     */
    protected void ensureDelegate(Intent intent) {
        if (delegate == null) {
            PluginInfo pluginInfo = PluginRegistry.getPluginInfo(getPluginName(intent));
            if (pluginInfo != null) {
                delegate = new ProxyServiceDelegate(pluginInfo.getHostServiceDelegate());
                // The delegate gets this proxy as its Invoker so it can reach the superclass
                // callbacks through invoke.
                delegate.attachInvoker(this);
            } else {
                Logger.error(tag, "ProxyActivity: DelegateProviderHolder没有初始化");
            }
        }
    }

    @Override
    public Object invoke(String command, Object... args) {
        ServiceCommand serviceCommand;
        try {
            // valueOf throws for a name that is not a constant, and for null; both end in the
            // catch below.
            serviceCommand = ServiceCommand.valueOf(command);
        } catch (Exception e) {
            Logger.error(tag, e);
            return null;
        }
        switch (serviceCommand) {
            case superAttachBaseContext:
                superAttachBaseContext((Context) args[0]);
                break;
            // onCreate
            case supperOnCreate:
                callSuperOnCreate();
                break;
            // onStart
            case supperOnStart:
                callSuperOnStart((Intent) args[0], (int) args[1]);
                break;
            // onStartCommand
            case supperOnStartCommand:
                // The int start mode from the superclass is returned boxed.
                return callSuperOnStartCommand((Intent) args[0], (int) args[1], (int) args[2]);
            // onDestroy
            case supperOnDestroy:
                callSuperOnDestroy();
                break;

            case supperOnConfigurationChanged:
                callSuperOnConfigurationChanged((Configuration) args[0]);
                break;
            // onLowMemory
            case supperOnLowMemory:
                callSuperOnLowMemory();
                break;
            // onTrimMemory
            case supperOnTrimMemory:
                callSuperOnTrimMemory((int) args[0]);
                break;
            // onUnbind
            case supperOnUnbind:
                return callSuperOnUnbind((Intent) args[0]);
            // onRebind
            case supperOnRebind:
                callSuperOnRebind((Intent) args[0]);
                break;
            // onTaskRemoved
            case supperOnTaskRemoved:
                callSuperOnTaskRemoved((Intent) args[0]);
                break;
            case supperOnBind:
                // Goes to onBindDefault, which returns null, not to the overriding onBind that
                // forwards to the delegate.
                return onBindDefault((Intent) args[0]);
            case superGetResources:
                return super.getResources();
            case superGetClassLoader:
                return super.getClassLoader();
            // bindService
            case bindService:
                // The mapping is stored only when the first argument is an IBinder; otherwise the
                // command does nothing.
                if (args[0] instanceof IBinder) {
                    bindIntent((IBinder) args[0], (Intent) args[1]);
                }
                break;
            case getBindService:
                return getBindIntent((IBinder) args[0]);
            case unbindService:
                unbindIntent((IBinder) args[0]);
                break;
            case getBinder:
                return getBinder((Bundle) args[0], (String) args[1]);
            case putBinder:
                putBinder((Bundle) args[0], (String) args[1], (IBinder) args[2]);
                break;
            default:
                break;
        }
        return null;
    }

    ///////////////////////////// Service相关接口实现 ///////////////////////////
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // onBind carries an Intent, so a service that is only bound still gets its delegate
        // created here.
        ensureDelegate(intent);

        return delegate != null ? delegate.onBind(intent) : null;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (delegate != null) {
            delegate.onConfigurationChanged(newConfig);
        } else {
            super.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate() {
        // onCreate has no Intent and so cannot create the delegate; it forwards only if an earlier
        // callback on this instance already did.
        if (delegate != null) {
            delegate.onCreate();
        } else {
            super.onCreate();
        }
    }

    @Override
    public void onDestroy() {
        if (delegate != null) {
            delegate.onDestroy();
        } else {
            super.onDestroy();
        }
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        // Without a delegate nothing happens, because there is no superclass call on this path.
        if (delegate != null) {
            delegate.onHandleIntent(intent);
        }
    }

    @Override
    public void onLowMemory() {
        if (delegate != null) {
            delegate.onLowMemory();
        } else {
            super.onLowMemory();
        }
    }

    @Override
    public void onRebind(Intent intent) {
        ensureDelegate(intent);
        if (delegate != null) {
            delegate.onRebind(intent);
        } else {
            super.onRebind(intent);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        ensureDelegate(intent);
        if (delegate != null) {
            delegate.onStart(intent, startId);
        } else {
            super.onStart(intent, startId);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureDelegate(intent);
        // When no plugin resolves, the platform's default start mode is returned.
        return delegate != null ? delegate.onStartCommand(intent, flags, startId) : super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ensureDelegate(rootIntent);
        if (delegate != null) {
            delegate.onTaskRemoved(rootIntent);
        } else {
            super.onTaskRemoved(rootIntent);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        if (delegate != null) {
            delegate.onTrimMemory(level);
        } else {
            super.onTrimMemory(level);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        ensureDelegate(intent);
        // Falls back to the superclass result when no plugin resolves.
        return delegate != null ? delegate.onUnbind(intent) : super.onUnbind(intent);
    }

    /**
     * These methods run the platform Service code directly; calling the overridden methods instead
     * would forward to the delegate again and recurse.
     */
    @Override
    public void superAttachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    @Override
    public void callSuperOnCreate() {
        super.onCreate();
    }

    @Override
    public void callSuperOnStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int callSuperOnStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void callSuperOnDestroy() {
        super.onDestroy();
    }

    @Override
    public void callSuperOnConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void callSuperOnLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void callSuperOnTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public boolean callSuperOnUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void callSuperOnRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void callSuperOnTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns null; it serves as the result of the supperOnBind command.
     */
    @Nullable
    @Override
    public IBinder onBindDefault(Intent intent) {
        return null;
    }


    /**
     * Constant names are matched exactly by valueOf in invoke, so renaming one, including the
     * supper spelling, breaks callers that send that string.
     */
    enum ServiceCommand {
        //////////// Service相关指令 /////////////
        // attachBaseContext()
        superAttachBaseContext,
        // onCreate()
        supperOnCreate,
        // onStart()
        supperOnStart,
        supperOnStartCommand,
        // onDestroy()
        supperOnDestroy,
        // onConfigurationChanged()
        supperOnConfigurationChanged,
        // onLowMemory()
        supperOnLowMemory,
        // onTrimMemory()
        supperOnTrimMemory,
        supperOnUnbind,
        supperOnRebind,
        supperOnTaskRemoved,
        supperOnBind,
        superGetResources,
        superGetClassLoader,
        bindService,
        getBindService,
        unbindService,
        putBinder,
        getBinder
    }

    @Override
    public void attachInvoker(Invoker invoker) {
        if (delegate != null) {
            delegate.attachInvoker(invoker);
        }
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        if (delegate != null) {
            delegate.dump(fd, writer, args);
        } else {
            super.dump(fd, writer, args);
        }
    }

}
