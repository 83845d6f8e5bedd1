/*
 * Stand-in for the app's file logger (xlog), which is not part of this library. Nothing here
 * initialises it, so it always reports "not initialised".
 */
package com.yy.hago.xlog;

public class KLogUtils {
    public static boolean isInitialized() {
        return false;
    }
}
