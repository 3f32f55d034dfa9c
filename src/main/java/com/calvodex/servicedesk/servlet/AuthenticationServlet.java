/*
 * Answers login-screen API calls chosen by an operation name taken from the request. GET serves
 * "properties" (which sign-in methods, domain settings and password-encryption key apply) and
 * "domains" (the domains offered for a username), and POST serves "authenticate" and "logout".
 * Each handler builds a JSONObject and passes it to AuthenticationUtil.writeResponse. Failures are
 * thrown as SDPAPIException and written by that same method in the doGet/doPost catch blocks, with
 * any other exception reported as code 4004.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthenticationServlet extends HttpServlet {
	
	private static Logger logger = Logger.getLogger(AuthenticationServlet.class.getName());
	
	/**
	 * An unrecognised or missing operation name gets error 4001, which carries the name received.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		 try {
			  String operation = AuthenticationUtil.getOperationName(request);
			  
			  if("properties".equals(operation)){
				  handlePropertiesCall(request, response);
			  }else if("domains".equals(operation)){
				  handleDomainsCall(request, response);
			  }else{
				  AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '" + operation + "'")));
			  }
		  }
		  catch (SDPAPIException ex)
		  {
			  AuthenticationUtil.writeResponse(response, ex);
		  }
		  catch (Exception e)
		  {
			  // Other exceptions are printed and replaced by a generic 4004, so their details do
			  // not reach the client.
			  e.printStackTrace();
			  AuthenticationUtil.writeResponse(response, new SDPAPIException(4004));
		  }
	}
	/**
	 * Same dispatch as doGet but with a separate set of names, so authenticate and logout are only
	 * served by POST.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		 try {
			  String operation = AuthenticationUtil.getOperationName(request);
			  
			  if("authenticate".equals(operation)){
				  handleAuthenticateCall(request, response);
			  }else if("logout".equals(operation)){
				  handleLogoutCall(request, response);
			  }else{
				  AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '" + operation + "'")));
			  }
		  }
		  catch (SDPAPIException ex)
		  {
			  AuthenticationUtil.writeResponse(response, ex);
		  }
		  catch (Exception e)
		  {
			  e.printStackTrace();
			  AuthenticationUtil.writeResponse(response, new SDPAPIException(4004));
		  }
	}
	
	/**
	 * The request is not used; the reply is {"login_props": {...}} built by getBasePropsJson.
	 */
	private static void handlePropertiesCall(HttpServletRequest request, HttpServletResponse response)throws SDPAPIException{
		JSONObject resultObj = new JSONObject();
		resultObj.put("login_props", getBasePropsJson());
		
		AuthenticationUtil.writeResponse(response, resultObj);
	}
	
	/**
	 * Reads username and auth_type from the input_data JSON; the list it returns depends first on
	 * the dropdown setting and then on the filtering setting.
	 */
	private static void handleDomainsCall(HttpServletRequest request, HttpServletResponse response)throws Exception{
		JSONObject jsonObject = AuthenticationUtil.ensureAndGetJson(request, "input_data");
		String username = AuthenticationUtil.ensureAndGetString(jsonObject, "username");
		String auth_type = AuthenticationUtil.ensureAndGetString(jsonObject, "auth_type");
		
		ArrayList<String> domains = new ArrayList<String>();
		
		// With the dropdown off, the list stays empty, the reply is {"domains_list": []} and
		// auth_type is not checked against the allowed values.
		if(AuthenticationUtil.isDomainDropdownEnabled()){//only when domain dropdown option is enabled we use domain filtering
			if("local_auth".equals(auth_type)){
				if(AuthenticationUtil.isDomainFilteringEnabled()){
					domains = AuthenticationUtil.searchLocalAuthDomain(username);
				}else{
					domains = AuthenticationUtil.getAllDomainForLogin(true);
					// Only unfiltered local sign-in gets the "Not in Domain" entry, placed first;
					// filtered local results do not include it.
					domains.add(0, "Not in Domain");
				}
			}else if("ad_auth".equals(auth_type)){
				if(AuthenticationUtil.isDomainFilteringEnabled()){
					domains = AuthenticationUtil.searchDomain(username);
				}else{
					domains = AuthenticationUtil.getAllDomainForLogin(true);
				}
			}else{
				// While the dropdown is on, only local_auth and ad_auth are accepted; any other
				// type fails with 4001.
				throw new SDPAPIException(4001);
			}
		}else{
			logger.log(Level.INFO, "Domain Dropdown is disabled. Hence, not returning domain names of the given user");
		}
		
		JSONObject resultObj = new JSONObject().put("domains_list", new JSONArray(domains));
		AuthenticationUtil.writeResponse(response, resultObj);
	}
	
	private static void handleLogoutCall(HttpServletRequest request, HttpServletResponse response)throws Exception{
		
		// The AUTHTOKEN header takes priority over a request parameter of the same name; if both
		// are absent, techKey is null.
		String techKey = request.getHeader("AUTHTOKEN") != null ? request.getHeader("AUTHTOKEN") : request.getParameter("AUTHTOKEN");
		String deviceUid = AuthenticationUtil.getDeviceUid(request);
		// The device uid is required before any key removal is tried.
		if(deviceUid==null || deviceUid.isEmpty()){
			throw new SDPAPIException(4001, new JSONObject().put("message", "device-uid is missing"));
		}
		JSONObject resultJSON = new JSONObject();
		// Errors during removal are not raised as API errors; the call still replies normally with
		// logout_status "failure", as when removeMobileAuthKey returns false.
		try{
			boolean removed = MobileAuthKeyUtil.removeMobileAuthKey(techKey, deviceUid);
			resultJSON.put("logout_status", removed ? "success" : "failure");
		}
		catch(Exception e){
			e.printStackTrace();
			resultJSON.put("logout_status", "failure");
		}
		
		AuthenticationUtil.writeResponse(response, resultJSON);
	}

	/**
	 * populateKeyAndRoles is reached only if authenticateUser returns without throwing.
	 */
	private static void handleAuthenticateCall(HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		JSONObject inputJson = AuthenticationUtil.ensureAndGetJson(request, "input_data");
		
		// Only the exact header value "sdpmobilenative" marks a mobile-app call, and the same flag
		// is passed on to populateKeyAndRoles.
		boolean callFromMobileApp = "sdpmobilenative".equals(request.getHeader("requestFrom"));
		if(callFromMobileApp){
			// getSession() creates a session if none exists; the flag lives in it only for the
			// duration of the authenticateUser call.
			request.getSession().setAttribute("SKIP_TWO_FACTOR_AUTHENTICATION", Boolean.TRUE);
		}
		try{
			AuthenticationUtil.authenticateUser(inputJson, request);
		}
		finally{
			// Removing the flag in finally means neither a failed nor a successful login leaves
			// two-factor skipping set for later requests in the same session.
			request.getSession().removeAttribute("SKIP_TWO_FACTOR_AUTHENTICATION");
		}
		
		
		// Username and domain are read again from the same input to look up the key and roles.
		String username = AuthenticationUtil.ensureAndGetString(inputJson, "username");
		String domain = AuthenticationUtil.getDomainFromInputJson(inputJson);
		JSONObject resultJson = AuthenticationUtil.populateKeyAndRoles(username,domain, callFromMobileApp, request);
		
		AuthenticationUtil.writeResponse(response, resultJson);
	}
	
	/**
	 * Assembles dynamic_user_addition, auth_types, domain_props and password_encryption; any
	 * failure, including an SDPAPIException from the nested helpers, is rethrown as a new 4004.
	 */
	private static JSONObject getBasePropsJson() throws SDPAPIException{
		JSONObject baseProperties = new JSONObject();
		try {
			Boolean dynamicUserEnabled = ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled();
			baseProperties.put("dynamic_user_addition", dynamicUserEnabled);
			
			JSONObject authType = getAuthTypeStatusJson();
			baseProperties.put("auth_types", authType);
			
			JSONObject domainProps = getDomainPropsJson();
			baseProperties.put("domain_props", domainProps);
			
			JSONObject pwdEncJson = new JSONObject();
			Boolean pwdEncEnable = new LoginUtil().isPasswordEncryptEnabled();
			pwdEncJson.put("is_enabled", pwdEncEnable);
			// public_key is present only when is_enabled is true.
			if(pwdEncEnable){
				String publicKey = SecurityUtil.getInstance().getPublicKey();
				pwdEncJson.put("public_key", publicKey);
			}
			baseProperties.put("password_encryption", pwdEncJson);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(4004);
		}	
		
		return baseProperties;
	}
	
	/**
	 * Each of the four sign-in types gets an is_enabled flag. When SAML is enabled it also carries
	 * req_url, built with String.valueOf, so a null URI is sent as the text "null".
	 */
	private static JSONObject getAuthTypeStatusJson() throws SDPAPIException{
		JSONObject authType = new JSONObject();
		
		try {
			Boolean isAdAuthEnabled = AuthenticationUtil.isAdAuthEnabled();
			authType.put("ad_auth", new JSONObject().put("is_enabled", isAdAuthEnabled));
			
			Boolean isLDAPAuthEnabled = AuthenticationUtil.isLdapAuthEnabled();
			authType.put("ldap_auth", new JSONObject().put("is_enabled", isLDAPAuthEnabled));
			
			Boolean isLocalAuthEnabled = AuthenticationUtil.isLocalAuthEnabled();
			authType.put("local_auth", new JSONObject().put("is_enabled", isLocalAuthEnabled));
			
			Boolean isSamlAuthEnabled = SamlUtil.isSamlEnabled();
			JSONObject samlJson = new JSONObject().put("is_enabled", isSamlAuthEnabled);
			if(isSamlAuthEnabled){
				String reqUrl = String.valueOf(SDPSamlUtil.getInstance().getSamlRequestURI());
				samlJson.put("req_url", reqUrl);
			}
			authType.put("saml_auth", samlJson);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(4004);
		}
		
		return authType;
	}
	
	private static JSONObject getDomainPropsJson()  throws SDPAPIException{
		JSONObject domainProps = new JSONObject();
		try{
			Boolean showDomains = AuthenticationUtil.isDomainDropdownEnabled();
			Boolean domainFiltering = AuthenticationUtil.isDomainFilteringEnabled();
			domainProps.put("domain_listing",showDomains);
			domainProps.put("domain_filtering", domainFiltering);
			// domains_list is added only when listing is on; it comes from the same call the
			// unfiltered ad_auth domains branch uses, without the "Not in Domain" entry.
			if(showDomains){
				JSONArray domains = new JSONArray(AuthenticationUtil.getAllDomainForLogin(true));
				domainProps.put("domains_list", domains);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(4004);
		}
		
		return domainProps;
	}
}
