// Part of the persistence stand-in (com.adventnet.persistence): evaluates a Criteria on rows held in
// memory, as the database would, for DataObject's lookups.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class RowMatcher {
    private RowMatcher() {
    }

    /** Whether the criteria holds; rows are found by the table alias of each column. */
    static boolean matches(Criteria c, Map<String, Row> rows) throws DataAccessException {
        boolean result;
        if (c.getLeftCriteria() != null) {
            boolean left = matches(c.getLeftCriteria(), rows);
            result = c.getOperator().trim().equalsIgnoreCase("AND") ? left && matches(c.getRightCriteria(), rows)
                    : left || matches(c.getRightCriteria(), rows);
        } else {
            result = compare(c, rows);
        }
        return c.isNegated() != result;
    }

    private static Object valueOf(Column col, Map<String, Row> rows) throws DataAccessException {
        Row row = null;
        for (Map.Entry<String, Row> e : rows.entrySet()) {
            if (col.getTableAlias() == null || e.getKey().equalsIgnoreCase(col.getTableAlias())
                    || col.getTableAlias().equalsIgnoreCase(e.getValue().getOriginalTableName())) {
                row = e.getValue();
                break;
            }
        }
        if (row == null && rows.size() == 1) {
            row = rows.values().iterator().next();
        }
        if (row == null) {
            throw new DataAccessException("No row of " + col.getTableAlias() + " to compare " + col.getColumnName());
        }
        return row.get(col.getColumnName());
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else {
            values.add(value);
        }
        return values;
    }

    private static boolean equal(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return Row.sameValue(a, b);
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            return a.toString().equalsIgnoreCase(b.toString());
        }
        return caseSensitive ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
    }

    /** SQL LIKE as the code writes it: '*' is any run of characters. */
    private static boolean like(Object actual, String pattern, boolean caseSensitive) {
        if (actual == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        int flags = caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        return Pattern.compile(regex.toString(), flags).matcher(actual.toString()).matches();
    }

    private static boolean compare(Criteria c, Map<String, Row> rows) throws DataAccessException {
        Object actual = valueOf(c.getColumn(), rows);
        Object value = c.getValue();
        if (value instanceof DerivedColumn) {
            throw new DataAccessException("A subquery criteria cannot be evaluated on the rows of a data object");
        }
        if (value instanceof Column) {
            value = valueOf((Column) value, rows);
        }
        boolean cs = c.isCaseSensitive();
        List<Object> values = values(value);
        switch (c.getComparator()) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
                for (Object v : values) {
                    if (equal(actual, v, cs)) {
                        return true;
                    }
                }
                return false;
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                if (value == null) {
                    return actual != null;
                }
                if (actual == null) {
                    return false;
                }
                for (Object v : values) {
                    if (equal(actual, v, cs)) {
                        return false;
                    }
                }
                return true;
            case QueryConstants.LIKE:
                return like(actual, String.valueOf(value), cs);
            case QueryConstants.NOT_LIKE:
                return actual != null && !like(actual, String.valueOf(value), cs);
            case QueryConstants.CONTAINS:
                return like(actual, "*" + value + "*", cs);
            case QueryConstants.NOT_CONTAINS:
                return actual != null && !like(actual, "*" + value + "*", cs);
            case QueryConstants.STARTS_WITH:
                return like(actual, value + "*", cs);
            case QueryConstants.ENDS_WITH:
                return like(actual, "*" + value, cs);
            case QueryConstants.GREATER_EQUAL:
                return actual != null && order(actual, values.get(0), cs) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && order(actual, values.get(0), cs) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && order(actual, values.get(0), cs) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && order(actual, values.get(0), cs) < 0;
            case QueryConstants.BETWEEN:
                return actual != null && order(actual, values.get(0), cs) >= 0 && order(actual, values.get(1), cs) <= 0;
            case QueryConstants.NOT_BETWEEN:
                return actual != null && (order(actual, values.get(0), cs) < 0 || order(actual, values.get(1), cs) > 0);
            default:
                throw new DataAccessException("Unknown comparator " + c.getComparator());
        }
    }

    private static int order(Object a, Object b, boolean caseSensitive) {
        if (a instanceof Number && !(b instanceof Number) && b != null) {
            try {
                b = Double.valueOf(b.toString().trim());
            } catch (NumberFormatException e) {
                // compared as text below
            }
        }
        if (!caseSensitive && a instanceof String && b instanceof String) {
            return ((String) a).toLowerCase(Locale.ROOT).compareTo(((String) b).toLowerCase(Locale.ROOT));
        }
        return WritableDataObject.compareValues(a, b);
    }
}
