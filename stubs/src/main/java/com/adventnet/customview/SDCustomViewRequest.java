// Stand-in for the custom view request with a base table key (com.adventnet.customview.SDCustomViewRequest): the table
// model service fetches a page by the base table's key column first.
package com.adventnet.customview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;

public class SDCustomViewRequest extends CustomViewRequest {

    private final Column baseTablePKColumn;

    public SDCustomViewRequest(SelectQuery selectQuery, Column baseTablePKColumn) {
        super(selectQuery);
        this.baseTablePKColumn = baseTablePKColumn;
    }

    public Column getBaseTablePKColumn() {
        return baseTablePKColumn;
    }
}
