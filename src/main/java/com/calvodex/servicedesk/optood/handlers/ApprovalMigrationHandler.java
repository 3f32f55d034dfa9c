/*
 * Converts request approval levels and their approvals to the target format during migration.
 * getData fetches one record, either through OPtoODMigrationUtil for levels or through an internal
 * GET on the nested approvals path for approvals. It then briefly switches entityName to
 * approval_level or approval, so that getTransformedEntityData and getOPtoODAtrributeMap take the
 * matching branch. The level call copies orgRolesFromOD and the request id onto its own
 * entityDetails as transient values, which the approval call later reads from its parent.
 * transformApprovals, used by both branches, rewrites the status, comments, notification,
 * reminder, email and org-role data of each approval.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * To handle OP to OD Migration for Request Approval
 *
 */
public class ApprovalMigrationHandler extends DefaultEntityMigrationHandler {
	private static Logger logger = Logger.getLogger(ApprovalMigrationHandler.class.getName());
	
	/**
	 * Read from the parent's transient values in getData and looked up by role name in
	 * transformApprovals, so getData must run first on the same instance.
	 */
	private JSONObject orgRolesFromOD;
	
	public ApprovalMigrationHandler() {
		super();
		logger.log(Level.INFO, "ApprovalMigrationHandler instantiated");
	}
	
