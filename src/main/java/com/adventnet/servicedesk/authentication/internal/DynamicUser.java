package com.adventnet.servicedesk.authentication.internal;

/**
 * Adds the user who signs in by single sign-on and has no account yet (SamlResponse, when the dynamic addition of
 * users is on): his login with that password, in that domain. The class is named by the util class key DYNAMICUSERIMPL.
 */
public interface DynamicUser {

	void addDynamicUserDetails(String loginName, String password, String domainName) throws Exception;
}
