/*
 * Answers asset-category questions by handing ID lookups and bean loading to the AssetCategoryAPI
 * singleton, then reading names and IT/Non-IT answers from the loaded bean. isIT and isNONIT both
 * get the name through getName and pass it to the static checks on AssetCategoryEntity.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.AssetCategoryBean;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetCategoryAPIUtil implements AssetCategoryEntity {
	protected static final Logger LOGGER = Logger.getLogger(AssetCategoryAPIUtil.class.getName());

	private static AssetCategoryAPIUtil util = null;

	public AssetCategoryAPIUtil() {

	}

	/**
	 * Creates one shared instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static AssetCategoryAPIUtil getInstance() {
		if (util == null) {
			util = new AssetCategoryAPIUtil();
		}
		return util;
	}

	public static Boolean isAPIAllowed() {
		return Boolean.FALSE;
	}

	@Override
	public Long getID(String typName) {
		AssetCategoryAPI assetCategoryAPI = AssetCategoryAPI.getInstance();
		return assetCategoryAPI.getID(typName);
	}

	@Override
	public AssetCategoryBean getBeanObject(Long assetCategoryID) throws Exception {
		AssetCategoryAPI assetCategoryAPI = AssetCategoryAPI.getInstance();
		return assetCategoryAPI.getBeanObject(assetCategoryID);
	}

	@Override
	public String getName(Long assetCategoryID) {
		// Any exception from loading the bean is logged at SEVERE and becomes a null result, so
		// isIT and isNONIT receive a null name rather than an exception.
		try {
			AssetCategoryBean beanObject = getBeanObject(assetCategoryID);
			if (!CommonUtil.isValidEntityBeanObject(beanObject)) {
				return null;
			}
			return beanObject.fetchName(null);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}

	@Override
	public Long getIDForIT() {
		// The IT and Non-IT lookups pass these exact category names, "IT" and "Non-IT", to getID.
		return getID("IT");
	}

	@Override
	public Long getIDForNONIT() {
		return getID("Non-IT");
	}

	@Override
	public Boolean isIT(Long assetCategoryID) {
		String assetCategoryName = getName(assetCategoryID);
		return AssetCategoryEntity.isIT(assetCategoryName);
	}

	@Override
	public Boolean isNONIT(Long assetCategoryID) {
		String assetCategoryName = getName(assetCategoryID);
		return AssetCategoryEntity.isNONIT(assetCategoryName);
	}
}
