/*
 * Checks that AdsFramework answers plugin calls made while the host runtime is still starting with
 * null, then replays them in order on one background thread, and answers them directly once the
 * plugin is loaded.
 */
package cn.gardero.pfu.ads;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import cn.gardero.pfu.host.HostRuntime;
import cn.gardero.pfu.manager.PluginManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.adpsdk.AdpEntry;

@RunWith(RobolectricTestRunner.class)
public class AdsFrameworkTest {

    /** The framework is a process-wide singleton, so its init is seen once: in this test. */
    @Test
    public void callsBeforeInitAreAllReplayedThenAnswered() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HostRuntime.start(context, PluginManagerTest.adpsdk("libadp.so"));
        // CALLS is a static queue shared by every test in the process, so entries left by the
        // start are dropped first.
        AdpEntry.CALLS.clear();

        synchronized (HostRuntime.instance()) { // holds the init thread until both calls are made
            assertNull(AdsFramework.getInstance().callPlugin("showAd", context, "banner"));
            assertNull(AdsFramework.getInstance().callPlugin("preload", context, "video", 2));
        }

        // Each poll waits up to ten seconds; a missing replay leaves a null entry, and the
        // indexing below then fails.
        Object[][] replayed = {AdpEntry.CALLS.poll(10, SECONDS), AdpEntry.CALLS.poll(10, SECONDS)};
        assertEquals("showAd", replayed[0][0]);
        // The replayed arguments carry a null between the context and the caller's own, matching
        // the slots AdpEntry skips when it builds its answer.
        assertArrayEquals(new Object[]{context, null, "banner"}, (Object[]) replayed[0][2]);
        assertEquals("preload", replayed[1][0]);
        assertArrayEquals(new Object[]{context, null, "video", 2}, (Object[]) replayed[1][2]);
        // The replay runs off the test thread, and both calls run on the same thread.
        assertNotEquals(Thread.currentThread().getName(), replayed[0][1]);
        assertEquals(replayed[0][1], replayed[1][1]);

        // Once loaded, the plugin answers at once: AdpEntry joins the method, the default
        // placement main and the arguments from slot 2 onwards.
        assertEquals("showAd@main[interstitial]", AdsFramework.getInstance().callPlugin("showAd", context, "interstitial"));
    }
}
