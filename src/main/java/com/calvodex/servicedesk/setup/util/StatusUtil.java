/*
 * Reads request status definitions from the StatusDefinition table and turns them into maps, lists
 * or JSON for callers. Rows come from three places: fresh queries built by getStatusDO, the shared
 * status DataObject from HdServiceDeskUtil filtered in memory, or a cache of id-to-[name, color]
 * lists. Other methods find the workflows and life cycles that refer to a status.
 * handleHoldUnHoldOperationForStatusUpdate holds or unholds the requests currently in a status and
 * writes one history row for each. getInstance lazily creates one shared instance, and the class
 * keeps no other state between calls.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class StatusUtil {

	/**
	 * Shared instance, left null until the first getInstance call creates it.
	 */
	private static StatusUtil statusUtil = null;

	private static final Logger LOGGER = Logger.getLogger(StatusUtil.class.getName());

	/**
	 * Synchronizing on the class makes the null check and the assignment one step, so two threads
	 * making the first call at the same time get the same object.
	 */
	public static synchronized StatusUtil getInstance() {
		if (statusUtil == null) {
			statusUtil = new StatusUtil();
		}
		return statusUtil;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
 {
		// Always throws, so the shared instance cannot be copied through clone.
		throw new CloneNotSupportedException();
	}

	/**
	 * Queries every StatusDefinition column. A null criteria returns all rows and a null sort
	 * column leaves the database order, so callers pass only the parts they need.
	 */
	public DataObject getStatusDO(Criteria filterCr, SortColumn sortCln) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
		sql.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
		if (filterCr != null) {
			sql.setCriteria(filterCr);
		}
		if (sortCln != null) {
			sql.addSortColumn(sortCln);
		}
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * Returns null for a null id. Otherwise the map holds OPERATIONSTATUS and MESSAGE and, on
	 * success, an entry keyed by the status id object. For example, id 5 found gives
	 * {OPERATIONSTATUS=Success, MESSAGE=..., 5={ID=5, NAME=..., ...}}.
	 */
	public LinkedHashMap getStatusDetails(Long statusID) throws SDPAPIException, Exception {
		LinkedHashMap hashOutput = null;
		if (statusID != null) {
			hashOutput = new LinkedHashMap();
			Criteria cr = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusID, QueryConstants.EQUAL);
			DataObject statusDO = getStatusDO(cr, null);
			if (statusDO.isEmpty()) {
				LOGGER.log(Level.INFO, "No entry is available for the StatusID: {0}", statusID);
				hashOutput.put("OPERATIONSTATUS", "Failure");
				hashOutput.put("MESSAGE", "No detail is available for StatusID: " + statusID);
			} else {
				hashOutput.put("OPERATIONSTATUS", "Success");
				hashOutput.put("MESSAGE", "Details fetched successfully for StatusID: " + statusID);
				// If the table is absent, the result still reports Success but has no detail
				// entry.
				if (statusDO.containsTable("StatusDefinition")) {
					Row statusRow = statusDO.getRow("StatusDefinition");
					LinkedHashMap hashRow = new LinkedHashMap();
					hashRow.put("ID", statusRow.get("STATUSID"));
					hashRow.put("NAME", statusRow.get("STATUSNAME"));
					hashRow.put("DESCRIPTION", statusRow.get("STATUSDESCRIPTION"));
					hashRow.put("ISPENDING", statusRow.get("ISPENDING"));
					hashRow.put("STOPCLOCK", statusRow.get("STATUSSTOPCLOCK"));
					hashRow.put("ISDELETED", statusRow.get("ISDELETED"));
					hashOutput.put(statusRow.get("STATUSID"), hashRow);
				}
			}
		}
		LOGGER.log(Level.FINE, "Status detail of the StatusID:{0} is as follows {1}", new Object[] { statusID, hashOutput });
		return hashOutput;
	}

	public ArrayList getCompletedStatusIDs() throws Exception {
		ArrayList<Long> completedStatusIDs = new ArrayList<Long>();
		// Passes false, so statuses whose clock is stopped (resolved ones) are included. The list
		// created on the line above is replaced.
		completedStatusIDs = this.getCompletedStatusIDs(false);
		return completedStatusIDs;
	}

	/**
	 * Get non-pending statuses
	 * 
	 * @param excludeResolved
	 *            FALSE - includes resolved statuses <br>
	 *            TRUE - exclude resolved statuses
	 * @return List of completed status IDs
	 * @throws Exception
	 */
	public ArrayList getCompletedStatusIDs(Boolean excludeResolved) throws Exception {
		ArrayList completedStatusIDs = new ArrayList();
		try {
			// Filters the shared status DataObject in memory instead of running a new query.
			DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
			Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, QueryConstants.EQUAL);
			// excludeResolved is unboxed here, so it must not be null. A status with ISPENDING
			// false and STATUSSTOPCLOCK true is returned when it is false and dropped when it is
			// true.
			if (excludeResolved) {
				Criteria statusStopCr = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE,
						QueryConstants.EQUAL);
				statusCr = statusCr.and(statusStopCr);
			}
			Iterator itr = stDO.getRows("StatusDefinition", statusCr);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				completedStatusIDs.add(row.get("STATUSID"));
			}
			LOGGER.log(Level.FINE, "Completed Status IDs are : {0}", completedStatusIDs.toString());
		} catch (Exception ex) {
			// Logs whatever was collected before the failure, then rethrows so the caller sees the
			// error.
			LOGGER.log(Level.SEVERE, "Error while getting completed status IDs : {0}", completedStatusIDs);
			ex.printStackTrace();
			throw ex;
		}
		return completedStatusIDs;
	}

	/**
	 * No deleted filter is applied, so every status appears, with ISDELETED in each entry.
	 */
	public LinkedHashMap getStatusDetails() throws SDPAPIException, Exception {
		LinkedHashMap hashOutput = null;
		// Sorts ascending by name. Because LinkedHashMap keeps insertion order, the per-status
		// entries follow name order after the two header keys.
		SortColumn sortCln = new SortColumn(Column.getColumn("StatusDefinition", "STATUSNAME"), true);
		DataObject statusDO = getStatusDO(null, sortCln);
		if (statusDO.isEmpty()) {
			LOGGER.log(Level.INFO, "No entry is available for the Status");
			hashOutput = new LinkedHashMap();
			hashOutput.put("OPERATIONSTATUS", "Failure");
			hashOutput.put("MESSAGE", "No detail is available for Status");
		} else {
			hashOutput = new LinkedHashMap();
			hashOutput.put("OPERATIONSTATUS", "Success");
			hashOutput.put("MESSAGE", "Status details fetched successfully.");
			Iterator itr = statusDO.getRows("StatusDefinition");
			while (itr.hasNext()) {
				LinkedHashMap hashRow = new LinkedHashMap();
				Row row = (Row) itr.next();
				hashRow.put("ID", row.get("STATUSID"));
				hashRow.put("NAME", row.get("STATUSNAME"));
				hashRow.put("ISDELETED", row.get("ISDELETED"));
				hashOutput.put(row.get("STATUSID"), hashRow);
			}
		}
		LOGGER.log(Level.FINE, "Status detail of all Status is as follows {0}", hashOutput);
		return hashOutput;
	}


	/**
	 * Active statuses, plus the given status even if it has been deleted.
	 */
	public HashMap<Long, ArrayList<Object>> getActiveStatusDefinition(Long statusId) throws Exception {
		// The map comes back as a copy, so adding a deleted status here leaves the cached active
		// map unchanged. For example, active {1, 2} with deleted statusId 7 gives {1, 2, 7}, while
		// an unknown id 9 gives {1, 2}.
		HashMap<Long, ArrayList<Object>> activeStatuses = getStatusDefinition(false);
		if (statusId != null && !activeStatuses.containsKey(statusId)) {
			HashMap<Long, ArrayList<Object>> allStatuses = getStatusDefinition(true);
			if (allStatuses.containsKey(statusId)) {
				activeStatuses.put(statusId, allStatuses.get(statusId));
			}
		}
		return activeStatuses;
	}

	public HashMap<Long, ArrayList<Object>> getStatusDefinition(boolean selectAll) throws Exception {
		HashMap<Long, ArrayList<Object>> statuses;
		ArrayList<String> tableNames = new ArrayList<>();
		tableNames.add("StatusDefinition");
		// Active and all statuses are cached under separate names, and both are registered against
		// the StatusDefinition table.
		String cacheName = selectAll ? "ALL_STATUSES" : "ACTIVE_STATUSES";
		statuses = (HashMap<Long, ArrayList<Object>>) CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, true);
		if (statuses == null) {
			Criteria cr = null;
			if (!selectAll) {
				cr = new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
			}
			DataObject statusDO = getStatusDO(cr, null);
			Iterator itr = statusDO.getRows("StatusDefinition");
			statuses = new HashMap<>();
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Long statusId = (Long) row.get("STATUSID");

				// Position 0 holds the name and position 1 the color. getStatusID and
				// getTrimmedStatusForAPI read by these positions, so the order must not change.
				ArrayList<Object> statusDetails = new ArrayList<>();
				statusDetails.add(row.get("STATUSNAME"));
				statusDetails.add(row.get("STATUSCOLOR"));

				statuses.put(statusId, statusDetails);
			}
			CacheManager.getCacheRepository().addToCache(cacheName, statuses, tableNames);
		}
		// HashMap.clone is shallow: callers can add or remove keys without touching the cached
		// map, but the inner lists are shared with it.
		return (HashMap<Long, ArrayList<Object>>) statuses.clone();
	}

	/**
	 * Looks up the active statuses plus the current status, even if that one is deleted, so a
	 * request's present status still resolves by name.
	 */
	public Long getStatusID(String statusName, Long currentStatusId) throws Exception {
		HashMap<Long, ArrayList<Object>> statuses = getActiveStatusDefinition(currentStatusId);
		for (Map.Entry<Long, ArrayList<Object>> entry : statuses.entrySet()) {
			ArrayList<Object> statusDetail = entry.getValue();
			String name = (String) statusDetail.get(0);
			// Matching ignores case. If two statuses differ only in case, the HashMap iteration
			// order decides which id is returned. Null means no match.
			if (name.equalsIgnoreCase(statusName)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Returns null when statusId is null or is not in the chosen set. selectAll is unboxed, so it
	 * must not be null.
	 */
	public JSONObject getTrimmedStatusForAPI(Long statusId, Boolean selectAll) throws Exception {
		JSONObject statusJSON = null;
		if (statusId != null) {
			HashMap<Long, ArrayList<Object>> statuses = getStatusDefinition(selectAll);
			if (statuses.containsKey(statusId)) {
				ArrayList<Object> list = statuses.get(statusId);
				Object color = list.get(1);
				statusJSON = new JSONObject().put("id", statusId).put("name", list.get(0))
						.put("color", (color == null || "".equals(color)) ? JSONObject.NULL : color);
			}
		}
		return statusJSON;
	}

	public HashMap getStatusWithInternalName(String internalName) throws Exception {
		HashMap statusMap = new HashMap();
		try {
			DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
			Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), internalName, QueryConstants.EQUAL);
			// If several rows share the internal name, the last one overwrites the earlier ones.
			// With no match the map stays empty.
			Iterator itr = stDO.getRows("StatusDefinition", statusCr);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				statusMap.put("id", row.get("STATUSID"));
				statusMap.put("name", row.get("STATUSNAME"));
			}
		} catch (Exception ex) {
			// Errors are printed and swallowed, so callers get an empty or partly filled map
			// instead of an exception.
			ex.printStackTrace();
		}
		return statusMap;
	}

	public HashMap getAllCompletedStatus(Boolean excludeResolved) throws Exception {
		// Passes selectAll false, so deleted statuses are left out.
		return getAllCompletedStatus(excludeResolved, false);
	}

	/**
	 * Criteria pile up: not pending, then optionally not clock-stopped, then optionally not
	 * deleted. The result maps each id to its name. Unlike getCompletedStatusIDs, a failure here
	 * is logged and the partial map returned.
	 */
	public HashMap getAllCompletedStatus(Boolean excludeResolved, boolean selectAll) throws Exception {
		HashMap completedStatusIDMap = new HashMap();
		try {
			DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
			Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, QueryConstants.EQUAL);
			if (excludeResolved) {
				Criteria statusStopCr = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE,
						QueryConstants.EQUAL);
				statusCr = statusCr.and(statusStopCr);
			}
			if (!selectAll) {
				statusCr = statusCr
						.and(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
			}
			Iterator itr = stDO.getRows("StatusDefinition", statusCr);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				completedStatusIDMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
			}
			LOGGER.log(Level.FINE, "Completed Status IDs are : {0}", completedStatusIDMap);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while getting completed status IDs : {0}", completedStatusIDMap);
			ex.printStackTrace();
		}
		return completedStatusIDMap;
	}

	/**
	 * 
	 * @param statusBean
	 *            Status object in JSON format, containing its "id"
	 * @return Workflow ids mapped to their names
	 * @throws Exception
	 */
	public HashMap<Long, String> getWorkFlowUsingStatus(JSONObject statusBean) throws Exception {

		HashMap<Long, String> workflows = new HashMap<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Flow_Builder"));
		Long entityId = ((SDModule) Entity.getByName("status")).getId();
		// Subquery that collects the API names of fields that refer to the status entity. Only
		// workflows whose state field is one of these are kept.
		SelectQuery columnAliasQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
		columnAliasQuery.setCriteria(
		        new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), entityId, QueryConstants.EQUAL));

		DerivedColumn stateRefEntity = new DerivedColumn("API_NAME", columnAliasQuery);

		// Both joins are left joins, but the criteria on statement and attribute columns drop
		// workflows without a matching attribute row.
		Join statementJoin = new Join("Flow_Builder", "Flow_Statement", new String[] { "ID" },
		        new String[] { "WORKFLOWID" }, Join.LEFT_JOIN);
		Join statementAttrJoin = new Join("Flow_Statement", "Flow_Statement_Attribute",
		        new String[] { "STATEMENTID" }, new String[] { "STATEMENTID" }, Join.LEFT_JOIN);

		selectQuery.addJoin(statementJoin);
		selectQuery.addJoin(statementAttrJoin);


		Criteria attrKeyCrit = new Criteria(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTE_KEY"),
		        FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.state_value.toString(), QueryConstants.EQUAL);

		// For id "4" the pattern is *"id":"4"*. The closing quote keeps it from matching "id":"41"
		// in the stored attribute JSON.
		Criteria attrvalCrit = new Criteria(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTE_VALUE"),
		        "*\"id\":\"" + statusBean.getString("id") + "\"*", QueryConstants.LIKE);

		// Only statements that are not deleted count as references.
		Criteria isDelCrit = new Criteria(Column.getColumn("Flow_Statement", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);

		Criteria stateFieldCrit = new Criteria(Column.getColumn("Flow_Builder", "STATE_FIELD_API_KEY"),
		        stateRefEntity, QueryConstants.IN);

		selectQuery.setCriteria(stateFieldCrit.and(attrKeyCrit.and(attrvalCrit).and(isDelCrit)));

		selectQuery.addSelectColumn(Column.getColumn("Flow_Builder", "ID"));
		selectQuery.addSelectColumn(Column.getColumn("Flow_Builder", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("Flow_Builder", "STATE_FIELD_API_KEY"));

		selectQuery.addSelectColumn(Column.getColumn("Flow_Statement", "STATEMENTID"));
		selectQuery.addSelectColumn(Column.getColumn("Flow_Statement", "WORKFLOWID"));
		selectQuery.addSelectColumn(Column.getColumn("Flow_Statement", "ISDELETED"));

		selectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Attribute", "STATEMENTID"));
		selectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTE_KEY"));
		selectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTE_VALUE"));

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

		if (!dataObject.isEmpty())
        {
			// A workflow matched through several statements comes back on several rows but ends up
			// as one map entry keyed by its ID.
			Iterator iterator = dataObject.getRows("Flow_Builder");

			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				workflows.put(row.getLong("ID"), row.getString("NAME"));
			}
		}

		return workflows;
	}

	public void handleHoldUnHoldOperationForStatusUpdate(Long statusId, Boolean stopTimer, Long userId) throws Exception {
		// A null statusId does nothing, and a null userId falls back to the system user for
		// history ownership and locale.
		if (statusId != null) {
			if (userId == null) {
				userId = HdServiceDeskUtil.getInstance().getSystemUser();
			}

			// Loads the requests whose state row has this status, together with the related tables
			// that the code below reads.
			Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statusId, QueryConstants.EQUAL);
			DataObject woDO = WorkOrderUtil.getInstance().getForWorkOrderPersonality(c);
			// Returns before any history object is built when no request uses the status.
			if (woDO.isEmpty() || !woDO.containsTable("WorkOrder")) {
				return;
			}
			LOGGER.log(Level.INFO, "The edited status had some requests");
			Iterator iter = woDO.get("WorkOrder", "WORKORDERID");
			DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
			Locale locale = ResourcesUtil.getInstance().getLocale(userId);
			// History descriptions are taken from the bundle in the acting user's locale.
			SDResourceBundle bnd = new SDResourceBundle(locale);

			// stopTimer is unboxed, so it must not be null. True holds each request and false
			// unholds it.
			if (stopTimer) {
				LOGGER.log(Level.INFO, "It perform Onhold operation");
				while (iter.hasNext()) {
					Long idwo = (Long) iter.next();
					// Each hold call receives woDO, and the single update at the end writes woDO
					// back once all requests are processed.
					WorkOrderUtil.getInstance().requestHoldOperation(idwo, woDO, "hold", null, statusId.toString());
					this.SetHistory(historyDO, idwo, userId, "REQHOLD",
							bnd.getString("sdp.admin.StatusAction.edit.stopTimer"));
				}

			} else {
				LOGGER.log(Level.INFO, "It perform the Unhold operation");
				while (iter.hasNext()) {
					Long idwo1 = (Long) iter.next();
					WorkOrderUtil.getInstance().requestHoldOperation(idwo1, woDO, "unhold", null, statusId.toString());
					Row woRow = woDO.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), idwo1, QueryConstants.EQUAL));
					Long slaId = (Long) woRow.get("SLAID");
					// Escalations are rebuilt only for requests with an SLA, using their due
					// times, site, group and service-request flag.
					if (slaId != null) {
						Long dueByTime = (Long) woRow.get("DUEBYTIME");
						Long frDueByTime = (Long) woRow.get("FR_DUETIME");
						Long siteId = (Long) woRow.get("SITEID");
						Boolean isServiceRequest = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
						Long groupId = null;
						// The group stays null when the queue table is absent or has no row for
						// this request.
						if (woDO.containsTable("WorkOrder_Queue")) {
							Row queueRow = woDO.getRow("WorkOrder_Queue",
									new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), idwo1, QueryConstants.EQUAL));
							groupId = queueRow != null ? (Long) queueRow.get("QUEUEID") : null;
						}
						WorkOrderUtil.getInstance().populateRequestEscalations(idwo1, slaId, dueByTime, frDueByTime, siteId,
								groupId, isServiceRequest, Boolean.TRUE, Boolean.FALSE, false);
					}
					this.SetHistory(historyDO, idwo1, userId, "REQUNHOLD",
							bnd.getString("sdp.admin.StatusAction.edit.startTimer"));
				}
			}
			// History rows for all requests are saved in one add, then the request changes in one
			// update.
			ResourcesUtil.getInstance().add(historyDO);
			WorkOrderUtil.getInstance().update(woDO);
		}
	}

	/**
	 * Builds one history row in memory and adds it to the caller's DataObject. Nothing is saved
	 * until the caller adds that object. The operation time is the moment the row is built.
	 */
	private void SetHistory(DataObject historyDO, Long woID, Long userID, String operation, String desc) throws Exception {
		LOGGER.log(Level.INFO, "Inside SetHistory");
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", woID);
		historyRow.set("OPERATIONOWNERID", userID);
		historyRow.set("DESCRIPTION", desc);
		historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
		historyRow.set("OPERATION", operation);
		historyDO.addRow(historyRow);
	}

	/**
	 * Returns TRUE only when the id exists in the shared status data and its internal name is one
	 * of the seven built-in names. An unknown id gives FALSE.
	 */
	public Boolean isDefaultStatus(Long statusId) throws Exception {
		DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
		ArrayList defaultStatusInternalNames = new ArrayList();
		defaultStatusInternalNames.add("Open");
		defaultStatusInternalNames.add("Onhold");
		defaultStatusInternalNames.add("Assigned");
		defaultStatusInternalNames.add("In Progress");
		defaultStatusInternalNames.add("Resolved");
		defaultStatusInternalNames.add("Closed");
		defaultStatusInternalNames.add("Cancelled");
		Criteria defaultStatusCriteria = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"),
				defaultStatusInternalNames.toArray(), QueryConstants.IN);
		defaultStatusCriteria = defaultStatusCriteria
				.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL));
		Row statusRow = statusDO.getRow("StatusDefinition", defaultStatusCriteria);
		if (statusRow != null) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Checks whether name passed is a default status name or not.
	 */
	public Boolean isDefaultStatusNamePresent(String name) throws Exception {
		Boolean isDefaultValuePresent = Boolean.FALSE;
		// Surrounding spaces are trimmed. A null or empty name is passed on as it is, fails every
		// name check and yields FALSE.
		name = (name != null && !"".equals(name)) ? name.trim() : name;
		try {
			// The database is read only after the name matches a built-in name, ignoring case.
			// TRUE additionally needs a row with that internal name.
			if ("Open".equalsIgnoreCase(name) || "Onhold".equalsIgnoreCase(name) || "Assigned".equalsIgnoreCase(name)
					|| "In Progress".equalsIgnoreCase(name) || "Resolved".equalsIgnoreCase(name)
					|| "Closed".equalsIgnoreCase(name) || "Cancelled".equalsIgnoreCase(name)) {
				DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
				Criteria defaultStatusCriteria = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"),
						name, QueryConstants.EQUAL);
				Row statusRow = statusDO.getRow("StatusDefinition", defaultStatusCriteria);
				if (statusRow != null) {
					isDefaultValuePresent = Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			// Any error is logged and yields FALSE instead of an exception.
			LOGGER.log(Level.SEVERE, "Exception occurred while checking whether status name is default or not");
			e.printStackTrace();
		}

		return isDefaultValuePresent;
	}

	/**
	 * The life cycles whose nodes are the status (a Node of entity "status" in their
	 * Lifecycle_Node_Map): their names by id.
	 */
	public HashMap getLifeCyclesHavingStatus(Long statusId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Lifecycle"));
		query.addJoin(new Join("Lifecycle", "Lifecycle_Node_Map", new String[] { "LIFECYCLEID" }, new String[] { "LIFECYCLEID" }, Join.INNER_JOIN));
		query.addJoin(new Join("Lifecycle_Node_Map", "Node", new String[] { "NODEID" }, new String[] { "NODEID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID"));
		query.addSelectColumn(Column.getColumn("Lifecycle", "NAME"));
		query.setCriteria(new Criteria(Column.getColumn("Node", "ENTITY"), "status", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Node", "ENTITYID"), statusId, QueryConstants.EQUAL)));
		HashMap lifecycles = new HashMap();
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("Lifecycle");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			lifecycles.put(row.get("LIFECYCLEID"), row.get("NAME"));
		}
		return lifecycles;
	}
}
