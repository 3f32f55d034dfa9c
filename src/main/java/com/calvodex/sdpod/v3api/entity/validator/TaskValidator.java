/*
 * Validates and prepares task beans for add and update calls of the v3 API, reading the current
 * request from APIContext and keeping state in the bean, the request's transient values and a
 * field diff. validateAndPreProcess finds the parent module and site, rejects misplaced milestone
 * and associated_entity input, resolves owner and group (assigned or marked), applies a template,
 * then defers to the parent validator. validate rejects negative effort parts, copies
 * associated_entity and site from the request on add, and checks project view permission when a
 * milestone is cleared. preProcess sets the task index, runs estimation, completion and overdue
 * handling, and realigns associated_entity and index when the milestone changes.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TaskIndexUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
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
		// Read once before any rewrite below. The dependency check further down compares against
		// this original value, while the index choice reads the possibly rewritten bean value.
		String associated_entity = currentBean.get("associated_entity").toString();

		if (operation.equals(EntityOperation.ADD)) {
			// Checks short-circuit in order: missing key, JSON null, then an empty array. For
			// example, {"comments": []} leaves the bean with no comments key.
			if (!currentBean.has("comments") || currentBean.get("comments").equals(JSONObject.NULL) || currentBean.optJSONArray("comments").length() == 0) {
				currentBean.remove("comments");
			}
			// A new task gets the next index within its associated entity.
			Long maxIndex = taskUtil.getNewTaskIndex(apiRequest, associated_entity);
			currentBean.put("index", maxIndex);
		}
		
		if(operation.equals(EntityOperation.UPDATE)) {
			 TaskUtil.getInstance().setScheduleAndEstimationUpdates(apiRequest, diff);
		}
		
		/*
		 * Calculate task estimation - Cascading calculation
		 */
		taskUtil.calculateTaskEstimation(apiRequest, currentBean);
		
		/*
		 * Calculates completed_time
		 */
		taskUtil.handleTaskCompletion(apiRequest, currentBean, diff);
		taskUtil.isOverDueTask(currentBean);
		
		/*
		 * If a task is moved to milestone from associated_entity (project/milestone), then
		 * 		 i) associated_entity should be changed to 'milestone'
		 * 		ii) index should get changed.
		 */
		if (operation.equals(EntityOperation.UPDATE) && (associated_entity.equals("project") || associated_entity.equals("milestone"))) {
			// A task given a milestone becomes milestone-associated. One whose milestone is
			// cleared while addressed through a milestone parent or the project path falls back to the project.
			if (!currentBean.isNull("milestone")) {
				currentBean.put("associated_entity", "milestone");
			}else if(diff.containsKey("milestone") && currentBean.get("associated_entity").equals("milestone") && (apiRequest.navigationInfo.getParentEntity().getName().equals("milestone") || "projects".equals(apiRequest.firstTokenInPath))) {
				currentBean.put("associated_entity", "project");
			}
			if (diff.containsKey("milestone")) {
				Long maxIndex = null;
				// Tasks returned to the project get index -1. Tasks placed in a milestone get the
				// next index inside that milestone, looked up by the milestone's id (optLong
				// yields 0 when the id is absent).
				if ("project".equals(currentBean.get("associated_entity").toString())) {
					maxIndex = -1L;
				} else {
					maxIndex = TaskIndexUtils.getInstance().getNewTaskIndex(currentBean.optJSONObject("milestone").optLong("id"), "milestone");
				}
				currentBean.put("index", maxIndex);
				// Uses the original associated_entity, so dependencies are dropped only for a task
				// that was already in a milestone, e.g. moved from one milestone to another or out
				// to the project.
				if(associated_entity.equals("milestone")) {
					TaskUtils.getInstance().removeTaskDependenciesForTask(currentBean.getId()); // Remove all task dependencies if milestone value is changed
				}
			}
		}
		// Runs for every operation. due_by_time and technician mirror scheduled_end_time and
		// owner, and take whatever optJSONObject returns, including null when the source is absent
		// or not an object.
		currentBean.put("due_by_time", currentBean.optJSONObject("scheduled_end_time"));
		currentBean.put("technician", currentBean.optJSONObject("owner"));
	}
	
	/*
	 * Validation for estimated effort, associated entity, site and milestone fields
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		
		JSONObject estimated_effort = currentBean.optJSONObject("estimated_effort");
		
		// optLong gives 0 for a missing part, so only explicit negatives fail. The checks run in
		// the order days, hours, minutes, and the first negative part names the error.
		Long days = estimated_effort.optLong("days"); 
		Long hours = estimated_effort.optLong("hours");
		Long minutes = estimated_effort.optLong("minutes");
		
		if(days<0) {
			throw new SDPAPIException(4001, "days");
		}
		else if(hours<0) {
			throw new SDPAPIException(4001, "hours");
		}
		else if(minutes<0) {
			throw new SDPAPIException(4001, "minutes");
		}
		
		if (apiRequest.operation.equals(EntityOperation.ADD)) {
			NavigationInfo nv = apiRequest.navigationInfo;
			// On add, associated_entity and site are overwritten with values stored on the request
			// earlier in processing, not taken from client input.
			currentBean.put("associated_entity", apiRequest.getTransientValue("associated_entity"));
			currentBean.put("site", apiRequest.getTransientValue("site"));
		}
		Object firstTokenInPath = apiRequest.firstTokenInPath;
		
		/*
		 * If a milestone of a task is being updated to null, then the parent project
		 * of this task should be permitted to view.
		 */
		if (apiRequest.operation.equals(EntityOperation.UPDATE) && firstTokenInPath != null && firstTokenInPath.equals("projects") && currentBean.has("milestone") && currentBean.get("milestone").equals(JSONObject.NULL)) {
			NavigationInfo grandParentInfo = apiRequest.navigationInfo.getGrandParentInfo(); //grandparent's entity id is project id and entity is 'projects'
			// With no grandparent info the permission check is skipped and the clearing is
			// allowed.
			if (grandParentInfo != null && !ProjectUtil.getInstance().isPermittedToView(grandParentInfo.getParentId(), "project", null, null, null)) {
				throw new SDPAPIException(4001, "milestone");
			}
		}
		
		// Parent validation runs only after every task-specific check has passed.
		return super.validate(diff, currentBean, apiRequest);
	}
	
	/*
	 * Validates the input passed in the input data and sets necessary default values
	 */
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		TaskUtil taskUtil = TaskUtil.getInstance();
		String parentModule = "general";
		// associated_entity is always derived from the request path, so a client-supplied value is
		// rejected.
		if (newBean.isUserGivenField("associated_entity")) {
			throw new SDPAPIException(4014, "associated_entity");
		}
		
		// setModuleAndSiteID returns the parent module. It starts as "general" and is used below
		// to allow the milestone and group fields.
		parentModule = taskUtil.setModuleAndSiteID(newBean, apiRequest, parentModule);
		if ((!parentModule.equals("project") && !parentModule.equals("milestone")) && newBean.has("milestone")) {
			throw new SDPAPIException(4011, "milestone");
		}
		
		String markOrAssign = null;
		String ownerKeyName = null;
		String groupKeyName = null;
		JSONObject taskTemplate = newBean.optJSONObject("template");
		// A template counts only when the client sent it and it is a non-null object. The flag is
		// fixed here, before a sub-request strips the template field.
		boolean isFromTemplate = newBean.isUserGivenField("template") && (taskTemplate != null && (taskTemplate != JSONObject.NULL));
		Map<String, FieldDiff> diff = new HashMap();
		// Trigger operations skip owner and group checks. Otherwise the returned mode picks the
		// key pair: "marked" uses marked_owner/marked_group, anything else uses owner/group.
		if (!"trigger".equals(apiRequest.convenienceOperationName)) {
			markOrAssign = taskUtil.validateMarkAssignGroupTech(oldBean, newBean, apiRequest, false);
			ownerKeyName = markOrAssign.equals("marked") ? "marked_owner" : "owner";
			groupKeyName = markOrAssign.equals("marked") ? "marked_group" : "group";
			// On update, a group or owner key is put into the diff with a null value when either
			// the old or the new bean holds a value, so validateAndSetSGT treats it as changed.
			if (oldBean != null) {
				if (!oldBean.isNull(groupKeyName) || !newBean.isNull(groupKeyName)) {
					diff.put(groupKeyName, null);
				}
				if (!oldBean.isNull(ownerKeyName) || !newBean.isNull(ownerKeyName)) {
					diff.put(ownerKeyName, null);
				}
			}
		}
		
		if (apiRequest.isSubRequest()) {
			newBean.remove("template");
		}
		
		// Only request, problem, change and release parents carry a group. Other modules handle
		// the owner alone.
		boolean groupFieldNeeded = "request".equals(parentModule) || "problem".equals(parentModule) || "change".equals(parentModule) || "release".equals(parentModule);
		/*
		 * If the tech is added from the template , then the template technician is added.
		 */
		if (isFromTemplate) {
			ProjectUtil.getInstance().addFromTemplate(newBean, ((EntityBeanObject) taskTemplate).getId(), "task_template");
			if (!groupFieldNeeded) {
				// Tracked keys come from the request's input bean, so only a group the client sent
				// explicitly is rejected. A group the template copied in is silently removed.
				List trackedJSONKeys = apiRequest.inputData.getCurrentBeanObject().getTrackedJSONKeys();
				if (trackedJSONKeys.contains("group")) {
					throw new SDPAPIException(4014, "group");
				}
				if (trackedJSONKeys.contains("marked_group")) {
					throw new SDPAPIException(4014, "marked_group");
				}
				newBean.remove("group");
				newBean.remove("marked_group");
			}
			// Mark/assign validation runs again in template mode because the merged template may
			// have changed the owner and group fields.
			markOrAssign = TaskUtil.getInstance().validateMarkAssignGroupTech(oldBean, newBean, apiRequest, true);
		}
		/*
		 * Resolves owner and group given by name, and validates the owner of a task applied from a template.
		 */
		if (!"trigger".equals(apiRequest.convenienceOperationName)) {
			if (groupFieldNeeded) {
				JSONObject ownerObject;
				ownerObject = newBean.optJSONObject(ownerKeyName);
				// An owner given by name without an id is resolved to a user id. An unknown name
				// fails with the SGT validation code naming the owner key.
				if (ownerObject != null && ownerObject.opt("id") == null && ownerObject.optString("name") != null) {
					Long ownerId = ServiceDeskUtil.getInstance().getUserID(ownerObject.optString("name")); 
					if (ownerId == null) {
						throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), ownerKeyName);
					} else {
						ownerObject.put("id", ownerId);
					}
				}
				JSONObject groupObject = newBean.optJSONObject(groupKeyName);
				JSONObject siteObj = newBean.optJSONObject("site");
				// The group name is looked up within the task's site, or with a null site when
				// none is set.
				Long siteID = (siteObj != null) ? siteObj.optLong("id") : null;
				if (groupObject != null && groupObject.opt("id") == null && groupObject.optString("name") != null) {
					Object groupId = QueueUtil.getInstance().getQueueID(groupObject.optString("name"), siteID);
					// The queue lookup signals "not found" with the strings "null" or "-1".
					if (groupId.equals("null") || groupId.equals("-1")) {
						throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), groupKeyName);
					} else {
						groupObject.put("id", groupId);
					}
				}

				taskUtil.validateAndSetSGT(diff, newBean, apiRequest, isFromTemplate);
			} else {
				// For non-group modules, a template owner who is not in the user list of the
				// associated entity is cleared to JSON null, not rejected. For example, template
				// owner 42 missing from that list leaves the owner null.
				if (isFromTemplate) {
					ownerKeyName = markOrAssign.equals("marked") ? "marked_owner" : "owner";
					Map usersList = CommonUtil.getInstance().getTaskUserList(parentModule, (Long) apiRequest.getTransientValue("associated_entityID"));
					JSONObject ownerObj = newBean.optJSONObject(ownerKeyName);
					Long techToCheck = newBean.has(ownerKeyName) && (ownerObj != null) ? ownerObj.optLong("id") : null;
					if ((techToCheck != null) && (usersList == null || usersList.get(techToCheck) == null)) {
						newBean.put(ownerKeyName, JSONObject.NULL);
					}
				}
			}
		} else if (TaskDependencyUtils.getInstance().hasUnCompletedParentTask(newBean.getId(), false)) {
			throw new SDPAPIException(8001);
		}
		super.validateAndPreProcess(oldBean, newBean);
	}

}
