// Stand-in for the SQL library's HAVING (com.adventnet.swissqlapi.sql.statement.select.HavingStatement): its
// condition.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class HavingStatement {
    private Vector havingItems = new Vector();

    public Vector getHavingItems() {
        return havingItems;
    }

    public void setHavingItems(Vector havingItems) {
        this.havingItems = havingItems;
    }

    @Override
    public String toString() {
        List<Object> parts = new ArrayList<>();
        parts.add("HAVING");
        parts.addAll(havingItems);
        return SQLText.join(parts);
    }
}
