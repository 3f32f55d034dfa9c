package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.ProjectEntityUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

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
 * Projects, milestones and their tasks through the v3 API: templates, counts, members, links,
 * notifications and the history of their sub-entities. What the web client's ProjectUtil does
 * (owner, mentions) it inherits.
 */
public class ProjectUtil extends com.calvodex.servicedesk.project.util.ProjectUtil {

	private static final Logger LOGGER = Logger.getLogger(ProjectUtil.class.getName());

	private static ProjectUtil instance;

	protected ProjectUtil() {
	}

	public static synchronized ProjectUtil getInstance() {
		if (instance == null) {
			instance = new ProjectUtil();
		}
		return instance;
	}

	// ------------------------------------------------------------------ templates

	/**
	 * Fills the bean from the template of the given entity (task_template, ...): each field the
	 * bean does not give, but its id and name.
	 */
	public void addFromTemplate(EntityBeanObject bean, Long templateId, String templateEntity) throws Exception {
		JSONObject template = ProjectEntityUtil.getInstance().invokeAPIForTemplate(templateEntity, templateId);
		if (template == null) {
			return;
		}
		for (String key : template.keySet()) {
			if (!"id".equals(key) && !"name".equals(key) && !bean.has(key)) {
				bean.put(key, template.get(key));
			}
		}
	}

	/**
	 * The milestones and tasks of the template of the project (or milestone) being added, queued
	 * as its sub-requests.
	 */
	public void addSubEntityFromTemplate(APIRequest apiRequest) throws Exception {
		ProjectEntityUtil.getInstance().addProjectsSubModuleFromTemplate(apiRequest);
	}

	// ------------------------------------------------------------------ lists and counts

