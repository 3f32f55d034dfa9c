package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.ProductTypeBean;

import java.util.Collection;

/**
 * What is known of a product type (a module of the asset tree), by its id or API name. It is
 * answered from this server's tables (ProductTypeEntityDOUtil) or through the API of the module
 * (ProductTypeApiUtil).
 */
public interface ProductTypeEntity
{
	public Long getID(String apiName);

	public Long getIDFromDisplayName(String displayName);

	public Long getIDFromInternalName(String internalName);

	public ProductTypeBean getBeanObject(Long id) throws Exception;

	public String getApiName(Long id);

	public String getApiPluralName(Long id);

	public String getDisplayName(Long id);

	public String getDisplayName(String apiName);

	public String getDisplayPluralName(Long id);

	public String getInternalName(Long id);

	public Long getCategoryID(Long id);

	public String getCategoryName(Long id);

	public Long getParentID(Long id);

	public Long getAssetCategoryID(Long id);

	public String getAssetCategoryName(Long id);

	public Long getAssetTypeID(Long id);

	public String getAssetTypeName(Long id);

	public Long getIconID(Long id);

	public String getIconURL(Long id);

	public Boolean isActive(Long id);

	public Boolean isActive(String apiName);

	public Boolean isTrashed(Long id);

	public Boolean isChildAllowed(Long id);

	public Boolean isDefault(Long id);

	public Boolean isDeletable(Long id);

	public Integer getHierarchyLevel(Long id);

	public String getEntityType(Long id);

	public Collection<Long> getParentIDs(Long id) throws Exception;

	public Collection<String> getParentApiNames(Long id) throws Exception;

	public Collection<Long> getChildIDs(Long id) throws Exception;

	public Collection<Long> getAllChildrenIDs(Long id) throws Exception;
}
