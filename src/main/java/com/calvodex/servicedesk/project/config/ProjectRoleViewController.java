/*
 * Builds the query for the project role list page from the ProjectRoles table, sorted by role
 * name. It selects the id, name, description and deleted flag under aliases equal to their column
 * names. Users without permission to view project configurations get a query that matches no role,
 * so the page renders an empty list instead of failing. The title is the product name, whatever
 * view context is passed.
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
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.logging.Logger;

public class ProjectRoleViewController extends SDTableRetrieverAction{
	
	private static Logger logger = Logger.getLogger(ProjectRoleViewController.class.getName());	
	/**
	 * Constructs the SelectQuery object to render the project Role view page
	 * @param viewCtx	Associated viewcontext object
	 * @return 		SelectQuery object
	 */
	
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception{ 
        
		// A new query is built on every call, so criteria set for one user's request never carry
		// over to another's.
		SelectQuery sql = new SelectQueryImpl(new Table("ProjectRoles"));
		sql.addSelectColumn(Column.getColumn( "ProjectRoles","ROLEID", "ROLEID"));
		sql.addSelectColumn(Column.getColumn( "ProjectRoles","ROLENAME", "ROLENAME"));
		sql.addSelectColumn(Column.getColumn( "ProjectRoles","DESCRIPTION", "DESCRIPTION"));
		sql.addSelectColumn(Column.getColumn( "ProjectRoles","ISDELETED", "ISDELETED"));
		sql.addSortColumn(new SortColumn(Column.getColumn( "ProjectRoles","ROLENAME"),true));
		if(!ProjectPermissionUtil.getInstance().isAllowedToViewProjectConfigurations()) {
			// no role has id -1, so the list stays empty
			sql.setCriteria(new Criteria(Column.getColumn("ProjectRoles", "ROLEID"), new Long(-1), QueryConstants.EQUAL));
		}
		
		return sql;

	}
/**
 * Ignores vc and returns the product name as the page title.
 */
public String getTitle(ViewContext vc){
		
		String defaultTitle = SDDataManager.getInstance().getProductName();

		return defaultTitle;
	}
}
