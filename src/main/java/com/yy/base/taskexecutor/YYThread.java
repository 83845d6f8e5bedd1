/*
 * A Thread replacement that, when ThreadHookHelper selects its name, runs its work on a queue
 * executor from YYTaskExecutor instead of starting a real thread. Otherwise it behaves as a plain
 * Thread. start picks the path, and run mirrors the same check when the executor calls back into
 * it.
 */
package com.yy.base.taskexecutor;

import android.annotation.SuppressLint;
import android.util.Log;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.logger.perf.PerfActionLog;
import com.yy.base.utils.SystemUtils;
import com.yy.hago.xlog.KLogUtils;

/**
 * 自定义Thread，替换系统的Thread，被代理的Thread将通过YYTaskExecutor执行
 *
 */
@SuppressLint("ThreadUsage")
public class YYThread extends Thread {
    private Runnable target;
    private String name;
    /**
     * Counts only no-arg constructions; the value is appended to perf event names.
     */
    private static int sIndex = 0;

    /**
     * Created on the first proxied start and reused by later start calls on the same instance.
     */
    private IQueueTaskExecutor mExecutor;

    public YYThread() {
        super();
        sIndex++;
    }

    public YYThread(Runnable target) {
        super(target);
        this.target = target;
    }

    public YYThread(ThreadGroup group, Runnable target) {
        super(group, target);
        this.target = target;
    }

    public YYThread(String name) {
        super(name);
        this.name = name;
    }

    public YYThread(ThreadGroup group, String name) {
        super(group, name);
        this.name = name;
    }

    public YYThread(Runnable target, String name) {
        super(target, name);
        this.target = target;
        this.name = name;
    }

    public YYThread(ThreadGroup group, Runnable target, String name) {
        super(group, target, name);
        this.target = target;
        this.name = name;
    }

    public YYThread(ThreadGroup group, Runnable target, String name, long stackSize) {
        super(group, target, name, stackSize);
        this.target = target;
        this.name = name;
    }

    @Override
    public synchronized void start() {
        if (!useProxy()) {
            super.start();
            if (SystemUtils.isShowEnvSetting()) {
                PerfActionLog.add("ThreadCreate_YYThread" + sIndex);
            }
        } else {
            if (mExecutor == null) {
                // The thread's name decides whether a high-priority executor is created.
                mExecutor = YYTaskExecutor.createAQueueExcuter(shouldUseHighPriority());
            }
            // Logs only in gray runtimes: through MLog once KLogUtils is initialized, otherwise
            // through android.util.Log and only in local builds.
            if (RuntimeContext.isInGray()) {
                if (KLogUtils.isInitialized()) {
                    if (MLog.isLogLevelBlowInfo()) {
                        MLog.info("YYThead", "start,%s", name != null ? name : "");
                    }
                } else {
                    if (RuntimeContext.isLocalBuild()) {
                        Log.i("YYThead", "start," + (name != null ? name : ""));
                    }
                }
            }
            if (target != null) {
                mExecutor.execute(target, 0);
            } else {
                // With no target the thread itself is submitted, so a subclass's overridden run
                // executes on the executor. super.start is never called on this path, so the
                // Thread object itself is never started.
                mExecutor.execute(this, 0);
                if (SystemUtils.isShowEnvSetting()) {
                    PerfActionLog.add("ThreadCreate_YYThread" + sIndex);
                }
            }
        }
    }

    @Override
    public void run() {
        if (!useProxy()) {
            super.run();
        } else {
            if (target != null) {
                target.run();
            }
        }
    }

    private boolean useProxy() {
        return ThreadHookHelper.shouldHookOneThread(name);
    }

    private boolean shouldUseHighPriority() {
        return ThreadHookHelper.shouldOneThreadUseHighPriority(name);
    }
}
