/*
 * Builds the list-view query for requests linked to the project named by the PROJECTID request
 * parameter. The ISARCHIVE parameter chooses between the active-request query and the
 * archived-request query. Each query is then narrowed for the session user, and RelationalAPI
 * rewrites it before it is returned.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderListViewController;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;

import java.util.logging.Logger;

public class AssociatedProjectRequestsController extends WorkOrderListViewController
{
	private static Logger logger = Logger.getLogger(AssociatedProjectRequestsController.class.getName());
	
	/**
	 * The title is the product name from SDDataManager; the view context is not consulted.
	 */
	public String getTitle(ViewContext vc)
	{
		SDDataManager rh = SDDataManager.getInstance();
		return rh.getProductName();
	}
	
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		// Clear the compiled column objects
		viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);

		String projectId = viewCtx.getRequest().getParameter("PROJECTID");
		boolean isArchiveMode = false;
		SelectQuery mappingSql = null;
		Long userID = (Long)viewCtx.getRequest().getSession().getAttribute("userID");
		
		// Only the exact string "true" selects archive mode, and the flag is also recorded as a
		// view state parameter.
		if("true".equals(viewCtx.getRequest().getParameter("ISARCHIVE")))
		{            
			isArchiveMode = true;
			viewCtx.setStateParameter("ISARCHIVE", "true");
		}
		if(!isArchiveMode)
		{
				mappingSql = ProjectRequestAssociationUtil.getInstance().getActiveRequestSQ(projectId, userID);

				// Active requests are limited by the user's site restriction on the "wo" alias; a
				// null criteria leaves the query's own criteria as the only filter.
				Criteria siteCriteria = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(userID, "wo");
				if (siteCriteria != null) {
					mappingSql.setCriteria(mappingSql.getCriteria().and(siteCriteria));
				}			
		}
		else
		{
				mappingSql = ProjectRequestAssociationUtil.getInstance().getArchiveRequestSQ(projectId, userID);

				// Archived requests use the technician-scope criteria instead of the site
				// criteria, ANDed in the same way when it is non-null.
				Criteria siteArcCriteria = ProjectRequestAssociationUtil.getInstance().getTechnicianScopeCriteria(userID);
				if (siteArcCriteria != null) {
					mappingSql.setCriteria(mappingSql.getCriteria().and(siteArcCriteria));
				}                              
		}
		// The list view receives the query produced by getModifiedQuery, not the one built above.
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(mappingSql);
		return qry;
	}
}
