// Stand-in for the framework's record (com.zoho.mickey.ds.Record): one result row's values by column name,
// in any case.
package com.zoho.mickey.ds;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class Record implements Serializable {
    /** Whether a query's records are read at once or as they come; the stand-in reads them at once. */
    public enum Type { IN_MEMORY, STREAM }

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    Record(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        return (Long) values.get(column);
    }

    public Long getAsLong(String column) {
        Object value = values.get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Integer getAsInt(String column) {
        Object value = values.get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    public Boolean getAsBoolean(String column) {
        Object value = values.get(column);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }
}
