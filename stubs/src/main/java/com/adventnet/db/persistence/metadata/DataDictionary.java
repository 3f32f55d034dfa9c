// Stand-in for the framework's data dictionary (com.adventnet.db.persistence.metadata.DataDictionary): a
// named group of table definitions.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataDictionary implements Serializable {
    private final String name;
    private final List<TableDefinition> tableDefinitions = new ArrayList<>();

    public DataDictionary(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<TableDefinition> getTableDefinitions() {
        return tableDefinitions;
    }

    public void addTableDefinition(TableDefinition td) {
        tableDefinitions.add(td);
    }

    public TableDefinition getTableDefinitionByName(String tableName) {
        for (TableDefinition td : tableDefinitions) {
            if (td.getTableName().equalsIgnoreCase(tableName)) {
                return td;
            }
        }
        return null;
    }
}
