package com.yy.base.taskexecutor;

import com.yy.base.tmp.PageResponse;
import com.yy.base.utils.SettingFlags;

/**
 * Decides which named {@link YYThread}s run as tasks on a queue executor instead of a thread.
 */
public class ThreadHookHelper {
    /** Comma-separated thread names whose queue runs on the work-priority pool. */
    public static final String KEY_HIGH_PRIORITY_THREADS = "hookonethreadhighpriority";

    public static boolean shouldHookOneThread(String name) {
        return name != null && PageResponse.isHookOneThreadEnable();
    }

    public static boolean shouldOneThreadUseHighPriority(String name) {
        if (name == null) {
            return false;
        }
        for (String n : SettingFlags.getStringValue(KEY_HIGH_PRIORITY_THREADS, "").split(",")) {
            if (name.equals(n.trim())) {
                return true;
            }
        }
        return false;
    }
}
