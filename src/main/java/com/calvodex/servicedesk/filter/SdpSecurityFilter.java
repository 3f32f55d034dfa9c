/*
 * Extends the library SecurityFilter with application checks that run before its rule-based
 * validation, and turns any IAMSecurityException recorded during that validation into a localized
 * error message afterwards. When ServiceDeskUtil reports security as off, the request goes
 * straight down the filter chain. Otherwise the trimmed request path is screened for double
 * slashes and per-user image paths. The matching URLRule and ActionRule then drive API
 * authentication, password-expiry redirects, org-admin portal switching through the PORTALID
 * cookie and MDHThreadLocal, checks on rule attributes, and remote-server, portal and requester
 * restrictions. A failing check redirects, writes an API failure response or throws, so
 * super.doFilter is not reached.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.Authenticator;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each failing check ends the request in one of three ways: a redirect to AuthError.jsp, a v3
 * failure response written through SDPAPIUtil, or a thrown IAMSecurityException.
 */
public class SdpSecurityFilter extends SecurityFilter {

	private static final Logger LOGGER = Logger.getLogger(SdpSecurityFilter.class.getPackage().getName());
	private String rootContext = "ROOT";
	private String mcContext = "mc";
	private String emptyStr = "";
	private String mcDefaultContext = "/mc";
	/**
	 * Applied with String.matches, which must match the whole path, so "/api/v3/portals" and
	 * "/api/v3/portals/7" match but "/api/v3/portals/7/x" does not.
	 */
	private String portalUpdateURI = "/api/v3/portals(/[0-9]+)?";
	/**
	 * Custom attribute names read from ActionRule; each is compared against the strings in TRUE or
	 * "all", so any other value counts as unset.
	 */
	private static final String CUSTOM_ATTR_NEW_URLS = "new-urls";
	private static final String CUSTOM_ATTR_REMOTE_SERVER = "remote_server";
	private static final String CUSTOM_ATTR_PORTALS = "allowed_portals";
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	/**
	 * Compared with the lowercased ActionRule method, so "PUT", "Put" and "put" all count as
	 * create/update/delete methods.
	 */
	private static ArrayList<String> cudMethods = new ArrayList<String>(
			Arrays.asList(new String[] { "put", "delete", "post" }));
	private static final String CUSTOM_ATTR_STATIC_FILES = "static_files";
	private static final String CUSTOM_ATTR_IS_ESM = "is_esm";
	private static final String CUSTOM_ATTR_USER_TYPE = "user_type";

	private static final String INLINE_IMAGE_TEMP_LOCATION = "/inline/";
	private static final String TWO_FACTOR_ACTION_URI = "/RestAPI/TwoFactorAction";
	private static final String BARCODE_IMAGE_TEMP_LOCATION = "/barcodes/";

	/**
	 * When an org admin whose only role is SDOrgAdmin requests this path, the PORTALID cookie is
	 * reset to a negative id.
	 */
	private String esmDirectory = "/ESM.do";

	/**
	 * Compared case-sensitively with request.getMethod(), which is why it is uppercase here.
	 */
	private String put = "PUT";
	private String changePwd = "/changePwd.do";
	private String ajaxServlet = "/servlet/AJaxServlet";
	/**
	 * Session attribute name; a value of "true" forces every rule-checked page except the exempt
	 * ones to redirect to changePwd.
	 */
	private String passwordExpired = "password_expired";
	private String apiV3 = "/api/v3";
	private String api = "/api";
	private String sdpapi = "/sdpapi";

