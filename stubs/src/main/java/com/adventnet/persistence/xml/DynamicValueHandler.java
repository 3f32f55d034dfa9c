// Stand-in for the framework's XML data loader hook (com.adventnet.persistence.xml.DynamicValueHandler): a column
// whose value in a data XML is dynamic is resolved by the handler configured for it. The loader is not rebuilt.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

import java.util.Properties;

public interface DynamicValueHandler {
    void set(Object property);

    DataObject get();

    /** The value to store for the XML attribute's text. */
    Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String xmlAttribute)
            throws DynamicValueHandlingException;

    /** The XML attribute's text for a stored value. */
    String getAttributeValue(String tableName, String columnName, Properties configuredDHVP, Object columnValue)
            throws DynamicValueHandlingException;
}
