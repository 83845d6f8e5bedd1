package com.yy.base.taskexecutor;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A scheduled pool with named background threads; cancelled tasks leave its queue at once.
 */
public class YYScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
    public YYScheduledThreadPoolExecutor(int corePoolSize, String name) {
        super(corePoolSize, new DefaultThreadFactory(name));
        setRemoveOnCancelPolicy(true);
    }
}
