/*
 * Checks release approval and stage requests. Approval-level edits must pass the shared
 * multi-level checks plus a fixed set of numeric rule values. A reset of approval levels is
 * allowed only when isStageVisited finds, in the release's status comment history, that the
 * earliest of the given stages was left and then returned to. validateStageId only tests whether a
 * stage id is known to the stage cache.
 */
package com.calvodex.servicedesk.release.validator;

import com.adventnet.servicedesk.common.StringUtil;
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

public class ReleaseApprovalValidator extends MLAModuleValidator
{
	private static ReleaseApprovalValidator releaseApprovalValidator = null;

    private ReleaseApprovalValidator()
	{
	}
	
	/**
	 * Lazy singleton: the first call builds the only instance, and later calls return it.
	 */
	public static ReleaseApprovalValidator getInstance()
	{
		if(releaseApprovalValidator == null)
		{
			releaseApprovalValidator = new ReleaseApprovalValidator();
		}
		return releaseApprovalValidator;
	}
	
	@Override
	public void validateApprovalLevel(Map<String,FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		// The shared checks run first, and this one adds the rule restriction on top.
		super.validateApprovalLevel(diff, currentBean, apiRequest);
		String rule = currentBean.getJSONObject("rule").getString("value");
		// A numeric rule must be exactly 33, 50, 75 or 100, while a value that
		// StringUtil.isNumeric rejects skips this check.
		if (StringUtil.isNumeric(rule) && (!"33".equals(rule) && !"50".equals(rule) && !"75".equals(rule) && !"100".equals(rule))) {
			throw new SDPAPIException("api.mla.change.incorrect.rule", 4201, "approval");
		}
	}
	
	public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception
	{
		// Both values are read from the request's transient store, so they must be set before this
		// is called.
		Long releaseId = (Long) apiRequest.getTransientValue("approval_module_id");
		JSONArray stageId = (JSONArray)apiRequest.getTransientValue("stageid"); 
		boolean isValid = isStageVisited(releaseId, stageId);
		if(!isValid)
		{
			throw new SDPAPIException("api.mla.change.stage.not.revisited", 4201, "approval_level");
		}
	}
	
	public boolean validateStageId(Long stageId) throws Exception{
		JSONObject stageJSON = ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(stageId, "id");
		return (stageJSON != null);
	}
	
	/**
	 * Returns true only if the lowest given stage id was entered and later re-entered, or entered
	 * and then left by the last comment. For example, with stage ids [12, 7, 9] the target is 7: a
	 * history 7,3,7 returns true at the third comment, 7,3 returns true because the last comment
	 * is off stage 7, and 7,7 returns false.
	 */
	public boolean isStageVisited(Long releaseId, JSONArray stageIds) throws Exception{
		boolean isValid = true;
		// Use the smallest of the given stage ids
		Long stageId = stageIds.getLong(0);
		for (int i=0; i < stageIds.length(); i++) {
			long currentStageId = stageIds.getLong(i);
			if(stageId > currentStageId)
			{
				stageId = currentStageId;
			}
		}
		
		boolean isVisitedOnce = false;
		boolean isVisitingAgain = false;
		Long previousStage = 0l;
		JSONObject listInfo = new JSONObject();
		// Only the first 100 status comments, oldest first by commented_on, are examined.
		listInfo.put("row_count", 100);
		listInfo.put("sort_field", "commented_on");
		listInfo.put("sort_order", "asc");
		String reqPath = "/releases/"+releaseId+"/"+"status_comments";
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_status_comment", listInfo, reqPath, null, true, false);
		JSONArray statusComments = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("status_comments");
		// Walk the status history in order and detect whether the stage was left and entered again
		for (int i=0; i< statusComments.length(); i++) {
			EntityBeanObject comment = (EntityBeanObject) statusComments.get(i);
			Long currentStageId = comment.getEntityBeanObject("stage").getId();
			// The previousStage check counts a return to the stage only after a different stage
			// came between, so repeated comments in the same stage do not count.
			if(isVisitedOnce && ((currentStageId.equals(stageId) && !previousStage.equals(stageId)) || (i == statusComments.length()-1 && !currentStageId.equals(stageId))))
			{
				isVisitingAgain = true;
				break;
			}
			if(currentStageId.equals(stageId))
			{
				isVisitedOnce = true;
			}
			previousStage = currentStageId;
		}
		if(!isVisitingAgain)
		{
			isValid = false;
		}
		return isValid;
	}
	
}
