package com.yy.base.taskexecutor;

import android.os.Handler;
import android.os.Looper;

import com.yy.base.utils.SettingFlags;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs work off the main thread on the shared {@link YYNormalThreadPoolExecutor}s, now or after a
 * delay, and posts to the main thread. A priority at or below
 * {@link YYNormalThreadPoolExecutor#THREAD_WORK_PRIORITY} (a {@link android.os.Process} thread
 * priority) runs on the work-priority pool, any other on the background pool.
 */
public class YYTaskExecutor {
    private static final String TAG = "YYTaskExecutor";
    /** Decides which pool Glide's executors use, see GlideExecutorAdapter. */
    public static final String KEY_THREAD_PRIORITY_TYPE = "threadprioritytype";

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int MAX_POOL_SIZE = 32;

    private static final YYNormalThreadPoolExecutor sThreadPool = new YYNormalThreadPoolExecutor(
            Math.max(2, CPU_COUNT), MAX_POOL_SIZE, YYNormalThreadPoolExecutor.UncaughtThrowableStrategy.LOG);
    private static final YYNormalThreadPoolExecutor sWorkPriorityPool = new YYNormalThreadPoolExecutor(
            Math.max(2, CPU_COUNT), MAX_POOL_SIZE, 30, TimeUnit.SECONDS,
            new NamedThreadFactory("YYWorkTask", YYNormalThreadPoolExecutor.THREAD_WORK_PRIORITY),
            YYNormalThreadPoolExecutor.UncaughtThrowableStrategy.LOG);
    /** Holds delayed tasks until they are due, then hands them to a pool. */
    private static final ScheduledExecutorService sTimer = new YYScheduledThreadPoolExecutor(1, "YYTaskTimer");
    /** Tasks given to execute that have not started yet, so removeTask can find them. */
    private static final List<ExecutorRunnable> sPending = new ArrayList<>();
    private static volatile Handler sMainHandler;

    /**
     * A Runnable that carries one argument.
     */
    public abstract static class RunnableEx implements Runnable {
        private Object mArg;

        public Object getArg() {
            return mArg;
        }

        public void setArg(Object arg) {
            mArg = arg;
        }
    }

    /**
     * How work is wrapped for the {@link YYNormalThreadPoolExecutor}s, which run only these
     * directly; runs the task, then posts its callback (if any) to the main thread.
     */
    public static class ExecutorRunnable implements Runnable {
        private final Runnable mTask;
        private final Runnable mMainThreadCallback;
        private final ExecutorService mPool;
        private volatile boolean mCancelled;
        private volatile ScheduledFuture<?> mTimer;

        public ExecutorRunnable(Runnable task) {
            this(task, null, null);
        }

        ExecutorRunnable(Runnable task, Runnable mainThreadCallback, ExecutorService pool) {
            mTask = task;
            mMainThreadCallback = mainThreadCallback;
            mPool = pool;
        }

        @Override
        public void run() {
            if (mPool != null) {
                synchronized (sPending) {
                    if (mCancelled) {
                        return;
                    }
                    sPending.remove(this);
                }
            }
            mTask.run();
            if (mMainThreadCallback != null) {
                postToMainThread(mMainThreadCallback);
            }
        }
    }

    public static void execute(Runnable runnable) {
        execute(runnable, null, 0, YYNormalThreadPoolExecutor.THREAD_PRIORITY_BACKGROUND);
    }

