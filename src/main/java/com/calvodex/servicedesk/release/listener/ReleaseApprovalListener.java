/*
 * Reacts to approval events on releases by writing history entries and re-running the release's
 * workflow rules. Approve or reject on an approval level adds a history entry and, unless the
 * request came from a workflow or is flagged to skip it, re-runs the rules. Single approval
 * actions and deletion of a release approval re-run the rules too, and a status change they make
 * is reported as is_workflow_updated in the response. postDB writes one history entry for each
 * approval whose notification mail went out, adding its level name and stage id.
 */
package com.calvodex.servicedesk.release.listener;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseApprovalListener extends MLAModuleListener
{
	private static ReleaseApprovalListener releaseApprovalListener = null;
	private static final Logger LOGGER = Logger.getLogger(ReleaseApprovalListener.class.getName());
	/**
	 * Filled by the constructor that getInstance calls once; every history and workflow path here
	 * depends on it.
	 */
	private static ReleaseUtil releaseUtil = null;
	
	ReleaseApprovalListener()
	{
		releaseUtil = ReleaseUtil.getInstance();
	}
	
	public static ReleaseApprovalListener getInstance()
	{
		if(releaseApprovalListener == null)
		{
			releaseApprovalListener = new ReleaseApprovalListener();
		}
		return releaseApprovalListener;
	}
	
	/**
	 * History is written only when the request targets release_approval_level. The workflow re-run
	 * is skipped when fromWorkflow is set to any value, so an approval made by a workflow does not
	 * start the workflow again, and also when postApprovalLevelAction is true. Exceptions are
	 * logged and not passed to the caller.
	 */
	public void postApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId)
	{
		try
		{
			if(apiRequest.getEntityOrRelationshipName().equals("release_approval_level"))
			{
				addHistoryForApprovalLevelAction(moduleId, apiRequest);
			}
			if(apiRequest.getTransientValue("fromWorkflow") == null && (apiRequest.getTransientValue("postApprovalLevelAction") == null || (Boolean) apiRequest.getTransientValue("postApprovalLevelAction") == false))
			{
				triggerWorkflowExecution(apiRequest ,moduleId);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			LOGGER.log(Level.SEVERE,"Exception while performing postApprovalLevelAction");
		}
	}
	
	/**
	 * Fetches the approval level by the request's entity id under this release and records an
	 * approve or reject entry with name, stage, level and comments; any other operation name adds
	 * nothing. The description is history.byworkflow only when fromWorkflow is Boolean TRUE, and
	 * null otherwise.
	 */
	private void addHistoryForApprovalLevelAction(Long moduleId,APIRequest apiRequest) throws Exception
	{
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo("/releases/" +moduleId + "/approval_levels");
		APIRequest approvalLevelReq = SDPAPIUtil.invokeAPICall("release_approval_level", apiRequest.entityId, EntityOperation.GET, null, navInfo,true, null);
		EntityBeanObject approvalLevelBean = (EntityBeanObject)approvalLevelReq.result.getResultJSON(EntityOperation.GET).getJSONObject("approval_level");
		
		String desc=Boolean.TRUE.equals(apiRequest.getTransientValue("fromWorkflow"))?"history.byworkflow":null;
		
		if(apiRequest.convenienceOperationName.equals("approve"))
		{
			releaseUtil.addReleaseHistoryForChildOperation(moduleId,apiRequest.entity, "release_approval_level_approve", approvalLevelBean,Arrays.asList("name","stage","level","comments"),desc);
		}
		else if(apiRequest.convenienceOperationName.equals("reject"))
		{
			releaseUtil.addReleaseHistoryForChildOperation(moduleId,apiRequest.entity,"release_approval_level_reject",approvalLevelBean,Arrays.asList("name","stage","level","comments"),desc);
		}
	}
	
	/**
	 * Each single approval action re-runs the workflow without the fromWorkflow check that level
	 * actions use; errors are logged with the exception and not rethrown.
	 */
	public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId)
	{	
		try 
		{
			triggerWorkflowExecution(apiRequest,moduleId);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			LOGGER.log(Level.SEVERE,"Exception while performing postApprovalAction",e);
		}
	}
	
	/**
	 * Loads the release, runs the workflow statements on that bean and compares its status id
	 * before and after. Because it reads the same bean both times, it sees only changes the
	 * processor makes to that bean. For example, status 3 becoming 5 sets is_workflow_updated,
	 * while 3 staying 3 leaves the response as it was.
	 */
	private void triggerWorkflowExecution(APIRequest apiRequest,Long moduleId)throws Exception
	{
		EntityBeanObject releaseBean = releaseUtil.getReleaseDetails(moduleId);
		Long oldStatusId = releaseBean.getEntityBeanObject("status").getId();
		WorkflowProcessor.getInstance().exectuteStatements(releaseBean,false,false,false);
		Long newStatusId = releaseBean.getEntityBeanObject("status").getId();
		if(!oldStatusId.equals(newStatusId))
		{
			EntityOrRelationshipResponse entityResponse = apiRequest.er;
			JSONObject response = new JSONObject();
			response.put("is_workflow_updated",true);
			entityResponse.setData(response);
		}
	}
	
	/**
	 * Reads the ids whose notification mail succeeded from the update result, under approvals when
	 * that key exists and under approval otherwise. A failure on one approval is printed, and the
	 * loop goes on with the next.
	 */
	public void postDB(APIRequest apiRequest, List<Long> approvalIds,Long levelId, Long moduleId, Long userId, String module, String convenienceOperation, Map<String, List<String>> unresolvedRoles) 
	{
		JSONArray successIds;
		if(apiRequest.er.getResultJSON(EntityOperation.UPDATE).has("approvals"))
		{
		successIds = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approvals").getJSONArray("mail_sent_success_approvals");
		}
		else
		{
		successIds = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approval").getJSONArray("mail_sent_success_approvals");
		}
		List<String> diffFields = new  ArrayList<>(Arrays.asList("approval_level","approver","stage")); 
		String getUrl = "/releases/" + moduleId + "/approval_levels/" + levelId + "/approvals";
		for(int i=0;i<successIds.length();i++)
		{
			Long approvalId=successIds.getLong(i);
			try 
			{
				APIRequest approvalRequest=SDPAPIUtil.invokeGetAPI("release_approval", approvalId, getUrl, null, true, true, false, null);
				EntityBeanObject approvalJSON=(EntityBeanObject) approvalRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("approval");
				String desc=Boolean.TRUE.equals(apiRequest.getTransientValue("fromWorkflow"))?"history.byworkflow":null;
				// Works on a copy, so setting the level name and stage id does not change the
				// fetched approval.
				EntityBeanObject historyData=(EntityBeanObject) approvalJSON.clone();
				NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(getUrl);
				// The level is found by its id, taken from the URL's parent, within the release
				// (the grandparent) and the stage given by the stageid transient value; only the
				// first match is used.
				JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", navInfo.getParentId(), "=");
				JSONArray levelArray = MultiLevelApprovalUtil.getInstance().getApprovalLevels("release", navInfo.getGrandParentInfo().getParentId(), (Long) apiRequest.getTransientValue("stageid"), searchCriteria, null, apiRequest, null);
				historyData.put("approval_level", levelArray.getJSONObject(0).get("name"));
				historyData.put("stage", levelArray.getJSONObject(0).getJSONObject("stage").getLong("id"));
				// The history entry compares approval_level, approver and stage.
				releaseUtil.addReleaseHistoryForChildOperation(moduleId, Entity.getByName("release_approval"), "release_approval_notification_sent", historyData, diffFields, desc);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only the deletion of a release_approval re-runs the workflow, with the release id taken from
	 * the request's navigation info; errors are printed and not rethrown.
	 */
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		try
		{
			String entityName=event.getEntity().getName();
			if(entityName.equals("release_approval") && event.isMarkedAsDeleted())
			{
				APIRequest apiRequest = event.request;
				Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName , apiRequest.navigationInfo); 
				triggerWorkflowExecution(event.request,moduleId);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the ApprovalEmailReplyAction setting from the Approval_Release global config group.
	 */
	public String getApprovalReplyInfo() throws Exception
    {    
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("Approval_Release","ApprovalEmailReplyAction");
    }
	
	/** 
	 * @return statusIds - ids of all approved release statuses
	 * @throws Exception
	 */
	protected ArrayList<Long> stageApprovalStatuses() throws Exception
	{
		ArrayList<Long> statusIds = new ArrayList<>();
		
		JSONArray statusList = ReleaseAdminUtil.getInstance().getAllApprovedStatuses(null);
		
		// Keeps only the id of each status, in the order the lookup returns them.
		for(int i = 0; i < statusList.length(); i++)
		{
			statusIds.add(statusList.getJSONObject(i).getLong("id"));
		}
		return statusIds;
	}
	
	/** 
	 * @return statusIds - ids of all rejected release statuses
	 * @throws Exception
	 */
	protected ArrayList<Long> stageRejectedStatuses() throws Exception
	{
		ArrayList<Long> statusIds = new ArrayList<>();
		JSONArray statusList = ReleaseAdminUtil.getInstance().getAllRejectedStatuses(null);
	
		// Keeps only the id of each rejected status, in the order returned.
		for(int i = 0; i < statusList.length(); i++)
		{
			statusIds.add(statusList.getJSONObject(i).getLong("id"));
		}
		return statusIds;
	}
}
