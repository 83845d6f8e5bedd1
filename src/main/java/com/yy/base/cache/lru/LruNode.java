package com.yy.base.cache.lru;

/** One entry of a HotEndLruCache, with the size getSize gave its value when it was put. */
public class LruNode<K, V> {
    public final K key;
    public final V value;
    final int size;

    LruNode(K key, V value, int size) {
        this.key = key;
        this.value = value;
        this.size = size;
    }
}
