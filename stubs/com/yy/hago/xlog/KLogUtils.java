/*
 * Stand-in for the app's file logger (xlog), which is not part of this library. Nothing here
 * initialises it, so it reports "not initialised" and callers fall back to android.util.Log.
 */
package com.yy.hago.xlog;

public class KLogUtils {
    private static volatile boolean sInitialized = false;

    public static boolean isInitialized() {
        return sInitialized;
    }
}
