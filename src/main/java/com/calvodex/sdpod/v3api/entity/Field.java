package com.calvodex.sdpod.v3api.entity;

import java.util.List;

import org.json.JSONObject;

/**
 * A field of an entity, read from its definition in the entity registry
 * (conf/v3api-entities.json). The definition's keys: name, display_name, type (FieldType, in any
 * case), relational_mapping ("Table.COLUMN" where the value is stored), entity (the referred
 * entity of a reference field), collection (many values, in a mapping table), mandatory,
 * identifier, internal, read_only, unique, partial (shown when the entity is referred to),
 * list_view (shown in lists by default), default, constraints (max-len, regex, only-num, ...),
 * group, udf_holder (holds the entity's additional fields), selectable, html, image, encrypted,
 * standalone_crud, dummy (no column of its own), add_reference_entity, display_key.
 */
public class Field {

	protected final JSONObject definition;
	protected Entity entity;
	protected final String name;
	protected final String type;
	protected final FieldType fieldType;
	protected String tableName;
	protected String columnName;
	protected final String refEntityName;

	public Field(JSONObject definition) {
		this(null, definition);
	}

	public Field(Entity entity, JSONObject definition) {
		this.entity = entity;
		this.definition = definition;
		this.name = definition.optString("name", null);
		this.refEntityName = definition.optString("entity", null);
		String typeName = definition.optString("type", null);
		if (typeName == null && refEntityName != null) {
			typeName = FieldType.REFERED_FIELD.name();
		}
		this.type = typeName == null ? "string" : typeName.toLowerCase();
		this.fieldType = FieldType.getFieldType(typeName);
		String mapping = definition.optString("relational_mapping", null);
		if (mapping != null && mapping.contains(".")) {
			this.tableName = mapping.substring(0, mapping.indexOf('.'));
			this.columnName = mapping.substring(mapping.indexOf('.') + 1);
		}
	}

	void setEntity(Entity entity) {
		this.entity = entity;
	}

