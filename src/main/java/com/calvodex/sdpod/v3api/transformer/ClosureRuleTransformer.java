/*
 * Treats a non-null display_name value as a localization key and returns its localized string
 * directly, skipping the base transform. Other fields, and a null display_name, go through the
 * base transform.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class ClosureRuleTransformer extends EntityTransformer {
	public ClosureRuleTransformer(Entity entity) {
		super(entity);
	}
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		if (value != null) {
			String field_name = field.getName();
			if (field_name.equals("display_name")) {
				return SDPAPIUtil.getI18NString(value.toString());
	
			}
		}
		return super.getTransformedValue(field, value, listInfo);
	}
}
