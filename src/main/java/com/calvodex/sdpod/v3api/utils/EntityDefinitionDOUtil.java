package com.calvodex.sdpod.v3api.utils;

import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The product types as modules (the rows of EntityDefinition, kept by SDModuleUtil): their names,
 * category, icon and place in the module tree. Only the modules this util covers are answered.
 */
public class EntityDefinitionDOUtil
{
	private static EntityDefinitionDOUtil util = null;

	public static EntityDefinitionDOUtil getInstance()
	{
		if(util == null) {
			util = new EntityDefinitionDOUtil();
		}
		return util;
	}

	/**
	 * Whether the module is one of those this util covers: every module.
	 */
	protected boolean isCovered(SDModule module)
	{
		return module != null;
	}

	public SDModule getModule(Long id)
	{
		SDModule module = SDModuleUtil.getModuleDetails(id);
		return isCovered(module) ? module : null;
	}

	public SDModule getModule(String apiName)
	{
		SDModule module = SDModuleUtil.getModuleDetails(apiName);
		return isCovered(module) ? module : null;
	}

	public Long getID(String apiName)
	{
		SDModule module = getModule(apiName);
		return module == null ? null : module.getId();
	}

	public Long getIDFromDisplayName(String displayName)
	{
		if(!CommonUtil.isValidString(displayName)) {
			return null;
		}
		List<SDModule> modules = SDModuleUtil.getAllModuleListByPredicate(m -> isCovered(m) && displayName.equals(m.getDisplayValue()));
		return CommonUtil.isValidCollection(modules) ? modules.get(0).getId() : null;
	}

	/**
	 * The modules over the module that this util covers, its parent first.
	 */
	public Collection<Long> getParentIDs(Long id)
	{
		return covered(SDModuleUtil.getParentModules(id));
	}

	/**
	 * The modules right under the module.
	 */
	public Collection<Long> getChildIDs(Long id)
	{
		Collection<Long> childIDs = new ArrayList<>();
		SDModule module = getModule(id);
		if(module != null) {
			for(SDModule child : module.getChildEntities()) {
				if(isCovered(child)) {
					childIDs.add(child.getId());
				}
			}
		}
		return childIDs;
	}

	/**
	 * Every module under the module, its children first.
	 */
	public Collection<Long> getAllChildrenIDs(Long id)
	{
		return covered(SDModuleUtil.getChildModules(id));
	}

	private Collection<Long> covered(List<Long> ids)
	{
		Collection<Long> coveredIDs = new ArrayList<>();
		for(Long moduleID : ids) {
			if(getModule(moduleID) != null) {
				coveredIDs.add(moduleID);
			}
		}
		return coveredIDs;
	}
}
