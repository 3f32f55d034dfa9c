/*
 * Builds one layout section from its JSON. The section keeps the raw JSON next to an ordered list
 * of parsed fields and a name-to-field map. For a section with a referrer, parse finds the parent
 * module entity from the current API request and adds the referenced sub-form field as the
 * section's field. Otherwise it parses each entry of "fields" and rejects duplicate or empty
 * sections. Setters write through to the backing JSON, and removeFields rebuilds the JSON "fields"
 * array, so the JSON stays in step with the object.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutSection {

	/**
	 * Can be null: Layouts.getSections parses sections without an owning layout.
	 */
	private Layout layout;
	private String name;
	private Long id;
	private JSONObject sectionJson;
	/**
	 * Filled together with fieldNameMap in parse; the list keeps JSON order and the map serves
	 * duplicate checks.
	 */
	private List<LayoutField> sectionFields = new ArrayList<>();
	private Map<String, LayoutField> fieldNameMap = new HashMap<>();
	private JSONObject attributes;
	private String referrer = null;
	/**
	 * parse overwrites this with null when "form_type" is missing or JSON null, so the "none"
	 * default does not survive parsing.
	 */
	private String formType = "none";
	private boolean isSubForm = false;

	private LayoutSection() {
	}

	/**
	 * Throws SDPAPIException 4001 "custom.section.fields" for a section left without fields, and
	 * "custom.duplicate.fields" with the list of every repeated name.
	 */
	public static LayoutSection parse(JSONObject sectionJSON, Layout layout) throws Exception {
		LayoutSection section = new LayoutSection();
		section.name = sectionJSON.optString("name");
		section.layout = layout;
		section.sectionJson = sectionJSON;
		section.attributes = section.sectionJson.optJSONObject("attributes");
		// isNull is true for an absent key as well as JSON null, so getString is reached only when
		// a value is present.
		section.referrer = sectionJSON.isNull("referrer") ? null : sectionJSON.getString("referrer");
		section.formType = sectionJSON.isNull("form_type") ? null : sectionJSON.getString("form_type");
		section.isSubForm = sectionJSON.isNull("is_subform") ? false : sectionJSON.getBoolean("is_subform");
		Entity subFormEntity = null, parentEntity = null;
		Long parentEntityId = null;
		Field subFormField = null;

		// The parent entity is resolved in one of three ways, depending on how the current request
		// reached this entity.
		if(section.referrer != null) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			NavigationInfo navigationInfo = apiRequest.navigationInfo;
			// A direct non-ADD request on a module descendant: the parent is the entity named by
			// the current bean's "name", and its id is the request's entity id.
			if(navigationInfo == null && !apiRequest.operation.equals(EntityOperation.ADD) && apiRequest.entity.isDescendantOf(Entity.getByName("module"))) {
				parentEntity = Entity.getByName(apiRequest.inputData.getCurrentBeanObject().getString("name"));
				parentEntityId = apiRequest.entityId;
			}
			else if(navigationInfo != null && navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("module"))) {
				if(navigationInfo.getParentBean().has("name")) {
					parentEntity = Entity.getByName(navigationInfo.getParentBean().getString("name"));
					parentEntityId = navigationInfo.getParentId();
				}
				else {
					parentEntityId = navigationInfo.getParentId();
					String parentEntityName = CustomModuleUtil.getEntityName(parentEntityId);
					if (parentEntityName != null) {
						parentEntity = Entity.getByName(parentEntityName);
					}
				}
			}
			else if(apiRequest.entity.isDynamicEntity())  {
				parentEntityId = CustomModuleUtil.getEntityID(apiRequest.entity.getName());
				parentEntity = apiRequest.entity;
			}
			// The referrer names a field of the parent entity, and that field's referenced entity
			// is the sub-form entity.
			if(parentEntity != null) {
				subFormField = EntityFields.getFieldByName(parentEntity, section.referrer);
				if(subFormField != null) {
					subFormEntity = subFormField.getRefEntity();
				}
			}
		}
		JSONArray fields = section.sectionJson.optJSONArray("fields");
		List<String> duplicateFields = new ArrayList<>();
		// Sub-form path: a field JSON is built from the parent field's name and the id found by
		// reverse lookup in the id-to-name map. Entries in "fields" are not parsed here.
		if(subFormField != null && parentEntityId != null) {
			BidiMap<Long, String> fieldIdNameMap = CustomModuleUtil.getFieldIdNameMap(parentEntityId);
			JSONObject fieldJson = new JSONObject().put("id", (Object) fieldIdNameMap.getKey(subFormField.getName()));
			fieldJson.put("name", subFormField.getName());
			LayoutField layoutField = LayoutField.parse(fieldJson, section);
			if (!section.fieldNameMap.containsKey(subFormField.getName())) {
				section.sectionFields.add(layoutField);
				section.fieldNameMap.put(subFormField.getName(), layoutField);
			}
			else {
				duplicateFields.add(subFormField.getName());
			}
			// A new section (no id) that resolves a sub-form entity must still carry a non-empty
			// "fields" array.
			if((fields == null || fields.isEmpty()) && subFormEntity != null && section.getId() == null) {
				throw new SDPAPIException(4001, "custom.section.fields");
			}
		}
		else if(section.referrer == null && fields != null) {

			// maps a qualified field name to its unqualified form, so both spellings count as duplicates
			DualHashBidiMap map = new DualHashBidiMap();

			for (int i = 0; i < fields.length(); i++) {
				LayoutField field = LayoutField.parse(fields.optJSONObject(i), section);
				if (field.getName().contains(".")) {
					// For example, "request.subject" is stored as a key with the value "subject".
					map.put(field.getName(), field.getName().substring(field.getName().indexOf(".") + 1));
				}
				// A name counts as a duplicate if it is already present as is, or under the other
				// spelling from the map. With "subject" first, "request.subject" maps to
				// "subject", which is present. With "request.subject" first, getKey("subject")
				// returns "request.subject", which is present.
				if (!(section.fieldNameMap.containsKey(field.getName())||section.fieldNameMap.containsKey(map.getKey(field.getName()))||section.fieldNameMap.containsKey(map.get(field.getName())))) {
					section.sectionFields.add(field);
					section.fieldNameMap.put(field.getName(), field);
				}
				else {
					duplicateFields.add(field.getName());
				}
			}
			// && binds tighter than ||: an empty section is rejected when it has no entity id, or
			// when its entity's name is not "attachment". Attachment sections may therefore be
			// empty.
			if(section.getEntityID()!= null && !CustomModuleUtil.getEntityName(section.getEntityID()).equals("attachment") && section.sectionFields.isEmpty()
					|| section.getEntityID() == null && section.sectionFields.isEmpty()) {
				throw new SDPAPIException(4001, "custom.section.fields");
			}
		}
		// Duplicates are gathered over the whole loop, so one error reports every repeated name.
		if(!duplicateFields.isEmpty()) {
			throw new SDPAPIException("custom.duplicate.fields", 4001, duplicateFields);
		}
		return section;
	}

	public Layout getLayout() {
		return layout;
	}

	public String getName() {
		return name;
	}

	/**
	 * Also writes to the section JSON so getSectionJson reflects the new name.
	 */
	public void setName(String name) {
		this.name = name;
		this.sectionJson.put("name", name);
	}

	/**
	 * Read from the JSON each time; optLong also converts the string id that Layouts.getSections
	 * stores.
	 */
	public Long getId() {
		return getSectionJson().isNull("id") ? null : getSectionJson().optLong("id");

	}
	public JSONObject getSectionJson() {
		return sectionJson;
	}

	/**
	 * Replaces only the JSON and name. The parsed fields, field map, attributes, referrer, form
	 * type and sub-form flag keep their earlier values.
	 */
	public void setSectionJson(JSONObject sectionJson) {
		this.name = sectionJson.optString("name");
		this.sectionJson = sectionJson;
	}

	public JSONObject getPosition() {

		return sectionJson.optJSONObject("position");
	}

	public String getCollapsedState() {
		return sectionJson.optString("collapsed_state");
	}

	public List<LayoutField> getFields() {
		return sectionFields;
	}

	public Map<String, LayoutField> getFieldNameMap() {
		return fieldNameMap;
	}

	public String getHelptext() {
		return sectionJson.isNull("help_text") ? null : sectionJson.optString("help_text");
	}

	public Long getColumnCount() {

		return sectionJson.isNull("column_count") ? null : sectionJson.optLong("column_count");
	}

	public JSONObject getStyleProperties() {

		return sectionJson.isNull("style_properties") ? null : sectionJson.optJSONObject("style_properties");

	}

	public boolean isCommon() {

		return sectionJson.optBoolean("is_common");
	}

	/**
	 * Returns the nested "entity" object's id, or 0 from optLong if that object has no id.
	 */
	public Long getEntityID(){
		return sectionJson.has("entity") ? sectionJson.getJSONObject("entity").optLong("id"): null;
	}

	/**
	 * Removes by equality from the live field list. The JSON "fields" array is rebuilt from the
	 * remaining fields' attributes only when the size actually changed.
	 */
	public void removeFields(List<LayoutField> invalidFields) {

		JSONArray fieldArray = new JSONArray();
		List<LayoutField> fields = getFields();
		int oldsize = fields.size();
		fields.removeAll(invalidFields);
		int newsize = fields.size();
		if(oldsize != newsize) {
			for(LayoutField field: fields) {
				fieldArray.put(field.getAttributes());
			}
			sectionJson.put("fields", fieldArray);
		}
	}

	public JSONObject getAttributes(){
		return this.attributes;
	}

	public String getReferrer() {
		return referrer;
	}

	public String getFormType() {
		return formType;
	}

	/**
	 * Kept in sync with the JSON's "referrer" key.
	 */
	public void setReferrer(String referrer) {
		this.referrer = referrer;
		sectionJson.put("referrer", referrer);
	}

	public boolean isSubForm() {
		return isSubForm;
	}

	/**
	 * Kept in sync with the JSON's "is_subform" key.
	 */
	public void setSubForm(boolean isSubForm) {
		this.isSubForm = isSubForm;
		sectionJson.put("is_subform", isSubForm);
	}
}
