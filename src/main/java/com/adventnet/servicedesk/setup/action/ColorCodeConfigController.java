/*
 * Builds the list-view query for the color-code configuration pages, choosing the table from the
 * forwardTo request parameter. The value leaveType selects LeaveTypeDefinition and priority
 * selects PriorityDefinition; any other value, including none, selects ChangeTypeDefinition behind
 * the role and module gate. Each table's columns are aliased to CONFIGID, NAME, DESCRIPTION and
 * COLORCODE, so one view can show any of them. The page title is the product name.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ColorCodeConfigController extends SDTableRetrieverAction
{
	private static Logger logger = Logger.getLogger(ColorCodeConfigController.class.getName());

	public SelectQuery fetchAndCacheSelectQuery( ViewContext viewCtx ) throws Exception
	{
		logger.log(Level.INFO,"Fetching select query for requester called.");

		HttpServletRequest request = viewCtx.getRequest();
		String configType = request.getParameter("forwardTo");
		// These defaults stand for every forwardTo other than leaveType and priority, including
		// null.
		String tableName = "ChangeTypeDefinition";
		String columnName = "CHANGETYPEID";

		// The change type check runs before the table is chosen. It rejects any request that
		// reads the change type table unless the change module is enabled and the user has the
		// SDAdmin role.
		if(!"leaveType".equals(configType) && !"priority".equals(configType) && ( !HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") 
				|| !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) ) {
			throw new Exception("Restricted Access :Change module is not enabled/Logged in user is not SDAdmin");
		}
		if("leaveType".equals(configType)){
			tableName = "LeaveTypeDefinition";
			columnName = "LEAVETYPEID";
		}
		else if("priority".equals(configType)){
			tableName = "PriorityDefinition";
			columnName = "PRIORITYID";
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		// The id column is aliased to CONFIGID, so all three tables expose the same key name to
		// the view.
		sql.addSelectColumn(Column.getColumn(tableName,columnName,"CONFIGID"));
		if("priority".equals(configType)){
			// Priority columns have their own names, so they are aliased to NAME, DESCRIPTION and
			// COLORCODE to match the other two tables.
			sql.addSelectColumn(Column.getColumn(tableName,"PRIORITYNAME", "NAME"));
			sql.addSelectColumn(Column.getColumn(tableName,"PRIORITYDESCRIPTION", "DESCRIPTION"));
			sql.addSelectColumn(Column.getColumn(tableName,"PRIORITYCOLOR", "COLORCODE"));
			// Rows are sorted by the name column.
			sql.addSortColumn(new SortColumn(new Column(tableName,"PRIORITYNAME"), true));
		} else {
			sql.addSelectColumn(Column.getColumn(tableName,"NAME"));
			sql.addSelectColumn(Column.getColumn(tableName,"DESCRIPTION"));
			sql.addSelectColumn(Column.getColumn(tableName,"COLORCODE"));
			sql.addSortColumn(new SortColumn(new Column(tableName,"NAME"), true));
		}	
		// ISDELETED is selected for every table and is not aliased.
		sql.addSelectColumn(Column.getColumn(tableName,"ISDELETED"));
		return sql;
	}

	public String getTitle(ViewContext vc) {
		
		return SDDataManager.getInstance().getProductName();
	}

}
