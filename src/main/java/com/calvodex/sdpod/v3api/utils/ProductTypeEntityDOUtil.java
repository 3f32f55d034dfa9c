package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

/**
 * The product types answered from this server's tables: a product type is a module
 * (EntityDefinition, through getEntityDefinitionDOUtil) with its row of ComponentType (through
 * getComponentTypeDOUtil) under the same id. An unknown id answers null.
 */
public class ProductTypeEntityDOUtil implements ProductTypeEntity
{
	private static ProductTypeEntityDOUtil util = null;

	public static ProductTypeEntityDOUtil getInstance()
	{
		if(util == null) {
			util = new ProductTypeEntityDOUtil();
		}
		return util;
	}

	public ComponentTypeDOUtil getComponentTypeDOUtil()
	{
		return ComponentTypeDOUtil.getInstance();
	}

	public EntityDefinitionDOUtil getEntityDefinitionDOUtil()
	{
		return EntityDefinitionDOUtil.getInstance();
	}

	private SDModule getModule(Long id)
	{
		return getEntityDefinitionDOUtil().getModule(id);
	}

	@Override
	public Long getID(String apiName)
	{
		return getEntityDefinitionDOUtil().getID(apiName);
	}

	@Override
	public Long getIDFromDisplayName(String displayName)
	{
		return getEntityDefinitionDOUtil().getIDFromDisplayName(displayName);
	}

	@Override
	public Long getIDFromInternalName(String internalName)
	{
		Long id = getComponentTypeDOUtil().getIDFromInternalName(internalName);
		return getModule(id) == null ? null : id;
	}

	/**
	 * The product type with its names, parent, category, asset category and type.
	 */
	@Override
	public ProductTypeBean getBeanObject(Long id) throws Exception
	{
		SDModule module = getModule(id);
		if(module == null) {
			return null;
		}
		ProductTypeBean beanObject = new ProductTypeBean();
		beanObject.put("id", String.valueOf(id));
		beanObject.put("name", module.getName());
		beanObject.put("api_plural_name", module.getApiPluralName());
		beanObject.put("display_name", module.getDisplayValue());
		beanObject.put("display_plural_name", module.getDisplayPluralName());
		beanObject.put("internal_name", getInternalName(id));
		beanObject.put("category", new JSONObject().put("id", module.getCategoryId()).put("name", module.getCategoryName()));
		Long parentID = getParentID(id);
		beanObject.put("parent", parentID == null ? JSONObject.NULL : new JSONObject().put("id", String.valueOf(parentID)).put("name", getApiName(parentID)));
		Long assetCategoryID = getAssetCategoryID(id);
		beanObject.put("asset_category", assetCategoryID == null ? JSONObject.NULL : new JSONObject().put("id", String.valueOf(assetCategoryID)).put("name", getAssetCategoryName(id)));
		Long assetTypeID = getAssetTypeID(id);
		beanObject.put("asset_type", assetTypeID == null ? JSONObject.NULL : new JSONObject().put("id", String.valueOf(assetTypeID)).put("name", getAssetTypeName(id)));
		beanObject.put("inactive", !module.isActive());
		return beanObject;
	}

	@Override
	public String getApiName(Long id)
	{
		SDModule module = getModule(id);
		return module == null ? null : module.getName();
	}

	@Override
	public String getApiPluralName(Long id)
	{
		SDModule module = getModule(id);
		return module == null ? null : module.getApiPluralName();
	}

	@Override
	public String getDisplayName(Long id)
	{
		SDModule module = getModule(id);
		return module == null ? null : module.getDisplayValue();
	}

	@Override
	public String getDisplayName(String apiName)
	{
		SDModule module = getEntityDefinitionDOUtil().getModule(apiName);
		return module == null ? null : module.getDisplayValue();
	}

	@Override
	public String getDisplayPluralName(Long id)
	{
		SDModule module = getModule(id);
		return module == null ? null : module.getDisplayPluralName();
	}

