/*
 * Serves lookups about asset modules. Most getters turn a module ID into its bean through
 * AssetModuleAPI and read one property from it, and they return null when no valid bean comes
 * back. The name-based variants first map the API name to an ID with getID, then reuse the
 * ID-based method. Navigation loading pages through the "asset_module" list API until the response
 * stops reporting more rows. Other helpers build a criteria that filters referenced "fields"
 * entries by ID or name, write user audit entries for convenience operations, and classify module
 * names by their prefix.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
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

/**
 * Holds no instance state. Every lookup goes to AssetModuleAPI at call time, so no module data is
 * kept in this class.
 */
public class AssetModuleAPIUtil extends ProductTypeApiUtil implements AssetModuleEntity
{
	protected static final Logger LOGGER = Logger.getLogger(AssetModuleAPIUtil.class.getName());
	
	/**
	 * Shared instance. getInstance creates it on the first call and returns that same object
	 * afterwards.
	 */
	private static AssetModuleAPIUtil util = null;
	
	/**
	 * Rows asked for per list call, and also the step that start_index moves by. The two must stay
	 * equal, or pages would overlap or skip rows.
	 */
	private static final int NAVIGATION_PAGE_SIZE = 100;
	/**
	 * Status code that the first response_status entry of a list response must carry. Any other
	 * value ends navigation loading with SDPAPIException 4004.
	 */
	private static final int API_SUCCESS_STATUS_CODE = 2000;
	
	public static AssetModuleAPIUtil getInstance()
	{
		if(util == null)
		{
			util = new AssetModuleAPIUtil();
		}
		
		return util;
	}
	
	/**
	 * Returns FALSE whatever the state.
	 */
	public static Boolean isAPIAllowed()
	{
		return Boolean.FALSE;
	}
	
	/**
	 * Gathers the modules for userID through repeated list calls, sorted by name in ascending
	 * order. start_index is 1-based and goes 1, 101, 201, ... while has_more_rows is true, so 250
	 * modules take three calls. A missing request or result, a non-success status, or a missing
	 * module array, list_info or has_more_rows key throws SDPAPIException 4004, and the rows
	 * already gathered are lost.
	 */
	public Collection<AssetModuleBean> getAssetModulesForNavigation(Long userID) throws Exception
	{
		Collection<AssetModuleBean> beanObjects = new ArrayList<AssetModuleBean>();
		int startIndex = 1;
		
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", NAVIGATION_PAGE_SIZE);
		listInfo.put("sort_field", "name");
		listInfo.put("sort_order", "asc");
		//Only the fields needed for navigation are requested
		JSONArray fieldsRequired = new JSONArray()
			.put("id")
			.put("name")
			.put("api_name")
			.put("api_plural_name")
			.put("display_name")
			.put("display_plural_name")
			.put("parent")
			.put("icon")
			.put("inactive")
			.put("asset_category")
			.put("asset_type");
		listInfo.put("fields_required", fieldsRequired);
		
		while(true)
		{
			// The same listInfo object is reused across calls, so only this key changes from page
			// to page.
			listInfo.put("start_index", startIndex);

			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("asset_module", listInfo, null, userID, false, true);
			if (!CommonUtil.isValid(apiRequest) || !CommonUtil.isValid(apiRequest.result))
			{
				throw new SDPAPIException(4004);
			}
			
			JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
			
			JSONArray responseStatus = resultJSON.optJSONArray("response_status");
			// Only the first status entry is checked.
			JSONObject responseStatusObject = responseStatus != null ? responseStatus.optJSONObject(0) : null;
			JSONArray modules = resultJSON.optJSONArray("asset_modules");
			JSONObject responseListInfo = resultJSON.optJSONObject("list_info");
			
			if (responseStatusObject == null || responseStatusObject.optInt("status_code") != API_SUCCESS_STATUS_CODE || modules == null || responseListInfo == null || !responseListInfo.has("has_more_rows"))
			{
				throw new SDPAPIException(4004);
			}
			
			for(int index=0; index<modules.length(); index++)
			{
				// Each element is cast to AssetModuleBean, so the result JSON must hold bean
				// instances here.
				beanObjects.add((AssetModuleBean)modules.get(index));
			}
			
			// The key's presence was checked above. A value that is not a boolean reads as false
			// and ends the loop.
			boolean hasMoreRows = responseListInfo.optBoolean("has_more_rows");
			if(hasMoreRows)
			{
				startIndex+= NAVIGATION_PAGE_SIZE;
			}
			
			if(!hasMoreRows)
			{
				break;
			}
		}
		
		return beanObjects;
	}
	
