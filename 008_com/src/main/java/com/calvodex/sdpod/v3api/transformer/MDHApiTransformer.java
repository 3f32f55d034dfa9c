/*
 * Localizes entity names by first running the base transformation on every value and then
 * translating non-null values of the field called name.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

public class MDHApiTransformer extends EntityTransformer
{
	private String name="name";
	public MDHApiTransformer(Entity entity){
		super(entity);
	}
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		value = super.getTransformedValue(field, value, listInfo);
		// The transformed text is used as the resource-bundle key, and the looked-up message
		// replaces it.
		if(value != null && name.equals(field.getName())) {
			value = SDResourceBundle.getI18nMsg(value.toString());
		}
		return value;
	}
}
