/*
 * Handles links between projects and requests, which are stored in WOToProjects, and a request can
 * be linked to only one project. isAuthorized works out the project and request ids from the
 * navigation path and the input, checks edit or view rights on the project, and saves both ids as
 * request transient values. validateAndPreprocess supplies those ids when authorization skipped
 * that step. appendAssociationHistory then uses them to set the request's HASPROJECT flag and
 * write history to both the request and the project.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.project.ProjectAssociationUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectRequestAssociationHandler extends MtoNRelationshipHandlerImpl {

	public ProjectRequestAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Only client requests are checked; imports and requests flagged to skip authorization
		// pass, and validateAndPreprocess sets the transient values below for them.
		if (apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.isImport && !apiRequest.requestPolicy.skipAuthorization) {
			// The permission switch uses the original entity operation, while the add-time
			// duplicate check uses the request's own operation.
			EntityOperation operation = info.originalEntityOperation;
			PermissionUtil projPermissionUtil = PermissionUtil.getInstance();
			Long projectID = null;
			Long requestID = null;
			boolean isAuthorized = false;
			NavigationInfo parentEntity = apiRequest.navigationInfo;
			String fromEntity = parentEntity.getParentEntity().getName();
			Long parentID = apiRequest.navigationInfo.getParentId();
			// From the project side, the project comes from the path and the request from the
			// input body; GET bodies carry no request.
			if ("project".equals(fromEntity)) {
				projectID = parentID;
				if (operation != EntityOperation.GET) {
					requestID = eob.getEntityBeanObject("request").getId();
				}
				if(apiRequest.operation.equals(EntityOperation.ADD)) {
					inputValidation(requestID, projectID, eob, apiRequest);
				}
				}else if ("request".equals(fromEntity)) {
				requestID = parentID;
				if (operation != EntityOperation.GET) {
					projectID = eob.getEntityBeanObject("project").getId();
				}
				if(apiRequest.operation.equals(EntityOperation.ADD)) {
					inputValidation(requestID, projectID, eob, apiRequest);
				}
			   }
			
			// Any other operation leaves isAuthorized false.
			switch(operation){
				case ADD:
				case DELETE:
					// From the request side, the project id is read again from the optional body
					// object, keeping the value taken earlier when the object is absent.
					if ("request".equals(fromEntity)) {
						JSONObject inputJson = eob.optJSONObject("project");
						if (inputJson != null) {
							projectID = inputJson.getLong("id");
						}
					}
					// Technicians need the ModifyRequests role and EditProject on the project.
					// Requesters are checked only when project association is shown to requesters,
					// and then their project role must have EditProject.
					if (HdServiceDeskUtil.getInstance().isTechnician()) {
						isAuthorized = (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectID, null, null));
					}else if (ServiceDeskUtil.getInstance().showProjAssociationtoRequester()){
						Long projectRole = projPermissionUtil.getUserProjectRole(HdServiceDeskUtil.getInstance().getUserId(), projectID);
						isAuthorized = projPermissionUtil.checkRoleTOPermisson(projectRole, "EditProject");
					}
					// These ids feed the history writing in handleHistoryOperation.
					apiRequest.setTransientValue("projectID", projectID);
					apiRequest.setTransientValue("requestID", requestID);
				break;

				case GET:
					if ("request".equals(fromEntity)) {
						// For a GET from the request side, the project is found from the stored
						// association; when there is none, projectID is null.
						projectID = associatedProjID(requestID);
					}
					isAuthorized = ProjectPermissionUtil.getInstance().isUserPermittedTo(APIContext.getLoggedInUserId(), "ViewProject", projectID, null, null);
				break;
					
			}
			return isAuthorized;
		} else {
			return true;
		}

	}

	@Override
	public void validateAndPreprocess(EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// A link that isAuthorized passes without resolving the ids (import, skipped
		// authorization, not from a client) takes them from the link itself.
		if (apiRequest.getTransientValue("requestID") == null) {
			apiRequest.setTransientValue("projectID", eob.getEntityBeanObject("project").getId());
			apiRequest.setTransientValue("requestID", eob.getEntityBeanObject("request").getId());
		}
		super.validateAndPreprocess(eob, apiRequest);
	}

	private void inputValidation(Long requestID, Long projectID, EntityBeanObject eob, APIRequest apiRequest) throws SDPAPIException {
		// A request already linked to any project is rejected with 4001.
		if(this.associatedProjID(requestID)!=null) {
			throw new SDPAPIException(4001);
		}
	}

	/**
	 * Returns the PROJECTID of the first WOToProjects row for the request. It returns null when no
	 * row exists or when the lookup throws.
	 */
	public Long associatedProjID(Long requestID) {
		try {
		Criteria cri = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestID, QueryConstants.EQUAL);
		DataObject dataObject = DataAccessUtil.getInstance().get("WOToProjects", cri);
		if (!dataObject.containsTable("WOToProjects")) {
			return null;
		}
		Row row = dataObject.getFirstRow("WOToProjects");
		return (Long) row.get("PROJECTID");
		}catch(Exception e) {
			return null;
		}
	}
	
	protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO) throws Exception {
		// Linking sets HASPROJECT to true and records add events; unlinking sets it to false and
		// records remove and delete events.
		if(isAssociation==true) {
			handleHistoryOperation(apiRequest, true, "ADD_Project", "ADD_requestAssociation");
		}else {
			handleHistoryOperation(apiRequest, false, "REMOVE_Project", "DELETE_requestAssociation");
		}
		
	}  

	private void handleHistoryOperation(APIRequest apiRequest, boolean hasProject, String workOrderHistoryOperationName,String projHistoryOperationName) throws Exception{
		// Both ids must already be saved as transient values, either by isAuthorized or by
		// validateAndPreprocess.
		Long projectID = (Long) apiRequest.getTransientValue("projectID");
		Long requestID = (Long) apiRequest.getTransientValue("requestID");
		DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName("request").getHandlerInstance();
		// The request's subject is read so that project history can show the linked request's
		// title.
		EntityBeanObject beanObject = handler.getPartialData(requestID);
		WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROJECT", hasProject, requestID);
		// The event goes into the request's own history first; project history is written below
		// with PROJECTID as additional info.
		ProjectRequestAssociationUtil.getInstance().addToWOHistory(workOrderHistoryOperationName, requestID, projectID);
		List<FieldDiff> historyDiffValues = new ArrayList<>();
		historyDiffValues.add(new FieldDiff("WORKORDERID", null, requestID));
		historyDiffValues.add(new FieldDiff("AssocRequestTitle", null, beanObject.get("subject")));
		
		JSONObject additionalInfo = new JSONObject();
		additionalInfo.put("PROJECTID", projectID);
		
		String historyTable = "ProjectHistory";
		String historyDiffTable = "ProjectHistoryDiff";
		
		ProjectAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, historyDiffValues ,projHistoryOperationName ,additionalInfo, historyTable ,historyDiffTable);
	}
	

}
