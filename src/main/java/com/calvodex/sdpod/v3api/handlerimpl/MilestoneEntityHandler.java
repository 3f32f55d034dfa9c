/*
 * Handles milestones nested under a project. Access maps each original operation to a
 * project-level permission for the project in the path. Any exception during that check is logged
 * at INFO and treated as a denial. Before default conversion, project sub-module data from a
 * template is added to the request. History rows record the project, milestone and task ids as
 * strings, and the history returned for an operation is the field diff between the old and new
 * data objects.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.ProjectEntityUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class MilestoneEntityHandler extends DefaultEntityHandler {
	
	public MilestoneEntityHandler(Entity entity) {
		super(entity);
	}
	
	protected void fillHistoryRow(Row historyRow, String operation, Long userId,
			 String desc, DataObject dob,EntityBeanObject partialChildObj,Map<String, Long> entityIDMap,JSONObject additionalInfo) throws Exception {
		String projectId = null;
		String milestoneId = null;
		String taskId = null;
		if(entityIDMap != null) {
			// Each id is converted to its string form, and a missing key stays null, so the
			// project and milestone columns may be set to null.
			projectId = entityIDMap.get("project") != null ? String.valueOf(entityIDMap.get("project")) : null;
			milestoneId = entityIDMap.get("milestone") != null ? String.valueOf(entityIDMap.get("milestone")): null;
			taskId   =  entityIDMap.get("task") != null ? String.valueOf(entityIDMap.get("task")) : null;
		}
		historyRow.set("OPERATION", operation);
		historyRow.set("OPERATIONOWNERID", userId);
		historyRow.set("OPERATIONTIME", Long.valueOf(getOperTimeForHistory()));
		historyRow.set("PROJECTID", projectId);
		historyRow.set("MILESTONEID",milestoneId);
		// TASKID is written only when a task id exists and the operation is not task_add or
		// task_delete, compared case-insensitively. For example, "TASK_ADD" with task 7 leaves
		// TASKID unset.
		if(taskId != null && !(operation.equalsIgnoreCase("task_add") || operation.equalsIgnoreCase("task_delete"))) {
			historyRow.set("TASKID",taskId);
		}
	} 

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception 
	{
		// Runs before the default conversion, so any changes it makes to the request are seen
		// during conversion.
		ProjectEntityUtil.getInstance().addProjectsSubModuleFromTemplate(apiRequest);
		return super.convertToDO(apiRequest);
	}
	

	
	@Override
	public boolean isAuthorized(AuthInfo authInfo,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest) throws Exception {
		try {
			NavigationInfo navigationInfo = authInfo.parentInfo;
			Long projectId = navigationInfo.getEntityIdInPath("project");
			// Only GET, ADD, UPDATE and DELETE map to a permission. Any other original operation
			// is denied.
			switch(authInfo.originalEntityOperation){
				case GET:
					return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewMileStone",projectId, null, null);	
				case ADD:			
					return ProjectPermissionUtil.getInstance().isUserPermittedTo("AddMileStone",projectId, null, null);
				case UPDATE:
					return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditMileStone",projectId, null, null);
				case DELETE:
					return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteMileStone",projectId, null, null);
				default:
					return false;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, ex.getMessage(), ex);
			return false;
		}
	}
	
	protected List<FieldDiff> addHistoryForOperation(Object id,String operation,String desc,DataObject newdo,DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
		// Only the old/new data object diff is returned. The other arguments do not affect it.
		return this.getDiff(olddo, newdo);
	}
}
