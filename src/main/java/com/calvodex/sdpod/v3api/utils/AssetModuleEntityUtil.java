/*
 * Routes asset-module lookups between two backing implementations and derives hierarchy facts,
 * template names and module-change sets for assets. Instances carry an optional id, name or bean
 * identity, set through the getInstance factories. The isAPIAllowed checks combine a global gate
 * in AssetModuleAPIUtil with a per-module check on that identity or on an argument. getEntityUtil
 * uses the answer to pick AssetModuleAPIUtil or AssetModuleEntityDOUtil for bean lookups. Template
 * resolution first looks for the closest template module by api name and falls back to category
 * and type rules only when that gives no name. Hierarchy checks and template lookups log
 * exceptions and return false or null instead of throwing.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * getID, getApiName, isHierarchy and the other unqualified lookups called below come from
 * ProductTypeEntityUtil or AssetModuleEntity, and the beanObject field read by getBeanObject
 * belongs to the parent class.
 */
public class AssetModuleEntityUtil extends ProductTypeEntityUtil implements AssetModuleEntity {

	private static final Logger LOGGER = Logger.getLogger(AssetModuleEntityUtil.class.getName());
	
	/**
	 * Shared instance with no identity, created on the first call to getInstance() and returned by
	 * each factory overload whose arguments fail validation.
	 */
	private static AssetModuleEntityUtil util = null;
	
	/**
	 * Constructors are protected so that instances come from the getInstance factories; each one
	 * only stores the given identity values after the parent constructor runs.
	 */
	protected AssetModuleEntityUtil() {
		super();
	}
	
	protected AssetModuleEntityUtil(Long id) {
		super();
		setID(id);
	}
	
	protected AssetModuleEntityUtil(String name) {
		super();
		setName(name);
	}
	
	protected AssetModuleEntityUtil(AssetModuleBean beanObject) {
		super();
		setBeanObject(beanObject);
	}

	protected AssetModuleEntityUtil(Long id, String name, AssetModuleBean beanObject) {
		super();
		setID(id);
		setName(name);
		setBeanObject(beanObject);
	}
	
	/**
	 * Creates the shared instance on first use. If construction throws, the error is logged and
	 * null is returned, and because the field stays null the next call tries again.
	 */
	public static AssetModuleEntityUtil getInstance() {
		if(util == null) {
			try {
				if(util == null) {
					util = new AssetModuleEntityUtil();
				}
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
			}
		}
		return util;
	}
	
	/**
	 * A valid id yields a fresh instance bound to that id; otherwise the shared instance without
	 * an identity is returned.
	 */
	public static AssetModuleEntityUtil getInstance(final Long id) {
		AssetModuleEntityUtil util = null;
		if(CommonUtil.isValidLong(id)) {
			return new AssetModuleEntityUtil(id);
		} else {
			return getInstance();
		}
	}
	
	public static AssetModuleEntityUtil getInstance(final String name) {
		AssetModuleEntityUtil util = null;
		if(CommonUtil.isValidString(name)) {
			return new AssetModuleEntityUtil(name);
		} else {
			return getInstance();
		}
	}
	
	/**
	 * Precedence is as follows: a valid bean wins, and all three values are then stored as given,
	 * even an invalid id or name; else a valid id, paired with the name only when that is also
	 * valid; else a valid name; else the shared instance. For example, id 5 with a name that fails
	 * isValidString and a null bean gives an instance holding only id 5.
	 */
	public static AssetModuleEntityUtil getInstance(final Long id, final String name, final AssetModuleBean beanObject) {
		AssetModuleEntityUtil util = null;
		if(CommonUtil.isValid(beanObject)) {
			util = new AssetModuleEntityUtil(id, name, beanObject);
		} else if(CommonUtil.isValidLong(id)) {
			if(CommonUtil.isValidString(name)) {
				util = new AssetModuleEntityUtil(id, name, beanObject);
			} else {
				util = new AssetModuleEntityUtil(id);
			}
		} else if(CommonUtil.isValidString(name)) {
			util = new AssetModuleEntityUtil(name);
		} else {
			util = getInstance();
		}
		return util;
	}
	
