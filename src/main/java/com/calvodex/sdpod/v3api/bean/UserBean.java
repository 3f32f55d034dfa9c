package com.calvodex.sdpod.v3api.bean;

/**
 * A user of the v3 API (requester or technician).
 */
public class UserBean extends DynamicEntityBean {

	/**
	 * The user's login name; an empty string, not null, when the user has no login.
	 */
	public String getLoginName() {
		return optString("login_name");
	}

	/**
	 * Whether the user can sign in: a user without a login name has none.
	 */
	public boolean isLoginEnabled() {
		return !getLoginName().trim().isEmpty();
	}
}
