/*
 * Holds one sub-entity description, built only through parse from its JSON. parse reads its id,
 * names, sub and parent entity objects, collection and sub-form flags, tuple properties,
 * relational mapping and portal, and keeps the source JSON for getSubEntityAsJson.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

public class SubEntity {

	private Long id;
	private String name;
	private String displayName;
	private String singularName;
	private JSONObject subEntityObj;
	private JSONObject parentObj;
	private boolean isCollection;
	private boolean isSubForm;
	private JSONObject tupleProperties;
	private String relationalMapping;
	private JSONObject portal;
	private JSONObject subEntityAsJson;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getSingularName() {
		return singularName;
	}

	public JSONObject getSubEntityObj() {
		return subEntityObj;
	}

	public JSONObject getParentObj() {
		return parentObj;
	}

	public boolean isCollection() {
		return isCollection;
	}

	public boolean isSubForm() {
		return isSubForm;
	}

	public JSONObject getTupleProperties() {
		return tupleProperties;
	}

	public String getRelationalMapping() {
		return relationalMapping;
	}

	public JSONObject getPortal() {
		return portal;
	}

	public JSONObject getSubEntityAsJson() {
		return subEntityAsJson;
	}

	/**
	 * Private, so parse is the only way to create an instance.
	 */
	private SubEntity() {
	}

	/**
	 * name, display_name, singular_name, sub_entity, parent_entity, collection, is_subform and
	 * portal are required, and org.json throws if any is missing or mistyped. A missing id becomes
	 * 0 through optLong.
	 */
	public static SubEntity parse(JSONObject subEntityJson) {
		SubEntity subEntity = new SubEntity();
		subEntity.id = subEntityJson.optLong("id");
		subEntity.name = subEntityJson.getString("name");
		subEntity.displayName = subEntityJson.getString("display_name");
		subEntity.singularName = subEntityJson.getString("singular_name");
		subEntity.subEntityObj = subEntityJson.getJSONObject("sub_entity");
		subEntity.parentObj = subEntityJson.getJSONObject("parent_entity");
		subEntity.isCollection = subEntityJson.getBoolean("collection");
		subEntity.isSubForm = subEntityJson.getBoolean("is_subform");
		// Optional: an absent key or JSON null gives a null field.
		subEntity.tupleProperties = subEntityJson.isNull("tuple_properties") ? null
				: subEntityJson.getJSONObject("tuple_properties");
		subEntity.relationalMapping = subEntityJson.isNull("relational_mapping") ? null
				: subEntityJson.getString("relational_mapping");
		subEntity.portal = subEntityJson.getJSONObject("portal");
		// Keeps the input object itself, so later changes to that JSON show through this getter.
		subEntity.subEntityAsJson = subEntityJson;

		return subEntity;
	}
}
