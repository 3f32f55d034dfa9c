// Stand-in for the framework's cache (com.adventnet.persistence.cache.CacheRepositoryImpl): values kept in
// memory by reference id; a value cached with the tables it was read from is dropped when the persistence
// layer writes one of them.
package com.adventnet.persistence.cache;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.List;

public class CacheRepositoryImpl implements CacheRepository {
    private DataObjectCache dataObjectCache;

    public CacheRepositoryImpl() {
    }

    @Override
    public void initialize(int maxSize, boolean useSoftReference) {
        dataObjectCache = new DataObjectCache(maxSize);
    }

    @Override
    public Object addToCache(Object refId, Object cachedData) {
        return addToCache(refId, cachedData, null);
    }

    @Override
    public Object addToCache(Object refId, Object cachedData, List tablesList) {
        if (refId == null || cachedData == null) {
            return null;
        }
        dataObjectCache.put(refId, cachedData, tablesList);
        return cachedData;
    }

    @Override
    public Object getFromCache(Object refId) {
        DataObjectCache.CachedDOReference ref = refId == null ? null : dataObjectCache.get(refId);
        return ref == null ? null : ref.getCachedData();
    }

    /** Whether getFromCache(refId) hands out copies: this cache hands out the cached values themselves. */
    public boolean getCloningStatus() {
        return false;
    }

    /** The cached value, a copy when asked for and it is a DataObject. */
    @Override
    public Object getFromCache(Object refId, List tablesList, boolean cloneData) {
        DataObjectCache.CachedDOReference ref = refId == null ? null : dataObjectCache.get(refId);
        Object data = ref == null ? null : ref.getCachedData();
        return cloneData && data instanceof DataObject ? ((DataObject) data).clone() : data;
    }

    @Override
    public void removeCachedData(Object refId) {
        if (refId != null) {
            dataObjectCache.remove(refId);
        }
    }

    /** Drops the values cached with any of the tables; returns their reference ids. */
    @Override
    public List removeCachedData(List tablesList) {
        List<Object> removed = new ArrayList<>();
        for (DataObjectCache.CachedDOReference ref : dataObjectCache.getCachedReferences()) {
            for (Object table : tablesList) {
                if (ref.getTablesList().contains(table)) {
                    dataObjectCache.remove(ref.getRefId());
                    removed.add(ref.getRefId());
                    break;
                }
            }
        }
        return removed;
    }

    @Override
    public void clearCachedData() {
        dataObjectCache.clear();
    }
}
