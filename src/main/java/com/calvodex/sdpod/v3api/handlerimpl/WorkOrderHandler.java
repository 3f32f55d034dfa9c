/*
 * Serves the REST API for service requests by specialising the generic entity handler: it wraps
 * the parent's get, add, edit and delete, sends request-specific convenience operations to
 * WOConvenienceOpUtil, and adds role and per-request authorization checks. Reads build dynamic
 * fields from the UDF tables and cache them. List calls check list_info limits and add view
 * criteria, custom filters and scoping. Writes adjust the DataObject before it is saved, clear
 * dependent data on delete and assemble history rows. The WorkOrderTransientObject taken from the
 * current API request carries state between these steps. That state includes the skip-transform
 * flag, the old DataObject, the history DataObject and a deferred failure function. edit sets the
 * flag before the parent's edit runs, and updateDOForEdit resets it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most hooks let the parent do the generic work first and then add request rules, or the reverse
 * where the order matters, as in handleDelete.
 */
public class WorkOrderHandler extends DefaultEntityHandler{
	
	/**
	 * One logger is shared by all instances; most failures here are logged and then either
	 * swallowed or turned into an SDPAPIException error code.
	 */
	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

	public WorkOrderHandler(Entity entity) {
		// The entity passed here is the one EntityFields looks up later when list columns are
		// chosen.
		super(entity);
	}
	
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		// The parent does the fetch and fills apiRequest.er; the block below only acts on that
		// result.
		APIResult apiResult = super.getEntity(id,apiRequest);//Use original GET
		
