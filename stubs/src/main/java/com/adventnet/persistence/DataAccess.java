// Stand-in for the framework's persistence API (com.adventnet.persistence.DataAccess): reads rows into
// DataObjects with select queries, writes a DataObject's pending inserts (filling generated values),
// updates and deletes, and runs update and delete queries; all as SQL with the values as JDBC parameters,
// on the thread's transaction when there is one, else each call in a transaction of its own. Each write
// passes through the interceptors that persistence-configurations.xml names (PersistenceInterceptors); a data
// object's write is published on the message bus's topic/PersistenceTopic.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.DeletePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

public class DataAccess {
    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

    private DataAccess() {
    }

    interface Work<T> {
        T run(Connection conn) throws SQLException, DataAccessException;
    }

    /** Runs the work on the thread's transaction, or else in a transaction of its own. */
    static <T> T execute(Work<T> work) throws DataAccessException {
        Connection tx = TransactionManagerImpl.currentConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection conn = RelationalAPI.getInstance().getConnection()) {
                conn.setAutoCommit(false);
                try {
                    T result = work.run(conn);
                    conn.commit();
                    return result;
                } catch (SQLException | DataAccessException | RuntimeException e) {
                    conn.rollback();
                    throw e;
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Binds the values; text goes untyped, so that the database reads it as the type it is compared with. */
    public static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            if (v == null) {
                ps.setNull(i + 1, Types.NULL);
            } else if (v instanceof String) {
                ps.setObject(i + 1, v, Types.OTHER);
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    private static int executeUpdate(Connection conn, String sql, List<Object> values) throws SQLException {
        LOGGER.log(Level.FINE, "{0} {1}", new Object[] {sql, values});
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, values);
            return ps.executeUpdate();
        }
    }

    public static TransactionManager getTransactionManager() {
        return TransactionManagerImpl.INSTANCE;
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    // ---- reading

    public static DataObject get(SelectQuery query) throws DataAccessException {
        SQLGenerator gen = SQLGenerator.withParameters();
        String sql;
        try {
            sql = gen.select(query);
        } catch (QueryConstructionException | IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        List<Column> columns = SQLGenerator.expandSelectColumns(query);
        Map<String, String> tableOfAlias = new LinkedHashMap<>();
        for (Table t : query.getTableList()) {
            if (!(t instanceof DerivedTable)) {
                tableOfAlias.put(t.getTableAlias().toLowerCase(Locale.ROOT), t.getTableName());
            }
        }
        Map<String, String> aliasSpelling = new HashMap<>();
        for (Table t : query.getTableList()) {
            aliasSpelling.put(t.getTableAlias().toLowerCase(Locale.ROOT), t.getTableAlias());
        }
        return execute(conn -> {
            WritableDataObject dobj = new WritableDataObject();
            for (Join join : query.getJoins()) {
                dobj.addJoin(join);
            }
            LOGGER.log(Level.FINE, "{0} {1}", new Object[] {sql, gen.getParameters()});
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, gen.getParameters());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Map<String, Object>> byAlias = new LinkedHashMap<>();
                        for (int i = 0; i < columns.size(); i++) {
                            Column c = columns.get(i);
                            // A MAX, MIN, SUM or AVG (functions above COUNT's 2) named after its column
                            // (ServiceDeskUtil.addMaxAggregateFunction) is that column of its row.
                            boolean named = c.getFunction() > 2 && c.getColumnName() != null && c.getColumnName().equals(c.getColumnAlias());
                            if (!SQLGenerator.isPlainColumn(c) && !named || c.getTableAlias() == null
                                    || !tableOfAlias.containsKey(c.getTableAlias().toLowerCase(Locale.ROOT))) {
                                continue;
                            }
                            byAlias.computeIfAbsent(c.getTableAlias().toLowerCase(Locale.ROOT), a -> new LinkedHashMap<>())
                                    .put(c.getColumnName(), rs.getObject(i + 1));
                        }
                        for (Map.Entry<String, Map<String, Object>> e : byAlias.entrySet()) {
                            if (absent(tableOfAlias.get(e.getKey()), e.getValue())) {
                                continue;
                            }
                            dobj.addReadRow(Row.fromDatabase(aliasSpelling.get(e.getKey()), tableOfAlias.get(e.getKey()),
                                    e.getValue()));
                        }
                    }
                }
            }
            return dobj;
        });
    }

    /** Whether the values are those of a row that a left join did not find. */
    private static boolean absent(String tableName, Map<String, Object> values) {
        TableDefinition td = MetaDataUtil.findTableDefinition(tableName);
        if (td != null && td.getPrimaryKey() != null) {
            boolean anyKey = false;
            for (String pk : td.getPrimaryKey().getColumnList()) {
                if (values.containsKey(pk)) {
                    anyKey = true;
                    if (values.get(pk) != null) {
                        return false;
                    }
                }
            }
            if (anyKey) {
                return true;
            }
        }
        for (Object v : values.values()) {
            if (v != null) {
                return false;
            }
        }
        return true;
    }

    /** All columns of the table's rows that the criteria selects. */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** The rows of the tables, joined along their foreign keys, that the criteria selects. */
    public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.get(tableNames, criteria));
    }

    // ---- writing a data object

    /** Writes the pending inserts (filling generated values), updates and deletes of the data object. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return (DataObject) PersistenceInterceptors.run(new CreatePersistenceRequest(dataObject, tablesOf(dataObject)));
    }

    /** A data object that holds adds alone is written as an add. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        for (ActionInfo action : ((WritableDataObject) dataObject).getOperations()) {
            if (action.getOperation() != ActionInfo.INSERT) {
                return (DataObject) PersistenceInterceptors.run(new ModifyPersistenceRequest(dataObject, null, tablesOf(dataObject)));
            }
        }
        return add(dataObject);
    }

    private static List<String> tablesOf(DataObject dataObject) {
        List<String> tables = new ArrayList<>();
        for (ActionInfo action : ((WritableDataObject) dataObject).getOperations()) {
            if (!tables.contains(action.getValue().getOriginalTableName())) {
                tables.add(action.getValue().getOriginalTableName());
            }
        }
        return tables;
    }

    /** The message bus topic on which each data object's write is published (an OperationInfo). */
    public static final String PERSISTENCE_TOPIC = "topic/PersistenceTopic";

    static DataObject write(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        execute(conn -> {
            for (ActionInfo action : inWriteOrder(dobj.getOperations())) {
                Row row = action.getValue();
                switch (action.getOperation()) {
                    case ActionInfo.INSERT:
                        insert(conn, row);
                        break;
                    case ActionInfo.UPDATE:
                        update(conn, row);
                        break;
                    default:
                        delete(conn, row);
                        break;
                }
            }
            return null;
        });
        List<String> written = new ArrayList<>();
        for (ActionInfo action : dobj.getOperations()) {
            if (!written.contains(action.getValue().getOriginalTableName())) {
                written.add(action.getValue().getOriginalTableName());
            }
        }
        if (!dobj.getOperations().isEmpty()) {
            // the write told to the listeners of the persistence topic, with its rows and their operations
            com.adventnet.mfw.message.Messenger.publish(PERSISTENCE_TOPIC,
                    new OperationInfo(dobj.getOperations().get(0).getOperation(), written, dobj));
        }
        dobj.operationsDone();
        CacheManager.tablesChanged(written);
        return dobj;
    }

    /**
     * The operations in the order they were made, but a new row after the new row whose generated value it holds (as the
     * framework writes a referred table's rows first), so a row added before the row it refers to is written after it.
     */
    private static List<ActionInfo> inWriteOrder(List<ActionInfo> operations) {
        Map<UniqueValueHolder, ActionInfo> owners = new IdentityHashMap<>();
        for (ActionInfo action : operations) {
            Row row = action.getValue();
            for (String c : action.getOperation() == ActionInfo.INSERT ? row.getColumns() : new ArrayList<String>()) {
                Object v = row.get(c);
                if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getTableName().equalsIgnoreCase(row.getOriginalTableName())
                        && ((UniqueValueHolder) v).getColumnName().equalsIgnoreCase(c)) {
                    owners.putIfAbsent((UniqueValueHolder) v, action);
                }
            }
        }
        List<ActionInfo> ordered = new ArrayList<>();
        Set<ActionInfo> placed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ActionInfo action : operations) {
            place(action, owners, ordered, placed);
        }
        return ordered;
    }

    private static void place(ActionInfo action, Map<UniqueValueHolder, ActionInfo> owners, List<ActionInfo> ordered, Set<ActionInfo> placed) {
        if (!placed.add(action)) {
            return;
        }
        if (action.getOperation() == ActionInfo.INSERT) {
            for (String c : action.getValue().getColumns()) {
                ActionInfo owner = owners.get(action.getValue().get(c));
                if (owner != null && owner != action) {
                    place(owner, owners, ordered, placed);
                }
            }
        }
        ordered.add(action);
    }

    /** Draws the generated values of the data object's new rows, without writing them. */
    public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        try {
            for (String table : dobj.getTableNames()) {
                for (Row r : dobj.rowsOf(table)) {
                    r.resolvePlaceholders();
                }
            }
        } catch (IllegalStateException e) {
            throw new DataAccessException(e.getMessage(), e.getCause());
        }
        return dobj;
    }

    private static void insert(Connection conn, Row row) throws SQLException, DataAccessException {
        try {
            row.resolvePlaceholders();
        } catch (IllegalStateException e) {
            throw new DataAccessException(e.getMessage(), e.getCause());
        }
        TableDefinition td = row.getTableDefinition();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String c : row.getColumns()) {
            Object v = row.get(c);
            if (v != null) {
                columns.add(c);
                values.add(convert(td, c, v));
            }
        }
        String table = row.getOriginalTableName();
        if (columns.isEmpty()) {
            executeUpdate(conn, "INSERT INTO " + SQLGenerator.ident(table) + " DEFAULT VALUES", values);
            return;
        }
        SQLGenerator gen = SQLGenerator.withParameters();
        executeUpdate(conn, gen.insert(table, columns, values), gen.getParameters());
    }

    private static Object convert(TableDefinition td, String column, Object value) {
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
        return MetaDataUtil.convert(value, cd == null ? null : cd.getDataType());
    }

    /** "WHERE ..." naming the row by its primary key as read (by all its read values when it has none). */
    private static String whereRow(Row row, List<Object> values) {
        TableDefinition td = row.getTableDefinition();
        List<String> keys = row.getPKColumns().isEmpty() ? row.getColumns() : row.getPKColumns();
        StringBuilder sql = new StringBuilder(" WHERE ");
        for (int i = 0; i < keys.size(); i++) {
            Object v = row.getStoredValue(keys.get(i));
            sql.append(i > 0 ? " AND " : "").append(SQLGenerator.ident(keys.get(i)));
            if (v == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = ?");
                values.add(convert(td, keys.get(i), v));
            }
        }
        return sql.toString();
    }

    private static void update(Connection conn, Row row) throws SQLException, DataAccessException {
        try {
            row.resolvePlaceholders();
        } catch (IllegalStateException e) {
            throw new DataAccessException(e.getMessage(), e.getCause());
        }
        List<String> changed = row.getChangedColumns();
        if (changed.isEmpty()) {
            return;
        }
        TableDefinition td = row.getTableDefinition();
        StringBuilder sql = new StringBuilder("UPDATE ").append(SQLGenerator.ident(row.getOriginalTableName())).append(" SET ");
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < changed.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(SQLGenerator.ident(changed.get(i))).append(" = ?");
            values.add(convert(td, changed.get(i), row.get(changed.get(i))));
        }
        sql.append(whereRow(row, values));
        executeUpdate(conn, sql.toString(), values);
    }

    private static int delete(Connection conn, Row row) throws SQLException {
        List<Object> values = new ArrayList<>();
        String sql = "DELETE FROM " + SQLGenerator.ident(row.getOriginalTableName()) + whereRow(row, values);
        return executeUpdate(conn, sql, values);
    }

    // ---- update and delete queries

    public static int update(UpdateQuery query) throws DataAccessException {
        return (Integer) PersistenceInterceptors.run(new ModifyPersistenceRequest(null, query, Collections.singletonList(query.getTableName())));
    }

    static int write(UpdateQuery query) throws DataAccessException {
        SQLGenerator gen = SQLGenerator.withParameters();
        String sql;
        try {
            sql = gen.update(query);
        } catch (QueryConstructionException | IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        int count = execute(conn -> executeUpdate(conn, sql, gen.getParameters()));
        CacheManager.tablesChanged(Collections.singletonList(query.getTableName()));
        return count;
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return (Integer) PersistenceInterceptors.run(new DeletePersistenceRequest(query.getCriteria(), query, Collections.singletonList(query.getTableName())));
    }

    static int write(DeleteQuery query) throws DataAccessException {
        SQLGenerator gen = SQLGenerator.withParameters();
        String sql;
        try {
            sql = gen.delete(query);
        } catch (QueryConstructionException | IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        int count = execute(conn -> executeUpdate(conn, sql, gen.getParameters()));
        CacheManager.tablesChanged(Collections.singletonList(query.getTableName()));
        return count;
    }

    /** Deletes the rows of the table that the criteria's columns name. */
    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria leaf = criteria;
        while (leaf.getLeftCriteria() != null) {
            leaf = leaf.getLeftCriteria();
        }
        return delete(leaf.getColumn().getTableAlias(), criteria);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        DeleteQuery query = new DeleteQueryImpl(tableName);
        query.setCriteria(criteria);
        return delete(query);
    }

    /** Deletes the row by its primary key. */
    public static int delete(Row row) throws DataAccessException {
        int count = execute(conn -> delete(conn, row));
        CacheManager.tablesChanged(Collections.singletonList(row.getOriginalTableName()));
        return count;
    }

    // ---- schema

    public static void createTable(String moduleName, TableDefinition td) throws DataAccessException {
        try {
            RelationalAPI.getInstance().createTable(td, null);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public static void addDataDictionary(DataDictionary dataDictionary) throws DataAccessException {
        for (TableDefinition td : dataDictionary.getTableDefinitions()) {
            if (MetaDataUtil.findTableDefinition(td.getTableName()) == null) {
                createTable(dataDictionary.getName(), td);
            }
        }
    }
}
