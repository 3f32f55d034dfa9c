// Stand-in for the framework's query builder (com.adventnet.persistence.QueryConstructor): select queries of
// all the columns of tables, joined along their foreign keys; a personality's tables as conf/personalities.properties
// names them.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class QueryConstructor {
    private QueryConstructor() {
    }

    public static SelectQuery get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return query;
    }

    public static SelectQuery get(String tableName, Criteria criteria, String[] columnNames) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        for (String c : columnNames) {
            query.addSelectColumn(Column.getColumn(tableName, c));
        }
        query.setCriteria(criteria);
        return query;
    }

    /**
     * A personality's rows: its dominant table with the tables that conf/personalities.properties of the server home
     * gives it (each left joined on its column to the dominant table's key); a table of no personality alone.
     * A personality named apart from its dominant table names that table with its key.
     */
    public static SelectQuery getForPersonality(String tableName, Criteria criteria) throws DataAccessException {
        String personality = personalities().getProperty(tableName);
        // a personality named apart from its dominant table (Schedule_Pers) gives that table with its key column
        if (personality != null && personality.split(",")[0].contains(".")) {
            tableName = personality.substring(0, personality.indexOf('.')).trim();
            personality = personality.substring(personality.indexOf('.') + 1);
        }
        SelectQuery query = get(tableName, criteria);
        if (personality != null) {
            String[] parts = personality.split(",");
            String key = parts[0].trim();
            for (int i = 1; i < parts.length; i++) {
                String[] column = parts[i].trim().split("\\.");
                query.addJoin(new Join(tableName, column[0], new String[] { key }, new String[] { column[1] }, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn(column[0], "*"));
            }
        }
        return query;
    }

    private static Properties personalities;

    private static synchronized Properties personalities() throws DataAccessException {
        if (personalities == null) {
            Properties read = new Properties();
            File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "personalities.properties");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    read.load(in);
                } catch (IOException e) {
                    throw new DataAccessException("The personalities are not read from " + file, e);
                }
            }
            personalities = read;
        }
        return personalities;
    }

    public static SelectQuery get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        return get(tableNames, null, criteria);
    }

    /** All columns of the tables; each table after the first is joined (left where asked) to one before it. */
    public static SelectQuery get(List<String> tableNames, boolean[] leftJoins, Criteria criteria)
            throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
        query.addSelectColumn(Column.getColumn(tableNames.get(0), "*"));
        for (int i = 1; i < tableNames.size(); i++) {
            ForeignKeyDefinition fk = getSuitableFK(tableNames.subList(0, i), tableNames.get(i));
            addJoin(query, tableNames.get(i), fk, leftJoins != null && i - 1 < leftJoins.length && leftJoins[i - 1]);
            query.addSelectColumn(Column.getColumn(tableNames.get(i), "*"));
        }
        query.setCriteria(criteria);
        return query;
    }

    /** The joins that link each table to one before it. */
    public static List<Join> getJoins(List<String> tableNames) throws DataAccessException {
        SelectQuery query = get(tableNames, null, null);
        return new ArrayList<>(query.getJoins());
    }

    /** A foreign key between the table and the other, in either direction; null when there is none. */
    public static ForeignKeyDefinition getSuitableFK(String tableName, String otherTableName) throws DataAccessException {
        try {
            List<ForeignKeyDefinition> fks = MetaDataUtil.getForeignKeys(otherTableName, tableName);
            if (fks.isEmpty()) {
                fks = MetaDataUtil.getForeignKeys(tableName, otherTableName);
            }
            // None between the two tables: null, as the framework answers it. Of several, the one
            // on the slave table's own primary key (a table extending the other's rows) comes first.
            for (ForeignKeyDefinition fk : fks) {
                TableDefinition slave = MetaDataUtil.getTableDefinitionByName(fk.getSlaveTableName());
                if (slave != null && slave.getPrimaryKey() != null && slave.getPrimaryKey().getColumnList().equals(fk.getFkColumns())) {
                    return fk;
                }
            }
            return fks.isEmpty() ? null : fks.get(0);
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public static ForeignKeyDefinition getSuitableFK(List<String> tableNames, String otherTableName)
            throws DataAccessException {
        for (String t : tableNames) {
            try {
                ForeignKeyDefinition fk = getSuitableFK(t, otherTableName);
                if (fk != null) {
                    return fk;
                }
            } catch (DataAccessException e) {
                // try the next table
            }
        }
        throw new DataAccessException("No foreign key between " + tableNames + " and " + otherTableName);
    }

    /** Joins the table to the query along the foreign key (whichever of its two tables is already there). */
    public static void addJoin(SelectQuery query, String tableName, ForeignKeyDefinition fk, boolean leftJoin) {
        String other = fk.getMasterTableName().equalsIgnoreCase(tableName) ? fk.getSlaveTableName() : fk.getMasterTableName();
        String[] otherColumns = (fk.getMasterTableName().equalsIgnoreCase(tableName) ? fk.getFkColumns() : fk.getFkRefColumns())
                .toArray(new String[0]);
        String[] columns = (fk.getMasterTableName().equalsIgnoreCase(tableName) ? fk.getFkRefColumns() : fk.getFkColumns())
                .toArray(new String[0]);
        query.addJoin(new Join(other, tableName, otherColumns, columns, leftJoin ? Join.LEFT_JOIN : Join.INNER_JOIN));
    }
}
