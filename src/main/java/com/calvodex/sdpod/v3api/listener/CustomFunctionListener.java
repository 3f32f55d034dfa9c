/*
 * Issues or clears the auth token on custom-function records just before they are saved. On an
 * add, or on an update that changes `is_callback_exposed`, an exposed function gets a fresh token
 * and any other function has its token set to JSON null. Nothing happens after the save, and
 * delete failures raise no notification.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class CustomFunctionListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EntityBeanObject newBeanObj = event.new_beanobj;

		Map<String, FieldDiff> diffMap = event.differingValues;

		if (event.getType().equals(EventType.ADD) ||   // Auth token will be generated only when function is configured for external HTTP Callback
				(event.getType().equals(EventType.UPDATE)  && diffMap != null && diffMap.containsKey("is_callback_exposed"))) {
			if (newBeanObj.optBoolean("is_callback_exposed")) {
				// The token joins a hyphen-free random UUID, the API name and the current
				// helpdesk, upper-cases the result and encrypts it, so each generation differs
				// even for the same function.
				String key = UUID.randomUUID().toString().replaceAll("-", "");
				key += newBeanObj.getString("api_name");
				key += MDHThreadLocal.getHelpdesk().toString();
				key = SDPAPIUtil.encrypt(key.toUpperCase());
				newBeanObj.put("auth_token", key);
			}
			else {
				newBeanObj.put("auth_token", JSONObject.NULL);
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
	}

	@Override
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}