	public JSONObject getDefinition() {
		return definition;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getName() {
		return name;
	}

	public String getDisplay_name() {
		return definition.optString("display_name", name);
	}

	public String getDisplayName() {
		return getDisplay_name();
	}

	/**
	 * The display name as shown, through the product's i18n when it is a key.
	 */
	public String getDisplayValue() {
		String displayName = getDisplay_name();
		try {
			return com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(displayName);
		} catch (Exception e) {
			return displayName;
		}
	}

	public String getDisplayKey() {
		return definition.optString("display_key", null);
	}

	/**
	 * The type's name in lower case, as the definition gives it ("long", "datetime").
	 */
	public String getType() {
		return type;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public String getDisplayType() {
		return definition.optString("display_type", type);
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getRefEntityName() {
		return refEntityName;
	}

	/**
	 * The referred entity of a reference field, looked up when first asked; null for other
	 * fields.
	 */
	public Entity getRefEntity() {
		return refEntityName == null ? null : Entity.getByName(refEntityName);
	}

	public Long getId() {
		return definition.has("id") ? definition.optLong("id") : null;
	}

	public String getGroup() {
		return definition.optString("group", null);
	}

	public boolean isGroupHolder() {
		return definition.optBoolean("group_holder");
	}

	public boolean isCollection() {
		return definition.optBoolean("collection");
	}

	public boolean isMandatory() {
		return definition.optBoolean("mandatory");
	}

	public boolean isIdentifier() {
		return definition.optBoolean("identifier");
	}

	public boolean isInternal() {
		return definition.optBoolean("internal");
	}

	public boolean isReadOnly() {
		return definition.optBoolean("read_only");
	}

	public boolean isReadonly() {
		return isReadOnly();
	}

	public boolean isEditable() {
		return !isReadOnly() && definition.optBoolean("editable", true);
	}

	public boolean isUnique() {
		return definition.optBoolean("unique");
	}

	public boolean isNullable() {
		return definition.optBoolean("nullable", !isMandatory());
	}

	public boolean isPartialField() {
		return definition.optBoolean("partial") || isIdentifier();
	}

	public boolean isDefaultFieldInListView() {
		return definition.optBoolean("list_view", true);
	}

	public boolean isFieldForListView() {
		return definition.optBoolean("list_view", true) || isPartialField();
	}

	public boolean isSelectable() {
		return definition.optBoolean("selectable", fieldType == FieldType.REFERED_FIELD);
	}

	public boolean isHtml() {
		return fieldType == FieldType.HTML || definition.optBoolean("html");
	}

	public boolean isImage() {
		return fieldType == FieldType.IMAGE || definition.optBoolean("image");
	}

	public boolean isEncrypted() {
		return definition.optBoolean("encrypted") || fieldType == FieldType.PASSWORD;
	}

	public boolean isPIIField() {
		return definition.optBoolean("pii");
	}

	public boolean needIndex() {
		return definition.optBoolean("index");
	}

	public boolean isFormField() {
		return definition.optBoolean("form_field", !isInternal());
	}

	public boolean isUDFFieldHolder() {
		return definition.optBoolean("udf_holder");
	}

	public boolean isDynamicField() {
		return false;
	}

	public boolean isStandaloneCRUD() {
		return definition.optBoolean("standalone_crud");
	}

	/**
	 * A field with no column of its own (filled by its handler or transformer).
	 */
	public boolean isDummyColumn() {
		return definition.optBoolean("dummy") || columnName == null;
	}

	/**
	 * Whether the value is a string in the database: text, html, colour and password fields.
	 */
	public boolean isStringInDB() {
		switch (fieldType) {
		case STRING:
		case HTML:
		case COLOR:
		case PASSWORD:
		case IMAGE:
			return true;
		default:
			return false;
		}
	}

	public boolean hasDefaultValue() {
		return definition.has("default") && !definition.isNull("default");
	}

	public Object getDefaultValue() {
		return hasDefaultValue() ? definition.get("default") : null;
	}

	public boolean isAddRefEntityEnabled() {
		return definition.has("add_reference_entity");
	}

	/**
	 * When a referred entity given in full is added with this entity: "before" or "after".
	 */
	public String getAddRefEntity() {
		return definition.optString("add_reference_entity", null);
	}

	public String getSingularFieldName() {
		return definition.optString("singular_name", name);
	}

	public String getUdfModuleName() {
		return definition.optString("udf_module", null);
	}

	public String getUdfTemplateTableName() {
		return definition.optString("udf_template_table", null);
	}

	public String getUdfTemplateTablePK() {
		return definition.optString("udf_template_table_pk", null);
	}

	public String getDfsModuleName() {
		return definition.optString("dfs_module", null);
	}

	public String getAttachmetColumnName() {
		return definition.optString("attachment_column", null);
	}

	/**
	 * The security attributes of a field that holds code or secrets (its "type" among them); null
	 * for a plain field.
	 */
	public JSONObject getSecurityAttr() {
		return definition.optJSONObject("security_attr");
	}

	public JSONObject getConstraints() {
		JSONObject constraints = definition.optJSONObject("constraints");
		return constraints == null ? new JSONObject() : constraints;
	}

	/**
	 * The digits kept after the decimal point (constraint max-precision), as text; null when unset.
	 */
	public String getMaxPrecision() {
		return getConstraints().has("max-precision") ? getConstraints().get("max-precision").toString() : null;
	}

	/**
	 * The decimal places of a decimal field, as text; null when unset.
	 */
	public String getDecimal() {
		return definition.has("decimal") ? definition.get("decimal").toString() : getMaxPrecision();
	}

	/**
	 * The limits of a collection field; null when it has none.
	 */
	public List<TupleProperty> getTuplePropertyList() {
		return definition.has("tuple_properties") ? TupleProperty.parse(definition.get("tuple_properties")) : null;
	}

	@Override
	public String toString() {
		return (entity == null ? "" : entity.getName() + ".") + name;
	}
}
