package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.AssetCategoryBean;

/**
 * The asset categories of product types: "IT" and "Non-IT".
 */
public interface AssetCategoryEntity
{
	public static Boolean isIT(String name)
	{
		return "IT".equals(name);
	}

	public static Boolean isNONIT(String name)
	{
		return "Non-IT".equals(name);
	}

	public Long getID(String name);

	public AssetCategoryBean getBeanObject(Long id) throws Exception;

	public String getName(Long id);

	public Long getIDForIT();

	public Long getIDForNONIT();

	public Boolean isIT(Long id);

	public Boolean isNONIT(Long id);
}
