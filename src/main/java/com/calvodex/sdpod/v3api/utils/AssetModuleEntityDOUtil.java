/*
 * Builds an AssetModuleBean for a module ID by merging the component-type and entity-definition
 * data objects into one fresh data object. It then hands that object to the handler registered for
 * the "asset_module" entity. getInstance lazily creates and keeps one shared instance, and the two
 * accessor overrides return the matching singleton utilities.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetModuleEntityDOUtil extends ProductTypeEntityDOUtil implements AssetModuleEntity
{

	/**
	 * Hides the logger inherited from AssetModuleEntity, so messages from this class log under its
	 * own name.
	 */
	protected static final Logger LOGGER = Logger.getLogger(AssetModuleEntityDOUtil.class.getName());
	
	private static AssetModuleEntityDOUtil util = null;
	
	public static AssetModuleEntityDOUtil getInstance() 
	{
		if(util == null) {
			util = new AssetModuleEntityDOUtil();
		}
		return util;
	}

	@Override
	public AssetComponentTypeDOUtil getComponentTypeDOUtil() 
	{
		return AssetComponentTypeDOUtil.getInstance();
	}

	@Override
	public AssetEntityDefinitionDOUtil getEntityDefinitionDOUtil() 
	{
		return AssetEntityDefinitionDOUtil.getInstance();
	}

	@Override
	public AssetModuleBean getBeanObject(Long moduleID) throws Exception
	{
		try {
			DataObject assetModuleDO = DataAccessUtil.getInstance().constructDataObject();
			
			AssetComponentTypeDO assetComponentTypeDO = AssetComponentTypeDO.getInstance();
			DataObject componentTypeDO =  assetComponentTypeDO.getDataObject(moduleID);
			// If either part is missing or empty, the method returns null before the handler runs,
			// so the handler only ever sees a module with both parts.
			if(!CommonUtil.isValid(componentTypeDO) || componentTypeDO.isEmpty()) {
				return null;
			}
			assetModuleDO.merge(componentTypeDO);
			
			AssetEntityDefinitionDO assetEntityDefinitionDO = AssetEntityDefinitionDO.getInstance();
			DataObject assetEntityDO = assetEntityDefinitionDO.getDataObject(moduleID);
			if(!CommonUtil.isValid(assetEntityDO) || assetEntityDO.isEmpty()) {
				return null;
			}
			assetModuleDO.merge(assetEntityDO);
			
			// The cast needs the handler for "asset_module" to be a DefaultEntityHandler; if it is
			// not, a ClassCastException reaches the caller.
			DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) Entity.getByName("asset_module").getHandlerInstance();
			return (AssetModuleBean) defaultEntityHandler.get(moduleID, assetModuleDO);
		} catch(DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return null;
	}
}
