/*
 * Provides a lock held as a key in the external cache, released through AutoCloseable as in
 * try-with-resources. The constructor blocks until it can add the lock key, and close removes it.
 * Locking happens only while isCacheRunningOnLBSetup reports true. Waiting sleeps for an interval
 * learned per key from earlier hold times, and keys released while the cache was unused are queued
 * in a shared set for the next waiter to delete.
 */
package com.calvodex.servicedesk.loadbalancer;

import com.calvodex.externalcache.ExternalCacheRepositoryImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoadbalancerSynchronized implements AutoCloseable{
    private static final Logger LOGGER = Logger.getLogger(LoadbalancerSynchronized.class.getName());
    /**
     * Per-key sleep interval in milliseconds, shared by every instance in the JVM; a key with no
     * entry polls every 100 ms.
     */
    private static Map<String,Long> wait_time = new ConcurrentHashMap<>();
    private static final String LOCK_KEY = "_LOCK";
    private String cacheKey;
    private Long start_time;
    private Boolean isLocked = false;
    private static Set<String> pending_keys = ConcurrentHashMap.newKeySet();

    public LoadbalancerSynchronized(String key) {
        if(AELoadbalancerUtil.getInstance().isCacheRunningOnLBSetup()) {
            this.lock(key + LOCK_KEY);
        }
    }
    
    public LoadbalancerSynchronized() {
        if(AELoadbalancerUtil.getInstance().isCacheRunningOnLBSetup()) {
            // Index 2 skips getStackTrace and this constructor, so every no-argument lock taken
            // from the same calling class shares one key, such as com.example.Foo_LOCK.
            StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
            String key = caller.getClassName()+LOCK_KEY;
            this.lock(key);
        }
    }
    
    private void lock(String key) {
        this.cacheKey = key;
        // A false return from addToCacheIfAbsent is taken to mean the key is already held, so the
        // loop below polls.
        Boolean isLock = !ExternalCacheRepositoryImpl.getInstance().addToCacheIfAbsent(key, Boolean.TRUE);
        if(isLock) {
            long waitingTime;
            if(this.wait_time.get(key) == null) {
                waitingTime = 100;
            } else {
                waitingTime = this.wait_time.get(key);
            }
            while (true) { 
                try {
                    Thread.sleep(waitingTime);
                } catch(InterruptedException e) {
                    LOGGER.log(Level.SEVERE, "Exception : {0}", e.getMessage());
                }
                // If the cache stops running while waiting, the loop exits and the instance counts
                // as locked even though no key was added.
                if(!AELoadbalancerUtil.getInstance().isCacheRunningOnLBSetup()) {
                    break;
                }
                //locks released while the cache was not in use are removed from the cache first
                //this loop runs till the cache is no longer used on the LB setup or isKeyLock is false
                if(!this.pending_keys.isEmpty()) {
                    this.removeInCache();
                }
                Boolean isKeyLock = !ExternalCacheRepositoryImpl.getInstance().addToCacheIfAbsent(key, Boolean.TRUE);
                if(!isKeyLock) {
                    break;
                }
            }
        }
        this.isLocked = true;
        this.start_time = System.currentTimeMillis();
    }

    @Override
    public void close() {
        if(this.isLocked && AELoadbalancerUtil.getInstance().isCacheRunningOnLBSetup()) {
            Long end_time;
            Long curr = System.currentTimeMillis() - start_time;
            end_time = curr;
            Long prev = this.wait_time.get(cacheKey);
            if(prev != null) {
                // Averages the stored interval with this hold time and keeps the smaller value, so
                // the stored value never rises. With 200 stored, a 50 ms hold stores 125, while a
                // 400 ms hold leaves 200.
                end_time = Math.abs(prev + curr)/2;
                this.wait_time.put(cacheKey, Math.min(end_time, prev));
            } else {
                this.wait_time.put(cacheKey, end_time);
            }
            ExternalCacheRepositoryImpl.getInstance().removeCachedData(cacheKey);
        } else {
            if(this.isLocked) {
                // Queued so that a later lock attempt deletes this key from the cache.
                this.pending_keys.add(this.cacheKey);
            }
        }
    }
    
    private void removeInCache() {
        // Each key is deleted from the cache before it leaves the set.
        Iterator<String> iterator = this.pending_keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            ExternalCacheRepositoryImpl.getInstance().removeCachedData(key);
            iterator.remove();
        }
    }
}
