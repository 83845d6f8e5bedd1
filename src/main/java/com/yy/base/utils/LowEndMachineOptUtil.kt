package com.yy.base.utils

import com.yy.base.env.RuntimeContext

/**
 * Metric collection on low-end phones: off unless its setting turns it on. Other phones collect.
 */
object LowEndMachineOptUtil {
    private fun switchOn(key: String) =
        RuntimeContext.sPhoneType != RuntimeContext.PHONE_LOW || SettingFlags.getBoolean(key, false)

    val httpMetricSwitch: Boolean
        get() = switchOn("lowend_http_metric_switch")

    val httpErrorCollectSwitch: Boolean
        get() = switchOn("lowend_http_error_collect_switch")

    val wsMetricSwitch: Boolean
        get() = switchOn("lowend_ws_metric_switch")
}
