/*
 * Runs UCGameSdk under Robolectric against the SdkModule stub, which ServiceLoader finds, and
 * watches the events that reach a registered SDKEventReceiver. Event 1 follows init, event 2
 * follows exit or a failed start, and SdkModule.RESULT carries the parameters that each game call
 * sent. The module posts its answers to the main looper, so awaitEvents idles that looper until
 * enough events arrive. UCGameSdk.defaultSdk() is shared across tests, so each test registers the
 * receiver first and exits afterwards when the SDK has started.
 */
package cn.uc.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.param.SDKParams;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.gamesdk.SdkModule;

@RunWith(RobolectricTestRunner.class)
public class UCGameSdkTest {
    /** An app whose class loader lists no SDK module. */
    public static class NoModuleApp extends Application {
        @Override
        public ClassLoader getClassLoader() {
            // A loader with no parent sees no META-INF/services listing for ISdk, so loadSdk
            // returns null and the start fails.
            return new ClassLoader(null) {
            };
        }
    }

    /**
     * The same instance serves every test, hence the register and exit steps around each one.
     */
    private final UCGameSdk sdk = UCGameSdk.defaultSdk();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final SDKEventReceiver receiver = new SDKEventReceiver() {
        @Subscribe(event = 1)
        private void onInit(String msg) {
            events.add(1);
        }

        @Subscribe(event = 2)
        void onExitOrFailure(String msg) {
            events.add(2);
        }

        // RESULT events carry the SDKParams the module received, which the tests inspect.
        @Subscribe(event = SdkModule.RESULT)
        public void onResult(SDKParams answer) {
            events.add(answer);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.registerSDKEventReceiver(receiver);
    }

    @After
    public void exitIfStarted() throws Exception {
        // exit throws AliNotInitException when the SDK never started; otherwise the method waits
        // for event 2, so the next test starts with the SDK stopped.
        try {
            sdk.exit(activity, null);
            awaitEvents(events.size() + 1);
        } catch (AliNotInitException notStarted) {
            // nothing to end
        }
        sdk.unregisterSDKEventReceiver(receiver);
    }

    /** Runs the main looper until the receiver has this many events. */
    private void awaitEvents(int count) {
        // Idles the main looper repeatedly for up to ten seconds, then requires exactly count
        // events, so extra events fail the check as well.
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertEquals(count, events.size());
    }

    private ProgressBar overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ProgressBar) {
                return (ProgressBar) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void initLoadsTheModuleOnceAndTellsTheGame() throws Exception {
        sdk.initSdk(activity, new SDKParams());
        sdk.initSdk(activity, new SDKParams());
        long end = System.currentTimeMillis() + 10000;
        // Waits until init has posted work to the main looper, then runs only that task, so the
        // overlay can be seen before the start finishes.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(overlay() != null);

        awaitEvents(1);
        // The overlay is gone once event 1 has arrived.
        assertEquals(null, overlay());
        // The second init, made during the start, must bring no event of its own; the pause and
        // the idle give such an event time to show up.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());

        // Init on a started SDK delivers event 1 synchronously: the count is 2 without any looper
        // run.
        sdk.initSdk(activity, null);
        assertEquals(2, events.size());
    }

    @Test
    public void callsReachTheModuleUntilExit() throws Exception {
        sdk.initSdk(activity, null);
        awaitEvents(1);
        SDKParams params = new SDKParams();
        params.put("action", "open");

        // Each call sends a copy of params with its function name set, and the module echoes the
        // copy back as a RESULT event.
        sdk.login(activity, params);
        sdk.logout(activity, null);
        sdk.submitRoleData(activity, params);
        sdk.execute(activity, params);
        sdk.pay(activity, params);
        awaitEvents(6);

        // submitRoleData is sent as submit_extend_data and execute as exec_native_service.
        String[] functions = {"login", "logout", "submit_extend_data", "exec_native_service", "pay"};
        for (int i = 0; i < functions.length; i++) {
            SDKParams answer = (SDKParams) events.get(i + 1);
            assertEquals(functions[i], answer.get("function", ""));
            assertNotSame(params, answer);
        }
        // events[5] is the pay answer, which the stub marks with paid set to false, so the default
        // true is not returned.
        assertEquals(false, ((SDKParams) events.get(5)).get("paid", true));
        // The caller's params stay without a function key because the shell works on a copy.
        assertFalse(params.containsKey("function"));

        sdk.exit(activity, null);
        awaitEvents(7);
        // Exit brings event 2, after which init starts the module again and brings event 1.
        assertEquals(2, events.get(6));
        sdk.initSdk(activity, null);
        awaitEvents(8);
        assertEquals(1, events.get(7));
    }

    @Test
    public void checksTheCallersArguments() throws Exception {
        try {
            // A null activity throws AliLackActivityException even before init, so the activity is
            // checked before the init state.
            sdk.login(null, null);
            fail();
        } catch (AliLackActivityException expected) {
        }
        try {
            sdk.login(activity, null);
            fail();
        } catch (AliNotInitException expected) {
        }
        sdk.initSdk(activity, null);
        awaitEvents(1);
        try {
            // After init, pay with empty params and execute with an empty action are both rejected
            // with IllegalArgumentException.
            sdk.pay(activity, new SDKParams());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        SDKParams noAction = new SDKParams();
        noAction.put("action", "");
        try {
            sdk.execute(activity, noAction);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void anUnregisteredReceiverGetsNothingMore() throws Exception {
        final List<Object> lost = new CopyOnWriteArrayList<>();
        SDKEventReceiver gone = new SDKEventReceiver() {
            @Subscribe(event = 1)
            void onInit(String msg) {
                lost.add(1);
            }
        };
        sdk.registerSDKEventReceiver(gone);
        sdk.unregisterSDKEventReceiver(gone);

        // Event 1 would also reach gone had it stayed registered.
        sdk.initSdk(activity, null);
        awaitEvents(1);
        assertTrue(lost.isEmpty());
    }

    @Test
    @Config(application = NoModuleApp.class)
    public void aModuleThatDoesNotLoadTellsTheGameAndAllowsARetry() throws Exception {
        // With no module, init reports event 2 and leaves the SDK unstarted, so a second init
        // tries again and fails the same way.
        sdk.initSdk(activity, null);
        awaitEvents(1);
        sdk.initSdk(activity, null);
        awaitEvents(2);
        assertEquals(Arrays.asList(2, 2), events);
    }
}
