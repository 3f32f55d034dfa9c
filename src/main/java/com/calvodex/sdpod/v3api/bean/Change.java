/*
 * Exposes a change's roles array and whether its releases attribute holds a non-null value.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

public class Change extends EntityBeanObject {
	
	public JSONArray getRoles() throws Exception {
		return getJSONArray("roles");
	}

	public boolean isReleaseAssociated() {
		return !isNull("releases");
	}
}
