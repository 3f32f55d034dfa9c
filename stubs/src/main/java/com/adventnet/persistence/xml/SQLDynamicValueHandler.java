// Stand-in for the framework's default dynamic value handler (com.adventnet.persistence.xml.SQLDynamicValueHandler):
// a column's value in a data XML names a row of the referred table (its "criteria-column"), and the stored value is
// that row's "referred-column", looked up first in the data object being loaded, then in the database.
package com.adventnet.persistence.xml;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.Properties;

public class SQLDynamicValueHandler implements DynamicValueHandler {
    private DataObject dataObject;

    public void set(Object property) {
        dataObject = (DataObject) property;
    }

    public DataObject get() {
        return dataObject;
    }

    public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String xmlAttribute)
            throws DynamicValueHandlingException {
        return lookUp(configuredDHVP, "criteria-column", xmlAttribute, "referred-column");
    }

    public String getAttributeValue(String tableName, String columnName, Properties configuredDHVP, Object columnValue)
            throws DynamicValueHandlingException {
        Object attribute = lookUp(configuredDHVP, "referred-column", columnValue, "criteria-column");
        return attribute == null ? null : String.valueOf(attribute);
    }

    /** The wanted column of the referred table's row whose given column holds the value; null when none does. */
    private Object lookUp(Properties configuredDHVP, String givenProperty, Object value, String wantedProperty)
            throws DynamicValueHandlingException {
        String table = configuredDHVP.getProperty("referred-table");
        String wanted = configuredDHVP.getProperty(wantedProperty);
        Criteria criteria = new Criteria(Column.getColumn(table, configuredDHVP.getProperty(givenProperty)), value, QueryConstants.EQUAL);
        try {
            Object result = dataObject == null ? null : dataObject.getValue(table, wanted, criteria);
            if (result == null) {
                DataObject stored = PersistenceUtil.getPurePersistenceLite().get(table, criteria);
                result = stored.containsTable(table) ? stored.getFirstRow(table).get(wanted) : null;
            }
            return result;
        } catch (Exception e) {
            throw new DynamicValueHandlingException("No " + wanted + " of " + table + " for " + value, e);
        }
    }
}
