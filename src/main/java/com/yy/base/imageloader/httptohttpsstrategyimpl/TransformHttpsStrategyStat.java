/*
 * Reports one perf event with type "httptohttps" under the ACT_PERF action through
 * StatInitDelegate; it is called when the https switch turns on.
 */
package com.yy.base.imageloader.httptohttpsstrategyimpl;

import com.yy.base.okhttp.websocket.StatInitDelegate;

import java.util.HashMap;

public class TransformHttpsStrategyStat {
    public static final String ACT_PERF = "hagoperf";
    public static final String PERF_TYPE = "perftype";


    // https切换策略生效
    public static void statTransformHttpsStrategy() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put(PERF_TYPE, "httptohttps");
        StatInitDelegate.stat(params, ACT_PERF, true);
    }
}
