package com.calvodex.sdpod.v3api.utils;

/**
 * The rows of ComponentType: a product type's name, internal name, asset category
 * (RESOURCECATEGORYID), asset type (RESOURCETYPEID) and what its products share with the product
 * types around it. A product type's id is the id of its module.
 */
public class ComponentTypeDO extends CommonDO
{
	public static final String TABLE = "ComponentType";

	private static ComponentTypeDO util = null;

	public static ComponentTypeDO getInstance()
	{
		if(util == null) {
			util = new ComponentTypeDO();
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
		return "COMPONENTTYPEID";
	}
}
