/*
 * Forwards method calls to the plugin proxy named "adpsdk" through an Invoker that is built lazily
 * on a single background thread. Callers reach it through the process-wide instance's callPlugin.
 * Calls made before the invoker exists are parked as callbacks in pendingCallbacks and replayed
 * once the background task has built it. Later calls go straight through.
 */
package cn.gardero.pfu.ads;

import android.content.Context;

import cn.gardero.pfu.callback.FrameworkCallback;
import cn.gardero.pfu.common.Invoker;
import cn.gardero.pfu.host.HostRuntime;
import cn.gardero.pfu.plugin.PluginProxy;
import cn.gardero.pfu.trace.AdsLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AdsFramework {

	/**
	 * Null until the init task assigns it; callPlugin uses this null to decide whether to defer a
	 * call.
	 */
	private Invoker invoker;

	/**
	 * Lets a burst of early calls share one init task; it is cleared before the parked callbacks
	 * are drained.
	 */
	private volatile boolean initializing = false;

	/**
	 * The copy-on-write list iterates over a snapshot, so the init thread can remove entries
	 * inside its loop while other threads keep adding.
	 */
	private final List<FrameworkCallback<Invoker>> pendingCallbacks = new CopyOnWriteArrayList<>();

	private final Executor initExecutor = Executors.newSingleThreadExecutor();

	private static class SingletonHolder {
		private static final AdsFramework INSTANCE = new AdsFramework();
	}

	public static AdsFramework getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private AdsFramework() {
	}

	private Object invokeOnPlugin(final String method, final Context context, final Object[] args) {
		if (invoker != null) {
			// The plugin receives the context at index 0, index 1 stays null and the caller's args
			// follow from index 2; for example, two args give [context, null, a, b].
			int size = args == null ? 0 : args.length;
			Object[] params = new Object[2 + size];
			params[0] = context;
			if (args != null) {
				System.arraycopy(args, 0, params, 2, size);
			}
			return invoker.invoke(method, params);
		} else{
			AdsLog.warn("init ads framework fail, plugin is null");
		}
		return null;
	}

	public Object callPlugin(final String method, final Context context, final Object... args) {
		if (invoker == null) {
            initFramework(context, new FrameworkCallback<Invoker>() {
                @Override
                public void onSuccess(Invoker data) {
                    invokeOnPlugin(method, context, args);
                }

                @Override
                public void onFailure(int code, String msg) {
					AdsLog.error("init framework failure, code:%s, msg:%s", code, msg);
				}
            });
            // The deferred call's result is dropped, so callers get null whenever the invoker was
            // not yet built.
            return null;
		} else {
			return invokeOnPlugin(method, context, args);
		}
	}

	private void initFramework(Context context, final FrameworkCallback<Invoker> callback) {
		pendingCallbacks.add(callback);
		if (!initializing) {
			initializing = true;
			initExecutor.execute(new Runnable() {
				@Override
				public void run() {
					invoker = new Invoker() {
						// This field initializer runs inside the executor task, so the proxy
						// lookup happens off the caller's thread.
						PluginProxy plugin = HostRuntime.instance().getPluginProxy("adpsdk");

						@Override
						public Object invoke(String method, Object... args) {
							return plugin.call(method, args);
						}
					};
					initializing = false;
					for (FrameworkCallback<Invoker> pending : pendingCallbacks) {
						// Each callback is removed before onSuccess so it runs only once; the loop
						// walks a snapshot, so removing it here does not disturb the iteration.
						pendingCallbacks.remove(pending);
						pending.onSuccess(invoker);
					}
				}
			});
		}
	}
}
