package com.calvodex.sdpod.v3api.utils;

import com.calvodex.servicedesk.v3api.entity.SDModule;

/**
 * The asset modules among the modules: those named asset_... or custom_asset_..., but for the
 * asset modules' own configurations (AssetModuleConstant.EXCLUDED_MODULES).
 */
public class AssetEntityDefinitionDOUtil extends EntityDefinitionDOUtil
{
	private static AssetEntityDefinitionDOUtil util = null;

	public static AssetEntityDefinitionDOUtil getInstance()
	{
		if(util == null) {
			util = new AssetEntityDefinitionDOUtil();
		}
		return util;
	}

	@Override
	protected boolean isCovered(SDModule module)
	{
		return module != null && AssetModuleAPIUtil.getInstance().isAssetModuleEntity(module.getName());
	}
}
