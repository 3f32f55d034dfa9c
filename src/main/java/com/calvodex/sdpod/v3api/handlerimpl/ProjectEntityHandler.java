/*
 * Adjusts the generic entity handler for projects. List responses get per-project summary counts
 * merged into each row. Request conversion first adds template submodules and project members.
 * Permission checks map each operation to a project permission. History is written as one history
 * row plus per-field diff rows; changeOperationAndAttributeNamesForHistory builds the operation
 * label and loads column-to-key entries into the shared map, so it must run before
 * getAttributeToKey names any diff row, and nothing here ever removes entries from that map.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.ProjectEntityUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectEntityHandler extends DefaultEntityHandler
{

	public ProjectEntityHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
	{
		// The generic handler builds the row array first; the summary merge then changes those
		// same row objects in place.
		JSONArray jsonArray = super.converToJSONArray(apiRequest, query, listInfo);
		return getSummaryList(jsonArray);
	}

	/**
	 * Fetches one summary object per project id, keyed by this entity's name, and copies every
	 * count into the matching row as a string. For example, row id "5" with summary {"tasks":3}
	 * gains "tasks":"3".
	 */
	private JSONArray getSummaryList(JSONArray jsonArray) throws Exception
	{
		HashMap<Long, JSONObject> countDetails = ProjectEntityUtil.getInstance().getSummaryMapForProjects(entity.getName());
		for (int i = 0; i < jsonArray.length(); i++)
		{
			JSONObject projectRow = jsonArray.getJSONObject(i);
			// The row id must arrive as a String; it is parsed to Long to match the summary map's
			// keys.
			Long projectId = Long.parseLong((String) projectRow.get("id"));
			JSONObject countValues = countDetails.get(projectId);
			Set keys = countValues.keySet();
			Iterator keyIterator = keys.iterator();
			while (keyIterator.hasNext())
			{
				String key = (String) keyIterator.next();
				String value = countValues.get(key).toString();
				projectRow.put(key, value);
			}
		}
		return jsonArray;
	}

	/**
	 * Returns the field diffs for the operation. For operations other than adds it may also append
	 * a history row and diff rows to newdo, so they are saved together with the entity change.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean,
			EntityBeanObject newBean) throws Exception
	{
		List<FieldDiff> historyDiffValues = null;
		// Operation names ending in "add" only compute the diff; no history rows are built for
		// them.
		if (!operation.endsWith("add"))
		{
			// Relabels the operation (for the project entity "edit" becomes "UPDATE_project") and
			// loads the column-to-key entries used at the diff rows below.
			operation = changeOperationAndAttributeNamesForHistory(entity, operation, null);
			EntityBeanObject partialObj = getPartialFieldsForParentHistory(newdo);
			Long userId = APIContext.getLoggedInUserId();
			String historyTable = entity.getHistoryTable();
			String hisdiff = entity.getHistoryDiffTable();
			// Diffs are needed both for this entity's own history and for a parent entity that
			// keeps history.
			if (entity.isHistoryNeeded() || ((info != null) && (info.getParentEntity().isHistoryNeeded())))
			{
				historyDiffValues = getDiff(olddo, newdo);
				getDiffForHtmlField(oldBean, newBean, historyDiffValues);
			}
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
			if (entity.isHistoryNeeded())
			{
				if (newdo != null)
				{

					Row r = null;
					// No history row is written for deletes, or for updates where no field
					// changed; "UPDATE_project" with an empty diff adds nothing.
					if (!(operation.startsWith("DELETE_") || (operation.startsWith("UPDATE_") && historyDiffValues.isEmpty())))
					{
						r = new Row(historyTable);
						fillHistoryRow(r, operation, userId, desc, newdo, partialObj, entityIDMap, null);
						r.set(entity.getHistoryFKCol(), id);
						newdo.addRow(r);
					}
					if ((hisdiff != null) && (olddo != null))
					{
						Iterator<FieldDiff> keys = historyDiffValues.iterator();
						while (keys.hasNext())
						{
							FieldDiff fieldDiff = keys.next();
							String fieldOrColName = fieldDiff.getFieldOrColName();
							Object oldVal = fieldDiff.getOldValue();
							Object newVal = fieldDiff.getNewValue();

							Row diffRow = new Row(hisdiff);
							diffRow.set("COLUMNNAME", getAttributeToKey(fieldOrColName));
							diffRow.set("PREV_VALUE", oldVal);
							diffRow.set("CURRENT_VALUE", newVal);
							// Each diff row points at its history row through HISTORYID, which is
							// read from the row created above.
							diffRow.set("HISTORYID", r.get("HISTORYID"));
							newdo.addRow(diffRow);
						}
					}
				}
				else
				{
					LOGGER.log(Level.INFO, "no new do may be delete. need to check.");
				}
			}
		}
		else
		{
			historyDiffValues = getDiff(olddo, newdo);
		}
		return historyDiffValues;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// Both helpers receive the request before the generic conversion reads it.
		ProjectEntityUtil.getInstance().addProjectsSubModuleFromTemplate(apiRequest);
		ProjectEntityUtil.getInstance().addProjectMember(apiRequest);
		return super.convertToDO(apiRequest);
	}

	/**
	 * Fills the common history columns: operation, acting user, operation time, and the project,
	 * milestone and task ids found in entityIDMap under "project", "milestone" and "task".
	 */
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject dob, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap,
			JSONObject additionalInfo) throws Exception
	{
		String projectId = null;
		String milestoneId = null;
		String taskId = null;

		r.set("OPERATION", operation);
		r.set("OPERATIONOWNERID", userId);
		r.set("OPERATIONTIME", Long.valueOf(getOperTimeForHistory()));
		if (entityIDMap != null)
		{
			projectId = entityIDMap.get("project") != null ? String.valueOf(entityIDMap.get("project")) : null;
			milestoneId = entityIDMap.get("milestone") != null ? String.valueOf(entityIDMap.get("milestone")) : null;
			taskId = entityIDMap.get("task") != null ? String.valueOf(entityIDMap.get("task")) : null;
		}

		// PROJECTID is always set, and is null when the map holds no project id.
		r.set("PROJECTID", projectId);

		// The milestone id is left out for milestone adds and deletes (case-insensitive).
		if ((milestoneId != null) && (!operation.equalsIgnoreCase("ADD_milestone") && (!operation.equalsIgnoreCase("DELETE_milestone"))))
		{
			r.set("MILESTONEID", milestoneId);
		}

		// In the same way, task ids are left out for "task_add" and "task_delete".
		if ((taskId != null) && (!operation.equalsIgnoreCase("task_add")) && (!operation.equalsIgnoreCase("task_delete")))
		{
			r.set("TASKID", taskId);
		}

	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
	{
		// The request's entity id is taken as the project id; add and list checks pass null or
		// ignore it.
		Long projectId = apiRequest.entityId;

		try
		{
			EntityOperation oper = info.originalEntityOperation;
			switch (oper)
			{
				case ADD:
					return ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null);
				case GET:
					// A list request checks access to the projects tab instead of a single
					// project.
					if (info.isGetList)
					{
						return ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab();
					}
					else
					{
						return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", projectId, null, null);
					}
				case UPDATE:
					return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectId, null, null);
				case DELETE:
					return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProject", projectId, null, null);
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.INFO, ex.getMessage(), ex);
		}
		// Operations not handled above, and any exception thrown while checking, deny access.
		return false;

	}

	protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap,
			JSONObject additionalInfo) throws Exception
	{
		if (entity.isHistoryNeeded())
		{
			// Only fills the attribute key map; the operation name is kept as passed
			changeOperationAndAttributeNamesForHistory(childEntity, operationName, null);
			DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
			Long userId = APIContext.getLoggedInUserId();
			String historyTable = entity.getHistoryTable();
			String hisdiff = entity.getHistoryDiffTable();
			// Without a history table nothing is recorded for the child update.
			if (historyTable == null)
			{
				return;
			}

			if (dobj != null)
			{
				Row r = new Row(historyTable);
				fillHistoryRow(r, operationName, userId, desc, newdo, null, entityIDMap, additionalInfo);
				r.set(entity.getHistoryFKCol(), id);
				dobj.addRow(r);
				if (hisdiff != null)
				{
					Iterator<FieldDiff> keys = differingValues.iterator();
					while (keys.hasNext())
					{
						FieldDiff fieldDiff = keys.next();
						Object oldVal = fieldDiff.getOldValue();
						Object newVal = fieldDiff.getNewValue();
						Row diffRow = new Row(hisdiff);
						String fieldOrColName = fieldDiff.getFieldOrColName();
						diffRow.set("COLUMNNAME", getAttributeToKey(fieldOrColName));
						diffRow.set("PREV_VALUE", oldVal);
						diffRow.set("CURRENT_VALUE", newVal);
						diffRow.set("HISTORYID", r.get("HISTORYID"));
						dobj.addRow(diffRow);

					}
				}
				// The history row and its diff rows are saved only when at least one field
				// differs, so an unchanged child leaves no trace.
				if (!differingValues.isEmpty())
				{
					ResourcesUtil.getInstance().add(dobj);
				}
			}
		}
	}

	/**
	 * Records an add or delete of a child such as a milestone or member. The history row and one
	 * diff row per child attribute are saved straight away in their own data object, and only when
	 * the entity keeps both its own history and sub-entity history.
	 */
	protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap)
			throws Exception
	{

		if (entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded())
		{
			// For example, "milestone_add" becomes "ADD_milestone", and a project_member add
			// becomes "ADD_projectMember".
			operation = changeOperationAndAttributeNamesForHistory(childEntity, operation, childObj);
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			Long userId = APIContext.getLoggedInUserId();
			String historyTable = entity.getHistoryTable();
			String hisdiff = entity.getHistoryDiffTable();

			if (historyTable == null)
			{
				return;
			}

			if (dobj != null)
			{
				Row r = new Row(historyTable);
				// When there is no diff table the child object's string form replaces the
				// description, so the child's values are still recorded.
				fillHistoryRow(r, operation, userId, (hisdiff == null) && (childObj != null) ? childObj.toString() : desc, childDO, childObj, entityIDMap, null);
				r.set(entity.getHistoryFKCol(), id);
				dobj.addRow(r);
				if ((hisdiff != null) && (childObj != null))
				{
					Iterator<?> iter = childObj.keys();
					while (iter.hasNext())
					{
						String key = iter.next().toString();
						Row diffRow = new Row(hisdiff);
						// Entities that store column names map the field's column through the
						// attribute map; the others store the raw attribute key.
						if (!childEntity.isFieldNameInHistoryDiff())
						{
							Field field = EntityFields.getFieldByName(childEntity, key);
							diffRow.set("COLUMNNAME", getAttributeToKey(field.getColumnName()));
						}
						else
						{
							diffRow.set("COLUMNNAME", key);
						}
						Object newVal = childObj.get(key);
						// Adds record the child's value as the current value; other operations
						// such as deletes record it as the previous value.
						if (operation.contains("ADD"))
						{
							diffRow.set("CURRENT_VALUE", newVal);
						}
						else
						{
							diffRow.set("PREV_VALUE", newVal);
						}
						diffRow.set("HISTORYID", r.get("HISTORYID"));
						dobj.addRow(diffRow);

					}
				}
				// Unlike the child-update path, this saves even when the child object had no
				// attributes.
				DataAccessUtil.getInstance().add(dobj);
			}
		}
	}

	/**
	 * Loads the entity's attribute keys and returns "<OPERATION>_<entity>". Names containing "add"
	 * become ADD, an exact "edit" becomes UPDATE, and names containing "delete" become DELETE; any
	 * other name stays as given, so "close" on a milestone gives "close_milestone".
	 */
	private String changeOperationAndAttributeNamesForHistory(Entity entityN, String operation, EntityBeanObject childObj)
	{
		String entityName = entityN.getName();
		if (entityName.equals("project"))
		{
			setProjectAttributeToKey();
		}
		else if (entityName.equals("milestone"))
		{
			setMilestoneAttributeToKey();
		}
		else if (entityName.equals("project_member"))
		{
			// The member's id is stripped from the child object so it gets no diff row, and the
			// entity label changes to "projectMember".
			childObj.remove("id");
			setMemberAttributeToKey();
			entityName = "projectMember";
		}
		if (operation.contains("add"))
		{
			operation = "ADD";
		}
		else if (operation.equals("edit"))
		{
			operation = "UPDATE";
		}
		else if (operation.contains("delete"))
		{
			operation = "DELETE";
		}
		return operation + "_" + entityName;
	}

	// Column name to the attribute key stored in the history diff rows
	HashMap<String, String> map = new HashMap<String, String>();

	/**
	 * Member columns map to the keys used in member history.
	 */
	private void setMemberAttributeToKey()
	{
		map.put("USERID", "Userid");
		map.put("PROJECTROLEID", "Roleid");
	}

	/**
	 * Milestone columns; SCHEDULETASKHOURS is recorded under the key "Actualtaskhours".
	 */
	private void setMilestoneAttributeToKey()
	{
		map.put("MILESTONEID", "Milestoneid");
		map.put("TITLE", "Title");
		map.put("STATUSID", "Statusid");
		map.put("ESTIMATEDHOURS", "Estimatedhours");
		map.put("SCHEDULETASKHOURS", "Actualtaskhours");
		map.put("DURATION", "Duration");
		map.put("MILESTONEINDEX", "Milestoneindex");
		map.put("OWNERID", "Ownerid");
		map.put("PRIORITYID", "Priorityid");
		map.put("ACTUALSTARTTIME", "Actualstarttime");
		map.put("SCHEDULEDSTARTTIME", "Scheduledstarttime");
		map.put("SCHEDULEDENDTIME", "Scheduledendtime");
		map.put("ACTUALENDTIME", "Actualendtime");
		map.put("DESCRIPTION", "Description");
		map.put("PROJECTEDEND", "Projectedend");
	}

	/**
	 * Project columns. Shared columns such as TITLE map to the same key as the milestone entries,
	 * so loading both sets keeps those keys consistent.
	 */
	private void setProjectAttributeToKey()
	{
		map.put("PROJECTCODE", "Projectcode");
		map.put("TITLE", "Title");
		map.put("STATUSID", "Statusid");
		map.put("DESCRIPTION", "Description");
		map.put("OWNERID", "Ownerid");
		map.put("ACTUALSTARTTIME", "Actualstarttime");
		map.put("SCHEDULEDSTARTTIME", "Scheduledstarttime");
		map.put("SCHEDULEDENDTIME", "Scheduledendtime");
		map.put("ACTUALENDTIME", "Actualendtime");
		map.put("DESCRIPTION", "Description");
		map.put("PROJECTEDEND", "Projectedend");
		map.put("PRIORITYID", "Priorityid");
		map.put("PROJECTTYPEID", "Projecttypeid");
		map.put("ESTIMATEDHOURS", "Estimatedhours");
		map.put("ACTUALTASKHOURS", "Actualtaskhours");
		map.put("ESTIMATEDCOST", "Estimatedcost");
		// The total task-hours cost column is recorded as "actual_cost".
		map.put("TOT_TASKHOURS_COST", "actual_cost");
		map.put("COMMENT", "Comments");
		map.put("DEPARTMENTID", "DepartmentId");
	}

	/**
	 * Returns null for a column that no loaded attribute set maps.
	 */
	private String getAttributeToKey(String attribute) throws Exception
	{
		return map.get(attribute);
	}
}
