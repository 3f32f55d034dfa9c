/*
 * Keeps the parent pick-list or radio field's `default_value` in step with its options after an
 * option is saved, then passes the event to the category's agent. When an option is flagged as
 * default, the field's default is pointed at it through the update API. Clearing the flag, or
 * marking the option deleted, sets the field default to null only when it currently names this
 * option.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class OptionListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		EntityBeanObject fieldObj = apiRequest.authInfo.parentInfo.getParentBean();

		CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldObj.getString("field_type"));

		if (fieldType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST) || fieldType.equals(CustomModuleConstants.CustomFieldType.RADIO)) {
			EntityBeanObject bean = event.new_beanobj;

			if ((EventType.ADD == event.getType() || EventType.UPDATE == event.getType()) && !bean.isNull("default")) {
				if (bean.getBoolean("default")) {
					JSONObject inputData = new JSONObject();
					// The default is stored as the JSON text of an object holding the option id,
					// which is why it is parsed back into a `JSONObject` below.
					inputData.put("default_value", new JSONObject().put("id", bean.getId()).toString());

					SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, inputData, apiRequest.userId, true, true, false, false, null, false);
				} else if (!fieldObj.isNull("default_value")) {
					JSONObject currentDefaultValue = new JSONObject(fieldObj.get("default_value").toString());
					// Matching the stored id keeps another option's default intact; for example,
					// with a default of id 5, unflagging option 7 changes nothing.
					if (currentDefaultValue.optLong("id") == bean.getId()) {
						SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, new JSONObject().put("default_value", JSONObject.NULL), apiRequest.userId, true,
								true, false, false, null, false);
					}
				}
			} else if ((EventType.MARKED_AS_DELETED == event.getType()) && !fieldObj.isNull("default_value")) {
				JSONObject currentDefaultValue = new JSONObject(fieldObj.get("default_value").toString());
				if (currentDefaultValue.optLong("id") == bean.getId()) {
					SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, new JSONObject().put("default_value", JSONObject.NULL), apiRequest.userId, true, true,
							false, false, null, false);
				}
			}
		}

		// This runs for every field type and event type, including the ones skipped above.
		AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(apiRequest.authInfo.parentInfo.getParentBean().getEntityBeanObject("category").getString("name"));
		udfAgent.optionsPostDBOperations(event);

	}

}
