// Stand-in for the SQL library's ORDER BY (com.adventnet.swissqlapi.sql.statement.select.OrderByStatement).
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class OrderByStatement {
    private Vector orderItemList = new Vector();

    public Vector getOrderItemList() {
        return orderItemList;
    }

    public void setOrderItemList(Vector orderItemList) {
        this.orderItemList = orderItemList;
    }

    @Override
    public String toString() {
        List<Object> parts = new ArrayList<>();
        parts.add("ORDER BY");
        for (int i = 0; i < orderItemList.size(); i++) {
            if (i > 0) {
                parts.add(",");
            }
            parts.add(orderItemList.get(i));
        }
        return SQLText.join(parts);
    }
}
