/*
 * Builds the database query behind one project's milestone list view. fetchAndCacheSelectQuery
 * resets the model's compiled column objects and rebuilds the alias map. It then starts from the
 * shared milestone query and limits it to the project named by the projectid request parameter. If
 * the user may not view milestones, the query is narrowed further and an authorization error is
 * recorded on the API form. The result goes through RelationalAPI's query modification. The sort
 * and criteria hooks hand the alias map to SearchSortController, and that map stays null until
 * fetchAndCacheSelectQuery has run at least once on this instance.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.action.SearchSortController;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashMap;

public class MileStoneViewController extends SDTableRetrieverAction
{
	/**
	 * Per-instance map from a list column name to a three-element array (table, column, third
	 * name), passed to SearchSortController for sorting and searching; rebuilt on every fetch.
	 */
	private HashMap alisesMap = null;
	private static MessageUtil messageUtil = MessageUtil.getInstance();
	/**
	 * Method to fetch the SelectQuery for the MileStone List view.
	 * 
	 * @param viewCtx
	 *            to get the request and the view model.
	 * @return {@link SelectQuery}.
	 * @throws Exception
	 */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		// Stores null under COLUMN_OBJECTS in the model's compiled data on every fetch, before the
		// query for this request is built.
		viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
		// Must run before the sort and criteria hooks are called, since those read alisesMap.
		initAliasMap();
		SelectQuery query = getMileStoneSelectQuery(viewCtx);
		query = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(query);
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
		alisesMap = new HashMap();
		// For example, sorting or searching on CREATEDBY goes through the entry {MileStoneDetails,
		// CREATEDBY, UserName}.
		alisesMap.put("CREATEDBY", new String[] { "MileStoneDetails", "CREATEDBY", "UserName" });
		alisesMap.put("OWNERID", new String[] { "MileStoneDetails", "OWNERID", "UserName" });
		alisesMap.put("STATUSID", new String[] { "MileStoneDetails", "STATUSID", "ProjectStatusName" });
		alisesMap.put("PRIORITYID", new String[] { "MileStoneDetails", "PRIORITYID", "PriorityName" });
	}
	
	private SelectQueryImpl getMileStoneSelectQuery(ViewContext viewCtx) throws Exception
	{
		// projectid must be a numeric request parameter; otherwise each new Long(projectid) below
		// throws NumberFormatException.
		String projectid = viewCtx.getRequest().getParameter("projectid");
		SelectQueryImpl milestoneQuery = MileStoneUtil.getInstance().getMileStoneDetailsSelectQuery();
		// setCriteria replaces whatever criteria the base milestone query carried with the
		// project-scope criteria.
		Criteria crit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone", "MileStoneDetails", new Long(projectid), null);
		milestoneQuery.setCriteria(crit);
		milestoneQuery.addSortColumn(new SortColumn("MileStoneDetails","SCHEDULEDSTARTTIME",true));
		// Milestone id is the second sort key, so rows with the same scheduled start time keep a
		// fixed relative order.
		milestoneQuery.addSortColumn(new SortColumn("MileStoneDetails","MILESTONEID",true));
		if(!ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewMileStone",new Long(projectid),ServiceDeskUtil.getInstance().getUserId(),null))
		{
			// When permission is missing, the query is not dropped; it is restricted to milestone
			// id -1 and the denial is reported through the API form.
			Criteria criter = new Criteria(Column.getColumn("MileStoneDetails","MILESTONEID"),new Long(-1),QueryConstants.EQUAL);
			// ANDs onto the scope criteria when present; otherwise the -1 criterion stands alone.
			milestoneQuery.setCriteria((milestoneQuery.getCriteria() != null) ? milestoneQuery.getCriteria().and(criter) : criter);
			SDPAPIForm apiForm = (SDPAPIForm) viewCtx.getRequest().getAttribute("apiForm");
			// Expects the apiForm request attribute to be set before the list view is fetched.
			apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
		}
		return milestoneQuery;
	}

}