	@Override
	public String getInternalName(Long id)
	{
		return getModule(id) == null ? null : getComponentTypeDOUtil().getInternalName(id);
	}

	@Override
	public Long getCategoryID(Long id)
	{
		SDModule module = getModule(id);
		return module == null ? null : module.getCategoryId();
	}

	@Override
	public String getCategoryName(Long id)
	{
		SDModule module = getModule(id);
		return module == null ? null : module.getCategoryName();
	}

	/**
	 * The product type right over it; null for a top one.
	 */
	@Override
	public Long getParentID(Long id)
	{
		Collection<Long> parentIDs = getParentIDs(id);
		return CommonUtil.isValidCollection(parentIDs) ? parentIDs.iterator().next() : null;
	}

	@Override
	public Long getAssetCategoryID(Long id)
	{
		return getModule(id) == null ? null : getComponentTypeDOUtil().getAssetCategoryID(id);
	}

	@Override
	public String getAssetCategoryName(Long id)
	{
		Long assetCategoryID = getAssetCategoryID(id);
		return assetCategoryID == null ? null : AssetCategoryAPIUtil.getInstance().getName(assetCategoryID);
	}

	@Override
	public Long getAssetTypeID(Long id)
	{
		return getModule(id) == null ? null : getComponentTypeDOUtil().getAssetTypeID(id);
	}

	@Override
	public String getAssetTypeName(Long id)
	{
		Long assetTypeID = getAssetTypeID(id);
		return assetTypeID == null ? null : AssetTypeAPIUtil.getInstance().getName(assetTypeID);
	}

	@Override
	public Long getIconID(Long id)
	{
		SDModule module = getModule(id);
		return module == null ? null : module.getIcon();
	}

	@Override
	public String getIconURL(Long id)
	{
		SDModule module = getModule(id);
		return module == null ? null : module.getIconURL();
	}

	@Override
	public Boolean isActive(Long id)
	{
		SDModule module = getModule(id);
		return module == null ? null : module.isActive();
	}

	@Override
	public Boolean isActive(String apiName)
	{
		return isActive(getID(apiName));
	}

	@Override
	public Boolean isTrashed(Long id)
	{
		Boolean active = isActive(id);
		return active == null ? null : !active;
	}

	/**
	 * An active product type may take child types.
	 */
	@Override
	public Boolean isChildAllowed(Long id)
	{
		return isActive(id);
	}

	@Override
	public Boolean isDefault(Long id)
	{
		SDModule module = getModule(id);
		return module == null ? null : module.isDefault();
	}

	/**
	 * The product types that come with the product stay.
	 */
	@Override
	public Boolean isDeletable(Long id)
	{
		Boolean isDefault = isDefault(id);
		return isDefault == null ? null : !isDefault;
	}

	/**
	 * 1 for a top product type, 2 for its children, and so on.
	 */
	@Override
	public Integer getHierarchyLevel(Long id)
	{
		return getModule(id) == null ? null : getParentIDs(id).size() + 1;
	}

	@Override
	public String getEntityType(Long id)
	{
		SDModule module = getModule(id);
		return module == null ? null : module.getModuleEntityType();
	}

	@Override
	public Collection<Long> getParentIDs(Long id)
	{
		return getEntityDefinitionDOUtil().getParentIDs(id);
	}

	@Override
	public Collection<String> getParentApiNames(Long id)
	{
		Collection<String> parentApiNames = new ArrayList<>();
		for(Long parentID : getParentIDs(id)) {
			parentApiNames.add(getApiName(parentID));
		}
		return parentApiNames;
	}

	@Override
	public Collection<Long> getChildIDs(Long id)
	{
		return getEntityDefinitionDOUtil().getChildIDs(id);
	}

	@Override
	public Collection<Long> getAllChildrenIDs(Long id)
	{
		return getEntityDefinitionDOUtil().getAllChildrenIDs(id);
	}
}
