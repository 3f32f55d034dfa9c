/*
 * Reshapes a reminder after the default transformation. It folds remind_before into a single
 * minutes value, exposes the lowercased module as associated_entity, and drops request, problem
 * and change links that are JSON null.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class ReminderTransformer extends EntityTransformer {

	public ReminderTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalAttributes, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalAttributes, navInfo);
		JSONObject remindBeforeJSON = entityJSON.optJSONObject("remind_before");
		
		// Converts remind_before to total minutes: hours 2 and minutes 15 become 135, stored under
		// minutes after hours and any value key are removed.
		Long remindBeforeMins = (remindBeforeJSON.optLong("hours") * 60) + remindBeforeJSON.optLong("minutes");
		if(remindBeforeJSON.has("value")) {
			remindBeforeJSON.remove("value");
		}
		remindBeforeJSON.remove("hours");
		remindBeforeJSON.put("minutes", remindBeforeMins);
		entityJSON.put("remind_before", remindBeforeJSON);
		
		// The lowercased module is copied into associated_entity.
		String module = entityJSON.getString("module").toLowerCase();
		entityJSON.put("associated_entity", module);
		
		// Each link that is JSON null is removed rather than sent as null.
		if(entityJSON.opt("request") == JSONObject.NULL) {
			entityJSON.remove("request");
		}
		
		if(entityJSON.opt("problem") == JSONObject.NULL) {
			entityJSON.remove("problem");
		}
		
		if(entityJSON.opt("change") == JSONObject.NULL) {
			entityJSON.remove("change");
		}
	
		
		
	}

}
