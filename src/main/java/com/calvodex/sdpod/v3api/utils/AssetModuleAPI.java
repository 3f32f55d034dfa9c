package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.AssetModuleBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The asset modules as the asset_module API gives them, answered by this server from its own
 * tables (AssetModuleEntityDOUtil).
 */
public class AssetModuleAPI
{
	private static AssetModuleAPI api = null;

	public static AssetModuleAPI getInstance()
	{
		if(api == null) {
			api = new AssetModuleAPI();
		}
		return api;
	}

	private AssetModuleEntityDOUtil getDOUtil()
	{
		return AssetModuleEntityDOUtil.getInstance();
	}

	public Boolean hasID(Long id)
	{
		return getDOUtil().getApiName(id) != null;
	}

	public Boolean hasApiName(String apiName)
	{
		return getDOUtil().getID(apiName) != null;
	}

	public Long getID(String apiName)
	{
		return getDOUtil().getID(apiName);
	}

	public Long getIDFromDisplayName(String displayName)
	{
		return getDOUtil().getIDFromDisplayName(displayName);
	}

	public Long getIDFromInternalName(String internalName)
	{
		return getDOUtil().getIDFromInternalName(internalName);
	}

	public AssetModuleBean getBeanObject(Long id) throws Exception
	{
		return getDOUtil().getBeanObject(id);
	}

	public Long getParentID(Long id)
	{
		return getDOUtil().getParentID(id);
	}

	public Collection<Long> getParentIDs(Long id)
	{
		return getDOUtil().getParentIDs(id);
	}

	public Collection<String> getParentApiNames(Long id)
	{
		return getDOUtil().getParentApiNames(id);
	}

	public Collection<Long> getChildIDs(Long id)
	{
		return getDOUtil().getChildIDs(id);
	}

	public Collection<Long> getAllChildrenIDs(Long id)
	{
		return getDOUtil().getAllChildrenIDs(id);
	}

	/**
	 * The modules over the module, its parent first; a new list each time.
	 */
	public List<AssetModuleBean> getParentBeanObjects(Long id) throws Exception
	{
		List<AssetModuleBean> beanObjects = new ArrayList<>();
		for(Long parentID : getParentIDs(id)) {
			AssetModuleBean beanObject = getBeanObject(parentID);
			if(beanObject != null) {
				beanObjects.add(beanObject);
			}
		}
		return beanObjects;
	}
}
