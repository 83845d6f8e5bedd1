/*
 * Presents a single-thread ScheduledThreadPoolExecutor whose work really runs on a queue executor
 * from YYTaskExecutor. Timers for every instance fire on one static shared scheduler, and each
 * firing only hands the task to this instance's queue executor, so a slow task never holds up the
 * shared timer thread. One-shot schedules return a QueuedFuture that completes when the queued run
 * finishes; periodic schedules are recorded so shutdown can cancel them. Shutdown empties the
 * queue and nulls it so later work is dropped. It leaves the pool's own thread waiting for the
 * running task, so termination follows that task.
 */
package com.yy.base.taskexecutor.single;

import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.DefaultThreadFactory;
import com.yy.base.taskexecutor.IQueueTaskExecutor;
import com.yy.base.taskexecutor.YYScheduledThreadPoolExecutor;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.SystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class YYProxySingleScheduledExecutor extends ScheduledThreadPoolExecutor {

    private static final String TAG = "YYProxySingleScheduled";
    private String tag = "";
    private ThreadFactory defaultThreadFactory;
    private RejectedExecutionHandler handler;
    private IQueueTaskExecutor queueTaskExecutor;
    /**
     * Periodic timers of this instance, guarded by synchronizing on the list itself; keepFixed
     * adds to it, cancelFixed cancels every entry and clears it.
     */
    private ArrayList<ScheduledFuture<?>> fixedScheduledFutures = new ArrayList<>(12);
    private ArrayList<WeakReference<ScheduledFuture<?>>> delayScheduledFutures = new ArrayList<>(12);


    private static boolean sUseProxy = true;

    public YYProxySingleScheduledExecutor(String tag) {
        this(null, tag);
    }

    public YYProxySingleScheduledExecutor(ThreadFactory factory, String tag) {
        this(factory, null, tag);
    }

    public YYProxySingleScheduledExecutor(ThreadFactory factory, RejectedExecutionHandler handler, String tag) {
        // The super pool's own single thread only waits out the running queue task at shutdown;
        // submit and invoke calls go through schedule and execute to the queue executor.
        super(1, new DefaultThreadFactory("YYProxySingleScheduled-" + (tag == null ? "" : tag)));
        this.defaultThreadFactory = factory;
        this.handler = handler;
        this.tag = tag == null ? "" : tag;
        queueTaskExecutor = YYTaskExecutor.createAQueueExcuter();
    }

    /**
     * Static, so every instance's timers share this one scheduler thread; nothing here shuts it
     * down, which is why each instance cancels its periodic timers one by one.
     */
    private static final ScheduledThreadPoolExecutor singleThreadScheduledExecutor
            = new YYScheduledThreadPoolExecutor(1, "YYProxySingleScheduleOne");

    private ScheduledThreadPoolExecutor getRealExecutor() {
        return singleThreadScheduledExecutor;
    }


    private static RejectedExecutionHandler sHandler = new ThreadPoolExecutor.DiscardPolicy();

    private Runnable getProxyCommand(final Runnable command) {
        return new Runnable() {
            @Override
            public void run() {
                // Read once into a local because shutdown may null the field meanwhile; a timer
                // firing after shutdown finds null and the command is dropped without error.
                IQueueTaskExecutor executor = queueTaskExecutor;
                if (executor != null) {
                    executor.execute(command, 0);
                }


            }
        };
    }

    private Callable getProxyCommand(final Callable command) {
        return new Callable() {
            @Override
            public Object call() throws Exception {
                IQueueTaskExecutor executor = queueTaskExecutor;
                if (executor != null) {
                    // The command runs the QueuedFuture that schedule returned, which keeps the
                    // callable's result or exception itself.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // On the QueuedFuture path FutureTask.run already stores any exception
                            // for get(), so this catch only logs what escapes the command itself.
                            try {
                                command.call();
                            } catch (Exception e) {
                                MLog.error(TAG, e);
                            }
                        }
                    }, 0);

                }
                // The timer's own result; callers hold the QueuedFuture instead.
                return new Object();

            }
        };
    }

    /**
     * A task's future: done when the task has run on the queue, not when its timer fires.
     */
    private static final class QueuedFuture extends FutureTask<Object> implements ScheduledFuture<Object> {
        /**
         * Set by schedule right after construction and before the future is returned, so getDelay,
         * compareTo and cancel can rely on it.
         */
        private ScheduledFuture<?> timer;

        QueuedFuture(Callable<Object> callable) {
            super(callable);
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return timer.getDelay(unit);
        }

        @Override
        public int compareTo(Delayed other) {
            return timer.compareTo(other);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Stops the timer without interrupting, then cancels the task; if the timer already
            // fired and the run is still queued, FutureTask.run sees the cancelled state and does
            // nothing.
            timer.cancel(false);
            return super.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Periodic timers live on the shared scheduler, so shutting down this instance cancels them.
     */
    private ScheduledFuture<?> keepFixed(ScheduledFuture<?> future) {
        synchronized (fixedScheduledFutures) {
            fixedScheduledFutures.add(future);
        }
        return future;
    }

    private void cancelFixed() {
        synchronized (fixedScheduledFutures) {
            for (ScheduledFuture<?> future : fixedScheduledFutures) {
                future.cancel(false);
            }
            fixedScheduledFutures.clear();
        }
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        // The timer never waits for a run, since each tick only queues another one; when the queue
        // falls behind, queued runs pile up instead of starting late.
        return keepFixed(getRealExecutor().scheduleAtFixedRate(getProxyCommand(command), initialDelay, period, unit));
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        // Executors.callable gives the runnable a null result, so get() on the returned future
        // yields null.
        return schedule(Executors.callable(command), delay, unit);
    }


    @Override
    public ScheduledFuture<?> schedule(Callable callable, long delay, TimeUnit unit) {
        QueuedFuture future = new QueuedFuture(callable);
        // Executors.callable(future) makes the timer's task run the QueuedFuture, which then calls
        // the user's callable on the queue executor; callers wait on and cancel the QueuedFuture,
        // not the timer's future.
        future.timer = getRealExecutor().schedule(getProxyCommand(Executors.callable(future)), delay, unit);
        return future;
    }


    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return keepFixed(getRealExecutor().scheduleWithFixedDelay(getProxyCommand(command), initialDelay, delay, unit));
    }

    @Override
    public void allowCoreThreadTimeOut(boolean value) {
        // 任务实际在共享的线程池中执行，这里不做处理
    }

    @Override
    public void shutdown() {
        if (MLog.isLogLevelBlowInfo())
            MLog.info(TAG, "tag:%s, shutdown!", tag);
        // Periodic timers go first so none can queue work after the queue is cleared; one-shot
        // timers stay on the shared scheduler and, if they fire later, find no queue executor and
        // run nothing.
        cancelFixed();
        if (queueTaskExecutor != null) {
            // Pending tasks are dropped before awaitQueue posts its marker, so the marker is not
            // removed with them. super.schedule is used because this class's schedule would send
            // the waiter to the queue executor instead of the pool's own thread.
            queueTaskExecutor.removeAllTask();
            super.schedule(YYProxySingleThreadPoolExecutor.awaitQueue(queueTaskExecutor), 0, TimeUnit.NANOSECONDS);
        }
        // From here execute and the proxy commands drop work silently; no rejection handler is
        // called.
        queueTaskExecutor = null;
        // By default a shut-down ScheduledThreadPoolExecutor still runs delayed tasks already
        // scheduled, so the waiter runs and the pool terminates only after it returns.
        super.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        if (MLog.isLogLevelBlowInfo())
            MLog.info(TAG, "tag:%s, shutdown!", tag);
        cancelFixed();
        if (queueTaskExecutor != null) {
            // Returns the tasks the queue executor still held, not this pool's own queue;
            // super.shutdown rather than shutdownNow keeps the waiter from being interrupted or
            // discarded.
            ArrayList<Runnable> result = queueTaskExecutor.removeAllTask();
            super.schedule(YYProxySingleThreadPoolExecutor.awaitQueue(queueTaskExecutor), 0, TimeUnit.NANOSECONDS);
            super.shutdown();
            queueTaskExecutor = null;
            return result;
        } else {
            // The queue executor is already gone, so only the pool's own work, at most one waiter
            // from an earlier shutdown, is left to stop.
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
        // Goes through schedule to the queue executor; the env-setting check keeps this log off in
        // normal builds.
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
        // AbstractExecutorService.invokeAll hands each task to execute, so the tasks run one after
        // another on the queue executor rather than in parallel.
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
        // invokeAny also goes through execute, so the candidate tasks are tried in turn on the
        // queue executor, not concurrently.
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
        // No future is made and nothing is rejected here: once shutdown has nulled the field, the
        // command is silently ignored.
        IQueueTaskExecutor executor = queueTaskExecutor;
        if (executor != null) {
            executor.execute(command, 0);
        }
    }
}
