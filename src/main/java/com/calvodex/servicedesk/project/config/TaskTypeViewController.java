/*
 * Builds the query for the task type list page from TaskTypeDefinition, sorted by task type name.
 * It selects the id, name, colour, description and deleted flag under aliases equal to their
 * column names. Unlike the project configuration lists, access here depends on the service desk
 * admin check, so non-admins get a query that matches no task type. The title is the product name.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class TaskTypeViewController extends SDTableRetrieverAction{
	
	private static Logger logger = Logger.getLogger(TaskTypeViewController.class.getName());	
	/**
	 * Constructs the SelectQuery object to render the task Type view page
	 * @param viewCtx	Associated viewcontext object
	 * @return 		SelectQuery object
	 */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception{ 
        
	SelectQuery sql = new SelectQueryImpl(new Table("TaskTypeDefinition"));
	sql.addSelectColumn(Column.getColumn( "TaskTypeDefinition","TASKTYPEID", "TASKTYPEID"));
	sql.addSelectColumn(Column.getColumn( "TaskTypeDefinition","TASKTYPENAME", "TASKTYPENAME"));
	sql.addSelectColumn(Column.getColumn( "TaskTypeDefinition","TASKTYPECOLOR", "TASKTYPECOLOR"));
	sql.addSelectColumn(Column.getColumn( "TaskTypeDefinition","DESCRIPTION", "DESCRIPTION"));
	sql.addSelectColumn(Column.getColumn( "TaskTypeDefinition","ISDELETED", "ISDELETED"));
	sql.addSortColumn(new SortColumn(Column.getColumn("TaskTypeDefinition","TASKTYPENAME"),true));
	
	
	// The admin check is made on each call, and since the query otherwise has no criteria, admins
	// see every task type, deleted ones included.
	if(HdServiceDeskUtil.getInstance().isSDAdmin()==false) {
		// no task type has id -1, so the list stays empty
		sql.setCriteria(new Criteria(Column.getColumn("TaskTypeDefinition", "TASKTYPEID"), new Long(-1), QueryConstants.EQUAL));
	}
	
	return sql;
	}
	
	/**
	 * Returns the product name whatever vc is.
	 */
	public String getTitle(ViewContext vc){
		
		String defaultTitle = SDDataManager.getInstance().getProductName();
		
		return defaultTitle;
	}

}
