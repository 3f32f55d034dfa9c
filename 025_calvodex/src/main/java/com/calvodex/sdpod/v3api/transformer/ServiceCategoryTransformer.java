/*
 * Adds extra data to service category output. A non-placeholder icon URL gets an image access
 * token, and "sort_index" is hidden when reordering is off. When the list asks for "templates",
 * the category's templates are fetched and embedded. That fetch takes a template kind, service or
 * incident, and an active or inactive flag taken from the filter name. It also takes name,
 * description or ID search terms read from search inputs or, when there are none, from
 * "search_criteria". Search text that already matches the category's own name or description is
 * dropped, so that category's templates are not filtered by it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCategoryTransformer extends DefaultEntityTransformer
{
	public ServiceCategoryTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo,
			NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		EntityBeanObject mediaObj = entityJson.getEntityBeanObject("icon_name");
		if(mediaObj!=null)
		{
			String content_url = (String) mediaObj.getString("content-url");
			// The placeholder icon gets no token; any other URL gets "?key=" plus a token built
			// from this entity's name, the category ID and the logged-in user.
			if(!content_url.contains("no-image-icon.svg")){
			content_url += "?key="+InlineImageUtil.getInstance().getImageToken(this.entity.getName(), entityJson.getId(), APIContext.getLoggedInUserId());
			mediaObj.putOpt("content-url", content_url);
			}
		}
		if (entityJson.has("sort_index")&&!ServiceCatalogUtil.getInstance().isReorderEnabled()) {
			entityJson.remove("sort_index");
		}
		if(listInfo!=null && listInfo.getRequiredFields()!=null)
		{
			Boolean includeActiveOrInactiveTemp=null;
			List<String> neededFields=listInfo.getRequiredFields();
			if(neededFields.contains("templates"))
			{
				Boolean templateType=null;
				if(listInfo.getFilterBy()!=null)
				{
					String filterName=new JSONObject(listInfo.getFilterBy()).optString("name",null);
					// The filter name sets templateType to true for service, false for incident,
					// and null when unrecognised; the active variants set the active flag to true,
					// the inactive ones to false, and the plain "has" filters leave it null. For
					// example, "has_inactive_incident_templates" gives false and false.
					if("hasIncidentTemplates".equals(filterName) || "hasServiceTemplates".equals(filterName)){
						templateType = "hasServiceTemplates".equals(filterName);
					}
					else if("has_active_incident_templates".equals(filterName) || "has_active_service_templates".equals(filterName))
					{
						templateType = "has_active_service_templates".equals(filterName);
						includeActiveOrInactiveTemp = true;
					}
					else if("has_inactive_incident_templates".equals(filterName) || "has_inactive_service_templates".equals(filterName)) {
						templateType = "has_inactive_service_templates".equals(filterName);
						includeActiveOrInactiveTemp = false;
					}
						
				}
				String templateSearchStr=null;
				String templateNameSearchStr = null;
				String templateDescriptionSearchStr = null;
				HashSet<Long> templateIds = new HashSet<>();
				List<ListInfo.SearchInput> searchInputs=listInfo.getSearchInput();
				if(searchInputs != null) {
					for(ListInfo.SearchInput searchInput : searchInputs) {
						String fieldName=searchInput.getFieldName();
						if("is_service_template".equals(fieldName))
						{
							// This search input overrides any type chosen by the filter; any value
							// other than "true", ignoring case, means false.
							templateType="true".equalsIgnoreCase(searchInput.getFieldValue());
						}
						else if("request_templates".equals(fieldName))
						{
							// One "request_templates" term is used as both the name and the
							// description search.
							templateNameSearchStr=searchInput.getFieldValue();
							templateDescriptionSearchStr=templateNameSearchStr;
						}
					}
				}
				else if(listInfo.getListInfo().has("search_criteria")) {
					Object searchObj=listInfo.getListInfo().get("search_criteria");
					if(searchObj instanceof JSONObject) {
						JSONObject criteriaObj=(JSONObject) searchObj;
						if("templates.name".equals(criteriaObj.getString("field")))
						{
							templateNameSearchStr=criteriaObj.getString("value");
						}
						else if("templates.description".equals(criteriaObj.getString("field")))
						{
							templateDescriptionSearchStr=criteriaObj.getString("value");
						}
						else if("templates.id".equals(criteriaObj.getString("field")))
						{
							getTemplateIdsToSearch(criteriaObj,templateIds);
						}
					}
					else if(searchObj instanceof JSONArray) {
						JSONArray criteriaObjArray=(JSONArray) searchObj;
						// In an array, a later name or description entry replaces an earlier one,
						// while template IDs accumulate across entries.
						for (int i=0;i<criteriaObjArray.length();i++) {
							JSONObject criteriaObj=criteriaObjArray.getJSONObject(i);
							if("templates.name".equals(criteriaObj.getString("field")))
							{
								templateNameSearchStr=criteriaObj.getString("value");
							}
							else if("templates.description".equals(criteriaObj.getString("field")))
							{
								templateDescriptionSearchStr=criteriaObj.getString("value");
							}
							else if("templates.id".equals(criteriaObj.getString("field")))
							{
								getTemplateIdsToSearch(criteriaObj,templateIds);
							}
						}
					}
				}
				if(templateNameSearchStr!=null || templateDescriptionSearchStr!=null)
				{
					//Consider this search event only if it is not matching with category name or description.
					String name=entityJson.getString("name").toLowerCase();
					// A JSON null description counts as empty, so only the name can match.
					String desc=JSONObject.NULL.equals(entityJson.get("description"))?"":entityJson.getString("description").toLowerCase();
					if(templateNameSearchStr!=null)
					{
						String searchStr=templateNameSearchStr.toLowerCase();
						// A match on either term clears both, so neither search narrows this
						// category's templates.
						if(name.contains(searchStr) || desc.contains(searchStr))
						{
							templateNameSearchStr=null;
							templateDescriptionSearchStr=null;
						}
					}
					if(templateDescriptionSearchStr!=null)
					{
						String searchStr=templateDescriptionSearchStr.toLowerCase();
						if(name.contains(searchStr) || desc.contains(searchStr))
						{
							templateNameSearchStr=null;
							templateDescriptionSearchStr=null;
						}
					}
				}
				// Only non-null terms and a non-empty ID set are put in the options map.
				HashMap searchOptios = new HashMap();
				if(templateNameSearchStr != null)
				{
					searchOptios.put("name", templateNameSearchStr);
				}
				if(templateDescriptionSearchStr != null)
				{
					searchOptios.put("description", templateDescriptionSearchStr);
				}
				if(!templateIds.isEmpty())
				{
					searchOptios.put("ids",templateIds);
				}
				// Scope is applied only when the category is read under a parent entity named
				// "request", in any case.
				boolean applyScope = (navInfo!=null && navInfo.getParentEntity()!=null) && "request".equalsIgnoreCase(navInfo.getParentEntity().getName());
				entityJson.put("templates", ServiceCatalogUtil.getInstance()
						.getTemplatesForCategory(entityJson.getLong("id"), templateType, applyScope,searchOptios, includeActiveOrInactiveTemp,listInfo));
			}
		}
	}

	/**
	 * Takes IDs from the "values" array, or from the single "value" when there is no array;
	 * duplicates collapse because the set keeps each ID once.
	 */
	private void getTemplateIdsToSearch(JSONObject criteriaObj, HashSet<Long> templateIds) throws Exception {
		if(criteriaObj.has("values")){
			JSONArray templateIdsArray=criteriaObj.getJSONArray("values");
			for(int j=0;j<templateIdsArray.length();j++)
			{
				Long templateId = templateIdsArray.getLong(j);
				if(!templateIds.contains(templateId)) {
					templateIds.add(templateId);
				}
			}
		} else{
			Long templateId=criteriaObj.getLong("value");
			if(!templateIds.contains(templateId)) {
				templateIds.add(templateId);
			}
		}
	}
}
