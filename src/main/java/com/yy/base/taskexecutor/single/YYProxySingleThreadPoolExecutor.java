/*
 * Every task this ThreadPoolExecutor accepts actually goes to an IQueueTaskExecutor obtained from
 * YYTaskExecutor. The inherited pool keeps one thread and an unbounded queue. In this code it only
 * receives the awaitQueue waiter at shutdown. Shutdown drops pending queue tasks and posts a
 * marker behind the running one. The pool terminates only once that marker has run.
 */
package com.yy.base.taskexecutor.single;

import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.IQueueTaskExecutor;
import com.yy.base.taskexecutor.NamedThreadFactory;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Single-thread pool facade: execute, and through it submit and invoke, go to a queue executor
 * from YYTaskExecutor; the pool's own single thread only waits out the running task at shutdown.
 */
public class YYProxySingleThreadPoolExecutor extends ThreadPoolExecutor {

    private static final String TAG = "YYProxySingleThread";
    private String tag;
    private ThreadFactory defaultThreadFactory;
    /**
     * Null after shutdown or shutdownNow; every later execute is then dropped.
     */
    private IQueueTaskExecutor queueTaskExecutor;

    public YYProxySingleThreadPoolExecutor(String tag) {
        this(new NamedThreadFactory(TAG + tag), tag);
    }

    public void setUseWorkPriority(boolean useWorkPriority){
        // Swaps in a new queue executor built with the priority choice; call it before submitting
        // work, since shutdown clears and awaits only the current one.
        queueTaskExecutor=YYTaskExecutor.createAQueueExcuter(useWorkPriority);
    }

    public YYProxySingleThreadPoolExecutor(ThreadFactory factory, String tag) {
        // Core and maximum of 1 with an unbounded LinkedBlockingQueue, so the waiter is queued
        // rather than rejected while the pool is running.
        super(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory, sHandler);
        this.defaultThreadFactory = factory;
        this.tag = tag;
        queueTaskExecutor = YYTaskExecutor.createAQueueExcuter();
    }


    /**
     * DiscardPolicy drops, without an exception, anything the inherited pool rejects.
     */
    private static RejectedExecutionHandler sHandler = new ThreadPoolExecutor.DiscardPolicy();

    /**
     * Returns a task for the pool's own thread that waits until the queue executor has finished
     * the task it is running, so the pool terminates then and not before.
     */
    static Runnable awaitQueue(IQueueTaskExecutor executor) {
        // Counted down by a marker posted to the queue executor with delay 0, so await returns
        // once the queue reaches that marker.
        final CountDownLatch drained = new CountDownLatch(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                drained.countDown();
            }
        }, 0);
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks the pool's own thread; an interrupt ends the wait early and lets the
                    // pool terminate before the queue task finishes.
                    drained.await();
                } catch (InterruptedException ignore) {
                }
            }
        };
    }

    @Override
    public void shutdown() {
        if (MLog.isLogLevelBlowInfo())
            MLog.info(TAG, "tag:%s, shutdown!", tag);
        if (queueTaskExecutor != null) {
            // Pending tasks are cleared first so the marker posted next is not removed with them;
            // super.execute sends the waiter to the pool's own thread, since this class's execute
            // would put it on the queue executor.
            queueTaskExecutor.removeAllTask();
            super.execute(awaitQueue(queueTaskExecutor));
        }
        // Later execute, submit and invoke calls are dropped silently from here on.
        queueTaskExecutor = null;
        // The waiter is already in the pool's queue, so shutdown lets it run and termination comes
        // only after it.
        super.shutdown();

    }

    @Override
    public List<Runnable> shutdownNow() {
        if (MLog.isLogLevelBlowInfo())
            MLog.info(TAG, "tag:%s, shutdown!", tag);
        if (queueTaskExecutor != null) {
            // Plain shutdown here, so the pool's own thread still waits for the running task; only
            // queue-executor tasks are returned.
            ArrayList<Runnable> result = queueTaskExecutor.removeAllTask();
            super.execute(awaitQueue(queueTaskExecutor));
            super.shutdown();
            queueTaskExecutor = null;
            return result;
        } else {
            // Already shut down: only a waiter can remain in the pool, and shutdownNow interrupts
            // it, ending its wait early.
            return super.shutdownNow();
        }
    }

    @Override
    public boolean isShutdown() {
        return super.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return super.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        if (MLog.isLogLevelBlowInfo())
            MLog.info(TAG, "tag:%s, awaitTermination!", tag);
        // Termination follows the waiter, so this also waits, up to the timeout, for the queue
        // task that was running at shutdown.
        return super.awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        if (SystemUtils.isShowEnvSetting() && MLog.isLogLevelBlowInfo())
            MLog.info(TAG, "tag:%s, submit task:%s!", tag, task);
        // Goes through execute to the queue executor, in order with the tasks passed to execute.
        return super.submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {

        if (SystemUtils.isShowEnvSetting() && MLog.isLogLevelBlowInfo())
            MLog.info(TAG, "tag:%s, submit2 task:%s!", tag, task);
        return super.submit(task, result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        if (SystemUtils.isShowEnvSetting() && MLog.isLogLevelBlowInfo())
            MLog.info(TAG, "tag:%s, submit3 task:%s!", tag, task);
        return super.submit(task);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        if (MLog.isLogLevelBlowInfo())
            MLog.info(TAG, "tag:%s, invokeAll1!", tag);
        // AbstractExecutorService sends each task through execute, so they run one at a time on
        // the queue executor rather than in parallel.
        return super.invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        if (MLog.isLogLevelBlowInfo())
            MLog.info(TAG, "tag:%s, invokeAll2!", tag);
        return super.invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws ExecutionException, InterruptedException {
        if (MLog.isLogLevelBlowInfo())
            MLog.info(TAG, "tag:%s, invokeAny1!", tag);
        return super.invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        if (MLog.isLogLevelBlowInfo())
            MLog.info(TAG, "tag:%s, invokeAny2!", tag);
        return super.invokeAny(tasks, timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        // Read once into a local so a concurrent shutdown nulling the field cannot take effect
        // between the check and the call.
        IQueueTaskExecutor executor = queueTaskExecutor;
        if (executor != null) {
            executor.execute(command, 0);
        }
    }
}
