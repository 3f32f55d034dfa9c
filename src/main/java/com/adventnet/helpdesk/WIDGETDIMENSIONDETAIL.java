/*
 * Holds the table name and four column-name constants, each paired with an _IDX from 1 to 4 in
 * declaration order.
 */
package com.adventnet.helpdesk;

public final class WIDGETDIMENSIONDETAIL {

    public static final String TABLE="WidgetDimensionDetail";
    public static final String WDDID="WDDID";
    public static final int WDDID_IDX=1;
    public static final String USERID="USERID";
    public static final int USERID_IDX=2;
    public static final String VIEWNAME="VIEWNAME";
    public static final int VIEWNAME_IDX=3;
    public static final String DIMINFO="DIMINFO";
    public static final int DIMINFO_IDX=4;

    /**
     * Private, so no instances can be made.
     */
    private WIDGETDIMENSIONDETAIL(){}
}
