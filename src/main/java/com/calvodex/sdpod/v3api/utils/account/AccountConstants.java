/*
 * Key names for the advisory entries of an account JSON, used by the account validation util when
 * it filters advisories.
 */
package com.calvodex.sdpod.v3api.utils.account;

public interface AccountConstants {

	public static final String ADVISORY = "advisory";
	public static final String ADVISORY_ENABLED = "advisory_enabled";
	public static final String SHOW_TO_REQUESTER = "show_to_requester";
	public static final String ACCOUNT = "account";
}
