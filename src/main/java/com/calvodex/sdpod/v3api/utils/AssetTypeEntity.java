package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.AssetTypeBean;

/**
 * The asset types of product types: "Asset", "Component" and "Consumable".
 */
public interface AssetTypeEntity
{
	public static Boolean isAsset(String name)
	{
		return "Asset".equals(name);
	}

	public static Boolean isComponent(String name)
	{
		return "Component".equals(name);
	}

	public Long getID(String name);

	public AssetTypeBean getBeanObject(Long id) throws Exception;

	public String getName(Long id);

	public Long getIDForAsset();

	public Long getIDForComponent();

	public Long getIDForConsumable();

	public Long[] getIDsForAssetCategory();

	public Boolean isAsset(Long id);

	public Boolean isComponent(Long id);
}
