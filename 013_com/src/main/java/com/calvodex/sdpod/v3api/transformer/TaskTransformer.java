/*
 * Shapes task JSON for the API. It strips module fields that do not apply to the task, attaches
 * dependency details and an effort display value, and for client requests adds a baseURL and a
 * summary. For lists, initListRendering stores the ids of every task in the result on the request,
 * and transformEntityJSON hands them to the dependency helper when "dependencies" is a required
 * field. putInJSONObject intercepts single fields while values are written: technician mirrors the
 * owner object, and under navigation the parent field is filled from the navigation's parent bean.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskTransformer extends DefaultEntityTransformer
{
	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj)
	{
		// Stored under "taskIDs" so the dependency lookup in transformEntityJSON can work on the
		// whole page of ids rather than one task at a time.
		apiRequest.setTransientValue("taskIDs", TaskUtil.getIDListFromResultObject(entity,resultObj));
	}

	public TaskTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

		String module = entityJSON.optString("associated_entity");
		// Only single-record responses for general tasks lose group and marked_group; list rows
		// keep them.
		if(listInfo == null && module != null && module.equals("general"))
		{
			entityJSON.remove("group");
			entityJSON.remove("marked_group");
		}

		// List path: dependencies are resolved against all ids saved by initListRendering.
		if(listInfo != null && listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("dependencies"))
		{
			TaskDependencyUtil.addDependencyDetails(apiRequest, (List<Long>) apiRequest.getTransientValue("taskIDs"), entityJSON);
		}

		// Include path: dependencies are resolved for this task's id alone.
		if(apiRequest != null && apiRequest.inputData.isKeyInInclude("dependencies"))
		{
			TaskDependencyUtil.addDependencyDetails(apiRequest, Arrays.asList(entityJSON.getId()), entityJSON);
		}

		if(entityJSON.has("estimated_effort"))
		{
			JSONObject estimatedObjects = entityJSON.getJSONObject("estimated_effort");

			Long estimated_days = estimatedObjects.optLong("days");
			Long estimated_hours = estimatedObjects.optLong("hours");
			Long estimated_minutes = estimatedObjects.optLong("minutes");

			estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days,estimated_hours,estimated_minutes));
		}

		// Unrelated module keys are removed only when the caller gave no explicit field list; an
		// explicit selection is left as requested.
		if(listInfo == null || listInfo.getRequiredFields() == null) 
		{
			removeNonAssociatedEntityFields(module, entityJSON);
		}

		// The millisecond form of the effort is internal and is never sent out.
		if (entityJSON.has("estimated_effort_ms")) 
		{
			entityJSON.remove("estimated_effort_ms");
		}

		// index stays only in responses reached through navigation.
		if(navInfo == null) 
		{
			entityJSON.remove("index");
		}

		if (SDPAPIUtil.fromWebClient(apiRequest) || apiRequest.requestPolicy.fromClient) 
		{
			// Only lists of the task entity itself get a baseURL. General tasks get "tasks";
			// others get the associated module's task list URL plus "/tasks", and milestone tasks
			// also pass the project id as the grandparent id.
			if ("task".equals(apiRequest.entity.getName()) && listInfo != null) 
			{
				String baseURL = "";
				TaskBean bean = (TaskBean) entityJSON;
				if (!"general".equals(module)) 
				{
					Long grandParentId = "milestone".equals(module) ? bean.getReferEntityID("project") : null;
					baseURL = new StringBuilder().append(TaskUtil.getInstance().getTaskListUrl(module, bean.getAssociatedEntityId(), grandParentId)).append("/").toString();
				}
				entityJSON.put("baseURL", baseURL+"tasks");
			}
			// The summary is added for every client request, list or single.
			TaskUtil.getInstance().addSummary(entityJSON);
		}

		// Non-web clients lose an object-valued site unless the request has the isSiteNeeded
		// transient value set.
		if(apiRequest.getTransientValue("isSiteNeeded") == null && !SDPAPIUtil.fromWebClient(apiRequest) && entityJSON.optJSONObject("site") !=null) 
		{
			entityJSON.remove("site");
		}
	}

	/**
	 * Keeps only the key that matches the associated module, plus project for milestone tasks. For
	 * example, "change" removes request, problem, release, milestone and project, while "general"
	 * removes all six.
	 */
	private void removeNonAssociatedEntityFields(String associatedEntityName, JSONObject entityJSON) 
	{
		List<String> associatedEntityFields = Arrays.asList("request","problem","change","release", "milestone", "project");
		for(String field : associatedEntityFields) {
			if(!field.equals(associatedEntityName)) {
				if("milestone".equals(associatedEntityName) && "project".equals(field)) {
					continue;
				}
				entityJSON.remove(field);				
			}
		}
	}

	@Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception
	{
		// technician always mirrors the owner object; the passed value is ignored.
		if("technician".equals(field.getName()))
		{
			entityJSON.put(field.getName(), entityJSON.optJSONObject("owner"));
			return;
		}
		NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
		// A field whose name begins the entity's name is treated as the parent reference and is
		// filled from the navigation's parent bean.
		if(navInfo != null && entity.getName().startsWith(field.getName()))
		{
			EntityBeanObject parentBean = navInfo.getParentBean();
			// With no usable parent bean, a reference object is built from the field's referenced
			// entity and the value, which must then be a Long.
			if(parentBean == JSONObject.NULL || parentBean == null)
			{
				parentBean =  EntityBeanUtil.getTempObject(field.getRefEntity(), (Long) value);
			}
			entityJSON.put(field.getName(), TaskUtil.getInstance().getPartialDataFromEntityJSON(field.getRefEntity(), parentBean));
			return;
		}
		super.putInJSONObject(entityJSON, field, value, listInfo);
	}
}
