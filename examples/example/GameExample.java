/*
 * Runs a game Activity through the SDK's init, login, pay and exit under Robolectric, then prints
 * every event the Activity received. The Activity's anonymous receiver turns each subscribed event
 * into a line of text in a shared list. The test follows each SDK call with await for the running
 * total of events, so login and pay start only after init has reported, and exit waits for both of
 * their results.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A game that starts the SDK with the stand-in module, logs in, pays and exits, run under
 * Robolectric: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    public static class GameActivity extends Activity {
        /**
         * A copy-on-write list lets callbacks add entries while await reads the size and the final
         * loop iterates.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final SDKEventReceiver receiver = new SDKEventReceiver() {
            @Subscribe(event = 1)
            void onInitSucc(String msg) {
                events.add("1 init: " + msg);
            }

            @Subscribe(event = 2)
            void onExit(String msg) {
                events.add("2 exit: " + msg);
            }

            @Subscribe(event = 10)
            void onResult(SDKParams answer) {
                // The "function" entry, empty when absent, labels which call this result belongs
                // to.
                events.add("10 " + answer.get("function", "") + ": " + answer);
            }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registering in onCreate puts the receiver in place during setup(), before the test
            // makes its first SDK call.
            UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
        }

        void await(int count) throws InterruptedException {
            // Gives up after 1000 rounds, about 10 seconds of sleeping, without failing, so a
            // missing event shows only as a shorter printout. Each round first runs the tasks
            // queued on the main looper, where callbacks may be waiting.
            for (int i = 0; i < 1000 && events.size() < count; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void run() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        UCGameSdk sdk = UCGameSdk.defaultSdk();
        sdk.initSdk(game, new SDKParams());
        game.await(1);
        SDKParams order = new SDKParams();
        order.put("amount", "6.00");
        sdk.login(game, new SDKParams());
        sdk.pay(game, order);
        // 3 is a running total: the init event plus one result each expected from login and pay.
        game.await(3);
        sdk.exit(game, null);
        game.await(4);
        for (String event : game.events) {
            System.out.println("game got event " + event);
        }
    }
}
