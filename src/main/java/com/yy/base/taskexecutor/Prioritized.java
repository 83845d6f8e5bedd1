package com.yy.base.taskexecutor;

/**
 * A task that carries a priority; pools with a priority queue run higher values first.
 */
public interface Prioritized {
    int getPriority();
}
