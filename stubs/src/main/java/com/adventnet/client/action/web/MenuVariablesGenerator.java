// Stand-in for the web client's menu variables (com.adventnet.client.action.web.MenuVariablesGenerator): a menu item's
// settings from the WebMenuItem table (MENUITEMID, ACTIONLINK) and its parameters (NAME, VALUE) from ACParams by MENUITEMID.
package com.adventnet.client.action.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class MenuVariablesGenerator {

    public static DataObject getCompleteMenuItemData(String menuItemName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WebMenuItem"));
        query.addJoin(new Join("WebMenuItem", "ACParams", new String[] { "MENUITEMID" }, new String[] { "MENUITEMID" }, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("WebMenuItem", "*"));
        query.addSelectColumn(Column.getColumn("ACParams", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WebMenuItem", "MENUITEMID"), menuItemName, QueryConstants.EQUAL));
        return DataAccess.get(query);
    }
}
