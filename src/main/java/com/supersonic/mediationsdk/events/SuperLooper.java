package com.supersonic.mediationsdk.events;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background work, in order, on one thread of its own.
 */
public class SuperLooper {
    private static SuperLooper mInstance;
    /**
     * One thread, so posted tasks run one at a time in posting order and never overlap.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * synchronized so that two first callers cannot create two executors.
     */
    public static synchronized SuperLooper getLooper() {
        if (mInstance == null)
            mInstance = new SuperLooper();
        return mInstance;
    }

    private SuperLooper() {
    }

    public void post(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
