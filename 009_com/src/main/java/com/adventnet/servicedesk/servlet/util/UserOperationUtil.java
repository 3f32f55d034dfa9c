package com.adventnet.servicedesk.servlet.util;

import com.adventnet.servicedesk.setup.util.UserAdminUtil;

/**
 * The operations on users (requesters and technicians) that the user servlets and the mail
 * handling share.
 */
public class UserOperationUtil {
	private static UserOperationUtil userOpnUtil = null;

	public static UserOperationUtil getInstance() throws Exception {
		if (userOpnUtil == null) {
			userOpnUtil = new UserOperationUtil();
		}
		return userOpnUtil;
	}

	/**
	 * Whether the user is one of the help desk's technicians.
	 */
	public boolean isTechnician(Long userID) throws Exception {
		return UserAdminUtil.getInstance().isTechnician(userID);
	}
}
