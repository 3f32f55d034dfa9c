/*
 * Wraps the v3 API helper for change administration data. Each lookup method builds either an
 * entity id call or a list_info search, runs it through SDPAPIUtil, and reads the GET result JSON,
 * sometimes unwrapping one key. sendBellNotification instead writes notification rows through
 * ResourcesUtil and pushes the stored result. The methods share no state beyond the single
 * instance returned by getInstance, and none needs another to be called first.
 */
package com.calvodex.servicedesk.changes.admin;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeAdminODAPIUtil
{
    /**
     * Holds the one instance. It is null until the first getInstance call creates it, and every
     * later call returns the same object.
     */
    public static ChangeAdminODAPIUtil changeAdminODAPIUtil=null;
    
    public static ChangeAdminODAPIUtil getInstance()
    {
        if(changeAdminODAPIUtil==null)
        {
            changeAdminODAPIUtil = new ChangeAdminODAPIUtil();
        }
        return changeAdminODAPIUtil;
    }
    
    /**
     * Private, so instances come only through getInstance.
     */
    private ChangeAdminODAPIUtil()
    {
        
    }
    public JSONObject getStage(Long stageId) throws Exception {
    	
    	// Returns the whole GET result for the stage id rather than an unwrapped inner object,
    	// unlike getChangeStatus, which returns only its change_status member.
    	APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_stage", stageId,EntityOperation.GET, null, null, false, null);
		JSONObject stageJSON=apiRequest.result.getResultJSON(EntityOperation.GET);
		return stageJSON;
	}

    
    public JSONArray getChangeRoleFromNames(JSONArray roleInternalNames) throws Exception{
		// Matches internal_name against the given names. The list is capped at 50 rows, so further
		// matching roles are not returned. The result is null when the response has no
		// change_roles array.
		JSONObject SearchRule=new JSONObject().put("field","internal_name");
		SearchRule.put("condition","is");
		SearchRule.put("values", roleInternalNames);

		JSONObject list_info = new JSONObject();
		list_info.put("row_count", 50);
		list_info.put("search_criteria",SearchRule);

		APIRequest  apiRequest = SDPAPIUtil.invokeListAPICall("change_role",list_info,null,null,false,false);
		JSONArray rolesArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("change_roles");
		return rolesArray;
    }
    
    public JSONObject getChangeStatus(Long statusId) throws Exception {
    	
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_status", statusId, EntityOperation.GET, null, null, false, null);
		JSONObject statusJSON=apiRequest.result.getResultJSON(EntityOperation.GET);
		// Unwraps the change_status member; optJSONObject yields null if that key is absent or is
		// not an object.
		return statusJSON.optJSONObject("change_status");
	}

	public JSONObject getChangeRolesThroAPI(Long roleID) throws Exception
	{

		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_role", roleID,EntityOperation.GET, null, null, false, null);
		JSONObject rolesJSON=apiRequest.result.getResultJSON(EntityOperation.GET);
		return rolesJSON;
	}
	
	public JSONArray getAllRoles() throws Exception 
	{
	    // Asks for up to 100 roles; collecting them into an array is left to
	    // getJSONArrayForEntity.
	    JSONObject listInfo = new JSONObject().put("row_count", 100);
	    return SDPAPIUtil.getJSONArrayForEntity("change_role", listInfo, null, false, false);
	    
	}
    
	public JSONArray getAllStages() throws Exception {
    	JSONObject list_info=new JSONObject();
		// Only the first 50 stages come back, read from the change_stages key; the result is null
		// if that key is missing.
		list_info.put("row_count",50);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_stage",list_info,null,null,false,false);
		JSONArray stages = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("change_stages");
		return stages;
    }
	
	public JSONArray getCloseProminentStatusIDS() throws Exception 
	{
		JSONObject list_info = new JSONObject();
		// The parent rule keeps statuses whose stage internal name is Close. The child rule,
		// joined with AND, restricts their own internal_name to the values Completed and Canceled.
		JSONObject search_cri = new JSONObject().put("field", "stage.internal_name").put("condition", "is").put("values", new JSONArray().put("Close"));
		JSONArray statusNames = new JSONArray();
		statusNames.put("Completed");
		statusNames.put("Canceled");
		JSONArray child_cri = new JSONArray();
		child_cri.put(new JSONObject().put("field", "internal_name").put("condition", "is").put("values", statusNames).put("logical_operator", "AND"));
		search_cri.put("children", child_cri);
		// Only the id field is requested, so each element of the returned change_statuses array
		// carries just the id.
		list_info.put("fields_required", new JSONArray().put("id"));
		list_info.put("search_criteria", search_cri);
		APIRequest status=SDPAPIUtil.invokeListAPICall("change_status", list_info, null, null, true, false);
		JSONObject statusIDS = status.result.getResultJSON(EntityOperation.GET);
		JSONArray IDS = statusIDS.optJSONArray("change_statuses");
		return IDS;
	}

	public JSONArray getChangeStagesFromInternalNames(String...stageInternalNames) throws Exception {

    	JSONObject listInfo= null;
    	JSONObject searchRule= null;
		// With a null array no list_info is sent, so the call runs without search criteria.
		// Calling with no arguments passes an empty array instead, which still builds a criterion
		// with no values.
		if(stageInternalNames!= null)
		{
			listInfo= new JSONObject();
			searchRule=new JSONObject().put("field","internal_name");
			searchRule.put("condition","is");
			searchRule.put("values", stageInternalNames);
			listInfo.put("search_criteria",searchRule);
		}

		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_stage",listInfo,null,null,false,false);
		JSONArray stagesArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("change_stages");
		return stagesArray;
    }
	
	public JSONObject getChangeStatusJsonFromInternalName(String statusInternalName, Long stageId) throws Exception {
		// Scopes the status search to one stage: stage.id must equal stageId, and the AND child
		// requires internal_name to be statusInternalName, using the single value key rather than
		// a values array. The full list response is returned, so callers read the change_statuses
		// array themselves.
		JSONObject statusSearchCri = new JSONObject().put("field", "stage.id").put("condition", "=").put("value", stageId);
		JSONArray statusNamecri = new JSONArray();
		statusNamecri.put(new JSONObject().put("field", "internal_name").put("condition", "is").put("value", statusInternalName).put("logical_operator", "AND"));
		statusSearchCri.put("children", statusNamecri);
		JSONObject listInfo = new JSONObject().put("search_criteria", statusSearchCri);
		JSONObject statusResult = SDPAPIUtil.invokeListAPICall("change_status", listInfo, null, null, true, false).result.getResultJSON(EntityOperation.GET);
		return statusResult;
	}

    /**
     * The bell notification of the change for each of the users (a DynamicNotifications row of
     * the change, from the user who caused it, and an unread UserNotifications row a user), pushed
     * to them.
     */
    public void sendBellNotification(Long fromUserId, Long changeId, String notificationType, Set<Long> users) throws Exception
    {
        // A null or empty user set returns before anything is stored or pushed.
        if (users == null || users.isEmpty())
        {
            return;
        }
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row notifyRow = new Row("DynamicNotifications");
        notifyRow.set("MODULE", "change");
        notifyRow.set("MODULEID", changeId);
        notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
        notifyRow.set("NOTIFY_TYPE", notificationType);
        notifyRow.set("OWNERID", fromUserId);
        dataObject.addRow(notifyRow);
        for (Long userId : users)
        {
            Row userRow = new Row("UserNotifications");
            // Each user row copies the parent row's DYNAMICNOTIFICATIONID while both sit in the
            // same DataObject, and all rows are stored by the one add call. Because users is a
            // Set, there is one user row per distinct user.
            userRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
            userRow.set("USERID", userId);
            userRow.set("ISREAD", Boolean.FALSE);
            dataObject.addRow(userRow);
        }
        // The DataObject returned by add, not the one built above, is what gets pushed.
        dataObject = ResourcesUtil.getInstance().add(dataObject);
        NotificationActionInvoker.getInstance().pushNotification(dataObject);
    }
}
