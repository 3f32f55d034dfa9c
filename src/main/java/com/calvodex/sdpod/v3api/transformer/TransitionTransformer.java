/*
 * Converts three text-stored transition fields into JSON for output. ui_attributes becomes an
 * object, while mandatory_fields and optional_fields become arrays. Every other field, and any
 * null value, goes to the base transform.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransitionTransformer extends EntityTransformer {

	public TransitionTransformer(Entity entity) {
		super(entity);		
	}
	
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		if("ui_attributes".equals(field.getName()) && value != null){
			return new JSONObject(value.toString());
		}
		// Both field lists are parsed as JSON arrays, so their stored text must be array JSON or
		// the JSONArray constructor throws.
		if("mandatory_fields".equals(field.getName()) && value != null){
			return new JSONArray(value.toString());
		}
		if("optional_fields".equals(field.getName()) && value != null){
			return new JSONArray(value.toString());
		}
		return super.getTransformedValue(field, value, listInfo);
	}
}
