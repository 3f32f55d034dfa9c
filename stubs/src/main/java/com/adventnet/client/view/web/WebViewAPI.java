// Stand-in for the web client's view API (com.adventnet.client.view.web.WebViewAPI): a list view's name and its
// number, as the ViewConfiguration table (VIEWNAME, VIEWNAME_NO) holds them.
package com.adventnet.client.view.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class WebViewAPI {

    /** The view's name by its number, or null. */
    public static String getViewName(Long viewNameNo) throws Exception {
        DataObject views = DataAccess.get("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"), viewNameNo, QueryConstants.EQUAL));
        return views.containsTable("ViewConfiguration") ? (String) views.getFirstValue("ViewConfiguration", "VIEWNAME") : null;
    }

    /** The view's number by its name, or null. */
    public static Long getViewNameNo(String viewName) throws Exception {
        DataObject views = DataAccess.get("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName, QueryConstants.EQUAL));
        return views.containsTable("ViewConfiguration") ? (Long) views.getFirstValue("ViewConfiguration", "VIEWNAME_NO") : null;
    }
}
