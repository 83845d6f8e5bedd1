/*
 * Stat reporting point that writes the action, the realtime flag and the params to the info log.
 */
package com.yy.base.okhttp.websocket;

import com.yy.base.logger.MLog;

import java.util.Map;

/**
 * 统计上报; 这里没有统计服务, 事件写入日志
 */
public class StatInitDelegate {
    private static final String TAG = "StatInitDelegate";

    public static void stat(Map<String, String> params, String act, boolean realTime) {
        MLog.info(TAG, "stat act: %s, realTime: %b, params: %s", act, realTime, params);
    }
}
