package com.calvodex.sdpod.v3api.entity;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity made at run time for a module of the product (a custom module, or a sub-module of
 * one). It takes the definition of a template entity from the registry, under its own name and
 * path, with the module's own fields added.
 */
public class DynamicEntity extends Entity {

	private final Long moduleId;
	private final Long subModuleId;
	private final String portal;
	private final boolean dynamic;

	public DynamicEntity(Entity templateEntity, String name, String path, String pluralName, Long moduleId, Long subModuleId) {
		this(templateEntity, name, name, path, pluralName, moduleId, subModuleId, null, null, null, true);
	}

	public DynamicEntity(Entity templateEntity, String name, String displayName, String path, String pluralName, Long moduleId, Long subModuleId,
			Set<String> combinedUniqueFields, Map<String, JSONObject> fields, String portal, boolean isDynamicEntity) {
		super(name, definitionFrom(templateEntity, displayName, path, pluralName, fields));
		this.moduleId = moduleId;
		this.subModuleId = subModuleId;
		this.portal = portal;
		this.dynamic = isDynamicEntity;
		if (combinedUniqueFields != null) {
			this.combinedUniqueFields.addAll(combinedUniqueFields);
		}
	}

	public DynamicEntity(JSONObject entityJSON, Long moduleId, Long subModuleId, Boolean isDynamicEntity, String portal) {
		super(entityJSON.getString("name"), entityJSON);
		this.moduleId = moduleId;
		this.subModuleId = subModuleId;
		this.portal = portal;
		this.dynamic = Boolean.TRUE.equals(isDynamicEntity);
	}

	private static JSONObject definitionFrom(Entity template, String displayName, String path, String pluralName, Map<String, JSONObject> fields) {
		// The template's definition is taken whole (its fields and classes); the entity's parent is
		// the template's (the parent module a sub-module's template names), not the template.
		JSONObject definition = template != null && template.definition != null ? new JSONObject(template.definition.toString()) : new JSONObject();
		definition.remove("extends");
		if (template != null && template.getParentEntityName() != null) {
			definition.put("extends", template.getParentEntityName());
		}
		definition.put("display_name", displayName);
		definition.put("path", path);
		definition.put("plural_name", pluralName);
		if (fields != null) {
			JSONArray fieldArray = definition.optJSONArray("fields");
			if (fieldArray == null) {
				fieldArray = new JSONArray();
				definition.put("fields", fieldArray);
			}
			for (Map.Entry<String, JSONObject> field : fields.entrySet()) {
				JSONObject fieldJSON = new JSONObject(field.getValue().toString());
				fieldJSON.put("name", field.getKey());
				fieldArray.put(fieldJSON);
			}
		}
		return definition;
	}

	public Long getModuleId() {
		return moduleId;
	}

	public Long getSubModuleId() {
		return subModuleId;
	}

	public String getPortal() {
		return portal;
	}

	@Override
	public boolean isDynamicEntity() {
		return dynamic;
	}
}