	/**
	 * Returns TRUE only when AssetModuleAPI gives a valid instance and that instance knows this
	 * ID. Otherwise it returns FALSE.
	 */
	public static Boolean isAllowed(Long moduleID)
	{
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		if(!CommonUtil.isValid(assetModuleAPI))
		{
			return Boolean.FALSE;
		}
		
		return assetModuleAPI.hasID(moduleID);
	}
	
	public static Boolean isAllowed(String apiName)
	{
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		if(!CommonUtil.isValid(assetModuleAPI))
		{
			return Boolean.FALSE;
		}
		
		return assetModuleAPI.hasApiName(apiName);
	}
	
	/**
	 * Uses the bean's ID first. The name, checked as an API name, is tried only when the ID is not
	 * a valid Long. A null or invalid bean, or one with neither a usable ID nor a usable name,
	 * gives FALSE.
	 */
	public static Boolean isAllowed(AssetModuleBean beanObject)
	{
		if(CommonUtil.isValid(beanObject))
		{
			Long id = beanObject.fetchID(null);
			if(CommonUtil.isValidLong(id))
			{
				return isAllowed(id);
			}
			else
			{
				String name = beanObject.fetchName(null);
				if(CommonUtil.isValidString(name))
				{
					return isAllowed(name);
				}
			}
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Catches any exception from the lookup, logs it at SEVERE and returns null. This lets the
	 * getters below test only bean validity. getBeanObject further down lets the exception
	 * propagate instead.
	 */
	public AssetModuleBean getModuleBeanObject(Long id)
	{
		AssetModuleBean beanObject = null;
		
		try 
		{	
			AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
			
			beanObject = assetModuleAPI.getBeanObject(id);
		} 
		catch (Exception exception) 
		{
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Module Bean Object.", exception);
		}
		
		return beanObject;
	}
	
	@Override
	public Long getID(String apiName)
	{
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getID(apiName);
	}
	
	@Override
	public Long getIDFromDisplayName(String displayName)
	{
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getIDFromDisplayName(displayName);
	}
	
	@Override
	public Long getIDFromInternalName(String internalName)
	{
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getIDFromInternalName(internalName);
	}
	
	@Override
	public AssetModuleBean getBeanObject(Long id) throws Exception
	{
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getBeanObject(id);
	}

	/**
	 * Reads fetchName, the same value that isAllowed(AssetModuleBean) treats as the API name.
	 */
	@Override
	public String getApiName(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchName(null);
		}
		
		return null;
	}
	
	@Override
	public String getApiPluralName(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchAPIPluralName(null);
		}
		
		return null;
	}

	@Override
	public String getDisplayName(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchDisplayName(null);
		}
		
