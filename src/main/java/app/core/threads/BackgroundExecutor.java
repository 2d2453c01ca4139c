/*
 * Shares one cached thread pool for background work, created on the first getInstance call.
 */
package app.core.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
    private final ExecutorService executor;
    private static BackgroundExecutor instance;

    private BackgroundExecutor() {
        // A cached pool starts threads on demand and reuses idle ones, with no fixed upper limit.
        this.executor = Executors.newCachedThreadPool();
    }

    public static BackgroundExecutor getInstance() {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

}
