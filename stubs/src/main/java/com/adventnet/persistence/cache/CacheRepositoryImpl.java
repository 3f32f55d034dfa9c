// Stand-in for the framework's cache (com.adventnet.persistence.cache.CacheRepositoryImpl): values kept in
// memory by reference id; a value cached with the tables it was read from is dropped when the persistence
// layer writes one of them, and not kept when one of them was written between its miss and its add.
package com.adventnet.persistence.cache;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheRepositoryImpl implements CacheRepository {
    private DataObjectCache dataObjectCache;
    // each table's count of writes, and what this thread saw of them at its miss of each reference id
    private final Map<Object, Long> writes = new HashMap<>();
    private final ThreadLocal<Map<Object, Map<Object, Long>>> seenAtMiss = ThreadLocal.withInitial(HashMap::new);

    public CacheRepositoryImpl() {
    }

    @Override
    public void initialize(int maxSize, boolean useSoftReference) {
        dataObjectCache = new DataObjectCache(maxSize);
    }

    @Override
    public Object addToCache(Object refId, Object cachedData) {
        return put(refId, cachedData, null);
    }

    @Override
    public Object addToCache(Object refId, Object cachedData, List tablesList) {
        return put(refId, cachedData, tablesList);
    }

    // The overridable forms go through these two, so that a subclass's forms calling these do not loop.
    private synchronized Object put(Object refId, Object cachedData, List tablesList) {
        if (refId == null || cachedData == null) {
            return null;
        }
        Map<Object, Long> seen = seenAtMiss.get().remove(refId);
        if (seen != null && tablesList != null && !seen.equals(countsOf(tablesList))) {
            return cachedData; // read from rows written since: not kept
        }
        dataObjectCache.put(refId, cachedData, tablesList);
        return cachedData;
    }

    private synchronized Map<Object, Long> countsOf(List tablesList) {
        Map<Object, Long> counts = new HashMap<>();
        for (Object table : tablesList) {
            counts.put(table, writes.getOrDefault(table, 0L));
        }
        return counts;
    }

    @Override
    public Object getFromCache(Object refId) {
        return get(refId);
    }

    private Object get(Object refId) {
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
        Object data = get(refId);
        if (data == null && tablesList != null) {
            seenAtMiss.get().put(refId, countsOf(tablesList));
        }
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
    public synchronized List removeCachedData(List tablesList) {
        for (Object table : tablesList) {
            writes.merge(table, 1L, Long::sum);
        }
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
