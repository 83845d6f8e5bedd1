/*
 * Decides whether page-response optimizations are on and how long low-end phones defer business
 * work. Each flag comes from a pluggable adapter, and several flags also require a parent flag, so
 * their cached value combines both. The delay and hit methods map a risk level to one of the three
 * business-op flags and combine it with the device class from RuntimeContext. The adapter must be
 * set before any flag is first read, because a cached result is never recomputed.
 */
package com.yy.base.tmp

import com.yy.base.env.RuntimeContext

// Each flag is read from the adapter on first use and cached from then on.
object PageResponse {
    /**
     * While this is null every flag reads as false and that false is cached, so assigning an
     * adapter later does not change flags already read.
     */
    @Volatile
    var adapter: IPageResponseAdapter? = null


    @Volatile
    private var businessOpEnableCache: Boolean? = null

    @JvmStatic
    fun isBusinessOpEnable() = businessOpEnableCache ?: (adapter?.isBusinessOpEnable() ?: false).also {
        businessOpEnableCache = it
    }

    @Volatile
    private var businessOpRiskEnableCache: Boolean? = null

    @JvmStatic
    fun isBusinessOpRiskEnable() = businessOpRiskEnableCache ?: (adapter?.isBusinessOpRiskEnable()?.let { it && isBusinessOpEnable() } ?: false).also {
        businessOpRiskEnableCache = it
    }

    @Volatile
    private var businessOpSuperRiskEnableCache: Boolean? = null

    @JvmStatic
    fun isBusinessOpSuperRiskEnable() = businessOpSuperRiskEnableCache ?: (adapter?.isBusinessOpSuperRiskEnable()?.let { it && isBusinessOpEnable() } ?: false).also {
        businessOpSuperRiskEnableCache = it
    }


    @Volatile
    private var inflateLayoutEnableCache: Boolean? = null

    @JvmStatic
    fun isInflateLayoutEnable() = inflateLayoutEnableCache ?: (adapter?.isInflateLayoutEnable() ?: false).also {
        inflateLayoutEnableCache = it
    }

    @Volatile
    private var newTaskExecuteEnableCache: Boolean? = null

    @JvmStatic
    fun isNewTaskExecuteEnable() = newTaskExecuteEnableCache ?: (adapter?.isNewTaskExecuteEnable() ?: false).also {
        newTaskExecuteEnableCache = it
    }

    @Volatile
    private var useBgTimerHandlerEnableCache: Boolean? = null

    /**
     * The background timer handler flag is gated by the new-task-execute flag, which this call may
     * itself read and cache.
     */
    @JvmStatic
    fun isUseBgTimerHandlerEnable() = useBgTimerHandlerEnableCache ?: (adapter?.isUseBgTimerHandlerEnable()?.let { it && isNewTaskExecuteEnable() } ?: false).also {
        useBgTimerHandlerEnableCache = it
    }

    @Volatile
    private var useOurExecutorEnableCache: Boolean? = null

    @JvmStatic
    fun isUseOurExecutorEnable() = useOurExecutorEnableCache ?: (adapter?.let { it.isUseOurExecutorEnable() && it.isPageResponseThreadEnable() } ?: false).also {
        useOurExecutorEnableCache = it
    }

    @Volatile
    private var newTaskPriorityEnableCache: Boolean? = null

    @JvmStatic
    fun isNewTaskPriorityEnable() = newTaskPriorityEnableCache ?: (adapter?.isNewTaskPriorityEnable()?.let { it && isNewTaskExecuteEnable() } ?: false).also {
        newTaskPriorityEnableCache = it
    }

    @Volatile
    private var hookHandlerThreadEnableCache: Boolean? = null

    @JvmStatic
    val isHookHandlerThreadEnable: Boolean
        get() = hookHandlerThreadEnableCache ?: (adapter?.isHookHandlerThreadEnable() ?: false).also {
            hookHandlerThreadEnableCache = it
        }

    @Volatile
    private var hookOneThreadEnableCache: Boolean? = null
    @JvmStatic
    val isHookOneThreadEnable: Boolean
        get() = hookOneThreadEnableCache ?: (adapter?.isHookOneThreadEnable() ?: false).also {
            hookOneThreadEnableCache = it
        }

    @Volatile
    private var hookThreadPoolEnableCache: Boolean? = null
    @JvmStatic
    val isHookThreadPoolEnable: Boolean
        get() = hookThreadPoolEnableCache ?: (adapter?.isHookThreadPoolEnable() ?: false).also {
            hookThreadPoolEnableCache = it
        }


    /**
     * Risk levels accepted by getDelay, getLongDelay and isHitLowPhoneBusinessOpEnable.
     */
    const val NORMAL = 0
    const val RISK = 1
    const val SUPER_RISK = 2

    private fun isBusinessOpWithRiskEnable(riskType: Int): Boolean {
        return when (riskType) {
            NORMAL -> isBusinessOpEnable()
            RISK -> isBusinessOpRiskEnable()
            SUPER_RISK -> isBusinessOpSuperRiskEnable()
            else -> false
        }
    }

    @JvmStatic
    fun getDelay(riskType: Int) =
            if (RuntimeContext.sPhoneType == RuntimeContext.PHONE_LOW && isBusinessOpWithRiskEnable(riskType)) {
                if (RuntimeContext.isPhoneSuperLow()) 5 * 1000L else 3 * 1000L
            } else 0L

    @JvmStatic
    fun getLongDelay(riskType: Int) =
            if (RuntimeContext.sPhoneType == RuntimeContext.PHONE_LOW && isBusinessOpWithRiskEnable(riskType)) {
                if (RuntimeContext.isPhoneSuperLow()) 10 * 1000L else 5 * 1000L
            } else 0L


    @JvmStatic
    fun isHitLowPhoneBusinessOpEnable(riskType: Int) = RuntimeContext.sPhoneType == RuntimeContext.PHONE_LOW && isBusinessOpWithRiskEnable(riskType)
}
