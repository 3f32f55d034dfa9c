/*
 * Adds a check on top of the default entity validation for add and update requests whose
 * color_setting object has color_json but no is_enabled key. The field named by the first entry of
 * color_json.other_settings must appear in a fixed list for the module given in
 * color_setting.module. If it does not, validation stops with an SDPAPIException carrying code
 * 4001. The base validate always runs first, and its result is returned when this check passes.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColorSettingsValidator extends DefaultEntityValidator {

	public ColorSettingsValidator(Entity entity) {
		super(entity);	
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		boolean isValid = super.validate(diff, currentBean, apiRequest);
		if(apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)) {
			JSONObject inputData = apiRequest.inputData.getInputJSON();
			if(inputData.has("color_setting")) {
				JSONObject colorsett = inputData.getJSONObject("color_setting");
				// Requests that include is_enabled skip the field check entirely, even when
				// color_json is present.
				if(colorsett.has("color_json") && !colorsett.has("is_enabled")) {
					JSONObject colorjson = colorsett.getJSONObject("color_json");
					JSONArray othersett = colorjson.getJSONArray("other_settings");
					if(othersett.length() > 0) {
						String module = colorsett.getString("module");
						// Only the first other_settings entry is checked; later entries are never
						// read.
						String fieldtype = othersett.getJSONObject(0).getString("field");
						ArrayList fields = new ArrayList();
						if("request".equals(module)) {
							fields.add("priority");
							fields.add("status");
							fields.add("group");
							fields.add("category");
						}else if("change".equals(module)) {
							fields.add("change_type");
							fields.add("risk");
							fields.add("emergency");
							fields.add("stage");
							fields.add("category");
							fields.add("impact");
							fields.add("priority");
							fields.add("urgency");
						}else if("release".equals(module)) {
							fields.add("risk");
							fields.add("emergency");
							fields.add("stage");
							fields.add("category");
							fields.add("impact");
							fields.add("priority");
							fields.add("urgency");
						}
						// A module other than request, change or release leaves the list empty, so
						// any field fails here. For example, module change with field status is
						// rejected because status is listed only for request.
						if(!fields.contains(fieldtype)) {
							isValid = false;
							throw new SDPAPIException(SDPAPIUtil.getI18NString("apicodes.4001"), 4001);
						}
					}
				}
			}
		}
		return isValid;
	}
}
