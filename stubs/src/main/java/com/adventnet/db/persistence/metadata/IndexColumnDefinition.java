// Stand-in for the framework's index column metadata (com.adventnet.db.persistence.metadata.IndexColumnDefinition).
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class IndexColumnDefinition implements Serializable {
    private final ColumnDefinition columnDefinition;

    public IndexColumnDefinition(ColumnDefinition columnDefinition) {
        this.columnDefinition = columnDefinition;
    }

    public ColumnDefinition getColumnDefinition() {
        return columnDefinition;
    }
}
