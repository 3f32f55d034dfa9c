/*
 * Validates a change being created or updated through the v3 API before it is saved, throwing
 * SDPAPIException with an API code and the offending field on the first failed check.
 * validateUserGivenData runs the template, site/group, category/subcategory/item, schedule date
 * and change owner checks in that fixed order. doFieldsValidation separately checks that a
 * user-given status belongs to the change's stage and that the user may change assets. Several
 * helper singletons are cached in static fields when the class loads, and callers share one lazily
 * created instance.
 */
package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMSubmissionValidator extends CMBaseValidator{
	
	/**
	 * The shared instance, created by the first getInstance call and returned on every later call.
	 */
	private static CMSubmissionValidator cMSubmission;
	
	private static final Logger LOGGER = Logger.getLogger(CMSubmissionValidator.class.getName());
	
	private static CSIUtil csiUtil;
	
	private static AccessTheChange cmAcc;
	
	private static ChangeODAPIUtil chgODUtil;
	
	private static ChangeAdminODAPIUtil chgAdminOD;
	
	static{
		// A failure here is only logged, so any field not yet assigned when the exception occurs
		// stays null for the life of the class.
		try{
			csiUtil = CSIUtil.getInstance();
			cmAcc = AccessTheChange.getInstance();
			chgODUtil = ChangeODAPIUtil.getInstance();
			chgAdminOD = ChangeAdminODAPIUtil.getInstance();
		}
		catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
		}
	}
	
	public static CMSubmissionValidator getInstance(){
		if(cMSubmission==null){
			cMSubmission = new CMSubmissionValidator();
		}
		return cMSubmission;
	}
	
	private CMSubmissionValidator(){
		
	}
	
	/**
	 * Checks category, then subcategory against the resolved category id, then item against both
	 * ids, so each level is checked within its parent. A level missing from the bean is skipped,
	 * and its id is passed down as null.
	 */
	private void validateCSI(Map<String, FieldDiff> diff, EntityBeanObject newBean) throws Exception{
		Long categoryId = null;
		Long subcategoryId = null;
		Long itemId = null;
	   	// On UPDATE the whole check is skipped unless category, subcategory or item is in the
	   	// diff. For any other operation, whatever CSI values are present are always checked.
	   	if(APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE) && (!diff.containsKey("category") && !diff.containsKey("subcategory") && !diff.containsKey("item"))){
    		return;
    	}
		JSONObject categoryJSON = newBean.optJSONObject("category");
		if(categoryJSON != null){
			categoryId = csiUtil.validateAndGetCategoryIdForAPI(categoryJSON, null);
			if(categoryId==null){
				throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(), "category");
			}
		}
		
		JSONObject subCategoryJSON = newBean.optJSONObject("subcategory");
		if(subCategoryJSON != null){
			subcategoryId = csiUtil.validateAndGetSubCategoryIdForAPI(subCategoryJSON, categoryId, null);
			// The subcategory must resolve, and the resolved id must equal the id the caller sent.
			// For example, sending 12 but resolving 15 fails with field "subcategory". getLong
			// throws if the sent object has no "id".
			if(subcategoryId==null || !subcategoryId.equals(subCategoryJSON.getLong("id"))){
				throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(), "subcategory");
			}
		}
		
		JSONObject itemJSON = newBean.optJSONObject("item");
		if(itemJSON != null){
			itemId = csiUtil.validateAndGetItemIdForAPI(itemJSON, categoryId, subcategoryId, null);
			if(itemId==null || !itemId.equals(itemJSON.getLong("id"))){
				throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(), "item");
			}
		}
	}
	
	 /**
	  * The diff is not consulted, so the scheduled start and end are compared on every call.
	  */
	 public void validateDateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		 validateDateFields(currentBean, "scheduled_start_time","scheduled_end_time");
	 }
	 
	 public void validateDateFields(EntityBeanObject currentBean, String dateField1, String dateField2) throws SDPAPIException {
		 
		 // The comparison runs only when both fields are present. optLong yields 0 for a missing
		 // "value", so a start of 1000 with an end lacking a value gives 1000 > 0 and is rejected.
		 if(currentBean.optJSONObject(dateField1) != null && currentBean.optJSONObject(dateField2) != null){
			 Long scheduleStartTime = currentBean.optJSONObject(dateField1).optLong("value");
			 Long scheduleEndTime = currentBean.optJSONObject(dateField2).optLong("value");
			 if (scheduleStartTime > scheduleEndTime) {
				 // The error always names the scheduled start and end fields, whichever two field
				 // names were passed in.
				 ArrayList fields = new ArrayList();
				 fields.add("scheduled_start_time");
				 fields.add("scheduled_end_time");
				 throw new SDPAPIException(APICodes.CodeEnum.SCHEDULETIME_INVALID.getCode(), fields);
			 }
		 }
	 }
	
	/**
	 * Stops at the first check that throws, so true is returned only when every check passes.
	 */
	@Override
	public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
		LOGGER.log(Level.INFO, "Validating SG, CSI, Date Fields, CO");
		validateTemplate(diff, currentBean, apiRequest);
		validateSG(currentBean);
		validateCSI(diff, currentBean);
		validateDateFields(diff, currentBean);
		validateCO(currentBean);
		return true;
	}
	
	private void validateTemplate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
		// Runs only when the template changed without the workflow changing in the same request.
		// The template is read from the request's transient values.
		if(diff != null && diff.containsKey("template") && !diff.containsKey("workflow")){
			
			JSONObject templateJSON = ChangeODAPIUtil.getInstance().getTemplateTransientValue(null, apiRequest);
			// An emergency template requires the change's workflow to be an emergency one too,
			// while a non-emergency template imposes nothing here. getJSONObject throws if the
			// bean has no workflow.
			if(templateJSON.getJSONObject("change_template").getBoolean("is_emergency") && !currentBean.getJSONObject("workflow").getBoolean("is_emergency")){
				throw new SDPAPIException(4001, "workflow");
			}
		}
	}
	private void validateSG(EntityBeanObject currentBean) throws Exception {
		JSONObject siteJSON=currentBean.optJSONObject("site");
        JSONObject groupJSON=currentBean.optJSONObject("group");
        // getLong throws when a site object has no "id". A missing site passes null on to the
        // shared site/group check.
        Long siteId = siteJSON != null ? siteJSON.getLong("id") : null;
        chgODUtil.validateSG(siteId, groupJSON); 
	}
	
	private void validateCO(EntityBeanObject changeBean) throws Exception {
		// Unlike validateSG, the ids are read with optLong, so a site or group object without an
		// "id" yields 0 instead of an exception.
		Long siteID = changeBean.optJSONObject("site") != null ? changeBean.optJSONObject("site").optLong("id") : null;
		Long groupID = changeBean.optJSONObject("group") != null ? changeBean.optJSONObject("group").optLong("id") : null;
		JSONObject coUser = changeBean.optJSONObject("change_owner");
		if(coUser == null) return;
		
		// Looks up the ChangeOwner role definition and takes its first entry's user type and name.
		// These decide whether the chosen owner may hold that role within the change's site and
		// group.
		JSONObject coJson = chgAdminOD.getChangeRoleFromNames(new JSONArray().put("ChangeOwner")).getJSONObject(0);
		String userType = coJson.optString("user_type");
		String coName = coJson.getString("name");
		CMBaseValidator.validateUserForUserType(userType, coUser, coName, siteID, groupID, true);
	}

	@Override
	public void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		// A null value means the request set no status, so the stage match is skipped.
		JSONObject statusJSON = (JSONObject) apiRequest.getTransientValue("USER_GIVEN_STATUSINFO");
		if(statusJSON != null){
			// If the change's stage id differs from the status's stage id, the request is rejected
			// with 4001 naming "stage or status".
			long stageID = currentBean.getJSONObject("stage").getLong("id");
			long statusStageID = statusJSON.getJSONObject("stage").getLong("id"); //Status should belong to the current stage.
			if(stageID != statusStageID){
				throw new SDPAPIException(4001, "stage or status");
			}
		}
		// Any asset change is rejected with 4021 when the current user cannot configure assets. A
		// null diff skips this check.
		if(diff != null && diff.containsKey("assets") && !AccessTheChange.getInstance().isAssetConfigurableForUser()){
			throw new SDPAPIException(4021, "assets");
		}
	}
}
