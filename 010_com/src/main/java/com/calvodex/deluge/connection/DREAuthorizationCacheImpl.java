/*
 * Adapts the DRE authorization cache interface to the shared external cache. Every key-based call
 * is forwarded to ExternalCacheRepositoryImpl after the key gets the calling thread's helpdesk as
 * a prefix, so the key actually stored depends on the helpdesk bound to that thread. Encryption
 * and decryption are passed straight to SDPAPIUtil.
 */
package com.calvodex.deluge.connection;

import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.dre.onpremise.cache.DRERedisAuthorizationCache;

import java.util.Set;

public class DREAuthorizationCacheImpl implements DRERedisAuthorizationCache {

    @Override
    public String getValue(String key) {
        Object value = ExternalCacheRepositoryImpl.getInstance().getFromCache(appendHelpdeskIDToKey(key), false);
        return value != null ? value.toString() : null;
    }

    @Override
    public void putValue(String key, String value, int expiry_time) {
        ExternalCacheRepositoryImpl.getInstance().addToCache(appendHelpdeskIDToKey(key), value, expiry_time, false);
    }

    @Override
    public boolean isValueExists(String key) {
        return ExternalCacheRepositoryImpl.getInstance().isExists(appendHelpdeskIDToKey(key));
    }
    
    @Override
    public boolean deleteValue(String allKey) {
        Long res = ExternalCacheRepositoryImpl.getInstance().del(appendHelpdeskIDToKey(allKey));
        // Reports success only when exactly one key was removed.
        return res == 1;
    }

    @Override
    public boolean deleteValue(String[] allKeys) {
        Long res = new Long(0);
        // Adds up each removal's count and returns true only when the total equals the number of
        // keys, so an empty array returns true (0 equals 0).
        for (int i = 0, keysLen = allKeys.length; i < keysLen; i++) {
            res += ExternalCacheRepositoryImpl.getInstance().removeCachedData(appendHelpdeskIDToKey(allKeys[i]),false);
        }
        return res == allKeys.length;
    }

    @Override
    public void sadd(String entrySetCacheKey, String authGroupEntrySetValue) {
        ExternalCacheRepositoryImpl.getInstance().sadd(appendHelpdeskIDToKey(entrySetCacheKey), authGroupEntrySetValue);
    }

    @Override
    public Set<String> smembers(String allEntrySetCacheKey) {
        return ExternalCacheRepositoryImpl.getInstance().smembers(appendHelpdeskIDToKey(allEntrySetCacheKey));
    }
	
    @Override
	public String redisEncrypt(String cacheData) {
		return SDPAPIUtil.encrypt(cacheData);
	}
	
	@Override
	public String redisDecrypt(String cacheData) {
		return SDPAPIUtil.decrypt(cacheData);
	}

	private String appendHelpdeskIDToKey(String key) {
        // Example: if getHelpdesk() yields 12, key "auth" becomes "12_auth".
        return MDHThreadLocal.getHelpdesk() + "_" + key;
    }

   
}