	/**
	 * Narrows the inherited beanObject field; any value that is not an AssetModuleBean, null
	 * included, reads as null.
	 */
	@Override
	protected AssetModuleBean getBeanObject() {
		if(beanObject instanceof AssetModuleBean) {
			return (AssetModuleBean) beanObject;
		}
		return null;
	}
	
	// Is asset module API enabled, whether the given id is allowed for API
	public Boolean isAPIAllowed() {
		// The global gate is checked first, and when it is off no identity is consulted and FALSE
		// is returned. Otherwise the first identity that passes validation, in the order id, name,
		// bean, decides alone, so a stored name is ignored whenever the id is valid.
		if(AssetModuleAPIUtil.isAPIAllowed()) {
			if(CommonUtil.isValidLong(getID())) {
				return AssetModuleAPIUtil.isAllowed(getID());
			} else if(CommonUtil.isValidString(getName())) {
				return AssetModuleAPIUtil.isAllowed(getName());
			} else if(CommonUtil.isValid(getBeanObject())) {
				return AssetModuleAPIUtil.isAllowed(getBeanObject());
			}
		}
		return Boolean.FALSE;
	}
	
	// Is asset API enabled, whether the given id is allowed for asset API 
	public Boolean isAPIAllowed(final Long id) {
		if(AssetModuleAPIUtil.isAPIAllowed()) {
			// An invalid argument falls back to this instance's own identity rather than to FALSE.
			if(CommonUtil.isValidLong(id)) {
				return AssetModuleAPIUtil.isAllowed(id);
			} else {
				return isAPIAllowed();
			}
		}
		return Boolean.FALSE;
	}
	
	// Is asset API enabled, whether the given api name is allowed for asset API 
	public Boolean isAPIAllowed(final String apiName) {
		if(AssetModuleAPIUtil.isAPIAllowed()) {
			// The same fallback applies here: an api name that fails isValidString defers to the
			// instance's id, name or bean.
			if(CommonUtil.isValidString(apiName)) {
				return AssetModuleAPIUtil.isAllowed(apiName);
			} else {
				return isAPIAllowed();
			}
		}
		return Boolean.FALSE;
	}
	
	// Is asset API enabled, whether the bean object is allowed for asset API 
	public Boolean isAPIAllowed(final AssetModuleBean beanObject) {
		if(AssetModuleAPIUtil.isAPIAllowed()) {
			// A bean that fails validation also defers to the instance's stored identity.
			if(CommonUtil.isValid(beanObject)) {
				return AssetModuleAPIUtil.isAllowed(beanObject);
			} else {
				return isAPIAllowed();
			}
		}
		return Boolean.FALSE;
	}

	@Override
	public AssetModuleEntity getEntityUtil(final Long id) {
		AssetModuleEntity entityUtil;
		// The API-backed implementation is chosen only when isAPIAllowed answers yes for this id;
		// any other answer, including the gate being off, selects the DO-backed implementation.
		if(isAPIAllowed(id)) {
			entityUtil = AssetModuleAPIUtil.getInstance();
		} else {
			entityUtil = AssetModuleEntityDOUtil.getInstance();
		}
		return entityUtil;
	}

	@Override
	public AssetModuleEntity getEntityUtil(final String apiName) {
		AssetModuleEntity entityUtil = null;
		if(isAPIAllowed(apiName)) {
			entityUtil = AssetModuleAPIUtil.getInstance();
		} else {
			entityUtil = AssetModuleEntityDOUtil.getInstance();
		}
		return entityUtil;
	}

	public AssetModuleEntity getEntityUtil(final AssetModuleBean beanObject) {
		AssetModuleEntity entityUtil = null;
		if(isAPIAllowed(beanObject)) {
			entityUtil = AssetModuleAPIUtil.getInstance();
		} else {
			entityUtil = AssetModuleEntityDOUtil.getInstance();
		}
		return entityUtil;
	}

	@Override
	public AssetModuleEntity getEntityUtil() {
		AssetModuleEntity entityUtil = null;
		// Routes on the instance's own identity, so an instance whose id, name and bean all fail
		// validation gets the DO-backed implementation.
		if(isAPIAllowed()) {
			entityUtil = AssetModuleAPIUtil.getInstance();
		} else {
			entityUtil = AssetModuleEntityDOUtil.getInstance();
		}
		return entityUtil;
	}

