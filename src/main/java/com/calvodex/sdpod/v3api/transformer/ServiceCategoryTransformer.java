/*
 * Shapes service-category records. It prefixes the icon path and hides sort_index unless
 * reordering is enabled. When the caller asks for the templates field, it fetches the category's
 * templates from ServiceCatalogUtil. The template kind, a template search string and a
 * request-scoped flag for that fetch come from the list's filter, its search inputs and the
 * navigation parent.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ServiceCategoryTransformer extends EntityTransformer {

    public ServiceCategoryTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        

        if(entityJson.has("image")){
        	entityJson.put("image", "../custom/serviceicons/"+entityJson.get("image"));
        }

        //Hide sort index unless reordering is enabled
        if(entityJson.has("sort_index") && !ServiceCatalogUtil.getInstance().isReorderEnabled()){
            entityJson.remove("sort_index");
        }
        if(listInfo != null && listInfo.getRequiredFields() != null){
            List<String> neededFields = listInfo.getRequiredFields();

            // Templates are loaded only when "templates" appears among the required fields, so
            // ordinary lists avoid the extra lookup.
            if(neededFields.contains("templates")) {
                // Null means both service and incident templates. The two named filters narrow it
                // to TRUE or FALSE, and any other filter name leaves it null.
                Boolean templateType = null;
                if(listInfo.getFilterBy() != null){
                    String filterName = new JSONObject(listInfo.getFilterBy()).optString("name", null);
                    if ("hasServiceTemplates".equals(filterName)) {
                        templateType = Boolean.TRUE;
                    }
                    else if ("hasIncidentTemplates".equals(filterName)) {
                        templateType = Boolean.FALSE;
                    }
                }
                String templateSearchStr = null;
                List<ListInfo.SearchInput> searchInputs = listInfo.getSearchInput();
                if(searchInputs != null){
                    // Search inputs are read after the filter, so an is_service_template search
                    // overrides it. Any value other than "true" (case-insensitive) sets FALSE. If
                    // request_templates appears more than once, the last value wins.
                    for (ListInfo.SearchInput searchInput : searchInputs) {
                        String fieldName = searchInput.getFieldName();
                        if ("is_service_template".equals(fieldName)) {
                            templateType = "true".equalsIgnoreCase(searchInput.getFieldValue());
                        }
                        else if ("request_templates".equals(fieldName)) {
                            templateSearchStr = searchInput.getFieldValue();
                        }
                    }
                }
				// When the category itself matches the search, list its templates without filtering
                if(templateSearchStr != null){
					// The match is case-insensitive. For example, searching "NET" against the name
					// "Network Services" matches, so every template of the chosen kind is listed.
					// A missing or JSON-null description counts as "".
					String name = entityJson.getString("name").toLowerCase();
					String desc = entityJson.has("description") && !JSONObject.NULL.equals(entityJson.get("description")) ? entityJson.getString("description").toLowerCase() : "";
					String searchStr = templateSearchStr.toLowerCase();
					if(name.contains(searchStr) || desc.contains(searchStr)){
						templateSearchStr = null;
					}
                }                
                // Scope applies only when navigation arrives from a parent entity named "request";
                // any other parent or no navigation gives false.
                boolean applyScope = navInfo!=null && navInfo.getParentEntity()!=null && "request".equalsIgnoreCase(navInfo.getParentEntity().getName());
                entityJson.put("templates",ServiceCatalogUtil.getInstance().getTemplatesForCategory(entityJson.getLong("id"),templateType,applyScope,templateSearchStr));
            }
        }
    }
}
