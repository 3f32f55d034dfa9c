// Stand-in for the framework's stored queries (com.adventnet.ds.query.util.QueryUtil): a select query is
// kept as a row of the SelectQuery table (its QUERYID generated, the query serialized in QUERY), read back
// by its id; criteria values "${NAME}" are templates filled from a map.
package com.adventnet.ds.query.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Iterator;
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
        return (SelectQuery) deserialize((String) dobj.getFirstValue(TABLE, QUERY));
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
