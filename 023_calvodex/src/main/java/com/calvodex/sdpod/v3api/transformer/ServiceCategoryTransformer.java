/*
 * Rewrites a service category's image to a path under ../custom/serviceicons/ and drops sort_index
 * when reordering is off. When the list request asks for the "templates" field, it also attaches
 * the category's templates from ServiceCatalogUtil.getTemplatesForCategory. The filter_by name
 * shapes that template query by template kind and by active or inactive state. Search inputs or
 * search_criteria add name, description or template-id terms, and navigation from a request turns
 * on scoping. getTemplateIdsToSearch collects ids from one criterion into the set shared across
 * criteria.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCategoryTransformer extends EntityTransformer {

	public ServiceCategoryTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo)
			throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		if (entityJson.has("image")) {
			// A JSON null image compares equal to null, so it falls back to the globally
			// configured Others_Category_Default_Value icon. Any other value is used as the file
			// name.
			if (entityJson.get("image").equals(null)) {
				entityJson.put("image", "../custom/serviceicons/" + GlobalConfigUtil.getInstance().getGlobalConfigValue("Image", "Others_Category_Default_Value"));
			} else {
				entityJson.put("image", "../custom/serviceicons/" + entityJson.get("image"));
			}
		}
		if (entityJson.has("sort_index") && !ServiceCatalogUtil.getInstance().isReorderEnabled())  {
			entityJson.remove("sort_index");
		}

		// Template lookup happens only for list calls that name their required fields; other calls
		// end after the image and sort_index handling.
		if (listInfo != null && listInfo.getRequiredFields() != null) {
			// Stays null unless a has_active_* or has_inactive_* filter is given. It is true for
			// the active names and false for the inactive ones.
			Boolean includeActiveOrInactiveTemp = null;
			List<String> neededFields = listInfo.getRequiredFields();
				if (neededFields.contains("templates")) {
					// Stays null without a matching filter. It is true for service-template filter
					// names and false for incident ones. For example,
					// "has_inactive_service_templates" gives templateType true and
					// includeActiveOrInactiveTemp false.
					Boolean templateType = null;
					if (listInfo.getFilterBy() != null) {
						// filter_by is parsed as JSON and only its name key is read. An unknown
						// name leaves both flags null.
						String filterName = new JSONObject(listInfo.getFilterBy()).optString("name", null);
						if ("hasIncidentTemplates".equals(filterName) || "hasServiceTemplates".equals(filterName)) {
							templateType = "hasServiceTemplates".equals(filterName) ? true : false;
						} else if ("has_active_incident_templates".equals(filterName) || "has_active_service_templates".equals(filterName)) {
							includeActiveOrInactiveTemp = true;
							templateType = "has_active_service_templates".equals(filterName) ? true : false;
						} else if ("has_inactive_incident_templates".equals(filterName) || "has_inactive_service_templates".equals(filterName)) {
							includeActiveOrInactiveTemp = false;
							templateType = "has_inactive_service_templates".equals(filterName) ? true : false;
						}
					}
					String templateSearchStr=null,templateNameSearchStr=null, templateDescriptionSearchStr=null;
					HashSet<Long> templateIds = new HashSet<Long>();
					List<ListInfo.SearchInput> searchInputs = listInfo.getSearchInput();
					// Search inputs win over search_criteria, which is consulted only when
					// getSearchInput returns null. An is_service_template input overrides the kind
					// taken from the filter. A request_templates value becomes both the name term
					// and the description term.
					if(searchInputs != null) {
						for(ListInfo.SearchInput searchInput : searchInputs) {
							String fieldName = searchInput.getFieldName();
							if("is_service_template".equals(fieldName)) {
								templateType = "true".equalsIgnoreCase(searchInput.getFieldValue()) ? true : false;
							} else if("request_templates".equals(fieldName)) {
								templateNameSearchStr = searchInput.getFieldValue();
								templateDescriptionSearchStr = templateNameSearchStr;
							}
						}
					} else if(listInfo.getListInfo().has("search_criteria")) {
						Object searchObj = listInfo.getListInfo().get("search_criteria");
						if (searchObj instanceof JSONObject) {
							JSONObject criteriaObj = (JSONObject) searchObj;
							if ("templates.name".equals(criteriaObj.getString("field"))) {
								templateNameSearchStr = criteriaObj.getString("value");
							} else if ("templates.description".equals(criteriaObj.getString("field"))) {
								templateDescriptionSearchStr = criteriaObj.getString( "value" );
							} else if ("templates.id".equals(criteriaObj.getString("field"))) {
								getTemplateIdsToSearch(criteriaObj, templateIds);
							}
						} else if (searchObj instanceof JSONArray) {
							JSONArray criteriaObjArray = (JSONArray) searchObj;
							for (int i = 0; i < criteriaObjArray.length(); i++) {
								JSONObject criteriaObj = criteriaObjArray.getJSONObject(i);
								if ("templates.name".equals(criteriaObj.getString("field"))) {
									templateNameSearchStr = criteriaObj.getString("value");
								} else if ("templates.description".equals(criteriaObj.getString("field"))) {
									templateDescriptionSearchStr = criteriaObj.getString( "value" );
								} else if ("templates.id".equals(criteriaObj.getString("field"))) {
									getTemplateIdsToSearch(criteriaObj, templateIds);
								}
							}
						}
					}
					// A category that itself matches the search keeps all of its templates
					if(templateNameSearchStr != null || templateDescriptionSearchStr != null ) {
						// The match is case-insensitive, e.g. category "Hardware" with the search
						// "hard" clears both terms. getString throws if name is missing; a missing
						// description counts as empty. An id filter is never cleared here.
						String name = entityJson.getString("name").toLowerCase();
						String desc = entityJson.has("description") && !entityJson.get("description").equals(null) ? entityJson.getString("description").toLowerCase() : "";
						if(templateNameSearchStr!=null){
							String searchStr = templateNameSearchStr.toLowerCase();
							if( name.contains( searchStr ) || desc.contains( searchStr )){
								templateNameSearchStr = null;
								templateDescriptionSearchStr = null;
							}
						}
						if(templateDescriptionSearchStr!=null){
							String searchStr = templateDescriptionSearchStr.toLowerCase();
							if( name.contains( searchStr ) || desc.contains( searchStr )){
								templateNameSearchStr = null;
								templateDescriptionSearchStr = null;
							}
						}
					}
					// Only non-null terms and a non-empty id set go into the options, so an empty
					// map asks for no template search.
					HashMap searchOptios = new HashMap();
					if(templateNameSearchStr !=null) {
						searchOptios.put("name", templateNameSearchStr);
					}
					if(templateDescriptionSearchStr != null) {
						searchOptios.put("description", templateDescriptionSearchStr);
					}
					if (!templateIds.isEmpty()) {
						searchOptios.put("ids", templateIds);
					}
					// Scoping applies only when the parent entity is named "request", compared
					// case-insensitively.
					boolean applyScope = navInfo !=null && navInfo.getParentEntity() !=null && "request".equalsIgnoreCase(navInfo.getParentEntity().getName());		// No I18N
					// The category's own id is required here, as getLong is used to key the
					// template lookup.
					entityJson.put("templates", ServiceCatalogUtil.getInstance().getTemplatesForCategory(entityJson.getLong("id"), templateType, applyScope, searchOptios, includeActiveOrInactiveTemp, listInfo));
				}
		}
		return;
	}

	/**
	 * Reads a "values" array when present and otherwise a single "value", each as a long. For
	 * example, values [5,7,5] leave the set holding 5 and 7 once each.
	 */
	private void getTemplateIdsToSearch(JSONObject criteriaObj, HashSet<Long> templateIds) throws Exception {
		if (criteriaObj.has("values")) {
			JSONArray templateIdsArray = criteriaObj.getJSONArray("values");
			for (int j=0; j < templateIdsArray.length(); j++) {
				Long templateId = templateIdsArray.getLong(j);
				if (!templateIds.contains(templateId)) {
					templateIds.add(templateId);
				}
			}
		} else {
			Long templateId = criteriaObj.getLong("value");
			if (!templateIds.contains(templateId)) {
				templateIds.add(templateId);
			}
		}
	}

}
