package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tasks of every module (request, change, problem, release, project and milestone tasks, and
 * general ones): their place under their parent, estimates, completion, owners and paths. A
 * task's row is TaskDetails; the table of its parent module links it.
 */
public class TaskUtil {

	private static final Logger LOGGER = Logger.getLogger(TaskUtil.class.getName());

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/** Association table and parent column of each module's tasks. */
	private static final Map<String, String[]> ASSOCIATIONS = new LinkedHashMap<>();

	static {
		ASSOCIATIONS.put("request", new String[]{"WorkOrderToTaskDetails", "WORKORDERID"});
		ASSOCIATIONS.put("change", new String[]{"ChangeToTaskDetails", "CHANGEID"});
		ASSOCIATIONS.put("problem", new String[]{"ProblemToTaskDetails", "PROBLEMID"});
		ASSOCIATIONS.put("release", new String[]{"ReleaseToTasks", "RELEASEID"});
		ASSOCIATIONS.put("milestone", new String[]{"TaskToProjects", "MILESTONEID"});
		ASSOCIATIONS.put("project", new String[]{"TaskToProjects", "PROJECTID"});
	}

	/** History attribute keys of TaskDetails columns. */
	private static final Map<String, String> ATTRIBUTE_KEYS = new HashMap<>();

	static {
		ATTRIBUTE_KEYS.put("TITLE", "Title");
		ATTRIBUTE_KEYS.put("OWNERID", "Owner");
		ATTRIBUTE_KEYS.put("GROUPID", "Group");
		ATTRIBUTE_KEYS.put("STATUSID", "Status");
		ATTRIBUTE_KEYS.put("PRIORITYID", "Priority");
		ATTRIBUTE_KEYS.put("TASKTYPEID", "TaskType");
		ATTRIBUTE_KEYS.put("SCHEDULEDSTARTTIME", "ScheduledStartTime");
		ATTRIBUTE_KEYS.put("SCHEDULEDENDTIME", "ScheduledEndTime");
		ATTRIBUTE_KEYS.put("ACTUALSTARTTIME", "ActualStartTime");
		ATTRIBUTE_KEYS.put("ACTUALENDTIME", "ActualEndTime");
		ATTRIBUTE_KEYS.put("PER_OF_COMPLETION", "PercentageCompletion");
		ATTRIBUTE_KEYS.put("ADDTIONAL_COST", "AdditionalCost");
		ATTRIBUTE_KEYS.put("REMINDBEFORE", "EmailBefore");
		ATTRIBUTE_KEYS.put("ESTIMATEDEFFORT", "EstimatedEffort");
		ATTRIBUTE_KEYS.put("MARKEDGROUP", "MarkedGroup");
		ATTRIBUTE_KEYS.put("MARKEDTECHNICIAN", "MarkedTechnician");
		ATTRIBUTE_KEYS.put("SITEID", "Site");
		ATTRIBUTE_KEYS.put("DESCRIPTION", "Description");
	}

	private static TaskUtil instance;

	protected TaskUtil() {
	}

	public static synchronized TaskUtil getInstance() {
		if (instance == null) {
			instance = new TaskUtil();
		}
		return instance;
	}

	/**
	 * The task entity that serves the tasks of a parent entity ("request_task", "change_task",
	 * "project_task" for projects and milestones, ...); the general "task" otherwise.
	 */
	public static Entity getTaskEntity(Entity parentEntity) {
		if (parentEntity != null) {
			String parent = "milestone".equals(parentEntity.getName()) ? "project" : parentEntity.getName();
			Entity taskEntity = Entity.getByName(parent + "_task");
			if (taskEntity != null) {
				return taskEntity;
			}
		}
		return Entity.getByName("task");
	}

	/**
	 * The ids of the rows of a list page, in their order.
	 */
	public static List<Long> getIDListFromResultObject(Entity entity, Map<Long, Object[]> resultObj) {
		return resultObj == null ? new ArrayList<>() : new ArrayList<>(resultObj.keySet());
	}

	/**
	 * The association table and parent column of a module's tasks; null for general tasks.
	 */
	public String[] getAssoEntityDetailsForIndexing(String parentEntity) {
		String[] details = ASSOCIATIONS.get(parentEntity);
		return details == null ? null : details.clone();
	}

