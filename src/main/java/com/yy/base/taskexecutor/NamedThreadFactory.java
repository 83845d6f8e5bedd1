/*
 * Builds threads for a pool, named as the prefix plus a running count, each setting its own
 * Process priority once started and before it runs the task.
 */
package com.yy.base.taskexecutor;

import android.os.Process;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "prefix-n" that run at the given {@link Process} thread priority.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String mPrefix;
    private final int mPriority;
    /**
     * Shared by every thread this factory makes; incrementAndGet is atomic, so concurrent calls
     * still get distinct names: prefix-1, prefix-2, and so on.
     */
    private final AtomicInteger mCount = new AtomicInteger();

    public NamedThreadFactory(String prefix) {
        this(prefix, Process.THREAD_PRIORITY_BACKGROUND);
    }

    public NamedThreadFactory(String prefix, int priority) {
        mPrefix = prefix;
        mPriority = priority;
    }

    @Override
    public Thread newThread(@NonNull final Runnable r) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // Must run inside the new thread, because setThreadPriority changes the priority
                // of the calling thread.
                Process.setThreadPriority(mPriority);
                r.run();
            }
        }, mPrefix + "-" + mCount.incrementAndGet());
    }
}
