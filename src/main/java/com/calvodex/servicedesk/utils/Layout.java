/*
 * Builds a form layout from JSON. parse turns each section into a LayoutSection, then gathers the
 * sections' fields into one ordered list plus name-keyed field and permission maps. Field names
 * that clash are rejected. The getters return the live internal collections.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class Layout {

	private final List<LayoutSection> sections = new ArrayList<>();

	private final List<LayoutField> fields = new ArrayList<>();

	private final HashMap<String, JSONObject> fieldNamePermissionMap = new HashMap<>();

	private JSONObject attributes;

	private final Map<String, LayoutField> fieldNameMap = new HashMap<>();

	private String name;

	private Layout() {}

	public static Layout parse(JSONObject layoutJSON) throws Exception {
		Layout layout = new Layout();

		layout.attributes = layoutJSON;
		layout.name = layoutJSON.optString("name");
		List<String> duplicateFields = new ArrayList<>();
		// Maps each dotted name to its part after the first dot, so that a prefixed name and its
		// bare form count as the same field.
		DualHashBidiMap map = new DualHashBidiMap();
		JSONArray sections = layoutJSON.optJSONArray("sections");

		if (sections != null) {
			for (int j = 0; j < sections.length(); j++) {
				LayoutSection section = LayoutSection.parse(sections.optJSONObject(j), layout);
				layout.sections.add(section);
				List<LayoutField> sectionFields = section.getFields();
				for (int index = 0; index < sectionFields.size(); index++) {
					LayoutField field = sectionFields.get(index);
					if (field.getName().contains(".")) {
						map.put(field.getName(), field.getName().substring(field.getName().indexOf(".")+1));
					}
					// A field is a duplicate if its exact name is taken, if a taken dotted name
					// has it as its suffix, or if its own suffix is taken. For example, after
					// udf_fields.txt1 a later txt1 is rejected, and the same holds in the reverse
					// order.
					if(!layout.fieldNameMap.containsKey(field.getName()) && !layout.fieldNameMap.containsKey(map.getKey(field.getName())) && !layout.fieldNameMap.containsKey(map.get(field.getName()))) {
						layout.fields.add(field);
						layout.fieldNameMap.put(field.getName(), field);
						layout.fieldNamePermissionMap.put(field.getName(), field.getPermission());
					} else {
						duplicateFields.add(field.getName());
					}
				}
				// The check runs after each section and the list is never cleared. Parsing
				// therefore stops at the first section that contains a clash, with error 4001
				// naming every duplicate found so far.
				if(!duplicateFields.isEmpty()) {
					throw new SDPAPIException(4001, "Duplicate Field(s) "+duplicateFields);
				}
			}
		}
		return layout;
	}

	public List<String> getFieldNames() {
		List<String> fieldNames = new ArrayList<>();
		this.getFields().forEach(field -> {
			fieldNames.add(field.getName());
		});
		return fieldNames;
	}

	public LayoutField getField(String fieldName) {
		return fieldNameMap.get(fieldName);
	}

	public JSONObject getAttributes() {
		return attributes;
	}

	public String getName() {
		return name;
	}

	public List<LayoutSection> getSections() {
		return sections;
	}

	public List<LayoutField> getFields() {
		return fields;
	}

	public HashMap<String, JSONObject> getFieldNamePermissionMap() {
		return fieldNamePermissionMap;
	}

	public Map<String, LayoutField> getFieldNameMap() {
		return fieldNameMap;
	}
}
