package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An asset type (Asset, Component, Consumable: ResourceType): its id and name.
 */
public class AssetTypeBean extends EntityBeanObject {

	/**
	 * The name, or the value given when it is missing or null.
	 */
	public String fetchName(String defaultValue) {
		Object name = opt("name");
		return name == null || name == JSONObject.NULL ? defaultValue : name.toString();
	}
}
