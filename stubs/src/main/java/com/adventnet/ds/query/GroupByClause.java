// Stand-in for the framework's GROUP BY (com.adventnet.ds.query.GroupByClause): the grouped columns (Column
// or GroupByColumn) and an optional HAVING criteria.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable, Cloneable {
    private final List<Column> groupByColumns = new ArrayList<>();
    private final Criteria criteria;

    public GroupByClause(List<?> groupByColumns) {
        this(groupByColumns, null);
    }

    public GroupByClause(List<?> groupByColumns, Criteria havingCriteria) {
        for (Object o : groupByColumns) {
            this.groupByColumns.add(o instanceof GroupByColumn ? ((GroupByColumn) o).getGroupByColumn() : (Column) o);
        }
        this.criteria = havingCriteria;
    }

    public List<Column> getGroupByColumns() {
        return groupByColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
