// Stand-in for the framework's persistence bean (the implementation behind com.adventnet.persistence.Persistence):
// each operation is DataAccess's; the schema operations are RelationalAPI's. conf/beans.conf names it for
// every persistence bean. A personality is a table of its own, or read by criteria, the tables that
// conf/personalities.properties gives it (QueryConstructor); an instance (a Row) selects the rows that hold its values.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersistenceImpl implements PersistenceRemote, ReadOnlyPersistence {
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
    public DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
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
    public void createTables(List tableNames) throws DataAccessException {
        for (Object name : tableNames) {
            if (MetaDataUtil.findTableDefinition((String) name) == null) {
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

    // ---- reads by instance and personality

    /** The criteria selecting the rows that hold the instance's values. */
    private static Criteria criteriaOf(Row instance) {
        Criteria c = null;
        for (String column : instance.getColumns()) {
            Object v = instance.get(column);
            if (v != null && !(v instanceof com.adventnet.persistence.internal.UniqueValueHolder)) {
                Criteria one = new Criteria(Column.getColumn(instance.getTableName(), column), v, QueryConstants.EQUAL);
                c = c == null ? one : c.and(one);
            }
        }
        return c;
    }

    private static Criteria criteriaOf(List instances) {
        Criteria c = null;
        for (Object o : instances) {
            Criteria one = criteriaOf((Row) o);
            c = c == null ? one : c.or(one);
        }
        return c;
    }

    @Override
    public DataObject get(String tableName, Row instance) throws DataAccessException {
        return DataAccess.get(tableName, criteriaOf(instance));
    }

    @Override
    public DataObject get(String tableName, List instances) throws DataAccessException {
        return DataAccess.get(tableName, criteriaOf(instances));
    }

    @Override
    public DataObject get(List tableNames, List instances) throws DataAccessException {
        return DataAccess.get(tableNames, criteriaOf(instances));
    }

    @Override
    public DataObject get(List tableNames, Row instance) throws DataAccessException {
        return DataAccess.get(tableNames, criteriaOf(instance));
    }

    @Override
    public DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException {
        List<String> all = new ArrayList<>(tableNames);
        for (Object t : optionalTableNames) {
            if (!all.contains(t)) {
                all.add((String) t);
            }
        }
        return DataAccess.get(all, criteria);
    }

    @Override
    public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(QueryConstructor.getForPersonality(personalityName, criteria));
    }

    @Override
    public DataObject getForPersonality(String personalityName, List instances) throws DataAccessException {
        return DataAccess.get(personalityName, criteriaOf(instances));
    }

    @Override
    public DataObject getForPersonality(String personalityName, Row instance) throws DataAccessException {
        return DataAccess.get(personalityName, criteriaOf(instance));
    }

    @Override
    public DataObject getForPersonalities(List personalities, Criteria criteria) throws DataAccessException {
        return DataAccess.get(personalities, criteria);
    }

    @Override
    public DataObject getForPersonalities(List personalities, List instances) throws DataAccessException {
        return DataAccess.get(personalities, criteriaOf(instances));
    }

    @Override
    public DataObject getForPersonalities(List personalities, Row instance) throws DataAccessException {
        return DataAccess.get(personalities, criteriaOf(instance));
    }

    @Override
    public DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Row instance)
            throws DataAccessException {
        return get(personalities, deepRetrievedPersonalities, criteriaOf(instance));
    }

    @Override
    public DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, List instances)
            throws DataAccessException {
        return get(personalities, deepRetrievedPersonalities, criteriaOf(instances));
    }

    @Override
    public DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Criteria criteria)
            throws DataAccessException {
        return get(personalities, deepRetrievedPersonalities, criteria);
    }

    @Override
    public List getPersonalities(Row instance) {
        return Collections.singletonList(instance.getOriginalTableName());
    }

    @Override
    public List getDominantPersonalities(Row instance) {
        return getPersonalities(instance);
    }

    @Override
    public DataObject getCompleteData(Row instance) throws DataAccessException {
        return get(instance.getOriginalTableName(), instance);
    }

    /** The rows' primary key columns only. */
    @Override
    public DataObject getPrimaryKeys(String tableName, Criteria criteria) throws DataAccessException {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(
                com.adventnet.ds.query.Table.getTable(tableName));
        com.adventnet.db.persistence.metadata.TableDefinition td = MetaDataUtil.findTableDefinition(tableName);
        if (td == null || td.getPrimaryKey().getColumnList().isEmpty()) {
            throw new DataAccessException("The table " + tableName + " has no primary key");
        }
        for (String c : td.getPrimaryKey().getColumnList()) {
            query.addSelectColumn(Column.getColumn(tableName, c));
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    @Override
    public boolean isInstanceOf(Row instance, String personalityName) {
        return personalityName.equalsIgnoreCase(instance.getOriginalTableName());
    }

    @Override
    public boolean isInstanceOf(Row instance, List personalityNames) {
        for (Object name : personalityNames) {
            if (isInstanceOf(instance, (String) name)) {
                return true;
            }
        }
        return false;
    }
}
