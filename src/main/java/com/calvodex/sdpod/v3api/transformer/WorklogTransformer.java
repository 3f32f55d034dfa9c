/*
 * Adjusts a worklog's JSON after the base transformation. It records which entity the worklog
 * belongs to, drops parent links that are not objects, and removes or fills in cost data depending
 * on permission. A null listInfo also prunes task, looks up the owner's hourly cost, and keeps
 * include_nonoperational_hours.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WorklogTransformer extends EntityTransformer {

	public WorklogTransformer(Entity e) {
		super(e);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map operations, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, operations, navInfo);
		// When required fields are given, associated_entity is added only if requested. For
		// example, required fields of [owner] skip it.
		if(listInfo == null || listInfo.getRequiredFields() == null || (listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("associated_entity")))
			{
				// "task" is chosen unless opt returns JSONObject.NULL for it. Otherwise the
				// parent's name is read from navInfo, which must then be non-null.
				String assoEntity = entityJSON.opt("task") != JSONObject.NULL ? "task" : (navInfo.getParentEntity().getName());
				entityJSON.put("associated_entity",assoEntity);
 			}
		
		List<String> parentEntities =  new ArrayList<String>(Arrays.asList("problem","request","change"));
		if(listInfo == null)
		{
			parentEntities.add("task");
		}
		for(String parent : parentEntities )
		{
			// optJSONObject gives null both for an absent key and for a non-object value, so both
			// cases are removed.
			if(entityJSON.optJSONObject(parent) == null)
			{
				entityJSON.remove(parent);
			}
		}
		
		if(!CommonUtil.getInstance().isAllowedToViewCostPerHour())
		{
			entityJSON.remove("owner_cost");
			entityJSON.remove("total_cost");
		}
		else if(listInfo == null)
		{
			JSONObject ownerObj = entityJSON.getJSONObject("owner");
			// The owner object and its id must be present. If the map has no entry, put receives
			// null, which org.json treats as removing cost_per_hour.
			HashMap<Long,Double> techMap = CommonUtil.getInstance().getUserCostMap(new ArrayList<Long>(Arrays.asList(ownerObj.getLong("id"))));
			ownerObj.put("cost_per_hour",techMap.get(ownerObj.getLong("id")));
		}
		
		if(listInfo != null)
		{
			entityJSON.remove("include_nonoperational_hours");
		}
	}
}
