// Stand-in for the SQL library's GROUP BY (com.adventnet.swissqlapi.sql.statement.select.GroupByStatement).
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GroupByStatement {
    private Vector groupByItemList = new Vector();

    public Vector getGroupByItemList() {
        return groupByItemList;
    }

    public void setGroupByItemList(Vector groupByItemList) {
        this.groupByItemList = groupByItemList;
    }

    @Override
    public String toString() {
        List<Object> parts = new ArrayList<>();
        parts.add("GROUP BY");
        for (int i = 0; i < groupByItemList.size(); i++) {
            if (i > 0) {
                parts.add(",");
            }
            parts.add(groupByItemList.get(i));
        }
        return SQLText.join(parts);
    }
}
