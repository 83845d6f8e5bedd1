/*
 * Static logger over android.util.Log with a fixed INFO threshold. debug and info check the
 * threshold, while warn and error always log. The varargs overloads go through format(), which
 * falls back to the raw text when there are no args or formatting throws.
 */
package com.yy.base.logger;

import android.util.Log;

import java.util.Locale;

/**
 * The project's logger: writes to android.util.Log. Messages are formatted with String.format when
 * arguments are given. Debug is not logged, info and above are.
 */
public class MLog {
    /**
     * Only debug() and info() consult this level.
     */
    private static final int LOG_LEVEL = Log.INFO;

    /**
     * True at the INFO level; PerfActionLog checks it before it builds a message.
     */
    public static boolean isLogLevelBlowInfo() {
        return LOG_LEVEL <= Log.INFO;
    }

    public static boolean isLogLevelAboveDebug() {
        return LOG_LEVEL > Log.DEBUG;
    }

    public static void debug(String tag, String format, Object... args) {
        if (LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, format(format, args));
        }
    }

    public static void info(String tag, String format, Object... args) {
        if (LOG_LEVEL <= Log.INFO) {
            Log.i(tag, format(format, args));
        }
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, "", t);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void error(String tag, String format, Throwable t, Object... args) {
        Log.e(tag, format(format, args), t);
    }

    private static String format(String format, Object... args) {
        // With no args the text is used unchanged, so a literal % is left alone, and a null format
        // prints "null".
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            // Locale.US keeps number formatting independent of the device locale, and a bad
            // pattern returns the raw format instead of throwing.
            return String.format(Locale.US, format, args);
        } catch (Exception e) {
            return format;
        }
    }
}
