/*
 * Checks whether the logged-in user may act on a request through the v3 API and throws
 * SDPAPIException when the user may not. validateAndGetWorkorderDO loads the request's personality
 * DataObject and rejects trashed or inaccessible requests. checkAuthorizationForUpdate and
 * isAllowedSpecialUpdateOperation then read status, requester and editor data from that same
 * DataObject. validateFGARoles checks role-gated fields in an add or update event. The association
 * methods check roles, per-entity permissions and existing links before an association is added,
 * removed or read, and getInstance hands out one shared instance.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAuthorizationUtil {
	
	/**
	 * Lazily created shared instance returned by getInstance.
	 */
	private static WorkOrderAuthorizationUtil woAuthUtil = null;
	
	private static Logger logger = Logger.getLogger(WorkOrderAuthorizationUtil.class.getName());
	
	/**
	 * Creates the instance on the first call and hands back that same object on each later call.
	 */
	public static WorkOrderAuthorizationUtil getInstance()
	{
		if (woAuthUtil == null)
		{
			woAuthUtil = new WorkOrderAuthorizationUtil();
		}
		return woAuthUtil;
	}
	
	protected WorkOrderAuthorizationUtil()
	{
		
	}
	
	/**
	 * Enforces role checks on the fields set by a work order add or update event, and the system
	 * user and requester-type users skip every check. On an add, the new bean's fields show what
	 * was set; on an update, the keys of differingValues name the changed fields. The first
	 * failing check throws SDPAPIException 10002 carrying the field name, so later checks are not
	 * reached.
	 */
	public void validateFGARoles(EntityEvent event) throws SDPAPIException, Exception {
		if (!ServiceDeskUtil.getInstance().getSystemUser().equals(APIContext.getLoggedInUserId()) && !"Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId())))
		{
			WorkOrder woBean = (WorkOrder)event.new_beanobj;
			Map differingValues = event.differingValues;
			// Resolution counts as changed when an added bean carries one or when the update's
			// differingValues holds the content key.
			if ((event.getType().equals(EventType.ADD) && woBean.getResolution() != null) || (differingValues != null && differingValues.containsKey("content")))
			{
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution"))
				{
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify resolution");
					throw new SDPAPIException(10002, "resolution");
				}
			}
			
			// Without AssigningTechnician, technician is checked before group, so an add that sets
			// both reports technician.
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician"))
			{
				if (event.getType().equals(EventType.ADD))
				{
					if(woBean.getTechnicianID() != null)
					{
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify group/technician");
						throw new SDPAPIException(10002, "technician");
					}
					
					if(woBean.getGroupID() != null)
					{
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify group/technician");
						logger.log(Level.INFO, "User does not have sufficient privilege to modify group/technician");
						throw new SDPAPIException(10002, "group");
					}
				}
				else if (differingValues != null)
				{
					// For non-add events only keys present in differingValues count, and a null
					// map skips these assignment checks.
					if (differingValues.containsKey("technician"))
					{
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify group/technician");
						throw new SDPAPIException(10002, "technician");
					}
					
					if (differingValues.containsKey("group"))
					{
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify group/technician");
						throw new SDPAPIException(10002, "group");
					}
				}
			}
			// Due-time and is_fcr checks apply only to updates, so adds never reach them.
			if (event.getType().equals(EventType.UPDATE) && differingValues != null)
			{
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime"))
				{
					if (differingValues.containsKey("due_by_time"))
					{
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify dueby time");
						throw new SDPAPIException(10002, "due_by_time");
					}
					
					if (differingValues.containsKey("first_response_due_by_time"))
					{
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify fr dueby time");
						throw new SDPAPIException(10002, "first_response_due_by_time");
					}
					
					if (differingValues.containsKey("created_time"))
					{
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify created time");
						throw new SDPAPIException(10002, "created_time");
					}
				}
				
				// Changing is_fcr needs any one of ClosingRequest, ResolvingRequest or
				// EditClosedRequest, and is checked whether or not the user holds
				// ModifyingDueTime.
				if (differingValues.containsKey("is_fcr"))
				{
					if (!ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest") && !ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest") && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest"))
					{
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to mark/unmark fcr");
						throw new SDPAPIException(10002, "is_fcr");
					}
				}
			}
		}
	}
	
	/**
	 * Allows the update when the user is an active editor, or can modify the request and it is not
	 * Closed unless they hold EditClosedRequest. Otherwise it falls back to
	 * isAllowedSpecialUpdateOperation and throws 4002 if that also refuses. For example, a
	 * technician who can modify a Closed request but lacks EditClosedRequest gets canEditRequest
	 * false and then depends on the special-update check.
	 */
	public void checkAuthorizationForUpdate (EntityBeanObject eob, APIRequest apiRequest, DataObject personalityDO) throws Exception
	{
		Long loggedInUserID = apiRequest.userId;
		
		Long woID = (Long) personalityDO.getFirstValue("WorkOrder", "WORKORDERID");
      	Long statusInDB = (Long) personalityDO.getFirstValue("WorkOrderStates", "STATUSID");
      	boolean isActiveEditor = WorkOrderAPIUtil.getInstance().isActiveEditor(personalityDO, loggedInUserID);

      	boolean canEditRequest = false;
      	// An active editor is allowed even on a Closed request, because the closed-status check
      	// sits only in the else branch.
      	if (isActiveEditor)
      	{
      		canEditRequest = true;
      	}
      	else if (HdServiceDeskUtil.getInstance().isUserCanModifyRequest(woID, personalityDO))
      	{
      		canEditRequest = true;

      		if (HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(statusInDB) && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest"))
      		{
      			canEditRequest = false;
      		}
      	}

      	if (!canEditRequest && !isAllowedSpecialUpdateOperation(apiRequest, eob, loggedInUserID, personalityDO)) 
      	{
      		// Reached only if the user can neither edit the request nor perform a permitted special update
      		WorkOrderAPIUtil.getInstance().logWarningMessage(this,"You are not allowed to perform update operation.. Edit operation restricted may due to resolved-closed status/approved approval status/editor configured/editing completed attributes");
      		throw new SDPAPIException(4002);
      	}
	}
	
	/**
	 * Loads the request's personality DataObject and turns a load failure into SDPAPIException
	 * 4002. It does the same for a trashed request (ISPARENT false) when showTrashedRequest is
	 * false, and for a failed access check. A null DataObject skips both checks and is returned as
	 * is.
	 */
	public DataObject validateAndGetWorkorderDO(Long woID, boolean showTrashedRequest) throws Exception {
		DataObject personalityDO = null;

		try {
			personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING, "Invalid Request ID");
			throw new SDPAPIException(4002);
		}

		if (personalityDO != null) {
			//used to check trash request
			if(!showTrashedRequest) {
				// ISPARENT is cast to Boolean and unboxed, so the column must hold a value here.
				boolean isActiveRequest = (Boolean) personalityDO.getFirstValue("WorkOrder", "ISPARENT");
				if (!isActiveRequest) {
					logger.log(Level.WARNING, "User cannot perform this operation on trash request(s).");
					throw new SDPAPIException(4002);
				}
			}
			
			// Check whether the logged-in user has permission to access this request
			if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, personalityDO)) {
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have permission for this Request");
				throw new SDPAPIException(4002);
			}
		}

		return personalityDO;
	}
	
	/**
	 * Lets a non-technician who is the request's requester or OBOID user close the request without
	 * edit rights. This applies only when the request is Resolved and the requester close option
	 * is "true", and only when every tracked input key is in the requester-close allow-list. In
	 * that branch the transient object is marked with the CLOSE convenience operation even when
	 * extra keys cause a refusal. Returns false for a null bean and for every other case.
	 */
	public boolean isAllowedSpecialUpdateOperation(APIRequest apiRequest, EntityBeanObject eob, Long loggedInUserID, DataObject currentWOPresonalityDO) throws Exception
	{
		WorkOrderAPIUtil woAPIUtil = WorkOrderAPIUtil.getInstance();
		
		if (eob == null) {
			return false;
		}
      	Long currentStatusID = (Long) currentWOPresonalityDO.getFirstValue("WorkOrderStates", "STATUSID");
      	Long woRequesterID = (Long) currentWOPresonalityDO.getFirstValue("WorkOrder", "REQUESTERID");
		Long woOBOID = (Long) currentWOPresonalityDO.getFirstValue("WorkOrder", "OBOID");

      	boolean isAllowed = false;
      	
      	// A null user ID or any technician fails here, so technicians never take this path.
      	if (loggedInUserID != null && HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID) == false) {
      		if ((loggedInUserID.equals(woRequesterID) || loggedInUserID.equals(woOBOID)) ) {
      			if(currentStatusID != null) {

      				Boolean isCurrentStatusResolved = HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(currentStatusID);
      				ArrayList<String> permissibleKeys = new ArrayList<>();

      				// The close option is compared as the string "true", ignoring case.
      				if (isCurrentStatusResolved && ServiceDeskUtil.getInstance().getReqCloseOption().equalsIgnoreCase("true")) {

      					// Requester closing a resolved request
      					permissibleKeys = WorkOrderAPIUtil.getAllowedKeysForRequesterClose();
      					if (checkForExtraKeys(eob, permissibleKeys)) {
      						woAPIUtil.logWarningMessage(this, "Extra keys present while closing the request. Allowed fields for requester : status,closure_info.requester_ack_comments");       
      					}
      					else {
      						isAllowed = true;
      					}
						woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setCurrentConvenienceOperation(WOConvenienceOperations.CLOSE);
      				}
      			}
      		}
      	}
      	return isAllowed;
	}
	
	/**
	 * Returns true at the first tracked JSON key not in permissibleKeys, and false when the
	 * allow-list is empty or there are no tracked keys. For example, tracked keys [status,
	 * subject] checked against [status] return true at subject.
	 */
	public boolean checkForExtraKeys (EntityBeanObject eob, ArrayList<String> permissibleKeys) throws Exception
	{
		if (permissibleKeys.size() > 0)
		{
			List<String> trackedJSONKeyList = eob.getTrackedJSONKeys();
			if (trackedJSONKeyList != null && !trackedJSONKeyList.isEmpty())
			{
				for (String key : trackedJSONKeyList) {
					if (!permissibleKeys.contains(key)) {
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Unwanted fields are given in inputJSON for Update.");
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds the roles the association and operation need. ADD and DELETE need ModifyChanges on
	 * change links and ModifyRequests on project links; other operations need ViewChanges on
	 * change links and ViewProblems on problem links. Only Technician-type users are held to those
	 * roles. Beyond roles, a problem link on a request with IS_CATALOG_TEMPLATE set is refused. A
	 * project link needs the projects tab to be visible, plus either a Technician user or a
	 * Requester allowed to see project associations.
	 */
	public void authorizeRequestAssociations(EntityOperation operationName, String entityName, DataObject personalityDO) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
	    String utype = sdUtil.getUserType();
	    
	    ArrayList<String> roleList = new ArrayList<String>();
		// Combinations not listed, such as a problem link on ADD, leave roleList empty, so the
		// technician role loop passes.
		if(EntityOperation.ADD == operationName || EntityOperation.DELETE == operationName){
			if("request_initiated_change".equals(entityName) || "request_caused_by_change".equals(entityName)) {
				roleList.add("ModifyChanges");
			}
			else if("request_project_association".equals(entityName)) {
				roleList.add("ModifyRequests");
			}
		} else {
			if("request_initiated_change".equals(entityName) || "request_caused_by_change".equals(entityName)) {
				roleList.add("ViewChanges");
			}
			else if("request_problem_association".equals(entityName)){
				roleList.add("ViewProblems");
			}
		}

		if("Technician".equals(utype)) {
			for(String role: roleList) {
				if(!sdUtil.isUserContainsRole(role)) {
					throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
				}
			}
		}
		
		if("request_problem_association".equals(entityName) && hasEntity("IS_CATALOG_TEMPLATE", personalityDO, "WorkOrder")) {
			throw new SDPAPIException("sdp.request.invalidoperation.autherror", 4002);
		}
		
		if("request_project_association".equals(entityName) && (!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() || !("Technician".equals(utype) || ("Requester".equals(utype) && sdUtil.showProjAssociationtoRequester())))) {
				throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
		}
	}
	
	/**
	 * Returns the named Boolean column from the table's row, or false when the table is absent or
	 * the value is null.
	 */
	public Boolean hasEntity(String entity, DataObject personalityDO, String tableName) throws Exception {
		Boolean hasEntity = false;
		if(personalityDO.containsTable(tableName)) {
			Row woRow = personalityDO.getRow(tableName);
			if(woRow.get(entity) != null) {
				hasEntity = (Boolean) woRow.get(entity); 
			}
		}
		return hasEntity;
	}
	
	/**
	 * Starts from permitted and can only narrow it. Change links ask whether the user is
	 * associated with the change, and problem links ask for edit permission on ADD or DELETE and
	 * view permission otherwise. Any other entity passes, and the problem check runs only when
	 * both IDs are non-null.
	 */
	public void validateEntityPermissions(String entityName, Long assoID, EntityOperation operation) throws Exception {
		Boolean isPermitted = true;
		String operationCheck = null;
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		if ("request_initiated_change".equals(entityName) || "request_caused_by_change".equals(entityName)) {
			isPermitted = AccessTheChange.getInstance().isUserAssociatedToChange(assoID, userID);
		} else if ("request_problem_association".equals(entityName)) {
			if (EntityOperation.ADD.equals(operation) || EntityOperation.DELETE.equals(operation)) {
				operationCheck = "edit";
			} else {
				operationCheck = "view";
			}
			if (assoID != null && userID != null && operationCheck != null) {
				isPermitted = ProblemManagementUtil.getInstance().isUserHasSpecificPermission(assoID.toString(), userID.toString(), operationCheck);
			}
		}
		if(!isPermitted) {
			throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
		}
	}
	
	/**
	 * Purchase request and purchase order links skip all checks. Otherwise only one link of the
	 * given kind is allowed (4008 when one exists), and a change cannot be linked to the same
	 * request as both initiated and caused-by (4001). For example, if change 7 already caused the
	 * request, linking 7 as the initiated change throws 4001.
	 */
	public void validateAssociateInput(String urlName, String entityName, Long woID, Long assocID) throws Exception {
		if ("purchase_request".equals(urlName) || "purchase_order".equals(urlName)) {
			return;
		}
		Long assoID = getReqAssoID(urlName, entityName, woID);
		if(assoID != null) {
			throw new SDPAPIException("sdp.api.request.association.onlyone", new Object[]{urlName}, 4008, new ArrayList());
		}
		
		if("request_initiated_change".equals(urlName)) {
			Long changeID = getReqAssoID("request_caused_by_change", "request_caused_by_change", woID);
			if(assocID != null && assocID.equals(changeID)) {
				throw new SDPAPIException(4001);
			}
		} else if("request_caused_by_change".equals(urlName)) {
			Long changeID = getReqAssoID("request_initiated_change", "request_initiated_change", woID);
			if(assocID != null && assocID.equals(changeID)) {
				throw new SDPAPIException(4001);
			}
		}
	}
	
	/**
	 * Reads the request's existing association by running an internal GET on
	 * /requests/{woId}/{urlName} through the entity's handler, then takes the first element of the
	 * result array named urlName. The ID sits under a change key for the two change links and
	 * under urlName otherwise, and null means no association was found.
	 */
	private Long getReqAssoID(String urlName, String entity, Long woId) throws Exception {
		Long assoID = null;
		NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+woId+"/"+urlName);
		Entity eref = Entity.getByName(entity);
		APIHandler handler = EntityLocator.getEntityHandler(eref);
		InputData data = new InputData(eref, new JSONObject());
		APIRequest apiRequest = APIRequest.getInstance(data, navInfo, true, EntityOperation.GET);
		handler.handleAPICall(apiRequest);			
		JSONObject reqAssoEntityJson = apiRequest.result.getResultJSON(EntityOperation.GET);
		JSONArray resultArray = reqAssoEntityJson.optJSONArray(urlName);
		JSONObject result= new JSONObject();
		if(resultArray != null && resultArray.length()>0) {
			result = resultArray.getJSONObject(0);
		}
		// urlName is reassigned only after the array lookup, which still needs the original name.
		if("request_initiated_change".equals(urlName) || "request_caused_by_change".equals(urlName)) {
			urlName = "change";
		}
		JSONObject assodetails = result.optJSONObject(urlName);
		if(assodetails != null) {
			assoID = assodetails.optLong("id");
		}
		return assoID;
	}

	/**
	 * Whether the signed-in user may reach the request (to edit it when forEdit, else to view it),
	 * as the request's page checks it.
	 */
	public boolean authorizeWorkOrder(Long workOrderId, boolean forEdit) throws Exception
	{
		// Uses the three-argument access check with a null DataObject and the editWO or viewWO
		// action, unlike validateAndGetWorkorderDO, which passes the loaded DataObject.
		return com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().checkUserAccessPersmission(workOrderId, null, forEdit ? "editWO" : "viewWO");
	}
}
