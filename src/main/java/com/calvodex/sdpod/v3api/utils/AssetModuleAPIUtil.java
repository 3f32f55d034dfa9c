/*
 * Serves asset-module metadata by passing lookups to the AssetModuleAPI singleton and reading
 * fields off the module bean it returns. Most getters go through getModuleBeanObject, which
 * absorbs load failures. Each one then returns the requested field, or null when the bean fails
 * CommonUtil's validity check. The static isAllowed overloads ask the same API whether an ID or
 * API name is known. The class also builds an IN filter from submitted field entries, writes
 * user-audit entries for convenience operations, and tells asset modules apart by name using the
 * prefix rule and the excluded list in AssetModuleConstant.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetModuleAPIUtil extends ProductTypeApiUtil implements AssetModuleEntity {
	protected static final Logger LOGGER = Logger.getLogger(AssetModuleAPIUtil.class.getName());

	/**
	 * Shared instance handed out by getInstance; it is created on the first call to getInstance.
	 */
	private static AssetModuleAPIUtil util = null;

	public AssetModuleAPIUtil() {

	}
	public static AssetModuleAPIUtil getInstance() {
		if (util == null) {
			util = new AssetModuleAPIUtil();
		}
		return util;
	}
	public static Boolean isAPIAllowed() {
		return Boolean.FALSE;
	}

	/**
	 * When the AssetModuleAPI instance fails the validity check, these lookups answer FALSE
	 * instead of querying it.
	 */
	public static Boolean isAllowed(Long moduleID) {
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		if(CommonUtil.isValid(assetModuleAPI)) {
			return assetModuleAPI.hasID(moduleID);
		}
		return Boolean.FALSE;
	}
	public static Boolean isAllowed(String moduleName) {
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		if(CommonUtil.isValid(assetModuleAPI)) {
			return assetModuleAPI.hasApiName(moduleName);
		}
		return Boolean.FALSE;
	}
	/**
	 * The ID takes priority: a bean with a valid ID is checked by ID only, even if that ID is
	 * unknown and the name would match. The name is used only when the ID fails isValidLong. An
	 * invalid bean, or one with neither a valid ID nor a valid name, gives FALSE.
	 */
	public static Boolean isAllowed(AssetModuleBean beanObject) {
		if(CommonUtil.isValid(beanObject)) {
			Long id = beanObject.fetchID(null);
			if(CommonUtil.isValidLong(id)) {
				return isAllowed(id);
			}
			String apiName = beanObject.fetchName(null);
			if(CommonUtil.isValidString(apiName)) {
				return isAllowed(apiName);
			}
		}
		return Boolean.FALSE;
	}
	/**
	 * Unlike getBeanObject, which lets exceptions propagate, this logs them at SEVERE and returns
	 * null. The field getters below therefore never throw on a failed load, and whatever this
	 * returns goes through their validity check.
	 */
	public AssetModuleBean getModuleBeanObject(Long moduleID) {
		AssetModuleBean beanObject = null;
		try {
			AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
			beanObject = assetModuleAPI.getBeanObject(moduleID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module Bean Object.", e);
		}
		return beanObject;
	}
	@Override
	public Long getID(String moduleName) {
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getID(moduleName);
	}
	@Override
	public Long getIDFromDisplayName(String displayName) {
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getIDFromDisplayName(displayName);
	}
	@Override
	public Long getIDFromInternalName(String internalName) {
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getIDFromInternalName(internalName);
	}
	@Override
	public AssetModuleBean getBeanObject(Long moduleID) throws Exception {
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getBeanObject(moduleID);
	}
	@Override
	public String getApiName(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchName(null);
		}
		return null;
	}
	@Override
	public String getApiPluralName(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchAPIPluralName(null);
		}
		return null;
	}
	@Override
	public String getDisplayName(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchDisplayName(null);
		}
		return null;
	}
	/**
	 * Resolves the API name to an ID first and then reuses the ID-based lookup, so an unknown name
	 * gives whatever that lookup returns for getID's result.
	 */
	@Override
	public String getDisplayName(String apiName) {
		Long id = getID(apiName);
		return getDisplayName(id);
	}
	@Override
	public String getDisplayPluralName(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchDisplayPluralName(null);
		}
		return null;
	}
	@Override
	public String getInternalName(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchInternalName(null);
		}
		return null;
	}
	@Override
	public Long getCategoryID(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchCategoryID(null);
		}
		return null;
	}
	@Override
	public String getCategoryName(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchCategoryName(null);
		}
		return null;
	}
	@Override
	public Long getParentID(Long moduleID) {
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getParentID(moduleID);
	}
	@Override
	public Long getAssetCategoryID(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchAssetCategoryID(null);
		}
		return null;
	}
	@Override
	public String getAssetCategoryName(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchAssetCategoryName(null);
		}
		return null;
	}
	@Override
	public Long getAssetTypeID(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchAssetTypeID(null);
		}
		return null;
	}
	@Override
	public String getAssetTypeName(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchAssetTypeName(null);
		}
		return null;
	}
	@Override
	public Long getIconID(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchIconID(null);
		}
		return null;
	}
	@Override
	public String getIconURL(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchIconURL(null);
		}
		return null;
	}
	@Override
	public Boolean isActive(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			// Active means the inactive flag does not pass isValidBoolean. isTrashed applies the
			// same test without the negation, so for a valid bean the two methods always return
			// opposite values.
			return !CommonUtil.isValidBoolean(beanObject.fetchInactive(null));
		}
		return null;
	}
	/**
	 * Uses the same name-to-ID resolution as getDisplayName(String).
	 */
	@Override
	public Boolean isActive(String moduleAPIName) {
		Long id = getID(moduleAPIName);
		return isActive(id);
	}
	@Override
	public Boolean isTrashed(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return CommonUtil.isValidBoolean(beanObject.fetchInactive(null));
		}
		return null;
	}
	@Override
	public Boolean isChildAllowed(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchIsChildAllowed(null);
		}
		return null;
	}
	@Override
	public Boolean isDefault(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchIsDefault(null);
		}
		return null;
	}
	@Override
	public Boolean isDeletable(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchIsDeletable(null);
		}
		return null;
	}
	@Override
	public Integer getHierarchyLevel(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchHierarchyLevel(null);
		}
		return null;
	}
	@Override
	public String getEntityType(Long moduleID) {
		AssetModuleBean beanObject = getModuleBeanObject(moduleID);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			return beanObject.fetchEntityType(null);
		}
		return null;
	}
	@Override
	public Collection<Long> getParentIDs(Long moduleID) {
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getParentIDs(moduleID);
	}
	@Override
	public Collection<String> getParentApiNames(Long moduleID) throws Exception {
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getParentApiNames(moduleID);
	}
	@Override
	public Collection<Long> getChildIDs(Long moduleID) {
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getChildIDs(moduleID);
	}
	@Override
	public Collection<Long> getAllChildrenIDs(Long moduleID) {
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getAllChildrenIDs(moduleID);
	}
	@Override
	public Criteria getIncludedInputFieldsCriteria(Criteria baseCriteria, Entity referEntity, Long referringEntityID, Field referringField, Object referEntityData, Object currentValueInDB, ArrayList<Join> joinsForInput, APIRequest apiRequest) throws Exception {
		Criteria criteria = null;
		// Only a referring field named "fields" produces a filter; for any other field, or a null
		// one, the method returns null.
		if(referringField != null && "fields".equals(referringField.getName())) {
			Field idField = EntityFields.getIdentifierField(referEntity);
			Field nameField = EntityFields.getFieldByName(referEntity, "name");
			// The referred data must be a JSONArray whose entries are EntityBeanObject instances;
			// anything else fails these casts, and the exception propagates to the caller.
			JSONArray inputUdfArray = (JSONArray) referEntityData;
			if(CommonUtil.isValidJSONArray(inputUdfArray)) {
				int len = inputUdfArray.length();
				List<Long> includeIDList = new ArrayList<>();
				List<String> includeNameList = new ArrayList<>();
				for(int i=0;i<len;i++) {
					EntityBeanObject udfBean = (EntityBeanObject) inputUdfArray.getJSONObject(i);
					Long thisEntityId = udfBean.getId();
					String thisEntityName = udfBean.isNull(nameField)? null : udfBean.getString(nameField.getName());
					// An entry with a valid ID is matched by ID and its name is ignored; only
					// entries without a valid ID contribute their name. For example, [{id:7,
					// name:"A"}, {name:"B"}] puts 7 in the ID list and "B" in the name list.
					if(CommonUtil.isValidLong(thisEntityId)) {
						includeIDList.add(thisEntityId);
					} else if(CommonUtil.isValidString(thisEntityName)) {
						includeNameList.add(thisEntityName);
					}
				}
				Criteria filterCriteria = null;
				// comparator 8 is the IN match
				if(!includeIDList.isEmpty()) {
					filterCriteria = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), includeIDList.toArray(), QueryConstants.IN);
				}
				// When only names are present the ID criterion was never built, so filterCriteria
				// is still null going into this merge.
				if(!includeNameList.isEmpty()) {
					filterCriteria = SDPAPIUtil.mergeCriteria(filterCriteria, new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), includeNameList.toArray(), QueryConstants.IN), false);
				}
				// criteria is still null at this point, so filterCriteria is merged onto nothing.
				// An array in which no entry has a valid ID or name leaves both lists empty and
				// filterCriteria null.
				criteria = SDPAPIUtil.mergeCriteria(criteria, filterCriteria);
			}
		}

		return criteria;
	}
	/**
	 * The shorter overloads fill in defaults: no explicit operation name, and GET requests
	 * skipped.
	 */
	public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest) {
		addUserAuditLogEntryForAPIConvenienceOperation(apiRequest, null);
	}
	public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest, String convenienceOperationName) {
		addUserAuditLogEntryForAPIConvenienceOperation(apiRequest, convenienceOperationName, Boolean.FALSE);
	}
	public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest, String convenienceOperationName, Boolean isGetCallNeeded) {
		try {
			// Three early exits limit audit entries to successful, external, non-GET calls, unless
			// isGetCallNeeded is TRUE. A null isGetCallNeeded fails on unboxing at the GET check
			// and ends in the catch without an entry.
			if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				return;
			}
			if(!isGetCallNeeded && EntityOperation.GET.equals(apiRequest.operation)) {
				return;
			}
			if(apiRequest.isInternalCall()) {
				return;
			}
			// An explicit operation name wins; otherwise the name carried on the request is used.
			convenienceOperationName = convenienceOperationName != null? convenienceOperationName : apiRequest.convenienceOperationName;
			JSONObject auditMetaData = new JSONObject();
			auditMetaData.put("action", convenienceOperationName);
			auditMetaData.put("module", apiRequest.entity.getName());
			Long entityID = apiRequest.entityId;
			// A single entity ID yields one entry. Otherwise each ID in the input data gets its
			// own entry, with module_id overwritten on the same JSONObject before each call. With
			// no IDs at all there is one entry without module_id. For example, input IDs 4 and 9
			// give two calls, with module_id 4 and then 9.
			if(entityID != null) {
				auditMetaData.put("module_id", entityID);
				UserAuditUtil.getInstance().addUserAuditLogs(auditMetaData, null);
			} else {
				Long[] entityIDs = apiRequest.inputData.getEntityIDs();
				if(entityIDs != null && entityIDs.length > 0) {
					for(Long moduleID: entityIDs) {
						auditMetaData.put("module_id", moduleID);
						UserAuditUtil.getInstance().addUserAuditLogs(auditMetaData, null);
					}
				} else {
					auditMetaData.remove("module_id");	
					UserAuditUtil.getInstance().addUserAuditLogs(auditMetaData, null);
				}
			}
		} catch(Exception e) {
			// Failures are printed to standard error rather than logged through LOGGER, and
			// nothing is rethrown, so the caller never sees an audit failure.
			e.printStackTrace();
		}
	}

	/**
	 * The excluded list is checked before the prefix rule, so a name such as "asset_state" is
	 * rejected even though it starts with "asset_". For example, "asset_laptop" and
	 * "custom_asset_x" give true, while "asset_module", "cmdb_x" and null give false.
	 */
	public boolean isAssetModuleEntity(String entityName){
		if (entityName == null){
			return false;
		}
		if (AssetModuleConstant.EXCLUDED_MODULES.contains(entityName)){
			return false;
		}
		return entityName.startsWith("asset_") || entityName.startsWith("custom_asset_");
	}
}