	@Override
	public AssetModuleBean getBeanObject(final Long id) throws Exception {
		// The implementation is chosen for this id and then asked for the bean; a null
		// implementation gives null without a call.
		AssetModuleEntity entityUtil = getEntityUtil(id);
		return entityUtil == null ? null : entityUtil.getBeanObject(id);
	}

	@Override
	public AssetModuleBean getBeanObject(final String apiName) throws Exception {
		// The same chosen implementation both translates the api name to an id and loads the bean,
		// so both steps go to one backing store.
		AssetModuleEntity entityUtil = getEntityUtil(apiName);
		Long id = entityUtil == null ? null : entityUtil.getID(apiName);
		return entityUtil == null ? null : entityUtil.getBeanObject(id);
	}
	
	@Override
	public AssetModuleBean getBeanObjectFromInternalName(final String internalName) throws Exception {
		// Selection here uses this instance's identity, not the internal name; the internal name
		// only drives the id lookup in the chosen implementation.
		AssetModuleEntity entityUtil = getEntityUtil();
		Long id = entityUtil == null ? null : entityUtil.getIDFromInternalName(internalName);
		return entityUtil == null ? null : entityUtil.getBeanObject(id);
	}
	
	public List<AssetModuleBean> getParentModuleBeanObjects(final Long id) throws Exception {
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getParentBeanObjects(id);
	}
	
	/**
	 * Collections.reverse works in place, so the list from getParentBeanObjects is itself
	 * reordered and returned; when fromTop fails isValidBoolean, the list keeps the order in which
	 * AssetModuleAPI produced it.
	 */
	public List<AssetModuleBean> getParentModuleBeanObjects(final Long id, Boolean fromTop) throws Exception {
		List<AssetModuleBean> assetModuleBeanList = getParentModuleBeanObjects(id);
		if(CommonUtil.isValidBoolean(fromTop)) {
			Collections.reverse(assetModuleBeanList);
		}
		return assetModuleBeanList;
	}
	
	// IT Asset - IT, ASSET
	public Boolean isITAsset(final Long id) {
		// True only when isIT and isAsset both pass isValidBoolean for the same id.
		return CommonUtil.isValidBoolean(isIT(id)) && CommonUtil.isValidBoolean(isAsset(id));
	}
	
	public Boolean isITAsset(final String apiName) {
		final Long id = getID(apiName);
		return isITAsset(id);
	}
	
	/**
	 * Returns the module's own id together with its descendant ids. The result is null when the
	 * name does not resolve to a valid id or when a lookup throws.
	 */
	public Collection<Long> getHierarchyIds(final String apiName) {
		Collection<Long> hierarchyIds = null;
		try {
			final Long moduleID = getID(apiName);
			if(CommonUtil.isValidLong(moduleID)) {
				Collection<Long> childIDs = getAllChildrenIDs(moduleID);
				if(CommonUtil.isValidCollection(childIDs)) {
					// The module id is appended to the collection returned by getAllChildrenIDs
					// itself, so that collection must accept additions. For example, children 12
					// and 13 of module 10 give 12, 13, 10.
					childIDs.add(moduleID);
					hierarchyIds = childIDs;
				} else {
					// With no children, the result holds just the module id.
					hierarchyIds = new ArrayList<Long>(2);
					hierarchyIds.add(moduleID);
				}
			}
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy IDs.", exception);
		}
		return hierarchyIds;
	}
	
	public Collection<Long> getComputerHierarchyIDs() {
		return getHierarchyIds("asset_computer");
	}
	
	public Collection<Long> getCiscoIPPhoneHierarchyIDs() {
		return getHierarchyIds("asset_cisco_ip_phone");
	}
	
	public Collection<Long> getMobileDeviceHierarchyIDs() {
		return getHierarchyIds("asset_mobile_device");
	}
	
