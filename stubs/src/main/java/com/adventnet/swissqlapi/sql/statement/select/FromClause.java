// Stand-in for the SQL library's FROM clause (com.adventnet.swissqlapi.sql.statement.select.FromClause): its
// tables in order; a table after the first either joins (its join clause) or follows a comma.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FromClause {
    private Vector fromItemList = new Vector();

    public Vector getFromItemList() {
        return fromItemList;
    }

    public void setFromItemList(Vector fromItemList) {
        this.fromItemList = fromItemList;
    }

    @Override
    public String toString() {
        List<Object> parts = new ArrayList<>();
        parts.add("FROM");
        for (int i = 0; i < fromItemList.size(); i++) {
            Object item = fromItemList.get(i);
            if (i > 0 && !(item instanceof FromTable && ((FromTable) item).getJoinClause() != null)) {
                parts.add(",");
            }
            parts.add(item);
        }
        return SQLText.join(parts);
    }
}