	/**
	 * Orders rows that the list's sort leaves equal by the entity's id, so that pages keep their
	 * order.
	 */
	public void addSecondLevelSort(Entity entity, SelectQuery query) {
		Field identifier = entity.getIdentifierField();
		if (identifier != null && identifier.getTableName() != null) {
			query.addSortColumn(new SortColumn(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), true));
		}
	}

	/**
	 * The number of tasks of a project or milestone that the user owns; none when they can't be
	 * read (the handlers ask it while deciding a permission).
	 */
	public long getCountOfAssignedTasks(Long parentId, Long userId) {
		try {
			return countAssignedTasks(parentId, userId);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The tasks of " + parentId + " can't be counted", e);
			return 0;
		}
	}

	private long countAssignedTasks(Long parentId, Long userId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
		query.addJoin(new Join("TaskDetails", "TaskToProjects", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		Criteria parent = new Criteria(Column.getColumn("TaskToProjects", "PROJECTID"), parentId, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn("TaskToProjects", "MILESTONEID"), parentId, QueryConstants.EQUAL));
		query.setCriteria(parent.and(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL)));
		return count(DataAccess.get(query), "TaskDetails");
	}

	/**
	 * The counts of each project (or milestone): task_count, task_completed and, for projects,
	 * milestone_count and milestone_completed (completed: not in a pending status).
	 */
	public HashMap<Long, JSONObject> getSummaryReport(String entityName, List ids, List<String> fields) throws Exception {
		HashMap<Long, JSONObject> summary = new HashMap<>();
		if (ids == null || ids.isEmpty()) {
			return summary;
		}
		for (Object id : ids) {
			summary.put((Long) id, new JSONObject().put("task_count", 0L).put("task_completed", 0L).put("milestone_count", 0L).put("milestone_completed", 0L));
		}
		String parentColumn = "milestone".equals(entityName) ? "MILESTONEID" : "PROJECTID";
		SelectQueryImpl tasks = new SelectQueryImpl(Table.getTable("TaskDetails"));
		tasks.addJoin(new Join("TaskDetails", "TaskToProjects", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
		tasks.addSelectColumn(Column.getColumn("TaskDetails", "*"));
		tasks.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
		tasks.setCriteria(new Criteria(Column.getColumn("TaskToProjects", parentColumn), ids.toArray(), QueryConstants.IN));
		DataObject taskRows = DataAccess.get(tasks);
		addCounts(summary, taskRows, "TaskToProjects", parentColumn, "TaskDetails", "TASKID", "task");
		if ("project".equals(entityName)) {
			DataObject milestones = DataAccess.get("MileStoneDetails", new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), ids.toArray(), QueryConstants.IN));
			addCounts(summary, milestones, "MileStoneDetails", "PROJECTID", "MileStoneDetails", "MILESTONEID", "milestone");
		}
		if (fields != null && !fields.isEmpty()) {
			for (JSONObject counts : summary.values()) {
				for (String key : new ArrayList<>(counts.keySet())) {
					if (!fields.contains(key)) {
						counts.remove(key);
					}
				}
			}
		}
		return summary;
	}

	private void addCounts(HashMap<Long, JSONObject> summary, DataObject dobj, String linkTable, String parentColumn, String table, String idColumn, String prefix) throws Exception {
		if (!dobj.containsTable(linkTable)) {
			return;
		}
		Iterator<?> links = dobj.getRows(linkTable);
		while (links.hasNext()) {
			Row link = (Row) links.next();
			JSONObject counts = summary.get((Long) link.get(parentColumn));
			if (counts == null) {
				continue;
			}
			Row row = linkTable.equals(table) ? link : dobj.getRow(table, new Criteria(Column.getColumn(table, idColumn), link.get(idColumn), QueryConstants.EQUAL));
			counts.put(prefix + "_count", counts.getLong(prefix + "_count") + 1);
			Object status = row == null ? null : row.get("STATUSID");
			if (status instanceof Long && !Boolean.TRUE.equals(HdServiceDeskUtil.getInstance().getIsPending((Long) status))) {
				counts.put(prefix + "_completed", counts.getLong(prefix + "_completed") + 1);
			}
		}
	}

	private static long count(DataObject dobj, String table) throws Exception {
		long count = 0;
		if (dobj.containsTable(table)) {
			Iterator<?> rows = dobj.getRows(table);
			while (rows.hasNext()) {
				rows.next();
				count++;
			}
		}
		return count;
	}

	/**
	 * The tags of a row of a list page (Tags through <Table>_Tags of the entity's table).
	 */
	public JSONArray getTags(String entityName, String idColumn, List<Long> pageIds, Long id, APIRequest apiRequest) throws Exception {
		Entity entity = Entity.getByName(entityName);
		Field identifier = entity == null ? null : entity.getIdentifierField();
		if (identifier == null || id == null) {
			return null;
		}
		String mapping = identifier.getTableName() + "_Tags";
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(mapping));
		query.addJoin(new Join(mapping, "Tags", new String[]{"TAGID"}, new String[]{"TAGID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Tags", "*"));
		query.addSelectColumn(Column.getColumn(mapping, "*"));
		query.setCriteria(new Criteria(Column.getColumn(mapping, idColumn), id, QueryConstants.EQUAL));
		JSONArray tags = new JSONArray();
		DataObject rows = DataAccess.get(query);
		if (rows.containsTable("Tags")) {
			Iterator<?> it = rows.getRows("Tags");
			while (it.hasNext()) {
				Row tag = (Row) it.next();
				tags.put(new JSONObject().put("id", String.valueOf(tag.get("TAGID"))).put("name", tag.get("TAGNAME")));
			}
		}
		return tags;
	}

	// ------------------------------------------------------------------ members and permissions

	/**
	 * Whether the signed-in user is an active member of the project of the current call; not when
	 * the members can't be read.
	 */
	public boolean isActiveMemberInProject() {
		try {
			return isActiveMember();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The project's members can't be read", e);
			return false;
		}
	}

	private boolean isActiveMember() throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		NavigationInfo navigationInfo = apiRequest == null ? null : apiRequest.navigationInfo;
		Long projectId = navigationInfo == null ? null : navigationInfo.getEntityIdInPath("project");
		if (projectId == null && apiRequest != null && apiRequest.entity != null && "project".equals(apiRequest.entity.getName())) {
			projectId = apiRequest.entityId;
		}
		if (projectId == null) {
			return false;
		}
		Criteria criteria = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ProjectMembers", "USERID"), apiRequest.userId, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("ProjectMembers", "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL));
		return !DataAccess.get("ProjectMembers", criteria).isEmpty();
	}

	/**
	 * Whether the signed-in user may see the project, or the milestone or task (module) of a
	 * project that ownerId owns: its project is the one in navInfo's path, else entityId itself.
	 * The operation asking (a convenience operation, or null) does not change the answer.
	 */
	public boolean isPermittedToView(Long entityId, String module, Long ownerId, NavigationInfo navInfo, String operation) throws Exception {
		Long projectId = navInfo != null && navInfo.getEntityIdInPath("project") != null ? navInfo.getEntityIdInPath("project") : entityId;
		return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", projectId, "milestone".equals(module) ? ownerId : null, "task".equals(module) ? ownerId : null);
	}

	/**
	 * The owners a milestone may have: the project's active members.
	 */
	public Criteria getCriteriaForAllowedValues(Criteria criteria, Long referringEntityId, Field referringField, Object referringData, APIRequest apiRequest) throws Exception {
		Long projectId = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getEntityIdInPath("project");
		if (projectId == null || referringField == null || !referringField.getName().contains("owner")) {
			return criteria;
		}
		List<Object> members = new ArrayList<>();
		Criteria active = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ProjectMembers", "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL));
		Iterator<?> rows = DataAccess.get("ProjectMembers", active).getRows("ProjectMembers");
		while (rows.hasNext()) {
			members.add(((Row) rows.next()).get("USERID"));
		}
		Criteria memberCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), members.toArray(), QueryConstants.IN);
		return criteria == null ? memberCriteria : criteria.and(memberCriteria);
	}

	/**
	 * Whether an update makes the entity inactive (is_active from true to false).
	 */
	public boolean isEntityMadeInactive(EntityBeanObject oldBean, EntityBeanObject newBean) {
		return oldBean != null && newBean != null && oldBean.optBoolean("is_active", true) && newBean.has("is_active") && !newBean.optBoolean("is_active", true);
	}

	// ------------------------------------------------------------------ history and changes

	/**
	 * The history keys of a child of a project or milestone: PROJECTID and MILESTONEID.
	 */
	public JSONObject fillHistoryMappingIds(String operation, String childEntityName, Map<String, Long> entityIDMap) {
		JSONObject mapping = new JSONObject();
		if (entityIDMap != null) {
			if (entityIDMap.get("project") != null) {
				mapping.put("PROJECTID", entityIDMap.get("project"));
			}
			if (entityIDMap.get("milestone") != null) {
				mapping.put("MILESTONEID", entityIDMap.get("milestone"));
			}
		}
		return mapping;
	}

	/**
	 * The history operation of a sub-entity of a project ("milestone_update").
	 */
	public String transformOperationNameForHistory(String operation, String entityName) {
		return "project".equals(entityName) ? operation : entityName + "_" + operation;
	}

	/**
	 * Marks a history entry as having entries under it.
	 */
	public void updateHasChildren(Long historyId, Boolean hasChildren) throws Exception {
		if (historyId == null) {
			return;
		}
		UpdateQueryImpl update = new UpdateQueryImpl("ProjectHistory");
		update.setCriteria(new Criteria(Column.getColumn("ProjectHistory", "HISTORYID"), historyId, QueryConstants.EQUAL));
		update.setUpdateColumn("HASCHILDREN", Boolean.TRUE.equals(hasChildren));
		DataAccess.update(update);
	}

	/**
	 * The changes linked with the project of the call (ChangeToProjects).
	 */
	public ArrayList<Long> getParentChildChanges(APIRequest apiRequest, String module) throws Exception {
		ArrayList<Long> changes = new ArrayList<>();
		Long projectId = apiRequest.entityId;
		if (projectId == null) {
			return changes;
		}
		Iterator<?> rows = DataAccess.get("ChangeToProjects", new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL)).getRows("ChangeToProjects");
		while (rows.hasNext()) {
			changes.add((Long) ((Row) rows.next()).get("CHANGEID"));
		}
		return changes;
	}

	/**
	 * A change as a project shows it: id and title.
	 */
	public JSONObject getTrimmedChangeDetails(Long changeId) throws Exception {
		DataObject change = DataAccess.get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
		JSONObject details = new JSONObject().put("id", String.valueOf(changeId));
		if (!change.isEmpty()) {
			details.put("title", change.getFirstValue("ChangeDetails", "TITLE"));
		}
		return details;
	}

	/**
	 * The web client's link to a project.
	 */
	public String getProjectLink(Long projectId) throws Exception {
		return com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getBaseServerURL() + "/ProjectAction.do?submitaction=ViewProject&projectid=" + projectId;
	}

	// ------------------------------------------------------------------ changes of a project

	/**
	 * On a project's close (a status that is not pending), its actual end is now unless given.
	 */
	public void handleClose(EntityBeanObject oldBean, EntityBeanObject currentBean) throws Exception {
		JSONObject status = currentBean.optJSONObject("status");
		Object statusId = status == null ? null : status.opt("id");
		if (statusId == null) {
			return;
		}
		boolean pending = Boolean.TRUE.equals(HdServiceDeskUtil.getInstance().getIsPending(Long.valueOf(statusId.toString())));
		if (!pending && (!currentBean.has("actual_end_time") || currentBean.isNull("actual_end_time"))) {
			currentBean.put("actual_end_time", new JSONObject().put("value", String.valueOf(System.currentTimeMillis())));
		}
	}

	/**
	 * The project's tasks move to its new site.
	 */
	public void updateProjectTasksSite(Long projectId, Long siteId) throws Exception {
		List<Object> tasks = new ArrayList<>();
		Iterator<?> rows = DataAccess.get("TaskToProjects", new Criteria(Column.getColumn("TaskToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL)).getRows("TaskToProjects");
		while (rows.hasNext()) {
			tasks.add(((Row) rows.next()).get("TASKID"));
		}
		if (!tasks.isEmpty()) {
			UpdateQueryImpl update = new UpdateQueryImpl("TaskDetails");
			update.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), tasks.toArray(), QueryConstants.IN));
			update.setUpdateColumn("SITEID", siteId);
			DataAccess.update(update);
		}
	}

	/**
	 * A deleted project's links with requests go.
	 */
	public void updateWOTable(Long projectId) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL));
	}

	// ------------------------------------------------------------------ notifications

	/**
	 * The $variables of a project's notification, with the previous owner.
	 */
	public HashMap<String, Object> getProjectValuesMapForNotification(EntityBeanObject newBean, EntityBeanObject oldBean) {
		HashMap<String, Object> variables = ProjectEntityUtil.getInstance().getProjectValuesMapForNotification(newBean);
		variables.put("PreviousOwner", oldBean == null ? "-" : ProjectEntityUtil.getInstance().nullCheck("owner", oldBean));
		return variables;
	}

	/**
	 * The users of a project's notification for the form's address property.
	 */
	public List<Long> getUsersForProjectNotification(EntityBeanObject newBean, EntityBeanObject oldBean, String formEmailProperty) {
		return ProjectEntityUtil.getInstance().getUsersForProjectNotification(newBean, oldBean, formEmailProperty);
	}

	/**
	 * The $variables of a milestone's notification.
	 */
	public HashMap<String, Object> getMilestoneValuesMapForNotification(EntityBeanObject milestone) {
		HashMap<String, Object> variables = new HashMap<>();
		variables.put("MilestoneID", milestone.opt("id"));
		variables.put("Title", milestone.opt("title"));
		JSONObject status = milestone.optJSONObject("status");
		variables.put("Status", status == null ? "-" : status.opt("name"));
		for (String[] pair : new String[][]{{"Description", "description"}, {"Owner", "owner"}, {"Priority", "priority"}, {"ScheduleStart", "scheduled_start_time"},
				{"ScheduleEnd", "scheduled_end_time"}, {"ActualStart", "actual_start_time"}, {"ActualEnd", "actual_end_time"}, {"CreatedBy", "created_by"}, {"Project", "project"}}) {
			Object value = milestone.opt(pair[1]);
			if (value instanceof JSONObject) {
				value = ((JSONObject) value).has("name") ? ((JSONObject) value).get("name") : ((JSONObject) value).opt("display_value");
			}
			variables.put(pair[0], value == null || value == JSONObject.NULL ? "-" : value);
		}
		return variables;
	}

	/**
	 * The users of a milestone's notification: its owner ("Ownerid") or previous owner.
	 */
	public List<Long> getUsersForMilestoneNotification(EntityBeanObject newBean, EntityBeanObject oldBean, String formEmailProperty, HashMap variableToKeyMap) {
		List<Long> users = new ArrayList<>();
		EntityBeanObject bean = "PreviousOwner".equals(formEmailProperty) ? oldBean : newBean;
		JSONObject owner = bean == null ? null : bean.optJSONObject("owner");
		if (owner != null && owner.has("id") && ("Ownerid".equals(formEmailProperty) || "PreviousOwner".equals(formEmailProperty))) {
			users.add(Long.valueOf(owner.get("id").toString()));
		}
		return users;
	}
}
