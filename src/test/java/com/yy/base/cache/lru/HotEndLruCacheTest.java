package com.yy.base.cache.lru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.annotation.NonNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Eviction order, sizes and removal reasons of HotEndLruCache (ImageCache's memory cache). */
public class HotEndLruCacheTest {
    private final List<String> removed = new ArrayList<>();

    /** Values are their own size; up to 10 units, half of them hot. */
    private final HotEndLruCache<String, Integer> cache = new HotEndLruCache<String, Integer>(10, 0.5f) {
        @Override
        protected int getSize(Integer value) {
            return value;
        }

        @Override
        protected void onNodeRemoved(boolean replaced, boolean manually, @NonNull LruNode<String, Integer> node) {
            removed.add(node.key + (replaced ? " replaced" : manually ? " removed" : " evicted"));
        }
    };

    @Test
    public void entriesReadAgainOutliveNewOnesAndTheLeastRecentColdGoesFirst() {
        cache.put("a", 3);
        cache.put("b", 3);
        assertEquals(Integer.valueOf(3), cache.get("a")); // a is hot now
        cache.put("c", 3);
        cache.put("d", 3); // 12 > 10: the least recent cold entry, b, goes
        assertEquals(9, cache.size());
        assertNull(cache.get("b"));
        cache.put("e", 4); // 13: c goes, while a stays hot
        assertEquals(Integer.valueOf(3), cache.get("a"));
        assertEquals(Integer.valueOf(4), cache.get("e")); // hot end 7 > 5: a falls to the cold end
        cache.put("f", 2); // 12: d goes
        cache.put("g", 2); // 11: a, now the least recent cold entry, goes before f
        assertNull(cache.get("a"));
        assertEquals("[b evicted, c evicted, d evicted, a evicted]", removed.toString());
    }

    @Test
    public void replaceRemoveTrimAndClear() {
        cache.put("a", 2);
        cache.put("a", 4);
        assertEquals(4, cache.size());
        cache.put("b", 1);
        cache.put("c", 1);
        assertEquals(Integer.valueOf(1), cache.remove("b"));
        cache.trimTo(1);
        assertEquals(1, cache.size());
        assertEquals(Integer.valueOf(1), cache.get("c"));
        cache.put("d", 5);
        cache.clear();
        assertEquals(0, cache.size());
        assertEquals("[a replaced, b removed, a evicted, d removed, c removed]", removed.toString());
    }
}
