/*
 * Enriches support group API output after the inherited transformation: outside asset builds it
 * attaches operational hour data for the group, then marks each listed technician with whether
 * they are an AI agent.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportGroupEntityTransformer extends EntityTransformer {

	public SupportGroupEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
			OperationalHourUtil.getInstance().getOHDataForAssociationBasedOnType(navInfo, entityJSON.getId(), entityJSON);
		}

		JSONArray technicians = entityJSON.optJSONArray("technicians");
		// An absent or empty technicians array ends the method with nothing marked.
		if(technicians == null || technicians.isEmpty()) {
			return;
		}
		for(int i = 0; i < technicians.length(); i++) {
			JSONObject techObj = technicians.getJSONObject(i);
			Long techId = techObj.getLong("id");
			// The flag is written into the technician object inside the array, so the entity JSON
			// changes in place without the array being reassigned.
			techObj.put("is_ai_agent", UserAPIUtil.getInstance().isAIAgentTech(techId));
		}
	}
	
}
