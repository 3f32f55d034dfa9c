/*
 * Validates and normalizes a task bean in three overridden hooks of the default entity validator,
 * each reading the current request from APIContext. validateAndPreProcess forbids a user-set
 * associated_entity and resolves the parent module and site. It also applies a task template and
 * checks owner and group, or their marked_ variants, resolving names to ids. validate rejects
 * negative estimated effort and gates clearing a milestone on project view permission. preProcess
 * sets index, estimation, completion and overdue state, re-parents project and milestone tasks
 * when the milestone changes, and copies schedule and owner data into due_by_time and technician.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.tasks.TaskIndexUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskValidator extends DefaultEntityValidator {

	public TaskValidator(Entity entity) {
		super(entity);
	}	   
	   
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityOperation operation = apiRequest.operation;
		TaskUtil taskUtil = TaskUtil.getInstance();
		// The original associated_entity is captured here, so the check further down still sees
		// the value from before any rewrite to milestone or project.
		String associated_entity = currentBean.get("associated_entity").toString();
		
		if (operation.equals(EntityOperation.ADD)) {
			// On add, a comments key that is missing, JSON null or an empty array is removed from
			// the bean altogether.
			if (!currentBean.has("comments") || currentBean.get("comments").equals(JSONObject.NULL) || currentBean.optJSONArray("comments").length() == 0) {
				currentBean.remove("comments");
			}
			//Index calculation
			Long maxIndex = taskUtil.getNewTaskIndex(apiRequest, associated_entity);
			// Index is assigned here only on add; on update it is recomputed further down, and
			// only when the milestone field changed.
			currentBean.put("index", maxIndex);
		}
		
		if(operation.equals(EntityOperation.UPDATE)) {
			// Schedule and estimation changes from the diff are applied before the estimation is
			// recalculated on the next step.
			TaskUtil.getInstance().setScheduleAndEstimationUpdates(apiRequest, diff);
		}

		taskUtil.calculateTaskEstimation(apiRequest, currentBean);
		
		//Make the task completed as per user status value
		taskUtil.handleTaskCompletion(apiRequest, currentBean, diff);

		taskUtil.isOverDueTask(currentBean);
				
		//For the update operation of projects or milestones tasks, modify the associated_entity field according to the milestone field value
		if (operation.equals(EntityOperation.UPDATE) && (associated_entity.equals("project") || associated_entity.equals("milestone"))) {
			// A non-null milestone moves the task under the milestone. Clearing the milestone
			// while the request comes through a milestone or project moves it back to the project.
			if (!currentBean.isNull("milestone")) {
				// Example: a project task updated with milestone {id: 5} becomes a milestone task,
				// and because milestone is in the diff its index is then taken from milestone 5.
				currentBean.put("associated_entity", "milestone");
			}
			else if(diff.containsKey("milestone") && currentBean.get("associated_entity").equals("milestone") && (apiRequest.navigationInfo.getParentEntity().getName().equals("milestone") || "projects".equals(apiRequest.firstTokenInPath))) {
				currentBean.put("associated_entity", "project");
			}
		
			//Index calculation for update operation
			if (diff.containsKey("milestone")) {
				Long maxIndex = null;
				// A task moved back to the project gets the fixed index -1 rather than a computed
				// one.
				if("project".equals(currentBean.get("associated_entity").toString())) {
					maxIndex = -1L;
				}
				else {
					// The new index is computed within the milestone identified by the bean's
					// milestone id.
					maxIndex = TaskIndexUtils.getInstance().getNewTaskIndex(currentBean.optJSONObject("milestone").optLong("id"), "milestone");
				}
				currentBean.put("index", maxIndex);
			}
		}
		
		/* Copy scheduled_end_time into due_by_time and owner into technician */
		currentBean.put("due_by_time", currentBean.optJSONObject("scheduled_end_time"));
		currentBean.put("technician", currentBean.optJSONObject("owner"));
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// optLong gives 0 for a missing component, so {days: 1} passes with hours and minutes as
		// 0; checks run days, hours, minutes, so only the first negative one is reported with code
		// 4001.
		JSONObject estimated_effort = currentBean.optJSONObject("estimated_effort");
		Long days = estimated_effort.optLong("days");
		Long hours = estimated_effort.optLong("hours");
		Long minutes = estimated_effort.optLong("minutes");
		if(days < 0) {
			throw new SDPAPIException(4001, "days");
		}
		if(hours < 0) {
			throw new SDPAPIException(4001, "hours");
		}
		if(minutes < 0) {
			throw new SDPAPIException(4001, "minutes");
		}
		
		// Nav Info : get associated entity and site from transient values
		if(apiRequest.operation.equals(EntityOperation.ADD)) {
			NavigationInfo nv = apiRequest.navigationInfo;
			// On add, associated_entity and site are overwritten from request transient values
			// whatever the input held.
			currentBean.put("associated_entity", apiRequest.getTransientValue("associated_entity"));
			currentBean.put("site", apiRequest.getTransientValue("site"));
		}
		Object firstTokenInPath = apiRequest.firstTokenInPath;
		// On update through a path starting with projects, explicitly clearing the milestone needs
		// view permission on the project whose id is the grandparent navigation's parent id; with
		// no grandparent info there is no check.
		if(apiRequest.operation.equals(EntityOperation.UPDATE) && firstTokenInPath != null && firstTokenInPath.equals("projects") ) {
			if(currentBean.has("milestone") && currentBean.get("milestone").equals(JSONObject.NULL) ) {
				NavigationInfo grandParentInfo = apiRequest.navigationInfo.getGrandParentInfo();
				if(grandParentInfo != null ) {
					boolean permittedToView = ProjectUtil.getInstance().isPermittedToView(grandParentInfo.getParentId(), "project", null, null, null);
					if(!permittedToView) {
						throw new SDPAPIException(4001, "milestone");	
					}
				}
				
			}
		}
		
		return super.validate(diff, currentBean, apiRequest);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		TaskUtil taskUtil = TaskUtil.getInstance();
		String parentModule = "general";
		// associated_entity is derived by the server, so supplying it fails with 4014.
		if (newBean.isUserGivenField("associated_entity")) {
			throw new SDPAPIException(4014, "associated_entity");
		}
		
		// parentModule starts as "general" and is replaced by the module that setModuleAndSiteID
		// resolves for the bean and request.
		parentModule = taskUtil.setModuleAndSiteID(newBean, apiRequest, parentModule);
		
		// Only project and milestone tasks may carry a milestone field; others fail with 4011.
		if (!parentModule.equals("project") && !parentModule.equals("milestone") && newBean.has("milestone")) {
			throw new SDPAPIException(4011, "milestone");
		}
		
		String markOrAssign = null; //technician key type
		String ownerKeyName = null; //key name for owner or marked_owner depending on auto assign value
		String groupKeyName = null;
		JSONObject taskTemplate = newBean.optJSONObject("template");
		// A template counts only if the user supplied it and it is neither null nor JSON null.
		boolean isFromTemplate = newBean.isUserGivenField("template") && taskTemplate != null && taskTemplate != JSONObject.NULL; // if new task has template then validation is needed for group and owner field.
		Map<String, FieldDiff> diff = new HashMap<>();
		
		if(!"trigger".equals(apiRequest.convenienceOperationName)) {
			markOrAssign = taskUtil.validateMarkAssignGroupTech(oldBean, newBean, apiRequest, isFromTemplate);
			// A "marked" result switches validation to marked_owner and marked_group; any other
			// value uses owner and group.
			ownerKeyName = markOrAssign.equals("marked") ? "marked_owner" : "owner";
			groupKeyName = markOrAssign.equals("marked") ? "marked_group" : "group";
			// On update a synthetic diff gets a key, with a null FieldDiff, for the group or owner
			// key when either bean has a value, e.g. old group set and new group null adds
			// "group"; validateAndSetSGT receives it.
			if(oldBean != null){
				if(!oldBean.isNull(groupKeyName) || !newBean.isNull(groupKeyName)){
					diff.put(groupKeyName,null);
				}	
				if(!oldBean.isNull(ownerKeyName) || !newBean.isNull(ownerKeyName)){
					diff.put(ownerKeyName,null);
				}	
			}	
			
		}
		
		// Only request, problem, change and release tasks take a user-chosen group.
		boolean groupFieldNeeded = "request".equals(parentModule) || "problem".equals(parentModule) || "change".equals(parentModule) || "release".equals(parentModule) ;
		 //for project / milestone  tasks the group is auto set.
		if (isFromTemplate) {
			ProjectUtil.getInstance().addFromTemplate(newBean, ((EntityBeanObject) taskTemplate).getId(), "task_template");
			if(!groupFieldNeeded) {
				// For other modules a group or marked_group in the request input fails with 4014,
				// and both keys are then removed, including any the template copied in.
				List trackedJSONKeys = apiRequest.inputData.getCurrentBeanObject().getTrackedJSONKeys();
				if(trackedJSONKeys.contains("group")) {
					throw new SDPAPIException(4014, "group");
				}
				else if(trackedJSONKeys.contains("marked_group")) {
					throw new SDPAPIException(4014, "marked_group");
				}
				newBean.remove("group");
				newBean.remove("marked_group");
			}
			
			// Mark or assign is checked again against the values the template filled in.
			markOrAssign = TaskUtil.getInstance().validateMarkAssignGroupTech(oldBean, newBean, apiRequest, true);
		}
		if(!"trigger".equals(apiRequest.convenienceOperationName)) {
			if (groupFieldNeeded) {
				JSONObject ownerObject = newBean.optJSONObject(ownerKeyName);
				// An owner given by name without an id is resolved to a user id; an unknown name
				// raises the SGT validation error naming the owner key.
				if(ownerObject != null && ownerObject.opt("id") == null && ownerObject.optString("name") != null){
					Long ownerId = ServiceDeskUtil.getInstance().getUserID(ownerObject.optString("name"));
					if(ownerId == null) {
						throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), ownerKeyName);
					}
					ownerObject.put("id", ownerId);	
				}
				
				JSONObject groupObject = newBean.optJSONObject(groupKeyName);
				JSONObject siteObj = newBean.optJSONObject("site");
				// The group name lookup is scoped to the bean's site id, or null when no site is
				// set.
				Long siteID = siteObj != null ? Long.valueOf(siteObj.optLong("id")) : null;
				if(groupObject != null && groupObject.opt("id") == null && groupObject.optString("name") != null){
					Object groupId = QueueUtil.getInstance().getQueueID(groupObject.optString("name"),siteID);
					// The queue lookup result is compared with the strings "null" and "-1" to
					// detect an unknown group name.
					if(groupId.equals("null") || groupId.equals("-1")) {
						throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), groupKeyName);
					}
					groupObject.put("id", groupId);	
				}
				
				taskUtil.validateAndSetSGT(diff, newBean, apiRequest, isFromTemplate);	
			} else if(isFromTemplate) {
				// For template tasks outside group modules, an owner who is not in the task user
				// list of the associated entity is cleared, e.g. owner id 42 missing from the map
				// becomes JSON null.
				ownerKeyName = markOrAssign.equals("marked") ? "marked_owner" : "owner";
				Map usersList = CommonUtil.getInstance().getTaskUserList(parentModule, (Long) apiRequest.getTransientValue("associated_entityID"));
				JSONObject ownerObj = newBean.optJSONObject(ownerKeyName);
				Long techToCheck = newBean.has(ownerKeyName) && ownerObj != null ? Long.valueOf(ownerObj.optLong("id")) : null;
				if(techToCheck != null && (usersList == null || usersList.get(techToCheck) == null)) {
					newBean.put(ownerKeyName, JSONObject.NULL);
				}
			}
		}
		else {
			// Trigger operations skip owner and group checks and instead fail with 8001 while the
			// task has an uncompleted parent task.
			if(TaskDependencyUtil.getInstance().hasUnCompletedParentTask(newBean.getId(),false)) {
				throw new SDPAPIException(8001);
			}
		}
		super.validateAndPreProcess(oldBean, newBean);
	}
}
