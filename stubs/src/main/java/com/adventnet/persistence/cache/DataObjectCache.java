// Stand-in for the framework's cache store (com.adventnet.persistence.cache.DataObjectCache): the cached
// values by reference id, each with the tables whose change drops it, the least recently used dropped first.
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObjectCache {
    /** A cached value and the tables it was read from. */
    public static class CachedDOReference {
        private final Object refId;
        private final Object cachedData;
        private final List tablesList;

        CachedDOReference(Object refId, Object cachedData, List tablesList) {
            this.refId = refId;
            this.cachedData = cachedData;
            this.tablesList = tablesList == null ? Collections.emptyList() : tablesList;
        }

        public Object getRefId() {
            return refId;
        }

        public Object getCachedData() {
            return cachedData;
        }

        public List getTablesList() {
            return tablesList;
        }
    }

    private final Map<Object, CachedDOReference> entries;

    DataObjectCache(int maxSize) {
        entries = new LinkedHashMap<Object, CachedDOReference>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, CachedDOReference> eldest) {
                return maxSize > 0 && size() > maxSize;
            }
        };
    }

    synchronized void put(Object refId, Object cachedData, List tablesList) {
        entries.put(refId, new CachedDOReference(refId, cachedData, tablesList));
    }

    synchronized CachedDOReference get(Object refId) {
        return entries.get(refId);
    }

    synchronized CachedDOReference remove(Object refId) {
        return entries.remove(refId);
    }

    synchronized void clear() {
        entries.clear();
    }

    public synchronized List<CachedDOReference> getCachedReferences() {
        return new ArrayList<>(entries.values());
    }
}
