/*
 * Singleton shell that loads the real SDK module on a background thread and forwards game calls to
 * it. initSdk prepares parameters and moves a three-state machine from IDLE to INIT_ING. The
 * loader thread fetches an ISdk and calls its init, and the anonymous receiver moves the state to
 * INIT_SUCC or back to IDLE when the module reports events 201 and 202. Public operations need a
 * non-null activity and the INIT_SUCC state; each builds a new SDKParams from the caller's, tags
 * it with a function name and passes it to ISdk.execute. A loading overlay may be shown during
 * module init and is hidden by any receiver event.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.text.TextUtils;

import cn.gundam.sdk.shell.ActivityHolder;
import cn.gundam.sdk.shell.ISdk;
import cn.gundam.sdk.shell.ShellVersion;
import cn.gundam.sdk.shell.even.BaseReceiver;
import cn.gundam.sdk.shell.even.EventPublisher;
import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.GameParams;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.log.LogCollector;
import cn.uc.gamesdk.log.SdkLog;
import cn.uc.gamesdk.log.SdkTracker;
import cn.uc.gamesdk.module.ModuleLoader;
import cn.uc.gamesdk.ui.LoadingOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class UCGameSdk {
    /**
     * Reported to ShellVersion in the constructor and passed to the module under the key ve.
     */
    private static final String SDK_VERSION = "9.0.7";
    /**
     * Handed to the loaded module as sdk_prefix_event.
     */
    private static final int PREFIX_EVENT = 100;
    private static final String TAG = UCGameSdk.class.getSimpleName();
    /**
     * Set at class load and reset by each initSdk call; sent to the tracker and to the module as
     * initStartTime.
     */
    private static Long startTime = System.currentTimeMillis();
    private volatile LoadingOverlay overlay;
    private volatile ISdk sdk = null;
    /**
     * Written from the caller's thread, the loader thread and event callbacks; checkInitialized
     * allows operations only in INIT_SUCC.
     */
    private volatile SdkState state = SdkState.IDLE;
    /**
     * Receives module events by the ids in Subscribe and republishes them to the game: event 1
     * after init success, event 2 after exit; event 203 only hides the overlay.
     */
    private BaseReceiver eventReceiver = new BaseReceiver() {
        @Subscribe(event = 201)
        void onInitSuccess(String msg) {
            hideOverlay();
            state = SdkState.INIT_SUCC;
            EventPublisher.instance().publish(1, msg);
            SdkTracker.trackInitSuccess();
        }

        @Subscribe(event = 202)
        void onExitSuccess(String msg) {
            hideOverlay();
            // Dropping sdk and returning to IDLE lets a later initSdk load the module again.
            sdk = null;
            state = SdkState.IDLE;
            EventPublisher.instance().publish(2, msg);
            SdkTracker.trackExit();
        }

        @Subscribe(event = 203)
        void onTeardown(String msg) {
            hideOverlay();
        }
    };
    /**
     * Synchronized because receivers can be registered and removed from any thread.
     */
    private List<SDKEventReceiver> receivers = Collections.synchronizedList(new ArrayList<SDKEventReceiver>());

    private UCGameSdk() {
        ShellVersion.setVersion(SDK_VERSION);
        eventReceiver.attach();
    }

    /**
     * The holder class is initialized on first call, so the single instance is created lazily by
     * the JVM's class-init locking.
     */
    public static final UCGameSdk defaultSdk() {
        return SdkHolder.instance;
    }

    public void registerSDKEventReceiver(SDKEventReceiver eventReceiver) {
        if (eventReceiver != null) {
            this.receivers.add(eventReceiver);
            eventReceiver.attach();
        }
    }

    /**
     * detach is called even when the receiver was never registered.
     */
    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        if (receiver != null) {
            this.receivers.remove(receiver);
            receiver.detach();
        }
    }

    public void initSdk(final Activity activity, final SDKParams params) throws AliLackActivityException {
        initSdk(activity, params, true);
    }

    /**
     * Each call resets the start time and rebuilds parameters, but only IDLE starts loading.
     * INIT_ING logs a tracker failure, and INIT_SUCC republishes event 1 without reloading.
     */
    public synchronized void initSdk(final Activity activity, final SDKParams params, final boolean withOverlay) throws AliLackActivityException {
        if (checkActivity(activity)) {
            ActivityHolder.setActivity(activity);
            SdkLog.init(activity, SDK_VERSION);
            SdkLog.debug(TAG, "initSdk", "进入SDK初始化");
            startTime = System.currentTimeMillis();
            // The shell adds its own keys to a new SDKParams built from the caller's instead of
            // writing into the caller's object.
            final SDKParams sdkParams = new SDKParams(params);
            sdkParams.put("sdk_product_name", "ucgamesdk");
            sdkParams.put("sdk_module_name", "cn.uc.gamesdk.loader");
            sdkParams.put("sdk_log_collect", LogCollector.get());
            sdkParams.put("sdk_prefix_event", PREFIX_EVENT);
            sdkParams.put("ve", SDK_VERSION);
            sdkParams.put("initStartTime", startTime);
            // debugMode defaults to false and gameParams to an empty ParamInfo when absent.
            boolean isDebug = sdkParams.get("debugMode", false);
            ParamInfo paramInfo = sdkParams.get("gameParams", new ParamInfo());
            GameParams.INSTANCE.setDebug(isDebug).setGameParams(paramInfo);
            SdkTracker.trackInitStart(startTime);
            switch (state) {
                case INIT_ING:
                    SdkLog.debug(TAG, "initSdk", "SDK正在初始化");
                    SdkTracker.trackInitFailure("initing");
                    break;
                case INIT_SUCC:
                    SdkLog.debug(TAG, "initSdk", "SDK初始化成功");
                    SdkTracker.trackInitSuccess();
                    EventPublisher.instance().publish(1, "初始化成功");
                    break;
                case IDLE:
                    SdkLog.debug(TAG, "initSdk", "进入SDK初始化");
                    // Set before the thread starts, so a second initSdk during loading takes the
                    // INIT_ING branch instead of starting another load.
                    state = SdkState.INIT_ING;
                    SdkLog.info(TAG, "init", "Sdk壳端版本号:" + SDK_VERSION);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SdkLog.debug(TAG, "initSdk", "开始预加载...");
                            SdkTracker.trackPreloadStart();
                            // Runs off the calling thread. sdk is assigned before init runs, and
                            // the state stays INIT_ING until the module publishes event 201 or
                            // 202.
                            sdk = ModuleLoader.getInstance().loadSdk(activity.getApplication());
                            if (sdk != null) {
                                SdkTracker.trackPreloadSuccess();
                                if (withOverlay && activity instanceof Activity) {
                                    showOverlay(activity);
                                }
                                SdkLog.debug(TAG, "initSdk", "业务初始化开始...");
                                sdk.init(activity, sdkParams);
                                SdkLog.debug(TAG, "initSdk", "业务初始化结束");
                            } else {
                                SdkLog.debug(TAG, "initSdk", "预加载失败");
                                SdkTracker.trackInitFailure("preloader");
                                EventPublisher.instance().publish(2, "初始化失败");
                                // Returning to IDLE after a failed load lets the game retry
                                // initSdk; the game has already received event 2.
                                state = SdkState.IDLE;
                            }
                        }
                    }).start();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * overlay is assigned at once but shown on the UI thread. The runnable rereads the field, so
     * if hideOverlay ran in between, nothing is shown.
     */
    private void showOverlay(Activity activity) {
        if (activity != null) {
            this.overlay = new LoadingOverlay();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingOverlay current = overlay;
                    if (current != null) {
                        current.show(activity);
                    }
                }
            });

        }
    }

    /**
     * The field is cleared before dismissing so a pending show runnable sees null; with no overlay
     * this does nothing.
     */
    private void hideOverlay() {
        LoadingOverlay current = this.overlay;
        this.overlay = null;
        if (current != null) {
            current.dismiss();
        }
    }

    /**
     * Unlike pay, login does not check the params for emptiness before wrapping them with the
     * login function.
     */
    public void login(Activity activity, SDKParams sdkParams) throws AliLackActivityException, AliNotInitException {
        if (checkActivity(activity) && checkInitialized()) {
            sdkParams = new SDKParams(sdkParams);
            sdkParams.setFunction("login");
            sdk.execute(activity, sdkParams);
        }
    }

    /**
     * IllegalArgumentException for null or empty params is thrown only after the activity and
     * initialization checks pass.
     */
    public void pay(Activity activity, SDKParams sdkParams) throws IllegalArgumentException, AliLackActivityException, AliNotInitException {
        if (checkActivity(activity) && checkInitialized()) {
            if (sdkParams == null || sdkParams.isEmpty()) {
                throw new IllegalArgumentException("sdkParams不能为空");
            }
            sdkParams = new SDKParams(sdkParams);
            sdkParams.setFunction("pay");
            sdk.execute(activity, sdkParams);
        }
    }

    public void submitRoleData(Activity activity, SDKParams sdkParams) throws IllegalArgumentException, AliNotInitException, AliLackActivityException {
        if (checkActivity(activity) && checkInitialized()) {
            if (sdkParams == null || sdkParams.isEmpty()) {
                throw new IllegalArgumentException("sdkParams不能为空");
            }
            sdkParams = new SDKParams(sdkParams);
            sdkParams.setFunction("submit_extend_data");
            sdk.execute(activity, sdkParams);
        }
    }

    public void logout(Activity activity, SDKParams sdkParams) throws AliLackActivityException, AliNotInitException {
        if (checkActivity(activity) && checkInitialized()) {
            sdkParams = new SDKParams(sdkParams);
            sdkParams.setFunction("logout");
            sdk.execute(activity, sdkParams);
        }
    }

    public void exit(Activity activity, SDKParams sdkParams) throws AliLackActivityException, AliNotInitException {
        if (checkActivity(activity) && checkInitialized()) {
            sdkParams = new SDKParams(sdkParams);
            sdkParams.setFunction("exit_sdk");
            sdk.execute(activity, sdkParams);
        }
    }

    /**
     * Besides non-empty params, a non-empty action value is required; the call goes out under the
     * function exec_native_service.
     */
    public void execute(Activity activity, SDKParams sdkParams) throws AliLackActivityException, AliNotInitException {
        if (checkActivity(activity) && checkInitialized()) {
            if (sdkParams == null || sdkParams.isEmpty()) {
                throw new IllegalArgumentException("sdkParams不能为空");
            }
            if (TextUtils.isEmpty(sdkParams.get("action", ""))) {
                throw new IllegalArgumentException("action不能为空");
            }
            sdkParams = new SDKParams(sdkParams);
            sdkParams.setFunction("exec_native_service");
            sdk.execute(activity, sdkParams);
        }
    }

    /**
     * Never returns false: it either throws or returns true, so callers' && chains rely on the
     * exception to stop.
     */
    private boolean checkActivity(Activity activity) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException("activity为空");
        }
        return true;
    }

    /**
     * Requires both a loaded module and INIT_SUCC; sdk can be non-null while the state is still
     * INIT_ING, because it is assigned before sdk.init runs.
     */
    private boolean checkInitialized() throws AliNotInitException {
        if (this.sdk == null || this.state != SdkState.INIT_SUCC) {
            throw new AliNotInitException("未初始化");
        }
        return true;
    }

    /**
     * IDLE allows a new load, INIT_ING marks a load in progress, and INIT_SUCC allows the public
     * operations.
     */
    private enum SdkState {
        IDLE,
        INIT_ING,
        INIT_SUCC
    }

    /**
     * Holds the singleton so it is created only when defaultSdk first touches this class.
     */
    private static class SdkHolder {
        static final UCGameSdk instance = new UCGameSdk();
    }
}
