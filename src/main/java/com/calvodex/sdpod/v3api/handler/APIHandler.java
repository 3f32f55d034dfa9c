package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Serves the calls of an entity. handleAPICall leaves the answer in the request's er and
 * result.
 */
public interface APIHandler {

	void handleAPICall(APIRequest apiRequest) throws Exception;
}
