package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An asset as the API gives it.
 */
public class AssetBean extends DynamicEntityBean {

	/**
	 * The user the asset is assigned to; null when none.
	 */
	public Long getUserID() {
		JSONObject user = optJSONObject("user");
		return user == null || !user.has("id") ? null : Long.valueOf(user.get("id").toString());
	}
}
