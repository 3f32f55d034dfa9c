/*
 * Serves API requests for records of a custom module, deciding access from the module's state and
 * the caller's roles, and offering convenience operations that switch a record between active and
 * inactive. isAuthorized runs a chain of early exits: system user, parent entity, admin metainfo
 * and skipped policies. After those it combines the inherited role check with the module's
 * helpdesk, draft and active state. handleOperation turns mark_as_active and mark_as_inactive into
 * an ordinary edit of the inactive field, and the history overrides record those changes and
 * attachment changes as edits. Metainfo field lists are narrowed for business rule and trigger
 * contexts, and license access can fall back to a global configuration flag.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminInstanceHandler extends DynamicEntityHandler {
	
	private static final String MARK_AS_INACTIVE = "mark_as_inactive";
	private static final String MARK_AS_ACTIVE = "mark_as_active";
	/**
	 * Convenience operation names that handleOperation intercepts, but only when the request's
	 * operation is UPDATE; any other name goes to the parent handler.
	 */
	private static final List<String> CONV_OPERATIONS = Arrays.asList(MARK_AS_ACTIVE, MARK_AS_INACTIVE);

	public AdminInstanceHandler(Entity entity) {
		super(entity);
		// Adds a mapping from the description field to the COMMENT column in the inherited
		// historyColumns map.
		historyColumns.put("description","COMMENT");
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject ebo, APIRequest apiRequest) throws Exception {
		// Internal calls made as the system user bypass every later check, including the module
		// state check that can throw.
		if(apiRequest.isInternalCall() && (apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser()))){
			return true;
		}
		Long userId = apiRequest.userId;
		SDModule module = (SDModule) this.entity;
		CustomModuleConstants.CustomEntityType entityType = module.getCustomEntityType();
		//Requests through a parent entity are authorized by the parent handler
		if(info.parentInfo != null && info.parentInfo.getParentEntity() != null) {
			return super.isAuthorized(info, definedRoles, ebo, apiRequest);
		}
		
		//For admin, metainfo and allowed_values action is always allowed
		if(((apiRequest.isUserInRole("SDAdmin") || apiRequest.isUserInRole("HelpdeskConfig")) && (Arrays.asList("metainfo", "allowed_values").contains(apiRequest.convenienceOperationName)))){
			return true;
		}
		
		//skip the authorization for the below policies
		if (!(apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK)) && (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation) || ("_links".equals(info.operationName))) {
			return true;
		}
		
		// The inherited role check runs first and the branches below only narrow its result,
		// except in the active-module branch, where a failed creator check can still be granted by
		// the custom permission rule.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, ebo, apiRequest);
		
		// A module with no helpdesk rejects every non-GET operation with error 4002, unless it is
		// a CONFIGURATION type module reached from the ESM directory; the exception is thrown even
		// when the inherited check already failed.
		if(module.getHelpdeskId()==null && ((info.originalEntityOperation != EntityOperation.GET) && (entityType != CustomModuleConstants.CustomEntityType.CONFIGURATION || MDHThreadLocal.isESMDirectory() == false))){
			throw new SDPAPIException("custom.operation.restricted", 4002);
		}
		else if (module.isDraft()) {
			// Draft modules are usable only by their creator, for every operation.
			isAuthorized &= module.getCreatedBy().equals(userId);
		}
		else if (!(module.isDraft()) && !(module.isActive()) && (info.originalEntityOperation == EntityOperation.GET)) {
			// An inactive module that is not a draft can still be read, but only by its creator.
			isAuthorized &= module.getCreatedBy().equals(userId);
		}
		else {
			if (module.isActive()) {
				if (isAuthorized) {
					// When the inherited check passes, the module creator is allowed outright if
					// the module has a permission set; anyone else is judged by the custom
					// permission rule, given the record's created_by taken from the incoming bean
					// or, failing that, from the stored bean.
					isAuthorized= module.getCreatedBy().equals(userId) && module.getModulePermission()!= null;
					Long createdBy = null;
					if(ebo != null && !ebo.isNull("created_by")) {
						createdBy=ebo.getEntityBeanObject("created_by").getId();
					}else if(info.oldBean != null && !info.oldBean.isNull("created_by")) {
						createdBy = info.oldBean.getEntityBeanObject("created_by").getId();
					}
					isAuthorized= isAuthorized ? true:CustomPermissionUtil.isUserAllowed(entity.getName(), info.originalEntityOperation, createdBy, userId);
					if("upload".equals(info.operationName)) {
						//uploads for import need the import feature, other uploads need an attachment field
						if(apiRequest.inputData!= null && "import".equals(apiRequest.inputData.getContextParam())) {
							isAuthorized &= module.isFeatureEnabled("import");
						}
						else {
							List<Field> refEntityFields = EntityFields.getRefEntityFields(entity);	
							boolean isAttachmentSupported = refEntityFields.stream().anyMatch(field-> "attachment".equals(field.getRefEntityName()));
							isAuthorized &= (isAttachmentSupported);	
						}
					} 
				}
			}
			else {
				// Reached only for an inactive, non-draft module with a non-GET operation, so
				// these writes are refused before the import check below.
				return false;
			}
		}
		if("import".equals(info.operationName)){ 
	    	// An import operation also needs the import feature on the module, whichever branch
	    	// above allowed it.
	    	isAuthorized &= ((SDModule)this.entity).isFeatureEnabled("import");
	    	}
		return isAuthorized;
	}

	@Override
	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
		return "";
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if(CONV_OPERATIONS.contains(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.UPDATE) {
			boolean markAsInactive = apiRequest.convenienceOperationName.equals(MARK_AS_INACTIVE);
			Field inactiveField = APIFrameworkUtil.getInactiveField(entity);
			// Example: if the inactive field's inactive value is true, mark_as_inactive stores
			// true and mark_as_active stores false; if it is false, the stored values swap, so the
			// record ends up in the requested state either way.
			boolean inactiveValue = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
			//sets the inactive field to the value matching the requested state
			JSONObject input = new JSONObject().put(inactiveField.getName(), (markAsInactive == inactiveValue));
			EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity, input);
			if(apiRequest.isBulkOperation()){
				// A bulk request gets a separate clone of the same bean for each entity ID, so the
				// bean array is as long as the ID list.
				EntityBeanObject[] beans = new EntityBeanObject[apiRequest.inputData.getEntityIDs().length];
				for(int i = 0; i < apiRequest.inputData.getEntityIDs().length; i++){
					beans[i]=(EntityBeanObject)bean.clone();
				}
				apiRequest.inputData.setEntityBeanObjects(beans);
			}
			else{
				apiRequest.inputData.setEntityBeanObject(bean);
			}
			// The state change goes through the normal edit path, and only after it an audit entry
			// is written for the convenience operation; the result wraps apiRequest.er.
			edit(apiRequest);
			UserAuditUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest);
			return new APIResult(apiRequest.er);
		}
		return super.handleOperation(apiRequest);
	}
	
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		String contextParam = inputData != null && inputData.getContextParam() != null ? inputData.getContextParam() : null; 
		FieldType type = field.getFieldType();
		// In the business_rule.field_update context, the following are left out: date, datetime,
		// color and HTML fields, Email, Phone and Url display types, attachment references, and
		// fields whose add-ref-entity is "after".
		if("business_rule.field_update".equalsIgnoreCase(contextParam) && (FieldType.DATETIME == type || FieldType.DATE == type || FieldType.COLOR == type || FieldType.HTML == type  
				|| "Email".equalsIgnoreCase(field.getDisplayType()) || "Phone".equalsIgnoreCase(field.getDisplayType()) 
				|| "Url".equalsIgnoreCase(field.getDisplayType()) || "attachment".equals(field.getRefEntityName()) || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))))
		{
			return false;
		}
		else if(!("business_rule.criteria".equalsIgnoreCase(contextParam) || "custom_trigger.criteria".equalsIgnoreCase(contextParam)) || !(field.isIdentifier() || FieldType.COLOR == type || FieldType.HTML == type 
				|| "Email".equalsIgnoreCase(field.getDisplayType())	|| "Phone".equalsIgnoreCase(field.getDisplayType()) 
				|| "Url".equalsIgnoreCase(field.getDisplayType()) || "attachment".equals(field.getRefEntityName()) || (field.isAddRefEntityEnabled() 
				&& field.getAddRefEntity().equals("after")) || AssociationUtil.getInstance().isAssociationField(field)))
		{
			// Outside the two criteria contexts, including a null context, the parent decides.
			// Inside a criteria context, the parent decides only for fields that are not
			// identifiers, association fields, color, HTML, Email, Phone, Url, attachment or
			// add-after fields; those fields are left out.
			return super.includeFieldInMetainfo(field, inputData, parentInfo);
		}
		return false;
	}

	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		JSONObject historyJSON = super.transformHistoryJson(historyJson, rowData);
		// The isNull check keeps getString from being called on a missing or null operation.
		if (!historyJSON.isNull("operation") && historyJSON.getString("operation").contains("attachment")) {
			historyJSON.put("operation", "edit"); //attachment operations are shown as edit
		}
		return historyJSON;
		
	}

	@Override
	protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// A mark_as_active request writes no history diff row for add or delete operations; any
		// other request uses the parent's rule, and the request is read from APIContext rather
		// than passed in.
		if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals(MARK_AS_ACTIVE)) {
			return false;
		}
		return super.isHistoryDiffRowNeededForAddDeleteOper();
	}
	@Override
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		// mark_as_active is recorded in history as an edit, matching how handleOperation runs it;
		// mark_as_inactive keeps the parent's name.
		if (MARK_AS_ACTIVE.equals(operation)) {
			return "edit";
		}
		return super.getOperationNameForHistory(entityObj, operation, entityIDMap);
	}
	
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		// The ESM directory is always allowed. Elsewhere the custom_module license is checked
		// first, and only if it fails is the CUSTOM_MODULE global setting read, which grants
		// access only when it is exactly the string "true".
		if (MDHThreadLocal.isESMDirectory()) {
			return true;
		}
		boolean isEnabled = SDPAPIUtil.validateLicenseForEntity("custom_module");
		try {
			if(!isEnabled) {
				String isCustomModuleEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE", "CUSTOM_MODULE");
				isEnabled = isCustomModuleEnabled != null && isCustomModuleEnabled.equals("true");
			}
		} catch (Exception e) {
		}
		return isEnabled;
	}

}
