/*
 * Answers asset-type questions by passing ID lookups and bean loading to the AssetTypeAPI
 * singleton and deriving everything else from the bean's name. getName feeds isAsset and
 * isComponent, which defer to the name checks in AssetTypeEntity.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.AssetTypeBean;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetTypeAPIUtil implements AssetTypeEntity
{

	protected static final Logger LOGGER = Logger.getLogger(AssetTypeAPIUtil.class.getName());
	
	private static AssetTypeAPIUtil util = null;
	
	public static AssetTypeAPIUtil getInstance()
	{
		if(util == null) {
			util = new AssetTypeAPIUtil();
		}
		return util;
	}
	
	/**
	 * Always returns false and consults no settings.
	 */
	public static Boolean isAPIAllowed()
	{
		return false;
	}
	
	@Override
	public Long getID(String name) 
	{
		AssetTypeAPI assetTypeAPI = AssetTypeAPI.getInstance();
		return assetTypeAPI.getID(name);
	}
	
	@Override
	public AssetTypeBean getBeanObject(Long id) throws Exception 
	{
		AssetTypeAPI assetTypeAPI = AssetTypeAPI.getInstance();
		return assetTypeAPI.getBeanObject(id);
	}

	@Override
	public String getName(Long id) 
	{
		// Any exception from loading the bean is logged and turned into null, and so is a bean
		// that fails CommonUtil.isValidEntityBeanObject. isAsset and isComponent may therefore
		// pass a null name on.
		try {
			AssetTypeBean beanObject = getBeanObject(id);
			if(!CommonUtil.isValidEntityBeanObject(beanObject)) {
				return null;
			}
			return beanObject.fetchName(null);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}

	@Override
	public Long getIDForAsset() 
	{
		return this.getID("Asset");
	}

	@Override
	public Long getIDForComponent() 
	{
		return this.getID("Component");
	}
	
	@Override
	public Long getIDForConsumable() 
	{
		return this.getID("Consumable");
	}
	
	@Override
	public Long[] getIDsForAssetCategory()
	{
		Long assetAssetTypeID = getIDForAsset();
		Long componentAssetTypeID = getIDForComponent();
		// The order is fixed: index 0 holds the Asset type ID and index 1 the Component type ID,
		// and neither lookup result is filtered out.
		return new Long[]{assetAssetTypeID, componentAssetTypeID};
	}
	
	@Override
	public Boolean isAsset(Long id)
	{
		String name = getName(id);
		return AssetTypeEntity.isAsset(name);
	}
	
	@Override
	public Boolean isComponent(Long id)
	{
		String name = getName(id);
		return AssetTypeEntity.isComponent(name);
	}
	
}
