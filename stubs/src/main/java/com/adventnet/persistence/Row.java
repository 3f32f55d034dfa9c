// Stand-in for the framework's row (com.adventnet.persistence.Row): the values of one row of a table, by
// column name (as the code names them, upper case) or by 1-based position (the table classes' *_IDX). A
// new row of a table with a generated key holds a placeholder there until it is written. A row read from
// the database keeps its original values, so that an update writes the changed columns of that row only.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class Row implements Serializable, Cloneable {
    private String tableName;
    private String originalTableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** The values as read from the database; null for a row that is not written yet. */
    private LinkedHashMap<String, Object> originalValues;
    private LinkedHashSet<String> changedColumns = new LinkedHashSet<>();
    /** The pending operation (ActionInfo.INSERT, UPDATE, DELETE) in the DataObject that holds the row; 0 for none. */
    int operation;

    public Row(String tableName) {
        this(tableName, tableName, true);
    }

    /** A new row of the table under the alias that a query gave it. */
    public Row(String tableName, String tableAlias) {
        this(tableAlias, tableName, true);
    }

    Row(String tableName, String originalTableName, boolean fresh) {
        this.tableName = tableName;
        this.originalTableName = originalTableName;
        TableDefinition td = getTableDefinition();
        if (td != null) {
            for (ColumnDefinition cd : td.getColumnList()) {
                Object value = null;
                if (fresh && cd.getUniqueValueGeneration() != null) {
                    value = new UniqueValueHolder(td.getTableName(), cd.getColumnName(),
                            cd.getUniqueValueGeneration().getGeneratorName());
                } else if (fresh) {
                    value = cd.getDefaultValue();
                }
                values.put(cd.getColumnName(), value);
            }
        }
    }

    /** A row read from the database under the given table alias. */
    static Row fromDatabase(String tableAlias, String tableName, Map<String, Object> read) {
        Row row = new Row(tableAlias, tableName, false);
        for (Map.Entry<String, Object> e : read.entrySet()) {
            row.values.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
        }
        row.markWritten();
        return row;
    }

    public String getTableName() {
        return tableName;
    }

    /** The table of the row when it was read under an alias. */
    public String getOriginalTableName() {
        return originalTableName;
    }

    public TableDefinition getTableDefinition() {
        return MetaDataUtil.findTableDefinition(originalTableName);
    }

    private String key(String columnName) {
        return columnName.toUpperCase(Locale.ROOT);
    }

    private String nameAt(int index) {
        List<String> columns = getColumns();
        if (index < 1 || index > columns.size()) {
            throw new IllegalArgumentException("No column " + index + " in " + tableName);
        }
        return columns.get(index - 1);
    }

    public Object get(String columnName) {
        return values.get(key(columnName));
    }

    public Object get(int columnIndex) {
        return get(nameAt(columnIndex));
    }

    public void set(String columnName, Object value) {
        String key = key(columnName);
        TableDefinition td = getTableDefinition();
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(key);
        Object converted = value instanceof UniqueValueHolder || cd == null ? value : MetaDataUtil.convert(value, cd.getDataType());
        Object old = values.put(key, converted);
        if (!Objects.equals(old, converted) || originalValues == null) {
            changedColumns.add(key);
        }
    }

    public void set(int columnIndex, Object value) {
        set(nameAt(columnIndex), value);
    }

    public void setAll(Map<String, Object> columnValues) {
        for (Map.Entry<String, Object> e : columnValues.entrySet()) {
            set(e.getKey(), e.getValue());
        }
    }

    /** Sets the values by position, the first to the row's first column. */
    public void setAll(List<?> columnValues) {
        for (int i = 0; i < columnValues.size(); i++) {
            set(i + 1, columnValues.get(i));
        }
    }

    public Long getLong(String columnName) {
        Object v = get(columnName);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof UniqueValueHolder) {
            return (Long) ((UniqueValueHolder) v).getValue();
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInt(String columnName) {
        Object v = get(columnName);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public Double getDouble(String columnName) {
        Object v = get(columnName);
        if (v == null || v instanceof Double) {
            return (Double) v;
        }
        return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
    }

    public Boolean getBoolean(String columnName) {
        Object v = get(columnName);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf(v.toString().trim());
    }

    public String getString(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v.toString();
    }

    @SuppressWarnings("unchecked")
    public <T> T getAs(String columnName, Class<T> type) {
        Object v = get(columnName);
        if (v == null || type.isInstance(v)) {
            return (T) v;
        }
        if (type == String.class) {
            return (T) v.toString();
        }
        if (type == Long.class) {
            return (T) getLong(columnName);
        }
        if (type == Integer.class) {
            return (T) getInt(columnName);
        }
        if (type == Boolean.class) {
            return (T) getBoolean(columnName);
        }
        if (type == Double.class) {
            return (T) getDouble(columnName);
        }
        if (type == BigDecimal.class) {
            return (T) new BigDecimal(v.toString());
        }
        return type.cast(v);
    }

    /** The value the column had when the row was read; none for a row not yet written. */
    public Object getOriginalValue(String columnName) {
        return originalValues == null ? null : originalValues.get(key(columnName));
    }

    /** The value that names the row in the database: as read, else the current value. */
    Object getStoredValue(String columnName) {
        return originalValues == null ? get(columnName) : originalValues.get(key(columnName));
    }

    public Object getOriginalValue(int columnIndex) {
        return getOriginalValue(nameAt(columnIndex));
    }

    /** The column names in their order in the table. */
    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public List<String> getPKColumns() {
        TableDefinition td = getTableDefinition();
        if (td == null || td.getPrimaryKey() == null) {
            return Collections.emptyList();
        }
        return new ArrayList<>(td.getPrimaryKey().getColumnList());
    }

    public boolean isPKColumn(int columnIndex) {
        return getPKColumns().contains(nameAt(columnIndex));
    }

    public List<Object> getPKValues() {
        List<Object> pk = new ArrayList<>();
        for (String c : getPKColumns()) {
            pk.add(get(c));
        }
        return pk;
    }

    /** The 1-based positions of the columns set since the row was read or created; null when none is. */
    public List<Integer> getChangedColumnIndices() {
        if (changedColumns.isEmpty()) {
            return null;
        }
        List<String> columns = getColumns();
        List<Integer> indices = new ArrayList<>();
        for (String c : changedColumns) {
            indices.add(columns.indexOf(c) + 1);
        }
        return indices;
    }

    List<String> getChangedColumns() {
        return new ArrayList<>(changedColumns);
    }

    public int getOperationIndex() {
        return operation;
    }

    boolean isWritten() {
        return originalValues != null;
    }

    /** Whether a primary key column holds another value than the one read: the row is then another, new row. */
    boolean isPKChanged() {
        for (String c : getPKColumns()) {
            if (!sameValue(values.get(key(c)), originalValues.get(key(c)))) {
                return true;
            }
        }
        return false;
    }

    /** After the row is written: its values become its original values. */
    void markWritten() {
        originalValues = new LinkedHashMap<>(values);
        changedColumns.clear();
        operation = 0;
    }

    /** Puts generated values in place of the placeholders the row holds. */
    void resolvePlaceholders() {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder) {
                e.setValue(((UniqueValueHolder) e.getValue()).getValue());
            }
        }
    }

    boolean hasPlaceholders() {
        for (Object v : values.values()) {
            if (v instanceof UniqueValueHolder && !((UniqueValueHolder) v).isGenerated()) {
                return true;
            }
        }
        return false;
    }

    /** Whether every column this row has a value in holds the same value in the other row. */
    boolean matches(Row condition) {
        for (Map.Entry<String, Object> e : condition.values.entrySet()) {
            if (e.getValue() != null && !sameValue(e.getValue(), values.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    static boolean sameValue(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof UniqueValueHolder && ((UniqueValueHolder) a).isGenerated()) {
            a = ((UniqueValueHolder) a).getValue();
        }
        if (b instanceof UniqueValueHolder && ((UniqueValueHolder) b).isGenerated()) {
            b = ((UniqueValueHolder) b).getValue();
        }
        if (a instanceof Number && b instanceof Number && !(a instanceof BigDecimal) && !(b instanceof BigDecimal)) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a.equals(b);
    }

    /** Whether both rows are of one table and have the same primary key (all columns when there is none). */
    boolean samePK(Row other) {
        if (!tableName.equals(other.tableName)) {
            return false;
        }
        List<String> pk = getPKColumns();
        if (pk.isEmpty()) {
            return this == other;
        }
        for (String c : pk) {
            if (get(c) == null || !sameValue(get(c), other.get(c))) {
                return false;
            }
        }
        return true;
    }

    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            json.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
        }
        return json;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Row clone() {
        try {
            Row r = (Row) super.clone();
            r.values = (LinkedHashMap<String, Object>) values.clone();
            r.originalValues = originalValues == null ? null : (LinkedHashMap<String, Object>) originalValues.clone();
            r.changedColumns = (LinkedHashSet<String>) changedColumns.clone();
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows are equal when they are of one table and hold the same values. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Row)) {
            return false;
        }
        Row r = (Row) o;
        return tableName.equals(r.tableName) && values.equals(r.values);
    }

    @Override
    public int hashCode() {
        return tableName.hashCode();
    }

    @Override
    public String toString() {
        return "<" + tableName + " " + values + ">";
    }
}
