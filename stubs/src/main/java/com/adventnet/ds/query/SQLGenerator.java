// Part of the persistence stand-in (com.adventnet.ds.query): writes the queries as PostgreSQL SQL, with
// the values as JDBC parameters, or as literals where the code asks for the SQL text. Identifiers stay
// unquoted, so PostgreSQL folds them as it folds the code's own SQL; reserved words are quoted in lower case.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SQLGenerator {
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(("ALL ANALYSE ANALYZE AND ANY ARRAY AS ASC "
            + "ASYMMETRIC AUTHORIZATION BINARY BOTH CASE CAST CHECK COLLATE COLLATION COLUMN CONCURRENTLY CONSTRAINT "
            + "CREATE CROSS CURRENT_CATALOG CURRENT_DATE CURRENT_ROLE CURRENT_SCHEMA CURRENT_TIME CURRENT_TIMESTAMP "
            + "CURRENT_USER DEFAULT DEFERRABLE DESC DISTINCT DO ELSE END EXCEPT FALSE FETCH FOR FOREIGN FREEZE FROM "
            + "FULL GRANT GROUP HAVING ILIKE IN INITIALLY INNER INTERSECT INTO IS ISNULL JOIN LATERAL LEADING LEFT "
            + "LIKE LIMIT LOCALTIME LOCALTIMESTAMP NATURAL NOT NOTNULL NULL OFFSET ON ONLY OR ORDER OUTER OVERLAPS "
            + "PLACING PRIMARY REFERENCES RETURNING RIGHT SELECT SESSION_USER SIMILAR SOME SYMMETRIC SYSTEM_USER "
            + "TABLE TABLESAMPLE THEN TO TRAILING TRUE UNION UNIQUE USER USING VARIADIC VERBOSE WHEN WHERE WINDOW "
            + "WITH").split(" ")));

    private final boolean inline;
    private final List<Object> parameters = new ArrayList<>();

    private SQLGenerator(boolean inline) {
        this.inline = inline;
    }

    /** Values are written into the SQL text as literals. */
    public static SQLGenerator literal() {
        return new SQLGenerator(true);
    }

    /** Values become "?" parameters, collected in {@link #getParameters()} in the order of the text. */
    public static SQLGenerator withParameters() {
        return new SQLGenerator(false);
    }

    public List<Object> getParameters() {
        return parameters;
    }

    /** A table or column name as SQL: unquoted, or quoted in lower case when it is a reserved word. */
    public static String ident(String name) {
        if (name == null) {
            return null;
        }
        if (RESERVED.contains(name.toUpperCase(Locale.ROOT)) || !name.matches("[A-Za-z_][A-Za-z0-9_$]*")) {
            return "\"" + name.toLowerCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
        }
        return name;
    }

    /** The aliases of a query's tables, mapped to their table names, for the types of the values. */
    static final class Scope {
        private final Map<String, String> tables = new HashMap<>();
        private final Scope parent;

        Scope(Scope parent) {
            this.parent = parent;
        }

        void add(Table table) {
            tables.put(table.getTableAlias().toLowerCase(Locale.ROOT),
                    table instanceof DerivedTable ? null : table.getTableName());
        }

        String tableOf(String alias) {
            if (alias == null) {
                return null;
            }
            String key = alias.toLowerCase(Locale.ROOT);
            if (tables.containsKey(key)) {
                return tables.get(key);
            }
            return parent != null ? parent.tableOf(alias) : alias;
        }
    }

    /** Whether the column is a table's column as it is, not an aggregate, function, operation or subquery. */
    public static boolean isPlainColumn(Column c) {
        return c.getClass() == Column.class && c.function == Column.NONE && c.functionName == null && c.operation == null
                && c.columnName != null && !"*".equals(c.columnName);
    }

    /** The data dictionary type of a plain column, or null when it is unknown. */
    static String dataTypeOf(Column c, Scope scope) {
        if (c == null || c.dataType != null || c.function != Column.NONE || c.functionName != null
                || c.operation != null || c instanceof DerivedColumn || c instanceof CaseExpression) {
            return c == null ? null : c.dataType;
        }
        String table = scope == null ? c.tableAlias : scope.tableOf(c.tableAlias);
        if (table == null || c.columnName == null) {
            return null;
        }
        TableDefinition td = MetaDataUtil.findTableDefinition(table);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(c.columnName);
        return cd == null ? null : cd.getDataType();
    }

    // ---- queries

    public String query(Query query) throws QueryConstructionException {
        if (query instanceof SelectQuery) {
            return select((SelectQuery) query, null);
        }
        if (query instanceof UnionQuery) {
            UnionQuery u = (UnionQuery) query;
            StringBuilder sql = new StringBuilder("(").append(query(u.getLeftQuery())).append(") UNION ")
                    .append(u.isRetainDuplicateRows() ? "ALL " : "").append('(').append(query(u.getRightQuery())).append(')');
            for (int i = 0; i < u.getSortColumns().size(); i++) {
                SortColumn s = u.getSortColumns().get(i);
                String name = s.getColumnAlias() != null ? s.getColumnAlias() : s.getColumnName();
                sql.append(i > 0 ? ", " : " ORDER BY ").append(ident(name)).append(s.isAscending() ? " ASC" : " DESC");
            }
            sql.append(range(u.getRange()));
            return sql.toString();
        }
        throw new QueryConstructionException("Not a select or union query: " + query);
    }

    public String select(SelectQuery query) throws QueryConstructionException {
        return select(query, null);
    }

    /** The select columns, with each "alias.*" expanded to the columns of its table where the table is known. */
    public static List<Column> expandSelectColumns(SelectQuery query) {
        List<Column> columns = new ArrayList<>();
        for (Column c : query.getSelectColumns()) {
            if ("*".equals(c.columnName) && c.function == Column.NONE && c.functionName == null && c.operation == null) {
                List<Table> tables = query.getTableList();
                boolean expanded = false;
                for (Table t : tables) {
                    if (t instanceof DerivedTable || (c.tableAlias != null && !t.getTableAlias().equalsIgnoreCase(c.tableAlias))) {
                        continue;
                    }
                    TableDefinition td = MetaDataUtil.findTableDefinition(t.getTableName());
                    if (td != null) {
                        for (String name : td.getColumnNames()) {
                            columns.add(Column.getColumn(t.getTableAlias(), name));
                        }
                        expanded = true;
                    }
                }
                if (expanded) {
                    continue;
                }
            }
            columns.add(c);
        }
        return columns;
    }

    private String select(SelectQuery query, Scope outer) throws QueryConstructionException {
        Scope scope = new Scope(outer);
        List<Table> tables = query.getTableList();
        for (Table t : tables) {
            scope.add(t);
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        if (query.isDistinct()) {
            sql.append("DISTINCT ");
        }
        List<Column> columns = expandSelectColumns(query);
        if (columns.isEmpty()) {
            throw new QueryConstructionException("The select query has no select columns: " + tables);
        }
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(selectColumn(columns.get(i), scope));
        }
        Table base = tables.get(0);
        sql.append(" FROM ").append(fromTable(base, scope));
        sql.append(joins(base, query.getJoins(), scope));
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(criteria(query.getCriteria(), scope));
        }
        List<Column> groupBy = query.getGroupByColumns();
        if (groupBy != null && !groupBy.isEmpty()) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < groupBy.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(column(groupBy.get(i), scope));
            }
            Criteria having = query instanceof SelectQueryImpl ? ((SelectQueryImpl) query).getHavingCriteria() : null;
            if (having != null) {
                sql.append(" HAVING ").append(criteria(having, scope));
            }
        }
        List<SortColumn> sorts = query.getSortColumns();
        if (sorts != null && !sorts.isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < sorts.size(); i++) {
                SortColumn s = sorts.get(i);
                sql.append(i > 0 ? ", " : "").append(sortColumn(s, columns, scope)).append(s.isAscending() ? " ASC" : " DESC");
            }
        }
        sql.append(range(query.getRange()));
        return sql.toString();
    }

    /** LIMIT and OFFSET of a range: a 1-based start (0 is the first row too), 0 rows for all. */
    private static String range(Range range) {
        StringBuilder sql = new StringBuilder();
        if (range != null) {
            if (range.getNumberOfObjects() > 0) {
                sql.append(" LIMIT ").append(range.getNumberOfObjects());
            }
            if (range.getStartIndex() > 1) {
                sql.append(" OFFSET ").append(range.getStartIndex() - 1);
            }
        }
        return sql.toString();
    }

    private String sortColumn(SortColumn s, List<Column> selected, Scope scope) throws QueryConstructionException {
        Column c = s.getColumn();
        String expr = null;
        if (c.tableAlias == null && c.function == Column.NONE && c.functionName == null && c.operation == null) {
            for (Column sc : selected) {
                if (c.columnName != null && c.columnName.equalsIgnoreCase(sc.columnAlias)) {
                    expr = ident(sc.columnAlias);
                }
            }
        }
        if (expr == null) {
            expr = column(c, scope);
        }
        if (!s.isCaseSensitive() && isChar(dataTypeOf(c, scope))) {
            expr = "LOWER(" + expr + ")";
        }
        return expr;
    }

    private String fromTable(Table t, Scope scope) throws QueryConstructionException {
        if (t instanceof DerivedTable) {
            return "(" + subQuery(((DerivedTable) t).getSubQuery(), scope) + ") " + ident(t.getTableAlias());
        }
        String sql = ident(t.getTableName());
        return t.getTableAlias().equalsIgnoreCase(t.getTableName()) ? sql : sql + " " + ident(t.getTableAlias());
    }

    private String subQuery(Query q, Scope scope) throws QueryConstructionException {
        if (q instanceof SelectQuery) {
            return select((SelectQuery) q, scope);
        }
        return query(q);
    }

    /**
     * The joins in an order where each one joins a table to one already there; a join whose referenced
     * table is already there and whose base table is not joins the base table instead.
     */
    private String joins(Table base, List<Join> joins, Scope scope) throws QueryConstructionException {
        StringBuilder sql = new StringBuilder();
        Set<String> present = new HashSet<>();
        present.add(base.getTableAlias().toLowerCase(Locale.ROOT));
        List<Join> pending = new ArrayList<>(joins);
        while (!pending.isEmpty()) {
            Join next = null;
            boolean reversed = false;
            for (Join j : pending) {
                boolean hasBase = present.contains(j.getBaseTableAlias().toLowerCase(Locale.ROOT));
                boolean hasRef = present.contains(j.getReferencedTableAlias().toLowerCase(Locale.ROOT));
                if (hasBase || hasRef) {
                    next = j;
                    reversed = !hasBase;
                    break;
                }
            }
            if (next == null) {
                throw new QueryConstructionException("A join names no table of the query: " + pending.get(0));
            }
            pending.remove(next);
            Table joined = reversed ? next.getBaseTable() : next.getReferencedTable();
            Table other = reversed ? next.getReferencedTable() : next.getBaseTable();
            if (!present.add(joined.getTableAlias().toLowerCase(Locale.ROOT))) {
                continue;
            }
            sql.append(next.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(fromTable(joined, scope))
                    .append(" ON ");
            if (next.getCriteria() != null) {
                sql.append(criteria(next.getCriteria(), scope));
            } else {
                String[] joinedCols = reversed ? next.getBaseTableColumns() : next.getReferencedTableColumns();
                String[] otherCols = reversed ? next.getReferencedTableColumns() : next.getBaseTableColumns();
                for (int i = 0; i < joinedCols.length; i++) {
                    sql.append(i > 0 ? " AND " : "").append(ident(other.getTableAlias())).append('.').append(ident(otherCols[i]))
                            .append(" = ").append(ident(joined.getTableAlias())).append('.').append(ident(joinedCols[i]));
                }
            }
        }
        return sql.toString();
    }

    /** "WHERE ..." that picks the rows of a table for an update or delete, through its joins when it has any. */
    private String target(String tableName, List<Join> joins, Criteria criteria, Scope scope) throws QueryConstructionException {
        if (joins == null || joins.isEmpty()) {
            return criteria == null ? "" : " WHERE " + criteria(criteria, scope);
        }
        Table base = new Table(tableName);
        StringBuilder sql = new StringBuilder(" WHERE ctid IN (SELECT ").append(ident(tableName)).append(".ctid FROM ")
                .append(ident(tableName)).append(joins(base, joins, scope));
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria(criteria, scope));
        }
        return sql.append(')').toString();
    }

    private Scope scopeOf(String tableName, List<Join> joins) {
        Scope scope = new Scope(null);
        scope.add(new Table(tableName));
        for (Join j : joins) {
            scope.add(j.getBaseTable());
            scope.add(j.getReferencedTable());
        }
        return scope;
    }

    public String update(UpdateQuery query) throws QueryConstructionException {
        if (query.getUpdateColumns().isEmpty()) {
            throw new QueryConstructionException("The update query sets no column of " + query.getTableName());
        }
        Scope scope = scopeOf(query.getTableName(), query.getJoins());
        StringBuilder sql = new StringBuilder("UPDATE ").append(ident(query.getTableName())).append(" SET ");
        TableDefinition td = MetaDataUtil.findTableDefinition(query.getTableName());
        int i = 0;
        for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
            sql.append(i++ > 0 ? ", " : "").append(ident(e.getKey())).append(" = ");
            Object v = e.getValue();
            if (v instanceof Column) {
                sql.append(column((Column) v, scope));
            } else {
                ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(e.getKey());
                sql.append(value(v, cd == null ? null : cd.getDataType()));
            }
        }
        sql.append(target(query.getTableName(), query.getJoins(), query.getCriteria(), scope));
        return sql.toString();
    }

    public String delete(DeleteQuery query) throws QueryConstructionException {
        Scope scope = scopeOf(query.getTableName(), query.getJoins());
        return "DELETE FROM " + ident(query.getTableName()) + target(query.getTableName(), query.getJoins(), query.getCriteria(), scope);
    }

    /** INSERT of one row; the values are already of the columns' types. */
    public String insert(String tableName, List<String> columns, List<Object> values) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(ident(tableName)).append(" (");
        StringBuilder vals = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(ident(columns.get(i)));
            vals.append(i > 0 ? ", " : "").append(value(values.get(i), null));
        }
        return sql.append(") VALUES (").append(vals).append(')').toString();
    }

    // ---- columns

    private String selectColumn(Column c, Scope scope) throws QueryConstructionException {
        String expr = column(c, scope);
        String alias = c.columnAlias;
        boolean plain = c.function == Column.NONE && c.functionName == null && c.operation == null
                && !(c instanceof DerivedColumn) && !(c instanceof CaseExpression);
        if (alias == null || "*".equals(c.columnName) || (plain && alias.equalsIgnoreCase(c.columnName))) {
            return expr;
        }
        if (c.function == Column.DISTINCT && c.inner != null && alias.equalsIgnoreCase(c.columnName)) {
            return expr;
        }
        return expr + " AS " + ident(alias);
    }

    public String column(Column c, Scope scope) {
        try {
            return columnSQL(c, scope);
        } catch (QueryConstructionException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private String columnSQL(Column c, Scope scope) throws QueryConstructionException {
        if (c instanceof DerivedColumn) {
            return "(" + subQuery(((DerivedColumn) c).getSubQuery(), scope) + ")";
        }
        if (c instanceof CaseExpression && c.inner == null) {
            CaseExpression ce = (CaseExpression) c;
            StringBuilder sql = new StringBuilder("CASE");
            for (int i = 0; i < ce.whenCriteria.size(); i++) {
                sql.append(" WHEN ").append(criteria(ce.whenCriteria.get(i), scope)).append(" THEN ")
                        .append(argument(ce.thenValues.get(i), scope));
            }
            if (ce.elseValue != null) {
                sql.append(" ELSE ").append(argument(ce.elseValue, scope));
            }
            return sql.append(" END").toString();
        }
        if (c.inner != null) {
            String inner = columnSQL(c.inner, scope);
            switch (c.function) {
                case Column.DISTINCT:
                    return "DISTINCT " + inner;
                case Column.COUNT:
                    return "COUNT(" + inner + ")";
                case Column.MAX:
                    return "MAX(" + inner + ")";
                case Column.MIN:
                    return "MIN(" + inner + ")";
                case Column.SUM:
                    // the sum of a BIGINT column is a BIGINT, as the framework types it (PostgreSQL widens it to NUMERIC)
                    return "BIGINT".equals(dataTypeOf(c.inner, scope)) ? "SUM(" + inner + ")::BIGINT" : "SUM(" + inner + ")";
                case Column.AVG:
                    return "AVG(" + inner + ")";
                default:
                    return inner;
            }
        }
        if (c.operation != null) {
            return "(" + argument(c.arguments[0], scope) + " " + c.operation.sign + " " + argument(c.arguments[1], scope) + ")";
        }
        if (c.functionName != null) {
            return function(c.functionName.toUpperCase(Locale.ROOT), c.arguments == null ? new Object[0] : c.arguments, scope);
        }
        String name = "*".equals(c.columnName) ? "*" : ident(c.columnName);
        return c.tableAlias == null ? name : ident(c.tableAlias) + "." + name;
    }

    private String function(String name, Object[] args, Scope scope) throws QueryConstructionException {
        switch (name) {
            case "CAST":
                return "CAST(" + argument(args[0], scope) + " AS " + args[1] + ")";
            case "COALESCE2":
                return "COALESCE(CAST(" + argument(args[0], scope) + " AS VARCHAR), " + argument(args[1], scope) + ")";
            case "LONG_TO_DATE":
                // milliseconds to the date part that the format names (yyyy, mm, dd, hh24, D, IW)
                return "TO_CHAR(TO_TIMESTAMP(" + argument(args[0], scope) + " / 1000), " + argument(args[1], scope) + ")";
            case "LONG_TO_DATE_2":
                String javaFormat = String.valueOf(args[1]);
                String format = javaFormat.replace("yyyy", "YYYY").replace("HH", "HH24").replace("mm", "MI")
                        .replace("dd", "DD").replace("ss", "SS");
                return "TO_CHAR(TO_TIMESTAMP(" + argument(args[0], scope) + " / 1000), " + value(format, null) + ")";
            default:
                StringBuilder sql = new StringBuilder(name).append('(');
                for (int i = 0; i < args.length; i++) {
                    sql.append(i > 0 ? ", " : "").append(argument(args[i], scope));
                }
                return sql.append(')').toString();
        }
    }

    private String argument(Object arg, Scope scope) throws QueryConstructionException {
        if (arg instanceof Column) {
            return columnSQL((Column) arg, scope);
        }
        if (arg instanceof Function.ReservedParameter) {
            return arg.toString();
        }
        if (arg instanceof Query) {
            return "(" + subQuery((Query) arg, scope) + ")";
        }
        return value(arg, null);
    }

    // ---- criteria

    public String criteria(Criteria c, Scope scope) {
        try {
            return criteriaSQL(c, scope);
        } catch (QueryConstructionException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private String criteriaSQL(Criteria c, Scope scope) throws QueryConstructionException {
        String sql;
        if (c.getSQLText() != null) {
            sql = "(" + c.getSQLText() + ")";
        } else if (c.getLeftCriteria() != null) {
            sql = "(" + criteriaSQL(c.getLeftCriteria(), scope) + c.getOperator() + criteriaSQL(c.getRightCriteria(), scope) + ")";
        } else {
            sql = comparison(c, scope);
        }
        return c.isNegated() ? "(NOT " + sql + ")" : sql;
    }

    private static boolean isChar(String dataType) {
        return dataType == null || MetaDataUtil.isCharType(dataType);
    }

    private String comparison(Criteria c, Scope scope) throws QueryConstructionException {
        Column col = c.getColumn();
        String dataType = dataTypeOf(col, scope);
        String lhs = columnSQL(col, scope);
        Object value = c.getValue();
        int cmp = c.getComparator();
        if (value instanceof DerivedColumn) {
            String sub = columnSQL((Column) value, scope);
            switch (cmp) {
                case QueryConstants.IN:
                case QueryConstants.EQUAL:
                    return "(" + lhs + " IN " + sub + ")";
                case QueryConstants.NOT_IN:
                case QueryConstants.NOT_EQUAL:
                    return "(" + lhs + " NOT IN " + sub + ")";
                default:
                    return "(" + lhs + " " + operator(cmp) + " " + sub + ")";
            }
        }
        if (value instanceof Column) {
            String rhs = columnSQL((Column) value, scope);
            if (!c.isCaseSensitive() && isChar(dataType)) {
                lhs = "LOWER(" + lhs + ")";
                rhs = "LOWER(" + rhs + ")";
            }
            return "(" + lhs + " " + operator(cmp) + " " + rhs + ")";
        }
        List<Object> values = values(value);
        boolean fold = !c.isCaseSensitive() && isChar(dataType) && containsString(values);
        boolean pattern = cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.CONTAINS
                || cmp == QueryConstants.NOT_CONTAINS || cmp == QueryConstants.STARTS_WITH || cmp == QueryConstants.ENDS_WITH;
        if (pattern && !isChar(dataType)) {
            lhs = "CAST(" + lhs + " AS VARCHAR)";
        } else if (fold && dataType == null && col.function == Column.NONE && col.functionName == null) {
            lhs = "CAST(" + lhs + " AS VARCHAR)";
        }
        if (fold) {
            lhs = "LOWER(" + lhs + ")";
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) instanceof String) {
                    values.set(i, ((String) values.get(i)).toLowerCase(Locale.ROOT));
                }
            }
        }
        String type = pattern ? null : dataType;
        switch (cmp) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL: {
                boolean eq = cmp == QueryConstants.EQUAL;
                if (value == null) {
                    return "(" + lhs + (eq ? " IS NULL)" : " IS NOT NULL)");
                }
                if (values.size() != 1 || isMulti(value)) {
                    return in(lhs, values, type, !eq);
                }
                return "(" + lhs + (eq ? " = " : " <> ") + value(values.get(0), type) + ")";
            }
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                return in(lhs, values, type, cmp == QueryConstants.NOT_IN);
            case QueryConstants.GREATER_EQUAL:
            case QueryConstants.GREATER_THAN:
            case QueryConstants.LESS_EQUAL:
            case QueryConstants.LESS_THAN:
                if (values.isEmpty()) {
                    throw new QueryConstructionException("No value to compare " + lhs + " with");
                }
                return "(" + lhs + " " + operator(cmp) + " " + value(values.get(0), type) + ")";
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                if (values.size() < 2) {
                    throw new QueryConstructionException("BETWEEN needs two values for " + lhs);
                }
                return "(" + lhs + (cmp == QueryConstants.NOT_BETWEEN ? " NOT BETWEEN " : " BETWEEN ") + value(values.get(0), type)
                        + " AND " + value(values.get(1), type) + ")";
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH: {
                boolean not = cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS;
                if (value == null) {
                    return "(" + lhs + (not ? " IS NOT NULL)" : " IS NULL)");
                }
                StringBuilder sql = new StringBuilder("(");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i > 0 ? (not ? " AND " : " OR ") : "").append(lhs).append(not ? " NOT LIKE " : " LIKE ")
                            .append(value(pattern(cmp, String.valueOf(values.get(i))), null));
                }
                return sql.append(')').toString();
            }
            default:
                throw new QueryConstructionException("Unknown comparator " + cmp + " for " + lhs);
        }
    }

    private static String operator(int cmp) throws QueryConstructionException {
        switch (cmp) {
            case QueryConstants.EQUAL:
                return "=";
            case QueryConstants.NOT_EQUAL:
                return "<>";
            case QueryConstants.GREATER_EQUAL:
                return ">=";
            case QueryConstants.GREATER_THAN:
                return ">";
            case QueryConstants.LESS_EQUAL:
                return "<=";
            case QueryConstants.LESS_THAN:
                return "<";
            case QueryConstants.LIKE:
                return "LIKE";
            case QueryConstants.NOT_LIKE:
                return "NOT LIKE";
            default:
                throw new QueryConstructionException("Comparator " + cmp + " cannot compare two columns");
        }
    }

    /** The LIKE pattern: '*' is any run of characters, other pattern characters match themselves. */
    private static String pattern(int cmp, String value) {
        String escaped = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        switch (cmp) {
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
                return "%" + escaped + "%";
            case QueryConstants.STARTS_WITH:
                return escaped + "%";
            case QueryConstants.ENDS_WITH:
                return "%" + escaped;
            default:
                return escaped.replace('*', '%');
        }
    }

    private String in(String lhs, List<Object> values, String dataType, boolean not) {
        List<Object> nonNull = new ArrayList<>();
        boolean hasNull = false;
        for (Object v : values) {
            if (v == null) {
                hasNull = true;
            } else {
                nonNull.add(v);
            }
        }
        StringBuilder sql = new StringBuilder("(");
        if (!nonNull.isEmpty()) {
            sql.append(lhs).append(not ? " NOT IN (" : " IN (");
            for (int i = 0; i < nonNull.size(); i++) {
                // A literal list quotes each value, numbers too, as the code that reads a criteria's text back expects.
                String v = value(nonNull.get(i), dataType);
                sql.append(i > 0 ? ", " : "").append(inline && !v.startsWith("'") ? "'" + v + "'" : v);
            }
            sql.append(')');
        }
        if (hasNull) {
            sql.append(nonNull.isEmpty() ? "" : not ? " AND " : " OR ").append(lhs).append(not ? " IS NOT NULL" : " IS NULL");
        }
        if (nonNull.isEmpty() && !hasNull) {
            sql.append(not ? "1 = 1" : "1 = 0");
        }
        return sql.append(')').toString();
    }

    private static boolean isMulti(Object value) {
        return value != null && (value.getClass().isArray() || value instanceof Collection);
    }

    private static boolean containsString(List<Object> values) {
        for (Object v : values) {
            if (v instanceof String) {
                return true;
            }
        }
        return false;
    }

    /** The values of a criteria: the elements of an array or collection, or the single value. */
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

    // ---- values

    /** A value as "?" (collected as a parameter) or as a literal, converted to the column's type when it is known. */
    String value(Object v, String dataType) {
        Object converted = dataType == null ? MetaDataUtil.toSQLValue(v) : MetaDataUtil.convert(v, dataType);
        if (!inline) {
            parameters.add(converted);
            return "?";
        }
        if (converted == null) {
            return "NULL";
        }
        if (converted instanceof Number || converted instanceof Boolean) {
            return converted.toString();
        }
        if (converted instanceof java.sql.Timestamp || converted instanceof java.sql.Date) {
            return "'" + converted + "'";
        }
        if (converted instanceof byte[]) {
            StringBuilder hex = new StringBuilder("'\\x");
            for (byte b : (byte[]) converted) {
                hex.append(String.format("%02x", b));
            }
            return hex.append("'").toString();
        }
        return "'" + converted.toString().replace("'", "''") + "'";
    }
}
