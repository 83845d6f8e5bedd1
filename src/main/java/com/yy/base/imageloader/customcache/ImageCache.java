/*
 * Keeps decoded bitmaps in a memory cache keyed by string, with every size counted in kilobytes.
 * Each drawable is wrapped in an ImageCacheValue that works out its byte size once, rounded up to
 * whole kilobytes. The HotEndLruCache built in init uses that figure against a capacity taken from
 * AjaxImageCacheOption, which sizes the cache as a share of the VM's maximum heap, capped by a
 * maximum. Reads check that the bitmap still exists and is not recycled, and evict entries that
 * fail that check. The two clean methods shrink the cache when memory is short.
 */
package com.yy.base.imageloader.customcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import androidx.annotation.NonNull;

import com.yy.base.cache.lru.HotEndLruCache;
import com.yy.base.cache.lru.LruNode;
import com.yy.base.logger.MLog;

public class ImageCache {
    private static final String TAG = "ImageCache";
    private HotEndLruCache<String, ImageCacheValue> mMemoryCache;  //内存缓存
    /**
     * Copied once from the option at construction, so changing the option object afterwards does
     * not resize this cache.
     */
    private int memCacheSize;       //内存缓存单位：KB

    /**
     * @param context Context to use
     */
    public ImageCache(Context context) {
        // Field initializers run before the option constructor body, so the 10% share is capped by
        // DEFAULT_MAX_MEM_CACHE_SIZE; with a 256 MB heap, 0.1 * 268435456 / 1024 gives 26214 KB,
        // which is capped to 15360 KB above API 20.
        this(context, new AjaxImageCacheOption());
    }

    public ImageCache(Context context, AjaxImageCacheOption imageCacheOption) {
        memCacheSize = imageCacheOption.memCacheSize;
        // Must follow the assignment above, because init passes memCacheSize to the cache as its
        // capacity.
        init();
    }

