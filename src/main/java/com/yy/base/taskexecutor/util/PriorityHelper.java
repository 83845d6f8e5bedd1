package com.yy.base.taskexecutor.util;

import android.os.Process;

import com.yy.base.tmp.PageResponse;

public class PriorityHelper {
    /**
     * The thread priority a pool asks for applies only when the new task priority switch is on;
     * otherwise its threads keep the default priority.
     */
    public static int getAdjustPriority(int priority) {
        return PageResponse.isNewTaskPriorityEnable() ? priority : Process.THREAD_PRIORITY_DEFAULT;
    }
}
