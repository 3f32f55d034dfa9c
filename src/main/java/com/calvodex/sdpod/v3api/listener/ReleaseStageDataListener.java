/*
 * Stamps a release stage data record with the time and the requesting user whenever its
 * description is given on an add or changed on an update. Nothing happens after the write.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;

import org.json.JSONObject;

public class ReleaseStageDataListener implements EntityListener
{
	public ReleaseStageDataListener() 
	{
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception 
	{
		//Set stage_data_updated_on and stage_data_updated_by when the description is set or modified
		boolean isDescriptionSet = event.getType().equals(EventType.ADD) && !event.new_beanobj.isNull("description");
		boolean isDescriptionModified = event.getType().equals(EventType.UPDATE) && event.differingValues.containsKey("description");
		if (isDescriptionSet || isDescriptionModified){
			
			JSONObject date= new JSONObject();
			// Epoch milliseconds are wrapped as {"value": ms}, the same shape used for other time
			// fields.
			date.put("value", System.currentTimeMillis());

			event.new_beanobj.put(EntityFields.getFieldByName(event.getEntity(), "stage_data_updated_on"),date);
			
			EntityBeanObject ebj = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
			// The user reference holds only the id of the requesting user.
			ebj.put("id", event.request.userId);
			
			event.new_beanobj.put(EntityFields.getFieldByName(event.getEntity(), "stage_data_updated_by"), ebj);
		}
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception 
	{
		
	}
	
	public boolean isNotificationNeededForDeleteFailure() 
	{
		return false;
	}

}
