// Stand-in for the framework's relational API (com.adventnet.db.api.RelationalAPI): hands out JDBC
// connections to the database that the framework start opened from database_params.conf, gives the SQL
// of a query, runs queries into DataSets (values as parameters) and creates, drops and alters tables.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI {
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private String url;
    private String username;
    private String password;
    private DBAdapter dbAdapter;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** Called by the framework start once database_params.conf is read. */
    public void initialize(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
        MetaDataUtil.schemaChanged();
    }

    public Connection getConnection() throws SQLException {
        if (url == null) {
            throw new SQLException("the database is not opened: the framework start has not run");
        }
        return DriverManager.getConnection(url, username, password);
    }

    public synchronized DBAdapter getDBAdapter() {
        if (dbAdapter == null) {
            Properties config = com.adventnet.persistence.PersistenceInitializer.getConfigurationProps("postgres");
            try {
                dbAdapter = com.adventnet.persistence.PersistenceInitializer.createDBAdapter(config);
            } catch (Exception e) {
                throw new IllegalStateException("The database adapter of the settings cannot be made", e);
            }
            Properties props = new Properties();
            props.setProperty("url", url == null ? "" : url);
            props.setProperty("username", username == null ? "" : username);
            dbAdapter.initialize(props);
        }
        return dbAdapter;
    }

    // ---- queries

    /** The SQL of a select or union query, with its values written in as literals. */
    public String getSelectSQL(Query query) throws QueryConstructionException {
        try {
            return SQLGenerator.literal().query(query);
        } catch (IllegalArgumentException e) {
            throw new QueryConstructionException(e.getMessage(), e);
        }
    }

    /** The query as it runs: a copy with each "table.*" written out as the table's columns. */
    public Query getModifiedQuery(Query query) throws QueryConstructionException {
        if (!(query instanceof SelectQuery)) {
            return query;
        }
        SelectQuery copy = (SelectQuery) ((SelectQuery) query).clone();
        List<com.adventnet.ds.query.Column> columns = SQLGenerator.expandSelectColumns(copy);
        while (!copy.getSelectColumns().isEmpty()) {
            copy.removeSelectColumn(0);
        }
        copy.addSelectColumns(columns);
        return copy;
    }

    public DataSet executeQuery(Query query, Connection conn) throws QueryConstructionException, SQLException {
        SQLGenerator gen = SQLGenerator.withParameters();
        String sql;
        try {
            sql = gen.query(query);
        } catch (IllegalArgumentException e) {
            throw new QueryConstructionException(e.getMessage(), e);
        }
        LOGGER.log(Level.FINE, "{0} {1}", new Object[] {sql, gen.getParameters()});
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            DataAccess.bind(ps, gen.getParameters());
            return new DataSet(ps.executeQuery(), ps);
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
    }

    /** Runs a statement that the caller prepared from getSelectSQL and bound. */
    public DataSet executeQuery(PreparedStatement ps, Query query) throws SQLException {
        return new DataSet(ps.executeQuery(), null);
    }

    public DataSet executeQuery(String sql, Connection conn) throws SQLException {
        Statement st = conn.createStatement();
        try {
            return new DataSet(st.executeQuery(sql), st);
        } catch (SQLException | RuntimeException e) {
            st.close();
            throw e;
        }
    }

    public DataSet executeReadOnlyQuery(Query query, Connection conn) throws QueryConstructionException, SQLException {
        return executeQuery(query, conn);
    }

    public DataSet executeReadOnlyQuery(String sql, Connection conn) throws SQLException {
        return executeQuery(sql, conn);
    }

    // ---- tables

    private void executeDDL(List<String> statements) throws SQLException {
        try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
            for (String sql : statements) {
                LOGGER.log(Level.INFO, sql);
                st.execute(sql);
            }
        } finally {
            MetaDataUtil.schemaChanged();
        }
    }

    private static String columnSQL(ColumnDefinition cd) {
        String type;
        if (cd.getUniqueValueGeneration() != null) {
            type = "INTEGER".equalsIgnoreCase(cd.getDataType()) ? "SERIAL" : "BIGSERIAL";
        } else {
            type = MetaDataUtil.getDBType(cd.getDataType(), cd.getMaxLength());
        }
        StringBuilder sql = new StringBuilder(SQLGenerator.ident(cd.getColumnName())).append(' ').append(type);
        if (cd.getDefaultValue() != null && cd.getUniqueValueGeneration() == null) {
            Object v = MetaDataUtil.convert(cd.getDefaultValue(), cd.getDataType());
            sql.append(" DEFAULT ").append(v instanceof Number || v instanceof Boolean ? v.toString()
                    : "'" + v.toString().replace("'", "''") + "'");
        }
        if (!cd.isNullable()) {
            sql.append(" NOT NULL");
        }
        return sql.toString();
    }

    private static String names(List<String> columns) {
        StringBuilder sql = new StringBuilder("(");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(SQLGenerator.ident(columns.get(i)));
        }
        return sql.append(')').toString();
    }

    private static String foreignKeySQL(ForeignKeyDefinition fk) {
        String action;
        switch (fk.getConstraints()) {
            case ForeignKeyDefinition.ON_DELETE_CASCADE:
                action = " ON DELETE CASCADE";
                break;
            case ForeignKeyDefinition.ON_DELETE_SET_NULL:
                action = " ON DELETE SET NULL";
                break;
            case ForeignKeyDefinition.ON_DELETE_SET_DEFAULT:
                action = " ON DELETE SET DEFAULT";
                break;
            default:
                action = "";
                break;
        }
        return (fk.getName() == null ? "" : "CONSTRAINT " + SQLGenerator.ident(fk.getName()) + " ") + "FOREIGN KEY "
                + names(fk.getFkColumns()) + " REFERENCES " + SQLGenerator.ident(fk.getMasterTableName()) + " "
                + names(fk.getFkRefColumns()) + action;
    }

    private static String indexSQL(String tableName, IndexDefinition index) {
        List<String> columns = new ArrayList<>();
        for (IndexColumnDefinition c : index.getColumns()) {
            columns.add(c.getColumnDefinition().getColumnName());
        }
        return "CREATE INDEX " + SQLGenerator.ident(index.getName()) + " ON " + SQLGenerator.ident(tableName) + " "
                + names(columns);
    }

    /** Creates the table with its columns, keys and indexes; the table comment keeps the name as it is spelt. */
    public void createTable(TableDefinition td, Properties options) throws SQLException {
        String table = SQLGenerator.ident(td.getTableName());
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        List<String> parts = new ArrayList<>();
        for (ColumnDefinition cd : td.getColumnList()) {
            parts.add(columnSQL(cd));
        }
        if (td.getPrimaryKey() != null && !td.getPrimaryKey().getColumnList().isEmpty()) {
            parts.add("PRIMARY KEY " + names(td.getPrimaryKey().getColumnList()));
        }
        for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
            parts.add("UNIQUE " + names(uk.getColumns()));
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            parts.add(foreignKeySQL(fk));
        }
        sql.append(String.join(", ", parts)).append(')');
        List<String> statements = new ArrayList<>();
        statements.add(sql.toString());
        statements.add("COMMENT ON TABLE " + table + " IS '" + td.getTableName().replace("'", "''") + "'");
        for (IndexDefinition index : td.getIndexes()) {
            statements.add(indexSQL(td.getTableName(), index));
        }
        executeDDL(statements);
    }

    public void dropTable(String tableName, boolean cascade, Properties options) throws SQLException {
        List<String> statements = new ArrayList<>();
        statements.add("DROP TABLE IF EXISTS " + SQLGenerator.ident(tableName) + (cascade ? " CASCADE" : ""));
        executeDDL(statements);
    }

    public void alterTable(AlterTableQuery query) throws SQLException {
        String table = SQLGenerator.ident(query.getTableName());
        List<String> statements = new ArrayList<>();
        for (AlterOperation op : query.getAlterOperations()) {
            Object o = op.getAlterObject();
            switch (op.getOperationType()) {
                case AlterOperation.ADD_COLUMN:
                    statements.add("ALTER TABLE " + table + " ADD COLUMN " + columnSQL((ColumnDefinition) o));
                    break;
                case AlterOperation.DELETE_COLUMN:
                    statements.add("ALTER TABLE " + table + " DROP COLUMN " + SQLGenerator.ident((String) o));
                    break;
                case AlterOperation.MODIFY_COLUMN: {
                    ColumnDefinition cd = (ColumnDefinition) o;
                    String column = SQLGenerator.ident(cd.getColumnName());
                    statements.add("ALTER TABLE " + table + " ALTER COLUMN " + column + " TYPE "
                            + MetaDataUtil.getDBType(cd.getDataType(), cd.getMaxLength()));
                    statements.add("ALTER TABLE " + table + " ALTER COLUMN " + column + (cd.isNullable() ? " DROP NOT NULL"
                            : " SET NOT NULL"));
                    break;
                }
                case AlterOperation.RENAME_COLUMN: {
                    String[] names = (String[]) o;
                    statements.add("ALTER TABLE " + table + " RENAME COLUMN " + SQLGenerator.ident(names[0]) + " TO "
                            + SQLGenerator.ident(names[1]));
                    break;
                }
                case AlterOperation.ADD_FOREIGN_KEY:
                    statements.add("ALTER TABLE " + table + " ADD " + foreignKeySQL((ForeignKeyDefinition) o));
                    break;
                case AlterOperation.DELETE_FOREIGN_KEY:
                    statements.add("ALTER TABLE " + table + " DROP CONSTRAINT " + SQLGenerator.ident((String) o));
                    break;
                case AlterOperation.ADD_INDEX:
                    statements.add(indexSQL(query.getTableName(), (IndexDefinition) o));
                    break;
                default:
                    throw new SQLException("Unknown alteration " + op.getOperationType() + " of " + query.getTableName());
            }
        }
        executeDDL(statements);
    }
}
