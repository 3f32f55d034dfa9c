/*
 * Builds the list query for a family of simple configuration tables that share one layout. The
 * request parameter forwardTo picks an entry in the admin configuration-model map. That entry's
 * array supplies the table and its column names, which are aliased to COMMONID, NAME and
 * DESCRIPTION, with ISDELETED added, so one list view and EditDetailsTransformer can render any of
 * these tables.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.HashMap;

public class CommonListController extends SDTableRetrieverAction{

    @Override
    public SelectQueryImpl fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        viewCtx.getRequest();
        String viewName = null;
        if(viewCtx.getRequest().getParameter("forwardTo")!=null)
            viewName = viewCtx.getRequest().getParameter("forwardTo");
        HashMap map = HdAdminUtil.getInstance().getConfModelDetails();
        // The array is read by position: index 0 is the table name, 1 the id column, 2 the name
        // column and 3 the description column.
        String[] detailsArray = (String[])map.get(viewName);
        String tableName = detailsArray[0];
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(Column.getColumn(tableName, detailsArray[1], "COMMONID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, detailsArray[2], "NAME"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, detailsArray[3], "DESCRIPTION"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "ISDELETED", "ISDELETED"));
        // Rows are ordered on the name column, which is the same column shown under the NAME
        // alias.
        sqImpl.addSortColumn(new SortColumn(new Column(tableName, detailsArray[2]), true));
        return sqImpl;
    }
    
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
