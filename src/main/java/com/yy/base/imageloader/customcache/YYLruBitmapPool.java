/*
 * Adjusts Glide's LruBitmapPool: bitmaps larger than 1.5 MB and null bitmaps are not pooled,
 * requests with non-positive dimensions return null without touching the pool, and any trim level
 * below TRIM_MEMORY_BACKGROUND is raised to that level. Pool activity is logged only when both
 * debug flags were set when the class loaded.
 */
package com.yy.base.imageloader.customcache;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.os.Build;

import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.ImageLoader;
import com.yy.base.logger.MLog;

public class YYLruBitmapPool extends LruBitmapPool {
    /**
     * Read once when the class loads, so changing either flag later has no effect here.
     */
    private static boolean sDebug = ImageLoader.sDebugSwitch && RuntimeContext.sIsDebuggable;

    public YYLruBitmapPool(int maxSize) {
        super(maxSize);
    }

    @Override
    public synchronized void put(Bitmap bitmap) {
        // 超过1.5M的图片不放入池中
        if (bitmap != null && bitmap.getByteCount() > 3 * 512 * 1024) {
            if (sDebug && !MLog.isLogLevelAboveDebug()) {
                MLog.debug("YYLruBitmapPool", "not add bitmap exLarge:" + bitmap.getByteCount());
            }
            return;
        }

        if (bitmap != null) {
            if (sDebug && !MLog.isLogLevelAboveDebug()) {
                MLog.debug("YYLruBitmapPool", "add bitmap:" + bitmap.getWidth() + " " + bitmap.getHeight());
            }
        }

        // Null is filtered here, so super.put never receives null.
        if (bitmap != null) {
            super.put(bitmap);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public synchronized Bitmap getDirty(int width, int height, Bitmap.Config config) {


        // A zero or negative dimension returns null without querying the pool, leaving the caller
        // to allocate its own bitmap.
        if (width > 0 && height > 0) {
            Bitmap bitmap = super.getDirty(width, height, config);

            if (bitmap != null) {
                if (sDebug && !MLog.isLogLevelAboveDebug()) {
                    MLog.debug("YYLruBitmapPool", "get bitmap:" + bitmap.getWidth() + " " + bitmap.getHeight());
                }
            }

            return bitmap;
        } else {
            return null;
        }

    }

    @Override
    public void trimMemory(int level) {
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info("YYLruBitmapPool", "trimMemory, level=" + level);
        }
        // Lower levels such as TRIM_MEMORY_RUNNING_LOW are passed to super as
        // TRIM_MEMORY_BACKGROUND, so even mild pressure gets the handling super applies at
        // background level.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            super.trimMemory(level);
        } else {
            super.trimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        }
    }
}
