package com.calvodex.sdpod.v3api.operation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An operation of an entity, as its definition gives it: {"name":"close","method":"put",
 * "roles":["ModifyRequests"],"published":true}. Operations other than get, get_list, add,
 * update and delete are convenience operations, served at the entity's path followed by
 * "/_" + name.
 */
public class Operation {

	private static final List<String> DEFAULT_OPERATIONS = java.util.Arrays.asList("get", "get_list", "add", "update", "delete");

	private final String name;
	private final String method;
	private final String urlToken;
	private final List<String> roles = new ArrayList<>();
	private final boolean published;

	public Operation(JSONObject operationJSON) {
		this.name = operationJSON.optString("name", "").toLowerCase();
		this.method = operationJSON.optString("method", "get").toLowerCase();
		this.urlToken = operationJSON.optString("url_token", name.startsWith("_") ? name : "_" + name);
		JSONArray roleArray = operationJSON.optJSONArray("roles");
		if (roleArray != null) {
			for (int i = 0; i < roleArray.length(); i++) {
				roles.add(roleArray.getString(i));
			}
		}
		this.published = operationJSON.optBoolean("published", operationJSON.optBoolean("is_published", true));
	}

	public String getName() {
		return name;
	}

	/**
	 * The HTTP method in lower case ("get", "post", "put", "delete").
	 */
	public String getMethod() {
		return method;
	}

	public String getHttpMethod() {
		return method.toUpperCase();
	}

	public String getUrlToken() {
		return urlToken;
	}

	/**
	 * The roles of which the user needs one; empty when any user may.
	 */
	public List<String> getRoles() {
		return roles;
	}

	public boolean isPublished() {
		return published;
	}

	public boolean isConvenienceOperation() {
		return !DEFAULT_OPERATIONS.contains(name);
	}

	/**
	 * The path of an operation of the entity at path: "/requests/4" and "close" give
	 * "/requests/4/_close".
	 */
	public static String getPathForOpertion(String path, String operationName) {
		return path + "/" + (operationName.startsWith("_") ? operationName : "_" + operationName);
	}
}
