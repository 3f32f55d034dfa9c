package com.calvodex.servicedesk.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hits and misses of the product's cache, by key, since the start.
 */
public class CacheStatistics {

    private static final CacheStatistics INSTANCE = new CacheStatistics();

    private final Map<String, AtomicLong> hits = new ConcurrentHashMap<String, AtomicLong>();
    private final Map<String, AtomicLong> misses = new ConcurrentHashMap<String, AtomicLong>();

    private CacheStatistics() {
    }

    public static CacheStatistics getInstance() {
        return INSTANCE;
    }

    public void setHit(String key) {
        hits.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
    }

    public void setMiss(String key) {
        misses.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
    }
}
