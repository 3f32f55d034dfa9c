package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * What the logged-in user may do: each edition gives its own (HdSDAuthorizationUtil for the help
 * desk), which ServiceDeskUtil.getSDAuthorizationUtil hands out.
 */
public interface SDAuthorizationUtil
{
	/**
	 * Whether the request's user holds the permission (a role name: ModifyRequests, SDAdmin ...).
	 */
	public boolean isUserPermitted(HttpServletRequest request, String operationName) throws Exception;

	/**
	 * Signs the login in for the current thread.
	 */
	public void loadUserCredential(String loginName, String domainName) throws Exception;
}
