package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An asset category (IT, Non-IT: ResourceCategory): its id and name.
 */
public class AssetCategoryBean extends EntityBeanObject {

	/**
	 * The name, or the value given when it is missing or null.
	 */
	public String fetchName(String defaultValue) {
		Object name = opt("name");
		return name == null || name == JSONObject.NULL ? defaultValue : name.toString();
	}
}
