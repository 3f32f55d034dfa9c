/*
 * Adds a "sections" array to each layout in a top-level list response when the layout does not
 * already have one. Sections are looked up for the parent entity given by the navigation info,
 * filtered to this layout's id and wrapped as beans of the entity referenced by the "sections"
 * field.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.utils.Layouts;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transformer for Layout entities that adds their sections
 **/
public class LayoutTransformer extends DefaultEntityTransformer {

	public LayoutTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Only list calls that are not sub-requests are enriched; any other call leaves the layout
		// unchanged.
		if(apiRequest.isSubRequest() || listInfo == null) {
			return;
		}
		Long layoutId = entityJSON.getId();
		Field sectionField = entity.getFieldByName("sections");
		// Falls back to the layout entity itself when no "sections" field is declared.
		Entity sectionEntity = entity;
		if(sectionField != null){
			sectionEntity = sectionField.getRefEntity();
		}
		if(!entityJSON.has("sections")) {
			// True when the parent is the template entity or descends from it; navInfo must carry
			// a parent entity, or this line throws.
			boolean forTemplate = navInfo.getParentEntity().getName().equals("template") || navInfo.getParentEntity().isDescendantOf(Entity.getByName("template"));//No I18N
			@SuppressWarnings("deprecation")
			Map<Long, List<LayoutSection>> layoutSections = Layouts.getSections(navInfo.getParentId(), forTemplate);
			JSONArray sections = new JSONArray();
			// Sections are fetched for all layouts of the parent and then narrowed to this
			// layout's id; a missing or empty entry gives an empty array.
			List<LayoutSection> sectionList = layoutSections.get(layoutId);
			if(sectionList != null && !sectionList.isEmpty()) {
				for(LayoutSection section : sectionList) {
					JSONObject attributes = section.getAttributes();
					attributes.remove("entity");//No I18N
					sections.put(EntityBeanObject.getNewBeanObject(sectionEntity,attributes));
				}
			}
			// Written even when empty, so the response always carries the key after this runs.
			entityJSON.put("sections",sections); //No I18N
		}
	}
}
