package cn.gundam.sdk.shell;

import android.app.Activity;

import cn.gundam.sdk.shell.param.SDKParams;

/**
 * The SDK module that the shell loads: it reports back through EventPublisher.
 */
public interface ISdk {
    void init(Activity activity, SDKParams params);

    /**
     * Runs the function that params.get("function", "") names.
     */
    void execute(Activity activity, SDKParams params);
}