    public static void execute(Runnable runnable, long delayMillis) {
        execute(runnable, null, delayMillis, YYNormalThreadPoolExecutor.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * @param priority a {@link android.os.Process} thread priority
     */
    public static void execute(Runnable runnable, long delayMillis, int priority) {
        execute(runnable, null, delayMillis, priority);
    }

    /**
     * Runs task in the background after delayMillis, then mainThreadCallback on the main thread.
     */
    public static void execute(Runnable task, Runnable mainThreadCallback, long delayMillis) {
        execute(task, mainThreadCallback, delayMillis, YYNormalThreadPoolExecutor.THREAD_PRIORITY_BACKGROUND);
    }

    private static void execute(Runnable task, Runnable mainThreadCallback, long delayMillis, int priority) {
        if (task == null) {
            return;
        }
        final ExecutorService pool = priority <= YYNormalThreadPoolExecutor.THREAD_WORK_PRIORITY
                ? sWorkPriorityPool : sThreadPool;
        final ExecutorRunnable er = new ExecutorRunnable(task, mainThreadCallback, pool);
        synchronized (sPending) {
            sPending.add(er);
        }
        if (delayMillis <= 0) {
            pool.execute(er);
        } else {
            er.mTimer = sTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!er.mCancelled) {
                        pool.execute(er);
                    }
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Takes back every pending (delayed or queued, not started) run of the runnable.
     */
    public static void removeTask(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        synchronized (sPending) {
            Iterator<ExecutorRunnable> it = sPending.iterator();
            while (it.hasNext()) {
                ExecutorRunnable er = it.next();
                if (er.mTask == runnable) {
                    it.remove();
                    er.mCancelled = true;
                    ScheduledFuture<?> timer = er.mTimer;
                    if (timer != null) {
                        timer.cancel(false);
                    }
                    ((YYNormalThreadPoolExecutor) er.mPool).remove(er);
                }
            }
        }
    }

    private static Handler getMainHandler() {
        Handler handler = sMainHandler;
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
            sMainHandler = handler;
        }
        return handler;
    }

    public static void postToMainThread(Runnable runnable) {
        postToMainThread(runnable, 0);
    }

    public static void postToMainThread(Runnable runnable, long delayMillis) {
        if (runnable != null) {
            getMainHandler().postDelayed(runnable, Math.max(0, delayMillis));
        }
    }

    public static void removeRunnableFromMainThread(Runnable runnable) {
        if (runnable != null) {
            getMainHandler().removeCallbacks(runnable);
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static IQueueTaskExecutor createAQueueExcuter() {
        return createAQueueExcuter(false);
    }

    /**
     * @param useWorkPriority run the queue on the work-priority pool
     */
    public static IQueueTaskExecutor createAQueueExcuter(boolean useWorkPriority) {
        return new QueueTaskExecutor(useWorkPriority ? sWorkPriorityPool : sThreadPool);
    }

    public static ExecutorService getThreadPool() {
        return sThreadPool;
    }

    public static ExecutorService getWorkPriorityThreadPool() {
        return sWorkPriorityPool;
    }

    /**
     * The thread priority type from settings (key {@link #KEY_THREAD_PRIORITY_TYPE}, default 1).
     */
    public static int getThreadPriorityType() {
        return SettingFlags.getIntValue(KEY_THREAD_PRIORITY_TYPE, 1);
    }

    /**
     * Runs its tasks one at a time on a pool, in the order they become due.
     */
    private static final class QueueTaskExecutor implements IQueueTaskExecutor, Runnable {
        private final ExecutorService mPool;
        private final ArrayDeque<Runnable> mQueue = new ArrayDeque<>();
        private final List<Delayed> mDelayed = new ArrayList<>();
        private boolean mRunning;

        QueueTaskExecutor(ExecutorService pool) {
            mPool = pool;
        }

        private final class Delayed implements Runnable {
            final Runnable mTask;
            ScheduledFuture<?> mFuture;

            Delayed(Runnable task) {
                mTask = task;
            }

            @Override
            public void run() {
                synchronized (QueueTaskExecutor.this) {
                    if (!mDelayed.remove(this)) {
                        return;
                    }
                }
                enqueue(mTask);
            }
        }

        @Override
        public void execute(Runnable runnable, long delayMillis) {
            if (runnable == null) {
                return;
            }
            if (delayMillis <= 0) {
                enqueue(runnable);
                return;
            }
            synchronized (this) {
                Delayed delayed = new Delayed(runnable);
                mDelayed.add(delayed);
                delayed.mFuture = sTimer.schedule(delayed, delayMillis, TimeUnit.MILLISECONDS);
            }
        }

        private synchronized void enqueue(Runnable runnable) {
            mQueue.add(runnable);
            if (!mRunning) {
                mRunning = true;
                mPool.execute(new ExecutorRunnable(this));
            }
        }

        /** Runs the head of the queue, then hands itself to the pool again for the next one. */
        @Override
        public void run() {
            Runnable next;
            synchronized (this) {
                next = mQueue.poll();
                if (next == null) {
                    mRunning = false;
                    return;
                }
            }
            try {
                next.run();
            } finally {
                mPool.execute(new ExecutorRunnable(this));
            }
        }

        @Override
        public synchronized ArrayList<Runnable> removeAllTask() {
            ArrayList<Runnable> result = new ArrayList<>(mQueue);
            mQueue.clear();
            for (Delayed delayed : mDelayed) {
                delayed.mFuture.cancel(false);
                result.add(delayed.mTask);
            }
            mDelayed.clear();
            return result;
        }
    }
}
