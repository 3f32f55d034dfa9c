// Stand-in for the script runtime's authorization cache contract (com.zoho.dre.onpremise.cache.DRERedisAuthorizationCache).
package com.zoho.dre.onpremise.cache;

import java.util.Set;

public interface DRERedisAuthorizationCache {
    String getValue(String key);

    void putValue(String key, String value, int expiry_time);

    boolean isValueExists(String key);

    boolean deleteValue(String allKey);

    boolean deleteValue(String[] allKeys);

    void sadd(String entrySetCacheKey, String authGroupEntrySetValue);

    Set<String> smembers(String allEntrySetCacheKey);

    String redisEncrypt(String cacheData);

    String redisDecrypt(String cacheData);
}

