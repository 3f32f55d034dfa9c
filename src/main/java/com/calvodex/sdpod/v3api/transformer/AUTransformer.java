/*
 * Localizes display values after the default transformation: the status name is taken from the
 * status display_name, and upgrade_type and ppm_type are replaced in place.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

public class AUTransformer extends DefaultEntityTransformer {

	public AUTransformer(Entity entity) {
		super(entity);
	}

	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// getString on display_name throws a JSONException when status is present but lacks that
		// key.
		if(entityJSON.optJSONObject("status") != null){
			entityJSON.optJSONObject("status").put("name", SDPAPIUtil.getI18NString(entityJSON.getJSONObject("status").getString("display_name") ));
		}
		// optString with a null default skips the key when it is missing or holds JSON null.
		if (entityJSON.optString("upgrade_type", null) != null) {
			entityJSON.put("upgrade_type", SDPAPIUtil.getI18NString(entityJSON.optString("upgrade_type")));
		}
		if (entityJSON.optString("ppm_type", null) != null) {
			entityJSON.put("ppm_type", SDPAPIUtil.getI18NString(entityJSON.optString("ppm_type")));
		}
	}
}
