/*
 * Records two-factor authentication configuration changes as admin audit history entries, and
 * supplies localized macro attributes. updateConfigAuditDetails branches on AUDIT_NAME and uses
 * the STATUS suffix and the enable flags to decide the before and after values. It collects them
 * as FieldDiff records and passes them, with a parameter map, to AdminAuditHistoryUtil. A
 * thread-local isCommonNotification flag stays "true" while that method runs and is reset in
 * finally. getMacroAttributes parses a fixed JSON list and swaps each CLIENT_VALUE key for its
 * resource bundle text.
 */
package com.calvodex.adsf.impl;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuditInterface;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorInterface;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDAuthFactorConfigAuditImpl implements ADSTwoFactorAuditInterface,ADSTwoFactorInterface {

	/**
	 * Each entry pairs a SERVER_VALUE with a resource bundle key in CLIENT_VALUE, which
	 * getMacroAttributes later replaces with localized text.
	 */
	private static final String MACRO_ATTRIBUTES = "[{\"SERVER_VALUE\":\"userName\",\"CLIENT_VALUE\":\"sdp.inventory.csvimport.username\"},{\"SERVER_VALUE\":\"secretCode\",\"CLIENT_VALUE\":\"secret.code\"},{\"SERVER_VALUE\":\"domainName\",\"CLIENT_VALUE\":\"sdp.inventory.newDomain.domainName\"}]";

	private static Logger logger =Logger.getLogger(SDAuthFactorConfigAuditImpl.class.getName());

	/**
	 * Has no body, so per-attempt audit calls made through this implementation record nothing.
	 */
	@Override
	public void updateAuditDetails(HttpServletRequest request, String loginName, String domainName, String modeName, Boolean isSuccess, String statusMessage) {
	}

	@Override
	public void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName , JSONObject auditDetails) {
		try {
			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
			// The finally block resets this to "false", so every early return and every exception
			// also restores it.
			MDHThreadLocal.setAdditionalInfo("isCommonNotification","true");

			HashMap<String, Object> paramMap = new HashMap<>();
			// entityId and module are the same for every entry; each branch adds its own
			// operation.
			paramMap.put("entityId", 2L);
			paramMap.put("module", "tfa");
			String previousValue = null;
			String currentValue= null;
			String columnName = null;
			if(auditDetails.get("AUDIT_NAME").equals("EnableDisableTwoFactorConfig")){
				// A failed disable produces no audit entry at all.
				if(((String)auditDetails.get("STATUS")).endsWith("disable_failed")){
					return;
				}
				paramMap.put("operation", "edit");
				// A status that ends with neither suffix leaves both values null, but a FieldDiff
				// is still added because columnName is set below.
				if(auditDetails.get("IS_ENABLE")==Boolean.TRUE){
					if(((String) auditDetails.get("STATUS")).endsWith("enable_success")){
						previousValue = "disabled";
						currentValue = "enabled";
					}else if(((String) auditDetails.get("STATUS")).endsWith("enable_atleast_one_config")){
						previousValue = "disabled";
						currentValue = "enabled (MODES NOT ENABLED)";
					}
				} else if(auditDetails.get("IS_ENABLE")==Boolean.FALSE){
					previousValue = "enabled";
					currentValue = "disabled";
				}
				columnName = "TWO_FACTOR_AUTHENTICATION";

			}else if(auditDetails.get("AUDIT_NAME").equals("DeleteEnrolledUsers")){
				// Only successful deletions are audited. The id list goes into paramMap as
				// currentValue, and no FieldDiff is added, which is why the final check lets
				// "delete" through with an empty list.
				if(!((String)auditDetails.get("STATUS")).endsWith("user_details_deleted_successfully")){
					return;
				}
				JSONArray userIds = auditDetails.getJSONArray("DELETE_USER_IDS");
				previousValue = "DELETED_USER_IDS: "+userIds.toString();
				paramMap.put("operation", "delete");
				paramMap.put("deletedColumnName","USER_ENROLLMENT_DELETION");
				paramMap.put("currentValue",previousValue);
				paramMap.put("previousValue", "");
			}
			else if(auditDetails.get("AUDIT_NAME").equals("SaveTwoFactorConfig")){
				paramMap.put("operation", "edit");
				// Any other save status returns without auditing.
				if(((String) auditDetails.get("STATUS")).endsWith("settings_saved_successfully") || ((String) auditDetails.get("STATUS")).endsWith("settings_saved_alert_enable_atleast_one_mode")) {
					JSONObject old_tfa_config = new JSONObject(auditDetails.getString("PRE_UPDATE_TFA_AUTH_CONFIG"));
					JSONArray tfa_config_list = old_tfa_config.getJSONArray("TFA_CONFIG_LIST");
					// Stays false if the saved mode is absent from the previous list, so an
					// enabled mode with no earlier entry is recorded as disabled to enabled.
					Boolean oldIsEnabledStatus = false;
					for(int i=0;i<tfa_config_list.length();i++){
						if(tfa_config_list.getJSONObject(i).getString("MODE_NAME").equals(auditDetails.get("MODE_NAME"))){
							oldIsEnabledStatus=tfa_config_list.getJSONObject(i).getBoolean("IS_ENABLED");
							break;
						}
					}
					if(auditDetails.get("MODE_NAME").equals("TFA_MAIL_AUTHENTICATOR")){
						// New subject and message come from the multipart request, and old ones
						// from PRE_UPDATE_TFA_AUTH_CONFIG. Each field that differs adds its own
						// FieldDiff.
						JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request).getJSONObject("REQUEST_PARAMS");
						JSONObject config = new JSONObject(requestParams.getString("TFA_MODE_CONFIG"));
						JSONObject params = config.getJSONObject("PARAMS");

						String description = params.getString("MESSAGE");
						String subject = params.getString("SUBJECT");

						String description_old = null;
						String subject_old = null;
						for(int i=0;i<tfa_config_list.length();i++){
							if (tfa_config_list.getJSONObject(i).getString("MODE_NAME").equals("TFA_MAIL_AUTHENTICATOR")) {
								description_old = tfa_config_list.getJSONObject(i).getJSONObject("PARAMS").getString("MESSAGE");
								if(description_old.equals(description)==false) {
									fieldDiffArrayList.add(new FieldDiff("DESCRIPTION", description_old, description));
								}
								subject_old = tfa_config_list.getJSONObject(i).getJSONObject("PARAMS").getString("SUBJECT");
								if(subject_old.equals(subject)== false){
									fieldDiffArrayList.add(new FieldDiff("SUBJECT",subject_old,subject));
								}
								break;
							}
						}
					}
					// Example: old true and new false with the alert status gives "enabled" to
					// "disabled and TFA DISABLED SINCE ALL THE MODES ARE DISABLED"; equal states
					// add no status diff.
					if (oldIsEnabledStatus!= auditDetails.getBoolean("IS_ENABLED")) {
						if (auditDetails.get("IS_ENABLED") == Boolean.FALSE) {
							previousValue = "enabled";
							if(((String) auditDetails.get("STATUS")).endsWith("settings_saved_alert_enable_atleast_one_mode"))
							currentValue = "disabled and TFA DISABLED SINCE ALL THE MODES ARE DISABLED";
							else
								currentValue = "disabled";
						} else if (auditDetails.get("IS_ENABLED") == Boolean.TRUE) {
							previousValue = "disabled";
							currentValue = "enabled";
						}
						columnName = (String) auditDetails.get("MODE_NAME");
					}
				} else {
					return;
				}
			} else {
				return;
			}
			if(columnName != null) {
			fieldDiffArrayList.add(new FieldDiff(columnName,previousValue,currentValue));
			}
			// An edit with no differences writes nothing.
			if(fieldDiffArrayList.size()!=0 || "delete".equals(paramMap.get("operation"))){
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);
			}} catch (Exception e) {
			// The exception is logged and swallowed, so the caller never learns the audit failed.
			logger.log(Level.INFO, "Exception: " + e.getMessage());
			e.printStackTrace();
		}finally{
			MDHThreadLocal.setAdditionalInfo("isCommonNotification","false");
		}
	}

	@Override
	public JSONArray getMacroAttributes() throws Exception {
		// Parsed again on each call, so replacing CLIENT_VALUE never changes the constant.
		JSONArray staticMacros=new JSONArray(MACRO_ATTRIBUTES);
		for (int i = 0; i < staticMacros.length(); i++) {
			JSONObject macro = staticMacros.getJSONObject(i);
			// The locale comes from the current thread's user id; a missing bundle key throws out
			// of this method.
			macro.put("CLIENT_VALUE",ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(MDHThreadLocal.getUserId())).getString(macro.getString("CLIENT_VALUE")));
		}
		return staticMacros;
	}



}
