/*
 * Builds and runs priority-aware thread pools in four shapes chosen by a type code: single,
 * cached, common and fixed. Builder gathers sizes, keep-alive and thread priority and picks the
 * work queue. Every shape but single gets YYPriorityPoolBlockingQueue, whose offer can return
 * false so the pool adds a thread before queueing. execute wraps each command in
 * NewYYTaskExecutor.Task and, on rejection, queues it directly or passes it to NewYYTaskExecutor.
 * Tasks made by submit become LoadTask objects ordered by priority, then by submission order.
 */
package com.yy.base.taskexecutor;

import android.os.Process;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.util.PriorityHelper;
import com.yy.base.utils.HardwareUtils;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class YYThreadPoolExecutor extends ThreadPoolExecutor {
    private static final String TAG = "YYThreadPoolExecutor";

    private static final int CPU_COUNT = HardwareUtils.getCpuCoreCount();

    private static final long KEEP_ALIVE_TIME_MS = TimeUnit.SECONDS.toMillis(30);
    private static final long CACHE_KEEP_ALIVE_TIME_MS = TimeUnit.SECONDS.toMillis(60);

    /**
     * These limits are fixed once at class load from the CPU core count and the RuntimeContext
     * phone class.
     */
    private static final int MAXIMUM_AUTOMATIC_COMMON_THREAD_COUNT;
    private static final int MAXIMUM_AUTOMATIC_CACHE_CORE_THREAD_COUNT;
    /**
     * Zero until calculateBestCommonThreadCount first runs.
     */
    private static int bestCommonThreadCount;

    static {
        // More than four cores on a phone above PHONE_LOW allows the larger limits;
        // super-low phones get the smallest.
        if (CPU_COUNT > 4 && RuntimeContext.sPhoneType > RuntimeContext.PHONE_LOW) {
            MAXIMUM_AUTOMATIC_COMMON_THREAD_COUNT = 20;
            MAXIMUM_AUTOMATIC_CACHE_CORE_THREAD_COUNT = 64;
        } else if (RuntimeContext.isPhoneSuperLow()) {
            MAXIMUM_AUTOMATIC_COMMON_THREAD_COUNT = 8;
            MAXIMUM_AUTOMATIC_CACHE_CORE_THREAD_COUNT = 16;
        } else {
            MAXIMUM_AUTOMATIC_COMMON_THREAD_COUNT = 15;
            MAXIMUM_AUTOMATIC_CACHE_CORE_THREAD_COUNT = 32;
        }
    }

    /**
     * @param type 类型 大于0 代表创建指定的线程数，小于0 代表自动分配线程数
     *             -1 代表类似newSingleThreadExecutor
     *             -2 代表类似newCachedThreadExecutor
     *             -3 代表类似newCommonThreadExecutor
     * @return
     */
    public static ExecutorService createPool(int type) {
        // The default priority is Process.THREAD_PRIORITY_BACKGROUND passed through
        // PriorityHelper.getAdjustPriority.
        return createPool(type, PriorityHelper.getAdjustPriority(Process.THREAD_PRIORITY_BACKGROUND));
    }

    /**
     * @param type     类型 大于0 代表创建指定的线程数，小于0 代表自动分配线程数
     *                 -1 代表类似newSingleThreadExecutor
     *                 -2 代表类似newCachedThreadExecutor
     *                 -3 代表类似newCommonThreadExecutor
     * @param priority 线程优先级，参考 {@link Process#setThreadPriority(int)}
     * @return
     */
    public static ExecutorService createPool(int type, int priority) {
        // Every other value is taken as a fixed size. Type 0, or a value below -3, gives a maximum
        // below 1, which the ThreadPoolExecutor constructor rejects with IllegalArgumentException.
        switch (type) {
            case -3://commonPool
                return newCommonBuilder(type, priority).build();
            case -2://cachePool
                return newCachedBuilder(type, priority).build();
            case -1://singlePool
                return newSingleBuilder(type, priority).build();
            default://fixedPool
                return newFixedBuilder(type, priority).build();
        }
    }

    /**
     * Core equals maximum, so each submission starts a new thread until the best common count is
     * reached, and only then do tasks wait in the queue.
     */
    private static Builder newCommonBuilder(final int type, final int priority) {
        return new Builder(type)
            .setCoreThreadCount(calculateBestCommonThreadCount())
            .setMaxThreadCount(calculateBestCommonThreadCount())
            .setPriority(priority)
            .setThreadTimeoutMillis(KEEP_ALIVE_TIME_MS);
    }

    /**
     * 如果需要保证单线性，请勿修改此builder
     */
    private static Builder newSingleBuilder(int type, int priority) {
        return new Builder(type).setCoreThreadCount(1).setPriority(priority).setMaxThreadCount(1);
    }

    private static Builder newCachedBuilder(int type, int priority) {
        // Core 0 and a zero-capacity queue make busy pools start a new thread for each task up to
        // the maximum, and idle threads exit after 60 seconds. Example, first task: there are 0
        // threads, offer sees 0 < 0 false, 0 > 0 false and 0 below the maximum, so it returns
        // false and a non-core thread is added. At the maximum, tasks queue without bound.
        return new Builder(type)
            .setCoreThreadCount(0)
            .setMaxThreadCount(MAXIMUM_AUTOMATIC_CACHE_CORE_THREAD_COUNT)
            .setThreadTimeoutMillis(CACHE_KEEP_ALIVE_TIME_MS)
            .setPriority(priority)
            .tryAddNonCoreThreadFirst(true);
    }

    /**
     * fixed类型的只是根据type指定最大线程数目
     */
    private static Builder newFixedBuilder(int type, int priority) {
        // Core size equal to the maximum: the unbounded queue never refuses an offer, so the pool
        // grows to type threads only as core threads.
        return new Builder(type)
            .setCoreThreadCount(type)
            .setMaxThreadCount(type)
            .setPriority(priority)
            .allowCoreThreadTimeOut(true);
    }

    private static int calculateBestCommonThreadCount() {
        if (bestCommonThreadCount == 0) {
            // Example: 8 cores on a phone above PHONE_LOW give min(20, 8 * 2 + 5) = 20. With 4
            // cores on a phone that is not super-low, the cap is 15 and min(15, 13) = 13. The
            // inputs are static finals, so recomputing always yields the same number.
            bestCommonThreadCount = Math.min(MAXIMUM_AUTOMATIC_COMMON_THREAD_COUNT, (CPU_COUNT << 1) + 5);
        }
        return bestCommonThreadCount;
    }

    /**
     * No rejection handler is passed, so the default AbortPolicy applies and a refused task
     * surfaces as RejectedExecutionException in execute. The priority queue's back-reference can
     * only be set after super returns, because offer reads the pool's thread counts.
     */
    @VisibleForTesting
    YYThreadPoolExecutor(int corePoolSize,
                         int maximumPoolSize,
                         long keepAliveTime,
                         TimeUnit unit,
                         BlockingQueue<Runnable> workQueue,
                         ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        if (workQueue instanceof YYPriorityPoolBlockingQueue) {
            ((YYPriorityPoolBlockingQueue) workQueue).mPool = this;
        }
        mWorkQueue = workQueue;
    }

    /**
     * Kept so execute can offer straight to the queue when the pool refuses a task.
     */
    private final BlockingQueue<Runnable> mWorkQueue;

    /**
     * 加入队列时判断是否需要新建thread：当队列已达容量且线程池还能扩充时直接返回false，
     * 让线程池提前扩充线程，否则正常排队
     */
    private static final class YYPriorityPoolBlockingQueue extends PriorityBlockingQueue<Runnable> {

        private static final long serialVersionUID = -8433631594405999454L;

        YYPriorityPoolBlockingQueue() {

        }

        /**
         * This body runs after the field initializer, so true turns the default Integer.MAX_VALUE
         * capacity into 0, and false keeps the default.
         */
        YYPriorityPoolBlockingQueue(boolean tryAddNonCoreThreadFirst) {
            if (tryAddNonCoreThreadFirst) {
                this.mCapacity = 0;
            }
        }

        private volatile YYThreadPoolExecutor mPool;

        private int mCapacity = Integer.MAX_VALUE;

        YYPriorityPoolBlockingQueue(int capacity) {
            this.mCapacity = capacity;
        }

        /**
         * With the default capacity, mCapacity > size() holds in practice, so offer only refuses
         * at capacity 0 when every thread is busy and the pool is below its maximum. Example,
         * cached pool with max 32: with 5 busy threads offer returns false and a sixth starts; at
         * 32 threads the task is queued.
         */
        @Override
        public boolean offer(@NonNull Runnable runnable) {
            // A zero capacity queue is full even when empty, so busy threads mean a new thread.
            if (mCapacity > 0 && isEmpty()) {
                return super.offer(runnable);
            } else {
                int poolSize = mPool.getPoolSize();
                if (mPool != null && mPool.getActiveCount() < poolSize) {// 还有空闲线程，直接入队
                    return super.offer(runnable);
                } else if (mCapacity > size() || mPool == null || poolSize >= mPool.getMaximumPoolSize()) {// 队列未满或线程数已达最大值，入队
                    return super.offer(runnable);
                } else {// 队列已满且线程数未达最大值，让线程池新建线程
                    return false;
                }
            }


        }
    }

    /**
     * Fields left unset give 0 core and 0 maximum threads, a 0 ms keep-alive and background
     * priority. build gives type -1 a FIFO queue and every other type the priority queue.
     */
    public static final class Builder {
        private int type;
        private int corePoolSize;
        private int maximumPoolSize;
        private long threadTimeoutMillis = 0;
        private boolean allowCoreThreadTimeOut;
        private int priority = Process.THREAD_PRIORITY_BACKGROUND;
        private boolean tryAddNonCoreThreadFirst;

        Builder(int type) {
            this.type = type;
        }

        public Builder allowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
            this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
            return this;
        }

        /**
         * @param tryAddNonCoreThreadFirst 为true时队列容量为0，优先创建非核心线程而不排队
         */
        public Builder tryAddNonCoreThreadFirst(boolean tryAddNonCoreThreadFirst) {
            this.tryAddNonCoreThreadFirst = tryAddNonCoreThreadFirst;
            return this;
        }

        /**
         * 设置线程池中线程的存活时间（毫秒）
         */
        public Builder setThreadTimeoutMillis(long threadTimeoutMillis) {
            this.threadTimeoutMillis = threadTimeoutMillis;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setCoreThreadCount(@IntRange(from = 0) int corePoolSize) {
            this.corePoolSize = corePoolSize;
            return this;
        }

        public Builder setMaxThreadCount(@IntRange(from = 1) int maximumPoolSize) {
            this.maximumPoolSize = maximumPoolSize;
            return this;
        }

        /**
         * Passed to NamedThreadFactory; for example, type 4 gives fixed(4) and -2 gives cached.
         */
        private String getPrefixByType() {
            String prefix;

            if (this.type == -1) {
                prefix = "single";
            } else if (this.type == -2) {
                prefix = "cached";
            } else if (this.type == -3) {
                prefix = "common";
            } else {
                prefix = "fixed(" + this.type + ")";
            }

            return prefix;
        }

        public YYThreadPoolExecutor build() {
            YYThreadPoolExecutor executor;

            // The single pool gets a plain FIFO LinkedBlockingQueue, so its one thread takes tasks
            // in submission order, and there is no pool back-reference to set.
            if (type == -1) {
                executor = new YYThreadPoolExecutor(corePoolSize, maximumPoolSize,
                        threadTimeoutMillis, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                        new NamedThreadFactory(getPrefixByType(), priority));
            } else {
                executor = new YYThreadPoolExecutor(corePoolSize, maximumPoolSize,
                        threadTimeoutMillis, TimeUnit.MILLISECONDS,
                        new YYPriorityPoolBlockingQueue(tryAddNonCoreThreadFirst),
                        new NamedThreadFactory(getPrefixByType(), priority));
            }

            return executor;
        }
    }

    /**
     * Gives each LoadTask a submission sequence number, used as the tie-breaker in compareTo.
     */
    private final AtomicInteger ordering = new AtomicInteger();

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {


        return new LoadTask<>(runnable, value, ordering.getAndIncrement());
    }

    @Override
    public void execute(@NonNull Runnable command) {
        // A shut-down pool drops the command silently instead of throwing.
        if (isShutdown()) {
            return;
        }
        Runnable task = null;
        try {
            // Commands that are not already Tasks are wrapped with Task.obtain, and that same
            // wrapper is what the fallback paths below queue or resubmit.
            if (!(command instanceof NewYYTaskExecutor.Task)) {
                task = NewYYTaskExecutor.Task.obtain(command, -9999, null);
            } else {
                task = command;
            }
            super.execute(task);
        } catch (RejectedExecutionException ignore) {
            // Reached when offer returned false and no thread could be added. The task goes
            // straight onto the queue, and if even that refuses, it goes to
            // NewYYTaskExecutor.execute.
            MLog.error("YYTaskExecutor", "This will not happen!");
            if (task != null) {
                if (!mWorkQueue.offer(task)) {
                    MLog.error("YYTaskExecutor", "can not offer to queue!");
                    NewYYTaskExecutor.execute(task);
                }
            }
        } catch (Throwable t) {
            // Any other failure, including one from Task.obtain, is logged and the command is
            // dropped.
            MLog.error("YYTaskExecutor", "execute fail: ", t);
        }
    }


    /**
     * Unavailable for YYThreadPoolExecutor, does nothing.
     */
    @Override
    public void shutdown() {

    }

    /**
     * Unavailable for YYThreadPoolExecutor, does nothing.
     *
     * @return always null
     */
    @Override
    public List<Runnable> shutdownNow() {
        return null;
    }


    public enum UncaughtThrowableStrategy {
        /**
         * Silently catch and ignore uncaught exceptions.
         */
        IGNORE,
        /**
         * 默认的，会打印错误
         */
        LOG {
            @Override
            protected void handle(Throwable t) {
                MLog.error(TAG, "Request threw uncaught throwable", t);
            }
        },
        /**
         * Catch uncaught exceptions and re-throw them wrapped in a {@link RuntimeException}. This will likely
         * crash the application.
         */
        THROW {
            @Override
            protected void handle(Throwable t) {
                super.handle(t);
                throw new RuntimeException(t);
            }
        };

        protected void handle(Throwable t) {
        }
    }

    /**
     * Fixed at IGNORE, whose handle is the empty base method, so exceptions recovered in
     * afterExecute are discarded.
     */
    private final UncaughtThrowableStrategy uncaughtThrowableStrategy = UncaughtThrowableStrategy.IGNORE;

    @Override
    protected void afterExecute(Runnable r, Throwable t) {

        super.afterExecute(r, t);
        // t is null for FutureTask-based tasks because FutureTask keeps the exception. get on a
        // done future returns at once and rethrows it as ExecutionException.
        if ((t == null) && (r instanceof Future<?>)) {
            final Future<?> future = (Future<?>) r;
            if (future.isDone() && !future.isCancelled()) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    uncaughtThrowableStrategy.handle(e);
                } catch (ExecutionException e) {
                    uncaughtThrowableStrategy.handle(e);
                }
            }
        }
    }

    @Override
    public void allowCoreThreadTimeOut(boolean value) {
        // Every argument is replaced by false, so core threads of every pool shape stay alive
        // while idle.
        super.allowCoreThreadTimeOut(false);
    }

    /**
     * a {@link Runnable} task takes its own {@link Prioritized#getPriority()}
     *
     * @param <T> the result type of method <tt>get</tt>
     */
    static class LoadTask<T> extends FutureTask<T> implements Prioritized, Comparable<Prioritized> {

        private final int priority;

        private final int order;

        LoadTask(Runnable runnable, T result, int order) {
            super(runnable, result);

            if (runnable instanceof Prioritized) {
                priority = ((Prioritized) runnable).getPriority();
            } else {
                priority = Process.THREAD_PRIORITY_BACKGROUND;
            }

            this.order = order;
        }

        @Override
        public boolean equals(Object o) {
            // Matches compareTo for two LoadTasks: they are equal only when both priority and
            // order are the same.
            if (o instanceof LoadTask<?>) {
                @SuppressWarnings("unchecked")
                final LoadTask<Object> other = (LoadTask<Object>) o;
                return order == other.order && priority == other.priority;
            }

            return false;
        }

        @Override
        public int hashCode() {
            int result = priority;
            result = 31 * result + order;
            return result;
        }

        /**
         * The other task's priority minus this one's means larger priority values come first from
         * a priority queue, and equal priorities fall back to ascending order. Example: 10 against
         * 0 gives 0 - 10 = -10, so the priority-10 task is taken first. Orders 3 and 7 at equal
         * priority give 3 - 7 = -4, so order 3 goes first. A Prioritized that is not a LoadTask
         * ties at 0.
         */
        @Override
        public int compareTo(@NonNull Prioritized loadTask) {
            int result = loadTask.getPriority() - priority;

            if (result == 0 && loadTask instanceof LoadTask) {
                result = order - ((LoadTask) loadTask).order;
            }
            return result;
        }

        @Override
        public int getPriority() {
            return priority;
        }
    }
}
