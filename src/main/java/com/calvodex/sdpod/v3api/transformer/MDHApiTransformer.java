/*
 * Localizes display names for portal-related entities after the base transformation has run. Names
 * of portalstatus and portaltype records are replaced by their resource-bundle message. For portal
 * records, the name inside the nested status or type object is replaced.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import org.json.JSONObject;

public class MDHApiTransformer extends EntityTransformer {

	public MDHApiTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		// The base transformation runs first, so the localization below works on its output and
		// not on the raw value.
		value = super.getTransformedValue(field, value, listInfo);
		String entityName = entity.getName();
		String fieldName = field.getName();
		if (("portalstatus".equals(entityName) || "portaltype".equals(entityName))
				&& "name".equals(fieldName)) 
		{
			// value must be non-null here, because value.toString() would throw a
			// NullPointerException.
			value = SDResourceBundle.getI18nMsg(value.toString());
		} 
		else if("portal".equals(entityName) && ("status".equals(fieldName)|| "type".equals(fieldName)))
		{
			// For status and type, the transformed value is expected to be a JSONObject that has a
			// name key. It is changed in place, so the same object is returned.
			JSONObject jsonObj = (JSONObject) value;
			jsonObj.put("name", SDResourceBundle.getI18nMsg(jsonObj.getString("name")));
		}
		return value;
		
	}
}
