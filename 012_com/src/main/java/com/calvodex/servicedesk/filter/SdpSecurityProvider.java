/*
 * Adds ServiceDesk rules for uploads, role checks and throttling on top of
 * DefaultSecurityProvider. getDynamicFileRule builds a per-file upload rule from the configured
 * size limit and extension blacklist or whitelist. It registers a matching MIME pattern under
 * "type_restriction" in the request's SecurityFilterProperties, and the rule refers to that
 * pattern by name. authorize checks either custom dynamic roles or the rule's static roles.
 * getDynamicThrottlesRuleList adds a rolling-window limit for v3 upload paths, and
 * getDynamicThrottlesKey picks the identity that limit is counted against.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.RollingWindowThrottleRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.security.ZSecConstants;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SdpSecurityProvider extends DefaultSecurityProvider {

    private static final Logger LOGGER = Logger.getLogger(SdpSecurityProvider.class.getPackage().getName());
    private final String apiV3URI = "/api/v3/";
    private final String upload = "/upload";
    private final String underscore_upload = "/_upload";
    private final String notifications = "/notifications";
    /**
     * Used as a regex with String.matches, so it matches exactly "/api/v3/attachment" or
     * "/api/v3/attachments".
     */
    private final String oldAttachmentAPIURI = "/api/v3/attachment(s?)";
    private final String fileAttachmentJspURI = "/common/FileAttachment.jsp";
    private final String changeAttachmentJspURI = "/change/ChangeAttachments.jsp";
    private final String problemAttachmentJspURI = "/problem/ProblemAttachments.jsp";
    private final String attachmentActionURI = "/AttachmentAction.do";
    /**
     * Listed on its own because this path ends in "upload_new_extension", not "/upload".
     */
    private final String uploadNewExtension = "/api/v3/attachment_settings/upload_new_extension";
    private final String externalThrottleKeyStr = "externalThrottleKey";
    private final String uploadThrottleLimit= "Upload_Throttle_Limit";
    private final String throttleKey = "url.path+url.dynamic_key";
    private final String uploadThrottleName = "upload";
    private final String fileAttachment = "FileAttachment";

    @Override
    public boolean isTrusted(HttpServletRequest request,String origin,int type){
        if(ZSecConstants.TRUSTED_FEATURES.CORS.value == type){
            return super.isTrusted(request,origin,type);
        }
        return super.isTrusted(request,origin,type);
    }
    private final String mspFileAttachmentJspURI = "/common/MSPFileAttachment.jsp";

    /**
     * Returns null, meaning no dynamic rule, for any path outside the listed upload endpoints.
     * Those endpoints are v3 paths ending in /upload, /_upload or /notifications, the
     * new-extension path, the legacy attachment API and pages, and the MSP attachment page, which
     * counts only under an MSP license.
     */
    @Override
    public UploadFileRule getDynamicFileRule(HttpServletRequest request, ActionRule actionRule, UploadedFileItem fileItem) {
        String uri = SecurityUtil.getRequestPath(request); // NO OUTPUTENCODING
        if (!(uri.startsWith(apiV3URI) && (uri.equals(uploadNewExtension) || uri.endsWith(upload) || uri.endsWith(underscore_upload) || uri.endsWith(notifications)) 
        || uri.matches(oldAttachmentAPIURI) || fileAttachmentJspURI.equals(uri) || changeAttachmentJspURI.equals(uri) || problemAttachmentJspURI.equals(uri) || attachmentActionURI.equals(uri)
        || (ServiceDeskUtil.getInstance().isMSPLicense() && mspFileAttachmentJspURI.equals(uri)))){
            return null;
        }

        String fieldName = fileItem.getFieldName();
        String blackOrWhite = null, extension = null;
        String[] disallowedExtensions = null;
		String[] allowedExtensions = null;
        UploadFileRule uploadFileRule = null;
        String typeRestriction = null;
        long maximumAttachmentSize;

        try{
            // A non-numeric configured size throws and ends in the catch. Otherwise it is
            // multiplied by 1024, e.g. "10" gives 10240, which becomes the rule's size limit.
            Long sizeInMB = Long.parseLong(ServiceDeskUtil.getInstance().getFileAttachmentSize());
            maximumAttachmentSize = sizeInMB*1024L;

            // The new-extension endpoint skips the list config, so blackOrWhite stays null and the
            // content type falls back to ".*".
            if (!uri.equals(uploadNewExtension)) {
                blackOrWhite = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("BlackList_Or_WhiteList"); //No I18N
                extension = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions"); //No I18N
            }

            if(blackOrWhite != null && !blackOrWhite.isEmpty() && extension != null && !extension.isEmpty())
            {
                String fileName = fileItem.getFileName();
                // Takes the text after the last dot, lowercased. With no dot, lastIndexOf gives -1
                // and the whole name is used, e.g. "Report.PDF" gives "pdf" and "README" gives
                // "readme".
                String fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1,fileName.length()).toLowerCase();
                boolean validExtension = ServiceDeskUtil.getInstance().validateFileExtension(fileName, extension); 
                // Inverting the result for WHITELIST lets one validateFileExtension call serve
                // both modes; from here a true flag means the extension is accepted.
                if("WHITELIST".equalsIgnoreCase(blackOrWhite)){ 
                    validExtension = !validExtension;
                }

                if (validExtension) 
                {
					allowedExtensions = new String[]{fileExtension};
                    List<String> mimeTypes = (List) com.calvodex.servicedesk.security.SecurityUtil.getInstance().getExtnVsMimeTypeList().get(fileExtension);
                    // An accepted extension with no known MIME types is moved to the disallowed
                    // list, so only extensions that have a MIME list stay allowed.
                    if (mimeTypes == null) {
						allowedExtensions = null;
						disallowedExtensions = new String[]{fileExtension};
                        typeRestriction = "";
                    } 
                    else 
                    {
                        // Turns the MIME list into a regex of quoted alternatives, e.g.
                        // [image/png, image/x-png] becomes "image/png,image/x-png" and then
                        // "\Qimage/png\E|\Qimage/x-png\E". The \Q..\E quoting keeps "+" or "."
                        // literal.
                        typeRestriction = mimeTypes.toString();

                        typeRestriction = typeRestriction.replaceAll("\\[|\\]", ""); 
                        typeRestriction = typeRestriction.replaceAll(",( )*", ","); 
                        typeRestriction = "\\Q" + typeRestriction.replace(",", "\\E|\\Q") + "\\E"; 
                    }
                } 
                else 
                {
					disallowedExtensions = new String[]{fileExtension};
                    typeRestriction = "";
                }
            }

            Properties contenttype = new Properties();
            // typeRestriction stays null when either config value is empty, so an unset list
            // allows any content type through ".*".
            if(blackOrWhite != null && !"".equals(blackOrWhite) && typeRestriction != null){
                contenttype.put("type_restriction", typeRestriction);
            }
            else{                    
                contenttype.put("type_restriction", ".*");
            }

            SecurityFilterProperties.getInstance(request).addContentTypes(contenttype);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while setting blacklist/whitelist extension param");
            e.printStackTrace();
            // uploadFileRule is still null at this point, so a config or lookup failure yields no
            // dynamic rule.
            return uploadFileRule;
        }

        // allowedExtensions is null unless the single extension was accepted. "type_restriction"
        // names the content-type entry registered above.
        uploadFileRule = new UploadFileRule(fieldName, "type_restriction", maximumAttachmentSize, allowedExtensions, null, null);  
        ParameterRule fileNameRule = new ParameterRule();
        fileNameRule.setAllowedValueRegex("filename");
        fileNameRule.setMaxLength(250);
        uploadFileRule.setFileNameRule(fileNameRule);
        uploadFileRule.setContinueOnError(true);
		uploadFileRule.setAllowEmptyFile(false);
		if(disallowedExtensions != null)
			uploadFileRule.setDisAllowedExtensions(disallowedExtensions);
        return uploadFileRule;
    }

    @Override
    public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) {
        try {
			// Rules with the custom attribute dynamic-roles="true" hand the decision to
			// CustomRolesImpl; all other rules use their static role list.
			String isDynamicRoles= rule.getCustomAttribute("dynamic-roles");
			if(isDynamicRoles!=null && isDynamicRoles.equals("true")){
				CustomRolesImpl customRolesImplObj = new CustomRolesImpl();
				if (!customRolesImplObj.authorize(request,response,rule)) {
					throw new IAMSecurityException("UNAUTHORISED");
				}
			}
			else{
				String[] userRoles = rule.getRoles();
				// A rule with no roles passes unchecked; otherwise holding any one listed role is
				// enough.
				if (userRoles != null) {
					boolean isRoleMatched = false;
					for (String role : userRoles) {
						if (ServiceDeskUtil.getInstance().isUserContainsRole(role)) {
							isRoleMatched = true;
							break;
						}
					}
					if (!isRoleMatched) {
						LOGGER.log(Level.INFO,"=======================================================");
						LOGGER.log(Level.INFO,"Role '" + userRoles[0] + "' not matched for the URI : "+request.getRequestURI());
						LOGGER.log(Level.INFO,"=======================================================");
						if ("/logs".equalsIgnoreCase(request.getContextPath())) {
							throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED");
						} else {
							throw new IAMSecurityException("UNAUTHORISED");
						}
					}
				}
			}
		
        }
		catch (IAMSecurityException ex) {
			throw ex;
		}
		catch (Exception e) {
            e.printStackTrace();
            throw new IAMSecurityException("UNAUTHORISED");
        }
    }



        /**
         * Picks the throttle counter key in this order: an external key left in MDHThreadLocal,
         * then the current user id, then the client IP. The external key is removed once read, so
         * it applies to one lookup only.
         */
        @Override
        public String getDynamicThrottlesKey (HttpServletRequest request, ActionRule rule, ThrottlesRule throttles, String throttlesName){
            Object externalThrottleKey = MDHThreadLocal.getAdditionalInfo(externalThrottleKeyStr);
            if (externalThrottleKey != null) {
                MDHThreadLocal.removeAdditionalInfo(externalThrottleKeyStr);
                return externalThrottleKey.toString();
            }
            if (MDHThreadLocal.getUserId() != null) {
                return MDHThreadLocal.getUserId().toString();
            }
            return ((SecurityRequestWrapper)request).getRemoteUserIPAddr();
        }

        @Override
        public List<ThrottlesRule> getDynamicThrottlesRuleList(HttpServletRequest request, ActionRule targetActionRule){
            String uri = SecurityUtil.getRequestPath(request); // NO OutputEncoding
            // Only v3 paths ending in /upload or /_upload are throttled; notification and
            // new-extension paths get no rule here.
            if (!(uri.startsWith(apiV3URI) && (uri.endsWith(upload) || uri.endsWith(underscore_upload)))) {
                return null;
            }

            List<ThrottlesRule> rules = new ArrayList<>();
            // Adds one rolling-window group, counted per app server, keyed by throttleKey and
            // named "upload".
            ThrottlesRule throttles = new ThrottlesRule(ThrottlesRule.Windows.ROLLING, ThrottlesRule.Scopes.APPSERVER, throttleKey, uploadThrottleName, false);
            int throttleLimit;

            try{
                // Reads Upload_Throttle_Limit from the FileAttachment global config; a value that
                // cannot be read or parsed falls back to 15.
                throttleLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(uploadThrottleLimit, fileAttachment));
            }catch(Exception exception){
                LOGGER.log(Level.SEVERE,"Unexpected error occurred in feting the throttle limit from globalConfig", exception);
                throttleLimit = 15;
            }

            ThrottleRule throttle = new RollingWindowThrottleRule("1m", throttleLimit, "5m");
            throttles.addThrottle(throttle);
            rules.add(throttles);
            return rules;
        }
    }
