/*
 * Starts the host runtime with one plugin config and drives that plugin the way a host app would.
 * It calls the plugin through the ads framework before and after the plugin is ready. It then runs
 * the plugin's service inside both proxy service kinds. All output goes to stdout. The only waits
 * are blocking polls on queues that the plugin side fills.
 */
package example;

import static java.util.concurrent.TimeUnit.SECONDS;

import android.content.Context;
import android.content.Intent;

import cn.gardero.pfu.ads.AdsFramework;
import cn.gardero.pfu.host.HostRuntime;
import cn.gardero.pfu.host.component.container.service.ProxyIntentService;
import cn.gardero.pfu.host.component.container.service.ProxyService;
import cn.gardero.pfu.plugin.PluginConfig;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.adpsdk.AdpEntry;
import stubs.adpsdk.AdpServiceDelegate;

/**
 * The host app's part of the plugin framework, with the "adpsdk" stand-in plugin, run under
 * Robolectric: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    /** A host declares its own ProxyIntentService. */
    public static class HostIntentService extends ProxyIntentService {
        /**
         * A public no-argument constructor lets Robolectric create the service from its class.
         */
        public HostIntentService() {
            super("host");
        }
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Config name "adpsdk", asset "adpsdk.apk", entry class AdpEntry, own classes under
        // "stubs.adpsdk.", and one native library.
        HostRuntime.start(app, new PluginConfig("adpsdk", "Ad plugin", "adpsdk.apk",
                "stubs.adpsdk.AdpEntry", "stubs.adpsdk.", "libadp.so"));

        System.out.println("callPlugin before init: " + AdsFramework.getInstance().callPlugin("showAd", app, "banner"));
        // Blocks up to 10 seconds for the entry to record a call. poll returns null on timeout.
        Object[] replayed = AdpEntry.CALLS.poll(10, SECONDS);
        System.out.println("replayed on " + replayed[1] + ": " + replayed[0] + Arrays.toString((Object[]) replayed[2]));
        System.out.println("callPlugin after init: " + AdsFramework.getInstance().callPlugin("showAd", app, "video"));

        // The extra carries the config name passed to HostRuntime.start above.
        Intent intent = new Intent().putExtra("PFU_KEY_PLUGIN_NAME", "adpsdk").setAction("fetch");
        // Walks ProxyService through its whole lifecycle, so every delegate callback from create
        // to destroy fires once.
        Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1).bind().unbind().destroy();
        Robolectric.buildService(HostIntentService.class, intent).create().startCommand(0, 1);
        // Stops at the first onHandleIntent event, or once 5 seconds pass with no event.
        for (String event; (event = AdpServiceDelegate.EVENTS.poll(5, SECONDS)) != null; ) {
            System.out.println("plugin service got " + event);
            if (event.startsWith("onHandleIntent")) {
                break;
            }
        }
    }
}
