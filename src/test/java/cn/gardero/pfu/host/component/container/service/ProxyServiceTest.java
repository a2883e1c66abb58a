/*
 * Drives ProxyService and ProxyIntentService under Robolectric with the adpsdk stub plugin loaded.
 * The tests check that each lifecycle callback reaches the plugin's ServiceDelegate in order, that
 * the platform's defaults apply when the intent names no plugin, and that the proxy's string
 * commands reach its binder and bundle stores. The plugin is picked by the PFU_KEY_PLUGIN_NAME
 * extra, and each test restarts the runtime and empties the static EVENTS queue first.
 */
package cn.gardero.pfu.host.component.container.service;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import cn.gardero.pfu.host.HostRuntime;
import cn.gardero.pfu.manager.PluginManagerTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.adpsdk.AdpServiceDelegate;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {
    /**
     * A concrete subclass that gives the worker the name host, which shows up as
     * IntentService[host] in the thread name recorded below.
     */
    public static class HostIntentService extends ProxyIntentService {
        public HostIntentService() {
            super("host");
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The extra names the plugin whose delegate receives the callbacks; an intent without it gets
     * the platform's answers, as the second test shows.
     */
    private final Intent intent = new Intent().putExtra("PFU_KEY_PLUGIN_NAME", "adpsdk");

    @Before
    public void start() {
        HostRuntime.start(context, PluginManagerTest.adpsdk("libadp.so"));
        // EVENTS is static and outlives each test, so it is emptied after the start.
        AdpServiceDelegate.EVENTS.clear();
    }

    @Test
    public void forwardsEachCallbackToThePluginsDelegate() {
        ProxyService service = Robolectric.buildService(ProxyService.class, intent).create().get();

        // The delegate's START_REDELIVER_INTENT comes back instead of the platform's START_STICKY,
        // which shows the plugin decided the result.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(intent, 0, 1));
        IBinder binder = service.onBind(intent);
        assertTrue(binder instanceof Binder);
        // getBindService finds the intent the delegate stored under its binder in onBind; once
        // onUnbind removes it, the lookup gives null.
        assertSame(intent, service.invoke("getBindService", binder));
        assertTrue(service.onUnbind(intent));
        assertNull(service.invoke("getBindService", binder));
        service.onRebind(intent);
        service.onConfigurationChanged(new Configuration());
        service.onLowMemory();
        // TRIM_MEMORY_UI_HIDDEN is 20, the level the delegate writes into its event.
        service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        service.onTaskRemoved(intent);
        service.onDestroy();

        List<String> events = new ArrayList<>();
        for (String event : AdpServiceDelegate.EVENTS) {
            // Each event is name@thread; the thread part is cut off so that only the order of
            // names is compared.
            events.add(event.substring(0, event.indexOf('@')));
        }
        // onStart follows onStartCommand because the delegate hands the call back through
        // supperOnStartCommand, and the platform's onStartCommand calls onStart, which is
        // forwarded to the delegate as well.
        assertEquals(Arrays.asList("onStartCommand", "onStart", "onBind", "onUnbind", "onRebind",
                "onConfigurationChanged", "onLowMemory", "onTrimMemory 20", "onTaskRemoved", "onDestroy"), events);
    }

    @Test
    public void withoutAPluginThePlatformAnswers() {
        Intent plain = new Intent();
        ProxyService service = Robolectric.buildService(ProxyService.class, plain).create().get();

        // START_STICKY is the platform Service default, given for a plain intent and for a null
        // one alike.
        assertEquals(Service.START_STICKY, service.onStartCommand(plain, 0, 1));
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertNull(service.onBind(plain));
        assertFalse(service.onUnbind(plain));
        // No delegate was reached, so nothing was recorded.
        assertTrue(AdpServiceDelegate.EVENTS.isEmpty());
    }

    @Test
    public void commandsReachTheProxysStores() {
        ProxyService service = Robolectric.buildService(ProxyService.class, intent).create().get();
        IBinder token = new Binder();

        // Commands are invoked by name: bindService stores the intent under the token, and
        // unbindService removes it from the store that the static getBindIntent reads.
        service.invoke("bindService", token, intent);
        assertSame(intent, service.invoke("getBindService", token));
        service.invoke("unbindService", token);
        assertNull(ProxyService.getBindIntent(token));

        Bundle bundle = new Bundle();
        // putBinder and getBinder go through the Bundle, superGetClassLoader gives the app's
        // loader, and a command the proxy does not know gives null.
        service.invoke("putBinder", bundle, "key", token);
        assertSame(token, service.invoke("getBinder", bundle, "key"));
        assertSame(context.getClassLoader(), service.invoke("superGetClassLoader"));
        assertNull(service.invoke("noSuchCommand"));
    }

    @Test
    public void intentServiceHandsTheIntentToThePluginOnItsWorker() throws Exception {
        Intent fetch = new Intent(intent).setAction("fetch");
        HostIntentService service = Robolectric.buildService(HostIntentService.class, fetch).create().get();

        // The intent is handled afterwards on the service's worker thread, so the loop below waits
        // for it.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(fetch, 0, 1));

        String handled;
        // Other callbacks may arrive first, so events are skipped until onHandleIntent comes or a
        // ten-second poll times out and yields null.
        do {
            handled = AdpServiceDelegate.EVENTS.poll(10, SECONDS);
        } while (handled != null && !handled.startsWith("onHandleIntent"));
        // The thread part shows the handling ran on the worker named after host, not on the test
        // thread.
        assertEquals("onHandleIntent fetch@IntentService[host]", handled);
        IBinder token = new Binder();
        service.invoke("bindService", token, fetch);
        assertSame(fetch, service.invoke("getBindService", token));
    }
}
