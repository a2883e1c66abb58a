/*
 * Stand-in for the game SDK module (sign-in and billing services, which can't be had here), found
 * by ModuleLoader through stubs/resources/META-INF/services. It answers on the main thread through
 * EventPublisher: 201 after init, 202 after exit_sdk, and RESULT with the parameters it got for
 * the game's other functions; pay is always answered unpaid.
 */
package stubs.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.ISdk;
import cn.gundam.sdk.shell.even.EventPublisher;
import cn.gundam.sdk.shell.param.SDKParams;

public class SdkModule implements ISdk {
    public static final int RESULT = 10;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void init(Activity activity, SDKParams params) {
        publish(201, "init " + params.get("ve", ""));
    }

    @Override
    public void execute(Activity activity, SDKParams params) {
        String function = params.get("function", "");
        if ("exit_sdk".equals(function)) {
            publish(202, "exit");
            return;
        }
        if ("pay".equals(function)) {
            params.put("paid", false);
        }
        publish(RESULT, params);
    }

    private void publish(final int event, final Object data) {
        main.post(new Runnable() {
            @Override
            public void run() {
                EventPublisher.instance().publish(event, data);
            }
        });
    }
}
