package com.yy.base.logger.perf;

import android.os.SystemClock;

import com.yy.base.logger.MLog;

import java.util.Locale;

/**
 * Records performance actions (an uptime stamp and a text) to the log.
 */
public class PerfActionLog {
    private static final String TAG = "PerfActionLog";

    public static void add(String action) {
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info(TAG, "%d %s", SystemClock.uptimeMillis(), action);
        }
    }

    public static void add(String format, Object... args) {
        add(args == null || args.length == 0 ? format : String.format(Locale.US, format, args));
    }
}
