/*
 * Runs submitted Runnables on YYTaskExecutor with a cap on how many run at once, holding the rest
 * in a first-in, first-out waiting list. addTask queues a wrapper and calls executeNext, which
 * starts the head of the list only while the active count is below the cap. Each wrapper calls
 * onTaskFinished when its task ends, freeing a slot and pulling the next waiting task.
 */
package com.yy.base.utils;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SharedPreferencesExecutor {

    private static final String Tag = "SharedPreferencesExecutor";
    private static int MAX_CONCURRENCY_TASKS;

    static {
        // The cap is 10 on devices reporting more than 4 cores and 6 otherwise; on a 4-core device
        // a seventh task waits until one of the first six finishes.
        MAX_CONCURRENCY_TASKS = HardwareUtils.getCpuCoreCount() > 4 ? 10 : 6;
    }

    private AtomicInteger mCurrentActiveTasks = new AtomicInteger(0);

    private ArrayList<SharedPreferencesRunnable> mRunnablesToPost = new ArrayList<>();

    private class SharedPreferencesRunnable implements Runnable {
        private Runnable mRunnable;

        public SharedPreferencesRunnable(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void run() {
            try {
                if (mRunnable != null) {
                    if (MLog.isLogLevelBlowInfo()) {
                        MLog.info(Tag, "onTaskStarted, RunnablesToPost:%d", mRunnablesToPost.size());
                    }
                    mRunnable.run();
                }
                // Reached even for a null task, so an empty wrapper still frees the slot it took.
                onTaskFinished(this);
                if (RuntimeContext.sIsDebuggable && mRunnable != null) {
                    synchronized (SharedPreferencesExecutor.this) {
                        if (MLog.isLogLevelBlowInfo()) {
                            MLog.info(Tag, "onTaskFinished:" + mRunnable + "  RunnablesToPost" + mRunnablesToPost.size());
                        }
                    }
                } else if (mRunnable != null && MLog.isLogLevelBlowInfo()) {
                    MLog.info(Tag, "onTaskFinished, RunnablesToPost:%d", mRunnablesToPost.size());
                }
            } catch (Throwable throwable) {
                onTaskFinished(this);
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info(Tag, "onTaskFinished:" + mRunnable + " error:" + throwable);
                }
                // The slot is freed before rethrowing, so a failing task never leaves a slot
                // permanently taken.
                throw throwable;
            }
        }
    }

    public boolean addTask(Runnable task){
        synchronized (this) {
            mRunnablesToPost.add(new SharedPreferencesRunnable(task));
        }
        executeNext();
        return true;
    }

    private void onTaskFinished(SharedPreferencesRunnable runnable) {
        mCurrentActiveTasks.decrementAndGet();
        executeNext();
    }


    private void executeNext() {
        SharedPreferencesRunnable myRunnable = null;
        synchronized (this) {
            // The check, removal and increment share one lock, so two concurrent callers cannot
            // both claim the last free slot.
            if (mRunnablesToPost.size() > 0 && mCurrentActiveTasks.get() < MAX_CONCURRENCY_TASKS) {
                myRunnable = mRunnablesToPost.get(0);
                mRunnablesToPost.remove(0);
                if (myRunnable != null) {
                    mCurrentActiveTasks.incrementAndGet();
                }
            }
        }
        if (myRunnable != null) {
            YYTaskExecutor.execute(myRunnable, 0L, 5);
        }
    }
}
