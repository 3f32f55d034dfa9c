package com.calvodex.sdpod.v3api.utils;

/**
 * Where the asset types are looked up: through AssetTypeAPIUtil, the only place that answers them.
 */
public class AssetTypeEntityUtil
{
	private static AssetTypeEntityUtil util = null;

	public static AssetTypeEntityUtil getInstance()
	{
		if(util == null) {
			util = new AssetTypeEntityUtil();
		}
		return util;
	}

	public AssetTypeEntity getEntityUtil()
	{
		return AssetTypeAPIUtil.getInstance();
	}

	public Boolean isAsset(Long id)
	{
		return getEntityUtil().isAsset(id);
	}

	public Boolean isComponent(Long id)
	{
		return getEntityUtil().isComponent(id);
	}
}
