/*
 * Builds the list query that shows the other requests in the current request's dependency group.
 * The request id and archive flag come from the HTTP request. The flag picks the active or the
 * archive base query from RequestDependencyUtil. That query is narrowed to the current request's
 * dependency group, leaving out the current request itself, and is returned after RelationalAPI
 * modifies it. The view title is the product name.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;

public class DependencyRequestsController extends WorkOrderListViewController {

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
		String woId = viewCtx.getRequest().getParameter("WorkorderId");
		
		// WorkorderId counts as missing when it is null or the literal text "null", and then woID
		// is used instead; if both are missing, new Long(woId) below throws.
		if(woId==null || "null".equals(woId)) {
			woId = viewCtx.getRequest().getParameter("woID");
		}
		
		boolean isArchiveMode = false;
		SelectQuery mappingSql = null;
		// The request parameter takes precedence over a request attribute of the same name, and
		// only the exact string "true" turns archive mode on.
		String isArc = viewCtx.getRequest().getParameter("IsArchive");
		if (isArc == null) {
			isArc = (String) viewCtx.getRequest().getAttribute("IsArchive");
		}
		if (isArc != null && "true".equals(isArc)) {
			isArchiveMode = true;
			viewCtx.setStateParameter("IsArchive", "true");
		}
		// The group id is looked up before the base query is chosen, because both branches below
		// filter on it.
		Long reqDependencyID=RequestDependencyUtil.getInstance().getDependentGrpId(new Long(woId));
		if (!isArchiveMode) {
			mappingSql = RequestDependencyUtil.getInstance().getActiveRequestSQ();
		} else {
			mappingSql = RequestDependencyUtil.getInstance().getArchiveRequestSQ();
		}
		
		// Any criteria already on the base query are kept, and the two new conditions are ANDed
		// onto them.
		Criteria existing = mappingSql.getCriteria();
		
		// Other requests in the same dependency group, excluding the current one
		if (existing == null) {
			Criteria woCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
			mappingSql.setCriteria(woCri.and(new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), reqDependencyID, QueryConstants.EQUAL)));
		} else {
			Criteria woCri = new Criteria(Column.getColumn("WODependency", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
			existing = existing.and(woCri);
			mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("WODependency", "REQDEPENDENCYID"), reqDependencyID, QueryConstants.EQUAL)));
		}

		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(mappingSql);
		return qry;
	}

	@Override
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

}
