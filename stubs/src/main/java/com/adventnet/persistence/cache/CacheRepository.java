// Stand-in for the framework's cache (com.adventnet.persistence.cache.CacheRepository): see CacheRepositoryImpl.
package com.adventnet.persistence.cache;

import java.util.List;

public interface CacheRepository {
    void initialize(int maxSize, boolean useSoftReference);

    Object addToCache(Object refId, Object cachedData);

    Object addToCache(Object refId, Object cachedData, List tablesList);

    Object getFromCache(Object refId);

    Object getFromCache(Object refId, List tablesList, boolean cloneData);

    void removeCachedData(Object refId);

    List removeCachedData(List tablesList);

    void clearCachedData();
}
