/*
 * Decides how the security filter treats uploads, role authorization and throttling for this
 * service desk. Uploads to URIs containing "/images" get a fixed image rule. Every other upload
 * gets a rule built from the attachment settings that ServiceDeskUtil reads: a size limit, an
 * allow-list or block-list of extensions, and a "type_restriction" content-type pattern. authorize
 * either hands off to CustomRolesImpl or checks the action's roles against the current user.
 * Throttle keys use the thread-local user id when there is one, and the client IP otherwise.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.security.util.RangeUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SdpSecurityProvider extends DefaultSecurityProvider {
	private static final Logger LOGGER = Logger.getLogger(SdpSecurityProvider.class.getPackage().getName());

	/**
	 * Used with String.matches, so the whole URI must fit the pattern: "/ze/jsp/home.jsp" matches,
	 * but "/app/ze/jsp/home.jsp" does not.
	 */
	private final String zeJspPath = "/ze/jsp/.+.jsp";

	/**
	 * Every non-image upload rewrites this from configuration. Being static, it holds the value
	 * from the most recent such call for all requests. A setting of 10 gives 10240, the same as
	 * this starting value.
	 */
	public static long maximumAttachmentSize = 10240;

	@Override
	public UploadFileRule getDynamicFileRule(HttpServletRequest request, ActionRule actionRule,
			UploadedFileItem fileItem) {
		// Image uploads skip every configured attachment setting and get a fixed rule, with the
		// file name limited to 100 characters.
		if (request.getRequestURI().contains("/images")) {
			UploadFileRule uploadFileRule = new UploadFileRule(fileItem.getFieldName(), "image", 3000,
					new String[] { "jpeg", "jpg", "png", "gif" }, null, null, RangeUtil.createRange("1-10", "int"),
					true);
			uploadFileRule.setContinueOnError(true);
			uploadFileRule.setAllowEmptyFile(false);
			ParameterRule fileNameRule = new ParameterRule();
			fileNameRule.setAllowedValueRegex("filename");
			fileNameRule.setMaxLength(100);
			uploadFileRule.setFileNameRule(fileNameRule);
			return uploadFileRule;
		} else {
			String fieldName = fileItem.getFieldName();
			String blackOrWhite = null;
			String extension = null;
			String allowedExtensions[] = null;
			UploadFileRule uploadFileRule = null;
			String typeRestriction = null;

			try {
				// A setting that does not parse as a long throws into the catch below, and the
				// method then returns null.
				Long sizeInMB = Long.parseLong(ServiceDeskUtil.getInstance().getFileAttachmentSize());
				maximumAttachmentSize = sizeInMB * 1024;

				blackOrWhite = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("BlackList_Or_WhiteList");
				extension = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions");
				// In block-list mode the extension is checked here and any failure is recorded on
				// the file item. With continueOnError set later, the rule is still built.
				if ("BLACKLIST".equalsIgnoreCase(blackOrWhite)) {
					boolean validExtension = ServiceDeskUtil.getInstance()
							.validateFileExtension(fileItem.getFileName(), extension);
					if (!validExtension) {
						fileItem.addSecurityException(new IAMSecurityException("INVALID_FILE_EXTENSION"));
					}
					// Cleared so that a block list is never passed on as the rule's allowed
					// extensions, which then stay null.
					extension = null;
				}

				// Any other non-empty mode treats the setting as an allow list, e.g. "PDF,Doc"
				// becomes ["pdf", "doc"]. Spaces are not trimmed, so "pdf, doc" gives " doc".
				if (blackOrWhite != null && !"".equals(blackOrWhite) && extension != null && !"".equals(extension)) {
					allowedExtensions = extension.toLowerCase().split(",");
				} else {
					allowedExtensions = null;
				}

				typeRestriction = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileContentTypes");
				// The pattern is registered only while none exists, so the first upload fixes it
				// and later setting changes do not replace it. With no mode or no types
				// configured, ".*" accepts any content type.
				if (SecurityFilterProperties.getInstance(request).getContentTypes("type_restriction") == null) {
					Properties contenttype = new Properties();

					if (blackOrWhite != null && !"".equals(blackOrWhite) && typeRestriction != null
							&& !"".equals(typeRestriction)) {
						contenttype.put("type_restriction",
								ServiceDeskUtil.getInstance().getFileContentTypePattern(typeRestriction));
					} else {
						contenttype.put("type_restriction", ".*");
					}

					SecurityFilterProperties.getInstance(request).addContentTypes(contenttype);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while setting blacklist/whitelist extension param");
				e.printStackTrace();
				// uploadFileRule has not been assigned yet, so any failure in the block above
				// yields null.
				return uploadFileRule;
			}
			uploadFileRule = new UploadFileRule(fieldName, "type_restriction", maximumAttachmentSize, allowedExtensions,
					null, null);
			ParameterRule fileNameRule = new ParameterRule();
			fileNameRule.setAllowedValueRegex("filename");
			fileNameRule.setMaxLength(1000);
			uploadFileRule.setFileNameRule(fileNameRule);
			uploadFileRule.setContinueOnError(true);
			uploadFileRule.setAllowEmptyFile(false);
			return uploadFileRule;
		}
	}

	@Override
	public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) {
		try {
			// Only the exact value "true" hands the decision to CustomRolesImpl, and a false
			// result from it is rejected as UNAUTHORISED.
			String isDynamicRoles = rule.getCustomAttribute("dynamic-roles");
			if (isDynamicRoles != null && isDynamicRoles.equals("true")) {
				CustomRolesImpl customRolesImplObj = new CustomRolesImpl();
				if (customRolesImplObj.authorize(request, response, rule) == false) {
					throw new IAMSecurityException("UNAUTHORISED");
				}
			} else if (!request.getRequestURI().matches(zeJspPath) || request.getRequestURI().contains("..")) {
				//Role checks are skipped for 'ze' jsp paths
				String[] userRoles = rule.getRoles();
				// Reached for every URI outside the ze pattern, and for ze URIs containing "..". A
				// null roles array means no check, and otherwise one matching role is enough.
				if (userRoles != null) {
					boolean isRoleMatched = false;
					for (String role : userRoles) {

						if (ServiceDeskUtil.getInstance().isUserContainsRole(role)) {
							isRoleMatched = true;
							break;
						}
					}
					if (!isRoleMatched) {
						LOGGER.log(Level.INFO, "=======================================================");
						// Only the first role is logged. An empty roles array fails on this index,
						// and the generic catch then turns that into UNAUTHORISED.
						LOGGER.log(Level.INFO,
								"Role '" + userRoles[0] + "' not matched for the URI : " + request.getRequestURI());
						LOGGER.log(Level.INFO, "=======================================================");
						// Requests under the "/logs" context get a different error code from the
						// rest.
						if ("/logs".equalsIgnoreCase(request.getContextPath())) {
							throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED");
						}
						throw new IAMSecurityException("UNAUTHORISED");
					}
				}
			}
		}catch (IAMSecurityException ex) {
			// Rethrown as is, so its error code is not replaced by the generic UNAUTHORISED below.
			throw ex;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while authorizing the URI : " + request.getRequestURI(), e);
			e.printStackTrace();
			throw new IAMSecurityException("UNAUTHORISED");
		}
	}

	@Override
	public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule rule, ThrottlesRule throttles,
			String throttlesName) {
		// Logged-in users are throttled per user id, so one user shares a single limit across IP
		// addresses.
		if (MDHThreadLocal.getUserId() != null) {
			return MDHThreadLocal.getUserId().toString();
		}
		// The cast requires the filter to have wrapped the request in SecurityRequestWrapper, and
		// otherwise throws ClassCastException.
		return ((SecurityRequestWrapper) request).getRemoteUserIPAddr();
	}
	

}
