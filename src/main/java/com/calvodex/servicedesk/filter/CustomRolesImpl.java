package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Role check of the URL rules marked dynamic-roles: the signed-in user's roles are read afresh for
 * each request (not from the login's cache), and the user must hold one of the rule's roles; a rule
 * with no roles needs a signed-in user only.
 */
public class CustomRolesImpl {

	private static final Logger LOGGER = Logger.getLogger(CustomRolesImpl.class.getName());

	public boolean authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getLoggedInUserID(request);
		if (userId == null) {
			return false;
		}
		String[] roles = rule.getRoles();
		if (roles == null || roles.length == 0) {
			return true;
		}
		List userRoles = sdUtil.getRolesForUser(userId);
		for (String role : roles) {
			if (userRoles.contains(role)) {
				return true;
			}
		}
		LOGGER.log(Level.INFO, "None of the roles of {0} held by user {1}", new Object[] { request.getRequestURI(), userId });
		return false;
	}
}
