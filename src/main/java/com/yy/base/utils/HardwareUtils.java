/*
 * Reports the CPU core count seen by the runtime, never below 1.
 */
package com.yy.base.utils;

public class HardwareUtils {

    public static int getCpuCoreCount() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }
}
