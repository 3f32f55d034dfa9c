package com.calvodex.sdpod.v3api.bean;

import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import org.json.JSONObject;

/**
 * A product type (a module of the asset tree) as the v3 API shows it: its id, its API name under
 * "name", its names, category and parent. Each fetch method answers the key's value, or the value
 * given when the key is missing or null.
 */
public class ProductTypeBean extends EntityBeanObject {

	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String PARENT = "parent";

	protected Object fetchValue(String key) {
		Object value = opt(key);
		return value == null || value == JSONObject.NULL ? null : value;
	}

	protected Object fetchValue(String key, String innerKey) {
		Object value = fetchValue(key);
		if (value instanceof JSONObject) {
			Object inner = ((JSONObject) value).opt(innerKey);
			return inner == null || inner == JSONObject.NULL ? null : inner;
		}
		return null;
	}

	protected static Long toLong(Object value, Long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.valueOf(value.toString());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	protected static String toString(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	protected static Boolean toBoolean(Object value, Boolean defaultValue) {
		return value == null ? defaultValue : Boolean.valueOf(value.toString());
	}

	public Long fetchID(Long defaultValue) {
		return toLong(fetchValue(ID), defaultValue);
	}

	public String fetchName(String defaultValue) {
		return toString(fetchValue(NAME), defaultValue);
	}

	public Long fetchParentID(Long defaultValue) {
		return toLong(fetchValue(PARENT, ID), defaultValue);
	}

	/**
	 * The parent as a bean of its own; the value given when the parent is missing or only an id.
	 */
	public ProductTypeBean fetchParent(ProductTypeBean defaultValue) {
		Object parent = fetchValue(PARENT);
		return parent instanceof ProductTypeBean ? (ProductTypeBean) parent : defaultValue;
	}

	public void setParent(ProductTypeBean parent) {
		put(PARENT, parent == null ? JSONObject.NULL : parent);
	}

	/**
	 * Fills the names the bean lacks from its module (the module registry of the help desk).
	 */
	public void populateBeanObject() {
		SDModule module = SDModuleUtil.getModuleDetails(getId());
		if (module == null) {
			return;
		}
		putIfMissing(NAME, module.getName());
		putIfMissing("api_plural_name", module.getApiPluralName());
		putIfMissing("display_name", module.getDisplayValue());
		putIfMissing("display_plural_name", module.getDisplayPluralName());
	}

	protected void putIfMissing(String key, Object value) {
		if (fetchValue(key) == null && value != null) {
			put(key, value);
		}
	}
}
