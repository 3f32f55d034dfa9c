/*
 * Reacts to approval events on releases. When a release approval level is approved or rejected, it
 * writes a release history entry, and after approval actions and approval deletions it re-runs the
 * release's workflow statements. When those statements change the release status, it flags the API
 * response. After a send_notification operation it writes one history entry per approval whose
 * mail was sent. It also supplies the approval email reply setting and the approved and rejected
 * status ids the base class uses. One shared instance is created lazily, and its constructor fills
 * the static ReleaseUtil reference.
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
     /**
      * Created on the first getInstance call and reused afterwards.
      */
     private static ReleaseApprovalListener releaseApprovalListener = null;
     private static final Logger LOGGER = Logger.getLogger(ReleaseApprovalListener.class.getName());
     private static ReleaseUtil releaseUtil = null;

     ReleaseApprovalListener()
     {
          // The static releaseUtil is set here, so every instance method relies on construction
          // having happened first, which getInstance guarantees.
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
     
     public void postApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId)
     {
    	 try {
             // History is written only for approval level entities; for other entity names only
             // the workflow step below can run.
             if(apiRequest.getEntityOrRelationshipName().equals("release_approval_level"))
        	 {
        		 addHistoryForApprovalLevelAction(moduleId, apiRequest);
        	 }

             // The workflow is skipped when the request carries any fromWorkflow value, or when
             // postApprovalLevelAction is true; a null or false postApprovalLevelAction allows it.
             if(apiRequest.getTransientValue("fromWorkflow") == null && (apiRequest.getTransientValue("postApprovalLevelAction") == null || (boolean)apiRequest.getTransientValue("postApprovalLevelAction") == false))
             {
            	triggerWorkflowExecution(apiRequest, moduleId);
             }
             
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are logged and swallowed, so history or workflow errors do not propagate to
			// the caller.
			LOGGER.log(Level.SEVERE, "Exception while performing postApprovalLevelAction");
		}
     }
     
     private void addHistoryForApprovalLevelAction(Long moduleId, APIRequest apiRequest) throws Exception
	 {
		 NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo("/releases/"+moduleId+"/"+"approval_levels");
		 // Re-reads the level by the request's entity id under the release's approval_levels path,
		 // so the history uses the stored name, stage, level and comments.
		 APIRequest approvalLevelReq = SDPAPIUtil.invokeAPICall("release_approval_level", apiRequest.entityId, EntityOperation.GET, null, navInfo, true, null);
		 EntityBeanObject approvalLevelBean = (EntityBeanObject) approvalLevelReq.result.getResultJSON(EntityOperation.GET).getJSONObject("approval_level");
		 	 
		 // The history is marked as done by workflow only when fromWorkflow is exactly Boolean
		 // TRUE; otherwise the description stays null.
		 String desc = Boolean.TRUE.equals(apiRequest.getTransientValue("fromWorkflow")) ? "history.byworkflow" : null;
		 // Any operation other than approve or reject adds no history.
		 if(apiRequest.convenienceOperationName.equals("approve"))
		 {
			 releaseUtil.addReleaseHistoryForChildOperation(moduleId,apiRequest.entity,"release_approval_level_approve",approvalLevelBean,Arrays.asList("name","stage","level","comments"),desc);
		 }
		 else if(apiRequest.convenienceOperationName.equals("reject"))
		 {
			 releaseUtil.addReleaseHistoryForChildOperation(moduleId,apiRequest.entity,"release_approval_level_reject",approvalLevelBean,Arrays.asList("name","stage","level","comments"),desc);
		 }
	 }
     
     public void postApprovalAction(APIRequest apiRequest,String comments,Long approvalId,Long moduleId, Long userId,String module,JSONObject approvalLevel, Long statusId)
     {
    	 try {
    		 triggerWorkflowExecution(apiRequest, moduleId);
		} catch (Exception e) {
			e.printStackTrace();
		}
     }
     
     private void triggerWorkflowExecution(APIRequest apiRequest,Long moduleId) throws Exception
	 {
    	 EntityBeanObject releaseBean = releaseUtil.getReleaseDetails(moduleId);
	     // The status id is captured before the workflow runs on the same bean, so the two reads
	     // can be compared; for example, 5 before and 7 after marks the response as
	     // workflow-updated.
	     Long oldStatusId = releaseBean.getEntityBeanObject("status").getId();
	     WorkflowProcessor.getInstance().exectuteStatements(releaseBean, false, false, false);
	     Long newStatusId = releaseBean.getEntityBeanObject("status").getId();
	     // Flag the response when the workflow changed the release status
	     if(!oldStatusId.equals(newStatusId))
	     {
	    	 EntityOrRelationshipResponse entityResponse = apiRequest.er;
	    	 JSONObject response = new JSONObject();
	    	 response.put("is_workflow_updated", true);
	    	 // The response data becomes just this flag object; when the status is unchanged, the
	    	 // response is left as it was.
	    	 entityResponse.setData(response);
	     }
	 }
     
     public void postDB(APIRequest apiRequest,List<Long> approvalIds, Long levelId, Long moduleId, Long userId,String module,String convenienceOperation,Map<String,List<String>> unresolvedRoles)
     {
    	 if(convenienceOperation.equals("send_notification")){
    		 // Only approvals listed by the send operation in the response data get a history
    		 // entry; other approvals are ignored.
    		 JSONArray successIds=new JSONObject(apiRequest.er.getData().toString()).getJSONArray("mail_sent_success_approvals");
    		 List<String> diffFields = new ArrayList<>(Arrays.asList("approval_level","approver","stage"));
    		 String getUrl = "/releases/"+moduleId+"/"+"approval_levels"+"/"+levelId+"/"+"approvals";

    		 for(int i=0;i<successIds.length();i++){
    			 Long approvalId=successIds.getLong(i);
   				try{
		   			 APIRequest approvalRequest = SDPAPIUtil.invokeGetAPI("release_approval", approvalId, getUrl, null,true,true,false,null);
		   			 EntityBeanObject approvalJSON = (EntityBeanObject) approvalRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("approval");
		   			 String desc = Boolean.TRUE.equals(apiRequest.getTransientValue("fromWorkflow")) ? "history.byworkflow" : null;
					 // A clone is used so that adding the level name and stage does not alter the
					 // fetched approval bean.
					 EntityBeanObject historyData = (EntityBeanObject) approvalJSON.clone();
					 NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(getUrl);
					 // The parent id taken from the approvals URL is levelId, and the
					 // grandparent's parent id is the release, so the lookup returns the single
					 // level being notified.
					 JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", navInfo.getParentId(), "=");
    				 // The stage is read from the request's stageid transient value.
    				 JSONArray levelArray = MultiLevelApprovalUtil.getInstance().getApprovalLevels("release", navInfo.getGrandParentInfo().getParentId(), (Long)apiRequest.getTransientValue("stageid"), searchCriteria, null, apiRequest, null);
    				 // Takes the first matching level; if none is found this throws, and the catch
    				 // below skips only this approval.
    				 historyData.put("approval_level",levelArray.getJSONObject(0).get("name"));
    				 historyData.put("stage",levelArray.getJSONObject(0).getJSONObject("stage").getLong("id"));

					 releaseUtil.addReleaseHistoryForChildOperation(moduleId,Entity.getByName("release_approval"),"release_approval_notification_sent",historyData,diffFields,desc);
	    		 }catch(Exception e){
   				 	e.printStackTrace();
	    		 }
		   	 }
    	 }
     }
     
     public void afterDBEvent(EntityEvent event) throws Exception
     {
    	 try
    	 {
    		 String entityName = event.getEntity().getName();
    		 // Only deletions of release approvals re-run the workflow; other entity events are
    		 // ignored.
    		 if(entityName.equals("release_approval") && event.isMarkedAsDeleted())
    		 {
    			 APIRequest apiRequest = event.request;
    			 // The release id is recovered from the request's navigation path, because the
    			 // event carries no module id.
    			 Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName,apiRequest.navigationInfo);
    			 triggerWorkflowExecution(event.request, moduleId);
    		 }
    	 }
    	 catch(Exception e)
    	 {
    		 e.printStackTrace();
    	 }
     }
     
     public String getApprovalReplyInfo() throws Exception
  	{
  		return GlobalConfigUtil.getInstance().getGlobalConfigValue("Approval_Release", "ApprovalEmailReplyAction");
  	}
     
     @Override
   	protected ArrayList<Long> stageApprovalStatuses() throws Exception
   	{
       	ArrayList<Long> statusIds = new ArrayList<Long>();
       	// A null argument is passed to fetch all approved statuses; only their ids are collected.
       	JSONArray statusList = ReleaseAdminUtil.getInstance().getAllApprovedStatuses(null);
       	for(int i=0; i<statusList.length(); i++)
       	{
        	statusIds.add(statusList.getJSONObject(i).getLong("id"));
       	}
       	return statusIds;
   	}
 	
 	@Override
 	protected ArrayList<Long> stageRejectedStatuses() throws Exception
 	{
       	ArrayList<Long> statusIds = new ArrayList<Long>();
       	// Mirrors stageApprovalStatuses, collecting the ids of all rejected statuses.
       	JSONArray statusList = ReleaseAdminUtil.getInstance().getAllRejectedStatuses(null);
       	for(int i=0; i<statusList.length(); i++)
       	{
        	statusIds.add(statusList.getJSONObject(i).getLong("id"));
       	}
       	return statusIds;
 	}
}