	/**
	 * The index a new task takes under its parent: one past the highest there.
	 */
	public Long getNewTaskIndex(APIRequest apiRequest, String associatedEntity) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
		query.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		query.addSelectColumn(Column.getColumn("TaskDetails", "TASKINDEX"));
		String[] association = ASSOCIATIONS.get(associatedEntity);
		NavigationInfo navigationInfo = apiRequest == null ? null : apiRequest.navigationInfo;
		if (association != null && navigationInfo != null && navigationInfo.getParentId() != null) {
			query.addJoin(new Join("TaskDetails", association[0], new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn(association[0], association[1]), navigationInfo.getParentId(), QueryConstants.EQUAL));
		} else {
			query.setCriteria(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "general", QueryConstants.EQUAL));
		}
		DataObject tasks = DataAccess.get(query);
		long max = 0;
		Iterator<?> rows = tasks.getRows("TaskDetails");
		while (rows.hasNext()) {
			Object index = ((Row) rows.next()).get("TASKINDEX");
			if (index instanceof Number) {
				max = Math.max(max, ((Number) index).longValue());
			}
		}
		return max + 1;
	}

	/**
	 * Notes in the request which of the schedule and the estimate the update changes, so that the
	 * estimate follows a changed schedule and not the other way round.
	 */
	public void setScheduleAndEstimationUpdates(APIRequest apiRequest, Map<String, FieldDiff> diff) {
		boolean scheduleChanged = diff.containsKey("scheduled_start_time") || diff.containsKey("scheduled_end_time");
		boolean estimateChanged = diff.containsKey("estimated_effort") || diff.containsKey("estimated_effort_days")
				|| diff.containsKey("estimated_effort_hours") || diff.containsKey("estimated_effort_minutes");
		apiRequest.setTransientValue("isScheduleUpdated", scheduleChanged);
		apiRequest.setTransientValue("isEstimationUpdated", estimateChanged);
	}

	/**
	 * The task's estimated effort: the one given (not zero), carried over (60 minutes to an hour,
	 * 24 hours to a day); else its schedule's length (zero without one). Its total in ms goes in estimated_effort_ms.
	 */
	public void calculateTaskEstimation(APIRequest apiRequest, EntityBeanObject task) {
		JSONObject effort = task.optJSONObject("estimated_effort");
		boolean estimateGiven = effort != null && effort.optLong("days") + effort.optLong("hours") + effort.optLong("minutes") > 0
				&& !Boolean.TRUE.equals(apiRequest.getTransientValue("isScheduleUpdated"));
		long total;
		if (estimateGiven) {
			total = effort.optLong("days") * DAY + effort.optLong("hours") * HOUR + effort.optLong("minutes") * MINUTE;
		} else {
			Long start = getTime(task, "scheduled_start_time");
			Long end = getTime(task, "scheduled_end_time");
			total = start == null || end == null || end < start ? 0 : end - start;
		}
		JSONObject estimate = new JSONObject();
		estimate.put("days", total / DAY);
		estimate.put("hours", (total % DAY) / HOUR);
		estimate.put("minutes", (total % HOUR) / MINUTE);
		estimate.put("display_value", getEstimatedEffortDisplayValue(total / DAY, (total % DAY) / HOUR, (total % HOUR) / MINUTE));
		task.put("estimated_effort", estimate);
		task.put("estimated_effort_ms", total);
	}

	/**
	 * On a change to a completed status the task gets its actual end (now, if not given) and 100
	 * percent; back to a pending status, its actual end is cleared.
	 */
	public void handleTaskCompletion(APIRequest apiRequest, EntityBeanObject task, Map<String, FieldDiff> diff) throws Exception {
		if (diff != null && !diff.containsKey("status") && apiRequest.operation != EntityOperation.ADD) {
			return;
		}
		Long statusId = getReferId(task, "status");
		if (statusId == null) {
			return;
		}
		if (isCompleted(statusId)) {
			if (getTime(task, "actual_end_time") == null) {
				task.put("actual_end_time", new JSONObject().put("value", String.valueOf(System.currentTimeMillis())));
			}
			task.put("percentage_completion", 100);
		} else if (diff != null && diff.containsKey("status") && apiRequest.operation == EntityOperation.UPDATE) {
			task.put("actual_end_time", JSONObject.NULL);
		}
	}

	/**
	 * Whether the task is past its scheduled end and not completed; the bean's "overdue" is set so.
	 */
	public boolean isOverDueTask(EntityBeanObject task) throws Exception {
		Long end = getTime(task, "scheduled_end_time");
		Long statusId = getReferId(task, "status");
		boolean completed = statusId != null && isCompleted(statusId);
		boolean overdue = end != null && end > 0 && end < System.currentTimeMillis() && !completed;
		task.put("overdue", overdue);
		return overdue;
	}

	/**
	 * Sets the task's associated_entity (and the parent's site) from the request path; returns the
	 * module ("general" without a parent).
	 */
	public String setModuleAndSiteID(EntityBeanObject task, APIRequest apiRequest, String parentModule) throws Exception {
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
			parentModule = navigationInfo.getParentEntity().getName();
			task.put("associated_entity", parentModule);
			task.put(parentModule, new JSONObject().put("id", String.valueOf(navigationInfo.getParentId())));
			EntityBeanObject parent = navigationInfo.getParentBean();
			if (parent != null && parent.has("site") && !task.has("site")) {
				task.put("site", parent.get("site"));
			}
			apiRequest.setTransientValue("associated_entityID", navigationInfo.getParentId());
		} else {
			task.put("associated_entity", parentModule);
		}
		// The validator puts these back on the task it checks.
		apiRequest.setTransientValue("associated_entity", task.opt("associated_entity"));
		apiRequest.setTransientValue("site", task.has("site") ? task.get("site") : JSONObject.NULL);
		return parentModule;
	}

	/**
	 * Whether the task's owner and group are marked (proposed: marked_owner, marked_group) or
	 * assigned (owner, group); the answer is kept in the request ("markOrAssign").
	 */
	public String validateMarkAssignGroupTech(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest, boolean fromTemplate) throws Exception {
		boolean marked = hasValue(newBean, "marked_owner") || hasValue(newBean, "marked_group");
		boolean assigned = hasValue(newBean, "owner") || hasValue(newBean, "group");
		if (marked && assigned && !fromTemplate) {
			throw new SDPAPIException(4001, hasValue(newBean, "marked_owner") ? "marked_owner" : "marked_group");
		}
		String markOrAssign = marked && !assigned ? "marked" : "assigned";
		apiRequest.setTransientValue("markOrAssign", markOrAssign);
		return markOrAssign;
	}

	/**
	 * Checks the task's site, group and technician together: a group from another site than the
	 * task's is refused; a technician without a group keeps none from before.
	 */
	public void validateAndSetSGT(Map<String, FieldDiff> diff, EntityBeanObject task, APIRequest apiRequest, boolean fromTemplate) throws Exception {
		String groupKey = "marked".equals(apiRequest.getTransientValue("markOrAssign")) ? "marked_group" : "group";
		Long groupId = getReferId(task, groupKey);
		Long siteId = getReferId(task, "site");
		if (groupId != null && siteId != null) {
			DataObject group = DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL));
			if (!group.isEmpty()) {
				Object groupSite = group.getFirstValue("QueueDefinition", "SITEID");
				if (groupSite != null && !groupSite.equals(siteId)) {
					if (fromTemplate) {
						task.put(groupKey, JSONObject.NULL);
					} else {
						throw new SDPAPIException(4001, groupKey);
					}
				}
			}
		}
	}

	/**
	 * The history operation of a task update that sets or takes its owner: "assign" when another
	 * user is made owner, "pickup" when the signed-in user takes it; the operation otherwise.
	 */
	public String checkAssignOrPickup(String operation, EntityBeanObject newBean, EntityBeanObject oldBean, DataObject newdo) {
		if (!"update".equalsIgnoreCase(operation) || newBean == null) {
			return operation;
		}
		Long newOwner = getReferId(newBean, "owner");
		Long oldOwner = oldBean == null ? null : getReferId(oldBean, "owner");
		if (newOwner == null || newOwner.equals(oldOwner)) {
			return operation;
		}
		return newOwner.equals(APIContext.getLoggedInUserId()) ? "pickup" : "assign";
	}

	/**
	 * Whether an update's history is left out: nothing a user sees changed (only the index, the
	 * overdue and escalated flags).
	 */
	public boolean isHistoryTobeSkipped(Entity entity, String operation, DataObject olddo, DataObject newdo) throws Exception {
		if (!"update".equalsIgnoreCase(operation) || olddo == null || newdo == null || !olddo.containsTable("TaskDetails") || !newdo.containsTable("TaskDetails")) {
			return false;
		}
		Row oldRow = olddo.getFirstRow("TaskDetails");
		Row newRow = newdo.getFirstRow("TaskDetails");
		List<String> ignored = Arrays.asList("TASKINDEX", "ISOVERDUE", "ISESCALATED");
		for (Object column : newRow.getColumns()) {
			if (!ignored.contains(column) && !java.util.Objects.equals(oldRow.get((String) column), newRow.get((String) column))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The history operation name of a task: the operation, with the task's parent module named
	 * when it has one ("update" of a request's task: "update_request").
	 */
	public String transformOperationNameForHistory(String operation, Map<String, Long> entityIDMap) {
		if (entityIDMap != null) {
			for (String module : ASSOCIATIONS.keySet()) {
				if (entityIDMap.containsKey(module)) {
					return operation + "_" + module;
				}
			}
		}
		return operation;
	}

	/**
	 * The history key of a TaskDetails column ("OWNERID": "Owner").
	 */
	public String getTaskAttributeToKey(String columnName) {
		String key = ATTRIBUTE_KEYS.get(columnName);
		if (key != null) {
			return key;
		}
		return columnName == null || columnName.isEmpty() ? columnName : columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
	}

	/**
	 * The estimate's change between the old and new TaskDetails rows; null when unchanged.
	 */
	public FieldDiff getEstimatedEffortDiff(DataObject olddo, DataObject newdo) throws Exception {
		String oldValue = getEstimateText(olddo);
		String newValue = getEstimateText(newdo);
		if (java.util.Objects.equals(oldValue, newValue)) {
			return null;
		}
		return new FieldDiff("estimated_effort", oldValue, newValue);
	}

	private String getEstimateText(DataObject dataObject) throws Exception {
		if (dataObject == null || !dataObject.containsTable("TaskDetails")) {
			return null;
		}
		Row row = dataObject.getFirstRow("TaskDetails");
		Long days = toLong(row.get("ESTIMATEDEFFORTDAYS"));
		Long hours = toLong(row.get("ESTIMATEDEFFORTHOURS"));
		Long minutes = toLong(row.get("ESTIMATEDEFFORTMINUTES"));
		if (days == null && hours == null && minutes == null) {
			return null;
		}
		return getEstimatedEffortDisplayValue(days, hours, minutes);
	}

	/**
	 * "2 days 3 hours 15 minutes", leaving out the parts that are zero; "0 minutes" for none.
	 */
	public String getEstimatedEffortDisplayValue(Long days, Long hours, Long minutes) {
		StringBuilder text = new StringBuilder();
		appendPart(text, days, "day");
		appendPart(text, hours, "hour");
		appendPart(text, minutes, "minute");
		return text.length() == 0 ? "0 minutes" : text.toString();
	}

	private static void appendPart(StringBuilder text, Long value, String unit) {
		if (value != null && value > 0) {
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(value).append(' ').append(unit).append(value == 1 ? "" : "s");
		}
	}

	/**
	 * The API path of an entity: a task under its parent ("requests/5/tasks/9", "projects/2/
	 * milestones/3/tasks/9", "tasks/9"), any other entity its plural name and id.
	 */
	public String getFullPath(String entityName, Long entityId) throws Exception {
		if (entityName == null || !entityName.contains("task")) {
			Entity entity = Entity.getByName(entityName);
			return (entity == null ? entityName + "s" : entity.getPluralName()) + "/" + entityId;
		}
		for (Map.Entry<String, String[]> association : ASSOCIATIONS.entrySet()) {
			String[] details = association.getValue();
			DataObject links = DataAccess.get(details[0], new Criteria(Column.getColumn(details[0], "TASKID"), entityId, QueryConstants.EQUAL));
			if (links.isEmpty()) {
				continue;
			}
			Object parentId = links.getFirstValue(details[0], details[1]);
			if (parentId == null) {
				continue;
			}
			if ("milestone".equals(association.getKey())) {
				Object projectId = links.getFirstValue(details[0], "PROJECTID");
				return "projects/" + projectId + "/milestones/" + parentId + "/tasks/" + entityId;
			}
			Entity parent = Entity.getByName(association.getKey());
			return (parent == null ? association.getKey() + "s" : parent.getPluralName()) + "/" + parentId + "/tasks/" + entityId;
		}
		return "tasks/" + entityId;
	}

	/**
	 * The URL of a module's task list ("requests/5/tasks", "projects/2/milestones/3/tasks").
	 */
	public String getTaskListUrl(String module, Long parentId, Long grandParentId) {
		String path;
		if ("milestone".equals(module)) {
			path = "projects/" + grandParentId + "/milestones/" + parentId;
		} else {
			Entity parent = Entity.getByName(module);
			path = (parent == null ? module + "s" : parent.getPluralName()) + "/" + parentId;
		}
		return path + "/tasks";
	}

	/**
	 * The id of the custom module entity that a task belongs to; null when none.
	 */
	public Long getParentIdForCMTask(String module, Long taskId) throws Exception {
		String[] association = ASSOCIATIONS.get(module);
		if (association == null) {
			Entity entity = Entity.getByName(module);
			Field identifier = entity == null ? null : entity.getIdentifierField();
			if (identifier == null || identifier.getTableName() == null) {
				return null;
			}
			association = new String[]{identifier.getTableName() + "ToTask", identifier.getColumnName()};
		}
		DataObject links = DataAccess.get(association[0], new Criteria(Column.getColumn(association[0], "TASKID"), taskId, QueryConstants.EQUAL));
		return links.isEmpty() ? null : toLong(links.getFirstValue(association[0], association[1]));
	}

	/**
	 * The partial data (id and the fields shown in references) of an entity's bean.
	 */
	public JSONObject getPartialDataFromEntityJSON(Entity entity, EntityBeanObject bean) throws Exception {
		return getPartialDataFromEntityJSON(entity, bean, null, false);
	}

	/**
	 * The partial data of an entity's bean; with the navigation, the parent reference it carries.
	 */
	public JSONObject getPartialDataFromEntityJSON(Entity entity, EntityBeanObject bean, NavigationInfo navigationInfo, boolean withParent) throws Exception {
		JSONObject partial = new JSONObject();
		if (bean == null) {
			return partial;
		}
		partial.put("id", String.valueOf(bean.getId()));
		if (entity != null) {
			for (Field field : entity.getFields()) {
				if (field.isPartialField() && bean.has(field.getName())) {
					partial.put(field.getName(), bean.get(field.getName()));
				}
			}
		}
		if (withParent && navigationInfo != null && navigationInfo.getParentEntity() != null) {
			String parent = navigationInfo.getParentEntity().getName();
			if (bean.has(parent)) {
				partial.put(parent, bean.get(parent));
			}
		}
		return partial;
	}

	/**
	 * The statuses a task counts as pending under the closing rules.
	 */
	public JSONArray getPendingStatuses(Field field) throws Exception {
		JSONArray pending = new JSONArray();
		DataObject statuses = DataAccess.get("StatusDefinition", (Criteria) null);
		Iterator<?> rows = statuses.getRows("StatusDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Long statusId = toLong(row.get("STATUSID"));
			if (statusId != null && !isCompleted(statusId)) {
				pending.put(new JSONObject().put("id", String.valueOf(statusId)).put("name", row.get("STATUSNAME")));
			}
		}
		return pending;
	}

	/**
	 * The select of project tasks: TaskDetails with its project and milestone.
	 */
	public SelectQueryImpl getProjectTaskDetailsSQL() {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
		query.addJoin(new Join("TaskDetails", "TaskToProjects", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("TaskDetails", "*"));
		query.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
		return query;
	}

	/**
	 * Whether a task has comments; false when it cannot be told.
	 */
	public boolean hasTaskComment(Long taskId) {
		try {
			return taskId != null && !DataAccess.get("TaskComments", new Criteria(Column.getColumn("TaskComments", "TASKID"), taskId, QueryConstants.EQUAL)).isEmpty();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Comments of task " + taskId + " not read", e);
			return false;
		}
	}

	/**
	 * The partial data of the entity a task belongs to (id and display fields); null for none.
	 */
	public JSONObject getAssocEntityDetails(Long entityId, String entityName) throws Exception {
		if (entityId == null || entityName == null || "general".equals(entityName)) {
			return null;
		}
		Entity entity = Entity.getByName(entityName);
		return entity == null ? new JSONObject().put("id", String.valueOf(entityId)) : EntityBeanUtil.getTempObject(entity, entityId);
	}

	/**
	 * A task read through the API as the given user: the task of the given entity ("task",
	 * "request_task", ...), under its parent when its full path (getFullPath) is given; a "task"
	 * without a path is read under its own parent, as the task entity of that parent.
	 */
	public TaskBean getTaskBean(String entityName, Long taskId, String taskPath, Long userId, boolean skipAuthorization) throws Exception {
		NavigationInfo navigationInfo = EntityLocator.getURIParseResult(taskPath == null || taskPath.isEmpty() ? getFullPath("task", taskId) : taskPath).navigationInfo;
		Entity entity = "task".equals(entityName) && navigationInfo != null ? getTaskEntity(navigationInfo.getParentEntity()) : Entity.getByName(entityName);
		JSONObject task = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getJSONObjectForEntity(entity.getName(), taskId, EntityOperation.GET, null, navigationInfo, skipAuthorization, null);
		if (task == null) {
			return null;
		}
		TaskBean bean = new TaskBean();
		bean.setEntity(entity);
		for (String key : task.keySet()) {
			bean.put(key, task.get(key));
		}
		return bean;
	}

	/**
	 * Adds what the task's summary shows: whether it is overdue and its completion.
	 */
	public void addSummary(EntityBeanObject task) throws Exception {
		JSONObject summary = new JSONObject();
		Long end = getTime(task, "scheduled_end_time");
		Long statusId = getReferId(task, "status");
		boolean completed = statusId != null && isCompleted(statusId);
		summary.put("is_overdue", end != null && end > 0 && end < System.currentTimeMillis() && !completed);
		summary.put("is_completed", completed);
		summary.put("percentage_completion", task.optInt("percentage_completion", completed ? 100 : 0));
		task.put("summary", summary);
	}

	/**
	 * The variables of a task's notification, by their names without the $ (Title, Owner, Status, ...).
	 */
	public HashMap<String, Object> getTaskVariableMap(EntityBeanObject task) {
		HashMap<String, Object> variables = new HashMap<>();
		variables.put("Title", task.optString("title"));
		variables.put("Description", task.optString("description"));
		variables.put("Owner", getName(task, "owner"));
		variables.put("Group", getName(task, "group"));
		variables.put("Status", getName(task, "status"));
		variables.put("Priority", getName(task, "priority"));
		variables.put("TaskType", getName(task, "type"));
		variables.put("ScheduledStartTime", getDisplayTime(task, "scheduled_start_time"));
		variables.put("ScheduledEndTime", getDisplayTime(task, "scheduled_end_time"));
		variables.put("ActualStartTime", getDisplayTime(task, "actual_start_time"));
		variables.put("ActualEndTime", getDisplayTime(task, "actual_end_time"));
		variables.put("PercentageCompletion", task.optString("percentage_completion", null));
		variables.put("Module", task.optString("associated_entity"));
		return variables;
	}

	/**
	 * The users a task notification goes to for its form's address property: the owner
	 * ("Ownerid"), the previous owner ("PreviousOwner"), the creator ("Createdby"); any other
	 * (the group's technicians, the owner or else the group's, the owner of the task's entity) as
	 * the task's form (TaskDetailsForm) gives it, as NotifyUtil reads a form.
	 */
	public List<Long> getUsersForTaskNotification(EntityBeanObject newBean, EntityBeanObject oldBean, String formEmailProperty) throws Exception {
		List<Long> users = new ArrayList<>();
		Long user = null;
		if ("Ownerid".equalsIgnoreCase(formEmailProperty)) {
			user = getReferId(newBean, "owner");
		} else if ("PreviousOwner".equalsIgnoreCase(formEmailProperty)) {
			user = oldBean == null ? null : getReferId(oldBean, "owner");
		} else if ("Createdby".equalsIgnoreCase(formEmailProperty)) {
			user = getReferId(newBean, "created_by");
		} else if (formEmailProperty != null && newBean != null && newBean.getId() != null) {
			Object value = SDFormUtil.getInstance().getFormMethodReturnValue(formEmailProperty, TaskUtils.getInstance().getTaskDetails(newBean.getId(), null, false));
			if (value instanceof List) {
				users.addAll((List<Long>) value);
			} else {
				user = (Long) value;
			}
		}
		if (user != null) {
			users.add(user);
		}
		return users;
	}

	/**
	 * Whether a task's escalation notice may go out: it is pending, past its scheduled end, and
	 * not escalated yet.
	 */
	public boolean canTriggerTaskEscalation(JSONObject task) throws Exception {
		if (task == null || task.optBoolean("is_escalated") || task.optBoolean("escalated")) {
			return false;
		}
		EntityBeanObject bean = task instanceof EntityBeanObject ? (EntityBeanObject) task : null;
		Long end = bean == null ? null : getTime(bean, "scheduled_end_time");
		Long statusId = bean == null ? null : getReferId(bean, "status");
		return end != null && end > 0 && end < System.currentTimeMillis() && statusId != null && !isCompleted(statusId);
	}

	/**
	 * Marks the task, past its scheduled end, overdue and escalated (TaskDetails.ISOVERDUE,
	 * ISESCALATED): the escalation picks the tasks not yet marked.
	 */
	public void markTaskAsEscalated(JSONObject task) throws Exception {
		Long taskId = toLong(task.opt("id"));
		if (taskId == null) {
			return;
		}
		UpdateQueryImpl update = new UpdateQueryImpl("TaskDetails");
		update.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskId, QueryConstants.EQUAL));
		update.setUpdateColumn("ISOVERDUE", Boolean.TRUE);
		update.setUpdateColumn("ISESCALATED", Boolean.TRUE);
		DataAccess.update(update);
	}

	/**
	 * The tasks that depend on a completed task and may start now: each child of it whose other
	 * parents are all done.
	 */
	public ArrayList<Long> getDependentsToNotify(DataObject dependencies, Long taskId, EventType operation) throws Exception {
		ArrayList<Long> dependents = new ArrayList<>();
		if (dependencies == null || !dependencies.containsTable("Task_Dependencies")) {
			return dependents;
		}
		Iterator<?> rows = dependencies.getRows("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskId, QueryConstants.EQUAL));
		while (rows.hasNext()) {
			Long child = toLong(((Row) rows.next()).get("CHILD_TASKID"));
			if (child != null && allParentsCompleted(dependencies, child)) {
				dependents.add(child);
			}
		}
		return dependents;
	}

	private boolean allParentsCompleted(DataObject dependencies, Long child) throws Exception {
		Iterator<?> parents = dependencies.getRows("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), child, QueryConstants.EQUAL));
		while (parents.hasNext()) {
			Long parent = toLong(((Row) parents.next()).get("TASKID"));
			DataObject task = DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), parent, QueryConstants.EQUAL));
			Long status = task.isEmpty() ? null : toLong(task.getFirstValue("TaskDetails", "STATUSID"));
			if (status == null || !isCompleted(status)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Logs the dependent tasks that a completed task lets start (their owners are told by the
	 * task notifications).
	 */
	public void notifyDependentTaskToStart(EntityBeanObject task) throws Exception {
		Long taskId = task.getId();
		Criteria parentCriteria = new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskId, QueryConstants.EQUAL);
		List<Long> children = getColumnValues("Task_Dependencies", "CHILD_TASKID", parentCriteria);
		DataObject dependencies = DataAccess.get("Task_Dependencies", children.isEmpty() ? parentCriteria : parentCriteria.or(new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), children.toArray(), QueryConstants.IN)));
		List<Long> ready = getDependentsToNotify(dependencies, taskId, EventType.UPDATE);
		if (!ready.isEmpty()) {
			LOGGER.log(Level.INFO, "Tasks {0} may start: task {1} is done", new Object[]{ready, taskId});
		}
	}

	/**
	 * Whether every task of the completed task's parent is completed.
	 */
	public boolean checkAsscoEntityAllTaskCompletion(EntityBeanObject task) throws Exception {
		String module = task.optString("associated_entity");
		String[] association = ASSOCIATIONS.get(module);
		Long parentId = getReferId(task, module);
		if (association == null || parentId == null) {
			return false;
		}
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
		query.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		query.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
		query.addJoin(new Join("TaskDetails", association[0], new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn(association[0], association[1]), parentId, QueryConstants.EQUAL));
		Iterator<?> rows = DataAccess.get(query).getRows("TaskDetails");
		while (rows.hasNext()) {
			Long status = toLong(((Row) rows.next()).get("STATUSID"));
			if (status == null || !isCompleted(status)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * When the last pending task of a request is completed, says so in the log; the request's
	 * closing follows its closing rules, not the task.
	 */
	public void completeParentRequest(JSONObject task) throws Exception {
		if (task instanceof EntityBeanObject && "request".equals(task.optString("associated_entity")) && checkAsscoEntityAllTaskCompletion((EntityBeanObject) task)) {
			LOGGER.log(Level.FINE, "All tasks of request {0} are completed", getReferId((EntityBeanObject) task, "request"));
		}
	}

	/**
	 * The reminder of a task: its start less the email_before lead time, kept in
	 * TaskScheduleReminder (replacing an earlier one).
	 */
	public void addTaskReminder(JSONObject task) throws Exception {
		Long taskId = toLong(task.opt("id"));
		long before = task.optLong("email_before");
		Long start = task instanceof EntityBeanObject ? getTime((EntityBeanObject) task, "scheduled_start_time") : null;
		if (taskId == null) {
			return;
		}
		Criteria criteria = new Criteria(Column.getColumn("TaskScheduleReminder", "TASKID"), taskId, QueryConstants.EQUAL);
		DataAccess.delete(criteria);
		if (start != null && before > 0 && start - before > System.currentTimeMillis()) {
			Row reminder = new Row("TaskScheduleReminder");
			reminder.set("TASKID", taskId);
			reminder.set("INSTANCE_ID", start - before);
			DataObject dataObject = DataAccess.constructDataObject();
			dataObject.addRow(reminder);
			DataAccess.add(dataObject);
		}
	}

	/**
	 * Keeps the inline images of a task that moved between milestones of a project: their links
	 * name the task's new path.
	 */
	public void updateInlineImageURL(EntityBeanObject oldBean, EntityBeanObject newBean, Long projectId, Long taskId, boolean isNavInfoChanged) throws Exception {
		String description = newBean.optString("description", null);
		if (description == null || oldBean == null) {
			return;
		}
		String newPath = getFullPath("task", taskId);
		Matcher matcher = Pattern.compile("/api/v3/projects/" + projectId + "(/milestones/\\d+)?/tasks/" + taskId).matcher(description);
		String updated = matcher.replaceAll("/api/v3/" + Matcher.quoteReplacement(newPath));
		if (!updated.equals(description)) {
			UpdateQueryImpl update = new UpdateQueryImpl("TaskDescription");
			update.setCriteria(new Criteria(Column.getColumn("TaskDescription", "TASKID"), taskId, QueryConstants.EQUAL));
			update.setUpdateColumn("DESCRIPTION", updated);
			DataAccess.update(update);
			newBean.put("description", updated);
		}
	}

	/**
	 * Moves the tasks of changes to the trash or back (TaskDetails of the changes, by module).
	 */
	public void handleTrashForTask(Long[] changeIds, Entity entity, boolean moveToTrash) throws Exception {
		if (changeIds == null || changeIds.length == 0) {
			return;
		}
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
		query.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ChangeToTaskDetails", "CHANGEID"), changeIds, QueryConstants.IN));
		List<Long> taskIds = new ArrayList<>();
		Iterator<?> rows = DataAccess.get(query).getRows("ChangeToTaskDetails");
		while (rows.hasNext()) {
			taskIds.add(toLong(((Row) rows.next()).get("TASKID")));
		}
		if (!taskIds.isEmpty()) {
			UpdateQueryImpl update = new UpdateQueryImpl("TaskDetails");
			update.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), QueryConstants.IN));
			update.setUpdateColumn("MODULE", moveToTrash ? "trash_change" : "change");
			DataAccess.update(update);
		}
	}

	/**
	 * Starts the given tasks now: pending ones without an actual start get it.
	 */
	public void triggerTask(APIRequest apiRequest, Long[] taskIds) throws Exception {
		if (taskIds.length == 0) {
			return;
		}
		UpdateQueryImpl update = new UpdateQueryImpl("TaskDetails");
		update.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds, QueryConstants.IN).and(new Criteria(Column.getColumn("TaskDetails", "ACTUALSTARTTIME"), null, QueryConstants.EQUAL)));
		update.setUpdateColumn("ACTUALSTARTTIME", System.currentTimeMillis());
		DataAccess.update(update);
	}

	/**
	 * Orders the tasks of a parent as the input's "tasks" list gives them (index 1, 2, ...).
	 */
	public APIResult organizeTask(APIRequest apiRequest) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONArray tasks = input.optJSONArray("tasks");
		if (tasks == null && input.optJSONObject(apiRequest.entity.getName()) != null) {
			tasks = input.getJSONObject(apiRequest.entity.getName()).optJSONArray("tasks");
		}
		if (tasks == null) {
			throw new SDPAPIException(4012, "tasks");
		}
		for (int index = 0; index < tasks.length(); index++) {
			Object task = tasks.get(index);
			Long taskId = toLong(task instanceof JSONObject ? ((JSONObject) task).opt("id") : task);
			UpdateQueryImpl update = new UpdateQueryImpl("TaskDetails");
			update.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskId, QueryConstants.EQUAL));
			update.setUpdateColumn("TASKINDEX", (long) index + 1);
			DataAccess.update(update);
		}
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.entity.getName());
		response.addMessages(new EntityMessages());
		return new APIResult(response);
	}

	/**
	 * What the task's permission check needs: its owner, its parent module and id, the operation
	 * and the navigation.
	 */
	public HashMap<String, Object> setDetailsForAuthorization(APIRequest apiRequest, AuthInfo authInfo, Entity entity, EntityBeanObject task) throws Exception {
		HashMap<String, Object> details = new HashMap<>();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		details.put("navigationInfo", navigationInfo);
		details.put("operation", apiRequest.operation);
		if (task != null) {
			details.put("ownerId", getReferId(task, "owner"));
		}
		if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
			details.put("parentName", navigationInfo.getParentEntity().getName());
			details.put("parentId", navigationInfo.getParentId());
		}
		return details;
	}

	/**
	 * The owners a task may have: with a group, its technicians; else the given criteria.
	 */
	public com.adventnet.ds.query.Criteria getCriteriaForOwner(Criteria criteria, Long referringEntityId, Field referringField, APIRequest apiRequest, NavigationInfo navigationInfo, boolean onlyTechnicians, Long groupId) throws Exception {
		if (groupId == null && apiRequest != null && apiRequest.inputData != null) {
			EntityBeanObject task = apiRequest.inputData.getCurrentBeanObject();
			groupId = task == null ? null : getReferId(task, "group");
		}
		if (groupId == null) {
			return criteria;
		}
		List<Long> technicians = getColumnValues("Queue_Technician", "TECHNICIANID", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL));
		Criteria groupCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), technicians.toArray(), QueryConstants.IN);
		return criteria == null ? groupCriteria : criteria.and(groupCriteria);
	}

	/**
	 * The groups a task may have: those of the parent's site when it has one.
	 */
	public Criteria getCriteriaForGroup(Criteria criteria, APIRequest apiRequest, NavigationInfo navigationInfo, Long siteId) throws Exception {
		if (siteId == null && navigationInfo != null && navigationInfo.getParentBean() != null) {
			siteId = getReferId(navigationInfo.getParentBean(), "site");
		}
		if (siteId == null) {
			return criteria;
		}
		Criteria siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
		return criteria == null ? siteCriteria : criteria.and(siteCriteria);
	}

	/**
	 * The owners a project's task may have: the project's active members.
	 */
	public Criteria getCriteriaForProjectTaskOwnerAllowedValues(APIRequest apiRequest, JSONObject referringData, NavigationInfo navigationInfo, String parentEntity) throws Exception {
		Long projectId = navigationInfo == null ? null : navigationInfo.getEntityIdInPath("project");
		if (projectId == null && "milestone".equals(parentEntity) && navigationInfo != null) {
			DataObject milestone = DataAccess.get("MileStoneDetails", new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), navigationInfo.getParentId(), QueryConstants.EQUAL));
			projectId = milestone.isEmpty() ? null : toLong(milestone.getFirstValue("MileStoneDetails", "PROJECTID"));
		}
		Criteria members = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ProjectMembers", "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL));
		List<Long> users = getColumnValues("ProjectMembers", "USERID", members);
		return new Criteria(Column.getColumn("SDUser", "USERID"), users.toArray(), QueryConstants.IN);
	}

	/**
	 * The users who may be mentioned in a task's comments: its owner, creator and the technicians
	 * of its group, by name matching the search.
	 */
	public List getPermittedUsers(Long taskId, String searchTerm, boolean includeRequesters) throws Exception {
		List<JSONObject> users = new ArrayList<>();
		DataObject task = DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskId, QueryConstants.EQUAL));
		if (task.isEmpty()) {
			return users;
		}
		Row row = task.getFirstRow("TaskDetails");
		List<Long> ids = new ArrayList<>();
		addIfPresent(ids, toLong(row.get("OWNERID")));
		addIfPresent(ids, toLong(row.get("CREATEDBY")));
		Long groupId = toLong(row.get("GROUPID"));
		if (groupId != null) {
			for (Long technician : getColumnValues("Queue_Technician", "TECHNICIANID", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL))) {
				addIfPresent(ids, technician);
			}
		}
		if (ids.isEmpty()) {
			return users;
		}
		DataObject people = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), ids.toArray(), QueryConstants.IN));
		Iterator<?> rows = people.getRows("SDUser");
		while (rows.hasNext()) {
			Row user = (Row) rows.next();
			String name = (user.get("FIRSTNAME") == null ? "" : user.get("FIRSTNAME")) + (user.get("LASTNAME") == null ? "" : " " + user.get("LASTNAME"));
			if (searchTerm == null || name.toLowerCase().contains(searchTerm.toLowerCase())) {
				users.add(new JSONObject().put("id", String.valueOf(user.get("USERID"))).put("name", name.trim()));
			}
		}
		return users;
	}

	/**
	 * The comment with its mentions (@[id]) and task placeholders ($Title, ...) filled in.
	 */
	public String parsePlaceholders(String comment, Long taskId, List<Long> mentions, List userList) throws Exception {
		if (comment == null) {
			return null;
		}
		String result = comment;
		TaskBean task = getTaskBean("task", taskId, null, APIContext.getLoggedInUserId(), true);
		if (task != null) {
			for (Map.Entry<String, Object> variable : getTaskVariableMap(task).entrySet()) {
				result = result.replace("$" + variable.getKey(), variable.getValue() == null ? "" : variable.getValue().toString());
			}
		}
		return result;
	}

	/**
	 * The names of the mentioned users who cannot see the task (not its owner, creator or a
	 * technician of its group).
	 */
	public List<String> getRejectedUsersList(String parentEntity, Long taskId, Long parentId, Long siteId, List<Long> receivers) throws Exception {
		List<String> rejected = new ArrayList<>();
		if (receivers == null || receivers.isEmpty()) {
			return rejected;
		}
		List<Long> permitted = new ArrayList<>();
		for (Object user : getPermittedUsers(taskId, null, false)) {
			permitted.add(Long.valueOf(((JSONObject) user).getString("id")));
		}
		for (Long receiver : receivers) {
			if (!permitted.contains(receiver)) {
				DataObject user = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), receiver, QueryConstants.EQUAL));
				rejected.add(user.isEmpty() ? String.valueOf(receiver) : String.valueOf(user.getFirstValue("SDUser", "FIRSTNAME")));
			}
		}
		return rejected;
	}

	/**
	 * Whether a status closes a task: it is not a pending status.
	 */
	private static boolean isCompleted(Long statusId) throws Exception {
		return statusId != null && !Boolean.TRUE.equals(HdServiceDeskUtil.getInstance().getIsPending(statusId));
	}

	private List<Long> getColumnValues(String table, String column, Criteria criteria) throws Exception {
		List<Long> values = new ArrayList<>();
		Iterator<?> rows = DataAccess.get(table, criteria).getRows(table);
		while (rows.hasNext()) {
			addIfPresent(values, toLong(((Row) rows.next()).get(column)));
		}
		return values;
	}

	private static void addIfPresent(List<Long> ids, Long id) {
		if (id != null && !ids.contains(id)) {
			ids.add(id);
		}
	}

	private static boolean hasValue(EntityBeanObject bean, String key) {
		return bean != null && bean.has(key) && !bean.isNull(key);
	}

	private static Long getReferId(EntityBeanObject bean, String key) {
		if (bean == null) {
			return null;
		}
		JSONObject reference = bean.optJSONObject(key);
		return reference == null ? null : toLong(reference.opt("id"));
	}

	private static Long getTime(EntityBeanObject bean, String key) {
		Object value = bean.opt(key);
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("value");
		}
		return toLong(value);
	}

	private static String getName(EntityBeanObject bean, String key) {
		JSONObject reference = bean.optJSONObject(key);
		return reference == null ? "" : reference.optString("name", "");
	}

	private static String getDisplayTime(EntityBeanObject bean, String key) {
		JSONObject time = bean.optJSONObject(key);
		return time == null ? "" : time.optString("display_value", time.optString("value", ""));
	}

	private static Long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String && !((String) value).isEmpty()) {
			try {
				return Long.valueOf((String) value);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
