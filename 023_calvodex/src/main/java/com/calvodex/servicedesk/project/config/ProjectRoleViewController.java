/*
 * Supplies the list view of project roles. fetchAndCacheSelectQuery builds a query over
 * ProjectRoles that returns id, name, description and deleted flag, sorted by role name. It fails
 * with an exception when the current user may not view project configurations. getTitle gives the
 * product name as the view title.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.logging.Logger;

public class ProjectRoleViewController extends SDTableRetrieverAction 
{
	private static Logger logger=Logger.getLogger(ProjectRoleViewController.class.getName());
	
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(new Table("ProjectRoles"));
		sql.addSelectColumn(Column.getColumn("ProjectRoles", "ROLEID","ROLEID"));
		sql.addSelectColumn(Column.getColumn("ProjectRoles", "ROLENAME","ROLENAME"));
		sql.addSelectColumn(Column.getColumn("ProjectRoles", "DESCRIPTION","DESCRIPTION"));
		sql.addSelectColumn(Column.getColumn("ProjectRoles", "ISDELETED","ISDELETED"));
		sql.addSortColumn(new SortColumn(Column.getColumn("ProjectRoles", "ROLENAME"), true));
		// On a failed permission check, the exception built from the auth-error message key is
		// thrown, so the caller receives no query at all.
		if(!ProjectPermissionUtil.getInstance().isAllowedToViewProjectConfigurations())
		{
			sql.setCriteria(new Criteria(Column.getColumn("ProjectRoles", "ROLEID"),new Long(-1L) , 0));
			throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
		}
		return sql;
	}
	
	/**
	 * The title comes from the product name, not from the role data, so it is the same for every
	 * user and every request.
	 */
	public String getTitle(ViewContext vc)
	{
		return SDDataManager.getInstance().getProductName();
	}
}
