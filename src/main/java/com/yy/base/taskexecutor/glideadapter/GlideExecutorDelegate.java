package com.yy.base.taskexecutor.glideadapter;

import androidx.annotation.NonNull;

import com.yy.base.taskexecutor.SdkNormalExecutorAdapter;
import com.yy.base.taskexecutor.YYTaskExecutor;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * An ExecutorService for Glide whose work runs on one of the shared pools, at most the adapter's
 * threadCount tasks at once. With runOnPool, work is handed to that pool itself (wrapped as
 * {@link YYTaskExecutor.ExecutorRunnable}); otherwise the pool passes it on to YYTaskExecutor.
 */
public class GlideExecutorDelegate extends AbstractExecutorService {
    private final ExecutorService mPool;
    private final SdkNormalExecutorAdapter mAdapter;
    private final boolean mRunOnPool;
    private volatile boolean mShutdown;

    public GlideExecutorDelegate(ExecutorService pool, SdkNormalExecutorAdapter adapter, boolean runOnPool) {
        mPool = pool;
        mAdapter = adapter;
        mRunOnPool = runOnPool;
    }

    @Override
    public void execute(@NonNull Runnable command) {
        if (mShutdown) {
            throw new RejectedExecutionException(mAdapter.getName() + " is shut down");
        }
        mAdapter.execute(command, new Executor() {
            @Override
            public void execute(Runnable r) {
                mPool.execute(mRunOnPool ? new YYTaskExecutor.ExecutorRunnable(r) : r);
            }
        });
    }

    @Override
    public void shutdown() {
        mShutdown = true;
    }

    @NonNull
    @Override
    public List<Runnable> shutdownNow() {
        mShutdown = true;
        return mAdapter.removeWaiting();
    }

    @Override
    public boolean isShutdown() {
        return mShutdown;
    }

    @Override
    public boolean isTerminated() {
        return mShutdown && mAdapter.isIdle();
    }

    @Override
    public boolean awaitTermination(long timeout, @NonNull TimeUnit unit) throws InterruptedException {
        return mShutdown && mAdapter.awaitIdle(unit.toMillis(timeout));
    }
}
