/*
 * Routes each cache call of the DRE authorization interface to the shared
 * ExternalCacheRepositoryImpl singleton, after rewriting the key through appendHelpdeskIDToKey.
 * Reads, writes, existence checks, deletes and set operations therefore all depend on the helpdesk
 * held in MDHThreadLocal at the moment of the call. The class keeps no state of its own, and its
 * two encryption hooks simply pass values to SDPAPIUtil.
 */
package com.calvodex.deluge.connection;

import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.dre.onpremise.cache.DRERedisAuthorizationCache;

import java.util.Set;

/**
 * DRE authorization cache backed by the external cache, with every key scoped to the current helpdesk.
 */
public class DREAuthorizationCacheImpl implements DRERedisAuthorizationCache {
    @Override
    public String getValue(String key) {
        // A cache miss comes back as null; any stored object is returned through its toString.
        Object value = ExternalCacheRepositoryImpl.getInstance().getFromCache(appendHelpdeskIDToKey(key), false);
        return value == null ? null : value.toString();
    }
    @Override
    public void putValue(String key, String value, int expiry) {
        ExternalCacheRepositoryImpl.getInstance().addToCache(appendHelpdeskIDToKey(key), value, expiry, false);
    }
    @Override
    public boolean isValueExists(String key) {
        return ExternalCacheRepositoryImpl.getInstance().isExists(appendHelpdeskIDToKey(key));
    }
    @Override
    public boolean deleteValue(String key) {
        long result = ExternalCacheRepositoryImpl.getInstance().del(appendHelpdeskIDToKey(key));
        // Reports success only when del says exactly one key was removed.
        return result == 1;
    }
    @Override
    public boolean deleteValue(String[] keys) {
        // Adds up the removeCachedData counts per key; three keys all removed give 3 == 3 and
        // true, while an empty array gives 0 == 0 and also true.
        long result = 0;
        for (int i = 0, keysLen = keys.length; i < keysLen; i++) {
            result += ExternalCacheRepositoryImpl.getInstance().removeCachedData(appendHelpdeskIDToKey(keys[i]), false);
        }
        return result == keys.length;
    }
    @Override
    public void sadd(String key, String authValue) {
        ExternalCacheRepositoryImpl.getInstance().sadd(appendHelpdeskIDToKey(key), authValue);
    }
    @Override
    public Set<String> smembers(String key) {
        return ExternalCacheRepositoryImpl.getInstance().smembers(appendHelpdeskIDToKey(key));
    }
    @Override
    public String redisEncrypt(String value) {
        return SDPAPIUtil.encrypt(value);
    }
    @Override
    public String redisDecrypt(String value) {
        return SDPAPIUtil.decrypt(value);
    }
    /**
     * Must run on a thread whose MDHThreadLocal helpdesk is set; helpdesk "7" and key "abc" give
     * "7_abc", so helpdesks never share entries.
     */
    private String appendHelpdeskIDToKey(String key) {
        return MDHThreadLocal.getHelpdesk() + "_" + key;
    }
}
