/*
 * Builds the select query for the department list view. It takes the query for the view's custom
 * view name, turns the DEPTDESC and DEPTID columns into MAX aggregates that keep their names, and
 * groups by DEPTNAME so each department name gives one row.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DepartmentListViewController extends SDTableRetrieverAction{
	private static Logger logger = Logger.getLogger(DepartmentListViewController.class.getName());
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.FINE," in DepartmentListViewController ");
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        // CVNAME from the view's ACTableViewConfig row picks which stored query getSelectQuery
        // returns.
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
        SelectQuery query = getSelectQuery(customViewId,viewCtx);
        List selectColumns = query.getSelectColumns();
        List newColumns = new ArrayList();
        for (int i = 0; i < selectColumns.size(); i++) {
            Column column = (Column) selectColumns.get(i);
            
            // Each column is removed and then re-added through newColumns, so the rewritten
            // aggregates replace the plain columns.
            query.removeSelectColumn(column);
            if (column.getColumnName().equals("DEPTDESC")) {
                // Grouping by DEPTNAME needs the other columns aggregated. The alias, name and
                // table alias are reset so the view still finds the value under DEPTDESC in
                // DepartmentDefinition.
                column=column.maximum();
                column.setColumnAlias("DEPTDESC");
                column.setColumnName("DEPTDESC");
                column.setTableAlias("DepartmentDefinition");
            }
            else if (column.getColumnName().equals("DEPTID")) {
                column=column.maximum();
                column.setColumnAlias("DEPTID");
                column.setColumnName("DEPTID");
                column.setTableAlias("DepartmentDefinition");
            }
            
            newColumns.add(column);
        }
        query.addSelectColumns(newColumns);
        ArrayList groupByColumns = new ArrayList();
        Column deptNameColumn = new Column("DepartmentDefinition","DEPTNAME");	
        groupByColumns.add(deptNameColumn);
        GroupByClause groupByClause = new GroupByClause(groupByColumns);
    	query.setGroupByClause(groupByClause);
    	logger.log(Level.FINE, "Query is " + query);
    	return query;
    }
	
	/**
	 * The list title is the product name, whatever the view.
	 */
	public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
