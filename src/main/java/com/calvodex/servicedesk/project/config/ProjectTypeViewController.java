/*
 * Builds the query for the project type list page from ProjectTypeDefinition, sorted by type name.
 * It selects the id, name, colour, description and deleted flag under aliases equal to their
 * column names, which ProjectTypeTransformer reads back for each row. Users without permission to
 * view project configurations get a query that matches no type. The page title is the product
 * name.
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

public class ProjectTypeViewController extends SDTableRetrieverAction{
	
	private static Logger logger = Logger.getLogger(ProjectTypeViewController.class.getName());	
	/**
	 * Constructs the SelectQuery object to render the project Type view page
	 * @param viewCtx	Associated viewcontext object
	 * @return 		SelectQuery object
	 */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception{ 
        
		// A new query is built on each call, so the permission-based criteria from one request
		// never carry into another.
		SelectQuery sql = new SelectQueryImpl(new Table("ProjectTypeDefinition"));
		sql.addSelectColumn(Column.getColumn( "ProjectTypeDefinition","PROJECTTYPEID", "PROJECTTYPEID"));
		sql.addSelectColumn(Column.getColumn( "ProjectTypeDefinition","PROJECTTYPENAME", "PROJECTTYPENAME"));
		sql.addSelectColumn(Column.getColumn( "ProjectTypeDefinition","PROJECTTYPECOLOR", "PROJECTTYPECOLOR"));
		sql.addSelectColumn(Column.getColumn( "ProjectTypeDefinition","DESCRIPTION", "DESCRIPTION"));
		sql.addSelectColumn(Column.getColumn( "ProjectTypeDefinition","ISDELETED", "ISDELETED"));
		sql.addSortColumn(new SortColumn(Column.getColumn( "ProjectTypeDefinition","PROJECTTYPENAME"),true));
		// Without this criteria the query has none and returns all types, including those flagged
		// deleted, which the transformer greys rather than hides.
		if(!ProjectPermissionUtil.getInstance().isAllowedToViewProjectConfigurations()) {
			// no project type has id -1, so the list stays empty
			sql.setCriteria(new Criteria(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPEID"), new Long(-1), QueryConstants.EQUAL));
		}
		
		return sql;
	}
	
	public String getTitle(ViewContext vc){
		
		String defaultTitle = SDDataManager.getInstance().getProductName();
		
		return defaultTitle;
	}

}