	/**
	 * Each hierarchy check passes a fixed api name to isHierarchy and turns any exception into a
	 * logged false, so callers cannot tell a failed lookup from a real no.
	 */
	public boolean isComputerHierarchy(final Long id) {
		try {
			return isHierarchy("asset_computer", id);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}
	
	/**
	 * The entity overloads hand the entity itself to isHierarchy instead of an id.
	 */
	public boolean isComputerHierarchy(final Entity entity) {
		try {
			return isHierarchy("asset_computer", entity);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}

	public boolean isIPPhoneDeviceHierarchy(final Long id) {
		try {
			return isHierarchy("asset_ip_phone", id);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}
	
	public boolean isIPPhoneDeviceHierarchy(final Entity entity) {
		try {
			return isHierarchy("asset_ip_phone", entity);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}
	
	public boolean isMobileDeviceHierarchy(final Long id) {
		try {
			return isHierarchy("asset_mobile_device", id);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}
	
	public boolean isMobileDeviceHierarchy(final Entity entity) {
		try {
			return isHierarchy("asset_mobile_device", entity);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}
	
	public boolean isPrinterHierarchy(final Long id) {
		try {
			return isHierarchy("asset_printer", id);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}

	public boolean isPrinterHierarchy(final Entity entity) {
		try {
			return isHierarchy("asset_printer", entity);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}
	
	public boolean isRoomSensorHierarchy(final Long id) {
		try {
			return isHierarchy("asset_room_sensor", id);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}

	public boolean isRoomSensorHierarchy(final Entity entity) {
		try {
			return isHierarchy("asset_room_sensor", entity);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}
	
	public boolean isRouterHierarchy(final Long id) {
		try {
			return isHierarchy("asset_router", id);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}

	public boolean isRouterHierarchy(final Entity entity) {
		try {
			return isHierarchy("asset_router", entity);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}

	public boolean isStorageDeviceHierarchy(final Long id) {
		try {
			return isHierarchy("asset_storage_device", id);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}

	public boolean isStorageDeviceHierarchy(final Entity entity) {
		try {
			return isHierarchy("asset_storage_device", entity);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}
	
	public boolean isSwitchHierarchy(final Long id) {
		try {
			return isHierarchy("asset_switch", id);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}

	public boolean isSwitchHierarchy(final Entity entity) {
		try {
			return isHierarchy("asset_switch", entity);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}
	
	public boolean isVideoEncoderHierarchy(final Long id) {
		try {
			return isHierarchy("asset_video_encoder", id);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}

	public boolean isVideoEncoderHierarchy(final Entity entity) {
		try {
			return isHierarchy("asset_video_encoder", entity);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module hierarchy.", exception);
		}
		return Boolean.FALSE;
	}
	
	public Boolean isSNMPDevice(final Long id) {
		// An SNMP device is an IT asset outside both the computer and the mobile device
		// hierarchies. For example, an IT asset under asset_router gives true, while one under
		// asset_computer gives false. Because the hierarchy checks return false on error, a failed
		// hierarchy lookup here leads to true.
		return CommonUtil.isValidBoolean(isITAsset(id)) && !isComputerHierarchy(id) && !isMobileDeviceHierarchy(id);
	}
	
	public Boolean isSNMPDevice(final String apiName) {
		final Long id = getID(apiName);
		return isSNMPDevice(id);
	}
	
	/**
	 * Returns the id itself when its own api name is a template entity. Otherwise the closest
	 * template is picked from the parent api names and mapped back to an id.
	 */
	public Long getIDOfClosestTemplate(final Long id, APIRequest request) throws Exception {
		String apiName = getApiName(id);
		if(AssetModuleEntity.isTemplateEntity(apiName)) {
			return id;
		} else {
			Collection<String> parentAPINames = getParentApiNames(id);
			apiName = AssetModuleEntity.getApiNameOfClosestTemplate(parentAPINames, request);
			return getID(apiName);
		}
	}
	
	/**
	 * The given api name is taken to belong to id: it alone decides whether id is already a
	 * template, while the walk through the parents uses id alone.
	 */
	public String getApiNameOfClosestTemplate(final Long id, String apiName, APIRequest request) throws Exception {
		if(AssetModuleEntity.isTemplateEntity(apiName)) {
			return apiName;
		} else {
			Collection<String> parentAPINames = getParentApiNames(id);
			return AssetModuleEntity.getApiNameOfClosestTemplate(parentAPINames, request);
		}
	}
	
	public String getApiNameOfClosestTemplate(final String apiName, APIRequest request) throws Exception {
		// A template api name is returned at once, without resolving the id; otherwise the id is
		// looked up and the three-argument form decides.
		if(AssetModuleEntity.isTemplateEntity(apiName)) {
			return apiName;
		} else {
			Long id = getID(apiName);
			return getApiNameOfClosestTemplate(id, apiName, request);
		}
	}

	public String getApiNameOfClosestTemplate(final Long id, APIRequest request) throws Exception {
		String apiName = getApiName(id);
		return getApiNameOfClosestTemplate(id, apiName, request);
	}
	
	/**
	 * The template api name found by the closest-template search is turned into a template name by
	 * AssetModuleEntity.getTemplateName.
	 */
	public String getTemplateNameOfClosestTemplate(final String apiName, APIRequest request) throws Exception {
		String templateApiName = getApiNameOfClosestTemplate(apiName, request);
		return AssetModuleEntity.getTemplateName(templateApiName, request);
	}
	
	public String getTemplateNameOfClosestTemplate(final Long id, APIRequest request) throws Exception {
		String apiName = getApiName(id);
		String templateApiName = getApiNameOfClosestTemplate(id, apiName, request);
		return AssetModuleEntity.getTemplateName(templateApiName, request);
	}
	
	public String getTemplateNameOfClosestTemplate(final Long id, final String apiName, APIRequest request) throws Exception {
		String templateApiName = getApiNameOfClosestTemplate(id, apiName, request);
		return AssetModuleEntity.getTemplateName(templateApiName, request);
	}
	
	/**
	 * Fallback naming, driven by asset type and then by category; both names must pass
	 * isValidString or null comes back. Assets map to SNMP device, IT asset, non-IT asset or plain
	 * asset templates, and components map to IT, non-IT or plain component templates. A type that
	 * is neither gives null. For example, type asset with category IT and isSNMPDevice true for
	 * the id yields snmp_device_template.
	 */
	private String getTemplateName(final Long id , final String assetCategoryName, final String assetTypeName, APIRequest request) throws Exception {
		String templateName = null;
		if(CommonUtil.isValidString(assetCategoryName) && CommonUtil.isValidString(assetTypeName)) {
			if(AssetTypeEntity.isAsset(assetTypeName)) {
				if(AssetCategoryEntity.isIT(assetCategoryName)) {
					// Only the asset branch depends on the id, through isSNMPDevice.
					if(CommonUtil.isValidBoolean(isSNMPDevice(id))) {
						templateName = "snmp_device_template";
					} else {
						templateName = "it_asset_template";
					}
				} else if(AssetCategoryEntity.isNONIT(assetCategoryName)) {
					templateName = "non_it_asset_template";
				} else {
					templateName = "asset_template";
				}
			} else if(AssetTypeEntity.isComponent(assetTypeName)) {
				if(AssetCategoryEntity.isIT(assetCategoryName)) {
					templateName = "it_component_template";
				} else if(AssetCategoryEntity.isNONIT(assetCategoryName)) {
					templateName = "non_it_component_template";
				} else {
					templateName = "component_template";
				}
			}
		}
		return templateName;
	}
	
	public String getTemplateName(final Long id, String apiName, APIRequest request) throws Exception {
		// The closest-template name wins; category and type are fetched only when that name fails
		// isValidString.
		String templateName = getTemplateNameOfClosestTemplate(id, apiName, request);
		if(!CommonUtil.isValidString(templateName)) {
			String assetCategoryName = getAssetCategoryName(id);
			String assetTypeName = getAssetTypeName(id);
			templateName = getTemplateName(id, assetCategoryName, assetTypeName, request);
		}
		return templateName;
	}
	
	private String getTemplateName(final Long id, String apiName, final String assetCategoryName, final String assetTypeName, APIRequest request) throws Exception {
		// Same order as the public three-argument form, but category and type have already been
		// fetched by the caller, even when the closest template leaves them unused.
		String templateName = getTemplateNameOfClosestTemplate(id, apiName, request);
		if(!CommonUtil.isValidString(templateName)) {
			templateName = getTemplateName(id, assetCategoryName, assetTypeName, request);
		}
		return templateName;
	}
	
	public String getTemplateName(final Long id, APIRequest request) {
		try {
			// Api name, category and type are all fetched up front; any exception is logged and
			// reported as null.
			String apiName = getApiName(id);
			String assetCategoryName = getAssetCategoryName(id);
			String assetTypeName = getAssetTypeName(id);
			return getTemplateName(id, apiName, assetCategoryName, assetTypeName, request);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting template name.", exception);
		}
		return null;
	}
	
	public String getTemplateName(final String apiName, APIRequest request) {
		try {
			// The id is resolved once from the api name, and the given name is passed on
			// unchanged.
			final Long id = getID(apiName);
			String assetCategoryName = getAssetCategoryName(id);
			String assetTypeName = getAssetTypeName(id);
			return getTemplateName(id, apiName, assetCategoryName, assetTypeName, request);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting template name.", exception);
		}
		return null;
	}
	
	public String getTemplateName(final AssetModuleBean beanObject, APIRequest request) {
		if(CommonUtil.isValid(beanObject)) {
			// The id used is whatever fetchParentID(null) returns for the bean, not an id stored
			// in this instance.
			final Long id = beanObject.fetchParentID(null);
			return getTemplateName(id, request);
		}
		return null;
	}

	/**
     * Populate the attached, detached, and shared Module Ids for Asset
     *
     * @param newModuleID
     * @param oldModuleID
     * @param attachedModuleIDs
     * @param detachedModuleIDs
     * @param sharedModuleIDs
     * @throws Exception
     */
    public void populateHierarchicalModuleIdsForAsset(Long newModuleID, Long oldModuleID, Collection<Long> attachedModuleIDs, Collection<Long> detachedModuleIDs, Collection<Long> sharedModuleIDs) throws Exception {
        // The new side is the new module plus its parent modules, and the old side likewise.
        // Detached gets the old side minus the new side, attached gets the new side minus the old
        // side, and shared gets the overlap. For example, new module 5 with parents 1 and 2
        // against old module 7 with parents 1 and 3 gives detached 3 and 7, attached 2 and 5, and
        // shared 1.
        Collection<Long> newParentModuleIDs = new LinkedHashSet<>();
        // A null id contributes nothing, so a null old module adds every new-side id to attached
        // and adds nothing to detached or shared.
        if (newModuleID != null) {
            newParentModuleIDs.addAll(SDModuleUtil.getParentModules(newModuleID));
        }
        Collection<Long> oldParentModuleIDs = new LinkedHashSet<>();
        if (oldModuleID != null) {
            oldParentModuleIDs.addAll(SDModuleUtil.getParentModules(oldModuleID));
        }
        // Shared keeps the part of the new side that is also found on the old side.
        if (newParentModuleIDs != null && oldParentModuleIDs != null) {
            // Results are added into the caller's collections, and the later removeAll and
            // retainAll calls act on their whole contents, so ids the caller put there beforehand
            // are filtered by the same rules.
            if(detachedModuleIDs != null){
                detachedModuleIDs.addAll(oldParentModuleIDs);
                if (oldModuleID != null) {
                    detachedModuleIDs.add(oldModuleID);
                }
                detachedModuleIDs.removeAll(newParentModuleIDs);
                detachedModuleIDs.remove(newModuleID);
            }
            if(attachedModuleIDs != null){
                attachedModuleIDs.addAll(newParentModuleIDs);
                if (newModuleID != null) {
                    attachedModuleIDs.add(newModuleID);
                }
                attachedModuleIDs.removeAll(oldParentModuleIDs);
                attachedModuleIDs.remove(oldModuleID);
            }
            if(sharedModuleIDs != null){
                sharedModuleIDs.addAll(newParentModuleIDs);
                sharedModuleIDs.add(newModuleID);
                Collection<Long> oldSideModuleIDs = new LinkedHashSet<>(oldParentModuleIDs);
                if (oldModuleID != null) {
                    oldSideModuleIDs.add(oldModuleID);
                }
                sharedModuleIDs.retainAll(oldSideModuleIDs);
            }
        }
    }
    
    /**
     * Populate the attached, detached, and shared Module Ids for Asset
     *
     * @param newModuleIDs
     * @param oldModuleIDs
     * @param attachedModuleIDs
     * @param detachedModuleIDs
     * @param sharedModuleIDs
     * @throws Exception
     */
    public void populateHierarchicalModuleIdsForAsset(Collection<Long> newModuleIDs, Collection<Long> oldModuleIDs, Collection<Long> attachedModuleIDs, Collection<Long> detachedModuleIDs, Collection<Long> sharedModuleIDs) throws Exception {
        // Same rules as the single-id form, with each side being the union over all given modules
        // and their parents. For example, new 5 and 6 against old 6 puts 6 in shared, not in
        // attached.
        Collection<Long> newParentModuleIDs = new LinkedHashSet<>();
        if (CommonUtil.isValidCollection(newModuleIDs)) {
        	for (Long newModuleID: newModuleIDs) {
        		if (newModuleID != null) {
                    newParentModuleIDs.addAll(SDModuleUtil.getParentModules(newModuleID));
                }
			}
        }
        Collection<Long> oldParentModuleIDs = new LinkedHashSet<>();
        if (CommonUtil.isValidCollection(oldModuleIDs)) {
        	for (Long oldModuleID: oldModuleIDs) {
        		if (oldModuleID != null) {
                    oldParentModuleIDs.addAll(SDModuleUtil.getParentModules(oldModuleID));
                }
			}
        }
        // Null inputs become empty sets only after the parent walk, so the set operations below
        // can use them without null checks; the caller's own references are not affected.
        if (newModuleIDs == null) {
            newModuleIDs = Collections.emptySet();
        }
        if (oldModuleIDs == null) {
            oldModuleIDs = Collections.emptySet();
        }
        if (newParentModuleIDs != null && oldParentModuleIDs != null) {
            if(detachedModuleIDs != null){
                detachedModuleIDs.addAll(oldParentModuleIDs);
                detachedModuleIDs.addAll(oldModuleIDs);
                detachedModuleIDs.removeAll(newParentModuleIDs);
                // Directly given ids are removed as whole collections, so a module named on both
                // lists is neither attached nor detached.
                detachedModuleIDs.removeAll(newModuleIDs);
            }
            if(attachedModuleIDs != null){
                attachedModuleIDs.addAll(newParentModuleIDs);
                attachedModuleIDs.addAll(newModuleIDs);
                attachedModuleIDs.removeAll(oldParentModuleIDs);
                attachedModuleIDs.removeAll(oldModuleIDs);
            }
            if(sharedModuleIDs != null){
                sharedModuleIDs.addAll(newParentModuleIDs);
                sharedModuleIDs.addAll(newModuleIDs);
                Collection<Long> oldSideModuleIDs = new LinkedHashSet<>(oldParentModuleIDs);
                oldSideModuleIDs.addAll(oldModuleIDs);
                sharedModuleIDs.retainAll(oldSideModuleIDs);
            }
        }
    }
    
    /**
	 * 
	 * This method will return all the entity names in asset module
	 * 
	 * @return entity names
	 */
	public ArrayList<String> getAssetEntityNames() {
		ArrayList<String> assetEntityNames = new ArrayList<String>();
		// The parent asset_asset comes first, followed by its child module names in the iteration
		// order of the set from getChildEntities.
		Set<SDModule> childrenList = SDModuleUtil.getModuleDetails("asset_asset").getChildEntities();
		assetEntityNames.add("asset_asset");
		for (SDModule module : childrenList) {
			assetEntityNames.add(module.getName());
		}

		return assetEntityNames;
	}
    

    
    /**
     * Update Product type name on entity name update.
     * @param productTypeId 
     * @param newProductTypeName
     */
    public void updateCTNameAsEntityName(Long productTypeId, String newProductTypeName) {
        // Renames the ComponentType row whose COMPONENTTYPEID equals productTypeId. Failures are
        // logged at INFO and swallowed, so callers get no signal that the name was not updated.
        UpdateQueryImpl uq = new UpdateQueryImpl("ComponentType");
        uq.setCriteria(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, QueryConstants.EQUAL));
        uq.setUpdateColumn("COMPONENTTYPENAME", newProductTypeName);
        try {
            DataAccessUtil.getInstance().update(uq);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while updating the product type name in componenttype", e);
        }
    }
}
