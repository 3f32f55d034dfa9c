// Stand-in for the SQL library's ORDER BY item (com.adventnet.swissqlapi.sql.statement.select.OrderItem).
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.SQLText;

import java.util.Arrays;

public class OrderItem {
    private SelectColumn orderSpecifier;
    private String order;
    private String nullsOrder;

    public SelectColumn getOrderSpecifier() {
        return orderSpecifier;
    }

    public void setOrderSpecifier(SelectColumn orderSpecifier) {
        this.orderSpecifier = orderSpecifier;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setNullsOrder(String nullsOrder) {
        this.nullsOrder = nullsOrder;
    }

    @Override
    public String toString() {
        return SQLText.join(Arrays.asList(orderSpecifier, order, nullsOrder));
    }
}