	@Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
    	logger.log(Level.FINE, "Get Approval JSON in OP Format");
    	JSONObject resultJSON = new JSONObject();
    	orgRolesFromOD = (JSONObject) parentEntityDetails.getTransientValue("orgRolesFromOD");
    	if(entityName.equals("request_approval_level")) {
    		entityDetails.setTransientValue("orgRolesFromOD", orgRolesFromOD);
    		Long parentID = parentEntityDetails.getPrimaryKeyValue();
    		entityDetails.setTransientValue("REQUEST_ID", parentID);
    		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, 
					entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentID, null, null, entityDetails.getApiFramework());
    		// entityName is swapped only for the transform call and restored right after, because
    		// the transform branch, the attribute map and the key read from entityData all follow
    		// this field.
    		entityName = "approval_level";
    		resultJSON = getTransformedEntityData(entityData);
    		entityName = "request_approval_level";
    	}
    	else if(entityName.equals("request_approval")) {
    		Entity entity = Entity.getByName(entityName);
    		Long requestId = (Long) parentEntityDetails.getTransientValue("REQUEST_ID");
    		Long entityId = entityDetails.getPrimaryKeyValue();
    		JSONObject entityData;
    		
    		try {
    			InputData inputData = new InputData(null, entity, entityId, true);
    			// Example: request 5, level 7 and approval 9 give
    			// /requests/5/approval_levels/7/approvals/9.
    			NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/requests/"+requestId+"/approval_levels/"+parentEntityDetails.getPrimaryKeyValue()+"/approvals/"+entityId);
    			APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, true, EntityOperation.GET);
    			APIHandler handler = apiRequest.getAPIHandler();
    			handler.handleAPICall(apiRequest);
    			APIResult result = new APIResult(apiRequest.er);
    			if(apiRequest.result != null){
    				// Strips internal fields from the result before the GET response JSON is
    				// built.
    				apiRequest.result.removeInternalFields(apiRequest.entity);
    			}
    			entityData = result.getResultJSON(EntityOperation.GET);
    		} catch(Exception ex) {
    			logger.log(Level.INFO, "Error occurred while getting response json via OD FW {0}", new Object[] { ex.getMessage() });
    			// The original exception is only logged by its message; the caller gets a new
    			// Exception with fixed text.
    			throw new Exception("Error occurred while getting response json via OD FW");
    		}
    		
    		entityName = "approval";
    		resultJSON = getTransformedEntityData(entityData);
    		entityName = "request_approval";
    	}
		// Stays an empty object when entityName is neither of the two handled names.
		return resultJSON;
    }
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		logger.log(Level.FINE, "Transform Approval JSON to OD Format");
		// The inherited transform runs first; the object under the current entityName key is then
		// edited in place.
		super.getTransformedEntityData(entityData);
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);

		if ("approval_level".equals(entityName)) {
			entityJSON.put("associated_entity", "request");
			JSONArray approvals = entityJSON.getJSONArray("approvals");
			
			for (int i = 0; i < approvals.length(); i++){
				JSONObject approval = approvals.getJSONObject(i);
				// org.json get throws when obo_approver is absent, so every approval in the level
				// must carry that key, even as JSON null.
				approval.put("original_approver", approval.get("obo_approver"));
				approval.remove("obo_approver");
				
				transformApprovals(approval);
			}
			
			JSONObject statusJSON = entityJSON.getJSONObject("status");
			Long statusId = statusJSON.getLong("id");

			// A level pending clarification is migrated as pending, the same mapping
			// transformApprovals applies to each approval.
			if (MultiLevelApprovalUtil.pending_clarification.equals(statusId)){
				statusJSON = ApprovalUtil.getInstance().getApprovalStatusAsJSON(MultiLevelApprovalUtil.pending, false);
				entityJSON.put("status", statusJSON);
			}   			
    	} else if ("approval".equals(entityName)){
    		transformApprovals(entityJSON);
    	}
	    
		logger.log(Level.FINE, "entityData after Transforming into OD Format:: {0}", entityData);
		return entityData;
	}
	
	/**
	 * Edits one approval object in place; it relies on orgRolesFromOD having been set by getData
	 * and on status, approval_level and id being present.
	 */
	private void transformApprovals(JSONObject entityJSON) throws Exception {
		entityJSON.put("is_api", Boolean.TRUE);
		
		JSONObject statusJSON = (JSONObject)entityJSON.get("status");
		Long statusId = statusJSON.getLong("id");
		// optString returns an empty string for a missing key, so comments is never null here and
		// the else branch covers every case the first test does not catch.
		String comments = entityJSON.optString("comments");

		// Approved or denied approvals without a comment get a default text localized for the
		// system user's locale.
		if((MultiLevelApprovalUtil.approved.equals(statusId) || MultiLevelApprovalUtil.denied.equals(statusId)) 
				&& (comments == null || "".equals(comments))){
			Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getSystemUser());
			SDResourceBundle bnd = new SDResourceBundle(locale);
			entityJSON.put("comments", bnd.getString("admin.optood.approval.comment"));
			
		} 
		else if (comments!=null){
			// Keeps at most the first 1000 characters before the safe-string conversion; for
			// example, a 1500-character comment is cut to 1000.
			comments = comments.substring(0,Math.min(comments.length(), 1000));
			comments = super.convertToODSDPSafeString(comments);
			entityJSON.put("comments", comments);
		}
				
		JSONObject approvalLevel = (JSONObject)entityJSON.get("approval_level");
		Long level = approvalLevel.getLong("level");
		// The approval's level number selects the notification type, and its NotificationContent
		// row supplies the template id.
		DataObject dob = NotificationUtil.getInstance().getNotificationDetails(RequestMLAUtil.APPRLEVELNOTIFTYPEMAP.get(level.intValue()));
		Row nRow = dob.getRow("NotificationContent");
		Long approvalNotificaionId = (Long) nRow.get("NOTIFICATIONCONTENTID");

		if(approvalNotificaionId != null) {
			JSONObject notificationTemplateJSON = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("notification_template"), approvalNotificaionId); 
			entityJSON.put("notification_templates", notificationTemplateJSON);
		}
		
		// The reminder count is looked up by this approval's id.
		entityJSON.put("approval_reminder_count", ApprovalReminderUtil.getInstance().getApprovalReminderCount(entityJSON.getLong("id")));
		
		JSONObject approverJSON = entityJSON.optJSONObject("approver");
		if(approverJSON != null) {
			entityJSON.put("email", approverJSON.optString("email_id"));
		}
		
		JSONObject orgRoleJSON = entityJSON.optJSONObject("org_role");
		JSONObject xpathJSON = null;
		if(orgRoleJSON != null) {
			String orgRoleName = orgRoleJSON.optString("name");		// used only for custom org role
			
			// A non-empty name is a custom role and is converted to a safe string; otherwise ids 1
			// and 2 map to the fixed role keys, and any other id leaves the name empty.
			if(!"".equals(orgRoleName)) {
				orgRoleName = super.convertToODSDPSafeString(orgRoleName);
			}
			else {
				Long orgRoleId = orgRoleJSON.getLong("id");
				if(orgRoleId == 1) {					// Department Head
					orgRoleName = "DEPT HEAD";
				}
				else if(orgRoleId == 2) {				// Reporting To
					orgRoleName = "REPORTING TO";
				}
			}
			
			// isNull is true for a missing key or JSON null, so xpath is built only when the
			// target role map holds this name.
			if(!orgRolesFromOD.isNull(orgRoleName)) {
				String pathName = orgRolesFromOD.getJSONObject(orgRoleName).get("xpath").toString();
				xpathJSON = new JSONObject();
				xpathJSON.put("path", pathName);
				xpathJSON.put("display_name", orgRoleName);
				
				if(approverJSON == null) {				// for Department Head if no approver is specified
					// The placeholder user returned by getUserID for $DEPT_HEAD$ is set as the
					// approver.
					Long dummyDeptHeadId = ServiceDeskUtil.getInstance().getUserID("$DEPT_HEAD$", true);
					EntityBeanObject deptHead = UserAPIUtil.getInstance().getUserPartialData(dummyDeptHeadId, "user");
					entityJSON.put("approver", deptHead);
				}
			}
		}
		// With no matching role, xpathJSON is null, and org.json put with a null value removes the
		// key instead of storing null.
		entityJSON.put("xpath", xpathJSON);
		// org_role is dropped in every case; whatever matched from it now sits in xpath.
		entityJSON.remove("org_role");
		
		// Uses the status id read at the start, so a pending clarification status is replaced with
		// the pending status JSON.
		if (MultiLevelApprovalUtil.pending_clarification.equals(statusId)){
			statusJSON = ApprovalUtil.getInstance().getApprovalStatusAsJSON(MultiLevelApprovalUtil.pending, false);
			entityJSON.put("status", statusJSON);
		}
	}
	
	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		// Reachable only while getData has swapped entityName; for example, created_on on a level
		// is renamed created_time.
		if(entityName.equals("approval_level")) {
			Map<String, String> attributesMap = new HashMap<String, String>();
			attributesMap.put("created_on", "created_time");
			return attributesMap;
		}
		else if(entityName.equals("approval")) {
			Map<String, String> attributesMap = new HashMap<String, String>();
			attributesMap.put("obo_approver", "original_approver");
			return attributesMap;
		}
		
		return super.getOPtoODAtrributeMap();
	}
	
	@Override
	public String getPluralName() throws Exception {
		// Every other name, including request_approval, gives approvals.
		if(entityName.equals("request_approval_level")) {
			return "approval_levels";
		}
		return "approvals";
	}

}
