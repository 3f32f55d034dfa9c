/*
 * Before an add or update, clears the downtime schedule when is_downtime is false. On an add this
 * always runs. On an update it runs only when the diff contains is_downtime. When the flag is
 * false, the four downtime start and end fields in the incoming bean are set to JSON null, so the
 * stored record has no dates for a downtime that is off.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

import org.json.JSONObject;

public class DowntimeListener implements EntityListener {
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if(event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)){
			downtimeResetOnIsDowntimeUpdate(event.getType(), event.differingValues,  event.new_beanobj);
		}
	}
	
	
	private void downtimeResetOnIsDowntimeUpdate(EventType eventType, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException{
		
			// On an update with a null diff map, nothing is reset.
			if(EventType.ADD.equals(eventType)
							|| (diff!=null && diff.containsKey("is_downtime"))){//Condition is met on add, or on update when is_downtime changed
						Boolean is_downtime = currentBean.getBoolean("is_downtime");
						// A true flag leaves any supplied dates unchanged.
						if(!is_downtime){
							//When is_downtime is false, putting the four downtime date fields as null
							currentBean.merge(new JSONObject().put("downtime_scheduled_start", JSONObject.NULL));
							currentBean.merge(new JSONObject().put("downtime_scheduled_end", JSONObject.NULL));
							currentBean.merge(new JSONObject().put("downtime_actual_start", JSONObject.NULL));
							currentBean.merge(new JSONObject().put("downtime_actual_end", JSONObject.NULL));
						}
						
					}		
					
		}
}
