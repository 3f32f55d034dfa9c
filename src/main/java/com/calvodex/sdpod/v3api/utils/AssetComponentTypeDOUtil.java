package com.calvodex.sdpod.v3api.utils;

/**
 * An asset module's values kept in ComponentType, read with its asset category and type.
 */
public class AssetComponentTypeDOUtil extends ComponentTypeDOUtil
{
	private static AssetComponentTypeDOUtil util = null;

	public static AssetComponentTypeDOUtil getInstance()
	{
		if(util == null) {
			util = new AssetComponentTypeDOUtil();
		}
		return util;
	}

	@Override
	protected ComponentTypeDO getComponentTypeDO()
	{
		return AssetComponentTypeDO.getInstance();
	}
}
