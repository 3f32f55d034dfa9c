/*
 * Adjusts how the API lists, logs, filters and authorizes many-to-many links between requests and
 * problems, projects, changes and purchase requests or orders. A listing under a change swaps its
 * association rows for full request rows fetched by one list call. Other listings drop the
 * parent-side field from each row and put every linked id through a permission check. The two
 * field lookups split the relationship's fields into the side referencing a given entity and the
 * other side, and history and authorization use the second to read the linked id from the input
 * bean. Authorization branches on the parent: request-to-problem edits defer to the problem
 * handler, change parents use change planning permissions, and the remaining cases use work order
 * association checks.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.handler.CMPlanningHandler;
import com.calvodex.servicedesk.changes.util.ChangeAssociationUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestAssociationHandler extends MtoNRelationshipHandlerImpl {

	public RequestAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}
	
	/**
	 * For a change parent, the association rows are replaced by full request rows from a single
	 * list call, unless the "skipWorkOrderDetails" transient value is set. For other parents, an
	 * empty list is returned as is. Otherwise every row is checked, which can throw if
	 * permission is denied.
	 */
	@Override
	public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo ) throws Exception {
		String parentEntityName = apiRequest.navigationInfo.getParentEntity().getName();
		JSONArray associations = super.convertToJSONArray(apiRequest, query, relationship, listInfo);
		if( parentEntityName.equals("change") && apiRequest.getTransientValue("skipWorkOrderDetails") == null) {
			// Whether the entity defines an archive_request field, not the row data, decides both
			// the JSON key the ids are read from and which entity the list call targets.
			boolean isArchive = apiRequest.entity.getFieldByName("archive_request") != null;
			Long[] ids = new Long[associations.length()];
			for(int i =0 ; i<associations.length() ; i++) {
				JSONObject association = associations.getJSONObject(i);
				// Each row must hold an object with an id under the chosen key, or getJSONObject
				// throws.
				ids[i] = association.getJSONObject((isArchive) ? "archive_request" : "request").getLong("id");
			}
			JSONObject searchRule = new JSONObject();
			searchRule.put("field", "id");
			searchRule.put("value", ids);
			searchRule.put("condition", "in");
			String[] fields = { "id", "subject", "requester", "technician","created_time", "group", "status", "due_by_time", "category", "priority", "level", "mode", "service_category", "site"
			};
			JSONArray fieldsReq = new JSONArray(fields);
			JSONObject reqListInfo = new JSONObject();
			// row_count equals the number of associations so that every id can be returned; for
			// example, three linked requests give row_count 3 and an "in" rule over those three
			// ids.
			reqListInfo.put("row_count", associations.length());
			reqListInfo.put("search_criteria", searchRule);
			reqListInfo.put("fields_required", fieldsReq);
			APIRequest listRequest = SDPAPIUtil.invokeListAPICall((isArchive) ? "archive_request" : "request", reqListInfo, null, apiRequest.userId, true, false);
			JSONArray requestList = listRequest.result.getResultJSON(EntityOperation.GET).getJSONArray((isArchive) ? "archive_requests" : "requests");
			return requestList;
		}
		if(associations != null&&associations.length()==0){
			return associations;
		}
		EntityOperation operation = apiRequest.operation;
		String baseEntityName = apiRequest.navigationInfo.getParentEntity().getName();
		// The base field is the relationship field referencing the parent entity. The associated
		// field is the first field that references something else.
		Field baseEntityField = getBaseEntityField(baseEntityName);
		Field associatedEntityField = getAssociatedEntityField(baseEntityName);
		// Every association gives an id for the permission check and has its base-entity
		// field removed.
		Long[] associatedEntityIds = new Long[associations.length()];
		for(int i = 0; i < associations.length(); i++) {
			associatedEntityIds[i] = associations.getJSONObject(i).getJSONObject(associatedEntityField.getName()).getLong("id");
			associations.getJSONObject(i).remove(baseEntityField.getName());
		}
		// Ids are gathered and parent fields are stripped before this test, so rows come back
		// without the parent field even when authorization is skipped.
		if(apiRequest.requestPolicy.skipAuthorization) {
			return associations;
		}
		String entityName = apiRequest.getEntityOrRelationshipName();
		// The result of validateEntityPermissions is not read, so only an exception from it stops
		// the listing, and it stops before any row is returned.
		for(Long associatedEntityId : associatedEntityIds) {
			WorkOrderAuthorizationUtil.getInstance().validateEntityPermissions(entityName, associatedEntityId, operation);
		}
		return associations;
	}
	
	/**
	 * Returns the first relationship field whose referenced entity name equals the given name, or
	 * null when none does.
	 */
	public Field getBaseEntityField(String baseEntity) {
		for(Field field : EntityFields.getFields(this.relationship)) {
			if(baseEntity.equals(field.getRefEntityName())){
				return field;
			}
		}
		return null;
	}
	
	/**
	 * Callers in this class use the result without a null test, so the relationship must contain a
	 * field that does not reference the given entity.
	 */
	public Field getAssociatedEntityField(String baseEntity) {
		for(Field field : EntityFields.getFields(this.relationship)) {
			if(!baseEntity.equals(field.getRefEntityName())){
				return field;
			}
		}
		return null;
	}
	
	/**
	 * Records history for one link or unlink, with isAssociation telling which. Under a change
	 * parent, planning history is added and then work order history keyed by the request id from
	 * the input bean. That history uses CAUSED_BY_CHANGE_ID for request_caused_by_change and
	 * CHANGEID for any other entity.
	 */
	@SuppressWarnings("unchecked")
	public void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO) throws Exception{
		if(apiRequest.navigationInfo.getParentEntity().getName().equals("change")) {
			CMPlanningHandler.getInstance().addHistoryForAssociations(apiRequest, isAssociation, false);
			Long changeId = apiRequest.navigationInfo.getParentId();
			Long requestId = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject("request").getId();			
			String entityName = apiRequest.entity.getName();
			String assoName = ("request_caused_by_change".equals(entityName)) ? "CAUSED_BY_CHANGE_ID" : "CHANGEID";
			WorkOrderAPIUtil.getInstance().appendWorkorderAssociationHistory(assoName, requestId, changeId, isAssociation);
			return;
		}
		// Under any other parent, the parent id is the work order and the linked id is read from
		// the input bean under the associated field's referenced entity.
		Long woID = apiRequest.navigationInfo.getParentId();		
		String entityName = apiRequest.entity.getName();
		Field associatedEntityField = getAssociatedEntityField(entityName);
		Long assocID = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject(associatedEntityField.getRefEntityName()).getId();
		// Maps the association entity to a history column; for example, request_po_association
		// gives PURCHASE_ORDER_ID. Entities not listed keep null and get no work order history.
		String assoName=null;
		if("request_problem_association".equals(entityName)) {
			assoName = "PROBLEMID";
		}else if("request_project_association".equals(entityName)){
			assoName = "PROJECTID";
		}else if ("request_initiated_change".equals(entityName)){
			assoName = "CHANGEID";
		}else if ("request_caused_by_change".equals(entityName)){
			assoName = "CAUSED_BY_CHANGE_ID";
		}else if ("request_pr_association".equals(entityName)){
			assoName = "PURCHASE_REQUEST_ID";
		}else if ("request_po_association".equals(entityName)){
			assoName = "PURCHASE_ORDER_ID";
		}

		if(assoName != null) {
			WorkOrderAPIUtil.getInstance().appendWorkorderAssociationHistory(assoName, woID, assocID, isAssociation);
		}
		 // Change links also add planning history, here with the last flag true, and problem links
		 // write a user audit log for the problem and the request.
		 if( "request_initiated_change".equals(entityName) || "request_caused_by_change".equals(entityName) ) {
			CMPlanningHandler.getInstance().addHistoryForAssociations(apiRequest, isAssociation, true);
		}else if ("request_problem_association".equals(entityName)) {
			ChangeAssociationUtil.getInstance().createUserAuditLogs(woID, "problem", assocID,isAssociation, "request" );
		}
	}
	
	/**
	 * Narrows the records offered for a referring field. For the problem field, the user's problem
	 * site restriction is ANDed onto the parent class's criteria, or used alone when that criteria
	 * is null.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
		Criteria crit=super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt,referringField,referEntData,joins,apiRequest);
		if(referringField != null && "problem".equals(referringField.getName())){
			Criteria siteCriteria = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(apiRequest.userId, "Problem");
			if(crit!=null){
				crit=crit.and(siteCriteria);
			}else{
				crit=siteCriteria;
			}
			return crit;
		}
		if(apiRequest.entity.getName().equals("request")){
			Long userID = apiRequest.userId;
			 List roles=ServiceDeskUtil.getInstance().getRolesForUser(userID); 
			 boolean groupRes = (roles.contains("ViewQueueReq") || roles.contains("ViewScopedReq"));
			 // Request lookups are left unchanged for SDAdmin, when sites are disabled and the
			 // user has neither view role, or when the user lacks "Restrict site access".
			 if(roles.contains("SDAdmin") ||(!ServiceDeskUtil.getInstance().isSiteEnabled() && !groupRes) || !roles.contains("Restrict site access"))
			 {
				 return crit;	 
			 }
			// Site restriction on SITEID is the default, and the view roles below replace it with
			// owner or queue rules.
			Criteria siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userID, "WorkOrder", "SITEID");
			Criteria gCrit = null;
			// The technician's queue ids are copied into a long array for the queue condition. An
			// empty queue list leaves the array empty, and then no queue condition is added.
			Vector vec = TechAutoAssignUtil.getInstance().getQueueForTech(userID);
			long[] gIds = new long[vec.size()];
			for (int i = 0; i < vec.size(); i++) {
				gIds[i] = (Long) vec.elementAt(i);
			}
			String queutable = "WorkOrder_Queue";
			String ownerTable = "WorkOrderStates";
			String queueColumn="QUEUEID";
			String ownerColumn="OWNERID";
			
			// ViewQueueReq limits results to requests owned by the user or in one of the user's
			// queues.
			if(roles!=null && roles.contains("ViewQueueReq")){
				gCrit=new Criteria(Column.getColumn(ownerTable, ownerColumn), userID, 0);
				if(gIds.length>0)
				 gCrit=gCrit.or(new Criteria(Column.getColumn(queutable, queueColumn), gIds, 8));
				siteCriteria=gCrit;
			}
			// This test runs second, so a user holding both view roles ends up with the owner-only
			// rule.
			if(roles!=null && roles.contains("ViewScopedReq")){
				gCrit=(new Criteria(Column.getColumn(ownerTable, ownerColumn), userID, 0));
				siteCriteria = gCrit;
			}
			if(crit!=null){
				crit=crit.and(siteCriteria);
			}else{
				crit=siteCriteria;
			}
		}	
		return crit;
	}
	
	/**
	 * Returns true at once when the request policy skips authorization. For link checks with
	 * defined roles, the user must hold every listed role.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if(apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		if(info.isFromLinks() && definedRoles != null){
			for(int i=0; i<definedRoles.length(); i++){
				String role = definedRoles.getString(i);
				if(!apiRequest.isUserInRole(role)){
					return false;
				}
			}
		}
		// The parent is read from the link's parent info for link checks and from the navigation
		// info otherwise.
		String parentEntityName = info.isFromLinks() ?info.parentInfo.getParentEntity().getName(): apiRequest.navigationInfo.getParentEntity().getName();
		if(parentEntityName.equals("request") && apiRequest.entity.getName().equals("request_problem_association")) {
			Long requestID = apiRequest.navigationInfo.getParentId();
			// The request must pass checkTrash, must not be a service request, and must pass the
			// user access check, or access is denied. A null id skips all three tests.
			if(requestID != null && (!WorkOrderUtil.getInstance().checkTrash(requestID) || HdServiceDeskUtil.getInstance().isServiceRequest(requestID) || !WorkOrderUtil.getInstance().checkUserAccessPersmission(requestID))){
				return false;
			}
			if(info.isFromLinks()) {
				return true;
			}
			if(apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.DELETE) {
				if(apiRequest.operation == EntityOperation.ADD) {
					// Adding is refused with error 4008 when ProblemToIncidentMapping already has
					// a row for this work order, so a request holds at most one problem.
					if(!DataAccessUtil.getInstance().get("ProblemToIncidentMapping",new Criteria(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"), requestID, 0)).isEmpty()){
						throw new SDPAPIException("sdp.api.request.association.onlyone", new Object[]{SDResourceBundle.getI18nMsg("common.problem")}, 4008, new ArrayList());
					}
				}
				// Builds a problem UPDATE request for the problem in the input bean and returns
				// the problem handler's verdict, so linking or unlinking needs update rights on
				// the problem. Other operations fall through to the checks below.
				Long probId = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject("problem").getId();
			    String entityName = apiRequest.entity.getName();
				InputData inputData= new InputData(Entity.getByName("problem"));
				inputData.setEntityId(probId);
				APIRequest problemApirequest= APIRequest.getInstance(inputData,apiRequest.navigationInfo,false,EntityOperation.UPDATE);
				AuthInfo problemInfo = SDPAPIUtil.getAuthInfoForCustomOperation(Entity.getByName("problem"), EntityOperation.UPDATE,apiRequest.navigationInfo,null,Boolean.FALSE);
				EntityHandler handler =(EntityHandler) Entity.getByName("problem").getHandlerInstance();
				boolean isAuthorized = ((ProblemHandler)handler).isAuthorized(problemInfo, definedRoles,null, problemApirequest);
				return isAuthorized;
			}
		}
		// A change parent first needs a valid license for requests.
		if(parentEntityName.equals("change") ||parentEntityName.equals("request_initiated_change") ||parentEntityName.equals("request_caused_by_change")) {
			if(!SDPAPIUtil.validateLicenseForEntity("request")){
				return false;
			}
			if(info.isFromLinks()) {
				// Link access under a change reads the Planning stage UI permissions for
				// apiRequest.entityId, using "view" for GET and "edit" otherwise. When granted,
				// the parent check is turned off before the parent class decides.
				Long stageId = ChangeAdminUtil.getInstance().getStageId("Planning");
				HashMap<String,Hashtable> perm=AccessTheChange.getInstance().getUIPermissionsWithoutStage(null, null, String.valueOf(apiRequest.entityId), stageId, apiRequest.userId);
				if((Boolean)perm.get("ACTION").get((apiRequest.operation == EntityOperation.GET)?"view":"edit")) {
					info.checkParent=Boolean.FALSE;
					return super.isAuthorized(info, definedRoles, eob, apiRequest);
				}else{
					return false;
				}
			}else if(!info.isFromLinks() && apiRequest.operation == EntityOperation.ADD ){	
				// A direct add validates the request against the change before the parent class
				// check, here with the last flag false.
				Long parentId = apiRequest.navigationInfo.getParentId();
				String assoEntityName = apiRequest.entity.getName();
				Long woId = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject("request").getId();
				WorkOrderAuthorizationUtil.getInstance().validateAssociateInput(assoEntityName, assoEntityName, woId, parentId, false);
			}
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}
		// All other parents: the parent id is validated as a work order, and the association is
		// authorized for the operation against that work order's data.
		Long woID = apiRequest.navigationInfo.getParentId();		
		EntityOperation operation = apiRequest.operation;
		String assoEntityName = apiRequest.entity.getName();
		DataObject personalityDO=WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, false);
		WorkOrderAuthorizationUtil.getInstance().authorizeRequestAssociations(operation, assoEntityName, personalityDO);
		if(EntityOperation.ADD == operation || EntityOperation.DELETE == operation) {
			Field associatedEntityField = getAssociatedEntityField(apiRequest.entity.getName());
			Long assocID = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject(associatedEntityField.getRefEntityName()).getId();
			WorkOrderAuthorizationUtil.getInstance().validateEntityPermissions(assoEntityName, assocID, operation);
			if(EntityOperation.ADD == operation) {
				// For an add, change links validate under their own association name, such as
				// request_initiated_change, and other links validate under the associated field's
				// referenced entity.
				String validationURLName = (("request_initiated_change".equals(assoEntityName)) || ("request_caused_by_change".equals(assoEntityName))) ? assoEntityName : associatedEntityField.getRefEntityName();
				WorkOrderAuthorizationUtil.getInstance().validateAssociateInput(validationURLName, assoEntityName, woID, assocID, true);
			}
		}
		return true;
	}

}
