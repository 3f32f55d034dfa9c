/*
 * Runs side work for release records around their database writes. Before a release is added
 * through a non-UI path, it fills workflow, stage and status from the template defaults and falls
 * back to those defaults when validation fails. On an add, or on an update that changed something,
 * it sets the emergency flag and completion time before the write. After the write it records
 * status comments, stage start and end times, notifications, approval-level resets and
 * workflow-driven stage cleanup. In both phases it passes the event to each stage listener named
 * in the USER_GIVEN_STAGES transient value, and every after-event queues a one-time calendar
 * integration job.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.release.listener.ReleaseBaseListener;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.sdpod.release.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseListener implements EntityListener
{
	private static Logger logger = Logger.getLogger(ReleaseListener.class.getName());
	/**
	 * Shared by all instances and replaced by each constructor call. The static beforeDBEvent
	 * reads it, so at least one ReleaseListener must have been created before that call, because
	 * the map stays null until then.
	 */
	private static LinkedHashMap<String, ReleaseBaseListener> stageListenerMap = null;
	
	/**
	 * Used by handleCompletedTime and ValidateStageStatusandRemove, and set once in the static
	 * block below.
	 */
	private static ReleaseUtil releaseUtil = null;
	
	static
	{
		try
		{
			releaseUtil = ReleaseUtil.getInstance();
		}
		catch (Exception ex)
		{
			// A failure here is only logged, and releaseUtil stays null.
			logger.log(Level.SEVERE, "Error getting instance of utils {0}", ex.getMessage());
		}
	}
	
	
	public ReleaseListener() throws Exception
	{
		// The stage listeners are loaded again on every construction, and any exception from the
		// loader stops the construction.
		stageListenerMap = ReleaseAPIUtil.getInstance().getStageListeners();
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		String entity = event.getEntity().getName();
		EventType eventType = event.getType();
		APIRequest apiRequest = event.request;
		if (entity.equals("release")) {
			if (eventType.equals(EventType.ADD)) {
				// Template defaults are applied only when the request is not from a client, has no
				// Referer, or comes from the API documentation page. The
				// RELEASE_TEMPLATE_PROPERTIES transient value must be present on this path.
				if ((!apiRequest.requestPolicy.fromClient) || (apiRequest.getTransientValue("Referer") == null) || apiRequest.getTransientValue("Referer").toString().contains("/ui/api_documentation")) {
					HashMap templateProperties = (HashMap)apiRequest.getTransientValue("RELEASE_TEMPLATE_PROPERTIES");
					JSONObject defaultJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
					// Defaults are filled first so that the stage and status check below sees the
					// filled-in values.
					fillDefaultValuesForRelDefaultFields(event.new_beanobj,templateProperties,apiRequest);
					ValidateStageStatusandRemove(event.new_beanobj,defaultJSON);
				}
			}
			// An update that changed no field skips all of the derived-field handling and stage
			// delegation.
			if ((eventType.equals(EventType.ADD)) || (eventType.equals(EventType.UPDATE) && event.differingValues.size() > 0)) {
				setIsEmergencyFlag(eventType, event.differingValues, event.new_beanobj);
				handleCompletedTime(eventType, event.differingValues, event.old_ro_beanobj, event.new_beanobj);
				ArrayList userGivenStageList = (ArrayList)event.request.getTransientValue("USER_GIVEN_STAGES");
				if(userGivenStageList != null) {
					Iterator stageItr = userGivenStageList.iterator();
					while(stageItr.hasNext()) {
						String stageName = (String)stageItr.next();
						// Every name in USER_GIVEN_STAGES must have an entry in stageListenerMap.
						ReleaseBaseListener listenerInstance = stageListenerMap.get(stageName);
						listenerInstance.beforeDBEvent(event);
					}
				}
			}
		}
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception 
	{
		String entity = event.getEntity().getName();
		EventType eventType = event.getType();
		
		// The list is read before the entity check because both the release branch and the
		// release_to_release_role branch use it.
		ArrayList userGivenStageList = (ArrayList)event.request.getTransientValue("USER_GIVEN_STAGES");
		ReleaseBaseListener listenerInstance = null;
		
		String convOperationName = event.request.convenienceOperationName;
		if(entity.equals("release"))
		{
			if((eventType.equals(EventType.ADD)) || (eventType.equals(EventType.UPDATE) && event.differingValues.size() > 0))
			{
				// The status comment and the stage times are written before notifications and
				// before the stage listeners run.
				handleStatusComment(event);
				updateStageActualTimes(event);
				handleCommonNotifications(event);
				if(eventType.equals(EventType.UPDATE))
				{
					if(event.differingValues.containsKey("stage")) {
						// parseBoolean returns false for any value other than "true", including
						// null, so levels are reset unless the config explicitly says "true".
						boolean restrictResetLevels = Boolean.parseBoolean(ReleaseUtil.getInstance().getReleaseConfig("ReleaseApprovals","RestrictResetLevels"));
						if(!restrictResetLevels) {
							handleApprovalLevelReset(event.new_beanobj);
						}
					}else if(event.differingValues.containsKey("workflow")) {
						handleApprovalLevelReset(event.new_beanobj);
					}
				}
				if(userGivenStageList != null)
				{
					Iterator stageItr = userGivenStageList.iterator();
					while(stageItr.hasNext())
					{	
						String stageName = (String) stageItr.next();
						listenerInstance = stageListenerMap.get(stageName);
						listenerInstance.afterDBEvent(event);
					}
				}
				if(eventType.equals(EventType.UPDATE) && event.differingValues.containsKey("workflow")) {
					// When the workflow is cleared, the stored workflow statement rows are
					// deleted. The stage reset below then does nothing, because it needs a new
					// workflow.
					if(event.new_beanobj.isNull("workflow")) {
						resetCurrentWorkflowStatement(event.request.entityId);
					}
					resetStageDetailsBasedOnWorkflowChange(event, null);
				}
				
			}
			if ("restore_from_trash".equals(convOperationName)) {
				// The operation name is passed so that a restored release can have its stage reset
				// even when the request came from the web client.
				resetStageDetailsBasedOnWorkflowChange(event, convOperationName);
			}
			if ((eventType.equals(EventType.ADD)) || (eventType.equals(EventType.UPDATE))) {
				// Unlike the block above, this runs for every add and update, including updates
				// with no changed fields.
				WorkflowProcessor.getInstance().handleWFPostActivities(event.request, event.new_beanobj, event.differingValues);
			}
			if ("move_to_trash".equals(convOperationName) || "restore_from_trash".equals(convOperationName)) {
				// Moves to and from trash also go to the submission stage listener.
				stageListenerMap.get(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()).afterDBEvent(event);
			}
		}
		else if(entity.equals("release_to_release_role") && !event.request.isSubRequest())
		{
			// Role links run only for top-level requests, and only the listener of the first
			// user-given stage receives them.
			if(userGivenStageList != null)
			{
				listenerInstance = stageListenerMap.get(userGivenStageList.get(0));
				listenerInstance.afterDBEvent(event);
			}
		}
		
		
		
		//Calendar
		JSONObject jobInputJson = new JSONObject();
		// Queued after every after-event, for any entity and event type. The job carries the new
		// bean and the event type.
		jobInputJson.put("EXECUTORTYPE", "external_integration");
		jobInputJson.put("service", "mscalendar");
		jobInputJson.put("action", "addReleaseEvent");
		jobInputJson.put("module", "release");
		jobInputJson.put("releaseObj", event.new_beanobj);
		jobInputJson.put("eventType", event.getType());

		JobQueue.addOneTimeJobToQueue(
				new JobInput(jobInputJson),
				new JobInputObjectStore(),
				JobExecutorEnum.EXTERNAL_ACTION_JOB
		);
	}
	
	/**
	 * Removes every ReleaseWorkflowStatement row for the release. Errors are printed and not
	 * rethrown, so afterDBEvent continues.
	 */
	private void resetCurrentWorkflowStatement(Long releaseId) {
		Criteria delCriteria = new Criteria(Column.getColumn("ReleaseWorkflowStatement", "RELEASEID"), releaseId, QueryConstants.EQUAL);
		try {
			DataAccessUtil.getInstance().delete(delCriteria);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the release has a workflow, the stored approval levels of the current stage are deleted
	 * directly. Without a workflow, a reset_levels update is sent to the approval-level API as the
	 * system user. Nothing happens if the release has no stage.
	 */
	private void handleApprovalLevelReset(EntityBeanObject releaseBean) throws Exception {
		EntityBeanObject stage = releaseBean.getEntityBeanObject("stage");
		if(stage != null) {
			EntityBeanObject workflow = releaseBean.getEntityBeanObject("workflow");
			if(workflow != null) {
				ReleaseUtil.getInstance().deleteStageApprovalLevels(releaseBean.getId(), stage.getId());
			}else {
				String approvalLevelURL = "/releases/" + releaseBean.getId() + "/approval_levels";
				// For stage id 5 the body becomes {'approval_level':{'stage':[5]}}. org.json
				// accepts the single quotes.
				JSONObject inputData = new JSONObject("{'approval_level':{"
						+ "'stage':" + new JSONArray().put(stage.getId())
						+ "}}");
				
				SDPAPIUtil.invokeAPICall("release_approval_level", null, EntityOperation.UPDATE, inputData, 
						SDPAPIUtil.getNavigationInfo(approvalLevelURL), "reset_levels", null, false, false, false, ServiceDeskUtil.getInstance().getSystemUser(), false, null, false);
			}
		}
	}
	
	public boolean isNotificationNeededForDeleteFailure() 
	{
		return false;
	}

	/**
	 * Entry point for DataObject-level writes. It delegates to the COMMON stage listener, and the
	 * argument order is reversed on that call.
	 */
	public static void beforeDBEvent(APIRequest apiRequest, DataObject dataObj) throws Exception
	{
		stageListenerMap.get(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName()).beforeDBEvent(dataObj, apiRequest);
	}

	/**
	 * Adds one ReleaseStatusComments row when a release is added or its status changes. The row is
	 * stamped with the current time and the logged-in user. Stage and status must both be set on
	 * the new bean.
	 */
	private static void handleStatusComment(EntityEvent event) throws Exception {
		
		if(EventType.ADD.equals(event.getType()) || event.differingValues.containsKey("status")) {
			
			EntityBeanObject newBean = event.new_beanobj;
			
			Long stage = newBean.getEntityBeanObject("stage").getId();
			Long status = newBean.getEntityBeanObject("status").getId();
			
			Row stsCommentsRow = new Row("ReleaseStatusComments");
			
			stsCommentsRow.set("RELEASEID",newBean.getId());
			stsCommentsRow.set("STAGEID",stage);
			stsCommentsRow.set("STATUSID",status);
			// optString gives an empty string when the request has no comment.
			stsCommentsRow.set("COMMENTS",newBean.optString("comment"));
			stsCommentsRow.set("COMMENTEDON",System.currentTimeMillis());
			stsCommentsRow.set("COMMENTEDBY",APIContext.getLoggedInUserId());
			
			DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
			dataObj.addRow(stsCommentsRow);
			ResourcesUtil.getInstance().add(dataObj);
		}
	}
	
	/**
	 * Keeps one stage_data record per stage with actual start and end times. One timestamp is
	 * captured and reused for every record written in a call.
	 */
	private static void updateStageActualTimes(EntityEvent event) throws Exception {
		
		EventType eventType = event.getType();
		
		if (EventType.ADD.equals(eventType) || EventType.UPDATE.equals(eventType)) {
			
			JSONObject currentTime = new JSONObject().put("value", System.currentTimeMillis());
			EntityBeanObject oldBean = event.old_ro_beanobj;
			EntityBeanObject newBean = event.new_beanobj;
			// On an add there is no old bean, so the old stage id is null.
			Long oldStageId = oldBean != null ? oldBean.getEntityBeanObject("stage").getId() : null;
			Long newStageId = newBean.getEntityBeanObject("stage").getId();
			
			// A stage record is added on an add or a stage change, unless the lookup below finds
			// an existing record for the new stage.
			boolean isNewStage = eventType.equals(EventType.ADD) || (eventType.equals(EventType.UPDATE) && event.differingValues.containsKey("stage"));
			
			if (EventType.UPDATE.equals(eventType) && event.differingValues.containsKey("stage")) {
				
				JSONObject searchCriteria = RuleParser.combine(RuleParser.getCriteriaObject("stage", newStageId, 0), RuleParser.getCriteriaObject("stage", oldStageId, 0), " OR ".trim());
				JSONArray fieldsRequired = new JSONArray(Arrays.asList("id", "stage", "actual_start_time", "actual_end_time"));
				String reqPath = "/releases/"+newBean.getId()+"/stage_data";
				// At most 100 stage_data records, for either the old or the new stage, are
				// fetched.
				JSONObject listInfo = new JSONObject().put("search_criteria", searchCriteria).put("row_count", 100).put("fields_required", fieldsRequired);
				APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_stage_data", listInfo, reqPath, null, true, false);
				if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
					JSONArray stageDataArray = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("stage_data");
					
					for (int i = 0; i < stageDataArray.length(); i++) {
						
						JSONObject stageData = stageDataArray.getJSONObject(i);
						Long stageDataId = stageData.getLong("id");
						Long stageId = stageData.getJSONObject("stage").getLong("id");
						
						boolean needUpdate = false;
						
						// Example of a move from stage 3 to stage 4 where only stage 3 has a
						// record: that record gets its end time set to now. No record is found for
						// 4, so isNewStage stays true and a record for 4 is added with its start
						// time set to now.
						if (stageId.equals(oldStageId)) {
							JSONObject actualEndTime = stageData.optJSONObject("actual_end_time");
							if (actualEndTime == null) {
								stageData.put("actual_end_time", currentTime);
								needUpdate = true;
							}
						}
						else if (stageId.equals(newStageId)) {
							JSONObject actualStartTime = stageData.optJSONObject("actual_start_time");
							if (actualStartTime == null) {
								stageData.put("actual_start_time", currentTime);
								needUpdate = true;
							}
							isNewStage = false;
						}
						if (needUpdate) {
							APIRequest apiStageRequest = SDPAPIUtil.invokeUpdateAPI("release_stage_data", stageDataId, "/releases/"+newBean.getId()+"/stage_data/"+stageDataId, stageData, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, null, false, false);
							// A failed update is only logged, and the loop goes on to the next
							// record.
							if(apiStageRequest.er.getFinalStatus() == MessageType.FAILED) {
								logger.log(Level.SEVERE, "Updating actual start/end times to stage data failed for release stage data with ID {0}", stageDataId);
							}
						}
					}
				}
			}
			
			if (isNewStage) {
				
				JSONObject stageData = new JSONObject().put("stage", new JSONObject().put("id", String.valueOf(newStageId))).put("actual_start_time", currentTime);
				String reqPath = "/releases/"+newBean.getId()+"/stage_data";
				APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("release_stage_data", reqPath, stageData, ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, false, null, false, false);
				if(apiRequest.er.getFinalStatus() == MessageType.FAILED) {
					logger.log(Level.SEVERE, "Adding release stage data failed for release with ID {0} , stage ID => {1}", new Object[]{newBean.getId(), newStageId});
				}
			}
		}
	}
	
	/**
	 * On an add or a template change, the emergency flag is copied from the template. optBoolean
	 * gives false when is_emergency is absent. The template is read from the current APIContext
	 * request, not from the event.
	 */
	private void setIsEmergencyFlag(EventType eventType , Map<String, FieldDiff> diff , EntityBeanObject currentBean) throws SDPAPIException {
		if(EventType.ADD.equals(eventType) || (diff != null && diff.containsKey("template"))) {
			HashMap templateProperties = (HashMap)APIContext.getAPIRequest().getTransientValue("RELEASE_TEMPLATE_PROPERTIES");
			Boolean isEmergency = ((JSONObject) templateProperties.get("RELEASE_TEMPLATE_ASSOCIATED_FIELDS")).optBoolean("is_emergency");
			JSONObject isEmergencyJSON = new JSONObject();
			isEmergencyJSON.put("emergency", isEmergency);
			currentBean.merge(isEmergencyJSON);
		}
	}
	
	/**
	 * Runs only when releaseUtil reports that the stage or status changed. Leaving a closed status
	 * clears completed_time, and entering or staying in a closed status sets it to now. For
	 * example, moving from open to closed sets the time, and moving from closed to open clears it.
	 * On an add, the old status counts as not closed.
	 */
	private void handleCompletedTime(EventType eventType, Map<String, FieldDiff> diff, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		if (releaseUtil.isStageStatusChanged(newBean, oldBean)) {
			boolean isOldStatusClosed = false;
			boolean isNewStatusClosed = false;
			if (oldBean != null) {
				isOldStatusClosed = releaseUtil.isClosed_Completed(oldBean);
			}
			isNewStatusClosed = releaseUtil.isClosed_Completed(newBean);
			if (isOldStatusClosed && !isNewStatusClosed) {
				newBean.merge(new JSONObject().put("completed_time", JSONObject.NULL));
			}
			if (isNewStatusClosed) {
				newBean.merge(new JSONObject().put("completed_time", new JSONObject().put("value", System.currentTimeMillis())));
			}
		}
	}
	
	private void fillDefaultValuesForRelDefaultFields(EntityBeanObject newBean, HashMap templateProperties,APIRequest apiRequest) throws SDPAPIException {
			JSONObject defaultValueJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
			// has() is used, so an explicit value from the request, even a null one, is kept, and
			// only absent keys take the template value.
			if(!newBean.has("workflow")) {
				JSONObject wfJSON = new JSONObject();
				wfJSON.put("workflow", ((JSONObject) templateProperties.get("RELEASE_TEMPLATE_ASSOCIATED_FIELDS")).opt("workflow"));
				newBean.merge(wfJSON);
			}
			Iterator relDefFields = ReleaseConstants.STAGE_STATUS_FIELDS.iterator();
			while (relDefFields.hasNext()) {
				String field = (String) relDefFields.next();
				// Only fields listed in STAGE_STATUS_FIELDS are copied, and only when the template
				// defaults contain them.
				if (!newBean.has(field) && defaultValueJSON.has(field)) {
					JSONObject tempJSON = new JSONObject();
					tempJSON.put(field, defaultValueJSON.opt(field));
					newBean.merge(tempJSON);
				}
				
		     }
	}
	private void ValidateStageStatusandRemove(EntityBeanObject new_beanobj,JSONObject defaultJSON) {
		// A stage given by the user is never validated or replaced here.
		if(new_beanobj.isUserGivenField("stage")) {
			return;
		}
		else {
			try {
				// Any exception from the validation is treated as a failed check.
				releaseUtil.validateReleaseStageStatus(null,new_beanobj);
			} catch (Exception e) {
				// On a failed validation, the template defaults are written back to stage
				// and status.
				new_beanobj.put("stage", defaultJSON.opt("stage"));
				new_beanobj.put("status", defaultJSON.opt("status"));
			}
		}
	}
	
	/**
	 * Sends the Release_Updated template notification for update operations. The check uses the
	 * request operation, not the event type.
	 */
	private void handleCommonNotifications(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		Long entityID = event.new_beanobj.getId();
		EntityOperation operation = apiRequest.operation;
		if (EntityOperation.UPDATE == operation) {
			EntityBeanObject relObj = event.new_beanobj;
			// An update whose only change is the roles field sends no notification.
			if(event.differingValues != null && event.differingValues.size() == 1 && event.differingValues.containsKey("roles")) {
				return;
			}
			ReleaseUtil.getInstance().notifyUsingTemplate("Release_Updated", relObj, entityID, null, null);
		}
	}

	/**
	 * Acts only when the new workflow sets allowed_stages_config to ONLY_WF_STAGES. For the stages
	 * that conflict between the old and new workflow (the old one is null when absent), it cancels
	 * tasks, invalidates approvals and writes workflow history.
	 */
	private void resetStageDetailsBasedOnWorkflowChange(EntityEvent event, String convOperationName) throws Exception {
		WorkflowBean oldWFBean = event.old_ro_beanobj != null && !event.old_ro_beanobj.isNull("workflow") ? (WorkflowBean) event.old_ro_beanobj.get("workflow") : null;
		if (event.new_beanobj.has("workflow") && !event.new_beanobj.isNull("workflow")) {
			WorkflowBean newWFBean = (WorkflowBean) event.new_beanobj.get("workflow");
			long releaseId = event.new_beanobj.getLong("id");
			boolean isStageStatusRestricted = newWFBean.getString("allowed_stages_config").equals("ONLY_WF_STAGES");
			if (isStageStatusRestricted) {
				List<Long> conflictingStages = ReleaseUtil.getInstance().getConflictingStages(oldWFBean, newWFBean);
				ReleaseUtil.getInstance().checkAndCancelTasks(releaseId, conflictingStages);
				ReleaseUtil.getInstance().invalidateAllApprovals(releaseId, conflictingStages);
				ReleaseUtil.getInstance().addWorkflowHistoryInModule(releaseId, ReleaseUtil.getInstance().getStageNames(conflictingStages));
				// The current stage is reset to the default only on a restore or a non-web
				// request, and only when the current stage is one of the conflicting stages.
				if ("restore_from_trash".equals(convOperationName) || !SDPAPIUtil.fromWebClient(event.request)) {
					boolean isStageNotPresent = conflictingStages.contains(event.new_beanobj.getEntityBeanObject("stage").getId());
					if (isStageNotPresent) {
						ReleaseUtil.getInstance().resetToDefaultStageStatus(Collections.singletonList(releaseId));
					}
				}
			}
		}
	}

}
