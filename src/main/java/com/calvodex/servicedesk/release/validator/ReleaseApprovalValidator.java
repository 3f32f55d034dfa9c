/*
 * Checks release approval settings. validateApprovalLevel runs the inherited multi-level approval
 * checks first and then limits the level's rule to a fixed set of values.
 * validateResetApprovalLevels reads the release id and stage ids that earlier request handling
 * stored as transient values. It passes them to isStageVisited, which reads the release's status
 * comments in order and allows a reset only when the lowest of those stages is being entered
 * again. One instance is created on the first getInstance call and reused after that.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseApprovalValidator extends MLAModuleValidator{

	private static ReleaseApprovalValidator releaseApprovalValidator=null;
	
	/**
	 * Private, so instances come only through getInstance.
	 */
	private ReleaseApprovalValidator() {
		super();
	}
	
	public static ReleaseApprovalValidator getInstance() {
        if (releaseApprovalValidator == null) {
        	releaseApprovalValidator = new ReleaseApprovalValidator();
        }
        return releaseApprovalValidator;
    }

	@Override
	public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// The parent checks run before the rule check, so their errors are reported first.
		super.validateApprovalLevel(diff,currentBean,apiRequest);
		String rule = currentBean.getJSONObject("rule").getString("value");
        // Any rule outside these seven values fails with error 4201 on "approval".
        if (!(("33".equals(rule)) || ("50".equals(rule)) || ("75".equals(rule)) || ("100".equals(rule)) || ("anyone_approves".equals(rule)) || ("everyone_approves".equals(rule)) || ("first_response_action".equals(rule))))
        {
            throw new SDPAPIException("api.mla.change.incorrect.rule", 4201, "approval");
        }
	}
	
	public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception
	{
		// Both values must have been put on the request as transient values before this is called;
		// stageid holds an array of stage ids.
		Long releaseId = (Long) apiRequest.getTransientValue("approval_module_id");
		JSONArray stageId = (JSONArray) apiRequest.getTransientValue("stageid");
		boolean isValid=isStageVisited(releaseId,stageId);
		if(!isValid)
		{
			throw new SDPAPIException("api.mla.change.stage.not.revisited",4201,"approval_level");
		}
	}
	
	/**
	 * Returns true when ReleaseAdminUtil returns details for the id, and false when it returns
	 * null.
	 */
	public boolean validateStageId(Long stageId) throws Exception{
		JSONObject stageJSON = ReleaseAdminUtil.getInstance().getStageDetails(stageId, true);
		
		return stageJSON != null;
		 
	}
	
	// Checks from the release's status comments whether the lowest given stage is being revisited
	public boolean isStageVisited(Long releaseId, JSONArray stageIds) throws Exception
	{
		boolean isValid=true;
		 // Picks the smallest id, which is the stage checked below; for [4, 2, 3] it is 2. The
		 // array must not be empty, because index 0 is read first.
		 Long stageId = stageIds.getLong(0);
		 for(int i=0; i<stageIds.length(); i++){
   			long currentStageId = stageIds.getLong(i);
			if(stageId > currentStageId){
				stageId =  currentStageId;
			}
   		}
		boolean isVisitedOnce=false;
		boolean isVisitingAgain=false;
		Long previousStage=(long) 0;
		JSONObject listInfo = new JSONObject();
		// Reads at most 100 comments, sorted by id in ascending order; later comments are not
		// examined.
		listInfo.put("row_count", 100);
		listInfo.put("sort_field", "id");
		listInfo.put("sort_order", "asc");
		String reqPath = "/releases/"+releaseId+"/status_comments";
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_status_comment", listInfo, reqPath,null, true, false);
		JSONArray statusComments = (apiRequest.er.getResultJSON(EntityOperation.GET)).getJSONArray("status_comments");
		for(int i=0;i<statusComments.length();i++)
		{
			EntityBeanObject comment = (EntityBeanObject) statusComments.get(i);
			Long currentStageId = (comment.getEntityBeanObject("stage")).getId();
			// Only comments after the stage's first appearance can count as a revisit. For stage
			// 1, the sequence [1, 2, 1] matches because the last 1 follows a 2. The sequence [1,
			// 2] matches because the final comment is at another stage. The sequences [1, 1] and
			// [2, 1] do not match.
			if(isVisitedOnce){
				if(currentStageId.equals(stageId) && !previousStage.equals(stageId)){
				isVisitingAgain=true;
				break;
			}	else if(i==statusComments.length()-1){
				if(!currentStageId.equals(stageId)){
					isVisitingAgain=true;
					break;
			}
			}
		}
			// Set after the check above, so the first visit is never counted as a revisit.
			if(currentStageId.equals(stageId)){
				isVisitedOnce=true;
			}
			previousStage=currentStageId;
				
		}
		if(!isVisitingAgain){
			isValid=false;
		}
		return isValid;
	}
	
}
