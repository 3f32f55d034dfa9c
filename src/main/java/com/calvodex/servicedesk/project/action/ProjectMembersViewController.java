package com.calvodex.servicedesk.project.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.action.SearchSortController;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashMap;

/**
 * View controller for Project Members List View Table.
 */
public class ProjectMembersViewController extends SDTableRetrieverAction
{
	private HashMap alisesMap = null;
	private static MessageUtil messageUtil = MessageUtil.getInstance();
	/**
	 * Method to fetch the SelectQuery for the project members List view.
	 * 
	 * @param viewCtx
	 *            to get the request.
	 * @return {@link SelectQuery}.
	 * @throws Exception
	 */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{		
		// The alias map is rebuilt before the query, so the sort and criteria hooks use the map
		// from this fetch.
		initAliasMap();
		SelectQuery query = getProjectMembersSelectQuery(viewCtx);
		query = (SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(query);
		return query;
	}

	/**
	 * Method to get the title of the list view.
	 * 
	 * @param vc
	 *            {@link ViewContext} not used
	 * @return {@link String}.
	 */
	public String getTitle(ViewContext vc)
	{
		return SDDataManager.getInstance().getProductName();
	}
	
	public SelectQuery getProjectMembersSelectQuery(ViewContext viewCtx) throws Exception
	{
		new SDRequestWrapper(viewCtx.getRequest());
		Object projectid = viewCtx.getRequest().getParameter("projectid");
		// The query starts from all users; the join and criteria below narrow it to members of one
		// project.
		SelectQuery sql = AdminSelectQueryUtil.getInstance().getAllUserSelectQuery((Criteria) null,(SelectQuery) null);
		Range range = new Range(1,10);
		sql.setRange(range);
		// Matches AaaUser.USER_ID to ProjectMembers.USERID.
		Join userJoin = new Join("AaaUser","ProjectMembers",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN);

		sql.addJoin(userJoin);
		sql.addSelectColumn(Column.getColumn("ProjectMembers","*"));
		// The criteria compare PROJECTID with the raw string parameter; only the permission check
		// converts it to a Long.
		sql.setCriteria(new Criteria(Column.getColumn("ProjectMembers","PROJECTID"),projectid,QueryConstants.EQUAL));
		// projectid must be numeric, or NumberFormatException is thrown. Without ViewProject, a
		// PROJECTID -1 condition is ANDed in so no members are listed, and an auth error is
		// recorded on the request's apiForm.
		if(!ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject",new Long((String)projectid),null,null))
		{
			Criteria criter = new Criteria(Column.getColumn("ProjectMembers","PROJECTID"),new Long(-1),QueryConstants.EQUAL);
			sql.setCriteria((sql.getCriteria() != null) ? sql.getCriteria().and(criter) : criter);
			SDPAPIForm apiForm = (SDPAPIForm) viewCtx.getRequest().getAttribute("apiForm");
			apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
		}
		return sql;
	}
	
	/**
	 * Overridden API to set the sort column to the list view.
	 * 
	 * @param query
	 *            to add the sort columns.
	 * @param viewCtx
	 *            to get the request attributes.
	 * @throws Exception
	 */
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception
	{
		super.setSortColumn(query, viewCtx);
		SearchSortController.getInstance().setSortColumn(query, viewCtx, alisesMap);
	}
	
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx)
	{
		super.setCriteria(query, viewCtx);
		SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);
	}
	
	private void initAliasMap() throws Exception
	{
		// Only the role column has an alias, for search and sort.
		this.alisesMap = new HashMap();
		this.alisesMap.put("PROJECTROLEID", new String[] { "ProjectMembers", "PROJECTROLEID", "ProjectRole" });
	}	
}
