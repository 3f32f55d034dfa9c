package com.calvodex.servicedesk.release.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAdminUtil
{
	private static ReleaseAdminUtil instance = null;

	public static synchronized ReleaseAdminUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ReleaseAdminUtil();
		}
		return instance;
	}

	/** The stages of a release, by their internal names; COMMON stands for what no one stage holds. */
	public static enum ReleaseStages
	{
		SUBMISSION("submission"), PLANNING("planning"), IMPLEMENTATION("implementation"), TESTING("testing"),
		USER_ACCEPTANCE_TESTING("UAT"), DEPLOYMENT("deployment"), TRAINING_AND_SUPPORT("training"), REVIEW("review"),
		CLOSE("close"), COMMON("common");

		private final String internalName;

		private ReleaseStages(String internalName)
		{
			this.internalName = internalName;
		}

		public String getInternalName()
		{
			return internalName;
		}
	}

	/** The release stage (release_stage). */
	public EntityBeanObject getStageDetails(Long stageId, boolean partial) throws Exception
	{
		return SDPAPIUtil.getEntityBeanObject("release_stage", stageId);
	}

	/** The release stage of that internal name; null when there is none. */
	public EntityBeanObject getStageDetails(String stageInternalName) throws Exception
	{
		return first("release_stage", new JSONObject().put("field", "internal_name").put("condition", "is").put("value", stageInternalName));
	}

	/** The stage's release status of that internal name (else of that display name); null when there is none. */
	public EntityBeanObject getStatusDetails(Long stageId, String statusName, boolean byInternalName) throws Exception
	{
		JSONObject criteria = new JSONObject().put("field", "stage.id").put("condition", "=").put("value", stageId);
		criteria.put("children", new JSONArray().put(new JSONObject().put("field", byInternalName ? "internal_name" : "name").put("condition", "is").put("value", statusName).put("logical_operator", "AND")));
		return first("release_status", criteria);
	}

	/** The release roles (release_role), as the API lists them. */
	public JSONArray getAllReleaseRoles() throws Exception
	{
		return SDPAPIUtil.getJSONArrayForEntity("release_role", new JSONObject().put("row_count", 100), null, Boolean.TRUE, Boolean.FALSE);
	}

	/** The release role (release_role). */
	public EntityBeanObject getReleaseRoleDetails(Long roleId, boolean partial) throws Exception
	{
		return SDPAPIUtil.getEntityBeanObject("release_role", roleId);
	}

	private EntityBeanObject first(String entityName, JSONObject searchCriteria) throws Exception
	{
		JSONArray matches = SDPAPIUtil.getJSONArrayForEntity(entityName, new JSONObject().put("search_criteria", searchCriteria).put("row_count", 1), null, Boolean.TRUE, Boolean.FALSE);
		if (matches == null || matches.length() == 0)
		{
			return null;
		}
		return SDPAPIUtil.getEntityBeanObject(entityName, matches.getJSONObject(0).getLong("id"));
	}

	/** The release status (release_status) with its notification template. */
	public EntityBeanObject getStatusDetails(Long statusId, boolean partial) throws Exception
	{
		return SDPAPIUtil.getEntityBeanObject("release_status", statusId);
	}
}
