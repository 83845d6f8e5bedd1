package com.yy.base.taskexecutor;

import android.os.Process;

/**
 * Background-priority threads named after the pool.
 */
public class DefaultThreadFactory extends NamedThreadFactory {
    public DefaultThreadFactory(String name) {
        super(name, Process.THREAD_PRIORITY_BACKGROUND);
    }
}
