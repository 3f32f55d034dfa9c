package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An association between two modules (module_relationship): the association module itself (a
 * module of the association category, whose records link a record of the source module to one of
 * the destination module), the two modules, the cardinality seen from the source, the table that
 * holds the links, and how each side names and shows the association.
 */
public class ModuleRelationship extends EntityBeanObject {

	/**
	 * The fields of an association, by their names in the API.
	 */
	public enum ModuleRelationshipField {
		SOURCE_MODULE("source_module"), DESTINATION_MODULE("destination_module"), CARDINALITY("cardinality"), TABLENAME("table_name"),
		SOURCE_API_NAME("source_api_name"), SOURCE_API_PLURAL_NAME("source_api_plural_name"), SOURCE_DISPLAY_NAME("source_display_name"),
		DESTINATION_API_NAME("destination_api_name"), DESTINATION_API_PLURAL_NAME("destination_api_plural_name"),
		DESTINATION_DISPLAY_NAME("destination_display_name"), SOURCE_CRITERIA("source_criteria"), DESTINATION_CRITERIA("destination_criteria"),
		SOURCE_FILTER("source_filter"), DESTINATION_FILTER("destination_filter"), ASSOCIATION_TYPE("association_type"), INACTIVE("inactive");

		private final String name;

		ModuleRelationshipField(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public String getName() {
		return optString("name", null);
	}

	public JSONObject getSourceModule() {
		return getEntityBeanObject(ModuleRelationshipField.SOURCE_MODULE.getName());
	}

	public JSONObject getDestinationModule() {
		return getEntityBeanObject(ModuleRelationshipField.DESTINATION_MODULE.getName());
	}

	public Long getSourceModuleID() {
		return getEntityBeanObject(ModuleRelationshipField.SOURCE_MODULE.getName()).getId();
	}

	public Long getDestinationModuleID() {
		return getEntityBeanObject(ModuleRelationshipField.DESTINATION_MODULE.getName()).getId();
	}

	public Long getCategoryId() {
		EntityBeanObject category = getEntityBeanObject("category");
		return category == null ? null : category.getId();
	}

	/**
	 * one_to_one, one_to_many, many_to_one or many_to_many, as the source sees it.
	 */
	public String getCardinality() {
		return optString(ModuleRelationshipField.CARDINALITY.getName(), null);
	}

	public String getTableName() {
		return optString(ModuleRelationshipField.TABLENAME.getName(), null);
	}

	public String getSourceApiName() {
		return optString(ModuleRelationshipField.SOURCE_API_NAME.getName(), null);
	}

	public String getSourceApiPluralName() {
		return optString(ModuleRelationshipField.SOURCE_API_PLURAL_NAME.getName(), null);
	}

	public String getSourceDisplayName() {
		return optString(ModuleRelationshipField.SOURCE_DISPLAY_NAME.getName(), null);
	}

	public String getDestinationApiName() {
		return optString(ModuleRelationshipField.DESTINATION_API_NAME.getName(), null);
	}

	public String getDestinationApiPluralName() {
		return optString(ModuleRelationshipField.DESTINATION_API_PLURAL_NAME.getName(), null);
	}

	public String getDestinationDisplayName() {
		return optString(ModuleRelationshipField.DESTINATION_DISPLAY_NAME.getName(), null);
	}

	/**
	 * The rule that limits the source records that may be linked (a criteria array); null when none.
	 */
	public JSONArray getSourceCriteria() {
		return toCriteria(opt(ModuleRelationshipField.SOURCE_CRITERIA.getName()));
	}

	public JSONArray getDestinationCriteria() {
		return toCriteria(opt(ModuleRelationshipField.DESTINATION_CRITERIA.getName()));
	}

	private static JSONArray toCriteria(Object value) {
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		if (value instanceof String && ((String) value).trim().startsWith("[")) {
			return new JSONArray((String) value);
		}
		return null;
	}

	/**
	 * The fields of the source module shown to filter it (a JSON array of {"name"} as text); null
	 * when none.
	 */
	public String getSourceFilter() {
		Object filter = opt(ModuleRelationshipField.SOURCE_FILTER.getName());
		return filter == null || filter == JSONObject.NULL ? null : filter.toString();
	}

	public String getDestinationFilter() {
		Object filter = opt(ModuleRelationshipField.DESTINATION_FILTER.getName());
		return filter == null || filter == JSONObject.NULL ? null : filter.toString();
	}

	/**
	 * The kind of link the association makes (its name from each side); null for an association
	 * whose links each name their own.
	 */
	public AssociationTypeBean getAssociationType() {
		EntityBeanObject type = getEntityBeanObject(ModuleRelationshipField.ASSOCIATION_TYPE.getName());
		if (type == null || type instanceof AssociationTypeBean) {
			return (AssociationTypeBean) type;
		}
		AssociationTypeBean bean = new AssociationTypeBean();
		bean.setEntity(type.getEntityObject());
		for (String key : type.keySet()) {
			bean.put(key, type.get(key));
		}
		bean.setPartialObject(true);
		return bean;
	}

	public Long getAssociationTypeID() {
		EntityBeanObject type = getEntityBeanObject(ModuleRelationshipField.ASSOCIATION_TYPE.getName());
		return type == null ? null : type.getId();
	}

	public boolean isNotActive() {
		return optBoolean(ModuleRelationshipField.INACTIVE.getName(), false);
	}

	/**
	 * The module, among the two, in which the association is looked at (as the response shows it).
	 */
	public void setCreatedIn(JSONObject module) {
		put("created_in", module == null ? JSONObject.NULL : module);
	}
}
