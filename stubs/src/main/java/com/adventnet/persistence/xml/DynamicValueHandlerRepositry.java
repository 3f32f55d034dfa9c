// Stand-in for the framework's repository of dynamic value handlers (com.adventnet.persistence.xml.DynamicValueHandlerRepositry):
// the template of each table column that the data dictionary gives a dynamic value handler. This program's schema
// (server/conf/schema.sql) declares none, so no column has one and every value is taken as it is stored.
package com.adventnet.persistence.xml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DynamicValueHandlerRepositry {
    private static final Map<String, DVHandlerTemplate> TEMPLATES = new ConcurrentHashMap<>();

    private DynamicValueHandlerRepositry() {
    }

    /** The template of the column's dynamic value handler, or null when the column has none. */
    public static Object getDVHandlerTemplate(String tableName, String columnName) {
        return TEMPLATES.get(tableName.toLowerCase() + "." + columnName.toLowerCase());
    }
}
