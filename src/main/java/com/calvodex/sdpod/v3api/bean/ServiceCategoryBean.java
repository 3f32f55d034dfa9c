package com.calvodex.sdpod.v3api.bean;

/**
 * A service category of the v3 API (id, name).
 */
public class ServiceCategoryBean extends EntityBeanObject {

	public static final String NAME = "name";

	public String getName() {
		return has(NAME) && !isNull(NAME) ? optString(NAME) : null;
	}

	public void setName(String name) {
		put(NAME, name);
	}
}
