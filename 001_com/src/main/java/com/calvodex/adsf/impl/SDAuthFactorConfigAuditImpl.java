/*
 * Turns two-factor authentication events into audit output. Each event arrives as a JSON object
 * keyed by AUDIT_NAME and becomes admin audit history entries, a file I/O log entry or a user
 * login audit record. For configuration events, a list of FieldDiff entries and a parameter map
 * are built and posted through AdminAuditHistoryUtil. If the call was not cut short, portal access
 * rules are then either all deleted (no two-factor mode enabled) or checked against the factor
 * configuration. The thread-local "isCommonNotification" flag is true for the whole call and reset
 * in finally. getMacroAttributes returns the fixed macro list with its client values replaced by
 * localized text.
 */
package com.calvodex.adsf.impl;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuditInterface;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorInterface;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDAuthFactorConfigAuditImpl implements ADSTwoFactorAuditInterface, ADSTwoFactorInterface{
    private static Logger logger=Logger.getLogger(SDAuthFactorConfigAuditImpl.class.getName());
	/**
	 * Each entry pairs a server-side attribute name with a resource bundle key; getMacroAttributes
	 * replaces the key with its localized text.
	 */
	private static final String MACRO_ATTRIBUTES = "[{\"SERVER_VALUE\":\"userName\",\"CLIENT_VALUE\":\"sdp.inventory.csvimport.username\"},{\"SERVER_VALUE\":\"secretCode\",\"CLIENT_VALUE\":\"secret.code\"},{\"SERVER_VALUE\":\"domainName\",\"CLIENT_VALUE\":\"sdp.inventory.newDomain.domainName\"}]";
	public void updateAuditDetails(HttpServletRequest request, String loginName, String domainName,String modeName,Boolean isSuccess, String statusMessage) {
	}

	/**
	 * Several paths return early and skip both the audit and the access rule sync: a failed
	 * disable, a deletion that did not succeed, settings that were not saved, VerifySecretCode
	 * (handled on its own) and any unknown AUDIT_NAME. Exceptions are logged at INFO and
	 * swallowed, so callers never see a failure.
	 */
	public void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName, JSONObject auditDetails) 
	{
		try 
		{
			ArrayList<FieldDiff> fieldDiffArrayList=new ArrayList<FieldDiff>();
			// Set before any work; the finally block sets it back to "false" on every path, early
			// returns included.
			MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
			HashMap<String, Object> paramMap=new HashMap<String, Object>();
			paramMap.put("entityId", 2l);
			paramMap.put("module", "tfa");
			paramMap.put("name", "Two-Factor Authentication has been successfully updated");
			
			// These three values feed the single FieldDiff appended after the branches. The delete
			// and export branches leave fieldOrColName null, so they add no such diff.
			String oldValue=null,newValue=null,fieldOrColName=null;
			
			if(auditDetails.get("AUDIT_NAME").equals("EnableDisableTwoFactorConfig"))
			{
			    // A failed disable leaves no audit trace and also skips the access rule sync.
			    if (((String)auditDetails.get("STATUS")).endsWith("disable_failed")) 
				{
					return;
				}
			    paramMap.put("operation", "edit");
				// If IS_ENABLE is true but STATUS ends with neither suffix, oldValue and newValue
				// stay null while fieldOrColName is still set below.
				if(auditDetails.get("IS_ENABLE")==Boolean.TRUE)
				{
					if(((String)auditDetails.get("STATUS")).endsWith("enable_success"))
					{
						oldValue="disabled";
						newValue="enabled";
					}
					else if(((String)auditDetails.get("STATUS")).endsWith("enable_atleast_one_config"))
					{
						oldValue="disabled";
						// This marker value is checked after the branches: instead of recording a
						// diff, the two-factor config status is set to false.
						newValue="enabled (MODES NOT ENABLED)";
					}
				}
				else if(auditDetails.get("IS_ENABLE")==Boolean.FALSE)
				{
					oldValue="enabled";
					newValue="disabled";
				}
				fieldOrColName="two_factor_authentication";
			}
			else if(auditDetails.get("AUDIT_NAME").equals("TFALoginRuleConfig")){
			    paramMap.put("operation", "edit");
			    oldValue="";
				newValue="Modified";
				fieldOrColName="tfa_login_rules_history";
			}
			else if(auditDetails.get("AUDIT_NAME").equals("DeleteEnrolledUsers")){
			    if (!((String)auditDetails.get("STATUS")).endsWith("user_details_deleted_successfully")) {
					return;
				}
			    // The IDs go in as the current value of a delete operation, with an empty previous
			    // value. No FieldDiff is added, so it is the "delete" operation check before
			    // posting that lets this entry through.
			    JSONArray userIds=auditDetails.getJSONArray("DELETE_USER_IDS");
			    oldValue = "DELETED_USER_IDS: "+userIds.toString();
			    paramMap.put("operation", "delete");
			    paramMap.put("deletedColumnName", "USER_ENROLLMENT_DELETION");
			    paramMap.put("currentValue",oldValue);
			    paramMap.put("previousValue", "");
			}
			else if(auditDetails.get("AUDIT_NAME").equals("SaveTwoFactorConfig"))
			{
			    paramMap.put("operation", "edit");
				if(!((String)auditDetails.get("STATUS")).endsWith("settings_saved_successfully") && !((String)auditDetails.get("STATUS")).endsWith("settings_saved_alert_enable_atleast_one_mode"))
				{
					return;
				}
				// The pre-save snapshot, stored as a JSON string, gives the earlier IS_ENABLED of
				// the saved mode; it stays false if the mode is not in TFA_CONFIG_LIST.
				JSONObject oldTFAConfig=new JSONObject(auditDetails.getString("PRE_UPDATE_TFA_AUTH_CONFIG"));
				JSONArray tfa_config_list=oldTFAConfig.getJSONArray("TFA_CONFIG_LIST");
				Boolean oldIsEnabledStatus=false;
				for (int i = 0; i < tfa_config_list.length(); i++) 
				{
					if(tfa_config_list.getJSONObject(i).getString("MODE_NAME").equals(auditDetails.get("MODE_NAME")))
					{
						oldIsEnabledStatus=tfa_config_list.getJSONObject(i).getBoolean("IS_ENABLED");
						break;
					}
				}
				// For the mail mode, the new texts come from the multipart request's
				// TFA_MODE_CONFIG parameter rather than auditDetails. Each of the four texts that
				// differs from the stored one gets its own FieldDiff, and a missing key throws
				// into the outer catch.
				if(auditDetails.get("MODE_NAME").equals("TFA_MAIL_AUTHENTICATOR"))
				{
					JSONObject requestParams=ServletRequestHandler.getMultipartRequestParamters(request).getJSONObject("REQUEST_PARAMS");
					JSONObject config=new JSONObject(requestParams.getString("TFA_MODE_CONFIG"));
					JSONObject params=config.getJSONObject("PARAMS");
					String description=params.getString("MESSAGE");
					String subject=params.getString("SUBJECT");
					String descriptionSensitiveResources=params.getString("MESSAGE_SENSITIVE_RESOURCES");
					String subjectSensitiveResources=params.getString("SUBJECT_SENSITIVE_RESOURCES");
					
					String oldDescription=null,oldSubject=null,oldDescriptionSensitiveResources=null,oldSubjectSensitiveResources=null;
					for (int i = 0; i < tfa_config_list.length(); i++) 
					{
						if(tfa_config_list.getJSONObject(i).getString("MODE_NAME").equals("TFA_MAIL_AUTHENTICATOR"))
						{
							oldDescription=tfa_config_list.getJSONObject(i).getJSONObject("PARAMS").getString("MESSAGE");
							if(!oldDescription.equals(description))
							{
								fieldDiffArrayList.add(new FieldDiff("description", oldDescription, description));
							}
							oldSubject=tfa_config_list.getJSONObject(i).getJSONObject("PARAMS").getString("SUBJECT");
							if(!oldSubject.equals(subject))
							{
								fieldDiffArrayList.add(new FieldDiff("subject", oldSubject, subject));
							}
							oldDescriptionSensitiveResources=tfa_config_list.getJSONObject(i).getJSONObject("PARAMS").getString("MESSAGE_SENSITIVE_RESOURCES");
							if(!oldDescriptionSensitiveResources.equals(descriptionSensitiveResources))
							{
								fieldDiffArrayList.add(new FieldDiff("description_sensitive_resources", oldDescriptionSensitiveResources, descriptionSensitiveResources));
							}
							oldSubjectSensitiveResources=tfa_config_list.getJSONObject(i).getJSONObject("PARAMS").getString("SUBJECT_SENSITIVE_RESOURCES");
							if(!oldSubjectSensitiveResources.equals(subjectSensitiveResources))
							{
								fieldDiffArrayList.add(new FieldDiff("subject_sensitive_resources", oldSubjectSensitiveResources, subjectSensitiveResources));
							}
							break;
						}
					}
				}
				
				// Only a change of enabled state adds the mode-level diff. For example, stored
				// false and saved true records "disabled" to "enabled" under the lower-cased mode
				// name.
				if(oldIsEnabledStatus.booleanValue()!=auditDetails.getBoolean("IS_ENABLED"))
				{
					if(auditDetails.get("IS_ENABLED")==Boolean.FALSE)
					{
						oldValue="enabled";
						if(((String)auditDetails.get("STATUS")).endsWith("settings_saved_alert_enable_atleast_one_mode"))
						{
							newValue="disabled and TFA DISABLED SINCE ALL THE MODES ARE DISABLED";
						}
						else
						{
							newValue="disabled";
						}
					}
					else if(auditDetails.get("IS_ENABLED")==Boolean.TRUE)
					{
						oldValue="disabled";
						newValue="enabled";
					}
					fieldOrColName=((String)auditDetails.get("MODE_NAME")).toLowerCase();
					// fieldOrColName is lower-case here, but equalsIgnoreCase still matches, so
					// enabling the mail mode on MSP or SCP triggers automatic enrollment for email
					// verification.
					if(ServiceDeskUtil.isMSPOrSCP() && "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(fieldOrColName) && auditDetails.getBoolean("IS_ENABLED")){
						MSPFactory.getMSPDeskUtil().autoEnrollForEmailVerification();
					}
				}
				
			}
			else if(auditDetails.get("AUDIT_NAME").equals("ExportBackupVerificationCode"))
			{
				// Backup code export is only logged as file I/O under domain\login; no diff is
				// added, but the access rule sync below still runs.
				SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), "BackupVerificationCode for "+domainName+"\\"+loginName, null, "ADSTFABackupVerificationCode.VERIFICATION_CODE", ServiceDeskUtil.getInstance().getUserId(), "tfa", SDPAPIUtil.getClientIP(request), false);
			}
			else if(auditDetails.get("AUDIT_NAME").equals("VerifySecretCode"))
			{
				// This try/catch is separate so that a failure while building the login audit
				// record is logged as SEVERE and never reaches the outer handler; the branch
				// always returns before the admin audit and the rule sync.
				try 
				{
					LoginUtil loginUtil = LoginUtil.getInstance();
					HttpSession session = request.getSession();
					String mode = (String)session.getAttribute("mode_of_authentication");
					
					if (mode != null) 
					{
						loginUtil.addUserAuditKeys(request, "mode_of_authentication", mode);
					}
	
					
					loginUtil.addUserAuditKeys(request, "action", "login");
					loginUtil.addUserAuditKeys(request, "loginName", loginName);
					loginUtil.addUserAuditKeys(request, "domain", domainName);
					// A missing LoggedUserId session attribute throws here and is caught by the
					// inner catch, so no record is written.
					loginUtil.addUserAuditKeys(request, "userId", session.getAttribute("LoggedUserId").toString());
					loginUtil.addUserAuditKeys(request, "tfa", "True");
					JSONObject result = (JSONObject) auditDetails.getJSONObject("RESULT");
					if(result.getBoolean("IS_VALID")) 
					{
						loginUtil.addUserAuditKeys(request, "status_code", "200");
						// The mode is cleared only on success, so after a failed attempt it is
						// still there for the next record.
						session.removeAttribute("mode_of_authentication");
					}
					else 
					{
						loginUtil.addUserAuditKeys(request, "status_code", "401");
						String message = result.getString("ERROR_MESSAGE");
					    // One specific invalid-code message is shortened; the comparison trims the
					    // text and ignores case.
					    if("Please enter valid security code.".equalsIgnoreCase(message.trim()))
					    {
					    	message="Invalid security code";
					    }
						loginUtil.addUserAuditKeys(request, "message", message);
					}
					loginUtil.addUserAuditRecord(request);
				}
				catch (Exception e) 
				{
					logger.log(Level.SEVERE, "Exception while populating user Audit Record",e);
				}
				return;
			}
			else
			{
				return;
			}
			// A null name means the branch had no field-level change to record.
			if(fieldOrColName!=null)
			{
				if(newValue!="enabled (MODES NOT ENABLED)")
				{
					fieldDiffArrayList.add(new FieldDiff(fieldOrColName, oldValue, newValue));
				}
				else
				{
					ADSTwoFactorHandler.setTwoFactorConfigStatus(false);
				}
			}
			// Posts only when there is at least one diff, or for deletions, which carry their
			// values in paramMap instead.
			if(fieldDiffArrayList.size()!=0 || "delete".equals(paramMap.get("operation")))
			{
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
			}
			// Runs after each event that reaches this point, audited or not.
			if(!ADSTwoFactorHandler.isTwoFactorModeEnabled()){
				MFAConfigurationUtil.deleteAllPortalAccessRules();
			}else{
				MFAConfigurationUtil.checkProperAccessRuleVsAuthnFactorConfig();
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "Exception: ", e);
		}finally{
			MDHThreadLocal.setAdditionalInfo("isCommonNotification", "false");
		}
		
	}

	/**
	 * Parses a fresh array from the constant on each call, so the localized values never alter the
	 * constant. The locale comes from the current thread's user ID, and a missing bundle key makes
	 * getString throw to the caller.
	 */
	@Override
	 public JSONArray getMacroAttributes() throws Exception
	 { 
	JSONArray staticMacros = new JSONArray(MACRO_ATTRIBUTES);
		for(int i=0;i<staticMacros.length();i++){
			JSONObject macro= staticMacros.getJSONObject(i);
			macro.put("CLIENT_VALUE", ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(MDHThreadLocal.getUserId())).getString(macro.getString("CLIENT_VALUE")));
		}
		return staticMacros;
	 }
}
