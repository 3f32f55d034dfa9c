package com.calvodex.sdpod.v3api.interfaces;

/**
 * The signed-in user, as the API framework sees it.
 */
public interface ApiCredential {

	Long getUserId();

	boolean isUserInRole(String role);
}
