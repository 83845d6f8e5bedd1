/*
 * Stand-in. The image loader was written against a modified Glide whose RequestListener handed
 * load timings over as PerformanceData; Glide 4.16.0 has no such type. It stays only as the
 * parameter type of ImageLoader.IMonitor.onSuccess, which now always receives null for it.
 */
package com.bumptech.glide.load.engine;

public class PerformanceData {
}
