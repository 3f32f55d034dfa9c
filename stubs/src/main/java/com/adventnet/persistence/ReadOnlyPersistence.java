// Stand-in for the framework's read-only persistence bean (com.adventnet.persistence.ReadOnlyPersistence):
// the reads of Persistence; PersistenceImpl does them. A personality here is a table of its own.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public interface ReadOnlyPersistence {
    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject get(String tableName, Row instance) throws DataAccessException;

    DataObject get(String tableName, List instances) throws DataAccessException;

    DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

    DataObject get(List tableNames, List instances) throws DataAccessException;

    DataObject get(List tableNames, Row instance) throws DataAccessException;

    DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException;

    DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException;

    DataObject getForPersonality(String personalityName, List instances) throws DataAccessException;

    DataObject getForPersonality(String personalityName, Row instance) throws DataAccessException;

    DataObject getForPersonalities(List personalities, Criteria criteria) throws DataAccessException;

    DataObject getForPersonalities(List personalities, List instances) throws DataAccessException;

    DataObject getForPersonalities(List personalities, Row instance) throws DataAccessException;

    DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Row instance)
            throws DataAccessException;

    DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, List instances)
            throws DataAccessException;

    DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Criteria criteria)
            throws DataAccessException;

    List getPersonalities(Row instance) throws DataAccessException;

    List getDominantPersonalities(Row instance) throws DataAccessException;

    DataObject getCompleteData(Row instance) throws DataAccessException;

    DataObject getPrimaryKeys(String tableName, Criteria criteria) throws DataAccessException;

    boolean isInstanceOf(Row instance, String personalityName) throws DataAccessException;

    boolean isInstanceOf(Row instance, List personalityNames) throws DataAccessException;
}
