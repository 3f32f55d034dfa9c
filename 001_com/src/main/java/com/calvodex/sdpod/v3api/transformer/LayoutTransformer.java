/*
 * Adds a sections array to layout records listed under a parent entity. When the parent is a
 * module or its descendant, list setup fetches that module's sub entities through an internal list
 * call and caches them by name as the transient value "sub_entities_<parent id>". Each top-level
 * listed layout without sections then loads the parent's sections and keeps those belonging to its
 * id. Each section is marked editable when its entity id equals the parent id. Sections with a
 * referrer also take a limit from the matching cached sub entity. Each section is then wrapped as
 * a bean of the sections field's entity.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.Layouts;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutTransformer extends DefaultEntityTransformer
{
	public LayoutTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception
	{
		// Parent setup runs for every list, including ones not under a module.
		super.initListRendering(apiRequest,resultObj);

		boolean fromModule = (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("module")));

		if(!fromModule)
		{
			return;
		}

		// Only the first 100 sub entities are fetched, so sections referring to later ones find no
		// cached entry.
		JSONObject listInfo = new JSONObject().put("row_count",100);
		APIRequest subEntityListRequest = SDPAPIUtil.invokeListAPICall("sub_entity",listInfo,"/modules/"+apiRequest.navigationInfo.getParentId()+"/sub_entities",apiRequest.userId,true,false);

		if(!SDPAPIUtil.isAPICallSuccessfull(subEntityListRequest))
		{
			// A failed sub entity call aborts the whole list with error 4004.
			throw new SDPAPIException(4004);
		}

		JSONArray subEntities = subEntityListRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("sub_entities");
		Map<String,JSONObject> subEntitiesMap = new HashMap<String, JSONObject>();

		for(int i =0; i < subEntities.length(); i++)
		{
			JSONObject subEntity = subEntities.getJSONObject(i);
			// Sub entities are keyed by name; a duplicate name keeps the last one.
			subEntitiesMap.put(subEntity.getString("name"),subEntity);
		}
		apiRequest.setTransientValue("sub_entities_"+apiRequest.navigationInfo.getParentId(),subEntitiesMap);
	}


	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,NavigationInfo navInfo) throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Sub requests and single-record responses are left unchanged.
		if(!apiRequest.isSubRequest() && listInfo != null)
		{
			Long layoutId = entityJSON.getId();
			Field sectionField = entity.getFieldByName("sections");
			Entity sectionEntity = entity;
			// Sections are wrapped with the entity that the sections field refers to, falling back
			// to the layout entity when there is no such field.
			if(sectionField != null)
			{
				sectionEntity = sectionField.getRefEntity();
			}

			if(!entityJSON.has("sections"))
			{
				// True when the parent is "template" itself or descends from it.
				boolean forTemplate = (navInfo.getParentEntity().getName().equals("template") || navInfo.getParentEntity().isDescendantOf(Entity.getByName("template")));
				Map<Long,List<JSONObject>> layoutSections = Layouts.getSections(navInfo.getParentId(),forTemplate);

				JSONArray sections = new JSONArray();
				// Sections come keyed by layout id; a layout with no entry gets an empty sections
				// array.
				List<JSONObject> sectionList = layoutSections.get(layoutId);
				if(sectionList != null && !sectionList.isEmpty())
				{
					for(JSONObject sectionJson : sectionList)
					{
						// Sections referring a sub entity take their limit from the sub entity's tuple properties
						if (navInfo.getParentEntity().isDescendantOf(Entity.getByName("module")) && !sectionJson.isNull("referrer")){
							Map<String,JSONObject> subEntities = (Map<String,JSONObject>)apiRequest.getTransientValue("sub_entities_"+apiRequest.navigationInfo.getParentId());
							if(subEntities != null){
								String referrer = sectionJson.getString("referrer");
								// A referrer missing from the cache yields an empty object, whose
								// absent tuple_properties makes the section skip the limit.
								JSONObject subEntityData = subEntities.getOrDefault(referrer,new JSONObject());
								if(!subEntityData.isNull("tuple_properties")){
									List<TupleProperty> tupleProperty = TupleProperty.parse(subEntityData.get("tuple_properties"));
									if(sectionJson.has("attributes") && !sectionJson.isNull("attributes")){
										// Only the first tuple property's maximum limit is used.
										sectionJson.getJSONObject("attributes").put("limit",tupleProperty.get(0).getMaximumLimit());
									}
									else{
										sectionJson.put("attributes",new JSONObject().put("limit",tupleProperty.get(0).getMaximumLimit()));
									}
									sectionJson.put("editable",( navInfo.getParentId().longValue() == sectionJson.getJSONObject("entity").getLong("id")));
								}
							}
						}
						JSONObject moduleJson = sectionJson.getJSONObject("entity");
						// This check overrides the editable value set above whenever the entity id
						// is not null; for example, with parent 42, a section whose entity id is
						// 42 is editable and one with 7 is not.
						if(!moduleJson.isNull("id"))
						{
							boolean editable = (moduleJson.getLong("id")==navInfo.getParentId().longValue());
							sectionJson.put("editable",editable);
						}
						sections.put(EntityBeanObject.getNewBeanObject(sectionEntity,sectionJson));
					}
				}
				entityJSON.put("sections",sections);
			}
		}
	}
}
