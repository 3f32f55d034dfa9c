/*
 * Fills the sections array of a layout bean on top-level list requests when the bean does not
 * already carry one. Sections come from Layouts.getSections for the parent entity's id and are
 * keyed by layout id. Each section JSON is adjusted for custom modules and editability before it
 * is wrapped as a bean of the sections field's referenced entity.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.utils.Layouts;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutTransformer extends DefaultEntityTransformer {

	public LayoutTransformer(Entity entity) {
		super(entity);
	}

	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Sub-requests and requests without list info leave the bean untouched.
		if(!apiRequest.isSubRequest() && listInfo != null) {
			Long layoutId							= entityJSON.getId();
			Field sectionsField						= entity.getFieldByName("sections");
			// Falls back to the layout entity itself when it has no "sections" field.
			Entity sectionEntity					= entity;
			if(sectionsField != null) {
				sectionEntity						= sectionsField.getRefEntity();
			}
			if(!entityJSON.has("sections")) {
				// A template parent, or an entity descending from template, asks for template
				// sections.
				boolean forTemplate					= (navInfo.getParentEntity().getName().equals("template")) || (navInfo.getParentEntity().isDescendantOf(Entity.getByName("template")));
				Map<Long, List<LayoutSection>> layoutSections		= Layouts.getSections(navInfo.getParentId(), forTemplate);
				JSONArray sections					= new JSONArray();
				List<LayoutSection> sectionList		= layoutSections.get(layoutId);
				if(sectionList != null && !sectionList.isEmpty()) {
					for(LayoutSection section : sectionList ) {
						JSONObject sectionJson		= section.getSectionJson();
						// For custom module parents, a section with a referrer gets its limit from
						// the first tuple property of the referrer field on the module's entity;
						// existing attributes are kept and only limit is added.
						if(navInfo.getParentEntity().isDescendantOf(Entity.getByName("module")) && section.getReferrer() != null) {
                            Field field             = EntityFields.getFieldByName(Entity.getByName(CustomModuleUtil.getEntityName(navInfo.getParentId())), section.getReferrer());
                            if(field != null){
                            		if(sectionJson.has("attributes") && !sectionJson.isNull("attributes")){
                            				sectionJson.getJSONObject("attributes").put("limit", field.getTuplePropertyList().get(0).getMaximumLimit());
                            		}
                            		else{
                            				sectionJson.put("attributes", new JSONObject().put("limit", field.getTuplePropertyList().get(0).getMaximumLimit()));
                            		}
                            		sectionJson.put("editable", navInfo.getParentId().longValue() == sectionJson.getJSONObject("entity").getLong("id"));
                            }
                        }
						JSONObject moduleJson		= sectionJson.getJSONObject("entity");
						if(!moduleJson.isNull("id")) {
							// Overrides any editable value set above whenever the section's entity
							// id is non-null. Example: parent id 5 with section entity id 5 gives
							// true, and id 7 gives false; a null id keeps the earlier value.
							boolean editable		= moduleJson.getLong("id") == navInfo.getParentId().longValue();/*the section which is not from the actual module entity is by default not editable*/
							sectionJson.put("editable", editable);
						}
						sections.put(EntityBeanObject.getNewBeanObject(sectionEntity, sectionJson));
					}
				}
				// With no sections for this layout, an empty array is still stored.
				entityJSON.put("sections", sections);
			}
		}
	}
}