	/**
	 * Order matters: pre-checks and thread-local setup run first, then super.doFilter validates
	 * against the configured rules, then any recorded security exception is mapped to a message.
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc)
			throws IOException, ServletException {

		LOGGER.log(Level.INFO, "SdpSecurityFilter called ");
		ServiceDeskUtil sdUtilObj = null;
		try {
			sdUtilObj = ServiceDeskUtil.getInstance();
		} catch (Exception e) {
		}
		// With security off, none of the checks below run and only the chain is invoked.
		if (sdUtilObj.isZohoSecurityEnabled()) {
			SecurityFilterProperties securityFilterConfig = super.getInitParameters();

			HttpServletRequest request = (HttpServletRequest) req;
			String uri = SecurityUtil.getRequestPath(request);
			// Removes one trailing slash unless the path is just "/": "/api/v3/requests/" becomes
			// "/api/v3/requests". A path such as "/a//" becomes "/a/" and still passes the
			// double-slash test below.
			uri = "/".equals(uri) ? uri : (uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri);
			SDResourceBundle sdResourceBundle = null;
			HttpServletResponse response = null;
			String[] allowedExtn = null;
			// The locale is stored before any resource bundle lookup, since error messages below
			// are fetched per request.
			MDHThreadLocal.setLocale(request.getLocale());
			LOGGER.log(Level.INFO, "RequestURI:::::::\t\t\t\t" + uri);
			if (uri.indexOf("//") != -1) {//To prevent multiple slash usage in the url.
				response = (HttpServletResponse) res;
				sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
				// v3 API clients get a failure response with code 4007; every other path is
				// redirected to the error page with the message key.
				if (uri.startsWith(apiV3)) {
					SDPAPIUtil.writeFailureResponse(response, 4007,
							sdResourceBundle.getString("sdp.api.validation.url.invalid"), null);
				} else {
					((HttpServletResponse) res).sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.api.validation.url.invalid");
				}
				return;
			}

			// Splitting "/inline/a/42/x.png" gives ["", "inline", "a", "42", "x.png"], so
			// tokens[3] is the second segment after "inline". A non-numeric segment makes
			// Long.parseLong throw NumberFormatException out of the filter.
			if(uri.startsWith(INLINE_IMAGE_TEMP_LOCATION)){
				String[] tokens = uri.split("/");
				Long userIDInUrl = Long.parseLong(tokens[3]);
				// The id embedded in the path must equal the logged-in user's id, so one user's
				// temporary images cannot be fetched by another.
				if(!userIDInUrl.equals(sdUtilObj.getLoggedInUserID(request))){
					response = (HttpServletResponse) res;
					((HttpServletResponse) res).sendRedirect("/jsp/AuthError.jsp");
					return;
				}
			}
			// For "/barcodes/42/x.png" the split gives ["", "barcodes", "42", "x.png"], so
			// tokens[2] holds the owner's user id.
			if(uri.startsWith(BARCODE_IMAGE_TEMP_LOCATION)){
				String[] tokens = uri.split("/");
				Long userIDInUrl = Long.parseLong(tokens[2]);
				if(!userIDInUrl.equals(sdUtilObj.getLoggedInUserID(request))){
					response = (HttpServletResponse) res;
					((HttpServletResponse) res).sendRedirect("/jsp/AuthError.jsp");
					return;
				}
			}

			URLRule urlRule = securityFilterConfig.getURLRule(uri); // Fetch
																	// out for
																	// the corresponding
																	// URLRule
																	// mentioned
																	// for
																	// the
																	// respective
																	// url
			LOGGER.log(Level.INFO, "urlRule:::::::\t\t\t\t" + urlRule);
			// When no rule matches the path, every application check below is skipped and only the
			// library validation runs.
			if ((urlRule != null)) {

				String actionParamValue = null;
				String actionParamName = urlRule.getActionParamName(); // RuleBased
																		// uri
																		// are
																		// here
																		// for
																		// ServiceRequest.do?action=newRequest
																		// etc.
																		// then
																		// 'action'
																		// will
																		// be
																		// actionName
				if (actionParamName != null) { // IF the given url conatins
												// RuleBased url
					actionParamValue = request.getParameter(actionParamName);
				}
				LOGGER.log(Level.INFO, "actionParamValue:::::::\t\t\t\t" + actionParamValue);
				// actionParamValue stays null when the rule has no action parameter, so the rule
				// is then picked by HTTP method alone.
				ActionRule actionRule = urlRule.getActionRule(request.getMethod(), actionParamValue); // ActionRule
																										// mentioned
																										// specficly
																										// for
																										// the
																										// url.
				LOGGER.log(Level.INFO, "actionRule:::::::\t\t\t\t" + actionRule);
				// Only the first UploadFileRule's allowed extensions are kept; they feed the
				// INVALID_FILE_EXTENSION message after validation.
				if ((request.getContentType() != null) && request.getContentType().startsWith("multipart")
						&& (actionRule != null)) {
					if ((actionRule.getUploadFileRuleList() != null) && !actionRule.getUploadFileRuleList().isEmpty()) {
						Collection<UploadFileRule> ruleColl = actionRule.getUploadFileRuleList();
						Iterator itr = ruleColl.iterator();
						UploadFileRule rule = (UploadFileRule) itr.next();
						allowedExtn = rule.getAllowedExtensions();
					}
				}

				// This is the untrimmed path, so the exemptions below need exact matches and
				// "/api/v3/app_resources/domains/" is not exempt.
				String requestURI = SecurityUtil.getRequestPath(request);
				boolean isUnauthenticated = false;
				// These app resource api calls are excluded from authenticating.
				isUnauthenticated |= requestURI.equals("/api/v3/app_resources/authenticate");
				isUnauthenticated |= requestURI.equals("/api/v3/app_resources/domains");
				isUnauthenticated |= requestURI.equals("/api/v3/app_resources/properties");
				// Authentication happens here only for v3 calls; other rule-matched paths rely on
				// session checks and library validation.
				if ((!isUnauthenticated) && uri.startsWith(apiV3)) {
					/*
					 * Api call tracking is required for only public
					 * version(v3).
					 */
					SDPAPIUtil.trackExternalAPIUsage(urlRule, request);
					try {
						Boolean isAuthenticated = false;
						// Only in the "/sd" context can a non-login entity skip
						// authenticateAPICall.
						if ("/sd".equals(request.getContextPath())) {
							isAuthenticated = checkIsNonLoginEntity(request);
						}
						if (!isAuthenticated) {
							SDPAPIAuthenticationUtil.authenticateAPICall(request);
						}
					} catch (Exception e) {
						// A failed authentication is ignored for image paths such as
						// "/api/v3/requests/5/_images/<32 to 42 chars of [a-z0-9_]>.png", which
						// continue down the filter; any other path gets an error response.
						if (!SecurityUtil.isValidPattern(uri,
								"/api/v3/[a-z0-9_/]+/_images/[a-z0-9_]{32,42}\\.(jpeg|jpg|png|gif|bmp)$")) {// No
																												// I18N
							int errorCode = (e instanceof SDPAPIException) ? ((SDPAPIException) e).getErrorCode() : 401;
							String errorMsg = e.getMessage();
							response = (HttpServletResponse) res;
							SDPAPIUtil.writeFailureResponse(response, errorCode, errorMsg, null);
							return;
						}
					}
				}
				// Rules marked static_files skip the password-expiry and portal logic, but still
				// get the attribute checks below.
				if ((actionRule != null) && !TRUE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_STATIC_FILES))) {
					// getSession() with no argument creates a session when none exists, so this
					// check always has a session to read.
					String isPwdExpired = (String) request.getSession().getAttribute(passwordExpired);
					// The change-password page, the AJAX servlet and the two-factor action stay
					// reachable so an expired user can finish changing the password.
					if (TRUE.equals(isPwdExpired) && !uri.equals(changePwd) && !uri.equals(ajaxServlet)
							&& !uri.equals(TWO_FACTOR_ACTION_URI)) {
						response = (HttpServletResponse) res;
						response.sendRedirect(changePwd + "?mode=view");
						return;
					}
					// Portal switching applies only when the current user is an organization admin
					// and MDH is set up.
					if (MDHSettings.getInstance().isOrganizationAdmin() && (MDHSettings.getInstance().isMDHSetup())) {
						Long portalId = MDHThreadLocal.getHelpdesk();
						Boolean isOrgAdminOperation = Boolean.FALSE;

						// logic to figure out org admin operation.
						String value = this.getCookieValue(request, "PORTALID");
						// portalId is negated when the cookie holds a negative number: helpdesk 5
						// with cookie "-5" gives -5. The flip is skipped while the request
						// attribute isUserLoggingIn is "true".
						if ((value != null) && isNegativeLong(value)) {
							// a negative cookie value marks org-admin access
							if ((portalId != null) && !Boolean.valueOf((String) request.getAttribute("isUserLoggingIn"))) {
								// skip the below condition while org admin
								// logging-in.
								portalId = -portalId;
								/*
								 * portal id will be negative only in 2 case
								 * 1. when org admin accessing ESM
								 * 2. when org admin trying to change portal id
								 * (from org admin)
								 */
							}
						} else if ((portalId != null) && this.put.equals(request.getMethod())) {
							if (uri.matches(this.portalUpdateURI)) {
								portalId = -portalId;
								// only for switching helpdesk (from portal
								// helpdesk of org-admin).
							}
						}

						if ((actionRule != null) && (portalId != null)) {
							// A rule with no roles that is not marked is_esm is a portal URL; a
							// negative id here means the admin left ESM, so the cookie is
							// rewritten to the positive id.
							if ((actionRule.getRoles() == null)
									&& !TRUE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_IS_ESM))) {
								if (portalId < 0) {// Org Admin should be able
													// to access the entire url
													// excluding the ESM urls
									logger.log(Level.INFO, "Cookie changed from ESM to Portal : URL - " + uri);
									changePortal(-portalId, (HttpServletResponse) res);
								}
							} else {
								// Arrays.asList returns a fixed-size view; the list is only read
								// below.
								List<String> allowedRoles = new ArrayList<>();
								if (actionRule.getRoles() != null) {
									allowedRoles = Arrays.asList(actionRule.getRoles());
								}
								Boolean isESMurl = false;
								Boolean isPortlUrl = false;
								// For v3 calls with no positive PORTALID parameter or header, the
								// is_esm attribute decides whether the call is ESM-level or
								// portal-level.
								if (isAPICall(uri)) {
									if (!isReqContainsPortalInfo(request)) {
										if (TRUE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_IS_ESM))) {
											isESMurl = true;
										} else {
											isPortlUrl = true;
										}
									}
								}
								// Any one of these conditions makes the request a candidate
								// org-admin operation; an implied org-admin role counts only when
								// the call is not marked as a portal URL.
								if (isESMurl || allowedRoles.contains("SDOrgAdmin")
										|| (MDHUsers.getInstance().containsOrgAdminImpliedRole(allowedRoles)
												&& (!isPortlUrl)) || allowedRoles.contains("Common_Role")) {
									// A rule whose only role is SDOrgAdmin is always an org-admin
									// operation; for ESM.do the cookie becomes negative, so portal
									// 5 writes "-5" and later requests keep the ESM context.
									if (allowedRoles.size() == 1 && allowedRoles.get(0).equals("SDOrgAdmin")) {
										isOrgAdminOperation = Boolean.TRUE;
										if (this.esmDirectory.equals(uri)) {
											this.changePortal(-Math.abs(portalId), (HttpServletResponse) res);
										}
									} else if (MDHSettings.getInstance().isPureRestAPICall(request)
											? !isReqContainsPortalInfo(request) : portalId < 0) {
										isOrgAdminOperation = Boolean.TRUE;
									}

								}
							}

						}
						// Org-admin operations load the negated absolute id, so both 5 and -5 load
						// -5; otherwise the helpdesk stored in the thread local is loaded
						// unchanged.
						if (isOrgAdminOperation) {
							MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
							MDHThreadLocal.loadHelpdeskDetails(-Math.abs(portalId));
						} else {
							MDHThreadLocal.loadHelpdeskDetails(MDHThreadLocal.getHelpdesk());
						}
					}
				}

				if (actionRule != null) {
					// A state-changing rule under /api or /sdpapi marked csrf="true" is a
					// configuration error; it is thrown directly instead of being mapped to a
					// message below.
					if (cudMethods.contains(actionRule.getMethod().toLowerCase())
							&& (actionRule.getPath().startsWith(api) || actionRule.getPath().startsWith(sdpapi))
							&& actionRule.isCSRFProtected()) {
						LOGGER.log(Level.INFO,
								"\n\n\n\n**************************             CSRF EXCEPTION STARTS           **************************\n\n\n\n");
						LOGGER.log(Level.INFO,
								"********   For the api urls mention api=\"true\" attribute insteadof csrf=\"true\" attribute  ********\n\n");
						LOGGER.log(Level.INFO, "RequestURI:::::::\t\t\t\t" + request.getRequestURI() + "\n\n\n");
						LOGGER.log(Level.INFO, "ActionRule:::::::\t\t\t\t" + actionRule);
						LOGGER.log(Level.INFO,
								"\n\n\n\n**************************             CSRF EXCEPTION ENDS              **************************\n\n\n\n");
						throw new IAMSecurityException("INVALID_CONFIGURATION");
					} else if (actionRule.getCustomAttribute(CUSTOM_ATTR_NEW_URLS) != null
							&& TRUE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_NEW_URLS))
							&& cudMethods.contains(actionRule.getMethod().toLowerCase()) && !actionRule.isCSRFProtected()
							&& !actionRule.isAPI()) {
						sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
						String errorMsg = "csrf attribute not found in " + uri
								+ ". To proceed, provide the csrf attribute.";
						response = (HttpServletResponse) res;
						response.sendRedirect("/jsp/AuthError.jsp" + "?ErrorMsg=" + URLEncoder.encode(errorMsg, "UTF-8"));
						return;
					} else if (actionRule.isAPI() && actionRule.isCSRFProtected()) {
						sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
						String errorMsg = "Do not provide two attributes in the URL "+uri+". Provide either api or csrf attribute.";
						response = (HttpServletResponse) res;
						response.sendRedirect("/jsp/AuthError.jsp" + "?ErrorMsg=" + errorMsg);
						return;
					}

					// An SSO session calling an api rule is marked as password-authenticated
					// before the library validates it.
					if (request.getSession().getAttribute("JSESSIONIDSSO") != null && actionRule.isAPI()) {
						request.setAttribute("ZSEC_AUTH_TYPE", Authenticator.AUTH_TYPE.PASSWORD.getValue());
					}
					boolean isRemoteServer = false;
					// If the remote-server flag cannot be read, the error is printed and the
					// request is handled as not remote.
					try {
						isRemoteServer = ServiceDeskUtil.getInstance().isRemoteServer();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (isRemoteServer) {
						// On a remote server, every non-v3 path needs remote_server="true"; v3 API
						// paths are exempt from this check.
						if (!isAPICall(uri) && (actionRule.getCustomAttribute(CUSTOM_ATTR_REMOTE_SERVER) == null
								|| !TRUE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_REMOTE_SERVER)))) {
							LOGGER.log(Level.INFO,
									"\n\n\n\n**************************             REMOTE SERVER EXCEPTION STARTS           **************************\n\n\n\n");
							LOGGER.log(Level.INFO,
									"********   Remote server check is missing for requested url  ********\n\n");
							LOGGER.log(Level.INFO, "RequestURI:::::::\t\t\t\t" + request.getRequestURI() + "\n\n\n");
							LOGGER.log(Level.INFO, "ActionRule:::::::\t\t\t\t" + actionRule);
							LOGGER.log(Level.INFO,
									"\n\n\n\n**************************             REMOTE SERVER EXCEPTION EXCEPTION ENDS              **************************\n\n\n\n");
							((HttpServletResponse) res).sendRedirect(
									"/jsp/AuthError.jsp" + "?ErrorMsg=" + "sdp.common.header.autherror");
							return;
						}
					}
					// allowed_portals is a comma-separated list compared exactly with the current
					// helpdesk's short name: "it,hr" admits "hr", but "it, hr" does not because of
					// the space.
					if (actionRule.getCustomAttribute(CUSTOM_ATTR_PORTALS) != null) {
						boolean isPortalAllowed = false;
						try {
							String portals = actionRule.getCustomAttribute(CUSTOM_ATTR_PORTALS);
							String portalShortName = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
							String[] arrOfPortals = portals.split(",");
							isPortalAllowed = Arrays.asList(arrOfPortals).contains(portalShortName);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (!isPortalAllowed) {
							LOGGER.log(Level.INFO,
									"\n\n\n\n**************************             PORTAL EXCEPTION STARTS           **************************\n\n\n\n");
							LOGGER.log(Level.INFO,
									"********   Configured portals are not matched for requested url  ********\n\n");
							LOGGER.log(Level.INFO, "RequestURI:::::::\t\t\t\t" + request.getRequestURI() + "\n\n\n");
							LOGGER.log(Level.INFO, "ActionRule:::::::\t\t\t\t" + actionRule);
							LOGGER.log(Level.INFO,
									"\n\n\n\n**************************             PORTAL EXCEPTION EXCEPTION ENDS              **************************\n\n\n\n");
							((HttpServletResponse) res).sendRedirect(
									"/jsp/AuthError.jsp" + "?ErrorMsg=" + "sdp.common.header.autherror");
							return;
						}
					}

					boolean isRequesterRestricted = false;
					try {
						// Logged-in requesters are blocked from every rule unless user_type is
						// "all".
						if (sdUtilObj.getUserId() != null && sdUtilObj.isLoggedInUserRequester()) {
							isRequesterRestricted = actionRule.getCustomAttribute(CUSTOM_ATTR_USER_TYPE) == null
									|| !("all".equals(actionRule.getCustomAttribute(CUSTOM_ATTR_USER_TYPE)));
						}
					} catch (Exception e) {
						// When the user lookup fails, the decision rests on the attribute alone,
						// so any user is blocked unless user_type is "all".
						e.printStackTrace();
						isRequesterRestricted = !("all".equals(actionRule.getCustomAttribute(CUSTOM_ATTR_USER_TYPE)));
					}
					if (isRequesterRestricted) {
						LOGGER.log(Level.INFO, "=======================================================");
						LOGGER.log(Level.INFO, "'" + uri + "' is not availble for requester login.");
						LOGGER.log(Level.INFO, "=======================================================");
						sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
						response = (HttpServletResponse) res;
						// v3 calls get a failure response with code 4002; other paths are
						// redirected.
						if ( uri.startsWith(apiV3)) {
							SDPAPIUtil.writeFailureResponse(response, 4002,
									sdResourceBundle.getString("sdp.api.unauthorized"), null);
						} else {
							response.sendRedirect("/jsp/AuthError.jsp" + "?ErrorMsg=" + "sdp.common.header.autherror");
						}
						return;
					}
				}
			}
			// Library validation runs here; the block below reads any IAMSecurityException it
			// stored as a request attribute keyed by the exception's class name.
			super.doFilter(req, res, fc);
			// This runs after the rest of the chain has returned; it only sets the ErrorMsg
			// request attribute and writes nothing to the response.
			if (request.getAttribute(IAMSecurityException.class.getName()) != null) {
				LOGGER.log(Level.INFO,
						"\n\n\n\n**************************             SECURITY EXCEPTION              **************************\n\n\n\n");
				response = (HttpServletResponse) res;
				IAMSecurityException ex = (IAMSecurityException) request
						.getAttribute(IAMSecurityException.class.getName());
				String errorCode = ex.getErrorCode();
				sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
				// Default message, kept for any error code not handled below.
				String errorMessage = sdResourceBundle.getString("sdp.vulnerability.error.unknownexception.msg");
				if (errorCode.equals("PATTERN_NOT_MATCHED")) {
					// Parameters whose allowed regex is named "filename" get a file-name message
					// instead of the generic pattern message.
					if ("filename".equals(ex.getParameterRule().getAllowedValueRegex())) {
						errorMessage = sdResourceBundle.getString("sdp.security.filname.notmatched");
					} else {
						errorMessage = sdResourceBundle.getString("sdp.security.pattern.notmatched",
								new String[] { ex.getParameterName() });
					}
				} else if (errorCode.equals("EXTRA_PARAM_FOUND")
						|| errorCode.equals("EXTRA_PARAM_LIMIT_EXCEEDED")) {
					errorMessage = sdResourceBundle.getString("sdp.security.extraparam.limit.exceeded");
				} else if (errorCode.equals("FILE_SIZE_MORE_THAN_ALLOWED_SIZE")) {
					errorMessage = sdResourceBundle.getString("sdp.security.filesize.morethan.allowedsize");
				} else if (errorCode.equals("MORE_THAN_MAX_OCCURANCE")) {
					errorMessage = sdResourceBundle.getString("sdp.security.morethan.max.occurance");
				} else if (errorCode.equals("UNAUTHORISED")) {
					errorMessage = sdResourceBundle.getString("sdp.common.header.autherror");
				} else if (errorCode.equals("INVALID_CSRF_TOKEN")) {
					// A missing CSRF cookie, or one that differs from the sdpcsrfparam parameter,
					// is reported as a lost session; a matching pair gets the generic
					// authorization error.
					String csrfCookie = this.getCookieValue(request, "sdpcsrfcookie");
					if (csrfCookie == null || !csrfCookie.equals(request.getParameter("sdpcsrfparam"))) {
						errorMessage = sdResourceBundle.getString("sdp.admin.orgrole.messages.failure.nosession");
					} else {
						errorMessage = sdResourceBundle.getString("sdp.common.header.autherror");
					}
				} else if (errorCode.equals("UNABLE_TO_PARSE_DATA_TYPE")
						|| errorCode.equals("DATATYPE_NOT_MATCHED")) {
					errorMessage = sdResourceBundle.getString("sdp.security.datatype.notmatched",
							new String[] { ex.getParameterName(), ex.getParameterRule().getDataType() });
				} else if (errorCode.equals("EMPTY_VALUE_NOT_ALLOWED")) {
					errorMessage = sdResourceBundle.getString("sdp.security.empty.value.notallowed",
							new String[] { ex.getParameterName() });
				} else if (errorCode.equals("INVALID_FILE_EXTENSION") && (allowedExtn == null)) {
					errorMessage = sdResourceBundle.getString("sdp.security.invalid.extension");
				} else if (errorCode.equals("UNMATCHED_FILE_CONTENT_TYPE")) {
					errorMessage = sdResourceBundle.getString("sdp.security.invalid.contenttype");
				} else if (errorCode.equals("EMPTY_FILE_NOT_ALLOWED")) {
					errorMessage = sdResourceBundle.getString("sdp.common.minattach.message");
				} else if (errorCode.equals("EMPTY_VALUE_NOT_ALLOWED")) {
					errorMessage = sdResourceBundle.getString("sdp.security.empty.value.notallowed",
							new String[] { ex.getParameterName() });
				} else if (errorCode.equals("REMOTE_IP_LOCKED")) {
					errorMessage = sdResourceBundle.getString("sdp.security.toomany.attempt.blocked");
				} else if (errorCode.equals("INVALID_FILE_EXTENSION")) {
					// The extensions taken from the first upload rule become arguments of the
					// message.
					if (allowedExtn != null) {
						errorMessage = sdResourceBundle.getString("sdp.security.invalid.file.extension.allowed.extension",
								allowedExtn);
					} else {
						errorMessage = sdResourceBundle.getString("sdp.security.invalid.file.extension");
					}
				} else if (errorCode.equals("EMPTY_FILE_NOT_ALLOWED")) {
					errorMessage = sdResourceBundle.getString("sdp.security.empty.file.not.allowed");
				} else if (errorCode.equals("AUTHENTICATION_FAILED")) {
					errorMessage = sdResourceBundle.getString("sdp.api.authentication.failed");
				} else if (errorCode.equals("URL_FIXED_THROTTLES_LIMIT_EXCEEDED")
						|| errorCode.equals("URL_LIVE_THROTTLES_LIMIT_EXCEEDED") ||
						errorCode.equals("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED")
						|| errorCode.equals("URL_THROTTLES_LIMIT_EXCEEDED")) {
					errorMessage = sdResourceBundle.getString("sdp.security.threshold.blocked");
				} else if (errorCode.equals("VIRUS_DETECTED")) {
					errorMessage = sdResourceBundle.getString("sdp.av.scan.error.message");
				}
				LOGGER.log(Level.INFO, "=======================================================");
				LOGGER.log(Level.INFO, "ZOHO Security Error Message : " + errorMessage);
				LOGGER.log(Level.INFO, "=======================================================");
				// The message is left for whatever runs after the filter to show.
				request.setAttribute("ErrorMsg", errorMessage);
			}
		} else {
			fc.doFilter(req, res);
		}

	}

	/**
	 * Returns the value of the first cookie with this name, or null when the name is null, the
	 * request has no cookies or none match.
	 */
	private String getCookieValue(HttpServletRequest req, String cookieName) {
		Cookie[] cookies = req.getCookies();
		if ((cookieName != null) && (cookies != null)) {
			for (Cookie c : cookies) {
				if (cookieName.equals(c.getName())) {
					return c.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * "-3" gives true, while "0", "" and "abc" give false, so a malformed cookie never triggers
	 * org-admin handling.
	 */
	private boolean isNegativeLong(String value) {
		try {
			return Long.parseLong(value) < 0L;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A max age of -1 makes this a browser-session cookie, and the path "/" sends it with every
	 * request. Callers pass a negative id to enter the org-admin context or a positive id to
	 * return to a portal.
	 */
	private void changePortal(Long portalId, HttpServletResponse response) {
		Cookie c = new Cookie("PORTALID", portalId.toString());
		c.setPath("/");
		c.setMaxAge(-1);
		response.addCookie(c);
	}

	/**
	 * The parameter is checked before the header, and only positive ids count. A non-numeric
	 * parameter throws into the catch and returns false without the header being checked:
	 * parameter "abc" with header "4" gives false.
	 */
	private Boolean isReqContainsPortalInfo(HttpServletRequest httprequest) {
		try {
			if (httprequest.getParameter("PORTALID") != null && Long.valueOf(httprequest.getParameter("PORTALID")) > 0) {
				return true;
			} else if (httprequest.getHeader("PORTALID") != null
					&& Long.valueOf(httprequest.getHeader("PORTALID")) > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Only the /api/v3 prefix counts; paths under /api or /sdpapi alone return false.
	 */
	private Boolean isAPICall(String uri) {
		Boolean toReturn = false;
		if (uri.startsWith(apiV3)) {
			toReturn = true;
		}
		return toReturn;
	}
	
	/**
	 * The last token of the path info names the entity, which is looked up in the non-login
	 * executor properties. An empty token list makes get(-1) throw, and the caller treats that as
	 * an authentication failure.
	 */
	private Boolean checkIsNonLoginEntity(HttpServletRequest request) throws Exception {
		List urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), null);
		int urlLength = urlTokenList.size();
		urlLength--;
		String entity = (String) urlTokenList.get(urlLength);

		Map nonLoginExecutors = com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance()
				.getModuleClassNamesMap(entity, "SDPAPINonLoginModuleExecutors.properties");
		return nonLoginExecutors.containsKey(entity);
	}

}
