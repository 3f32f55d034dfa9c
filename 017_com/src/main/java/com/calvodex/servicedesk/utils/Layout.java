/*
 * Wraps a layout JSON object, reading its id and name at once but turning the fields nested under
 * each of its sections into LayoutField objects only when first asked. getLayoutFields,
 * getFieldNames and getLayoutFieldsMap all depend on populateLayoutFields, which fills the shared
 * field list once. The name list and the id-to-name map are derived from that list and cached
 * beside it. Each LayoutField keeps its own JSON and reads its flags, default value and grid
 * position from it on every call.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Layout {

	private static final String ID = "id"; 
	private static final String NAME = "name";
	private static final String FIELDS = "fields";
	private static final String SECTIONS = "sections";
	
	/**
	 * Stays null when the JSON has no id key; name likewise stays null when its key is absent.
	 */
	private Long id = null;
	private String name = null;
	private JSONObject layout = null;
	/**
	 * The three caches below are null until first requested and, once built, are reused for the
	 * life of the object.
	 */
	private List<LayoutField> layoutFields = null;
	private List<String> layoutFieldNames = null;
	private HashMap<Long,String> layoutFieldsMap = null;
	
	/**
	 * Private so that instances come only through getLayout.
	 */
	private Layout(JSONObject layout) {
		this.layout = layout;
		this.id = layout.has(ID) ? layout.getLong(ID) : null;
		this.name = layout.optString(NAME, null);
	}
	
	public static Layout getLayout(JSONObject layout) {
		return new Layout(layout);
	}
	
	public List<LayoutField> getLayoutFields() {		
		
		if(this.layoutFields == null) {
			populateLayoutFields();
		}

		return this.layoutFields;
	}
	
	/**
	 * Maps field id to field name. A field without an id lands under the null key, and when two
	 * fields share an id the later field's name wins because put overwrites the earlier one.
	 */
	public HashMap<Long, String> getLayoutFieldsMap() {
		
		if (this.layoutFieldsMap == null) {
			populateLayoutFields();
			layoutFieldsMap = new HashMap<>();
			for(LayoutField field : layoutFields) {
				layoutFieldsMap.put(field.getId(), field.getName());
			}
		}
		
		return layoutFieldsMap;
	}

	public List<String> getFieldNames() {

		if (this.layoutFieldNames == null) {
			List<LayoutField> fieldList = getLayoutFields();
			List<String> fieldNames = new ArrayList<>();
			fieldList.forEach(field -> fieldNames.add(field.getName()));
			// Wrapped as unmodifiable, so a caller that adds or removes names gets an
			// UnsupportedOperationException instead of altering the cache.
			this.layoutFieldNames = Collections.unmodifiableList(new ArrayList<>(fieldNames));
		}

		return this.layoutFieldNames;
	}
	
	/**
	 * Flattens fields in section order, then in field order within each section: sections holding
	 * 2 and 3 fields give a five-element list. Does nothing when the wrapped JSON is null or the
	 * list is already built.
	 */
	private void populateLayoutFields() {
		if(this.layout != null) {
			if(this.layoutFields == null) {
				List<LayoutField> layoutFields = new ArrayList<>();
				JSONArray sections = this.layout.optJSONArray(SECTIONS);
				for(int i=0; i < sections.length(); i++) {
					JSONArray fields = sections.getJSONObject(i).optJSONArray(FIELDS);
					for(int j=0; j < fields.length(); j++) {
						JSONObject fieldJSON = fields.getJSONObject(j);
						LayoutField field = new LayoutField(fieldJSON);
						layoutFields.add(field);
					}
				}
				this.layoutFields = Collections.unmodifiableList(layoutFields);
			}
		}
	}

	public Long getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public static class LayoutField {
		
		private static final String MANDATORY = "mandatory";
		private static final String COL = "col";
		private static final String ROW = "row";
		private static final String COL_SIZE = "col_size";
		private static final String ROW_SIZE = "row_size";
		private static final String READONLY = "readonly";
		private static final String DEF_VALUE = "default_value";
		private static final String POSITION = "position";
		
		private Long id = null;
		private String name = null;
		private JSONObject fieldJSON = null;
		
		/**
		 * Keeps the raw JSON so the accessors below read values from it on demand rather than
		 * copying each one here.
		 */
		public LayoutField(JSONObject fieldJSON) {
			this.fieldJSON = fieldJSON;
			this.id = fieldJSON.has(ID) ? fieldJSON.getLong(ID) : null;
			this.name = fieldJSON.optString(NAME, null);
		}
		
		public Long getId() {
			return this.id;
		}
		
		public String getName() {
			return this.name;
		}
		
		/**
		 * optBoolean yields false when the key is absent or cannot be read as a boolean.
		 */
		public boolean isMandatory() {
			return this.fieldJSON.optBoolean(MANDATORY);
		}
		
		public boolean isReadonly() {
			return this.fieldJSON.optBoolean(READONLY);
		}
		
		public String getDefaultValue() {
			return this.fieldJSON.optString(DEF_VALUE, null);
		}
		
		/**
		 * The position getters return 0 both when there is no position object and when the
		 * position lacks the requested key, so a 0 cannot tell a missing value from a real zero.
		 */
		public int getRow() {
			if(this.fieldJSON.has(POSITION)) {
				return this.fieldJSON.getJSONObject(POSITION).optInt("row");
			}
			return 0;
		}
		
		public int getColumn() {
			if(this.fieldJSON.has(POSITION)) {
				return this.fieldJSON.getJSONObject(POSITION).optInt("col");
			}
			return 0;
		}
		
		public int getRowSize() {
			if(this.fieldJSON.has(POSITION)) {
				return this.fieldJSON.getJSONObject(POSITION).optInt("row_size");
			}
			return 0;
		}
		
		public int getColumnSize() {
			if(this.fieldJSON.has(POSITION)) {
				return this.fieldJSON.getJSONObject(POSITION).optInt("col_size");
			}
			return 0;
		}
	}
}
