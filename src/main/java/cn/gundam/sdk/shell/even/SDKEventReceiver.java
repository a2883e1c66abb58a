package cn.gundam.sdk.shell.even;

/**
 * The game's receiver of SDK events.
 */
public abstract class SDKEventReceiver extends BaseReceiver {
}
