package com.yy.base.cache.lru;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * An LRU cache in two parts. New entries start in the cold end; an entry read again moves to the
 * head of the hot end, which holds at most hotPercent of maxSize, and what falls off the hot end
 * goes to the head of the cold end. Eviction takes the least recent cold entry first, so a burst
 * of entries that are never read again cannot push out the ones in use. Sizes are in the unit
 * getSize returns (1 per entry unless overridden).
 */
public class HotEndLruCache<K, V> {
    // insertion order: the first entry of each map is its least recent one
    private final LinkedHashMap<K, LruNode<K, V>> mHot = new LinkedHashMap<>();
    private final LinkedHashMap<K, LruNode<K, V>> mCold = new LinkedHashMap<>();
    private final int mMaxSize;
    private final int mMaxHotSize;
    private int mHotSize;
    private int mSize;

    public HotEndLruCache(int maxSize, float hotPercent) {
        mMaxSize = maxSize;
        mMaxHotSize = (int) (maxSize * hotPercent);
    }

    protected int getSize(V value) {
        return 1;
    }

    /**
     * Told of every entry that leaves: replaced by a put of the same key, removed manually
     * (remove, clear), or else evicted.
     */
    protected void onNodeRemoved(boolean replaced, boolean manually, @NonNull LruNode<K, V> node) {
    }

    public synchronized V put(@NonNull K key, @NonNull V value) {
        LruNode<K, V> node = new LruNode<>(key, value, getSize(value));
        LruNode<K, V> old = detach(key);
        mCold.put(key, node);
        mSize += node.size;
        if (old != null) {
            onNodeRemoved(true, false, old);
        }
        trimTo(mMaxSize);
        return old != null ? old.value : null;
    }

    public synchronized V get(@NonNull K key) {
        LruNode<K, V> node = mHot.remove(key);
        if (node == null) {
            node = mCold.remove(key);
            if (node == null) {
                return null;
            }
            mHotSize += node.size;
        }
        mHot.put(key, node);
        // what no longer fits the hot end becomes the most recent cold entry
        Iterator<LruNode<K, V>> it = mHot.values().iterator();
        while (mHotSize > mMaxHotSize && it.hasNext()) {
            LruNode<K, V> eldest = it.next();
            it.remove();
            mHotSize -= eldest.size;
            mCold.put(eldest.key, eldest);
        }
        return node.value;
    }

    public synchronized V remove(@NonNull K key) {
        LruNode<K, V> node = detach(key);
        if (node == null) {
            return null;
        }
        onNodeRemoved(false, true, node);
        return node.value;
    }

    public synchronized void clear() {
        while (!mCold.isEmpty() || !mHot.isEmpty()) {
            remove((mCold.isEmpty() ? mHot : mCold).keySet().iterator().next());
        }
    }

    /** The total size of the entries held. */
    public synchronized int size() {
        return mSize;
    }

    /** Evicts the least recent entries, cold end first, until the total size is at most maxSize. */
    public synchronized void trimTo(int maxSize) {
        while (mSize > maxSize && (!mCold.isEmpty() || !mHot.isEmpty())) {
            LruNode<K, V> node = detach((mCold.isEmpty() ? mHot : mCold).keySet().iterator().next());
            onNodeRemoved(false, false, node);
        }
    }

    private LruNode<K, V> detach(K key) {
        LruNode<K, V> node = mHot.remove(key);
        if (node != null) {
            mHotSize -= node.size;
        } else {
            node = mCold.remove(key);
        }
        if (node != null) {
            mSize -= node.size;
        }
        return node;
    }
}
