/*
 * Finalizes worklog JSON. It sets associated_entity, drops parent keys that hold no object, and
 * hides cost fields from users who may not view hourly cost. For list rows it also drops
 * include_nonoperational_hours and replaces the description with parsed HTML. On the top-level
 * worklogs path the owner comes from whichever parent key is set; on other paths it comes from
 * task or from the navigation's parent entity.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WorklogTransformer extends DefaultEntityTransformer
{
	public WorklogTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(APIContext.getAPIRequest() != null && "worklogs".equals(APIContext.getAPIRequest().firstTokenInPath)) {//api/v3/worklogs
			// JSONObject.NULL equals null, so this is true when task holds JSON null. The first
			// non-null of request, problem, change and release then wins, and if none is set
			// associated_entity is left unset.
			if(entityJSON.get("task").equals(null))
			{
				for(String module : new String[] {"request", "problem","change","release" })
				{
					if(JSONObject.NULL.equals(entityJSON.get(module)))
					{
						continue;
					}
					entityJSON.put("associated_entity", module);
					break;
				}
			} else {
				entityJSON.put("associated_entity", "task");
			}
		} else {
			if((listInfo == null || listInfo.getRequiredFields() == null) || ((listInfo.getRequiredFields() != null) &&(listInfo.getRequiredFields().contains("associated_entity")))) {
				// A task value wins; otherwise the navigation parent's name is used, so navInfo
				// must be present when task is null.
				String assoEntity = (entityJSON.opt("task") !=JSONObject.NULL) ? "task" : navInfo.getParentEntity().getName();
				entityJSON.put("associated_entity",assoEntity);
			}
			List<String> parentEntities =new ArrayList<String>(Arrays.asList("problem","request","change","release"));
			// task is cleared only in single gets; list rows keep a null task.
			if(listInfo == null) {
				parentEntities.add("task");
			}
			for(String parent : parentEntities) {
				// optJSONObject returns null for JSON null or non-object values, so such parent
				// keys are removed.
				if(entityJSON.optJSONObject(parent) == null) {
					entityJSON.remove(parent);
				}
			}

		}
		if(!CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
			entityJSON.remove("owner_cost");
			entityJSON.remove("total_cost");
		} else if(listInfo == null){//Get worklog
			JSONObject ownerObj = entityJSON.getJSONObject("owner");
			HashMap<Long, Double> techMap = CommonUtil.getInstance().getUserCostMap(new ArrayList<Long>(Arrays.asList(ownerObj.getLong("id"))));
			ownerObj.put("cost_per_hour",techMap.get(ownerObj.getLong("id")));
		}

		if(listInfo != null){
			entityJSON.remove("include_nonoperational_hours");
			// An empty or missing description is left as is.
			if(!entityJSON.optString("description").isEmpty()){
				entityJSON.put("description",WorklogUtil.getInstance().getParsedHTML(entityJSON.optString("description"),entityJSON.optString("short_description"),true));
			}
		}
	}
}
