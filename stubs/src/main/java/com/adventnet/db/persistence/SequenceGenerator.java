package com.adventnet.db.persistence;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;

/** Stand-in for the persistence framework's id generator contract: the members its implementations write. */
public interface SequenceGenerator {
    void init(String name) throws PersistenceException;

    Object setValue(Object value) throws DataAccessException;

    Object nextValue();

    void cleanup() throws PersistenceException;

    void remove() throws PersistenceException;

    int getBatchSize();

    Object getStartValue();

    Object getMaxValue();

    String getName();
}
