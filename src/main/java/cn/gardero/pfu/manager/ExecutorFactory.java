/*
 * Builds single-thread executors whose one thread carries the given name.
 */
package cn.gardero.pfu.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class ExecutorFactory {
    private ExecutorFactory() {
    }

    /**
     * One daemon thread with this name, so queued tasks run in order.
     */
    static ExecutorService newExecutor(final String name) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                // A daemon thread does not keep the JVM alive. Tasks still queued at exit never
                // run.
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
