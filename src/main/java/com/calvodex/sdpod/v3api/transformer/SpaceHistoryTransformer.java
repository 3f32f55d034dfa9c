/*
 * Localizes one space history record after the base transform. It rewrites the description for
 * document edits and for the internal capacity update marker, and replaces the operation string
 * with a name/display_name object. It then adds user-formatted date and time strings inside the
 * time object, with all text resolved through a resource bundle built for the API context's user.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceConstants;

import java.util.Map;

import org.json.JSONObject;

public class SpaceHistoryTransformer extends EntityTransformer {
	public SpaceHistoryTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		String operation = entityJSON.getString("operation");
		SDResourceBundle bnd = new SDResourceBundle(userId);
		if ("space_document_edit".equals(operation)) {
			// The original description becomes the argument of the localized edit message.
			entityJSON.putOpt("description", bnd.getString("sdp.space.historyOperation.desc.spaceDocument.edit", new String[] {entityJSON.getString("description")}));
		} else if ("Internal Capacity Update".equals(entityJSON.optString("description"))) {
	    	entityJSON.putOpt("description", bnd.getString("space.history.internal.capacity.update"));
		}
		
		JSONObject operationJson = new JSONObject();
		if (SpaceConstants.OPERATION_DISPLAY_NAMES.containsKey(operation)) {
	    	operationJson.put("name", operation);
	    	operationJson.put("display_name", bnd.getString(SpaceConstants.OPERATION_DISPLAY_NAMES.get(operation)));
		} else {
	    	operationJson.put("name", operation);
	    	operationJson.put("display_name", operation);
		}
		entityJSON.putOpt("operation", operationJson);
		
		// time.value is passed to both formatters as milliseconds, with "N/A" as their fallback
		// text.
		Long operationTime=entityJSON.getJSONObject("time").getLong("value");
		String date = ServiceDeskUtil.getDateAsString(userId, operationTime, "N/A", true);
		String time = ServiceDeskUtil.getTimeOnlyAsString(userId, operationTime, "N/A");
		entityJSON.getJSONObject("time").putOpt("date", date);
		entityJSON.getJSONObject("time").putOpt("time", time);
	}
}
