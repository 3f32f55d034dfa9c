// Stand-in for the framework's persistence bean (the implementation behind com.adventnet.persistence.Persistence):
// each operation is DataAccess's; the schema operations are RelationalAPI's.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.SQLException;
import java.util.List;

public class PersistenceImpl implements Persistence {
    @Override
    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    @Override
    public DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableNames, criteria);
    }

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    @Override
    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    @Override
    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    @Override
    public int delete(Row row) throws DataAccessException {
        return DataAccess.delete(row);
    }

    @Override
    public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        return DataAccess.fillGeneratedValues(dataObject);
    }

    @Override
    public void createTable(String moduleName, TableDefinition td) throws DataAccessException {
        DataAccess.createTable(moduleName, td);
    }

    /** The schema file creates every table; a module has none of its own to create. */
    @Override
    public void createTables(String moduleName) {
    }

    /** The tables are created by the schema file; those that exist stay as they are. */
    @Override
    public void createTables(List<String> tableNames) throws DataAccessException {
        for (String name : tableNames) {
            if (MetaDataUtil.findTableDefinition(name) == null) {
                throw new DataAccessException("No definition of the table " + name);
            }
        }
    }

    @Override
    public void dropTable(String tableName) throws DataAccessException {
        try {
            RelationalAPI.getInstance().dropTable(tableName, false, null);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    @Override
    public void dropTables(String moduleName) {
    }

    @Override
    public void alterTable(AlterTableQuery query) throws DataAccessException {
        try {
            RelationalAPI.getInstance().alterTable(query);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }
}
