// Stand-in for the framework's persistence bean (com.adventnet.persistence.Persistence): the DataAccess
// operations as an interface; PersistenceImpl does them.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;

public interface Persistence {
    DataObject constructDataObject() throws DataAccessException;

    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

    DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException;

    DataObject add(DataObject dataObject) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    int delete(Criteria criteria) throws DataAccessException;

    int delete(Row row) throws DataAccessException;

    DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException;

    void createTable(String moduleName, TableDefinition td) throws DataAccessException;

    void createTables(String moduleName) throws DataAccessException;

    void createTables(List tableNames) throws DataAccessException;

    void dropTable(String tableName) throws DataAccessException;

    void dropTables(String moduleName) throws DataAccessException;

    void alterTable(AlterTableQuery query) throws DataAccessException;
}
