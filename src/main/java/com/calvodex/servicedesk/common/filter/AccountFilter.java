/*
 * Under an MSP license, works out which account each request acts in, stores it in
 * AccountThreadLocal for the rest of the filter chain, and clears it once the chain returns.
 * Non-requester users choose the account by parameter, then header, then cookie (cookie only for
 * non-REST calls). Requesters are pinned to their own account. A non-zero account the user is not
 * authorized for leads to the AuthError page, unless skipAccountFilterValidation allows it.
 * Without an MSP license, requests pass straight through.
 */
package com.calvodex.servicedesk.common.filter;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AccountFilter implements Filter {
		
	
	private static Logger logger = Logger.getLogger(AccountFilter.class.getName());
	
	@Override
	public void doFilter(ServletRequest request , ServletResponse response , FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest httprequest = (HttpServletRequest)request;
		HttpServletResponse httpresponse = (HttpServletResponse)response;
		Long userId = null;
		// "0" is the fallback account, used for calls with no logged-in user and after any
		// failure.
		String accId  = "0";
		boolean forwarded = false;
		boolean isRestAPIcall = MDHSettings.getInstance().isPureRestAPICall(httprequest);
		if(ServiceDeskUtil.isMSPLicense())
		{					
			try
			{
				userId = ServiceDeskUtil.getInstance().getUserId();
				String requestURI = httprequest.getRequestURI();
				Long userAccountID = userId == null ? null : MSPFactory.getAccountUtil().getRequesterAccount(userId);
				logger.info("Default accId value is used for Non-login APIs");
				if(userId != null)
				{	
					if(!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
					{	
						if(httprequest.getParameter("ACCOUNTID") != null)
						{
							accId = httprequest.getParameter("ACCOUNTID");
						}
						else if(httprequest.getHeader("ACCOUNTID") != null) 
						{
							accId = httprequest.getHeader("ACCOUNTID");
						}
						else if (!isRestAPIcall) 
						{
							accId = getCookieValue(httprequest, "ACCOUNTID");
						}
					} 
					else {
							try {
									// Requesters calling a project URI that contains
									// initiated_changes keep account "0" instead of their own.
									if (requestURI != null && requestURI.startsWith("/api/v3/projects") && requestURI.indexOf("initiated_changes") > 0) {
									}else {
										accId  =  String.valueOf(userAccountID);
									}
								
							}catch (Exception ex) {
								accId  = "0";						
						}
					}
				}
				if(accId == null)
				{
					accId  = "0";
				}
				// Only checks that the id is numeric. A non-numeric id throws, and the catch below
				// resets it to "0".
				Long.parseLong(accId);
				if(!"0".equals(accId) && !MSPFactory.getAccountUtil().isUserAuthorizedForAccount(accId)) {
					//Users of the MSP organization may skip this check for some APIs
					if(!(skipAccountFilterValidation(userAccountID, requestURI, httprequest))) { 
						RequestDispatcher dispatch = request.getRequestDispatcher("/jsp/AuthError.jsp");
						dispatch.forward(httprequest, httpresponse);
						forwarded = true;
						// Returning inside try still runs the finally block; the forwarded flag
						// stops it from also invoking the chain.
						return;
					}
				 }				
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while setting accountid in threadlocal {0}", e);
				accId  = "0";
			}
			finally
			{
				
				// The finally block runs on every MSP path, so the thread-local is always set and,
				// for non-REST calls, echoed back as a session cookie (max age -1).
				AccountThreadLocal.setAccountId(Long.valueOf(accId));
				if (!isRestAPIcall) 
				{
					Cookie cookie = new Cookie("ACCOUNTID", AccountThreadLocal.getAccountId().toString());
					cookie.setPath("/");
					cookie.setMaxAge(-1);
					httpresponse.addCookie(cookie);
				}
				logger.log(java.util.logging.Level.INFO,"ACCOUNTID :" + AccountThreadLocal.getAccountId());
				if (!forwarded)
				{
					chain.doFilter(request, response); 
				}
				// Cleared after the chain returns so that a reused worker thread does not carry
				// this account into its next request.
				AccountThreadLocal.remove();
			}
		}else
		{
			chain.doFilter(request, response); 
		}
	}

	/**
	 * Returns the first matching cookie whose value is not the literal "undefined". A null result
	 * makes the caller fall back to account "0".
	 */
	private String getCookieValue(HttpServletRequest request, String cookieName) {

		if (request != null && cookieName != null) {
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie currentCookie : cookies)
					if (cookieName.equals(currentCookie.getName())
							&& !"undefined".equals(currentCookie.getValue())) {
						return currentCookie.getValue();
					}
			}
		}
		return null;
	}
	
	public void destroy(){

	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}
	
	/**
	 * matches() requires the whole URI, but the trailing ".*" admits any suffix, e.g.
	 * "/api/v3/projects/5/tasks".
	 */
	private static final Pattern AUTH_EXCLUSION_PATTERN = Pattern.compile("/api/v3/(projects|changes|operational_hours|holidays|chats|user_notifications|personalizations).*");
	private static final Pattern WORKLOG_EXCLUSION_PATTERN = Pattern.compile("/api/v3/worklogs(/(summary|metainfo))?");
	
	/**
	 * Only users whose requester account is the MSP organization can skip the check. Any
	 * exception, such as malformed input_data JSON or a null URI, results in no skip.
	 */
	private boolean skipAccountFilterValidation(Long userAccountID, String requestURI, HttpServletRequest request) {

		try {

			if (MSPFactory.getAccountUtil().getMSPOrganization().equals(userAccountID)) {

				// Regex approach to handling APIs
				if (AUTH_EXCLUSION_PATTERN.matcher(requestURI).matches()) {
					// APIs getting excluded from authorization
					return true;
				}
				// Matches only /api/v3/worklogs, /summary and /metainfo exactly. These are skipped
				// only when input_data's "for" is projectTimesheet or milestoneTimesheet, in any
				// letter case.
				if (WORKLOG_EXCLUSION_PATTERN.matcher(requestURI).matches()) {

					// Handling worklogs API with for parameter and validating the value
					String inputData = request.getParameter("input_data");
					if (inputData == null) {
						return false;
					}
					JSONObject inputDataJson = new JSONObject(inputData);
					String forAttrValue = inputDataJson.optString("for", null);
					if ("projectTimesheet".equalsIgnoreCase(forAttrValue)
							|| "milestoneTimesheet".equalsIgnoreCase(forAttrValue)) {
						return true;
					}

				}

			}

		} catch (Exception ex) {
			logger.log(Level.FINE, "Exception in skipAccountFilterValidation\n", ex);
		}
		return false;
	}

}
