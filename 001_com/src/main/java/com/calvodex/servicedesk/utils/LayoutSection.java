/*
 * Builds one layout section from its JSON and, for a section whose "referrer" names a sub-form,
 * resolves the referenced field from the current API request before adding fields. parse is the
 * only way to create an instance, and it keeps the parsed JSON as sectionJson. Most getters read
 * straight from that JSON, while setName, setReferrer and setSubForm write through to it so the
 * JSON stays in step with the Java fields. The section's fields are collected into a list and a
 * name-keyed map, and names seen twice are reported together in one exception after all fields are
 * read.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutSection {

	private Layout layout;
	private String name;
	private Long id;
	/**
	 * Backing JSON that getId, getPosition, getHelptext and the other JSON-based getters read
	 * directly, so later edits to it show up in them.
	 */
	private JSONObject sectionJson;
	private List<LayoutField> sectionFields = new ArrayList<>();
	/**
	 * Name-keyed view of sectionFields, filled alongside the list in parse and used there to
	 * detect repeated names.
	 */
	private Map<String, LayoutField> fieldNameMap = new HashMap<>();
	private JSONObject attributes;
	private String referrer = null;
	private String formType = "none";
	private boolean isSubForm = false;

	private LayoutSection() {

	}

	/**
	 * Reads the simple properties first, then resolves the sub-form field only when referrer is
	 * set, then builds the field list; a section whose referrer cannot be resolved to a field ends
	 * up with no fields.
	 */
	public static LayoutSection parse(JSONObject sectionJSON, Layout layout) throws Exception {
		LayoutSection section = new LayoutSection();
		section.name = sectionJSON.optString("name");
		section.layout = layout;
		section.sectionJson = sectionJSON;
		section.attributes = section.sectionJson.optJSONObject("attributes");
		section.referrer = !sectionJSON.isNull("referrer") ? sectionJSON.getString("referrer") : null;
		section.formType = !sectionJSON.isNull("form_type") ? sectionJSON.getString("form_type") : null;
		section.isSubForm = !sectionJSON.isNull("is_subform") ? sectionJSON.getBoolean("is_subform") : false;
		Entity subFormEntity = null;
		Entity parentEntity = null;
		Long parentEntityId = null;
		Field subFormField = null;
		// The parent entity and its id come from the request that APIContext currently holds, so
		// this branch needs such a request to exist.
		if (section.referrer != null) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			NavigationInfo navigationInfo =  apiRequest.navigationInfo;
			// Case one: a non-ADD request with no navigation info on an entity under "module"; the
			// parent entity is the one named by the request body's "name", and its id is the
			// request's entityId.
			if (navigationInfo == null && !apiRequest.operation.equals(EntityOperation.ADD) && apiRequest.entity.isDescendantOf(Entity.getByName("module"))) { //this happens when modifying entity itself using PUT API
				parentEntity = Entity.getByName(apiRequest.inputData.getCurrentBeanObject().getString("name"));
				parentEntityId = apiRequest.entityId;
			} else if (navigationInfo != null && navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("module"))) { //this is sub parent entity child member add action

				//Checks for Child's Layout
				parentEntityId = navigationInfo.getParentId();
				// When this runs as a sub-request of a parent ADD, the referrer field is looked up
				// from the parent request's input bean rather than from a stored entity.
				if (apiRequest.isSubRequest() && EntityOperation.ADD.equals(((APIRequest.SubApiRequest) apiRequest).getParentRequest().operation)) {
					EntityBeanObject moduleBean = ((APIRequest.SubApiRequest) apiRequest).getParentRequest().inputData.getCurrentBeanObject();
					Optional<Field> fieldOptional = SDModuleUtil.getFieldFromParentEntity(moduleBean, section.referrer, parentEntityId);
					if (fieldOptional.isPresent()) {
						subFormField = fieldOptional.get();
					}
				}
				// Fallback when no field was found: resolve the parent entity by the parent bean's
				// "name", or else by looking up the name for parentEntityId; the field is then
				// read from that entity below.
				if (subFormField == null) {
					if (navigationInfo.getParentBean().has("name")) {
						parentEntity = Entity.getByName(navigationInfo.getParentBean().getString("name"));
					} else {
						String parentEntityName = SDModuleUtil.getEntityName(parentEntityId);
						if (parentEntityName != null) {
							parentEntity = Entity.getByName(parentEntityName);
						}
					}
				}
			} else if (apiRequest.entity.isDynamicEntity()) {
				parentEntityId = SDModuleUtil.getEntityID(apiRequest.entity.getName());
				parentEntity = apiRequest.entity;
			}

			if (parentEntity != null) {
				subFormField = EntityFields.getFieldByName(parentEntity, section.referrer);
			}
			if (subFormField != null) {
				subFormEntity = subFormField.getRefEntity();
			}
		}

		JSONArray fields = section.sectionJson.optJSONArray("fields");
		List<String> duplicateFields = new ArrayList<>();
		// A resolved sub-form section gets a single field built from the referenced field's id,
		// taken from the parent entity's id-to-name map, and its name; the JSON "fields" array is
		// not parsed in this branch.
		if (subFormField != null && parentEntityId != null) {
			BidiMap<Long, String> fieldIdNameMap = CustomModuleUtil.getFieldIdNameMap(parentEntityId);
			JSONObject fieldJson = new JSONObject().put("id", fieldIdNameMap.getKey(subFormField.getName()));
			fieldJson.put("name", subFormField.getName());
			LayoutField layoutField = LayoutField.parse(fieldJson, section);
			if(!section.fieldNameMap.containsKey(subFormField.getName())) {
				section.sectionFields.add(layoutField);
				section.fieldNameMap.put(subFormField.getName(), layoutField);
			}else {
				duplicateFields.add(subFormField.getName());
			}
			 
			// A resolved sub-form with an empty or missing fields array is accepted only when the
			// section already has an id; a section without one fails with error 4001.
			if ((fields == null || fields.isEmpty()) && subFormEntity != null) {
				if (section.getId() == null) {
					throw new SDPAPIException(4001, "custom.section.fields");
				}
			}
		} else if (section.referrer == null && fields != null) {
			// Maps dotted field names ("holder.field") to the part after the first dot
			BidiMap<String, String> holderFields = new DualHashBidiMap<>();
			for (int i = 0; i < fields.length(); i++) {
				LayoutField field = LayoutField.parse(fields.optJSONObject(i), section);
				if (field.getName().contains(".")) {
					holderFields.put(field.getName(), field.getName().substring(field.getName().indexOf(".") + 1));
				}
				// A field is a duplicate if its exact name, or the same field written with or
				// without a holder prefix, is already present. Example: after "group.x" is added,
				// holderFields maps "group.x" to "x", so a later "x" finds getKey("x") = "group.x"
				// in the map; in the reverse order, "group.x" finds get("group.x") = "x".
				if(!(section.fieldNameMap.containsKey(field.getName()) || section.fieldNameMap.containsKey(holderFields.getKey(field.getName())) || section.fieldNameMap.containsKey(holderFields.get(field.getName())))) {
					section.sectionFields.add(field);
					section.fieldNameMap.put(field.getName(), field);
				}else {
					duplicateFields.add(field.getName());
				}
			}
		}
		
		// Thrown only after all fields are read, so one error lists every repeated name in the
		// order met.
		if(!duplicateFields.isEmpty()) {
			throw new SDPAPIException("custom.duplicate.fields",4001,duplicateFields);
		}
		
		return section;
	}

	public Layout getLayout() {
		return this.layout;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
		this.sectionJson.put("name", name);
	}

	public Long getId() {
		// isNull is true for both a missing key and JSON null, so either case gives null;
		// Layouts.getSections stores the id as a string, which optLong parses back to a number.
		return this.getSectionJson().isNull("id") ? null : this.getSectionJson().optLong("id");
	}

	public JSONObject getSectionJson() {
		return this.sectionJson;
	}

	public void setSectionJson(JSONObject sectionJson) {
		// Only name is re-read here; attributes, referrer, formType, isSubForm and the parsed
		// field list keep the values set by parse.
		this.name = sectionJson.optString("name");
		this.sectionJson = sectionJson;
	}

	public JSONObject getPosition() {
		return this.sectionJson.optJSONObject("position");
	}

	public String getCollapsedState() {
		return this.sectionJson.optString("collapsed_state");
	}

	public List<LayoutField> getFields() {
		return this.sectionFields;
	}
	
	public Map<String, LayoutField> getFieldNameMap(){
		return this.fieldNameMap;
	}
	

	public String getHelptext() {
		return this.sectionJson.isNull("help_text") ? null : this.sectionJson.optString("help_text");
	}

	public Long getColumnCount() {
		return this.sectionJson.isNull("column_count") ? null : this.sectionJson.optLong("column_count");
	}

	public JSONObject getStyleProperties() {
		return this.sectionJson.isNull("style_properties") ? null : this.sectionJson.optJSONObject("style_properties");
	}

	public boolean isCommon() {
		return this.sectionJson.optBoolean("is_common");
	}

	public Long getEntityID() {
		// When an "entity" object is present, its "id" is returned, or 0 if that key is absent;
		// with no "entity" key the result is null.
		return this.sectionJson.has("entity") ? Long.valueOf(this.sectionJson.getJSONObject("entity").optLong("id"))
				: null;
	}

	/**
	 * Removes the given fields from the live list that getFields returns and, only if something
	 * was removed, rewrites the JSON "fields" array from the remaining fields' attributes in
	 * order; when nothing matched, the JSON is left unchanged.
	 */
	public void removeFields(List<LayoutField> invalidFields) {
		JSONArray fieldArray = new JSONArray();

		List<LayoutField> fields = this.getFields();
		int oldsize = fields.size();
		fields.removeAll(invalidFields);
		int newsize = fields.size();
		if (oldsize != newsize) {
			for (LayoutField field : fields) {
				fieldArray.put(field.getAttributes());
			}

			this.sectionJson.put("fields", fieldArray);
		}

	}

	public JSONObject getAttributes() {
		return this.attributes;
	}

	public String getReferrer() {
		return this.referrer;
	}

	public String getFormType() {
		return this.formType;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
		sectionJson.put("referrer", referrer);
	}

	public boolean isSubForm() {
		return this.isSubForm;
	}

	public void setSubForm(boolean isSubForm) {
		this.isSubForm = isSubForm;
		sectionJson.put("is_subform", isSubForm);
	}

}
