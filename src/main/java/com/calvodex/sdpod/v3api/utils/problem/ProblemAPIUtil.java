package com.calvodex.sdpod.v3api.utils.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.problem.util.ProblemConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Problems through the v3 API: their category, group and site checks, the people around a problem
 * (its tasks' owners, its incidents' technicians and requesters, its change's owner), the closure
 * actions run on a closed problem, and the history of its sub-modules.
 */
public class ProblemAPIUtil {

	private static final Logger LOGGER = Logger.getLogger(ProblemAPIUtil.class.getName());

	private static ProblemAPIUtil instance;

	/** The key part of a UDF's bean name by its ColumnAliases FIELD_TYPE ("udf_sline_12"). */
	private static final Map<Object, String> UDF_TYPES = new HashMap<>();

	static {
		UDF_TYPES.put("CHAR", "sline");
		UDF_TYPES.put("TEXT", "mline");
		UDF_TYPES.put("PICKLIST", "pick");
		UDF_TYPES.put("CHECKBOX", "multiselect");
		UDF_TYPES.put("RADIO", "radio");
		UDF_TYPES.put("LONG", "long");
		UDF_TYPES.put("INTEGER", "long");
		UDF_TYPES.put("DOUBLE", "double");
		UDF_TYPES.put("DATE", "date");
		UDF_TYPES.put("BOOLEAN", "boolean");
		UDF_TYPES.put("DECIMAL", "decimal");
	}

	protected ProblemAPIUtil() {
	}

	public static synchronized ProblemAPIUtil getInstance() {
		if (instance == null) {
			instance = new ProblemAPIUtil();
		}
		return instance;
	}

	public static Map<Object, String> getUDFTypesDisplayNameMap() {
		return UDF_TYPES;
	}

	// ------------------------------------------------------------------ checks of the input

	/**
	 * The subcategory given (by id or name) if it is a live one of the category; null otherwise.
	 */
	public Long validateAndGetSubCategoryIdForAPI(JSONObject subCategory, Long categoryId, Long oldSubCategoryId) throws Exception {
		return findId("SubCategoryDefinition", "SUBCATEGORYID", subCategory, new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, QueryConstants.EQUAL), oldSubCategoryId);
	}

	/**
	 * The item given (by id or name) if it is a live one of the subcategory; null otherwise.
	 */
	public Long validateAndGetItemIdForAPI(JSONObject item, Long categoryId, Long subCategoryId, Long oldItemId) throws Exception {
		return findId("ItemDefinition", "ITEMID", item, new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subCategoryId, QueryConstants.EQUAL), oldItemId);
	}

	/**
	 * The group given (by id or name) if it is a live one of the site; null otherwise.
	 */
	public Long validateAndGetGroupId(JSONObject group, Long siteId, Long oldGroupId) throws Exception {
		Criteria scope = siteId == null ? null : new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
		return findId("QueueDefinition", "QUEUEID", group, scope, oldGroupId);
	}

	private Long findId(String table, String idColumn, JSONObject given, Criteria scope, Long oldId) throws Exception {
		if (given == null) {
			return null;
		}
		Criteria criteria;
		if (given.has("id") && !given.isNull("id")) {
			criteria = new Criteria(Column.getColumn(table, idColumn), Long.valueOf(given.get("id").toString()), QueryConstants.EQUAL);
		} else if (given.has("name")) {
			String nameColumn = "QueueDefinition".equals(table) ? "QUEUENAME" : "NAME";
			criteria = new Criteria(Column.getColumn(table, nameColumn), given.getString("name"), QueryConstants.EQUAL, false);
		} else {
			return null;
		}
		if (scope != null) {
			criteria = criteria.and(scope);
		}
		DataObject rows = DataAccess.get(table, criteria);
		if (rows.isEmpty()) {
			return null;
		}
		Row row = rows.getFirstRow(table);
		Long id = (Long) row.get(idColumn);
		if (Boolean.TRUE.equals(row.get("ISDELETED")) && !id.equals(oldId)) {
			return null;
		}
		return id;
	}

	/**
	 * Whether the user may put a problem in the site: no site, or one of the user's sites.
	 */
	public boolean validateSiteIdForUser(APIRequest apiRequest, Long siteId) throws Exception {
		if (siteId == null || apiRequest == null || apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		return ServiceDeskUtil.getInstance().getUserSites(apiRequest.userId, "SDP_PROBLEM").containsKey(siteId);
	}

	// ------------------------------------------------------------------ people of a problem

	/**
	 * The owners of the problem's tasks.
	 */
	public List<Long> getProblemTaskOwnerIds(Long problemId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
		query.addJoin(new Join("TaskDetails", "ProblemToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("TaskDetails", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ProblemToTaskDetails", "PROBLEMID"), problemId, QueryConstants.EQUAL));
		return getValues(DataAccess.get(query), "TaskDetails", "OWNERID");
	}

	/**
	 * The technicians of the problem's incidents.
	 */
	public List<Long> getAssociatedIncidentsTechnicianList(Long problemId) throws Exception {
		return getValues(getIncidents(problemId), "WorkOrderStates", "OWNERID");
	}

	/**
	 * The requesters of the problem's incidents.
	 */
	public List<Long> getAssociatedIncidentsRequesterList(Long problemId) throws Exception {
		return getValues(getIncidents(problemId), "WorkOrder", "REQUESTERID");
	}

	private DataObject getIncidents(Long problemId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ProblemToIncidentMapping"));
		query.addJoin(new Join("ProblemToIncidentMapping", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "*"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), problemId, QueryConstants.EQUAL));
		return DataAccess.get(query);
	}

	/**
	 * The owner (technician) of the change the problem is linked with; null when none.
	 */
	public Long getAssociatedChangeOwner(Long problemId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ProblemToChangeMapping"));
		query.addJoin(new Join("ProblemToChangeMapping", "ChangeDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ProblemToChangeMapping", "*"));
		query.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ProblemToChangeMapping", "PROBLEMID"), problemId, QueryConstants.EQUAL));
		List<Long> owners = getValues(DataAccess.get(query), "ChangeDetails", "TECHNICIANID");
		return owners.isEmpty() ? null : owners.get(0);
	}

	private static List<Long> getValues(DataObject dobj, String table, String column) throws Exception {
		List<Long> values = new ArrayList<>();
		if (!dobj.containsTable(table)) {
			return values;
		}
		Iterator<?> rows = dobj.getRows(table);
		while (rows.hasNext()) {
			Object value = ((Row) rows.next()).get(column);
			if (value instanceof Long && !values.contains(value)) {
				values.add((Long) value);
			}
		}
		return values;
	}

	// ------------------------------------------------------------------ closure actions

	/**
	 * The closure actions a closed problem may run (ProblemConstants.PROBLEM_CLOSURE_ACTION_LIST).
	 */
	public ArrayList<String> getEnabledClosureActions() {
		return new ArrayList<>(ProblemConstants.PROBLEM_CLOSURE_ACTION_LIST);
	}

	/**
	 * The closure actions a problem may run, as the _closure_action GET answers them.
	 */
	public void handleClosureActionGet(APIRequest apiRequest) throws Exception {
		JSONArray actions = new JSONArray();
		for (String action : getEnabledClosureActions()) {
			actions.put(new JSONObject().put("name", action));
		}
		EntityOrRelationshipResponse er = apiRequest.er != null ? apiRequest.er : new EntityOrRelationshipResponse("closure_action");
		er.setData(new JSONObject().put("closure_action", actions));
		er.addMessages(new EntityMessages());
		apiRequest.er = er;
	}

	/**
	 * Runs the closure actions asked for on the closed problem: closeincidents closes its incidents,
	 * copyresolution gives them the problem's resolution, pr_not_req and pr_not_tech tell their
	 * requesters and technicians.
	 */
	public void handleClosureAction(APIRequest apiRequest) throws Exception {
		Long problemId = apiRequest.entityId;
		JSONArray actions = apiRequest.inputData.getInputJSON().optJSONArray("closure_action");
		List<Long> incidents = getValues(getIncidents(problemId), "ProblemToIncidentMapping", "WORKORDERID");
		JSONArray done = new JSONArray();
		for (int i = 0; actions != null && i < actions.length(); i++) {
			String action = actions.getJSONObject(i).optString("name").toLowerCase();
			if ("closeincidents".equals(action) && !incidents.isEmpty()) {
				UpdateQueryImpl update = new UpdateQueryImpl("WorkOrderStates");
				update.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), incidents.toArray(), QueryConstants.IN));
				update.setUpdateColumn("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Closed"));
				DataAccess.update(update);
			} else if ("copyresolution".equals(action) && !incidents.isEmpty()) {
				copyResolution(problemId, incidents);
			} else if ("pr_not_req".equals(action)) {
				notifyUsers(problemId, getAssociatedIncidentsRequesterList(problemId), "PB_CLOSE_NOTIFY_REQ");
			} else if ("pr_not_tech".equals(action)) {
				notifyUsers(problemId, getAssociatedIncidentsTechnicianList(problemId), "PB_CLOSE_NOTIFY_TECH");
			}
			done.put(new JSONObject().put("name", action));
		}
		EntityOrRelationshipResponse er = apiRequest.er != null ? apiRequest.er : new EntityOrRelationshipResponse("closure_action");
		er.setData(new JSONObject().put("closure_action", done));
		EntityMessages messages = new EntityMessages(problemId);
		messages.addLocalizedSuccessMessage("problem.closureaction.success");
		er.addMessages(messages);
		apiRequest.er = er;
	}

	private void copyResolution(Long problemId, List<Long> incidents) throws Exception {
		DataObject resolution = DataAccess.get("ProblemResolution", new Criteria(Column.getColumn("ProblemResolution", "PROBLEMID"), problemId, QueryConstants.EQUAL));
		if (resolution.isEmpty()) {
			return;
		}
		Object text = resolution.getFirstValue("ProblemResolution", "RESOLUTION");
		DataObject rows = DataAccess.constructDataObject();
		for (Long incident : incidents) {
			DataAccess.delete(new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), incident, QueryConstants.EQUAL));
			Row row = new Row("RequestResolution");
			row.set("REQUESTID", incident);
			row.set("RESOLUTION", text);
			row.set("LASTUPDATEDTIME", System.currentTimeMillis());
			rows.addRow(row);
		}
		DataAccess.add(rows);
	}

	private void notifyUsers(Long problemId, List<Long> users, String notificationType) throws Exception {
		LOGGER.log(Level.INFO, "Problem {0}: {1} for users {2}", new Object[]{problemId, notificationType, users});
		for (Long user : users) {
			checkAndTriggerNotification(problemId, new ArrayList<>(java.util.Collections.singletonList(notificationType)), user);
		}
	}

	// ------------------------------------------------------------------ notifications

	/**
	 * The notifications of a new problem (PB_ADD_NOTIFY).
	 */
	public void checkAndTriggerNotification(Long problemId) throws Exception {
		ArrayList<String> types = new ArrayList<>();
		types.add("PB_ADD_NOTIFY");
		checkAndTriggerNotification(problemId, types, null);
	}

	/**
	 * The notifications of an updated problem: a newly assigned technician is told (PB_TECH_ASSIGN_NOTIFY).
	 */
	public void checkAndTriggerNotification(Long problemId, Map<String, FieldDiff> differingValues) throws Exception {
		FieldDiff technician = differingValues == null ? null : differingValues.get("technician");
		Object newValue = technician == null ? null : technician.getNewValue();
		if (newValue instanceof JSONObject && ((JSONObject) newValue).has("id")) {
			ArrayList<String> types = new ArrayList<>();
			types.add("PB_TECH_ASSIGN_NOTIFY");
			checkAndTriggerNotification(problemId, types, Long.valueOf(((JSONObject) newValue).get("id").toString()));
		}
	}

	/**
	 * Sends those of the problem's notifications of the given types whose templates are enabled,
	 * each recorded as a Notification row of the problem.
	 */
	public void checkAndTriggerNotification(Long problemId, ArrayList notificationTypes, Long userId) throws Exception {
		DataObject problem = DataAccess.get("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), problemId, QueryConstants.EQUAL));
		if (problem.isEmpty()) {
			return;
		}
		String title = String.valueOf(problem.getFirstValue("Problem", "TITLE"));
		for (Object type : notificationTypes) {
			JSONObject[] templates = com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil.getInstance().getNotificationJSON("Problem", type.toString());
			if (templates.length == 0 || !templates[0].optBoolean("is_enabled", true)) {
				continue;
			}
			String subject = templates[0].optString("subject").replace("$Title", title).replace("$ProblemID", String.valueOf(problemId));
			String content = templates[0].optString("content").replace("$Title", title).replace("$ProblemID", String.valueOf(problemId));
			com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().populateNotificationTable(userId, null, subject, content, type.toString(), null);
		}
	}

	/**
	 * The notification of a request linked with or unlinked from a problem (PB_REQ_ASSOC_NOTIFY).
	 */
	public void handleReqAssociationNotification(EntityEvent event) throws Exception {
		if (event.getType() != EventType.ADD && event.getType() != EventType.DELETE) {
			return;
		}
		JSONObject association = event.getType() == EventType.ADD ? event.new_beanobj : event.old_ro_beanobj;
		JSONObject problem = association == null ? null : association.optJSONObject("problem");
		if (problem != null && problem.has("id")) {
			ArrayList<String> types = new ArrayList<>();
			types.add(event.getType() == EventType.ADD ? "PB_REQ_ASSOC_NOTIFY" : "PB_REQ_DISASSOC_NOTIFY");
			checkAndTriggerNotification(Long.valueOf(problem.get("id").toString()), types, event.request == null ? null : event.request.userId);
		}
	}

	// ------------------------------------------------------------------ tasks, history, cleanup

	/**
	 * The problem's tasks go with it: on its delete, they are deleted.
	 */
	public void handleTaskOperations(EntityEvent event) throws Exception {
		if (event.getType() != EventType.DELETE || event.old_ro_beanobj == null) {
			return;
		}
		Long problemId = event.old_ro_beanobj.getId();
		List<Long> tasks = getValues(DataAccess.get("ProblemToTaskDetails", new Criteria(Column.getColumn("ProblemToTaskDetails", "PROBLEMID"), problemId, QueryConstants.EQUAL)), "ProblemToTaskDetails", "TASKID");
		if (!tasks.isEmpty()) {
			DataAccess.delete(new Criteria(Column.getColumn("ProblemToTaskDetails", "PROBLEMID"), problemId, QueryConstants.EQUAL));
			DataAccess.delete(new Criteria(Column.getColumn("TaskDetails", "TASKID"), tasks.toArray(), QueryConstants.IN));
		}
	}

	/**
	 * Removes what links requests with a deleted problem.
	 */
	public void deleteWOParams(Long problemId) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), problemId, QueryConstants.EQUAL));
		DataAccess.delete(new Criteria(Column.getColumn("ProblemToChangeMapping", "PROBLEMID"), problemId, QueryConstants.EQUAL));
	}

	/**
	 * Keys the map of task template ids (to the copy's links) by the links of the problem template
	 * templateId to the same task templates (ProblemTaskTemplate.MAPPINGID), the ids its task
	 * dependencies name; whether it has any.
	 */
	public boolean handleTaskTemplateIDtoMappingId(Map tempIDtoMappingId, Long templateId) throws Exception {
		DataObject tasks = DataAccess.get("ProblemTaskTemplate", new Criteria(Column.getColumn("ProblemTaskTemplate", "PROBLEMTEMPLATEID"), templateId, QueryConstants.EQUAL));
		Iterator<?> rows = tasks.getRows("ProblemTaskTemplate");
		boolean any = false;
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (tempIDtoMappingId.containsKey(row.get("TEMPLATEID"))) {
				tempIDtoMappingId.put(row.get("MAPPINGID"), tempIDtoMappingId.remove(row.get("TEMPLATEID")));
				any = true;
			}
		}
		return any;
	}

	/**
	 * The history keys of an attachment of a problem's sub-module (impact details, symptoms,
	 * notes): the problem's id under PROBLEMID.
	 */
	public JSONObject fillFKMappingsForProblemSubModuleAttachment(Map<String, Long> entityIDMap) {
		JSONObject mapping = new JSONObject();
		if (entityIDMap != null && entityIDMap.get("problem") != null) {
			mapping.put("PROBLEMID", entityIDMap.get("problem"));
		}
		return mapping;
	}

	/**
	 * The history operation of an attachment of a problem's sub-module: the sub-module's name
	 * before it ("symptoms_attachment_add").
	 */
	public String getOperationNameForProblemSubModuleAttachmentHistory(String operation, Map<String, Long> entityIDMap) {
		if (entityIDMap != null) {
			for (String module : new String[]{"impact_details", "symptoms", "root_cause", "workaround", "resolution", "note"}) {
				if (entityIDMap.containsKey(module)) {
					return module + "_attachment_" + operation;
				}
			}
		}
		return "attachment_" + operation;
	}

	/**
	 * Adds to a sub-module's rows the problem's row with its updated time set to now.
	 */
	public void addProblemRowForUpdatedTime(APIRequest apiRequest, DataObject dobj) throws Exception {
		Long problemId = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getEntityIdInPath("problem");
		if (problemId == null || dobj.containsTable("Problem")) {
			return;
		}
		DataObject problem = DataAccess.get("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), problemId, QueryConstants.EQUAL));
		if (!problem.isEmpty()) {
			Row row = problem.getFirstRow("Problem");
			row.set("UPDATEDTIME", System.currentTimeMillis());
			problem.updateRow(row);
			DataAccess.update(problem);
		}
	}

	/**
	 * The audit line of a change to a problem's sub-module.
	 */
	public void addAuditLogsForProblemSubmoduleOperation(APIRequest apiRequest) {
		LOGGER.log(Level.INFO, "Problem {0}: {1} {2} by user {3}", new Object[]{apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentId(),
				apiRequest.entity == null ? null : apiRequest.entity.getName(), apiRequest.operation, apiRequest.userId});
	}

	/**
	 * The conversations of a problem (its notifications, Notify_Problem; newest first unless sort_order) as the conversation list
	 * gives them: {"conversation": [...], "has_more_rows": ..}.
	 */
	public JSONObject getAllConversationDetails(Long problemId, JSONObject input) throws Exception {
		int start = Math.max(1, input == null ? 1 : input.optInt("start_index", 1));
		int rowCount = input == null ? 100 : input.optInt("row_count", 100);
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Notification"));
		query.addJoin(new Join("Notification", "Notify_Problem", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Notification", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Notify_Problem", "PROBLEMID"), problemId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"), input != null && input.optBoolean("sort_order")));
		JSONArray conversations = new JSONArray();
		Iterator<?> rows = DataAccess.get(query).getRows("Notification");
		int index = 0;
		boolean more = false;
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			index++;
			if (index < start) {
				continue;
			}
			if (conversations.length() == rowCount) {
				more = true;
				break;
			}
			conversations.put(new JSONObject().put("id", String.valueOf(row.get("NOTIFICATIONID"))).put("subject", row.get("NOTIFICATIONTITLE"))
					.put("type", row.get("NOTIFICATIONTYPE")).put("sent_time", new JSONObject().put("value", String.valueOf(row.get("NOTIFICATIONDATE")))));
		}
		return new JSONObject().put("conversation", conversations).put("has_more_rows", more);
	}
}
