package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields of the configurations of features and sub-entities, as conf/configuration-meta.json
 * defines them: under "features" and "sub_entities", each feature's or sub-entity module's name
 * with its fields (ConfigField definitions; a field with parent_field_name is a child of that
 * field). A feature or sub-entity not named there has no configuration fields.
 */
public class ConfigurationMetaUtil {

	private static final Logger LOGGER = Logger.getLogger(ConfigurationMetaUtil.class.getName());

	private static JSONObject meta = null;

	private ConfigurationMetaUtil() {
	}

	private static synchronized JSONObject getMeta() {
		if (meta == null) {
			File file = new File(System.getProperty("server.home", "server"), "conf" + File.separator + "configuration-meta.json");
			try {
				meta = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "The configuration fields could not be read from " + file, e);
				meta = new JSONObject();
			}
		}
		return meta;
	}

	private static Map<String, ConfigField> getConfigFieldMap(String kind, String name) {
		Map<String, ConfigField> fieldMap = new LinkedHashMap<>();
		JSONObject ofKind = getMeta().optJSONObject(kind);
		JSONArray fields = ofKind == null || name == null ? null : ofKind.optJSONArray(name);
		if (fields != null) {
			for (int i = 0; i < fields.length(); i++) {
				ConfigField field = new ConfigField(fields.getJSONObject(i));
				fieldMap.put(field.getName(), field);
			}
			for (ConfigField field : fieldMap.values()) {
				if (field.getParentField() != null && fieldMap.containsKey(field.getParentField())) {
					fieldMap.get(field.getParentField()).addChildField(field);
				}
			}
		}
		return fieldMap;
	}

	/**
	 * The configuration fields of the feature ("nonlogin" ...), by name.
	 */
	public static Map<String, ConfigField> getFeatureConfigFieldMap(String featureName) {
		return getConfigFieldMap("features", featureName);
	}

	/**
	 * The configuration fields of the sub-entity module, by name.
	 */
	public static Map<String, ConfigField> getSubEntityConfigFieldMap(Long subEntityId) {
		return getConfigFieldMap("sub_entities", SDModuleUtil.getEntityName(subEntityId));
	}

	/**
	 * Checks the field's value in the configuration: no more entries than its limit, and, where
	 * the value (or an entry's "field") names a field of the module, a field the module has and
	 * this configuration field allows. A wrong value throws 4001 with the field's name.
	 */
	public static void validateField(JSONObject configJSON, ConfigField fieldConfig, Long moduleId, Map<String, ConfigField> configFieldMap) throws Exception {
		Object value = configJSON.opt(fieldConfig.getName());
		if (value == null || value == JSONObject.NULL) {
			if (fieldConfig.isMandatory()) {
				throw new SDPAPIException(4001, fieldConfig.getName());
			}
			return;
		}
		if (value instanceof JSONArray) {
			JSONArray values = (JSONArray) value;
			if (fieldConfig.getLimit() != null && values.length() > fieldConfig.getLimit()) {
				throw new SDPAPIException(4001, fieldConfig.getName());
			}
			for (int i = 0; i < values.length(); i++) {
				Object entry = values.get(i);
				validateFieldName(entry instanceof JSONObject ? ((JSONObject) entry).opt("field") : entry, fieldConfig, moduleId);
			}
		} else {
			validateFieldName(value instanceof JSONObject ? ((JSONObject) value).opt("field") : value, fieldConfig, moduleId);
		}
	}

	private static void validateFieldName(Object fieldName, ConfigField fieldConfig, Long moduleId) throws Exception {
		if (!(fieldName instanceof String) || !"field".equals(fieldConfig.getDefinition().optString("value_type", null))) {
			return;
		}
		SDModule module = SDModuleUtil.getModuleDetails(moduleId);
		Field field = module == null ? null : module.getFieldByName((String) fieldName);
		if (field == null || !fieldConfig.isFieldNameAllowed(field.getName()) || !fieldConfig.isFieldTypeAllowed(field.getType()) || !fieldConfig.isFieldDisplayTypeAllowed(field.getDisplayType())) {
			throw new SDPAPIException(4001, fieldConfig.getName());
		}
	}

	/**
	 * The configuration as a caller outside the product sees it: the values of internal fields
	 * are left out.
	 */
	public static void transformField(JSONObject configJSON, ConfigField fieldConfig, Long moduleId, Map<String, ConfigField> configFieldMap) throws Exception {
		if (fieldConfig.isInternal()) {
			configJSON.remove(fieldConfig.getName());
		}
	}
}
