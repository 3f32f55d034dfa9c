/*
 * Builds the query behind a change list table and turns its results into the view model.
 * updateViewModel drives the flow. It calls fetchAndCacheSelectQuery, which starts from the custom
 * view's query and adds the initiator join. It then stacks criteria from the list TYPE, a related
 * work order, an optional search, the site and group restriction and a project filter. Request
 * parameters such as WORKORDERID, REQUESTTYPE, CATEGORYID and forwardedFrom are copied into view
 * state, so later requests on the same view keep them when the parameter is absent. setSortColumn
 * appends a CHANGEID sort after the framework's own sort.
 */
package com.adventnet.servicedesk.change.controller;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.CMPlanningReview;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;

import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChangeListController extends TableRetrieverAction {

	private static Logger logger = Logger.getLogger(ChangeListController.class.getName());
	/**
	 * Resolved lazily on the first fetchAndCacheSelectQuery from that request's resources, then
	 * reused by this instance for later requests; it supplies the license error message.
	 */
	private ResourceBundle bnd = null;
	/**
	 * Also set lazily on first use; it is used only for the module check and for saving the view
	 * preference.
	 */
	private HdServiceDeskUtil hdSDUtil = null;

	/**
	 * Builds the table model for one request, unless the context already holds cached data; in
	 * that case the existing model is kept and nothing is queried.
	 */
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		initializeReferences();
		if (viewCtx.getCachedData() != null) {
			return;
		}
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		HttpServletRequest request = viewCtx.getRequest();

		HashMap criteriaMap = getCustomCriteria(tableViewDO, request);// custom search criteria

		// Both getModifiedQuery and getViewData receive the clone. The result of getModifiedQuery,
		// not the clone, is what other code can read back from the request-local cache under
		// CHANGE_QUERY.
		SelectQuery query = fetchAndCacheSelectQuery(viewCtx);
		query = (SelectQuery) query.clone();
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(query);
		RelationalAPI.getInstance().getSelectSQL(qry);
		ServiceDeskUtil.getInstance().setToLocalCache("CHANGE_QUERY", qry, request);
		logger.log(Level.FINE, "updateviewmodel():: The change query in cache" + qry);
		ViewData viewData = getViewData(query, viewCtx, criteriaMap);// view data
		logger.log(Level.FINE, "updateviewmodel():: ViewData " + viewData);
		// Order matters: the model is initialised and given the request before it is set on the
		// context, and state parameters are saved from that model afterwards.
		TableViewModel viewModel = new TableViewModel(viewData.getModel(), viewCtx);
		viewModel.init();
		viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());
		viewCtx.setViewModel(viewModel);
		setStateParameters(viewCtx, viewModel);
		updateDCAIfNecessary(viewCtx);
	}

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		if (bnd == null) {
			bnd = ResourcesUtil.getInstance().getResourceBundle(viewCtx.getRequest());
		}
		if (hdSDUtil == null) {
			hdSDUtil = HdServiceDeskUtil.getInstance();
		}
		if (!hdSDUtil.isModuleEnabled("ChangeModule")) {
			throw new Exception(bnd.getString("sdp.change.license.error"));
		}

		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
		SelectQuery query = getSelectQuery(customViewId, viewCtx);
		// Every row gets the initiator's SDUser USERID and ISVIPUSER, joined on INITIATORID.
		query.addJoin(new Join("ChangeDetails", "SDUser", new String[] { "INITIATORID" }, new String[] { "USERID" }, "ChangeDetails", "SDUser", 1));
		query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		query.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER", "ISVIPUSER"));

		// The request parameter wins; otherwise the value saved in view state is used. Whatever is
		// found is saved again, so paging or sorting requests without the parameter keep filtering
		// by the same work order. REQUESTTYPE below follows the same pattern.
		String workorderId = viewCtx.getRequest().getParameter("WORKORDERID");
		if (workorderId == null) {
			workorderId = (String) viewCtx.getStateParameter("WORKORDERID");
		}
		if (workorderId != null) {
			viewCtx.setStateParameter("WORKORDERID", workorderId);
		}
		String type = viewCtx.getRequest().getParameter("TYPE");
		String requestType = viewCtx.getRequest().getParameter("REQUESTTYPE");
		if (requestType == null) {
			requestType = (String) viewCtx.getStateParameter("REQUESTTYPE");
		}
		if (requestType != null) {
			viewCtx.setStateParameter("REQUESTTYPE", requestType);
		}

		String hasChange = null;
		String hasCausedByChange = null;

		String changed = viewCtx.getRequest().getParameter("CHANGED");
		ServiceDeskUtil.getInstance().getUserId();
		// Only an explicit CHANGED=true request saves TYPE as the account's CHANGE_VIEW
		// preference; the category-scoped types OPEN_PR_CAT and CLOSED_PR_CAT are never saved.
		if (changed != null && "true".equals(changed) && !type.equals("OPEN_PR_CAT") && !type.equals("CLOSED_PR_CAT")) {
			hdSDUtil.setUserPreference(WebClientUtil.getAccountId(), "CHANGE_VIEW", type);
		}

		String[] joinColumnName = { "WORKORDERID" };
		new Join("WorkOrder", "WorkOrder_Fields", joinColumnName, joinColumnName, "wo", "WorkOrder_Fields", 1);

		String colNames = viewCtx.getRequest().getParameter("columnNames");
		String colValues = viewCtx.getRequest().getParameter("columnValues");
		// Both columnNames and columnValues must be present; one alone leaves the saved search
		// untouched.
		if (colNames != null && colValues != null) {
			viewCtx.setStateParameter("SEARCH_COLUMN", colNames);
			viewCtx.setStateParameter("SEARCH_VALUE", colValues);
		}

		// Precondition: once REQUESTTYPE is known, WORKORDERID must be present and parse as a
		// long. The work order's HASCHANGE and HASCAUSEDBYCHANGE flags are read here and later
		// compared against the string "true".
		if (requestType != null) {
			DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(workorderId));
			Row woRow = woDO.getRow("WorkOrder");
			hasChange = woRow.get("HASCHANGE").toString();
			hasCausedByChange = woRow.get("HASCAUSEDBYCHANGE").toString();
			// requestchange pairs with the work order's caused-by-change flag, and causedbychange
			// with its change flag. Each branch adds the matching mapping table's CHANGEID under
			// its own alias, CAUSEDBYCHGID or CHGID.
			if ("requestchange".equalsIgnoreCase(requestType) && "true".equalsIgnoreCase(hasCausedByChange)) {
				query.addSelectColumn(Column.getColumn("IncidentCausedByChange", "CHANGEID", "CAUSEDBYCHGID"));
				query.addJoin(new Join("ChangeDetails", "IncidentCausedByChange", new String[] { "CHANGEID" }, new String[] { "CHANGEID" }, "ChangeDetails", "IncidentCausedByChange", 1));
				// replace the plain CHANGEID column with a distinct one at the first position
				if (query.removeSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"))) {
					Column col = new Column("ChangeDetails", "CHANGEID");
					col = col.distinct();
					col.setColumnName("CHANGEID");
					col.setTableAlias("ChangeDetails");
					query.addSelectColumn(col, 0);
				}
			} else if ("causedbychange".equalsIgnoreCase(requestType) && "true".equalsIgnoreCase(hasChange)) {
				query.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "CHANGEID", "CHGID"));
				query.addJoin(new Join("ChangeDetails", "IncidentToChangeMapping", new String[] { "CHANGEID" }, new String[] { "CHANGEID" }, "ChangeDetails", "IncidentToChangeMapping", 1));
				// Same rewrite as the first branch. The distinct CHANGEID keeps the name CHANGEID
				// and the alias ChangeDetails, so setSortColumn still finds it by name. The
				// rewrite only happens if the plain column was present to remove.
				if (query.removeSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"))) {
					Column col = new Column("ChangeDetails", "CHANGEID");
					col = col.distinct();
					col.setColumnName("CHANGEID");
					col.setTableAlias("ChangeDetails");
					query.addSelectColumn(col, 0);
				}
			}
		}

		Criteria existingCrit = query.getCriteria();
		Criteria newCriteria = null;

		ServiceDeskUtil.getInstance().getLoggedInUserID(viewCtx.getRequest());
		String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
		String selectedType = viewCtx.getRequest().getParameter("TYPE");
		if (forwardedFrom == null) {
			forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
		}
		if (forwardedFrom != null) {
			viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
		}
		logger.log(Level.INFO, "fetchandcacheselectquery():: forwarded from : {0}", forwardedFrom);
		logger.log(Level.FINE, "fetchandcacheselectquery():: The request type" + requestType + " the type " + type);
		// A missing TYPE means ALL, which adds no status criteria; an unrecognised value also
		// leaves newCriteria null.
		if (type == null) {
			type = "ALL";
		}

		// Both ids are statuses of the Close stage. OPEN compares WFSTATUSID against both with
		// comparator 1 joined by and, while CLOSED uses comparator 0 joined by or; CLOSED_PR_CAT
		// checks only the Completed id.
		Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
		Long rejectedID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
		if (!type.equals("ALL")) {
			if (type.equals("OPEN")) {
				newCriteria = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1);
				newCriteria = newCriteria.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, 1));
			} else if (type.equals("CLOSED")) {
				newCriteria = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 0);
				newCriteria = newCriteria.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, 0));
			} else if (type.equals("MY_OPEN") || type.equals("MY_APPROVED") || type.equals("MY_UNAPPROVED") || type.equals("MY_CLOSED")) {
				// The MY_ types get their criteria from CMQueryUtil; a null result leaves the list
				// without a type filter.
				Criteria roleCrit = CMQueryUtil.getInstance().getChangeIdsAssociatedWithUser(type);
				if (roleCrit != null) {
					newCriteria = roleCrit;
				}
			} else if (type.equals("UNASSIGNED")) {
				newCriteria = new Criteria(Column.getColumn("ChangeDetails", "TECHNICIANID"), null, 0);
			} else if (type.equals("OPEN_PR_CAT")) {
				// Precondition for both category types: CATEGORYID must be in the request and
				// parse as a long, otherwise building the criteria throws.
				newCriteria = new Criteria(Column.getColumn("ChangeDetails", "CATEGORYID"), new Long(viewCtx.getRequest().getParameter("CATEGORYID")), 0);
				Criteria newCriteria1 = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1);
				newCriteria1 = newCriteria1.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, 1));
				newCriteria = newCriteria.and(newCriteria1);
			} else if (type.equals("CLOSED_PR_CAT")) {
				newCriteria = new Criteria(Column.getColumn("ChangeDetails", "CATEGORYID"), new Long(viewCtx.getRequest().getParameter("CATEGORYID")), 0);
				Criteria comp = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 0);
				newCriteria = newCriteria.and(comp);
			}
		}
		// Saved after the type criteria are built, so it does not feed this request's category
		// filter, which reads the request parameter directly.
		if (viewCtx.getRequest().getParameter("CATEGORYID") != null) {
			viewCtx.setStateParameter("CATEGORYID", viewCtx.getRequest().getParameter("CATEGORYID"));
		}

		// A search forwarded from elsewhere replaces the type criteria entirely rather than adding
		// to them.
		if ((forwardedFrom != null) && ("Search".equals(selectedType))) {
			newCriteria = ProblemAndChangeUtil.getInstance().getSearchCriteria("Change", forwardedFrom);
		}

		// Criteria are combined with and in a fixed order: view criteria, type or search, site and
		// group restriction, related change filter, then project filter.
		if (existingCrit == null) {
			existingCrit = newCriteria;
		} else {
			existingCrit = existingCrit.and(newCriteria);
		}

		// A null restriction adds nothing; if no criteria exist yet, the restriction becomes the
		// whole criteria.
		Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
		if (existingCrit != null) {
			if (siteAndGroupCrit != null) {
				existingCrit = existingCrit.and(siteAndGroupCrit);
			}
		} else {
			existingCrit = siteAndGroupCrit;
		}
		Criteria chngCrit = null;
		// The related change filter is built only when the matching mapping row exists for the
		// work order. It compares the mapping's CHANGEID, on the table joined above, with the work
		// order's change id (comparator 1) or with null (comparator 0).
		if (requestType != null) {
			DataObject chgDO = null;
			String changeId = null;
			Row chgRow = null;

			if ("requestchange".equalsIgnoreCase(requestType) && "true".equalsIgnoreCase(hasCausedByChange)) {
				chgDO = CMPlanningReview.getInstance().getChangeDOforWOID(workorderId, "causedbychange");
				if (!chgDO.isEmpty()) {
					chgRow = chgDO.getRow("IncidentCausedByChange");
					changeId = chgRow.get("CHANGEID").toString();
					chngCrit = new Criteria(new Column("IncidentCausedByChange", "CHANGEID"), changeId, 1).or(new Criteria(new Column("IncidentCausedByChange", "CHANGEID"), null, 0));
				}
			} else if ("causedbychange".equalsIgnoreCase(requestType) && "true".equalsIgnoreCase(hasChange)) {
				chgDO = CMPlanningReview.getInstance().getChangeDOforWOID(workorderId, "change");
				if (!chgDO.isEmpty()) {
					chgRow = chgDO.getRow("IncidentToChangeMapping");
					changeId = chgRow.get("CHANGEID").toString();
					chngCrit = new Criteria(new Column("IncidentToChangeMapping", "CHANGEID"), changeId, 1).or(new Criteria(new Column("IncidentToChangeMapping", "CHANGEID"), null, 0));
				}
			}
		}
		logger.log(Level.FINE, "fetchandcacheselectquery():: change req type: " + requestType + "  with Change Crit " + chngCrit);

		if (existingCrit != null) {
			if (chngCrit != null) {
				existingCrit = existingCrit.and(chngCrit);
			}
		} else {
			existingCrit = chngCrit;
		}

		existingCrit = excludeAssociatedProjects(viewCtx, existingCrit);

		query.setCriteria(existingCrit);
		logger.log(Level.FINE, "fetchandcacheselectquery():: The query.. " + query);
		return query;
	}

	/**
	 * When FROM is Filter and PROJECTID is given, adds a test of ChangeDetails.CHANGEID against a
	 * subquery over ChangeToProjects; otherwise it returns crit unchanged, which may be null. The
	 * subquery reads every ChangeToProjects row, and PROJECTID itself is only saved to view state.
	 */
	private Criteria excludeAssociatedProjects(ViewContext viewCtx, Criteria crit) throws Exception {
		HttpServletRequest request = viewCtx.getRequest();
		if (("Filter".equals(request.getParameter("FROM"))) && (request.getParameter("PROJECTID") != null)) {
			viewCtx.setStateParameter("PROJECTID", request.getParameter("PROJECTID"));
			SelectQueryImpl dcSQL = new SelectQueryImpl(new Table("ChangeToProjects"));
			dcSQL.addSelectColumn(Column.getColumn("ChangeToProjects", "CHANGEID"));
			DerivedColumn dc = new DerivedColumn("CHANGEID", dcSQL);
			// changes not already associated with any project
			Criteria filterCrit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), dc, 9);

			if (crit != null) {
				crit = crit.and(filterCrit);
			} else {
				crit = filterCrit;
			}
		}
		return crit;
	}

	@Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) {
		super.setSortColumn(query, viewCtx);
		List sortCol = query.getSortColumns();
		boolean chPresent = false;
		Column chCol = null;
		for (int i = 0; i < sortCol.size(); i++) {
			SortColumn scolumn = (SortColumn) sortCol.get(i);
			if (scolumn.getColumnName().equals("CHANGEID")) {
				chPresent = true;
				break;
			}
		}
		if (!chPresent) {
			List sColumns = query.getSelectColumns();
			for (int j = 0; j < sColumns.size(); j++) {
				Column col = (Column) sColumns.get(j);
				if (col.getColumnName().equals("CHANGEID")) {
					chCol = col;
					break;
				}
			}
			if (chCol != null) {
				query.addSortColumn(new SortColumn(chCol, true));
			}
		}
		logger.log(Level.FINE, "fetchandcacheselectquery():: query after sort column " + query);
	}

	/**
	 * The title is the product name, whatever the view.
	 */
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

}
