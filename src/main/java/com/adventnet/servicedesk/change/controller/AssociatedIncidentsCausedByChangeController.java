/*
 * Lists the incident work orders recorded as caused by a given change. fetchAndCacheSelectQuery
 * first requires the change module to be enabled. It then builds either the live query or the
 * archive query, depending on the ISARCHIVE parameter. Both builders start from a base query that
 * carries the user's list-view criteria, join the cause mapping table, and AND in an equality on
 * that table's CHANGEID. The built query is passed through RelationalAPI.getModifiedQuery, and
 * that result is what the view runs.
 */
package com.adventnet.servicedesk.change.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderListViewController;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssociatedIncidentsCausedByChangeController extends WorkOrderListViewController {

	private static Logger logger = Logger.getLogger(AssociatedIncidentsCausedByChangeController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		// This runs before the license check, so COLUMN_OBJECTS is reset even when the method then
		// throws.
		viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
		String changeId = (String) viewCtx.getRequest().getParameter("CHANGEID");
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			throw new Exception("License Error : Change module is not enabled");
		}

		boolean isArchiveMode = false;
		SelectQuery mappingSql = null;
		// Only the exact string "true" selects archive mode. The flag is also stored as a view
		// state parameter.
		if ("true".equals(viewCtx.getRequest().getParameter("ISARCHIVE"))) {
			isArchiveMode = true;
			viewCtx.setStateParameter("ISARCHIVE", "true");
		}
		if (!isArchiveMode) {
			mappingSql = getActiveRequestSQ(changeId);
		} else {
			mappingSql = getArchiveRequestSQ(changeId);
		}
		
		// The query the view runs is the modified copy cast back to SelectQuery, not mappingSql
		// itself. Its SQL text is logged at INFO.
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(mappingSql);
		String q = RelationalAPI.getInstance().getSelectSQL(qry);
		logger.log(Level.INFO, "QUERY >>> {0}",q);
		return qry;
	}

	/**
	 * The user id placed in userMap drives both the incident view criteria string and the base
	 * "Change" query. WorkOrder is joined under the alias "wo".
	 */
	private SelectQuery getActiveRequestSQ(String changeId) throws Exception {
		HashMap userMap = new HashMap();
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long user_id = sdUtil.getUserId();
		userMap.put("USER_ID", user_id);
		String listViewCrit = WorkOrderUtil.getInstance().getIncidentViewForChange(userMap);
		SelectQuery mappingSql = HdSelectQueryUtil.getInstance().getSelectQuery(null, listViewCrit,
				"Change", userMap, null);
		mappingSql.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
		mappingSql.addJoin(new Join("WorkOrder", "WorkOrder_Fields",
				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
				"wo", "WorkOrder_Fields", Join.LEFT_JOIN));
		mappingSql.addSelectColumn(
				Column.getColumn("IncidentCausedByChange", "CHANGEID"));
        mappingSql.addSelectColumn(
                Column.getColumn("IncidentCausedByChange", "WORKORDERID"));
		mappingSql.addJoin(new Join("WorkOrder", "IncidentCausedByChange",
				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
				"wo", "IncidentCausedByChange", Join.LEFT_JOIN));

		// The mapping table is left-joined, so work orders without a mapping row have a null
		// CHANGEID. The equality therefore keeps only incidents mapped to this change. A base
		// criteria, when present, is ANDed with it rather than replaced.
		Criteria existing = mappingSql.getCriteria();
		Criteria incidentToChangeCrit = new Criteria(
				Column.getColumn("IncidentCausedByChange", "CHANGEID"), changeId, QueryConstants.EQUAL);
		if (existing == null) {
			mappingSql.setCriteria(incidentToChangeCrit);
		} else {
			mappingSql.setCriteria(existing.and(incidentToChangeCrit));
		}
		return mappingSql;
	}

	/**
	 * Works like the live builder but on the archive tables. The join here takes no alias.
	 */
	private SelectQuery getArchiveRequestSQ(String changeId) throws Exception {
		SelectQuery mappingSql = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userID = sdUtil.getUserId();
		Criteria ct = SDArchiveQueryUtil.getInstance()
				.getArchiveListViewCritForChange(userID, sdUtil.getUserType());
		// This replaces whatever criteria the base query carried, so the branch below sees ct as
		// the existing criteria.
		mappingSql.setCriteria(ct);
		mappingSql.addSelectColumn(
				Column.getColumn("Arc_InciCausedByChange", "CHANGEID"));
        mappingSql.addSelectColumn(
                Column.getColumn("Arc_InciCausedByChange", "WORKORDERID"));
		mappingSql.addJoin(new Join("Arc_WorkOrder", "Arc_InciCausedByChange",
				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
	
		Criteria existing = mappingSql.getCriteria();
		Criteria incidentToChangeCrit = new Criteria(
				Column.getColumn("Arc_InciCausedByChange", "CHANGEID"), changeId, QueryConstants.EQUAL);
		if (existing == null) {
			mappingSql.setCriteria(incidentToChangeCrit);
		} else {
			mappingSql.setCriteria(existing.and(incidentToChangeCrit));

			
		}
		return mappingSql;
	}

	/**
	 * Returns the product name without HTML encoding.
	 */
	@Override
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

}
