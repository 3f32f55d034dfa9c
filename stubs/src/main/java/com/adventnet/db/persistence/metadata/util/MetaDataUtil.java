// Stand-in for the framework's metadata access (com.adventnet.db.persistence.metadata.util.MetaDataUtil):
// answers from the live schema of the opened database (information_schema and pg_catalog), read once
// and again after each change of the schema through the persistence layer. A table's name comes as the
// schema file spells it (its table comment); columns are named in upper case, as the code names them.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetaDataUtil {
    private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());
    private static volatile Map<String, TableDefinition> tables;

    private MetaDataUtil() {
    }

    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        if (tableName == null) {
            return null;
        }
        return load().get(tableName.toLowerCase(Locale.ROOT));
    }

    /** As getTableDefinitionByName, but null (logged) when the schema cannot be read. */
    public static TableDefinition findTableDefinition(String tableName) {
        try {
            return getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            LOGGER.log(Level.FINE, "No table definition for " + tableName, e);
            return null;
        }
    }

    public static List<TableDefinition> getTableDefinitions() throws MetaDataException {
        return new ArrayList<>(load().values());
    }

    /** The table's name as the schema defines it, or "" when there is no such table. */
    public static String getDefinedTableName(String tableName) throws MetaDataException {
        TableDefinition td = getTableDefinitionByName(tableName);
        return td == null ? "" : td.getTableName();
    }

    public static String getDefinedColumnName(String tableName, String columnName) throws MetaDataException {
        TableDefinition td = getTableDefinitionByName(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        return cd == null ? null : cd.getColumnName();
    }

    /**
     * The foreign keys of the slave table that refer to the master table; where it has none, those of the master table
     * that refer to the slave (the query builder asks from a module's parent table to its child, whichever holds the key).
     */
    public static List<ForeignKeyDefinition> getForeignKeys(String slaveTableName, String masterTableName)
            throws MetaDataException {
        List<ForeignKeyDefinition> fks = getForeignKeysOf(slaveTableName, masterTableName);
        return fks.isEmpty() ? getForeignKeysOf(masterTableName, slaveTableName) : fks;
    }

    /** The foreign keys of the slave table that refer to the master table. */
    public static List<ForeignKeyDefinition> getForeignKeysOf(String slaveTableName, String masterTableName)
            throws MetaDataException {
        List<ForeignKeyDefinition> fks = new ArrayList<>();
        TableDefinition td = getTableDefinitionByName(slaveTableName);
        if (td != null) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(masterTableName)) {
                    fks.add(fk);
                }
            }
        }
        return fks;
    }

    /** The foreign keys of other tables that refer to this one. */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String masterTableName)
            throws MetaDataException {
        List<ForeignKeyDefinition> fks = new ArrayList<>();
        for (TableDefinition td : load().values()) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(masterTableName)) {
                    fks.add(fk);
                }
            }
        }
        return fks;
    }

    /** The tables that this table's foreign keys refer to. */
    public static List<String> getMasterTableNames(String slaveTableName) throws MetaDataException {
        List<String> names = new ArrayList<>();
        TableDefinition td = getTableDefinitionByName(slaveTableName);
        if (td != null) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (!names.contains(fk.getMasterTableName())) {
                    names.add(fk.getMasterTableName());
                }
            }
        }
        return names;
    }

    /** The schema is one module, the product's, as the code names it (QueryInterceptor, DynamicMetaDataUtil). */
    public static final String MODULE = "ServiceDeskPlus";

    public static String getModuleNameOfTable(String tableName) throws MetaDataException {
        return getTableDefinitionByName(tableName) == null ? null : MODULE;
    }

    public static DataDictionary getDataDictionary(String moduleName) throws MetaDataException {
        if (!MODULE.equals(moduleName)) {
            return null;
        }
        DataDictionary dd = new DataDictionary(moduleName);
        for (TableDefinition td : load().values()) {
            dd.addTableDefinition(td);
        }
        return dd;
    }

    /** Forgets a table, so that it is read again from the schema. */
    public static void removeTableDefinition(String tableName) {
        schemaChanged();
    }

    /** Called after every change of the schema through the persistence layer. */
    public static void schemaChanged() {
        tables = null;
    }

    // ---- types

    /** The java.sql.Types of a data dictionary type. */
    public static int getSQLType(String dataType) {
        switch (dataType.toUpperCase(Locale.ROOT)) {
            case "BIGINT":
                return Types.BIGINT;
            case "INTEGER":
            case "TINYINT":
                return Types.INTEGER;
            case "BOOLEAN":
                return Types.BOOLEAN;
            case "DOUBLE":
                return Types.DOUBLE;
            case "FLOAT":
                return Types.REAL;
            case "DECIMAL":
                return Types.DECIMAL;
            case "TIMESTAMP":
            case "DATETIME":
                return Types.TIMESTAMP;
            case "DATE":
                return Types.DATE;
            case "TIME":
                return Types.TIME;
            case "BLOB":
            case "SBLOB":
                return Types.BINARY;
            default:
                return Types.VARCHAR;
        }
    }

    public static boolean isCharType(String dataType) {
        return getSQLType(dataType) == Types.VARCHAR;
    }

    /** The PostgreSQL type of a data dictionary type. */
    public static String getDBType(String dataType, int maxLength) {
        switch (getSQLType(dataType)) {
            case Types.BIGINT:
                return "BIGINT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.DOUBLE:
                return "DOUBLE PRECISION";
            case Types.REAL:
                return "REAL";
            case Types.DECIMAL:
                return "NUMERIC";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.BINARY:
                return "BYTEA";
            default:
                return maxLength > 0 ? "VARCHAR(" + maxLength + ")" : "TEXT";
        }
    }

    private static String dataTypeOf(String pgType) {
        switch (pgType) {
            case "bigint":
                return "BIGINT";
            case "integer":
            case "smallint":
                return "INTEGER";
            case "boolean":
                return "BOOLEAN";
            case "double precision":
                return "DOUBLE";
            case "real":
                return "FLOAT";
            case "numeric":
                return "DECIMAL";
            case "date":
                return "DATE";
            case "bytea":
                return "BLOB";
            default:
                if (pgType.startsWith("timestamp")) {
                    return "TIMESTAMP";
                }
                if (pgType.startsWith("time")) {
                    return "TIME";
                }
                return "CHAR";
        }
    }

    /** A value as JDBC takes it: dates as timestamps, other objects as their text. */
    public static Object toSQLValue(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof byte[]
                || v instanceof java.sql.Date || v instanceof Timestamp || v instanceof java.sql.Time) {
            return v;
        }
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v.toString();
    }

    /** A value converted to the Java type of a data dictionary type, where it converts cleanly; else as it is. */
    public static Object convert(Object v, String dataType) {
        if (v == null || dataType == null) {
            return toSQLValue(v);
        }
        try {
            switch (getSQLType(dataType)) {
                case Types.BIGINT:
                    if (v instanceof Number) {
                        return ((Number) v).longValue();
                    }
                    if (v instanceof String && !((String) v).trim().isEmpty()) {
                        return Long.valueOf(((String) v).trim());
                    }
                    if (v instanceof java.util.Date) {
                        return ((java.util.Date) v).getTime();
                    }
                    break;
                case Types.INTEGER:
                    if (v instanceof Number) {
                        return ((Number) v).intValue();
                    }
                    if (v instanceof String && !((String) v).trim().isEmpty()) {
                        return Integer.valueOf(((String) v).trim());
                    }
                    break;
                case Types.BOOLEAN:
                    if (v instanceof Boolean) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return ((Number) v).intValue() != 0;
                    }
                    if (v instanceof String) {
                        String s = ((String) v).trim();
                        if (s.equalsIgnoreCase("true") || s.equals("1")) {
                            return Boolean.TRUE;
                        }
                        if (s.equalsIgnoreCase("false") || s.equals("0")) {
                            return Boolean.FALSE;
                        }
                        return s.isEmpty() ? null : Boolean.FALSE;
                    }
                    break;
                case Types.DOUBLE:
                    if (v instanceof Number) {
                        return ((Number) v).doubleValue();
                    }
                    if (v instanceof String && !((String) v).trim().isEmpty()) {
                        return Double.valueOf(((String) v).trim());
                    }
                    break;
                case Types.REAL:
                    if (v instanceof Number) {
                        return ((Number) v).floatValue();
                    }
                    if (v instanceof String && !((String) v).trim().isEmpty()) {
                        return Float.valueOf(((String) v).trim());
                    }
                    break;
                case Types.DECIMAL:
                    if (v instanceof Number || (v instanceof String && !((String) v).trim().isEmpty())) {
                        return new BigDecimal(v.toString().trim());
                    }
                    break;
                case Types.TIMESTAMP:
                    if (v instanceof Number) {
                        return new Timestamp(((Number) v).longValue());
                    }
                    break;
                case Types.DATE:
                    if (v instanceof Number) {
                        return new java.sql.Date(((Number) v).longValue());
                    }
                    if (v instanceof java.util.Date && !(v instanceof java.sql.Date)) {
                        return new java.sql.Date(((java.util.Date) v).getTime());
                    }
                    break;
                case Types.BINARY:
                    if (v instanceof String) {
                        return ((String) v).getBytes(StandardCharsets.UTF_8);
                    }
                    break;
                case Types.VARCHAR:
                    if (!(v instanceof String) && !(v instanceof byte[])) {
                        return v instanceof Enum ? ((Enum<?>) v).name() : v.toString();
                    }
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException e) {
            // left as it is: the database reports the mismatch
        }
        return toSQLValue(v);
    }

    // ---- reading the schema

    private static Map<String, TableDefinition> load() throws MetaDataException {
        Map<String, TableDefinition> current = tables;
        if (current != null) {
            return current;
        }
        synchronized (MetaDataUtil.class) {
            if (tables == null) {
                try (Connection conn = RelationalAPI.getInstance().getConnection()) {
                    tables = read(conn);
                } catch (SQLException e) {
                    throw new MetaDataException("Cannot read the schema: " + e.getMessage(), e);
                }
            }
            return tables;
        }
    }

    private static Map<String, TableDefinition> read(Connection conn) throws SQLException {
        Map<String, TableDefinition> result = new LinkedHashMap<>();
        try (Statement st = conn.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT c.relname, obj_description(c.oid, 'pg_class') FROM pg_class c "
                    + "WHERE c.relkind IN ('r', 'p') AND c.relnamespace = current_schema()::regnamespace ORDER BY c.relname")) {
                while (rs.next()) {
                    String comment = rs.getString(2);
                    String name = comment != null && comment.equalsIgnoreCase(rs.getString(1)) ? comment : rs.getString(1);
                    TableDefinition td = new TableDefinition();
                    td.setTableName(name);
                    result.put(rs.getString(1), td);
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT table_name, column_name, data_type, character_maximum_length, "
                    + "is_nullable, column_default, is_identity FROM information_schema.columns "
                    + "WHERE table_schema = current_schema() ORDER BY table_name, ordinal_position")) {
                while (rs.next()) {
                    TableDefinition td = result.get(rs.getString(1));
                    if (td == null) {
                        continue;
                    }
                    ColumnDefinition cd = new ColumnDefinition();
                    cd.setTableName(td.getTableName());
                    cd.setColumnName(rs.getString(2).toUpperCase(Locale.ROOT));
                    cd.setDataType(dataTypeOf(rs.getString(3)));
                    int length = rs.getInt(4);
                    cd.setMaxLength(rs.wasNull() ? -1 : length);
                    cd.setNullable("YES".equals(rs.getString(5)));
                    String def = rs.getString(6);
                    if ((def != null && def.startsWith("nextval(")) || "YES".equals(rs.getString(7))) {
                        UniqueValueGeneration uvg = new UniqueValueGeneration();
                        uvg.setGeneratorName(def != null && def.startsWith("nextval(")
                                ? def.substring(def.indexOf('\'') + 1, def.lastIndexOf('\''))
                                : null);
                        cd.setUniqueValueGeneration(uvg);
                    } else if (def != null) {
                        cd.setDefaultValue(defaultValue(def, cd.getDataType()));
                    }
                    td.addColumnDefinition(cd);
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT cl.relname, con.conname, con.contype, a.attname, "
                    + "pcl.relname, pa.attname, con.confdeltype FROM pg_constraint con "
                    + "JOIN pg_class cl ON cl.oid = con.conrelid "
                    + "JOIN LATERAL unnest(con.conkey) WITH ORDINALITY AS k(attnum, n) ON true "
                    + "JOIN pg_attribute a ON a.attrelid = con.conrelid AND a.attnum = k.attnum "
                    + "LEFT JOIN pg_class pcl ON pcl.oid = con.confrelid "
                    + "LEFT JOIN pg_attribute pa ON pa.attrelid = con.confrelid AND pa.attnum = con.confkey[k.n] "
                    + "WHERE con.contype IN ('p', 'u', 'f') AND cl.relnamespace = current_schema()::regnamespace "
                    + "ORDER BY cl.relname, con.conname, k.n")) {
                Map<String, Object> byName = new HashMap<>();
                while (rs.next()) {
                    TableDefinition td = result.get(rs.getString(1));
                    if (td == null) {
                        continue;
                    }
                    String name = rs.getString(2);
                    // A constraint named after its table (as "<Table>_FK1") keeps the table's spelling and an upper-case rest.
                    if (name.startsWith(td.getTableName().toLowerCase(Locale.ROOT) + "_")) {
                        name = td.getTableName() + name.substring(td.getTableName().length()).toUpperCase(Locale.ROOT);
                    }
                    String column = rs.getString(4).toUpperCase(Locale.ROOT);
                    switch (rs.getString(3)) {
                        case "p":
                            if (td.getPrimaryKey() == null) {
                                PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                                pk.setName(name);
                                pk.setTableName(td.getTableName());
                                td.setPrimaryKey(pk);
                            }
                            td.getPrimaryKey().addColumnName(column);
                            td.getColumnDefinitionByName(column).setKey(true);
                            break;
                        case "u":
                            UniqueKeyDefinition uk = (UniqueKeyDefinition) byName.get(td.getTableName() + "." + name);
                            if (uk == null) {
                                uk = new UniqueKeyDefinition();
                                uk.setName(name);
                                td.addUniqueKey(uk);
                                byName.put(td.getTableName() + "." + name, uk);
                            }
                            uk.addColumn(column);
                            break;
                        default:
                            TableDefinition master = result.get(rs.getString(5));
                            ForeignKeyDefinition fk = (ForeignKeyDefinition) byName.get(td.getTableName() + "." + name);
                            if (fk == null) {
                                fk = new ForeignKeyDefinition();
                                fk.setName(name);
                                fk.setSlaveTableName(td.getTableName());
                                fk.setMasterTableName(master.getTableName());
                                String action = rs.getString(7);
                                fk.setConstraints("c".equals(action) ? ForeignKeyDefinition.ON_DELETE_CASCADE
                                        : "n".equals(action) ? ForeignKeyDefinition.ON_DELETE_SET_NULL
                                        : "d".equals(action) ? ForeignKeyDefinition.ON_DELETE_SET_DEFAULT
                                        : ForeignKeyDefinition.ON_DELETE_RESTRICT);
                                td.addForeignKey(fk);
                                byName.put(td.getTableName() + "." + name, fk);
                            }
                            ForeignKeyColumnDefinition fkc = new ForeignKeyColumnDefinition();
                            fkc.setLocalColumnDefinition(td.getColumnDefinitionByName(column));
                            fkc.setReferencedColumnDefinition(
                                    master.getColumnDefinitionByName(rs.getString(6).toUpperCase(Locale.ROOT)));
                            fk.addForeignKeyColumns(fkc);
                            fkc.getLocalColumnDefinition().setParentColumn(fkc.getReferencedColumnDefinition());
                            break;
                    }
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT t.relname, i.relname, a.attname FROM pg_index x "
                    + "JOIN pg_class t ON t.oid = x.indrelid JOIN pg_class i ON i.oid = x.indexrelid "
                    + "JOIN LATERAL unnest(x.indkey) WITH ORDINALITY AS k(attnum, n) ON true "
                    + "JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = k.attnum "
                    + "WHERE NOT x.indisprimary AND NOT x.indisunique AND t.relnamespace = current_schema()::regnamespace "
                    + "ORDER BY t.relname, i.relname, k.n")) {
                while (rs.next()) {
                    TableDefinition td = result.get(rs.getString(1));
                    if (td == null) {
                        continue;
                    }
                    IndexDefinition index = td.getIndexDefinitionByName(rs.getString(2));
                    if (index == null) {
                        index = new IndexDefinition();
                        index.setName(rs.getString(2));
                        td.addIndex(index);
                    }
                    index.addIndexColumnDefinition(
                            new IndexColumnDefinition(td.getColumnDefinitionByName(rs.getString(3).toUpperCase(Locale.ROOT))));
                }
            }
        }
        // Every table has a primary key, as the framework's tables have; one that the schema gives none has an empty key.
        for (TableDefinition td : result.values()) {
            if (td.getPrimaryKey() == null) {
                PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                pk.setName(td.getTableName() + "_PK");
                pk.setTableName(td.getTableName());
                td.setPrimaryKey(pk);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /** A column default such as 'abc'::character varying, 0 or false, as a value of the column's type. */
    private static Object defaultValue(String def, String dataType) {
        String text = def;
        int cast = text.lastIndexOf("::");
        if (cast > 0 && text.startsWith("'")) {
            text = text.substring(0, cast);
        }
        if (text.startsWith("'") && text.endsWith("'")) {
            text = text.substring(1, text.length() - 1).replace("''", "'");
        } else if (text.startsWith("(") && text.endsWith(")")) {
            text = text.substring(1, text.length() - 1);
        }
        Object value = convert(text, dataType);
        return value instanceof String && !isCharType(dataType) ? null : value;
    }
}
