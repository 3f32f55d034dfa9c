/*
 * Adapts DefaultSecurityProvider to the service desk: it picks upload rules for attachment
 * endpoints, checks the user's roles against the action rule, builds throttle keys and per-URL
 * throttle rules from cached configuration, and reads security flags and the cache password from
 * global configuration. Several methods read request-scoped values from MDHThreadLocal (user id,
 * integration key, helpdesk, extra info), so that context must be set before they run. Errors in
 * the config-driven methods become a neutral result (unchanged rule, null or false), while in
 * authorize any error denies access.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.RollingWindowThrottleRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.security.ZSecConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.DynamicJSONTemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SdpSecurityProvider extends DefaultSecurityProvider {
	
	private static final Logger LOGGER = Logger.getLogger(SdpSecurityProvider.class.getPackage().getName());
	
	private final String apiV3URI = "/api/v3/";
	private final String upload = "/upload";
	private final String underscore_upload = "/_upload";
	private final String notifications = "/notifications";
	
	/**
	 * Used with String.matches, so the whole path must be /api/v3/attachment or
	 * /api/v3/attachments; the group only makes the trailing s optional.
	 */
	private final String oldAttachmentAPIURI = "/api/v3/attachment(s?)";
	
	private final String changeAttachmentJspURI = "/change/ChangeAttachments.jsp";
	private final String problemAttachmentJspURI = "/problem/ProblemAttachments.jsp";
	
	private final String attachmentActionURI = "/AttachmentAction.do";
	private final String uploadNewExtension = "/api/v3/attachment_settings/upload_new_extension";
	
	private final String externalThrottleKeyStr = "externalThrottleKey";
	private final String uploadThrottleLimit = "Upload_Throttle_Limit";
	private final String throttleKey = "url.path+url.dynamic_key";
	private final String uploadThrottleName = "upload";
	private final String fileAttachment="FileAttachment";
	
	//##v3 app file upload
	private final Pattern attachmentAPIURLPattern = Pattern.compile("/api/v3/[a-z0-9_/]+/upload/[a-z0-9_]{1,50}");
	
	/**
	 * Request attribute checked in isDOSControlDisabled; only a Boolean.TRUE value counts, so a
	 * string "true" would not switch throttling off.
	 */
	private final String isImportOperation = "IS_IMPORT_OPERATION";
	
	/**
	 * Mutates and returns the same rule object; EXIF removal is only ever switched on, when the
	 * config value equals "true" ignoring case, and any exception while reading or comparing it is
	 * printed and leaves the rule as passed in.
	 */
	public UploadFileRule getUpdatedFileRule(HttpServletRequest request, UploadFileRule uploadRule) {
		try {
			if(GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOVE_EXIF_METADATA", "SECURITY_SETTINGS").equalsIgnoreCase("true")) {
				uploadRule.setRemoveExif(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uploadRule;
	}
	
	@Override
	public boolean isTrusted(HttpServletRequest request, String origin, int type) {
		if (ZSecConstants.TRUSTED_FEATURES.CORS.value == type) {
			return super.isTrusted(request, origin, type);
		}
		return super.isTrusted(request, origin, type);
	}
	
	public UploadFileRule getDynamicFileRule(HttpServletRequest request, ActionRule actionRule, UploadedFileItem fileItem) {
		String uri = SecurityUtil.getRequestPath(request);
		// Besides the v3 suffixes and fixed paths, the app upload pattern needs a full match such
		// as /api/v3/requests/upload/file_1, with lowercase segments and a last segment of 1 to 50
		// characters; any other path returns null.
		if ((uri.startsWith(apiV3URI)
				&& (uri.equals(uploadNewExtension) || uri.endsWith(upload) || uri.endsWith(underscore_upload) || uri.endsWith(notifications)))
				|| uri.matches(oldAttachmentAPIURI) || changeAttachmentJspURI.equals(uri) || problemAttachmentJspURI.equals(uri) || attachmentActionURI.equals(uri) || attachmentAPIURLPattern.matcher(uri).matches()) {
			// Only the extension upload path asks AttachmentAPIUtil for a rule allowing all files;
			// every other match passes false.
			boolean allowAllFiles = uri.equals(uploadNewExtension);
			UploadFileRule uploadFileRule = AttachmentAPIUtil.getInstance().getUploadFileRule(request, fileItem.getFileName(), fileItem.getFieldName(), allowAllFiles);
			return uploadFileRule;
		}
		return null;
	}
	
	
	/**
	 * Succeeds by returning and denies by throwing IAMSecurityException; rules with dynamic-roles
	 * set to "true" go to CustomRolesImpl, otherwise holding any one of the rule's roles is
	 * enough.
	 */
	public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule)
	{
		try {
		String isDynamicRoles = rule.getCustomAttribute("dynamic-roles");
		if(isDynamicRoles != null && isDynamicRoles.equals("true")) {
			CustomRolesImpl customRolesImplObj = new CustomRolesImpl();
			if(!customRolesImplObj.authorize(request,response, rule)) { 
				throw new IAMSecurityException("UNAUTHORISED");
			}
		}else {
			String[] userRoles = rule.getRoles();
	
			// Optional URLs under /sd need no role check for anonymous users
			if(userRoles == null || ((MDHThreadLocal.getUserId() == null && rule.isOptionalURL()) && "/sd".equals(request.getContextPath()))) {
				return;
			}
		
			boolean isRoleMatched = false;
			
			// Roles are OR-ed and the loop stops at the first match; an empty role array matches
			// nothing and is denied.
			for(String role : userRoles) {
				if(ServiceDeskUtil.getInstance().isUserContainsRole(role)) {
					isRoleMatched = true;
					break;
				}
			}
			
			if(!isRoleMatched ) {
				// In the /logs context a missing role is reported as URL_RULE_NOT_CONFIGURED
				// instead of UNAUTHORISED.
				if("/logs".equalsIgnoreCase(request.getContextPath())) {
					throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED");
				}
				throw new IAMSecurityException("UNAUTHORISED");
				
			}
		}
		
		}catch(IAMSecurityException ex) {
			// Rethrown as is so the specific reason survives; other exceptions below become
			// UNAUTHORISED, so an unexpected error denies the request.
			throw ex;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new IAMSecurityException("UNAUTHORISED");
		}
	}
	
	/**
	 * Key priority: a one-time external key, then the integration key, then the user id, then the
	 * client IP address.
	 */
	public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule rule, ThrottlesRule throttles, String throttlesName){
		Object throttleKey = MDHThreadLocal.getAdditionalInfo(externalThrottleKeyStr);
        if(throttleKey != null) {
			// Removed once read, so the external key serves a single lookup and later calls on
			// this thread fall back to the integration key or user.
			MDHThreadLocal.removeAdditionalInfo(externalThrottleKeyStr);
			return throttleKey.toString();
		}
		throttleKey = MDHThreadLocal.getIntegrationKey() != null ? MDHThreadLocal.getIntegrationKey() : MDHThreadLocal.getUserId();
		if(throttleKey == null){
		    // Assumes the request is a SecurityRequestWrapper; any other type throws
		    // ClassCastException here.
		    return ((SecurityRequestWrapper) request).getRemoteUserIPAddr();
		}
        return throttleKey.toString();
    }
	
	/**
	 * Looks up the URL pattern by context path plus normalised URI, HTTP method and operation
	 * value, then its throttle config; returns null when any lookup misses or anything throws.
	 */
	public List<ThrottleRule> getDynamicThrottleRuleList(HttpServletRequest request, ActionRule actionRule, ThrottlesRule throttlesRule, String throttlesName){
		try {
			DataObject cache = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getThrottleURLConfigs();
			String uri = SecurityUtil.getRequestURI(request);
			String patternUrl = uri;
			// Replace numeric path segments of v3 API URLs with a digit pattern
			if(uri.startsWith("/api/v3")) {
				String[] splitURL = uri.split("/");
				patternUrl="";
				for(int i=1;i<splitURL.length;i++) {
					patternUrl +="/";
					if(splitURL[i].trim().matches("\\d+"))
					{
						patternUrl+="(\\d+)";
					}
					else
					{
						patternUrl+=splitURL[i];
					}
				}
			}
			String method = request.getMethod();
			String operationValue = actionRule.getOperationValue();
	
			Long helpdeskId = MDHThreadLocal.getHelpdesk();
			Long integId = null;
			
			boolean fromIntegKey = MDHThreadLocal.getIntegrationKey() != null;
			
			Criteria cri = new Criteria(Column.getColumn("URLPatterns", "PATTERN"), 
					request.getContextPath()+patternUrl, 0);
			cri = cri.and(new Criteria(Column.getColumn("URLPatterns", "HTTP_METHOD"), 
					method, 0));
			cri = cri.and(new Criteria(Column.getColumn("URLPatterns", "OPERATION_VALUE"),
					operationValue, 0));
			
			Row row = cache.getRow("URLPatterns", cri);
			if(row == null) {
				return null;
			}
			cri = new Criteria(Column.getColumn("ThrottleURLConfig", "URL_PATTERN_ID"), 
					row.getLong("ID"), 0);
			// Requests without an integration key use configs that apply to all users;
			// integration-key requests use only the others, limited to the current helpdesk.
			cri = cri.and(new Criteria(Column.getColumn("ThrottleURLConfig", "APPLIES_TO_ALL_USERS"), 
					!fromIntegKey, 0));
			
			if(fromIntegKey) {
				cri = cri.and(new Criteria(Column.getColumn("ThrottleURLConfig", "HELPDESKID"), 
						helpdeskId, 0));
			}	

			row = cache.getRow("ThrottleURLConfig", cri);
			if(row == null) {
				return null;
			}
			
			
			if(fromIntegKey) {
				// An integration-key request is throttled only when the key's definition id is
				// linked to this config in IntegKeysThrottles.
				integId = (Long)IntegrationKeyUtil.getInstance().getIntegrationKeyCacheDO().getValue(
						"IntegrationKeyDefinition", "ID", new Criteria(Column.getColumn(
						"IntegrationKeyDefinition", "INTEGRATIONKEY"), MDHThreadLocal.getIntegrationKey(), 0));
				cri = new Criteria(Column.getColumn("IntegKeysThrottles", "INTEG_KEY_ID"), 
						integId, 0);
				cri = cri.and(new Criteria(Column.getColumn("IntegKeysThrottles", "URL_CONFIG_ID"), 
						row.get("ID"), 0));
				if(cache.getRow("IntegKeysThrottles", cri) == null) {
					return null;
				}
			}
			List<ThrottleRule> rules = new ArrayList<ThrottleRule>();
			// Reuses the window and lock period of the first rule already on the throttles; an
			// empty map or another rule type throws and ends in null.
			RollingWindowThrottleRule existingOne = (RollingWindowThrottleRule)throttlesRule.getThrottleRuleMap().values().iterator().next();
			// Both periods are divided by 1000 and suffixed with s, so 60000 becomes "60s"; only
			// the threshold comes from the config row.
			rules.add(new RollingWindowThrottleRule(existingOne.getDuration()/1000 + "s", Integer.valueOf(row.get("THRESHOLD").toString()), existingOne.getLockPeriod()/1000 + "s"));				
			return rules;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public JSONTemplateRule getDynamicJSONTemplateRule(HttpServletRequest request, String paramName, Set<String> keyNames) {
		return DynamicJSONTemplateUtil.getInstance().getDynamicJSONTemplateRule(request, paramName, keyNames);
	}
	
	/**
	 * Import operations always skip throttling; otherwise Boolean.parseBoolean on
	 * DISABLE_THROTTLES decides, giving false for anything but "true", as does any exception.
	 */
	public boolean isDOSControlDisabled(HttpServletRequest request, ActionRule rule) {
		if(Boolean.TRUE.equals(request.getAttribute(isImportOperation))) {
			return true;
		}
		try {
			return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_THROTTLES", "SECURITY_SETTINGS"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reads the REDIS_PASSWORD parameter of the RedisCache category from GlobalConfig, returning
	 * null when no row exists or the lookup fails, which is logged.
	 */
	public String getCachePassword(String redisHost) {
		try {
			Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RedisCache", 0);
			cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"), "REDIS_PASSWORD", 0);
			DataObject dObject = DataAccessUtil.getInstance().get("GlobalConfig", cri);
			if(!dObject.containsTable("GlobalConfig")) {
				return null;
			}else {
				return dObject.getRow("GlobalConfig").getString("PARAMVALUE");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE , "Error occurred while getting redis cache password. Error::: ", e);		
			return null;
		}
	}

}
