/*
 * On an update event, gathers the names of the changed fields and the supervisors' email
 * addresses, then chooses a template name from the record's common_module and hands everything to
 * SpaceUtil.notify. Other event types do nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.utils.SpaceUtil;

import java.util.Iterator;

import org.json.JSONArray;

@SuppressWarnings("unchecked")
public class SpaceListener  implements EntityListener {
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
	{
        EventType eventType = event.getType();
		String entity = event.getEntity().getName();

		if(EventType.UPDATE.equals(eventType))
		{
			String module = event.new_beanobj.getString("common_module");

			JSONArray supervisors = event.new_beanobj.getJSONArray("supervisors");
			JSONArray diffFieldArr = new JSONArray();
			// A null differingValues leaves diffFieldArr empty, so notify still runs with an empty
			// array.
			if(event.differingValues != null) {
				// Only the field names are kept, not their values, in the order the key set
				// iterates.
				Iterator<String> diffKeys = event.differingValues.keySet().iterator();
				while(diffKeys.hasNext()) {
					String fieldName = diffKeys.next();
					diffFieldArr.put(fieldName);
				}
			}

			// Joins the addresses with a trailing comma: two supervisors give "a,b,". Supervisors
			// whose email_id is null are skipped, so "" means no recipients.
			String to = "";
			for(int i=0;i<supervisors.length();i++) {
				// org.json's isNull is also true when email_id is absent, so those supervisors are
				// skipped as well.
				if(!supervisors.getJSONObject(i).isNull("email_id")) {
					to += supervisors.getJSONObject(i).getString("email_id") + ",";
				}
			}

			// Any other module sends nothing.
			if(module.equals("space_campus")) {
				// All four branches pass the same arguments and differ only in the template name.
				SpaceUtil.notify(event.new_beanobj.getId(), entity, event.new_beanobj, "Campus_Edit", to, diffFieldArr);
			} else if(module.equals("space_building") || module.equals("space_nonbuilding")) {
				SpaceUtil.notify(event.new_beanobj.getId(), entity, event.new_beanobj, "Structure_Edit", to, diffFieldArr);
			} else if(module.equals("space_floor")) {
				SpaceUtil.notify(event.new_beanobj.getId(), entity, event.new_beanobj, "Floor_Edit", to, diffFieldArr);
			} else if(module.equals("space_room")) {
				SpaceUtil.notify(event.new_beanobj.getId(), entity, event.new_beanobj, "Room_Edit", to, diffFieldArr);
			}

		}
	}
}
