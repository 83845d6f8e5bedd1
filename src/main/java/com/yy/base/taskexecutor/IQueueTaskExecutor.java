package com.yy.base.taskexecutor;

import java.util.ArrayList;

/**
 * Runs its tasks one at a time, in the order they become due.
 */
public interface IQueueTaskExecutor {
    void execute(Runnable runnable, long delayMillis);

    /**
     * Drops the tasks that have not started yet (queued or still delayed) and returns them.
     */
    ArrayList<Runnable> removeAllTask();
}
