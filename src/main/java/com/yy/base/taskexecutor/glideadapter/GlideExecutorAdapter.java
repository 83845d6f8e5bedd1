/*
 * Supplies the executors Glide asks for (disk cache, source, unlimited source, animation), each
 * built by newExecutor. newExecutor wraps an SdkNormalExecutorAdapter of the given size and name,
 * together with one of YYTaskExecutor's shared pools, in a GlideExecutorDelegate. useDelegate
 * tells callers whether to use these replacements, based on the thread priority type, the
 * env-setting switch and a stored flag.
 */
package com.yy.base.taskexecutor.glideadapter;

import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.SdkNormalExecutorAdapter;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.SystemUtils;

import java.util.concurrent.ExecutorService;

/**
 * Glide适配类
 * */

public class GlideExecutorAdapter {
    /**
     * 替代 {@link GlideExecutor#newDiskCacheExecutor(int, String, GlideExecutor.UncaughtThrowableStrategy)}，
     * 任务都交给 {@link #newExecutor(int, String)} 创建的线程池执行。
     */
    public static ExecutorService newDiskCacheExecutor(int threadCount, String name, final GlideExecutor.UncaughtThrowableStrategy uncaughtThrowableStrategy) {
        return newExecutor(threadCount, name);
    }

    public static ExecutorService newSourceExecutor(int threadCount, String name, final GlideExecutor.UncaughtThrowableStrategy uncaughtThrowableStrategy) {
        return newExecutor(threadCount, name);
    }

    public static ExecutorService newUnlimitedSourceExecutor() {
        // Glide gives no size for the unlimited source executor, so it gets a fixed eight threads
        // under its own name.
        return newExecutor(8
                , "GLideUnlimitedSource");
    }

    public static ExecutorService newAnimationExecutor(int threadCount, final GlideExecutor.UncaughtThrowableStrategy uncaughtThrowableStrategy) {
        return newExecutor(threadCount, "GLideAnimation");
    }

    public static ExecutorService newExecutor(int threadCount, String name) {
        if(MLog.isLogLevelBlowInfo())
            MLog.info("GlideExecutorAdapter", "newExecutor name:%s, threadCount:%d!", name, threadCount);
        SdkNormalExecutorAdapter delegateSdkNormalExecutor =new SdkNormalExecutorAdapter(threadCount, name);
        // Priority type 3 pairs the adapter with the general thread pool and false; every other
        // type uses the work-priority pool and true.
        if(YYTaskExecutor.getThreadPriorityType()==3){
            return new GlideExecutorDelegate(YYTaskExecutor.getThreadPool(), delegateSdkNormalExecutor,false);
        }else{
            return new GlideExecutorDelegate(YYTaskExecutor.getWorkPriorityThreadPool(), delegateSdkNormalExecutor,true);
        }
    }

    public static boolean useDelegate(){
        if(YYTaskExecutor.getThreadPriorityType()==2){
            // Example: with priority type 2 and the flag never stored, the default true makes this
            // return true even with the env setting off; with any other type only the env setting
            // counts.
            return SystemUtils.isShowEnvSetting() || SettingFlags.getBoolean("imageuseourexcutornew",true);
        }else{
            return SystemUtils.isShowEnvSetting();
        }
       
    }
}
