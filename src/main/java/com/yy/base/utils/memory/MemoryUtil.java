package com.yy.base.utils.memory;

import android.os.Debug;

import com.yy.base.logger.MLog;

public class MemoryUtil {
    private static final String TAG = "MemoryUtil";

    /** Logs the Java heap and native heap use, in KB, at the given moment. */
    public static void logForMemoryDetail(String when) {
        if (!MLog.isLogLevelBlowInfo()) {
            return;
        }
        Runtime rt = Runtime.getRuntime();
        MLog.info(TAG, "%s javaUsed:%dKB javaMax:%dKB nativeUsed:%dKB", when,
                (rt.totalMemory() - rt.freeMemory()) / 1024, rt.maxMemory() / 1024,
                Debug.getNativeHeapAllocatedSize() / 1024);
    }
}
