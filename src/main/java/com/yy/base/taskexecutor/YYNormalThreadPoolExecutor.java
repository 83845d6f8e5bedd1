/*
 * A thread pool whose work deque decides on each offer whether to queue a task or return false,
 * which makes the pool add a non-core thread. Only YYTaskExecutor.ExecutorRunnable commands run
 * here; any other command is handed to YYTaskExecutor.execute. A rejected task either throws, when
 * SystemUtils.isShowEnvSetting() is true, or is logged and re-submitted from a delayed main-thread
 * post. After each Future finishes, the exception it captured goes to the configured
 * UncaughtThrowableStrategy, and core threads never time out.
 */
package com.yy.base.taskexecutor;

import android.os.Process;

import androidx.annotation.NonNull;

import com.yy.base.logger.MLog;
import com.yy.base.utils.SystemUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class YYNormalThreadPoolExecutor extends ThreadPoolExecutor {
    private static final String TAG = "YYNormalThreadPoolExecutor";
    private final AtomicInteger ordering = new AtomicInteger();

    final static int THREAD_WORK_PRIORITY = 5;
    final static int THREAD_PRIORITY_BACKGROUND = Process.THREAD_PRIORITY_BACKGROUND;
    private final static String THREAD_PREFIX = "YYTask";
    private final RejectedExecutionHandler mHandler = null;

    /**
     * 创建一个线程池
     *
     * @param poolSize
     */
    public YYNormalThreadPoolExecutor(int poolSize) {
        // Defaults to LOG, so exceptions captured by Futures are logged rather than dropped.
        this(poolSize, UncaughtThrowableStrategy.LOG);
    }

    public YYNormalThreadPoolExecutor(int poolSize, UncaughtThrowableStrategy uncaughtThrowableStrategy) {
        // Core equals maximum here, so the deque's offer never returns false. For size 4 the test
        // 4 < 3 fails, so the pool stays at four threads and queues the rest.
        this(poolSize,
            poolSize,
            0,
            TimeUnit.MILLISECONDS,
            new DefaultThreadFactory(THREAD_PREFIX),
            uncaughtThrowableStrategy);
    }

    /**
     * Threads above the core count exit after 30 seconds idle, and threadTag is passed to
     * DefaultThreadFactory in place of THREAD_PREFIX.
     */
    public YYNormalThreadPoolExecutor(int poolSize, int maxPoolSize, UncaughtThrowableStrategy uncaughtThrowableStrategy, String threadTag) {
        this(poolSize,
            maxPoolSize,
            30,
            TimeUnit.SECONDS,
            new DefaultThreadFactory(threadTag),
            uncaughtThrowableStrategy);
    }

    public YYNormalThreadPoolExecutor(int poolSize, int maxPoolSize, UncaughtThrowableStrategy uncaughtThrowableStrategy) {
        this(poolSize,
            maxPoolSize,
            30,
            TimeUnit.SECONDS,
            new DefaultThreadFactory(THREAD_PREFIX),
            uncaughtThrowableStrategy);
    }

    public YYNormalThreadPoolExecutor(int corePoolSize,
                                      int maximumPoolSize,
                                      long keepAliveTime,
                                      TimeUnit timeUnit,
                                      ThreadFactory threadFactory,
                                      UncaughtThrowableStrategy uncaughtThrowableStrategy) {
        // The deque has to be handed to super before this exists, so its pool back-reference is
        // set right after. offer dereferences that reference whenever the deque is non-empty.
        super(corePoolSize,
            maximumPoolSize,
            keepAliveTime,
            timeUnit,
            new MyLinkedBlockingDeque(corePoolSize, maximumPoolSize),
            threadFactory,
            getHandler(corePoolSize, maximumPoolSize));
        ((MyLinkedBlockingDeque) getQueue()).mPool = this;
        this.uncaughtThrowableStrategy = uncaughtThrowableStrategy;
    }


    /**
     * Unbounded deque that refuses an offer so the pool grows when work is already waiting and
     * every thread is busy. Example with core 2 and max 5: with two busy threads and one waiting
     * task, offer returns false and a third thread starts. Growth by this path stops at four
     * threads (poolSize < max - 1), and after that tasks queue.
     */
    static class MyLinkedBlockingDeque extends LinkedBlockingDeque<Runnable> {
        private int maxPoolSize;
        volatile ThreadPoolExecutor mPool;
        private int poolSize;


        public MyLinkedBlockingDeque(int poolSize, int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
            this.poolSize = poolSize;
        }

        @Override
        public boolean offer(@NonNull Runnable runnable) {
            // An empty deque always accepts, and ThreadPoolExecutor then starts a worker if none
            // is alive.
            if (isEmpty()) {
                return super.offer(runnable);
            } else {
                poolSize = mPool.getPoolSize();
                if (mPool != null && mPool.getActiveCount() < poolSize) {
                    return super.offer(runnable);
                } else if (mPool != null && mPool.getPoolSize() < mPool.getMaximumPoolSize() - 1) {
                    return false;
                } else {
                    // At max - 1 threads or more the task waits, and the unbounded deque does not
                    // refuse it.
                    return super.offer(runnable);
                }
            }
        }
    }

    /**
     * Runs when offer returned false and no thread could be added. With
     * SystemUtils.isShowEnvSetting() true, the RuntimeException reaches the caller of execute.
     * Otherwise the task is re-submitted from a main-thread post with delay argument 200, and a
     * second failure is only logged.
     */
    private static RejectedExecutionHandler getHandler(final int corePoolSize, final int maximumPoolSize) {
        return new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(final Runnable task, final ThreadPoolExecutor executor) {
                if (SystemUtils.isShowEnvSetting()) {
                    throw new RuntimeException("task is rejected by:" + executor.toString() + "!");
                } else {
                    MLog.error(TAG, "task is rejected by:" + executor.toString() + "!");
                    YYTaskExecutor.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                executor.execute(task);
                            } catch (Throwable e) {
                                MLog.error(TAG, "task is rejected retry error:%s" + e.toString() + "!");
                            }
                        }
                    }, 200);
                }
            }
        };
    }


    /**
     * Only ExecutorRunnable instances reach super.execute and this pool's deque.
     */
    public void execute(Runnable command) {
        if (!(command instanceof YYTaskExecutor.ExecutorRunnable)) {
            YYTaskExecutor.execute(command);
        } else {
            super.execute(command);
        }
    }

    /**
     * Unavailable for YYNormalThreadPoolExecutor, does nothing.
     */
    @Override
    public void shutdown() {

    }

    /**
     * Unavailable for YYNormalThreadPoolExecutor, does nothing.
     *
     * @return always null
     */
    @Override
    public List<Runnable> shutdownNow() {
        return null;
    }


    /**
     * Decides what afterExecute does with a Future's captured exception; the base handle is empty,
     * so IGNORE drops it.
     */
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
                // Thrown out of afterExecute on the worker thread, so it ends that worker and does
                // not reach the code that submitted the task.
                throw new RuntimeException(t);
            }
        };

        protected void handle(Throwable t) {
        }
    }

    private final UncaughtThrowableStrategy uncaughtThrowableStrategy;

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // FutureTask catches a task's exception itself, so t is null for submitted tasks. get
        // recovers the exception as ExecutionException and does not block, because isDone was
        // checked first.
        if ((t == null) && (r instanceof Future<?>)) {
            final Future<?> future = (Future<?>) r;
            if (future.isDone() && !future.isCancelled()) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    // The strategy is null when a caller passed null to the constructor.
                    if (uncaughtThrowableStrategy != null) {
                        uncaughtThrowableStrategy.handle(e);
                    }
                } catch (ExecutionException e) {
                    if (uncaughtThrowableStrategy != null) {
                        uncaughtThrowableStrategy.handle(e);
                    }
                }
            }
        }
    }

    @Override
    public void allowCoreThreadTimeOut(boolean value) {
        // Every argument is replaced by false, so core threads stay alive while idle.
        super.allowCoreThreadTimeOut(false);
    }
}
