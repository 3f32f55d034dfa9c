package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import org.json.JSONObject;

/**
 * The non-login feature of a custom module: what users who are not logged in may reach.
 */
public class NonLoginAPIUtil {

	private NonLoginAPIUtil() {
	}

	/**
	 * Records the module's primary field in the non-login configuration being saved, as the field
	 * by which non-login users name the module's records.
	 */
	public static void updatePrimaryFieldAsNonLoginField(APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		EntityBeanObject moduleBean = apiRequest.navigationInfo.getParentBean();
		SDModule module = moduleBean == null ? null : SDModuleUtil.getModuleDetails(moduleBean.getId());
		if (module == null || module.getPrimaryField() == null) {
			return;
		}
		JSONObject configuration = currentBean.optJSONObject("configuration");
		if (configuration == null) {
			configuration = new JSONObject();
			currentBean.put("configuration", configuration);
		}
		configuration.put("primary_field", module.getPrimaryField());
	}
}
