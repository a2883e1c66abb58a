/*
 * Delivers numbered events by reflection to a process-wide list of receiver objects. publish walks
 * each receiver's class chain and calls every method whose Subscribe annotation carries the event
 * number. The copy-on-write list lets register and unregister run during a publish without
 * disturbing the ongoing iteration.
 */
package cn.gundam.sdk.shell.even;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventPublisher {
    private static final EventPublisher INSTANCE = new EventPublisher();
    private final List<Object> receivers = new CopyOnWriteArrayList<>();

    private EventPublisher() {
    }

    public static EventPublisher instance() {
        return INSTANCE;
    }

    void register(Object receiver) {
        ((CopyOnWriteArrayList<Object>) receivers).addIfAbsent(receiver);
    }

    void unregister(Object receiver) {
        receivers.remove(receiver);
    }

    /**
     * Calls, on this thread, each attached receiver's methods subscribed to the event, with the
     * data when the method takes a parameter.
     */
    public void publish(int event, Object data) {
        for (Object receiver : receivers) {
            // Stops before Object, so annotated methods inherited from superclasses fire as well.
            for (Class<?> type = receiver.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe != null && subscribe.event() == event) {
                        method.setAccessible(true);
                        try {
                            // Methods with no parameters ignore data. Any other method gets data
                            // as its only argument.
                            if (method.getParameterTypes().length == 0) {
                                method.invoke(receiver);
                            } else {
                                method.invoke(receiver, data);
                            }
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            // One receiver's exception stops delivery to all later methods and
                            // receivers.
                            throw new RuntimeException("Event " + event + " to " + method, e);
                        }
                    }
                }
            }
        }
    }
}
