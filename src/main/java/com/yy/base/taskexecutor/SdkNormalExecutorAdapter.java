package com.yy.base.taskexecutor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Lets an SDK's executor (e.g. Glide's) run its work on a shared pool with at most threadCount of
 * its tasks running at once; the rest wait here in FIFO order.
 */
public class SdkNormalExecutorAdapter {
    private final int mThreadCount;
    private final String mName;
    private final ArrayDeque<Runnable> mWaiting = new ArrayDeque<>();
    private int mRunning;

    public SdkNormalExecutorAdapter(int threadCount, String name) {
        mThreadCount = Math.max(1, threadCount);
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Runs command through pool now if fewer than threadCount tasks run, else when one ends.
     */
    public void execute(Runnable command, Executor pool) {
        synchronized (this) {
            if (mRunning >= mThreadCount) {
                mWaiting.add(command);
                return;
            }
            mRunning++;
        }
        pool.execute(wrap(command, pool));
    }

    private Runnable wrap(final Runnable command, final Executor pool) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    Runnable next;
                    synchronized (SdkNormalExecutorAdapter.this) {
                        next = mWaiting.poll();
                        if (next == null) {
                            mRunning--;
                            SdkNormalExecutorAdapter.this.notifyAll();
                        }
                    }
                    if (next != null) {
                        pool.execute(wrap(next, pool));
                    }
                }
            }
        };
    }

    /** Drops and returns the tasks still waiting. */
    public synchronized List<Runnable> removeWaiting() {
        List<Runnable> result = new ArrayList<>(mWaiting);
        mWaiting.clear();
        return result;
    }

    public synchronized boolean isIdle() {
        return mRunning == 0;
    }

    /** Waits until no task runs; false if the time ran out first. */
    public synchronized boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (mRunning > 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }
}