    /**
     * Returns bytes, not kilobytes; a missing or recycled bitmap counts as 0, which makes
     * addBitmapToCache skip it.
     */
    private static int getBitmapSize(BitmapDrawable value) {
        final Bitmap bitmap = value.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    private void init() {
        // The capacity is in KB, matching the units getSize returns, so entry weights and the
        // limit compare directly.
        mMemoryCache = new HotEndLruCache<String, ImageCacheValue>(memCacheSize, 0.5f) {
            /**
             * Measure item size in kilobytes rather than units which is more
             * practical for a bitmap cache
             */
            @Override
            protected int getSize(ImageCacheValue value) {
                return value.getSize();
            }

            @Override
            protected void onNodeRemoved(boolean replaced, boolean manually, @NonNull LruNode<String, ImageCacheValue> node) {
                MLog.debug(TAG, "onNodeRemoved replaced: %b, key: %s", replaced, node.key);
            }
        };
    }

    /**
     * A null key or drawable is ignored without logging.
     */
    public void addBitmapToCache(String data, BitmapDrawable value) {

        if (data == null || value == null) {
            return;
        }

        try {

            ImageCacheValue cacheValue = new ImageCacheValue(value);
            // Entries added here therefore always weigh at least 1 KB.
            if (cacheValue.getSize() <= 0) {
                MLog.debug(TAG, "addBitmapToCache ignore, cacheValue size is less than zero");
                return;
            }

            if (mMemoryCache != null) {
                mMemoryCache.put(data, cacheValue);
            }
        } catch (Exception e) {
            MLog.error(TAG, "addBitmapToCache error", e);
        }
    }

    public void removeBitmapFromCache(String data) {
        try {
            if (mMemoryCache != null) {
                mMemoryCache.remove(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached drawable only while its bitmap is present and not recycled; otherwise it
     * returns null so the caller reloads the image.
     */
    public BitmapDrawable getBitmapFromMemCache(String data) {
        ImageCacheValue cacheValue = null;
        if (mMemoryCache != null) {
            cacheValue = mMemoryCache.get(data);
        }
        if (cacheValue != null) {
            BitmapDrawable drawable = cacheValue.getData();
            if (drawable != null) {
                if (drawable.getBitmap() != null && !drawable.getBitmap().isRecycled()) {
                    return drawable;
                } else {
                    // Drops the stale entry so later lookups miss at once instead of finding the
                    // recycled bitmap again.
                    removeBitmapFromCache(data);
                }
            }
        }
        return null;

    }

    /**
     * Clear the memory cache.
     */
    public void cleanMemCache() {
        try {
            MLog.debug(TAG, "clear");
            mMemoryCache.clear();
        } catch (Exception e) {
            MLog.error(TAG, "cleanMemCache error:" + mMemoryCache.size());
        }
    }

    public void cleanHalfMemCache() {
        try {
            MLog.debug(TAG, "cleanHalfMemCache");
            // Above 12288 the cache keeps half its current size, otherwise a third: 15000 becomes
            // 7500 and 9000 becomes 3000. Only the three error types caught below are swallowed;
            // any other exception reaches the caller.
            if (mMemoryCache.size() > 12288) {
                mMemoryCache.trimTo(mMemoryCache.size() / 2);
            } else {
                mMemoryCache.trimTo(mMemoryCache.size() / 3);
            }

        } catch (IllegalStateException e) {
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "error:" + (mMemoryCache != null ? mMemoryCache.size() : "0"));
            }
        } catch (IllegalAccessError e1) {
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "error:" + (mMemoryCache != null ? mMemoryCache.size() : "0"));
            }
        } catch (NoSuchMethodError e2) {
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "error:" + (mMemoryCache != null ? mMemoryCache.size() : "0"));
            }
        }
    }

    /**
     * 缓存对象
     */
    public static class ImageCacheValue {
        private int mSize;
        private BitmapDrawable mData = null;

        /**
         * The size is fixed here, so recycling the bitmap later does not change the weight
         * recorded in the cache.
         */
        ImageCacheValue(BitmapDrawable data) {
            mData = data;
            mSize = getBitmapSize(mData);
            if (mSize > 0) {
                // Rounds up to whole KB, with a floor of 1 for any positive size: 1000 bytes gives
                // 1, 1025 gives 2, and 1048576 gives 1024.
                mSize = Math.max(1, (int) Math.ceil(mSize / 1024.0f));
            }

        }

        public int getSize() {
            return mSize;
        }

        public BitmapDrawable getData() {
            return mData;
        }
    }

    /**
     * A holder class that contains cache parameters.
     */
    public static class AjaxImageCacheOption {
        public static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 10; // 10MB
        /**
         * KITKAT_WATCH is API 20, so newer devices cap at 15 MB and older ones at 10 MB.
         */
        public static final int DEFAULT_MAX_MEM_CACHE_SIZE = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH ? 1024 * 15 : DEFAULT_MEM_CACHE_SIZE;
        private int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        private int maxMemCacheSize = DEFAULT_MAX_MEM_CACHE_SIZE;

        public AjaxImageCacheOption() {
            setMemCacheSizePercent(0.1f);
        }

        /**
         * memory max cache size
         *
         * @param size unit KB
         */
        public void setMaxMemorySize(int size) {
            // Only later calls to setMemCacheSizePercent use this; memCacheSize is not recomputed
            // here.
            this.maxMemCacheSize = size;
        }

        /**
         * Sets the memory cache size based on a percentage of the max available
         * VM memory. Eg. setting percent to 0.2 would set the memory cache to
         * one fifth of the available memory. Throws {@link IllegalArgumentException}
         * if percent is < 0.05 or > 0.8.
         *
         * @param percent Percent of available app memory to use to size memory cache
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.05f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.05 and 0.8 (inclusive)");
            }
            // maxMemory is in bytes and is divided by 1024 to get KB, then capped by
            // maxMemCacheSize.
            memCacheSize = Math.min(Math.round(percent * Runtime.getRuntime().maxMemory() / 1024), maxMemCacheSize);
        }
    }

}
