package com.calvodex.sdpod.v3api.bean;

/**
 * An asset module (asset_module): a product type with its asset category, asset type, icon, state
 * flags and place in the hierarchy.
 */
public class AssetModuleBean extends ProductTypeBean {

	public String fetchAPIPluralName(String defaultValue) {
		return toString(fetchValue("api_plural_name"), defaultValue);
	}

	public String fetchDisplayName(String defaultValue) {
		return toString(fetchValue("display_name"), defaultValue);
	}

	public String fetchDisplayPluralName(String defaultValue) {
		return toString(fetchValue("display_plural_name"), defaultValue);
	}

	public String fetchInternalName(String defaultValue) {
		return toString(fetchValue("internal_name"), defaultValue);
	}

	public Long fetchCategoryID(Long defaultValue) {
		return toLong(fetchValue("category", ID), defaultValue);
	}

	public String fetchCategoryName(String defaultValue) {
		return toString(fetchValue("category", NAME), defaultValue);
	}

	public Long fetchAssetCategoryID(Long defaultValue) {
		return toLong(fetchValue("asset_category", ID), defaultValue);
	}

	public String fetchAssetCategoryName(String defaultValue) {
		return toString(fetchValue("asset_category", NAME), defaultValue);
	}

	public Long fetchAssetTypeID(Long defaultValue) {
		return toLong(fetchValue("asset_type", ID), defaultValue);
	}

	public String fetchAssetTypeName(String defaultValue) {
		return toString(fetchValue("asset_type", NAME), defaultValue);
	}

	public Long fetchIconID(Long defaultValue) {
		return toLong(fetchValue("icon", ID), defaultValue);
	}

	public String fetchIconURL(String defaultValue) {
		return toString(fetchValue("icon", "url"), defaultValue);
	}

	public Boolean fetchInactive(Boolean defaultValue) {
		return toBoolean(fetchValue("inactive"), defaultValue);
	}

	public Boolean fetchIsChildAllowed(Boolean defaultValue) {
		return toBoolean(fetchValue("is_child_allowed"), defaultValue);
	}

	public Boolean fetchIsDefault(Boolean defaultValue) {
		return toBoolean(fetchValue("is_default"), defaultValue);
	}

	public Boolean fetchIsDeletable(Boolean defaultValue) {
		return toBoolean(fetchValue("is_deletable"), defaultValue);
	}

	public Integer fetchHierarchyLevel(Integer defaultValue) {
		Long level = toLong(fetchValue("hierarchy_level"), null);
		return level == null ? defaultValue : Integer.valueOf(level.intValue());
	}

	public String fetchEntityType(String defaultValue) {
		return toString(fetchValue("entity_type"), defaultValue);
	}
}
