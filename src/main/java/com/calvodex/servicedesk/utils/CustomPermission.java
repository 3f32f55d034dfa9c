/*
 * Holds one custom permission record read from JSON. parse copies the id, module, helpdesk and
 * allowed-users values and the per-action criteria arrays out of the given object. It also keeps
 * the object itself for getAsJSON. Instances can only be created through parse and have no
 * setters.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomPermission {
	
	private Long id;
	
	private String allowedUsers;
	
	private JSONArray all;
	
	private JSONArray add;
	
	private JSONArray edit;
	
	private JSONArray view;
	
	private JSONArray delete;
	
	private Long moduleId;
	
	private Long helpdeskId;
	
	private JSONObject permissionJSON;
	
	public static final String ID = "id";
	public static final String ALLOWED_USERS = "allowed_users";
	public static final String ALL = "all";
	public static final String ADD = "add";
	public static final String EDIT = "edit";
	public static final String VIEW = "view";
	public static final String DELETE = "delete";
	public static final String MODULE_ID = "module_id";
	public static final String HELPDESK_ID = "helpdesk_id";
	
	private CustomPermission() {}
	
	/**
	 * The five criteria keys are read with get, so under org.json each key must be present or a
	 * JSONException is thrown. A present value that is not an array becomes null. Missing ids
	 * default to 0, and a missing allowed_users becomes an empty string.
	 */
	public static CustomPermission parse(JSONObject customPermissionJSON) {
		CustomPermission customPermission = new CustomPermission();
		customPermission.id = customPermissionJSON.optLong(ID);
		customPermission.all = customPermissionJSON.get(ALL)==null ? null : customPermissionJSON.optJSONArray(ALL);
		customPermission.add = customPermissionJSON.get(ADD)==null ? null : customPermissionJSON.optJSONArray(ADD);
		customPermission.edit = customPermissionJSON.get(EDIT)==null ? null : customPermissionJSON.optJSONArray(EDIT);
		customPermission.delete = customPermissionJSON.get(DELETE)==null? null : customPermissionJSON.optJSONArray(DELETE);
		customPermission.view = customPermissionJSON.get(VIEW)==null? null : customPermissionJSON.optJSONArray(VIEW);
		customPermission.allowedUsers = customPermissionJSON.optString(ALLOWED_USERS);
		customPermission.moduleId = customPermissionJSON.optLong(MODULE_ID);
		customPermission.helpdeskId = customPermissionJSON.optLong(HELPDESK_ID);
		// The caller's object is stored by reference, so later changes to it show through
		// getAsJSON.
		customPermission.permissionJSON = customPermissionJSON;
		return customPermission;
	}
	
	public Long getId() {
		return id;
	}

	public String getAllowedUsers() {
		return allowedUsers;
	}

	public Long getModuleId() {
		return moduleId;
	}

	public Long getHelpdeskId() {
		return helpdeskId;
	}

	public JSONArray getAllCriteria() {
		return all;
	}

	public JSONArray getAddCriteria() {
		return add;
	}

	public JSONArray getEditCriteria() {
		return edit;
	}

	public JSONArray getViewCriteria() {
		return view;
	}

	public JSONArray getDeleteCriteria() {
		return delete;
	}

	public JSONObject getAsJSON() {
		return permissionJSON;
	}
	
}
