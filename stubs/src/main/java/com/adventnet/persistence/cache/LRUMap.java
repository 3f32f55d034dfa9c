// Stand-in for the framework's LRU map (com.adventnet.persistence.cache.LRUMap): a map that keeps at most
// its size of entries, dropping the least recently used first.
package com.adventnet.persistence.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUMap<K, V> extends LinkedHashMap<K, V> {

    private final int maxSize;

    /** A map of at most maxSize entries, filled with the given entries (none when null). */
    public LRUMap(int maxSize, Map<? extends K, ? extends V> entries) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
        if (entries != null) {
            putAll(entries);
        }
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
