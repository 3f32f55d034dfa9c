package com.calvodex.sdpod.v3api.utils;

/**
 * The EntityDefinition row of an asset module: its API and display names, category, parent, icon,
 * type and status.
 */
public class AssetEntityDefinitionDO extends CommonDO
{
	public static final String TABLE = "EntityDefinition";

	private static AssetEntityDefinitionDO util = null;

	public static AssetEntityDefinitionDO getInstance()
	{
		if(util == null) {
			util = new AssetEntityDefinitionDO();
		}
		return util;
	}

	@Override
	protected String getTableName()
	{
		return TABLE;
	}

	@Override
	protected String getIDColumnName()
	{
		return "ENTITY_ID";
	}
}
