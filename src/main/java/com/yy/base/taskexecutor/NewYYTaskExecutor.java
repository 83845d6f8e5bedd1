package com.yy.base.taskexecutor;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The executor family built on {@link YYThreadPoolExecutor}: a common pool whose queue runs higher
 * priorities first (FIFO within one priority) and a cached pool.
 */
public class NewYYTaskExecutor {
    private static volatile ExecutorService sCommonPool;
    private static volatile ExecutorService sCachePool;

    private static ExecutorService getCommonPool() {
        if (sCommonPool == null) {
            synchronized (NewYYTaskExecutor.class) {
                if (sCommonPool == null) {
                    sCommonPool = YYThreadPoolExecutor.createPool(-3);
                }
            }
        }
        return sCommonPool;
    }

    public static ExecutorService getCachePool() {
        if (sCachePool == null) {
            synchronized (NewYYTaskExecutor.class) {
                if (sCachePool == null) {
                    sCachePool = YYThreadPoolExecutor.createPool(-2);
                }
            }
        }
        return sCachePool;
    }

    /**
     * Runs the runnable (a {@link Task} keeps its priority) on the common pool.
     */
    public static void execute(Runnable runnable) {
        getCommonPool().execute(runnable);
    }

    /**
     * A runnable with a priority and an optional callback posted to the main thread after it ran.
     * Ordered by priority (higher first), then by the order tasks were obtained.
     */
    public static class Task implements Runnable, Prioritized, Comparable<Prioritized> {
        private static final AtomicLong sOrder = new AtomicLong();

        private final Runnable mRunnable;
        private final int mPriority;
        private final Runnable mMainThreadCallback;
        private final long mOrder = sOrder.getAndIncrement();

        private Task(Runnable runnable, int priority, Runnable mainThreadCallback) {
            mRunnable = runnable;
            mPriority = priority;
            mMainThreadCallback = mainThreadCallback;
        }

        public static Task obtain(Runnable runnable, int priority, Runnable mainThreadCallback) {
            return new Task(runnable, priority, mainThreadCallback);
        }

        @Override
        public void run() {
            mRunnable.run();
            if (mMainThreadCallback != null) {
                YYTaskExecutor.postToMainThread(mMainThreadCallback);
            }
        }

        @Override
        public int getPriority() {
            return mPriority;
        }

        @Override
        public int compareTo(@NonNull Prioritized o) {
            int result = Integer.compare(o.getPriority(), mPriority);
            if (result == 0 && o instanceof Task) {
                result = Long.compare(mOrder, ((Task) o).mOrder);
            }
            return result;
        }
    }
}
