package cn.gundam.sdk.shell.even;

/**
 * Gets the events of its Subscribe methods while attached to EventPublisher.
 */
public abstract class BaseReceiver {
    public void attach() {
        EventPublisher.instance().register(this);
    }

    public void detach() {
        EventPublisher.instance().unregister(this);
    }
}
