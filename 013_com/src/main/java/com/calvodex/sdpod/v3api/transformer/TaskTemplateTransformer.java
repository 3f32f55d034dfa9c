/*
 * Shapes task template JSON before the API returns it. It adds an inline-image token when a
 * description is present and a readable display value for estimated effort. For plain listings (no
 * navigation, not an association) it also adds the modules each template is associated with. For
 * those listings, initListRendering must run first: it fetches the association map for every
 * result id at once and stores it on the request, and transformEntityJSON later reads it back.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.TaskTemplateUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskTemplateTransformer extends EntityTransformer
{
	protected final boolean isAssociationOperation;
	public TaskTemplateTransformer(Entity entity)
	{
		super(entity);
		// True for any entity name other than "task_template". When true, the association-module
		// lookup is skipped and a nested task_template is replaced by a reference object.
		isAssociationOperation = !entity.getName().equals("task_template");
	}

	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception
	{
		if(apiRequest.navigationInfo == null && !isAssociationOperation)
		{
			// A single batched lookup over all ids in the result means the per-row transform never
			// queries per template.
			Map<Long,List<String>> idAssociationMap = TaskTemplateUtil.getAssociatedModulesMap(new ArrayList<Long>(resultObj.keySet()));
			apiRequest.setTransientValue("associated_module_mapping", idAssociationMap);
		}
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

		if(!entityJSON.isNull("description")) {
			// Association rows carry a nested task_template, so the image token is keyed on that
			// template's id instead of the row's own id.
			Long taskTempID = entityJSON.has("task_template") ? entityJSON.getJSONObject("task_template").getLong("id") : entityJSON.getId();
			entityJSON.put("image_token", InlineImageUtil.getInstance().getImageToken("task_template",taskTempID,null));
		}

		if(entityJSON.has("estimated_effort"))
		{
			JSONObject estimatedObjects = entityJSON.getJSONObject("estimated_effort");

			// optLong gives 0 for a missing part, so {"hours": 2} is formatted from 0 days, 2
			// hours and 0 minutes.
			Long estimated_days = estimatedObjects.optLong("days");
			Long estimated_hours = estimatedObjects.optLong("hours");
			Long estimated_minutes = estimatedObjects.optLong("minutes");

			estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days,estimated_hours,estimated_minutes));
		}

		if(isAssociationOperation && navInfo != null && entityJSON.has("task_template"))
		{
			// The nested task_template is replaced by a reference object built from its id, and
			// the original key is dropped so only associated_task_template remains.
			entityJSON.put("associated_task_template", EntityBeanUtil.getTempObject("task_template",entityJSON.getEntityBeanObject("task_template").getId()));
			entityJSON.remove("task_template");
		}

		if(navInfo == null && !isAssociationOperation && listInfo != null)
		{
			// Reads the map that initListRendering stored under the same key and the same
			// navigation and association conditions; listInfo being set marks the list path where
			// that method ran.
			Map<Long,List<String>> idAssociationMap = (Map) APIContext.getAPIRequest().getTransientValue("associated_module_mapping");
			entityJSON.put("associated_modules", idAssociationMap.get(entityJSON.getId()));
		}
	}
}
