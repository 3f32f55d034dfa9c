/*
 * Builds the query behind the project status list page. It starts from the status query that
 * ProjectConfigUtil supplies and sorts it by status name. When the user may not view project
 * configurations, it narrows the query to no rows. It then passes the query through RelationalAPI
 * before returning it, and the page title is the product name.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

public class ProjectStatusViewController extends SDTableRetrieverAction{

	/**
	 * Constructs the SelectQuery object to render the project Status view page
	 * @param viewCtx	Associated viewcontext object
	 * @return 			SelectQuery Object
	 */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception{        
		
		SelectQueryImpl query = getProjectStatusSelectQuery();
		query.addSortColumn(new SortColumn(Column.getColumn("ProjectStatus","STATUSNAME"),true));
		
		if(!ProjectPermissionUtil.getInstance().isAllowedToViewProjectConfigurations()) {
			// no status has id -1, so the list stays empty
			query.setCriteria(new Criteria(Column.getColumn("ProjectStatus", "STATUSID"), new Long(-1), 0));
		}
		
		// The result is cast back to SelectQueryImpl, so getModifiedQuery must return that type or
		// a ClassCastException is thrown.
		query = (SelectQueryImpl)RelationalAPI.getInstance().getModifiedQuery(query);
		return query;
	
		
	}
	public String getTitle(ViewContext vc){
		
		String defaultTitle = SDDataManager.getInstance().getProductName();
		return defaultTitle;
	}
	
	public SelectQueryImpl getProjectStatusSelectQuery() throws Exception{

		return ProjectConfigUtil.getInstance().getProjectStatusSQL();
	}

}
