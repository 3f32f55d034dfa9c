// Stand-in for the custom view table model row (com.adventnet.model.table.internal.CVTableModelRow): one row's values,
// its key values and the tables it has rows in.
package com.adventnet.model.table.internal;

import java.util.List;
import java.util.Vector;

public class CVTableModelRow {

    private final Vector rowContents;
    private final Vector keys;
    private List tableList;

    public CVTableModelRow(Vector rowContents, Vector keys) {
        this.rowContents = rowContents;
        this.keys = keys;
    }

    public Vector getRowContents() {
        return rowContents;
    }

    public Vector getKeys() {
        return keys;
    }

    public List getTableList() {
        return tableList;
    }

    public void setTableList(List tableList) {
        this.tableList = tableList;
    }
}
