/*
 * Adjusts Glide's LruResourceCache: it logs removals, puts and lookups when debug flags are on,
 * and turns an IllegalStateException from put into a null result. For trim levels below
 * TRIM_MEMORY_BACKGROUND it halves the current size itself instead of passing the level on.
 */
package com.yy.base.imageloader.customcache;

import android.content.ComponentCallbacks2;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.ImageLoader;
import com.yy.base.logger.MLog;

public class YYLruResourceCache extends LruResourceCache {
    private static final String TAG = "YYLruResourceCache";
    /**
     * Fixed when the class loads, from the same two flags as the bitmap pool.
     */
    private static boolean sDebug = ImageLoader.sDebugSwitch && RuntimeContext.sIsDebuggable;

    public YYLruResourceCache(int size) {
        super(size);
    }

    @Override
    public Resource<?> remove(Key key) {
        if (sDebug && key != null) {
            if (!MLog.isLogLevelAboveDebug()) {
                MLog.debug(TAG, "remove key:" + key);
            }
        }

        return super.remove(key);
    }

    // super.put 可能抛出 IllegalStateException，捕获后返回 null
    @Override
    public Resource<?> put(Key key, Resource<?> resource) {
        // Unlike remove, this logging does not check the log level.
        if (sDebug && key != null && resource != null) {
            MLog.debug(TAG, "put key:" + key + " resource:" + resource.toString());
        }

        Resource<?> resourceBack = null;
        try {
            resourceBack = super.put(key, resource);
        } catch (IllegalStateException e) {
            MLog.error(TAG, e);
        }

        // A null result can mean either that no previous resource existed or that put failed, and
        // callers cannot tell which.
        return resourceBack;
    }

    @Override
    public Resource<?> get(Key key) {
        Resource<?> resource = super.get(key);

        if (sDebug && key != null) {
            if (resource != null) {
                MLog.debug(TAG, "get key:" + key + " resource:" + resource.toString());
            } else {
                MLog.debug(TAG, "get key:" + key + " resource null");
            }
        }

        return resource;
    }

    @Override
    public void trimMemory(int level) {
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info(TAG, "trimMemory, level=" + level);
        }
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            super.trimMemory(level);
        } else {
            // For levels below background, the cache keeps half its current size in the cache's
            // own units; for example, a current size of 40 MB becomes 20 MB.
            super.trimToSize(getCurrentSize() / 2);
        }
    }
}
