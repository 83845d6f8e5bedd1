/*
 * Declares twelve boolean switches, one parameterless getter each; PageResponse methods with
 * matching names decide thread hooking and pool priority in the task executor code.
 */
package com.yy.base.tmp;

/** The app's feature flags read by PageResponse; the app implements it. */
public interface IPageResponseAdapter {
    boolean isBusinessOpEnable();

    boolean isBusinessOpRiskEnable();

    boolean isBusinessOpSuperRiskEnable();

    boolean isInflateLayoutEnable();

    boolean isNewTaskExecuteEnable();

    boolean isUseBgTimerHandlerEnable();

    boolean isUseOurExecutorEnable();

    boolean isPageResponseThreadEnable();

    boolean isNewTaskPriorityEnable();

    boolean isHookHandlerThreadEnable();

    boolean isHookOneThreadEnable();

    boolean isHookThreadPoolEnable();
}