		return null;
	}

	/**
	 * Makes two lookups: name to ID through AssetModuleAPI, then ID to bean. The result is null
	 * when no valid bean matches the resolved ID.
	 */
	@Override
	public String getDisplayName(String apiName)
	{
		Long id = getID(apiName);
		return getDisplayName(id);
	}
	
	@Override
	public String getDisplayPluralName(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchDisplayPluralName(null);
		}
		
		return null;
	}
	
	@Override
	public String getInternalName(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchInternalName(null);
		}
		
		return null;
	}
	
	@Override
	public Long getCategoryID(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchCategoryID(null);
		}
		
		return null;
	}
	
	@Override
	public String getCategoryName(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchCategoryName(null);
		}
		
		return null;
	}
	
	/**
	 * Unlike most getters here, this one asks AssetModuleAPI directly and does not read the bean.
	 */
	@Override
	public Long getParentID(Long id)
	{
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getParentID(id);
	}
	
	@Override
	public Long getAssetCategoryID(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchAssetCategoryID(null);
		}
		
		return null;
	}
	
	@Override
	public String getAssetCategoryName(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchAssetCategoryName(null);
		}
		
		return null;
	}
	
	@Override
	public Long getAssetTypeID(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchAssetTypeID(null);
		}
		
		return null;
	}
	
	@Override
	public String getAssetTypeName(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchAssetTypeName(null);
		}
		
		return null;
	}
	
	@Override
	public Long getIconID(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchIconID(null);
		}
		
		return null;
	}
	
	@Override
	public String getIconURL(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchIconURL(null);
		}
		
		return null;
	}
	
	/**
	 * Active is the negation of isValidBoolean on the inactive flag. isTrashed uses the same flag
	 * without negation, so for the same bean state the two methods give opposite values. Both give
	 * null for a missing or invalid bean.
	 */
	@Override
	public Boolean isActive(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return !(CommonUtil.isValidBoolean(beanObject.fetchInactive(null)));
		}
		
		return null;
	}
	
	@Override
	public Boolean isActive(String apiName)
	{
		Long id = getID(apiName);
		return isActive(id);
	}
	
	@Override
	public Boolean isTrashed(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return CommonUtil.isValidBoolean(beanObject.fetchInactive(null));
		}
		
		return null;
	}
	
	@Override
	public Boolean isChildAllowed(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchIsChildAllowed(null);
		}
		
		return null;
	}
	
	@Override
	public Boolean isDefault(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchIsDefault(null);
		}
		
		return null;
	}
	
	@Override
	public Boolean isDeletable(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchIsDeletable(null);
		}
		
		return null;
	}
	
	@Override
	public Integer getHierarchyLevel(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchHierarchyLevel(null);
		}
		
		return null;
	}
	
	@Override
	public String getEntityType(Long id)
	{
		AssetModuleBean beanObject = getModuleBeanObject(id);
		
		if(CommonUtil.isValidEntityBeanObject(beanObject))
		{
			return beanObject.fetchEntityType(null);
		}
		
		return null;
	}
	
	/**
	 * The parent and child collection lookups below all go straight to AssetModuleAPI.
	 */
	@Override
	public Collection<Long> getParentIDs(Long id)
	{
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getParentIDs(id);
	}
	
	@Override
	public Collection<String> getParentApiNames(Long id) throws Exception
	{
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getParentApiNames(id);
	}
	
	@Override
	public Collection<Long> getChildIDs(Long id)
	{
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getChildIDs(id);
	}
	

	@Override
	public Collection<Long> getAllChildrenIDs(Long id)
	{
		AssetModuleAPI assetModuleAPI = AssetModuleAPI.getInstance();
		return assetModuleAPI.getAllChildrenIDs(id);
	}

	/**
	 * Builds a filter only when referringField is named "fields", and returns null otherwise.
	 * baseCriteria, id, joins and the other remaining arguments are not read. referEntityData must
	 * be a JSONArray whose elements are EntityBeanObject instances. Each entry gives its ID if
	 * that is valid, else its name if that is valid, else nothing. For example,
	 * [{id:5},{name:"Disk"}] gives an identifier-column criteria on [5], merged with a name-column
	 * criteria on ["Disk"].
	 */
	@Override
	public Criteria getIncludedInputFieldsCriteria(Criteria baseCriteria, Entity referEntity, Long id, Field referringField, Object referEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		Criteria criteria = null;

		if(referringField != null && "fields".equals(referringField.getName()))
		{
			Field identifierField = EntityFields.getIdentifierField(referEntity);
			Field nameField = EntityFields.getFieldByName(referEntity, "name");

			JSONArray inputUdfArray = (JSONArray) referEntityData;
			if(CommonUtil.isValidJSONArray(inputUdfArray))
			{
				int len = inputUdfArray.length();

				List<Long> idList = new ArrayList<Long>();
				List<String> nameList = new ArrayList<String>();

				for (int i = 0; i < len; i++)
				{
					EntityBeanObject udfBean = (EntityBeanObject) inputUdfArray.getJSONObject(i);

					Long thisEntityId = udfBean.getId();
					String thisEntityName = udfBean.isNull(nameField) ? null: udfBean.getString(nameField.getName());

					// An entry with a valid ID is matched only by ID, even when it also has a
					// name.
					if(CommonUtil.isValidLong(thisEntityId))
					{
						idList.add(thisEntityId);
					}

					else if(CommonUtil.isValidString(thisEntityName))
					{
						nameList.add(thisEntityName);
					}
				}

				Criteria filterCriteria = null;
				if(!idList.isEmpty())
				{
					// Operator code 8 is used for both lists, with the whole list passed as the
					// value array.
					filterCriteria = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), idList.toArray(), 8);
				}

				if(!nameList.isEmpty())
				{
					// When there are no IDs, filterCriteria is still null here, so the merge is
					// handed null plus the name criteria.
					filterCriteria = SDPAPIUtil.mergeCriteria(filterCriteria, new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), nameList.toArray(), 8), false);
				}

				// criteria is always null at this point, so the result is just filterCriteria
				// after the merge. Input with no usable IDs or names leaves filterCriteria null.
				criteria = SDPAPIUtil.mergeCriteria(criteria, filterCriteria);
			}
		}

		return criteria;
	}

	/**
	 * Defaults operationName to null, which falls back to the request's convenienceOperationName,
	 * and getCallNeeded to false, which skips GET requests.
	 */
	public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest)
	{
		addUserAuditLogEntryForAPIConvenienceOperation(apiRequest, null);
	}

	public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest, String operationName)
	{
		addUserAuditLogEntryForAPIConvenienceOperation(apiRequest, operationName, false);
	}

	/**
	 * Writes audit entries only for successful, non-internal requests, and for GET requests only
	 * when getCallNeeded is true. A single entityId gives one entry. Otherwise there is one entry
	 * per ID from inputData.getEntityIDs(), or one entry without module_id when there are no IDs.
	 * Any exception is printed and not rethrown, so auditing never breaks the caller.
	 */
	public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest, String operationName, Boolean getCallNeeded)
	{
		try
		{
			if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
			{
				return;
			}

			if(!getCallNeeded && EntityOperation.GET.equals(apiRequest.operation))
			{
				return;
			}

			if(apiRequest.isInternalCall())
			{
				return;
			}

			// An explicit operationName overrides the name stored on the request.
			String convenienceOperationName = operationName != null ? operationName : apiRequest.convenienceOperationName;
			JSONObject userAuditObject = new JSONObject();
			userAuditObject.put("action", convenienceOperationName); //No I18N
			userAuditObject.put("module", apiRequest.entity.getName()); //No I18N

			Long entityId = apiRequest.entityId;
			if(entityId != null)
			{
				userAuditObject.put("module_id", entityId); //No I18N
				UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
			}
			else
			{
				Long[] entityIds = apiRequest.inputData.getEntityIDs();
				if(entityIds != null && entityIds.length > 0)
				{
					for(Long id : entityIds)
					{
						// One JSONObject is reused, and its module_id is overwritten before each
						// call.
						userAuditObject.put("module_id", id); //No I18N
						UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
					}
				}
				else
				{
					userAuditObject.remove("module_id");
					UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns false for null or for any name in EXCLUDED_MODULES. Otherwise it returns true only
	 * for names starting with "asset_" or "custom_asset_". For example, "custom_asset_printers"
	 * gives true and "workstations" gives false. Both prefixes are needed because "custom_asset_"
	 * does not start with "asset_".
	 */
	public boolean isAssetModuleEntity(String module){

		if(module == null) {
			return false;
		}

		if(AssetModuleConstant.EXCLUDED_MODULES.contains(module)) {
			return false;
		}

		return module.startsWith("asset_") || module.startsWith("custom_asset_"); //No I18N
	}

}
