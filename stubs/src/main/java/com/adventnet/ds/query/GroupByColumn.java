// Stand-in for the framework's group-by column (com.adventnet.ds.query.GroupByColumn).
package com.adventnet.ds.query;

import java.io.Serializable;

public class GroupByColumn implements Serializable {
    private final Column column;
    private final boolean caseSensitive;

    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
        this.caseSensitive = caseSensitive;
    }

    public Column getGroupByColumn() {
        return column;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
