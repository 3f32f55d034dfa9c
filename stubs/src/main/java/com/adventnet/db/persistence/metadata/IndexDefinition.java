// Stand-in for the framework's index metadata (com.adventnet.db.persistence.metadata.IndexDefinition).
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IndexDefinition implements Serializable {
    private String name;
    private final List<IndexColumnDefinition> columns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<IndexColumnDefinition> getColumns() {
        return columns;
    }

    public List<IndexColumnDefinition> getColumnDefnitions() {
        return columns;
    }

    public void addIndexColumnDefinition(IndexColumnDefinition column) {
        columns.add(column);
    }
}
