/*
 * Pairs a column identifier with a sort direction in a serializable value; once constructed, only
 * the column can be replaced.
 */
package com.calvodex.servicedesk.reports.utils;

import java.io.Serializable;

public class OrderDetails implements Serializable {

    private Object columnId = null;

    private Boolean isAscending = true;

    private OrderDetails() {
    }
    
    public OrderDetails(Object columnId, Boolean isAscending) {
        this.columnId = columnId;
        this.isAscending = isAscending;
    }

    public Object getColumnId(){
        return this.columnId;
    }

    public Boolean isAscending() {
        return this.isAscending;
    }

    public void setColumnId( Object columnId ) {
        this.columnId = columnId;
    }
}
