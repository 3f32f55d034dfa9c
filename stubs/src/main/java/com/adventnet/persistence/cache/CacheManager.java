// Stand-in for the framework's cache access (com.adventnet.persistence.cache.CacheManager): the one cache
// repository of the program, of the class that persistence-configurations.xml names as CacheRepository
// (the framework's own when it names none).
package com.adventnet.persistence.cache;

import com.adventnet.persistence.PersistenceInitializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheManager {
    private static final Logger LOGGER = Logger.getLogger(CacheManager.class.getName());
    private static final int MAX_SIZE = 10000;
    private static CacheRepository repository;

    private CacheManager() {
    }

    public static synchronized CacheRepository getCacheRepository() {
        if (repository == null) {
            String className = PersistenceInitializer.getConfigurationValue("CacheRepository");
            CacheRepository repo = null;
            if (className != null) {
                try {
                    repo = (CacheRepository) Class.forName(className).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Cannot create the cache repository " + className, e);
                }
            }
            repository = repo == null ? new CacheRepositoryImpl() : repo;
            repository.initialize(MAX_SIZE, false);
        }
        return repository;
    }

    /** Called after the persistence layer wrote the tables: drops what was cached from them. */
    public static void tablesChanged(Collection<String> tableNames) {
        CacheRepository repo;
        synchronized (CacheManager.class) {
            repo = repository;
        }
        if (repo != null && !tableNames.isEmpty()) {
            repo.removeCachedData(new ArrayList<>(tableNames));
        }
        // inside a transaction, dropped again as it ends: what another thread read meanwhile was the rows before it
        com.adventnet.persistence.TransactionManagerImpl.noteWritten(tableNames);
    }
}
