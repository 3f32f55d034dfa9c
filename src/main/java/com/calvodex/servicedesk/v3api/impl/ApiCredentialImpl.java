package com.calvodex.servicedesk.v3api.impl;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;

/**
 * The signed-in user of the request, from the sign-in credential.
 */
public class ApiCredentialImpl implements ApiCredential {

	@Override
	public Long getUserId() {
		Credential credential = AuthUtil.getUserCredential();
		return credential == null ? null : credential.getUserId();
	}

	@Override
	public boolean isUserInRole(String role) {
		Credential credential = AuthUtil.getUserCredential();
		return credential != null && credential.containsRole(role);
	}
}
