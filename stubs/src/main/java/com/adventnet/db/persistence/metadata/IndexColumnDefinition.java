// Stand-in for the framework's index column metadata (com.adventnet.db.persistence.metadata.IndexColumnDefinition).
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class IndexColumnDefinition implements Serializable {
    private final ColumnDefinition columnDefinition;
    private final boolean ascending;

    public IndexColumnDefinition(ColumnDefinition columnDefinition) {
        this(columnDefinition, true);
    }

    public IndexColumnDefinition(ColumnDefinition columnDefinition, boolean ascending) {
        this.columnDefinition = columnDefinition;
        this.ascending = ascending;
    }

    public boolean isAscending() {
        return ascending;
    }

    public ColumnDefinition getColumnDefinition() {
        return columnDefinition;
    }
}
