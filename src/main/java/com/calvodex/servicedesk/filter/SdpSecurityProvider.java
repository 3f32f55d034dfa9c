/*
 * Builds security decisions for incoming requests. The first decision is a per-upload file rule
 * for a fixed set of attachment paths, based on the configured size limit and extension blacklist
 * or whitelist. The second authorizes a request either through a custom role check or against the
 * action's static role list. The third chooses the key that throttling counts against. The upload
 * rule refers to a content type named "type_restriction", so that type is registered in
 * SecurityFilterProperties for the request before the rule is built.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SdpSecurityProvider extends DefaultSecurityProvider{

	private static final Logger LOGGER = Logger.getLogger(SdpSecurityProvider.class.getPackage().getName());
	private final String zeJspPath = "/ze/jsp/.+.jsp";
	private final String apiV3URI = "/api/v3/";
	private final String upload = "/upload";
	private final String underscore_upload = "/_upload";
	private final String notifications = "/notifications";
	private final String oldAttachmentAPIURI = "/api/v3/attachment(s?)";
	private final String fileAttachmentJspURI = "/common/FileAttachment.jsp";
	private final String changeAttachmentJspURI = "/change/ChangeAttachments.jsp";
	private final String problemAttachmentJspURI = "/problem/ProblemAttachments.jsp";
	private final String attachmentActionURI = "/AttachmentAction.do";
	
	
	@Override
	public UploadFileRule getDynamicFileRule(final HttpServletRequest request, final ActionRule actionRule, UploadedFileItem fileItem) {
		 String uri = SecurityUtil.getRequestPath(request);
		 // Because && binds tighter than ||, the "/api/v3/" prefix is required only for the three
		 // suffixes; the other paths match alone. String.matches checks the whole path, so the
		 // attachment pattern accepts just "/api/v3/attachment" or "/api/v3/attachments".
		 if (uri.startsWith(apiV3URI) && (uri.endsWith(upload)||uri.endsWith(underscore_upload)||uri.endsWith(notifications)) || uri.matches(oldAttachmentAPIURI)||fileAttachmentJspURI.equals(uri)||changeAttachmentJspURI.equals(uri)||problemAttachmentJspURI.equals(uri)||attachmentActionURI.equals(uri)) {
			String fieldName = fileItem.getFieldName();
			String blackOrWhite = null;
			String extension = null;
			String[] disallowedExtensions = null;
			String[] allowedExtensions = null;
			UploadFileRule uploadFileRule=null;
			String typeRestriction=null;
			long maximumAttachmentSize;
			try {
			    	Long sizeInMB = Long.parseLong(ServiceDeskUtil.getInstance().getFileAttachmentSize());
			    	// The configured value is multiplied by 1024, so "10" gives 10240; a
			    	// non-numeric value throws and falls into the catch below.
			    	maximumAttachmentSize = sizeInMB * 1024;
			    	blackOrWhite = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("BlackList_Or_WhiteList");
			    	extension = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions");
			    	if(blackOrWhite!=null && !blackOrWhite.isEmpty() && extension!=null && !extension.isEmpty()) {
			    		String fileName = fileItem.getFileName();
			    		// The extension is taken after the last dot and lowercased. With no dot,
			    		// lastIndexOf returns -1 and the whole name is used, so "README" gives
			    		// "readme".
			    		String fileExtension = fileName.substring(fileName.lastIndexOf('.')+1, fileName.length()).toLowerCase(); 
			    	    boolean validExtension = ServiceDeskUtil.getInstance().validateFileExtension(fileName, extension);
			    	    // Under WHITELIST the validator's result is inverted before it chooses
			    	    // between allowed and disallowed; any other mode value uses it unchanged.
			    	    if("WHITELIST".equalsIgnoreCase(blackOrWhite)) {
			    	    	validExtension = !validExtension;
			    	    }
			    	    if(validExtension) {
			    	    	allowedExtensions = new String[] {fileExtension};
			    	    	List<String> mimeTypes = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getExtnVsMimeTypeList().get(fileExtension);
			    	    	// An extension with no known MIME type list is moved to the disallowed
			    	    	// list and given an empty type restriction.
			    	    	if(mimeTypes==null) {
			    	    		allowedExtensions = null;
			    	    		disallowedExtensions = new String[] {fileExtension};
				    	    	typeRestriction = "";
			    	    	}
			    	    	else {
			    	    		// The MIME list becomes a regex of quoted literals. For example,
			    	    		// [image/png, image/x-png] becomes "image/png,image/x-png" and
			    	    		// then \Qimage/png\E|\Qimage/x-png\E.
			    	    		typeRestriction = mimeTypes.toString();
			    	    		typeRestriction = typeRestriction.replaceAll("\\[|\\]", "");
			    	    		typeRestriction = typeRestriction.replaceAll(",( )*", ",");
			    	    		typeRestriction = "\\Q" + typeRestriction.replace(",", "\\E|\\Q") + "\\E";
			    	    	}
			    	    }
			    	    else {
			    	    	disallowedExtensions = new String[] {fileExtension};
			    	    	typeRestriction = "";
			    	    }
			    	}
			    	Properties contenttype = new Properties();
			    	// ".*" is used when no mode is configured, or when typeRestriction stays null
			    	// because the extension setting is empty.
			    	if(blackOrWhite != null && !"".equals(blackOrWhite) && (typeRestriction!=null)){
					 contenttype.put("type_restriction", typeRestriction);
			    	}else {
						contenttype.put("type_restriction", ".*");
			    	}
			    	SecurityFilterProperties.getInstance(request).addContentTypes(contenttype);
			    } catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while setting blacklist/whitelist extension param");
				e.printStackTrace();
				// Any failure returns null, because uploadFileRule has not been assigned yet.
				return uploadFileRule;
			    }
				
			// allowedExtensions may be null here, and the disallowed list is attached separately
			// below.
			uploadFileRule = new UploadFileRule(fieldName, "type_restriction", maximumAttachmentSize, allowedExtensions,null,null);
			ParameterRule fileNameRule = new ParameterRule();
			fileNameRule.setAllowedValueRegex("filename");
			// File names are limited to 100 characters, empty files are refused, and validation
			// continues after an error.
			fileNameRule.setMaxLength(100);
			uploadFileRule.setFileNameRule(fileNameRule);
			uploadFileRule.setContinueOnError(true);
			uploadFileRule.setAllowEmptyFile(false);
			if(disallowedExtensions!=null) {
				uploadFileRule.setDisAllowedExtensions(disallowedExtensions);
			}				
			return uploadFileRule;
		 }
		 return null;
		
	}
	@Override
	public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule){
		try{
			// Only the exact string "true" routes the check to CustomRolesImpl, and a false result
			// there becomes UNAUTHORISED.
			String isDynamicRoles = rule.getCustomAttribute("dynamic-roles");
			if(isDynamicRoles != null && isDynamicRoles.equals("true")) {
				CustomRolesImpl customRolesImplObj = new CustomRolesImpl();
				boolean customverify = customRolesImplObj.authorize(request,response,rule);
				if(!customverify)
				{
					throw new IAMSecurityException("UNAUTHORISED");
				}
			}
			else {
				 String[] userRoles = rule.getRoles();
				 // A null role list means no role check is made. Matching any one role is enough,
				 // and the loop stops at the first match.
				 if (userRoles != null) {
					 boolean isRoleMatched = false;
					 for (String role : userRoles) {
					 	boolean isRoleContains = ServiceDeskUtil.getInstance().isUserContainsRole(role);
					 	if (isRoleContains) {
					 		isRoleMatched = true;
					 		break;
					 	}
					 }
					 if (!isRoleMatched) {
					 	LOGGER.log(Level.INFO, "=======================================================");
					 	// Only the first configured role is named in the log, even when several
					 	// were checked.
					 	LOGGER.log(Level.INFO, "Role '"+userRoles[0]+"' not matched for the URI : "+request.getRequestURI());
					 	LOGGER.log(Level.INFO, "=======================================================");
					 	// Requests under the "/logs" context report a missing URL rule instead of
					 	// an unauthorised error.
					 	if ("/logs".equalsIgnoreCase(request.getContextPath())) {
						 	throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED");
						}else {
							throw new IAMSecurityException("UNAUTHORISED");
					 	}
					 }
				 }	
			}			
		} 
		 catch(IAMSecurityException ex)
	 	{
	 		// The exception is rethrown unchanged so the general catch below does not wrap it.
	 		// Every other exception becomes UNAUTHORISED.
	 		throw ex;
	 	}		
		catch(Exception e) {
			e.printStackTrace();
			throw new IAMSecurityException("UNAUTHORISED");
		}
		}
	
	
	@Override
	public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule rule, ThrottlesRule throttles, String throttlesName) {
		// The key is chosen in order: the Teams bridge key for "msteams_integ", then the current
		// user id, then the client IP. If the bridge cannot be loaded or throws, the check falls
		// through to the user id.
		if ("msteams_integ".equalsIgnoreCase(throttlesName)) { //No I18N
			AeSdpBridgeInterface sdpBridge;
			try {
				sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				return sdpBridge.getMSTeamsDynamicThrottleKey(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (MDHThreadLocal.getUserId() != null) {
			return MDHThreadLocal.getUserId().toString();
		}
        // This cast requires the request to be a SecurityRequestWrapper; any other type throws
        // ClassCastException.
        SecurityRequestWrapper newRequest = (SecurityRequestWrapper) request;
        return newRequest.getRemoteUserIPAddr();
	}
	
}
