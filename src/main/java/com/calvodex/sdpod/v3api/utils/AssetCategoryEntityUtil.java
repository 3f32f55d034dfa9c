package com.calvodex.sdpod.v3api.utils;

/**
 * Where the asset categories are looked up: through AssetCategoryAPIUtil, the only place that answers them.
 */
public class AssetCategoryEntityUtil
{
	private static AssetCategoryEntityUtil util = null;

	public static AssetCategoryEntityUtil getInstance()
	{
		if(util == null) {
			util = new AssetCategoryEntityUtil();
		}
		return util;
	}

	public AssetCategoryEntity getEntityUtil()
	{
		return AssetCategoryAPIUtil.getInstance();
	}

	public Boolean isIT(Long id)
	{
		return getEntityUtil().isIT(id);
	}

	public Boolean isNONIT(Long id)
	{
		return getEntityUtil().isNONIT(id);
	}
}
