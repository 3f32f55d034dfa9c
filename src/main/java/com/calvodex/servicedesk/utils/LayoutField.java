/*
 * Wraps one layout field's JSON and compares field sets between two entity beans. parse reads the
 * flags, layout attributes and permission from the JSON. It keeps that same object both as
 * attributes and as the backing JSON that the setters write to. getFieldDiff rebuilds fields from
 * two beans through LayoutSection and uses checkDiff to decide which fields to add, update or
 * delete.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutField {

	private LayoutSection section;

	private String name;

	private JSONObject attributes;

	private Long id;

	private Boolean mandatory;

	private Boolean readOnly;

	private Boolean unique;

	private Boolean isPrimary;

	private JSONObject position;

	private String height;

	private String optionsDisplay;

	private String helpText;

	private JSONObject styleProperties;

	private JSONObject permission;

	private boolean isUserAllowed;
	
	private Object templateValue;

	private JSONObject fieldJSON;

	private LayoutField() {}

	/**
	 * Boolean flags default to false when absent. The optional string and object attributes become
	 * null when missing or JSON null. A primary field is forced to be mandatory, and this is also
	 * written into the passed JSON, so the caller's object changes.
	 */
	public static LayoutField parse(JSONObject templateFieldJSON, LayoutSection section) throws Exception {
		LayoutField field = new LayoutField();
		field.name = templateFieldJSON.optString("name");
		field.section = section;
		field.mandatory = templateFieldJSON.optBoolean("mandatory");
		field.readOnly = templateFieldJSON.optBoolean("readonly");
		field.unique = templateFieldJSON.optBoolean("unique");
		field.isPrimary = templateFieldJSON.optBoolean("primary_field");
		if(field.isPrimary){
			field.mandatory = true;
			templateFieldJSON.put("mandatory", true);
		}
		field.attributes = templateFieldJSON;
		field.id = templateFieldJSON.optLong("id");
		field.position = templateFieldJSON.optJSONObject("position");
		field.height = templateFieldJSON.isNull("height") ? null : templateFieldJSON.optString("height");
		field.helpText = templateFieldJSON.isNull("help_text") ? null : templateFieldJSON.optString("help_text");
		field.optionsDisplay = templateFieldJSON.isNull("options_display") ? null : templateFieldJSON.optString("options_display");
		field.styleProperties = templateFieldJSON.isNull("style_properties") ? null : templateFieldJSON.optJSONObject("style_properties");
		field.permission = templateFieldJSON.isNull("permission") ? null : templateFieldJSON.optJSONObject("permission");
		field.fieldJSON = templateFieldJSON;
		return field;
	}
	

	/**
	 * Fields are matched by name. When oldBean is null, the result has only to_add, holding every
	 * new field. Otherwise it always has to_add, to_update and to_delete, where an update means
	 * checkDiff found a change in the attributes.
	 */
	public static Map<String, List<LayoutField>> getFieldDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		Map<String, List<LayoutField>> operations = new HashMap<>();
		LayoutSection newSection = LayoutSection.parse(newBean, null);
		if(oldBean == null){
			List<LayoutField> fields = newSection.getFields();
			operations.put("to_add", fields);
			return operations;
		}
		LayoutSection oldSection = LayoutSection.parse(oldBean, null);
		Map<String, LayoutField> oldFields = oldSection.getFieldNameMap();
		Map<String, LayoutField> newFields = newSection.getFieldNameMap();
		List<LayoutField> toAdd = new ArrayList<>();
		List<LayoutField> toUpdate = new ArrayList<>();
		List<LayoutField> toDelete = new ArrayList<>();
		newFields.forEach((fieldName, field) -> {
			if(oldFields.containsKey(fieldName)){
				if(checkDiff(oldFields.get(fieldName).getAttributes(), field.getAttributes())){
					toUpdate.add(field);
				}
			} else {
				toAdd.add(field);
			}
		});
		oldFields.forEach((fieldName, field) -> {
			if(!newFields.containsKey(fieldName)){
				toDelete.add(field);
			}
		});
		operations.put("to_add", toAdd);
		operations.put("to_update", toUpdate);
		operations.put("to_delete", toDelete);
		return operations;
	}

	/**
	 * Reports a change when the key counts differ, when a key of the new object is missing from
	 * the old one, or when a value's Java class differs. So Integer 5 against Long 5 counts as
	 * changed. Nested objects are compared recursively, arrays with similar, and strings, Long,
	 * Integer and Boolean values by their text. Values of other types with matching classes are
	 * treated as equal.
	 */
	public static boolean checkDiff(JSONObject oldField, JSONObject newField) {
		Iterator<String> fieldAttributes = newField.keys();
		if(oldField.keySet().size() != newField.keySet().size()){
			return true;
		}
		while (fieldAttributes.hasNext()) {
			String attribute = fieldAttributes.next();
			Object oldFieldAttribute = oldField.opt(attribute);
			Object newFieldAttribute = newField.opt(attribute);
			if(oldFieldAttribute == null || !oldFieldAttribute.getClass().getName().equals(newFieldAttribute.getClass().getName())){
				return true;
			}
			if(newFieldAttribute instanceof JSONObject){
				if(checkDiff((JSONObject) oldFieldAttribute, (JSONObject) newFieldAttribute)){
					return true;
				}
			} else if (newFieldAttribute instanceof JSONArray && !((JSONArray) newFieldAttribute).similar(oldFieldAttribute)) {
				return true;
			} else if(newFieldAttribute instanceof String || newFieldAttribute instanceof Long || newFieldAttribute instanceof Boolean  || newFieldAttribute instanceof Integer){
				if(!String.valueOf(oldFieldAttribute).equals(String.valueOf(newFieldAttribute))){
					return true;
				}
			}
				
		}
		return false;
	}

	public Boolean isMandatory(){
		return mandatory;
	}

	/**
	 * Updates the flag and the JSON captured in parse. That JSON stays the same object even after
	 * setAttributes replaces attributes.
	 */
	public void setMandatory(Boolean mandatory){
		this.mandatory = mandatory;
		fieldJSON.put("mandatory", mandatory);
	}

	public Boolean isReadOnly(){
		return readOnly;
	}

	public Boolean isUnique(){
		return unique;
	}

	public Boolean isPrimary() {
		return isPrimary;
	}

	public void setPrimaryField(Boolean isPrimary) {
		this.isPrimary = isPrimary;
		fieldJSON.put("primary_field", isPrimary);
	}

	public LayoutSection getSection() {
		return section;
	}

	public String getName() {
		return name;
	}

	public JSONObject getAttributes() {
		return attributes;
	}

	/**
	 * Reads the id from the current attributes JSON, giving 0 when absent, not from the field set
	 * by parse or setId.
	 */
	public Long getId() {
		return getAttributes().optLong("id");
	}

	public void setId(Long id){
		this.id = id;
	}

	public void setAttributes(JSONObject attributes) {
		this.attributes = attributes;
	}

	public JSONObject getPermission() {
		return permission;
	}

	public JSONObject getPosition() {
		return position;
	}

	public String getHeight() {
		return height;
	}

	public String getOptionsDisplay() {
		return optionsDisplay;
	}

	public String getHelpText() {
		return helpText;
	}

	public JSONObject getStyleProperties() {
		return styleProperties;
	}

	/**
	 * Splits the permission's edit value on commas, so "1,2" gives ["1","2"]. Returns null when
	 * there is no permission or no edit entry; getViewRoles does the same for view.
	 */
	public String[] getEditRoles() {
		return permission == null || permission.isNull("edit") ? null : permission.optString("edit").split(",");
	}

	public String[] getViewRoles() {
		return permission == null || permission.isNull("view") ? null : permission.optString("view").split(",");
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isUserAllowed() {
		return isUserAllowed;
	}

	public void setUserAllowed(boolean isUserAllowed) {
		this.isUserAllowed = isUserAllowed;
	}
	public Object getTemplateValue() {
		return templateValue;
	}

	public void setTemplateValue(Object templateValue) {
		this.templateValue = templateValue;
	}
}
