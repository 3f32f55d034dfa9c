// Stand-in for the framework's stored queries (com.adventnet.ds.query.util.QueryUtil): a select query is
// kept as a row of the SelectQuery table (its QUERYID generated, the query serialized in QUERY), read back
// by its id; criteria values "${NAME}" are templates filled from a map. A QUERY shipped as seed data may be
// plain SQL text instead (SELECT t.C [AS A], ... FROM T [t] [LEFT] JOIN U [u] ON t.X = u.Y ... [WHERE ...]
// [ORDER BY t.C [DESC]]), read into the same select query.
package com.adventnet.ds.query.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryUtil {
    private static final String TABLE = "SelectQuery";
    private static final String QUERYID = "QUERYID";
    private static final String QUERY = "QUERY";
    private static final Pattern TEMPLATE = Pattern.compile("\\$\\{(\\w+)\\}");

    private QueryUtil() {
    }

    private static String serialize(Query query) throws DataAccessException {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(query);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new DataAccessException("Cannot store the query: " + e.getMessage(), e);
        }
    }

    private static Query deserialize(String text) throws DataAccessException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (Query) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new DataAccessException("Cannot read the stored query: " + e.getMessage(), e);
        }
    }

    /** Adds the query as a new SelectQuery row; its QUERYID is generated when the data object is added. */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject) throws DataAccessException {
        Row row = new Row(TABLE);
        row.set(QUERY, serialize(query));
        dataObject.addRow(row);
        return row;
    }

    public static DataObject getSelectQueryDO(Long queryID) throws DataAccessException {
        return DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, QUERYID), queryID, QueryConstants.EQUAL));
    }

    public static DataObject getSelectQueryDO(Long[] queryIDs) throws DataAccessException {
        return DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, QUERYID), queryIDs, QueryConstants.IN));
    }

    public static SelectQuery getSelectQuery(Long queryID) throws DataAccessException {
        DataObject dobj = getSelectQueryDO(queryID);
        if (!dobj.containsTable(TABLE)) {
            throw new DataAccessException("No stored query " + queryID);
        }
        String text = (String) dobj.getFirstValue(TABLE, QUERY);
        return text.trim().regionMatches(true, 0, "SELECT ", 0, 7) ? parse(text.trim()) : (SelectQuery) deserialize(text);
    }

    private static final Pattern CLAUSES = Pattern.compile("(?is)SELECT\\s+(.+?)\\s+FROM\\s+(.+?)(?:\\s+WHERE\\s+(.+?))?(?:\\s+ORDER\\s+BY\\s+(.+))?");
    private static final Pattern JOIN = Pattern.compile("(?i)\\s+(LEFT\\s+|INNER\\s+)?JOIN\\s+");
    private static final Pattern TABLE_ALIAS = Pattern.compile("(\\w+)(?:\\s+(?:AS\\s+)?(\\w+))?");
    private static final Pattern COLUMN = Pattern.compile("(?i)(\\w+)\\.(\\w+)(?:\\s+AS\\s+(\\w+))?(?:\\s+(ASC|DESC))?");

    /** A select query read from its SQL text: columns, the first table, its joins on equal columns, a WHERE as text, the order. */
    private static SelectQuery parse(String sql) throws DataAccessException {
        Matcher clauses = CLAUSES.matcher(sql);
        if (!clauses.matches()) {
            throw new DataAccessException("Cannot read the stored query " + sql);
        }
        String[] from = JOIN.split(clauses.group(2));
        Matcher base = TABLE_ALIAS.matcher(from[0].trim());
        base.matches();
        SelectQuery query = new SelectQueryImpl(Table.getTable(base.group(1), base.group(2) == null ? base.group(1) : base.group(2)));
        Map<String, String> tables = new HashMap<>();
        tables.put(base.group(2) == null ? base.group(1) : base.group(2), base.group(1));
        Matcher joinTypes = JOIN.matcher(clauses.group(2));
        for (int i = 1; i < from.length; i++) {
            joinTypes.find();
            String[] parts = from[i].split("(?i)\\s+ON\\s+", 2);
            Matcher joined = TABLE_ALIAS.matcher(parts[0].trim());
            joined.matches();
            String alias = joined.group(2) == null ? joined.group(1) : joined.group(2);
            tables.put(alias, joined.group(1));
            List<String> baseColumns = new ArrayList<>();
            List<String> joinedColumns = new ArrayList<>();
            String baseAlias = null;
            for (String pair : parts[1].split("(?i)\\s+AND\\s+")) {
                String[] sides = pair.split("=");
                String[] left = sides[0].trim().split("\\.");
                String[] right = sides[1].trim().split("\\.");
                String[] other = left[0].equals(alias) ? right : left;
                baseAlias = other[0];
                baseColumns.add(other[1]);
                joinedColumns.add((left[0].equals(alias) ? left : right)[1]);
            }
            int type = joinTypes.group(1) != null && joinTypes.group(1).trim().equalsIgnoreCase("LEFT") ? Join.LEFT_JOIN : Join.INNER_JOIN;
            query.addJoin(new Join(tables.get(baseAlias), joined.group(1), baseColumns.toArray(new String[0]), joinedColumns.toArray(new String[0]), baseAlias, alias, type));
        }
        for (String item : clauses.group(1).split(",")) {
            Matcher column = COLUMN.matcher(item.trim());
            column.matches();
            query.addSelectColumn(Column.getColumn(column.group(1), column.group(2), column.group(3)));
        }
        if (clauses.group(3) != null) {
            query.setCriteria(new Criteria(clauses.group(3).trim(), true));
        }
        if (clauses.group(4) != null) {
            for (String item : clauses.group(4).split(",")) {
                Matcher column = COLUMN.matcher(item.trim());
                column.matches();
                query.addSortColumn(new SortColumn(Column.getColumn(column.group(1), column.group(2)), !"DESC".equalsIgnoreCase(column.group(4))));
            }
        }
        return query;
    }

    /** Puts the query in place of the stored one in the data object's SelectQuery row of that id. */
    public static void updateDOWithSelectQuery(DataObject dataObject, SelectQuery query, Long queryID)
            throws DataAccessException {
        Iterator<Row> rows = dataObject.getRows(TABLE,
                new Criteria(Column.getColumn(TABLE, QUERYID), queryID, QueryConstants.EQUAL));
        if (!rows.hasNext()) {
            throw new DataAccessException("The data object holds no stored query " + queryID);
        }
        Row row = rows.next();
        row.set(QUERY, serialize(query));
        dataObject.updateRow(row);
    }

    /** A copy of the criteria with each "${NAME}" in its values replaced by the map's value of NAME. */
    public static Criteria getTemplateReplacedCriteria(Criteria criteria, Map<?, ?> values) {
        if (criteria == null) {
            return null;
        }
        if (criteria.getLeftCriteria() != null) {
            Criteria left = getTemplateReplacedCriteria(criteria.getLeftCriteria(), values);
            Criteria right = getTemplateReplacedCriteria(criteria.getRightCriteria(), values);
            Criteria joined = criteria.getOperator().trim().equalsIgnoreCase("AND") ? left.and(right) : left.or(right);
            return criteria.isNegated() ? joined.negate() : joined;
        }
        Object value = replace(criteria.getValue(), values);
        Criteria c = new Criteria(criteria.getColumn(), value, criteria.getComparator(), criteria.isCaseSensitive());
        return criteria.isNegated() ? c.negate() : c;
    }

    private static Object replace(Object value, Map<?, ?> values) {
        if (value instanceof String) {
            Matcher m = TEMPLATE.matcher((String) value);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                Object v = values.get(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v.toString()));
            }
            m.appendTail(sb);
            return sb.toString();
        }
        if (value instanceof Object[]) {
            Object[] array = ((Object[]) value).clone();
            for (int i = 0; i < array.length; i++) {
                array[i] = replace(array[i], values);
            }
            return array;
        }
        return value;
    }

    /** Sets the column's java.sql type from the table's definition of it. */
    public static void setType(String tableName, Column column) {
        TableDefinition td = MetaDataUtil.findTableDefinition(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column.getColumnName());
        if (cd != null) {
            column.setType(MetaDataUtil.getSQLType(cd.getDataType()));
            column.setDataType(cd.getDataType());
        }
    }
}