		if(apiRequest.requestPolicy.fromClient){
			try{
				Long userID = apiRequest.userId;
				// The request is marked as read only for a real user: a user id is present, it is
				// not the system user, and er has data.
				if(userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID) && apiRequest.er.getData()!=null){
					WorkOrder woBean = (WorkOrder)apiRequest.er.getData();
					WorkOrderAPIUtil.getInstance().markIsRead(woBean, userID);
				}
			}
			catch(Exception e){
				logger.log(Level.INFO, "Error while doing post GET action");
				e.printStackTrace();
			}	
		}
		return apiResult;
	}
	
	protected boolean isTrashable() {
		return true;
	}
	
	protected boolean isTrashedInstance(EntityBeanObject ebo){
		// A null bean counts as not trashed, rather than failing on the cast below.
		if(ebo == null) {
			return false;
		}
		// Every bean that reaches this method is assumed to be a WorkOrder; any other type fails
		// on the cast.
		return ((WorkOrder)ebo).getIsTrashed();
	}
	
	@Override
	public void add(APIRequest apiRequest) {
		// The parent's add runs first, so any deferred failure function left on the transient
		// object runs after the whole add call.
		super.add(apiRequest);//Use original ADD
		runTransactionFailureFunction(apiRequest);
		if(apiRequest.requestPolicy.fromClient){
			try{
				Long userID = apiRequest.userId;
				// The guard is the same as in getEntity: the add is marked as read only for a
				// real, non-system user whose result has data.
				if(userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID) && apiRequest.er.getData()!=null){
					WorkOrder woBean = (WorkOrder)apiRequest.er.getData();
					WorkOrderAPIUtil.getInstance().markIsRead(woBean, userID);
				}
			}
			catch(Exception e){
				logger.log(Level.INFO, "Error while doing post GET action");
				e.printStackTrace();
			}	
		}
	}	
	
	@Override
	public void edit(APIRequest apiRequest) {
		try {
			// The flag is set before the parent's edit so that the internal read during the edit
			// goes through the technician branch of convertToJSON; updateDOForEdit sets it back to
			// false once the new DataObject is built.
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			woTransObj.setSkipTransformForInternalGET(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.edit(apiRequest);//Use original EDIT
		// This runs after the parent's edit, so a failure function queued during the edit is run
		// here, outside the parent's call.
		runTransactionFailureFunction(apiRequest);
		if(apiRequest.requestPolicy.fromClient){
			try{
				Long userID = apiRequest.userId;
				if(userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID) && apiRequest.er.getData()!=null){
					WorkOrder woBean = (WorkOrder)apiRequest.er.getData();
				}
			}
			catch(Exception e){
				logger.log(Level.INFO, "Error while doing post GET action");
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Runs, once, what the call left for a failed transaction (the history of a change a workflow
	 * refused, written after the rollback).
	 */
	private void runTransactionFailureFunction(APIRequest apiRequest) {
		try {
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			// The function is applied with a null argument and then cleared, so it runs at most
			// once per transient object even if this method is called again.
			woTransObj.transactionFailureFunction.ifPresent(function -> function.apply(null));
			woTransObj.transactionFailureFunction = java.util.Optional.empty();
		} catch (Exception e) {
			// Errors are logged as severe but not rethrown, so add and edit return normally even
			// when this handling fails.
			logger.log(Level.SEVERE, "Transaction failure handling failed", e);
		}
	}

	@Override
	public APIResult delete(APIRequest apiRequest) {
		// Request-specific cleanup does not happen here; it is done in handleDelete, which the
		// delete flow calls.
		return super.delete(apiRequest);//Use original Delete
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception{
		APIResult result = null;
		String convenienceOperationName = apiRequest.convenienceOperationName;
		try {
			// The operation name, its parameter and the entity operation together choose a
			// request-specific convenience operation; null means the name is not one of these, and
			// the generic handling is used.
			WOConvenienceOperations reqConvenienceOperation = WOConvenienceOperations.getOperation(convenienceOperationName, apiRequest.convenienceOperationParam, apiRequest.operation);
			if(reqConvenienceOperation!=null){
				result = handleRequestConvenienceOperation(reqConvenienceOperation,apiRequest);
			}
			else{
				result = super.handleOperation(apiRequest);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			if(e instanceof SDPAPIException){
				throw (SDPAPIException)e;
			}
			throw new SDPAPIException(4004);
		}
		// A null result, for example an unmatched operation combination, leaves apiRequest.er as
		// it was.
		if(result != null){
			apiRequest.er = result.er;//Set result in ER
		}
		return result;
	}
	
	
	public APIResult handleRequestConvenienceOperation(WOConvenienceOperations reqConvenienceOperation, APIRequest apiRequest) throws SDPAPIException, Exception {
		Long woID= apiRequest.entityId;

		switch(reqConvenienceOperation){
		// Linking requires edit access to the request (false selects edit rather than view), and
		// this is checked for every entity operation before the dispatch below.
		case LINK_REQUESTS:	WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, false);//Checking for Edit authorization
			break;
		default:
			break;
		}
		
		// In case of LINK_REQUESTS for POST operation, request param would be available in input data
		WorkOrder convenienceInputData = new WorkOrder();
		// The parsed input bean is used only when the input JSON has a "request" key; otherwise an
		// empty WorkOrder becomes the current bean.
		if(apiRequest.inputData.getInputJSON()!=null && apiRequest.inputData.getInputJSON().has("request")){
			convenienceInputData = (WorkOrder)apiRequest.inputData.getBeanObjectInInput();
		}
		apiRequest.inputData.setCurrentBeanObject(convenienceInputData);//Setting current bean object to the input specific to convenience operation
		
		try {
			EntityOperation entityOperation =  apiRequest.operation;
			// The outer switch picks the entity operation and the inner one the convenience
			// operation; a combination that is not listed returns null. For example, UPDATE with
			// LINK_REQUESTS returns null.
			switch(entityOperation){

			case ADD:	switch(reqConvenienceOperation){
			case LINK_REQUESTS:	return WOConvenienceOpUtil.getInstance().linkRequests(apiRequest);
			case RESOLUTIONS: return WOConvenienceOpUtil.getInstance().addResolution(apiRequest);
			default:	return null;
			}

			case UPDATE:	switch(reqConvenienceOperation){
			case CLOSE:	return WOConvenienceOpUtil.getInstance().closeRequest(apiRequest);
			case ASSIGN:	return WOConvenienceOpUtil.getInstance().assignRequest(apiRequest);
			case PICKUP:	return WOConvenienceOpUtil.getInstance().pickUpRequest(apiRequest);
			case REOPEN:	return WOConvenienceOpUtil.getInstance().reopenRequest(apiRequest);
			default:	return null;
			}

			case GET:	switch(reqConvenienceOperation){
			case LINK_REQUESTS:	return WOConvenienceOpUtil.getInstance().getAllLinkedRequests(apiRequest);
			case RESOLUTIONS: return WOConvenienceOpUtil.getInstance().getResolution(apiRequest);
			case STATUS_MANDATORY_FIELDS:	return WOConvenienceOpUtil.getInstance().getCloseMandatoryFieldsForRequest(apiRequest);
			default:	return null;
			}

			case DELETE:	switch(reqConvenienceOperation){
			// DELETE supports only unlinking; every other convenience operation under DELETE
			// returns null.
			case LINK_REQUESTS:	APIResult result = WOConvenienceOpUtil.getInstance().unlinkRequests(apiRequest);
			return result;
			default: return null;
			}

			default:	return null;
			}
		} catch (Exception e) {
			// Any exception raised during the dispatch is logged and replaced by error 4002's
			// sibling code 4004, so callers see only the internal error code.
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);//Internal error
		}
		
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest) throws Exception {
		logger.log(Level.FINE, "Checking authorization");
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		EntityOperation operation = apiRequest.operation;
		if(!isAuthorized){
			return false;
		}
		if(EntityOperation.ADD == operation){
			// Adding a request requires the CreateRequests role; no per-request check is possible
			// because the request does not exist yet.
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")){//Add role is not present
				WorkOrderAPIUtil.getInstance().logWarningMessage(this,"Add operation is unauthorized");
				throw new SDPAPIException("api.validation.request.operation.add.unauthorised", 4002);
			}
		}else{
			PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) ;
			if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES){
				String referFieldName = apiRequest.navigationInfo.getRefField().getName();
				// Allowed values may be listed only for the status field, or for closure_code when
				// the user is a technician; a null field name passes. For example, "priority" is
				// rejected, and "closure_code" asked for by a requester is rejected.
				if((referFieldName != null) && (!referFieldName.equals("status")) && (!referFieldName.equals("closure_code") || !HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))){
					WorkOrderAPIUtil.getInstance().logWarningMessage(this,"Alowed values operation for refer field "+referFieldName+" is not allowed");
					throw new SDPAPIException(4002);
				}
			}
			Long woID = apiRequest.entityId;
			String entityName = apiRequest.entity.getName();
			// For request notes, and any sub-entity whose call is checked on its request, the
			// entity id belongs to the child, so authorization uses the parent request id.
			if(("request_note").equals(entityName) || info.childOperation) {
				woID = apiRequest.navigationInfo.getParentId();
			}
			// A non-null id means an operation on a single request; a null id means a list call or
			// an allowed-values call.
			if(woID!=null){//Operations on a single request
				logger.log(Level.INFO, "Checking authorization of user : {0} for woID : {1}", new Object[]{apiRequest.userId, woID});
				if(EntityOperation.GET == operation){//GET
					if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")){
						// With the ViewRequests role, the per-request view check runs (true
						// selects view access); the returned DataObject is not used here, only the
						// check the call performs.
						WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, true);
					}
					else{
						WorkOrderAPIUtil.getInstance().logWarningMessage(this,"GET operation is unauthorized");
						throw new SDPAPIException("api.validation.request.operation.get.unauthorised",4002);
					}
				} else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
					DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, true);
					if(personalityDO==null){
						WorkOrderAPIUtil.getInstance().logWarningMessage(this,"UPDATE operation is unauthorized");
						throw new SDPAPIException("api.validation.request.operation.update.unauthorised",4002);
					}
				} else if(EntityOperation.UPDATE == operation){//Update
					// An update needs edit access (false). The returned DataObject is then used
					// for the field-level update checks against the incoming bean.
					DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, false);
					if(personalityDO==null){
						WorkOrderAPIUtil.getInstance().logWarningMessage(this,"UPDATE operation is unauthorized");
						throw new SDPAPIException("api.validation.request.operation.update.unauthorised",4002);
					}
					WorkOrderAuthorizationUtil.getInstance().checkAuthorizationForUpdate( eob, apiRequest,personalityDO);
				}else if(EntityOperation.DELETE == operation){
					//Check for role first. Only if user has Delete role, check for personality
					if(ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests")){
						WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, true);
					}
				}
			}
			else{//Get all or getallalowedvalues
				// List and allowed-values calls without an id are gated only by the ViewRequests
				// role.
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")){
					WorkOrderAPIUtil.getInstance().logWarningMessage(this,"GET ALL operation/alowed values operation is unauthorized");
					throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
				}
			}
		}
		// Reaching this line means the base check returned true and no request rule threw.
		return isAuthorized;
	}

	/**
	 * Dynamic fields are fetched from following tables - WorkOrder_Fields,WorkOrder_Multi_Fields,ServiceCatalog_Fields
	 * For Catalog requests, fields from service table is fetched
	 */
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		// A LinkedHashMap keeps the fields in table order; a name found in a later table replaces
		// the earlier entry through putAll.
		Map<String, Field> fields = new LinkedHashMap();
		APIRequest request = APIContext.getAPIRequest();
		ArrayList tableNames = new ArrayList();
		
		// With no API request in context, only WorkOrder_Fields and ServiceCatalog_Fields are
		// read: no multi fields and no per-service table.
		if(request != null) {
			tableNames.add("WorkOrder_Fields");
			tableNames.add("WorkOrder_Multi_Fields");
			tableNames.add("ServiceCatalog_Fields");
			if(request.operation.equals(EntityOperation.ADD)) {
				try {
					InputData input = request.inputData;
					JSONObject inputJson = input.getInputJSON().getJSONObject("request");
					JSONObject templateJson = inputJson.optJSONObject("template");
					Long tempId = null;
					if(templateJson != null) {
						// optLong gives 0 when the template id is absent, so 0 falls back to
						// looking the template up by its name.
						tempId = templateJson.optLong("id");
						String templateName = templateJson.optString("name");
						if(tempId.equals(0L) && (templateName != null)) {
							tempId = WOTemplateUtil.getInstance().getTemplateId(templateName);
						}
					}
					// A catalog template adds the table of its parent service, so the service's
					// own fields appear alongside the request fields.
					if((tempId != null) && (ServiceCatalogUtil.getInstance().isCatalogTemplate(tempId))) {
						Long serviceId = (Long)WorkOrderUtil.getInstance().getRequestValue("RequestTemplate_List", "PARENT_SERVICE", tempId, "TEMPLATEID");
						tableNames.add(ServiceCatalogUtil.getInstance().getServiceTable(serviceId));
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			else {
				Long reqId = request.entityId;
				// When no entity id is in the path, the id of the current bean in the input is
				// used instead.
				if(reqId == null) {
					reqId = request.inputData.getCurrentEntityID();
				}
				if(reqId != null) {
					Row woRow = WorkOrderUtil.getInstance().getRequestRow("WorkOrder", reqId);
					Boolean isCatalogRequest = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
					// For an existing request, the catalog flag and service come from its stored
					// row rather than from the input.
					if(isCatalogRequest) {
						Long serviceId = (Long)woRow.get("SERVICEID");
						tableNames.add(ServiceCatalogUtil.getInstance().getServiceTable(serviceId));
					}
				}
			}
		}
		else {
			tableNames.add("WorkOrder_Fields");
			tableNames.add("ServiceCatalog_Fields");
		}
		
		for(int i=0; i<tableNames.size(); i++) {
			String tableName = (String)tableNames.get(i);
			// Each table is cached on its own key; for example, WorkOrder_Fields is cached as
			// "DynamicFields_WorkOrder_Fields" and registered with the ColumnAliases table name.
			String cacheKey = "DynamicFields_"+tableName;
			LinkedHashMap dynamicFields = (LinkedHashMap) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(cacheKey, null);
			if (dynamicFields == null) {
				// On a cache miss, the fields are built from the table's UDF definitions and
				// stored before they are merged.
				dynamicFields = getDynamicFieldsForTable(udfHolder, tableName);
				ArrayList tableList = new ArrayList();
				tableList.add("ColumnAliases");
				ApiInterfaceUtil.getApiInterfaceImpl().addToCache(cacheKey, dynamicFields, null, tableList );
			}
			fields.putAll(dynamicFields);
		}
		return fields;
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		
		// The bean is taken before the parent's conversion so that it can be passed on to the add
		// handling at the end.
		WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();//Bean to be converted
		DataObject woDO = super.convertToDO(apiRequest);//Use original converter

		woDO.getRow("WorkOrder");
		woDO.getRow("WorkOrderStates");
		Row queueRow = woDO.getRow("WorkOrder_Queue");
		if(queueRow != null){
			Long queueID = (Long) queueRow.get("QUEUEID");
			// A queue row without a queue id is removed, so no empty queue mapping is written.
			if(queueID == null){
				woDO.deleteRow(queueRow);//Drop queue row without a queue
			}
		}
		
		Row resolutionRow = woDO.getRow("RequestResolution");

		if(resolutionRow!=null){
			String resolutionContent =(String) resolutionRow.get("RESOLUTION");
			// A null or empty resolution removes the resolution row and every RequestResolver row,
			// so no resolver is recorded without resolution text.
			if(resolutionContent==null || resolutionContent.equals(""))
			{
				woDO.deleteRow(resolutionRow);
				woDO.deleteRows("RequestResolver", (Criteria)null);
			}
		}
		
		// LINKEDWORKORDERID is cleared on every new request, whatever the input holds.
		woDO.set("WorkOrderStates", "LINKEDWORKORDERID", null);
		
		// The add-specific handling runs last, on the DataObject after the parent's rows and the
		// removals above.
		WorkOrderAddAPIUtil.getInstance().invokeAddRequestDOHandling(apiRequest, woBean,woDO);
		
		logger.log(Level.INFO, "WODO after changes : {0}", woDO);
		
		return woDO;
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject woDO) throws Exception{
		WorkOrder woNewBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject(); // New bean parsed from input
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		// The clone must be taken before the parent's update changes woDO; it keeps the stored
		// values for comparison and history.
		woTransObj.setOldDataObject((DataObject)woDO.clone());
		
		super.updateDOForEdit(apiRequest, woDO);//Call super
		WorkOrderUpdateAPIUtil.getInstance().invokeUpdateRequestDOHandling(apiRequest, woNewBean, woDO);
		// Once the edit's DataObject is built, the flag set in edit is cleared, so later reads use
		// the user-based template validation.
		woTransObj.setSkipTransformForInternalGET(false);
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		Long woID = apiRequest.entityId;
		// The delete is logged and link info updated before the parent check below, so they run
		// even when the delete is then refused with 4017.
		WorkOrderUtil.getInstance().logDelete(new Long[]{woID}, HdServiceDeskUtil.getInstance().getLoginName());
		WorkOrderUtil.getInstance().updateLinkInfoOnDelete(new Long[]{woID}, HdServiceDeskUtil.getInstance().getUserId());
		boolean hasDepedendency = false;
		Row row = entityDO.getRow("WorkOrder");
		if(row != null)
		{
			// Both flags are unboxed from Boolean, so a null HASDEPENDENCY or ISPARENT value would
			// throw a NullPointerException.
			hasDepedendency = (Boolean)row.get("HASDEPENDENCY");
			boolean isActive = (Boolean)row.get("ISPARENT");
			// A request whose ISPARENT flag is true cannot be deleted; error 4017 stops the delete
			// before any cleanup below.
			if(isActive)
			{
				throw new SDPAPIException(4017);
			}
		}
		Long statusID = null;
		Long ciID = null;
		Long serviceID = null;
		Boolean isCMDBEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
		// Status, CI and service are read only when CMDB is enabled; otherwise statusID stays null
		// and the counter block below is skipped.
		if (isCMDBEnabled) {
			Row woRow = entityDO.getRow("WorkOrder");	
			Row wosRow = entityDO.getRow("WorkOrderStates");
			statusID = (Long) wosRow.get("STATUSID");
			ciID = (Long) woRow.get("CIID");
			serviceID = (Long) woRow.get("SERVICEID");
		}
		WorkOrderUtil.getInstance().removeTrashHistory(woID);

		Long [] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
		// Each linked purchase request gets a REMOVE_PERMANENTLY history event pointing at this
		// request.
		for(Long purchaseRequestId : purchaseRequestIds) {
			WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "REMOVE_PERMANENTLY", "SERVICEREQUESTID", woID);
		}

		// Counters are decremented only when the request is still in a pending status.
		if (isCMDBEnabled && statusID != null && HdServiceDeskUtil.getInstance().getIsPending(statusID))
		{
			if (serviceID != null) {
				logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");
				HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service");   //No i18N
			}
			if (ciID != null) {
				logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");	
				// CI counters use every CI associated with the request, not only the CIID column.
				HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woID), "Request");   //No i18N
			}
		}
		WorkOrderUtil.getInstance().removeOnHoldSchedule(woID);
		if(hasDepedendency)
		{
			// Dependency groups are cleaned up only when the row marked the request as having
			// dependencies.
			RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
		}
		TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woID);
		WorkOrderUtil.getInstance().deleteWOAttachments(woID);
		
		WorkOrderUtil.getInstance().deleteAttachments(woID , "woresolution");
		// The parent's delete runs last, after all dependent data of the request has been removed.
		super.handleDelete(entityDO, apiRequest, entityJSON);//Use original Delete
	}
	
	protected void handleTrash(Map<Long, Pair<EntityBeanObject,DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception {
		Long userID = apiRequest.userId;
		int userTypeInt = HdServiceDeskUtil.getInstance().isTechnicianCheck(userID)?1:2;
		PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) ;
		// The convenience operation name chooses between trashing and restoring; any other name
		// does nothing here.
		if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH) {
			WOConvenienceOpUtil.getInstance().moveToTrash(entityData, entitymesages);
		}
		else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH){
			WOConvenienceOpUtil.getInstance().restoreFromTrash(entityData, entitymesages);
		}
	}
	
	
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception{
		
		// The caller's fields_required list is swapped for one the parent can query and is
		// restored after the query is built.
		List<String> requiredFields = null;
		if(input.getRequiredFields() != null) {
			requiredFields = input.getRequiredFields();	//Save the list
			List<String> modifiedRequiredFields = null;
			List<String> nonDefaultFields = new ArrayList();
			for(String fieldName : requiredFields) {
				// UDF names are always kept as they are, as non-default fields.
				if(fieldName.startsWith("udf_")) {
					nonDefaultFields.add(fieldName);		//udf fields are non-default fields
					continue;
				}
				// Dotted names are resolved by their first segment, for example "requester.name"
				// to "requester"; names unknown to the entity are dropped.
				String[] fNames = fieldName.split("\\.");
				Field field = EntityFields.getFieldByName(entity, fNames[0]);
				if(field != null){
					if(field.isDefaultFieldInListView())	{
						continue;
					}
					nonDefaultFields.add(fieldName);		//API non-default field strings are collected
				}
			}
			// When some requested fields are non-default, the list becomes every default list-view
			// field plus those fields. If all requested fields are defaults, the list stays null
			// and null is set.
			if(nonDefaultFields.size()>0){
				modifiedRequiredFields = new ArrayList();		//New List
				List<Field> entityFields = EntityFields.getFields(entity);		//Fields need to be retrieved
				for(Field field : entityFields){
					if(field.isDefaultFieldInListView()) {
						modifiedRequiredFields.add(field.getName());		//API names of default Fields are added
					}
				}
				modifiedRequiredFields.addAll(nonDefaultFields);			//API non-default field strings are added
			}
			input.setFieldsRequired(modifiedRequiredFields);		//Append the fields which are necessary
		}
		
		super.addSelectColumnsToSelectQuery(query,input);//Use original getlist
		// The saved list is put back, so later steps see what the caller asked for.
		input.setFieldsRequired(requiredFields);	//Restore the saved list
		// Every filter except TRASH adds ISPARENT = true to the query's criteria, ANDed with any
		// criteria already there.
		if(!"TRASH".equalsIgnoreCase(input.getFilterName())){
			Criteria trashCrit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, QueryConstants.EQUAL);
			Criteria queryCriteria = query.getCriteria();
			queryCriteria = queryCriteria != null ? queryCriteria.and(trashCrit) : trashCrit;
			query.setCriteria(queryCriteria);
		}
	}
	
	
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception{
		// Role restrictions are combined with sharing by OR, so a request shared with the user is
		// visible even outside the role's scope.
		Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue");
		Criteria shareCriteria=WorkOrderUtil.getInstance().getShareRequestCriteria(apiRequest.userId,"WorkOrder");
		Boolean applyScopeCriteria = true;
		String filterBy = apiRequest.inputData.listInfoObj.getFilterBy();
		// The Waiting_Update and Updated_By_Me filters skip scoping altogether.
		if(filterBy!=null && (filterBy.equals("Waiting_Update") || filterBy.equals("Updated_By_Me")))
			applyScopeCriteria = false;
		// When there is no role restriction, nothing is added, and the share criteria are not
		// applied alone.
		if(applyScopeCriteria && scopeCriteria !=null)
		{
			if(shareCriteria != null)
			{
				scopeCriteria = scopeCriteria.or(shareCriteria);
			}
			Criteria queryCriteria = query.getCriteria();
			queryCriteria = queryCriteria != null ? queryCriteria.and(scopeCriteria) : scopeCriteria;
			query.setCriteria(queryCriteria);
		}
	}
	
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception{
		
		SelectQuery sql = super.getSelectQueryForEntityGet(id);
		// Service requests add left joins to their resources and answers, so convertToJSON can
		// build "resources" from the same DataObject.
		if(ServiceCatalogUtil.getInstance().isServiceRequest(id)){
			Join joinResources = new Join("WorkOrder", "WO_Resources",new String[]{"WORKORDERID"}, new String[]{"WOID"}, Join.LEFT_JOIN); 
			sql.addJoin(joinResources);
			sql.addSelectColumn(Column.getColumn("WO_Resources", "*"));

			// ResourcesQAMapping is joined on WO_Resources.UID, so a resource without answers
			// still appears through the left join.
			Join joinAnswersTable = new Join("WO_Resources", "ResourcesQAMapping",new String[]{"UID"}, new String[]{"MAPPINGID"}, Join.LEFT_JOIN); 
			sql.addJoin(joinAnswersTable);
			sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "*"));
			
		}
		return sql;
	}
	
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		WorkOrder woBean = (WorkOrder)super.convertToJSON(apiRequest, dobj);//Call super converter
		// Resources are attached only for service requests, matching the joins added in
		// getSelectQueryForEntityGet.
		if(woBean.getIsServiceRequest()) {
			JSONObject resources = WorkOrderAPIUtil.getInstance().getResources(dobj);
			woBean.setValue("resources", resources);
		}
		if(dobj.containsTable("WorkOrderStates")){
			// The stored EMAIL_CC string is turned into a JSON array for the emails-to-notify
			// field.
			String emailIds = (String)dobj.getFirstValue("WorkOrderStates", "EMAIL_CC");
			woBean.setEmailIdsToNotify(WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
		}
		// The transient object comes from the request in context, not from the apiRequest
		// parameter.
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		//Validate value to prevent invisible fields due to template
		if(!woTransientObj.getSkipTransformForInternalGET()){
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean,APIContext.getAPIRequest().userId,"view");
		}
		else{
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean,null,"view","Technician",null);
		}
		
		return woBean;
	}

	
	
	/**
	 * History is built and stored on the transient object rather than returned; the returned list
	 * is always empty.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation,String desc,DataObject newdo,DataObject olddo,NavigationInfo info,EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
		
		List<FieldDiff> returnTo = new ArrayList();
        try{
			if("add".equals(operation)) 
			{
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
				// For an add, the history is built from the new DataObject, and any history
				// specific to the operation is appended to it.
				DataObject historyDO = WorkOrderAddAPIUtil.getInstance().handleHistoryForAdd(newdo,woTransObj);
				DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
				if(operationSpecificHistoryDO != null) {
					historyDO.append(operationSpecificHistoryDO);
				}
				woTransObj.setHistoryDO(historyDO);
			}
			if("edit".equals(operation)){       //No I18N
					APIRequest apiRequest = APIContext.getAPIRequest();
					WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
					WorkOrder newWOBean = (WorkOrder) newBean;
					WorkOrder oldWOBean = (WorkOrder) oldBean;
					 
					DataObject historyDO =  DataAccessUtil.getInstance().constructDataObject();	
	
					Row historyRow = new Row("WorkOrderHistory");//No i18N
					historyRow.set("WORKORDERID",newWOBean.getWorkOrderID());//No i18N
					historyRow.set("OPERATIONOWNERID", apiRequest.userId);//No i18N
					historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));//No i18N
					// An editor's change is logged as INTERMEDIATE_UPDATE; otherwise the operation
					// name comes from the resolution or status change.
					if(woTransObj.getIsLoggedInUserAnEditor())
					{
						historyRow.set("OPERATION","INTERMEDIATE_UPDATE");//No i18N	
					}
					else
					{
						WOConvenienceOperations convenienceOperation = woTransObj.getCurrentConvenienceOperation();
						if(convenienceOperation == WOConvenienceOperations.RESOLUTIONS)
						{
							// For a resolution operation, no resolution before or after gives
							// UPDATE, none before gives RESOLUTION ADD, and anything else gives
							// RESOLUTION UPDATE.
							if(oldWOBean.getResolution() == null && newWOBean.getResolution() == null)
							{
								historyRow.set("OPERATION","UPDATE");//No i18N
							}
							else if(oldWOBean.getResolution() == null)
							{
								historyRow.set("OPERATION","RESOLUTION ADD");//No i18N
							}
							else 
							{
								historyRow.set("OPERATION","RESOLUTION UPDATE");//No i18N
							}
						}
						else
						{
							Long oldStatusID = oldWOBean.getStatusID();
							Long newStatusID = (Long)newdo.getFirstValue("WorkOrderStates","STATUSID");
							// An unchanged status, or a new status that is pending, gives UPDATE.
							// A move to Closed gives CLOSE, to Resolved gives RESOLVED, and to any
							// other non-pending status gives COMPLETED.
							if(oldStatusID.equals(newStatusID) ||  HdServiceDeskUtil.getInstance().getIsPending(newStatusID)){
								historyRow.set("OPERATION","UPDATE");//No i18N
							}
							else if(HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(newStatusID))
							{
								historyRow.set("OPERATION","CLOSE");//No i18N
							}
							else if(HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(newStatusID))
							{
								historyRow.set("OPERATION","RESOLVED");//No i18N
							}
							else
							{
								historyRow.set("OPERATION","COMPLETED");//No i18N
							}
						}
					}
					String description = newWOBean.getUpdateReason();
	
					String statusChangeCommentMand = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory", "StatusChangeReason");
					// When status change comments are mandatory and given, they are put in front
					// of a different update reason, separated by a space. For example, "Waiting
					// vendor" and "escalated" give "Waiting vendor escalated".
					if("true".equals(statusChangeCommentMand) && newWOBean.getStatusChangeComments() != null && !newWOBean.getStatusChangeComments().equals(""))
					{          
						if(!newWOBean.getStatusChangeComments().equals(description)){
							if(description!=null){
								description=newWOBean.getStatusChangeComments()+" "+description;
							}
							else{
								description=newWOBean.getStatusChangeComments();
							}
						}
					}
	
					// A reason made only of whitespace is stored as null.
					if(description != null && "".equals(description.trim())){//No i18N
						description = null;
					}
					historyRow.set("DESCRIPTION",description);//No i18N
					
					historyDO.addRow(historyRow);
					WorkOrderUtil.getInstance().getUpdatedData(newdo, historyDO, oldWOBean.getGroupID());
					// Log technician auto assignment in history
					if(woTransObj.getIsTechAssignedByTAA())			
					{	
						// Technician auto-assignment is recorded as a diff row TECHAUTOASSIGN =
						// YES.
						Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
						woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
						woHistoryDiffRow.set("CURRENT_VALUE", "YES");
						historyDO.addRow(woHistoryDiffRow);						
					}
					
					// The history row's id is copied to every history and diff row, linking the
					// diff rows to this history row.
					historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));//No i18N
					historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));//No i18N

					// Without any diff row, the history row itself is removed; CI, workflow,
					// resource and operation-specific history are still appended below.
					if(!historyDO.containsTable("WorkOrderHistoryDiff")){//No i18N
						historyDO.deleteRow(historyRow);
					}
					if(newWOBean.getAssets() != null)
					{
						// CI history is written only when the input carried assets; the old and
						// new CI lists are compared.
						Long[] newCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(newdo);
						Long[] oldCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(olddo);
						WorkOrderUtil.getInstance().updateHistory4WOToCI(newCIs, oldCIs, newWOBean.getWorkOrderID(), apiRequest.userId, historyDO);
					}

					logger.log(Level.FINE,"History of Request is going to be logged : {0}", historyDO);
					DataObject workFlowHistoryDO = woTransObj.getRequestEntityData().getHistoryDO();
					// History rows queued by workflows during the request are appended to the same
					// DataObject.
					if(workFlowHistoryDO != null && !workFlowHistoryDO.isEmpty()) {
						historyDO.append(workFlowHistoryDO);
					}
					if(woTransObj.getIsResourcesChanged()) {
						WorkOrderUtil.getInstance().updateResourceHistory(olddo, newdo, historyDO);
						
					}
					DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
					if(operationSpecificHistoryDO != null) {
						historyDO.append(operationSpecificHistoryDO);
					}
					woTransObj.setHistoryDO(historyDO);
				}
			}
        catch(Exception e){
        	logger.log(Level.SEVERE, "Exception occured while handling "+operation+" history modifications", e);
        	throw e;
        }
		return returnTo;
	}
	
	/**
	 * A rule on the request's fields as criteria on its tables, for the purpose that asks (a life
	 * cycle's transition rules, matched against a request's rows).
	 */
	public Criteria getRuleAsCriteria(Rule rule, String purpose) throws Exception {
		// The purpose is not used; the rule is always turned into criteria against a fresh query
		// on the WorkOrder table.
		return getCriteria(rule, new SelectQueryImpl(Table.getTable("WorkOrder")));
	}

	/**
	 * A rule on the request's fields as criteria on the tables of the given query (null without one).
	 */
	public Criteria getRuleAsCriteria(Rule rule, SelectQuery sq) throws Exception {
		// Without a query there is nothing to build the rule against, so null is returned.
		if (sq != null) {
			return getCriteria(rule, sq);
		}
		return null;
	}

	@Override
	public long getTotalCount(SelectQuery qry) throws SDPAPIException {
		return super.getTotalCount(qry);
	}

	public JSONArray getLinks(Long eid,APIRequest apiRequest,EntityBeanObject eob,boolean forListView,List<String> includeList) throws Exception{
		// View access to the request is checked first, and its DataObject is passed on so the
		// links are built from it.
		DataObject woDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(eid, true);//Check view authorization
		return LinksAPIUtil.getInstance().getRequestLinksDetails(eid,HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId),apiRequest.userId,woDO);//Use existing implementation
	}
	
	@Override
	public DataObject getEntityDO(Long id) throws Exception{
		DataObject woDo = super.getEntityDO(id);
		// When the description is stored as an attachment, only the first WorkOrderToDescription
		// row is read, and its attachment text replaces FULLDESCRIPTION.
		if(woDo.containsTable("WorkOrderToDescription")){
			 Iterator tmpItr = woDo.getRows("WorkOrderToDescription");
			 Row tmpRow = (Row)tmpItr.next();
			 Long attachID = (Long)tmpRow.get("ATTACHMENTID");
			 if(attachID != null){
				 String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
				 // Empty attachment content leaves the stored description as it was.
				 if(content.length()>0){
					 tmpRow.set("FULLDESCRIPTION",content);
					 woDo.updateRow(tmpRow);
				 }
			 }

		}
		return woDo;
	}
	
	@Override
	public ListResponse getList(ListInfo input,APIRequest apiRequest) throws Exception{

		// search_criteria cannot be combined with filter_by or with search_fields. For example,
		// search_criteria plus filter_by fails the test and gives 4002, while search_fields plus
		// filter_by passes.
		if((input.getFilterBy()==null && input.getSearchInput()==null) || (input.getSearchRule()==null))
		{
			HashSet<String> fieldSet = new HashSet<String>();
	
			//Limit for fields_required 
			if(input.getRequiredFields()!=null){
				String max_count_fields_required = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_fields_required", "request_max_limit");  
				
					// The limit comes from global configuration; a missing or non-numeric value
					// makes parseInt throw.
					Integer max_count = Integer.parseInt(max_count_fields_required);
					int size = input.getRequiredFields().size();
					if(max_count < size){
						WorkOrderAPIUtil.getInstance().logWarningMessage(this,"Maximum allowed values for the field exceeded");
						throw new SDPAPIException("api.max.limit.exceeded",max_count,10001,"fields_required");
					}
					ArrayList<String> reqFields = (ArrayList<String>)input.getRequiredFields();
					List<String> newList=new ArrayList<String>();
					// Dotted names are cut to their first segment ("requester.name" becomes
					// "requester"); names starting with udf_ or linked_to_request are kept whole.
					// The trimmed list replaces the input's fields_required.
					for(int i=0;i<reqFields.size();i++){
						String field = reqFields.get(i);
						if(!field.startsWith("udf_") && !field.startsWith("linked_to_request")){
							if(field.indexOf(".")>=0)
									newList.add(field.substring(0, field.indexOf(".")));
							else newList.add(field);
								
								
						}
						
						else
							newList.add(field);
					}
							input.setFieldsRequired(newList);
							fieldSet.addAll(input.getRequiredFields());
							
					
			}
	
			if(input.getSortField() != null){
				fieldSet.add(input.getSortField());
			}
	
			//Limit for search_fields
			if(input.getSearchInput() != null){
				List searchInputs=input.getSearchInput();
				String max_count_search_fields = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_Search_fields", "request_max_limit");
				Integer max_count = Integer.parseInt(max_count_search_fields);
				if(searchInputs.size()>max_count ){
					WorkOrderAPIUtil.getInstance().logWarningMessage(this,"Maximum allowed values for the field exceeded");
					throw new SDPAPIException("api.max.limit.exceeded", max_count,10001,"search_fields");
				}
	
				for (ListInfo.SearchInput searchInput : input.getSearchInput()) {
					// A udf_fields search given as an object contributes "udf_fields.<key>" for
					// each of its keys, so each UDF is validated on its own.
					if("udf_fields".equals(searchInput.getFieldName()) && searchInput.getRefEntitySearch() != JSONObject.NULL) {
						for(Object key : searchInput.getRefEntitySearch().keySet()) {
							fieldSet.add("udf_fields."+key.toString());
						}
					}
					else {
						fieldSet.add(searchInput.getFieldName());
					}

				}
			}
			else if(input.getSearchRule()!=null && apiRequest.inputData.getInputJSON()!=null){
				JSONObject inputJson = apiRequest.inputData.getInputJSON().getJSONObject("list_info");
				Object searchObj = inputJson.get("search_criteria");

				// search_criteria may be a single object or an array; each element at the top
				// level contributes its field name.
				if(searchObj instanceof JSONObject){
					fieldSet.addAll(getFieldsFromSearchCriteria((JSONObject)searchObj));
				}
				else if(searchObj instanceof JSONArray){
					for(int i=0;i<((JSONArray)searchObj).length();i++){
						JSONObject search = ((JSONArray)searchObj).optJSONObject(i);
						fieldSet.addAll(getFieldsFromSearchCriteria(search));
					}
				}
			}
	
			//validate viewnames
			if(input.getFilterBy() != null ){
				JSONObject filterJson = new JSONObject(input.getFilterBy());
				// The view name in filter_by is mapped to an internal filter name, which
				// getFilterCriteria later reads; an unknown name gives 4001.
				String viewName = filterJson.optString("name");
				String filterBy = WorkOrderValidationUtil.getInstance().validateFilterByForGetAll(viewName);
				if(filterBy==null){
					throw new SDPAPIException(4001,"filter_by");
				}
				input.setFilterName(filterBy);
			}
	
			//Get Call
	
			WorkOrderValidationUtil.getInstance().validateFieldsForGetAll(fieldSet);//Validate fields in fields_required and search_fields
	
			ListResponse response= super.getList(input, apiRequest);//Use super get all
			
			return response;
		}
		else{
			WorkOrderAPIUtil.getInstance().logWarningMessage(this,"Invalid list_info.Combination of search_criteria , search_fields and filter_by  are not possible");
			throw new SDPAPIException("sdp.api.errormessage.invalid.inputcoditions.specified",4002);
		}
	}
	
	public HashSet<String> getFieldsFromSearchCriteria(JSONObject searchCriteria) throws Exception{
		HashSet<String> fieldSet = new HashSet<String>();
		// Only a criteria object with a non-empty "field" yields a name; nested "children" are
		// rejected with 4001, and anything else returns null.
		if(searchCriteria != null && searchCriteria != JSONObject.NULL && searchCriteria.has("field") && !searchCriteria.isNull("field") && !"".equals(searchCriteria.optString("field"))){
			fieldSet.add(searchCriteria.optString("field"));
			JSONArray children = searchCriteria.optJSONArray("children");
			if(children!=null && children.length()>0){
				throw new SDPAPIException(4001,"search_criteria");
			}
			return fieldSet;
		}
		else{
			return null;
		}
	}
	
	protected LinkedHashMap<String,Field> getDynamicFieldsForTable(Field udfHolder,String udfTableName) throws Exception{
	    LinkedHashMap<String, Field> dynamicFields = new LinkedHashMap<String, Field>();
		DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
				
		if(dob.containsTable("ColumnAliases")){
			Iterator<Row> udfRows = dob.getRows("ColumnAliases");
			while (udfRows.hasNext()) {
				Row row = udfRows.next();
				// The field's API name is derived from its field type and alias id, and
				// relational_mapping is given as "TABLE.COLUMN" from the alias row.
				Long id = (Long)row.get("COLUMNALIASESID");
				String fieldType = (String)row.get("FIELD_TYPE");
				String name= WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);
				
				JSONObject fieldJson = new JSONObject();
				fieldJson.put("name", name);
				fieldJson.put("type", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).getApiType());
				fieldJson.put("display_name", (String)row.get("ALIASNAME"));
				
				String tableName = (String)row.get("TABLENAME");
				String columnName = (String)row.get("COLUMNNAME");
				fieldJson.put("relational_mapping", tableName+"."+columnName);
				
				DynamicField field = new DynamicField(udfHolder, fieldJson,null,id,fieldType);
				dynamicFields.put(name, field);
			}
		}
		return dynamicFields;
	}
	
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input,NavigationInfo navigationInfo) throws SDPAPIException {
		
		Criteria filterCriteria = null;
		// When the list is reached from a parent entity, criteria for that relationship come
		// first.
		if(navigationInfo != null){
			Entity referringEntity = navigationInfo.getParentEntity();
			Long referringEntityId = navigationInfo.getParentId();
			 filterCriteria = getCriteriaForRelationship(sq,referringEntity, referringEntityId, navigationInfo.getRefField());
		}
		if(input != null && input.getFilterBy() != null){
			try{
			String viewName = input.getFilterName();

				Criteria viewCriteria = null;
			// A name ending in "_MyView" is a custom filter whose id is the prefix; for example,
			// "1234_MyView" gives filter id 1234.
			if(viewName.endsWith("_MyView")){
				Long filterId = Long.parseLong(viewName.substring(0,viewName.indexOf("_MyView")));
				JSONObject filterDetails = (JSONObject)CacheUtil.getFromLRUCache("CUSTOM_VIEW_CRITERIA",filterId);  //No I18N
				
				JSONArray filterFields = null;
				if(filterDetails == null || filterDetails.length() == 0){
					// The cache is checked again under the lock, so concurrent misses on the same
					// handler build the criteria once.
					synchronized(this){
						filterDetails = (JSONObject)CacheUtil.getFromLRUCache("CUSTOM_VIEW_CRITERIA",filterId);  //No I18N
						if(filterDetails == null || filterDetails.length() == 0){
							filterDetails = new JSONObject();
							filterFields = new JSONArray();
							ArrayList  tableNames = new ArrayList();
							tableNames.add("CustomFilter_Details");		//No I18N
							tableNames.add("CustomFilter_SQL");		//No I18N
					
						 	// The custom filter DataObject is taken from the cache and loaded only
						 	// when it is not cached.
						 	DataObject dObj = (	DataObject)SDCacheUtil.getFromCache("CUSTOM_FILTERS_DO");		//No I18N
							if(dObj == null) {
								dObj =HdSelectQueryUtil.getInstance().getCustomFilterDO();
							}
					
							if(!dObj.isEmpty()) {
								Row queryRow =dObj.getRow("CustomFilter_SQL", new Criteria(Column.getColumn("CustomFilter_SQL","FILTERID"),filterId,QueryConstants.EQUAL));
								if(queryRow != null) {
								 Long queryID =(Long) queryRow.get("QUERYID");
								 SelectQuery customViewSQ =QueryUtil.getSelectQuery(queryID);

								 logger.log(Level.INFO,"sql for custom view>>>>>>> {0}",customViewSQ);
								 Criteria customViewCriteria = customViewSQ.getCriteria();
								 // The saved view's criteria are rewritten onto this list query's
								 // tables, and filterFields collects the fields that need joins.
								 viewCriteria = reConstructViewCriteria(sq,customViewCriteria,customViewSQ,filterFields);
								 filterDetails.put("filter_criteria",viewCriteria);		//No I18N
								 filterDetails.put("filter_fields",filterFields);		//No I18N
								 CacheUtil.addToLRUCache("CUSTOM_VIEW_CRITERIA",filterId,filterDetails,tableNames);		//No I18N
								}
							}
						}
					}
				}
				// If no CustomFilter_SQL row was found, filterDetails has neither key,
				// JSONObject.get throws, and the catch below reports 4004.
				viewCriteria = (Criteria)filterDetails.get("filter_criteria");		//No I18N
				filterFields = (JSONArray) filterDetails.get("filter_fields");		//No I18N
				addJoinsToSelectQuery(sq,input.getRequiredFields(),filterFields);
			}
			else{
				viewCriteria = WorkOrderAPIUtil.getInstance().getCriteriaForDefaultView(sq,viewName, APIContext.getAPIRequest().userId);
			}
				// The view criteria are ANDed with any relationship criteria.
				filterCriteria = (filterCriteria == null) ? viewCriteria : filterCriteria.and(viewCriteria);
			}catch(SDPAPIException sdpEx){
				throw sdpEx;
			}catch(Exception ex){
				ex.printStackTrace();
				throw new SDPAPIException(4004);
			}
		}
		logger.log(Level.INFO, "FilterCriteria : {0}", filterCriteria);
		return filterCriteria;
	}
	
	public Criteria reConstructViewCriteria(SelectQuery listViewSQ,Criteria customViewCriteria,SelectQuery customViewSQL,JSONArray filterFields) throws Exception {
		Criteria finalCriteria=null;
		Criteria left_criteria = null;
		Criteria right_criteria = null;
		if(customViewCriteria != null)
		{
			// A criteria with neither a left nor a right part is a single condition and is
			// rewritten directly; otherwise both sides are rewritten recursively.
			left_criteria = customViewCriteria.getLeftCriteria();
			right_criteria = customViewCriteria.getRightCriteria();
			if(left_criteria == null && right_criteria == null)
			{
				return getModifiedCriteria(listViewSQ,customViewCriteria,customViewSQL,filterFields);
			
			}
			String oper = customViewCriteria.getOperator();
			Criteria leftModifiedCriteria = reConstructViewCriteria(listViewSQ,left_criteria,customViewSQL,filterFields);
			Criteria rightModifiedCriteria = reConstructViewCriteria(listViewSQ, right_criteria,customViewSQL,filterFields);
			// The operator text " AND " joins the two sides with AND; any other operator joins
			// them with OR. A null input gives null.
			if(oper.equals(" AND "))
				finalCriteria=leftModifiedCriteria.and(rightModifiedCriteria);
			else
				finalCriteria=leftModifiedCriteria.or(rightModifiedCriteria);
		}
		return finalCriteria;
		
	}
	
	public Criteria getModifiedCriteria(SelectQuery listViewSQ,Criteria simpleCriteria,SelectQuery customViewSQ,JSONArray filterFields) throws Exception {
		
		Criteria crit = null;
		Map<String, Field> fieldMap = EntityFields.getFieldMap(APIContext.getAPIRequest().entity);
		
		Column criteriaColumn = simpleCriteria.getColumn();
		int comparator = simpleCriteria.getComparator();
		Object value = simpleCriteria.getValue();
		String tableAlias = criteriaColumn.getTableAlias();
		String columnName = criteriaColumn.getColumnName();
		
		
		String tableName = customViewSQ.getTableNameForTableAlias(tableAlias);
		
		// Columns of these three tables are used as they are, since the list query reads the same
		// tables.
		if(tableName.equals("WorkOrder") || tableName.equals("WorkOrderStates") || tableName.equals("RequestResolution")){
			crit =new Criteria(Column.getColumn(tableName,criteriaColumn.getColumnName()),value,comparator,false);
		} 
		else if(tableName.equals("WorkOrder_Fields") || tableName.equals("ServiceCatalog_Fields")){
			List<String> columnNames = MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames();
			// A UDF column must exist in the table's definition; otherwise error 4001 is raised,
			// and a valid column adds "udf_fields" so its tables get joined.
			if(columnNames.contains(columnName)){
			filterFields.put("udf_fields");
			crit = new Criteria(Column.getColumn(tableName,criteriaColumn.getColumnName()),value,comparator,false); 
		 }
		 else
			{
				throw new SDPAPIException("api.customview.invalid.column", 4001);
			}
		}
		else if(tableName.equals("RegionDefinition")){
			// A region condition becomes WorkOrder.SITEID IN a subquery of the sites in matching
			// regions.
			SelectQuery siteSubQuery=new SelectQueryImpl(Table.getTable("SiteDefinition"));
			siteSubQuery.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
			Join regionJoin=new Join("SiteDefinition","RegionDefinition",new String[]{"REGIONID"}, new String[]{"REGIONID"},Join.LEFT_JOIN);
			siteSubQuery.addJoin(regionJoin);
			Criteria regionCriteria=new Criteria(Column.getColumn("RegionDefinition", "REGIONNAME"),value,comparator,false);
			siteSubQuery.setCriteria(regionCriteria);

			DerivedColumn siteColumn=new DerivedColumn("SITEID", siteSubQuery);
			crit=new Criteria(Column.getColumn("WorkOrder", "SITEID"),siteColumn,QueryConstants.IN);	//8 Represents QueryConstants.IN
		}
		
		else{
			Join customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ,tableAlias,false);
			// User and organization tables are reached through one more join, so the join is
			// followed once more to find the WorkOrder-side column.
			if(tableName.equals("AaaUser") || tableName.equals("SDOrganization")){
				customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ,customViewJoin.getBaseTableAlias(),false);
			}
			Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap,customViewJoin.getBaseTableName(),customViewJoin.getBaseTableColumn(0));
			if(field.getRefEntity() != null){
				filterFields.put(field.getName());
				// Reference tables are aliased as field name plus table name, for example
				// "requester_AaaUser" for a requester field on AaaUser.
				String referencedTableName = field.getName()+"_"+tableName;
				crit = new Criteria(Column.getColumn(referencedTableName,criteriaColumn.getColumnName()),value,comparator,false); 
			} 
		}
		return crit;
	}
	
	private Long getColumnValueForName(String tableName,String columnName,Object columnValue){
		// Looks up the first row matching the value and returns its first primary-key column; any
		// failure is logged and gives -1.
		Long id=-1L;
		try {
			Criteria crit = new Criteria(Column.getColumn(tableName,columnName),columnValue,QueryConstants.EQUAL,false);
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			sql.setCriteria(crit);
			DataObject dataObject= DataAccessUtil.getInstance().get(sql);
			Row row = dataObject.getRow(tableName);
			id= (Long)row.get((String)MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0));
		} catch (Exception ex) {
			Logger.getLogger(WorkOrderHandler.class.getName()).log(Level.SEVERE, null, ex);
		}
		return id;
	}
	private void addJoinsToSelectQuery(SelectQuery listViewQuery,List<String> fieldsRequired,JSONArray filterFields) throws Exception {
		if(filterFields!=null && filterFields.length()>0) {
			List<Field> defaultListViewFields = EntityFields.getDefaultFieldsForListView(APIContext.getAPIRequest().entity);			
			for(int i=0 ; i<filterFields.length(); i++) {

				String fieldName = (String) filterFields.get(i);
				// "udf_fields" left-joins each UDF table that the query does not already include.
				if(fieldName.equals("udf_fields")){
					ArrayList udfTables = new ArrayList();
					udfTables.add("WorkOrder_Fields");
					udfTables.add("ServiceCatalog_Fields");
					List<Table> tableList = listViewQuery.getTableList();
					for(int j=0;j<udfTables.size();j++) { 
						if(!tableList.contains(Table.getTable((String)udfTables.get(j)))) {
							String[] woIDColumn = new String[]{"WORKORDERID"};
							Join udfJoin = new Join("WorkOrder",(String)udfTables.get(j),woIDColumn, woIDColumn,Join.LEFT_JOIN);
							listViewQuery.addJoin(udfJoin);
						}
					}
				}
				else{	
					Field fieldObj = EntityFields.getFieldByName(APIContext.getAPIRequest().entity,fieldName);
					Entity refEntity = fieldObj.getRefEntity();
					//Add joins to get the reference entity data
					if(APIFrameworkUtil.isEntityDataCached(refEntity) || (!defaultListViewFields.contains(fieldObj) && (fieldsRequired==null || !fieldsRequired.contains(fieldObj.getName())))) {
						try{
							addPartialDataColumnsForRefEntity(listViewQuery, refEntity,fieldObj);
						}
						catch(IllegalArgumentException argException){}		//Ignored
					}
				}
			}
			listViewQuery = SDPMetaDataUtil.removeSelectColumns(listViewQuery);	//Remove select columns
		}
	}

	/**
	 * The meta info for what asks for it ("for"): a life cycle's transitions (the templates' fields
	 * when the input names templates), a business rule's action, else the request's.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		String forStr = apiRequest.inputData == null ? null : apiRequest.inputData.getContextParam();
		// "lifecycle" gives the life cycle meta info, no context gives the request's own meta
		// info, and any other value gives the business-rule action meta info.
		if ("lifecycle".equals(forStr)) {
			return WorkOrderAPIUtil.getInstance().getLCMetaInfo(metaInfo, null);
		}
		return forStr == null ? metaInfo : WorkOrderAPIUtil.getInstance().getModifiedWFRuleActionMetaInfo(forStr, metaInfo);
	}
}
