/*
 * Sets a closure-field row's display_name to the localized label of the task field it names. The
 * parent transform is not called, so only this key is added.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Map;

public class TaskClosureFieldTransformer extends EntityTransformer {
	public TaskClosureFieldTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		Entity taskEntity = Entity.getByName("task");
		String fieldName = entityJSON.getString("field_name");
		String displayKey = null;
		// close_as_complete uses a fixed bundle key; any other name is looked up as a field of the
		// task entity, and that field's display key is used.
		if("close_as_complete".equals(fieldName)) {
			displayKey="sdp.selfservice.task.closedstatus";
		} else {
			displayKey=taskEntity.getFieldByName(fieldName).getDisplayKey();
		}
		String displayName = SDResourceBundle.getI18nMsg(displayKey);
		entityJSON.put(entity.getFieldByName("display_name"), displayName);
	}
}
