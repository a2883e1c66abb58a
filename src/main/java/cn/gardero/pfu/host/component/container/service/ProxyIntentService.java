/*
 * Runs a plugin's service inside an IntentService. Each lifecycle callback goes to a
 * ServiceDelegate when one exists and otherwise falls back to IntentService's own behavior. The
 * delegate is built lazily from the plugin name carried in an intent's extras, wrapped in a
 * ProxyServiceDelegate and given this object as its Invoker. Through invoke, the delegate can then
 * call back into the super implementations, resources and class loader, and into ProxyService's
 * binder helpers, by ServiceCommand name.
 */
package cn.gardero.pfu.host.component.container.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import cn.gardero.pfu.common.Invoker;
import cn.gardero.pfu.log.Logger;
import cn.gardero.pfu.plugin.PluginInfo;
import cn.gardero.pfu.plugin.PluginRegistry;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class ProxyIntentService extends IntentService implements Invoker, ServiceDelegate, ServiceBridge {
	/**
	 * The tag is per instance, so log lines from several proxy instances can be told apart by hash
	 * code.
	 */
	protected final String logTag = "PIS:" + hashCode();
	/**
	 * Null until ensureDelegate finds plugin info; every forwarding method checks it first.
	 */
	ServiceDelegate hostService;

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 *
	 * @param name Used to name the worker thread, important only for debugging.
	 */
	public ProxyIntentService(String name) {
		super(name);
	}

	@Override
	public void attachInvoker(Invoker invoker) {
		// Before a delegate exists, the invoker is dropped rather than stored.
		if (hostService != null) {
			hostService.attachInvoker(invoker);
		}
	}

	@Override
	public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		if (hostService != null) {
			hostService.dump(fd, writer, args);
		} else {
			super.dump(fd, writer, args);
		}
	}

	protected String getPluginName(Intent intent) {
		// Null when the intent is null (a sticky restart) or has no extras.
		return intent != null && intent.getExtras() != null ? intent.getExtras().getString("PFU_KEY_PLUGIN_NAME") : null;
	}

	protected void ensureDelegate(Intent intent) {
		// The delegate is built once per instance; later intents, even ones naming another plugin,
		// reuse the first delegate.
		if (hostService == null) {
			PluginInfo pluginInfo = PluginRegistry.getPluginInfo(getPluginName(intent));
			if (pluginInfo != null) {
				hostService = new ProxyServiceDelegate(pluginInfo.getHostServiceDelegate());
				// Handing the delegate this object lets it reach the super implementations through
				// invoke.
				hostService.attachInvoker(this);
			} else {
				// On a miss the field stays null, so the next callback that carries an intent
				// tries the lookup again.
				Logger.error(logTag, "ProxyActivity: DelegateProviderHolder没有初始化");
			}
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		ensureDelegate(intent);
		if (hostService != null) {
			return hostService.onBind(intent);
		}
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (hostService != null) {
			hostService.onConfigurationChanged(newConfig);
		} else {
			super.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreate() {
		// Android calls onCreate before any intent arrives, so on a fresh instance the delegate
		// does not exist yet and IntentService's own onCreate runs, which sets up its worker
		// thread.
		if (hostService != null) {
			hostService.onCreate();
		} else {
			super.onCreate();
		}
	}

	@Override
	public void onDestroy() {
		if (hostService != null) {
			hostService.onDestroy();
		} else {
			super.onDestroy();
		}
	}

	@Override
	public void onHandleIntent(@Nullable Intent intent) {
		// With no delegate, the intent is ignored.
		if (hostService != null) {
			hostService.onHandleIntent(intent);
		}
	}

	@Override
	public void onLowMemory() {
		if (hostService != null) {
			hostService.onLowMemory();
		} else {
			super.onLowMemory();
		}
	}


	@Override
	public void onRebind(Intent intent) {
		ensureDelegate(intent);
		if (hostService != null) {
			hostService.onRebind(intent);
		} else {
			super.onRebind(intent);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		ensureDelegate(intent);
		if (hostService != null) {
			hostService.onStart(intent, startId);
		} else {
			super.onStart(intent, startId);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ensureDelegate(intent);
		// IntentService queues intents for onHandleIntent from its own onStartCommand. Here that
		// runs in the fallback branch, or when the delegate calls superOnStartCommand through
		// invoke.
		if (hostService != null) {
			return hostService.onStartCommand(intent, flags, startId);
		} else {
			return super.onStartCommand(intent, flags, startId);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		ensureDelegate(rootIntent);
		if (hostService != null) {
			hostService.onTaskRemoved(rootIntent);
		} else {
			super.onTaskRemoved(rootIntent);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		if (hostService != null) {
			hostService.onTrimMemory(level);
		} else {
			super.onTrimMemory(level);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		ensureDelegate(intent);
		if (hostService != null) {
			return hostService.onUnbind(intent);
		} else {
			return super.onUnbind(intent);
		}
	}


	@Override
	public void superAttachBaseContext(Context baseContext) {
		super.attachBaseContext(baseContext);
	}

	@Override
	public void superOnRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void superOnCreate( ) {
		super.onCreate();
	}

	@Override
	public void superOnStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int superOnStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void superOnConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void superOnTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public boolean superOnUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Nullable
	@Override
	public IBinder superOnBind(Intent intent) {
		// Returns null without calling super, which is the same value IntentService.onBind gives.
		return null;
	}
	@Override
	public void superOnDestroy() {
		super.onDestroy();
	}

	@Override
	public void superOnLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void superOnTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public Object invoke(String action, Object... args) {
		ServiceCommand command;
		// The action must equal a constant name exactly, spelling included: "supperOnCreate" runs
		// superOnCreate, while "superOnCreate" fails valueOf. An unknown or null name is logged
		// and yields null.
		try {
			command = ServiceCommand.valueOf(action);
		} catch (Exception e) {
			Logger.error(logTag, e);
			return null;
		}
		// Arguments are cast by position outside the try, so a missing or wrongly typed one throws
		// out of invoke. Ints arrive boxed and are unboxed by the casts.
		switch (command) {
			case superAttachBaseContext:
				superAttachBaseContext((Context) args[0]);
				break;
			case supperOnCreate:
				superOnCreate();
				break;
			case supperOnStart:
				superOnStart((Intent) args[0], (int) args[1]);
				break;
			case supperOnStartCommand:
				// Commands that produce a result return it directly; all others break out and
				// return null.
				return superOnStartCommand((Intent) args[0], (int) args[1], (int) args[2]);
			case supperOnDestroy:
				superOnDestroy();
				break;
			case supperOnConfigurationChanged:
				superOnConfigurationChanged((Configuration) args[0]);
				break;
			case supperOnLowMemory:
				superOnLowMemory();
				break;
			case supperOnTrimMemory:
				superOnTrimMemory((int) args[0]);
				break;
			case supperOnUnbind:
				return superOnUnbind((Intent) args[0]);
			case supperOnRebind:
				superOnRebind((Intent) args[0]);
				break;
			case supperOnTaskRemoved:
				superOnTaskRemoved((Intent) args[0]);
				break;
			case supperOnBind:
				return superOnBind((Intent) args[0]);
			case superGetResources:
				return super.getResources();
			case superGetClassLoader:
				return super.getClassLoader();
			case bindService:
				// A first argument that is not an IBinder makes this command a no-op.
				if(args[0] instanceof  IBinder){
					ProxyService.bindIntent((IBinder) args[0],(Intent)args[1]);
				}
				break;
			case getBindService:
				return ProxyService.getBindIntent((IBinder)args[0]);
			case unbindService:
				ProxyService.unbindIntent((IBinder)args[0]);
				break;
			case getBinder:
				return ProxyService.getBinder((Bundle)args[0],(String)args[1]);
			case putBinder:
				ProxyService.putBinder((Bundle)args[0],(String)args[1],(IBinder)args[2]);
				break;
			default:
				break;
		}
		return null;
	}

	/**
	 * The constant names are matched against invoke's action string, so renaming one breaks any
	 * caller that still sends the old name.
	 */
	enum ServiceCommand {
		superAttachBaseContext,
		supperOnCreate,
		supperOnStart,
		supperOnStartCommand,
		supperOnDestroy,
		supperOnConfigurationChanged,
		supperOnLowMemory,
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
}
