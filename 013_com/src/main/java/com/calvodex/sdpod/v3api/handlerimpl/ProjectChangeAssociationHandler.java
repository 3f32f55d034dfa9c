/*
 * Authorizes and records history for links between projects and changes. For client calls that are
 * not imports and not skipped, isAuthorized works out the project and change IDs from the
 * navigation parent and the body. It stores them with parentName as transient values, then applies
 * separate permission rules for ADD/DELETE and for GET. validateAndPreprocess fills in those
 * transients when isAuthorized did not, then runs the validator. appendAssociationHistory builds
 * operation names from parentName and writes both change history and project history using the
 * stored IDs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.entity.validator.ProjectChangeAssociationValidator;
import com.calvodex.sdpod.v3api.utils.project.ProjectAssociationUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectChangeAssociationHandler extends MtoNRelationshipHandlerImpl {

	public ProjectChangeAssociationHandler(ManyToManyRelationship m_m_relationship) {
		super(m_m_relationship);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {

		// Server-side, import or skipped requests are allowed without setting any transient
		// values. In that case validateAndPreprocess fills them in later.
		if (apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.isImport && !apiRequest.requestPolicy.skipAuthorization) {
			Long parentID = apiRequest.navigationInfo.getParentId();
			String parentName = apiRequest.navigationInfo.getParentEntity().getName();
			EntityOperation oper = info.originalEntityOperation;
			Long userId = apiRequest.userId;
			Long projectID = null,changeID = null;
			// The parent supplies one ID and the body supplies the other. On GET the body is not
			// read, so changeID stays null under a project and projectID stays null under a
			// change.
			if("project".equals(parentName)) {
				projectID = parentID;
				if(oper != EntityOperation.GET) {
					changeID = eob.getEntityBeanObject("change").getId();
				}
			} else {
				if(oper != EntityOperation.GET) {
					projectID = eob.getEntityBeanObject("project").getId();
				}
				changeID = parentID;
			}

			apiRequest.setTransientValue("projectID", projectID);
			apiRequest.setTransientValue("changeID", changeID);
			apiRequest.setTransientValue("parentName", parentName);

			boolean projectAccess = false,changeAccess = false;
			ProjectPermissionUtil projectPermissionUtil = ProjectPermissionUtil.getInstance();
			ChangeAdminUtil cmAdmin = ChangeAdminUtil.getInstance();
			CMQueryUtil cmQuery = CMQueryUtil.getInstance();
			AccessTheChange cmAcc = AccessTheChange.getInstance();

			switch (oper) {
				case ADD:
				case DELETE:

					// Validation runs before any permission check, and an exception from it
					// propagates out of isAuthorized.
					validateAndPreprocess(eob, apiRequest);

					// Adding or removing a link needs EditProject on the project and also change
					// access. Change access means being associated to the change or holding edit
					// permission at a stage that depends on the parent.
					projectAccess = projectPermissionUtil.isUserPermittedTo("EditProject", projectID, null, null);
					if("project".equals(parentName)) {
						// A project parent checks edit permission at the Submission stage, while a
						// change parent checks it at Implementation.
						changeAccess = cmAcc.isUserAssociatedToChange(changeID,userId) || cmAcc.isUserHasSpecificPermission(null,changeID.toString(),cmAdmin.getStageId("Submission").toString(),userId.toString(),"edit");
					} else {
						changeAccess = cmAcc.isUserAssociatedToChange(changeID,userId) || cmAcc.isUserHasSpecificPermission(null,changeID.toString(),cmAdmin.getStageId("Implementation").toString(),userId.toString(),"edit");
					}
					return (projectAccess && changeAccess);

				case GET:
					if("project".equals(parentName)) {

						// The project owner, or a user with ViewProject, may list the linked
						// changes.
						return (userId.equals(ProjectUtil.getInstance().getProjectOwner(projectID)) || projectPermissionUtil.isUserPermittedTo("ViewProject", projectID, null, null));

					} else if("change".equals(parentName)) {

						Map changeEntityData = cmQuery.getTrimmedChangeDetailsForProject(changeID);
						boolean isChangeManager = false, isChangeOwner = false;
						// Here association and Implementation-stage view permission are both
						// required, unlike the either-or rule used for ADD/DELETE.
						Boolean isChangeViewPermitted = cmAcc.isUserAssociatedToChange(changeID,userId) && cmAcc.isUserHasSpecificPermission(null,changeID.toString(),cmAdmin.getStageId("Implementation").toString(),userId.toString(),"view");

						if(userId.equals((Long) changeEntityData.get("CHANGEMANAGERID"))){
							isChangeManager = true;
						}
						if(userId.equals((Long) changeEntityData.get("TECHNICIANID"))){
							isChangeOwner = true;
						}

						// Any one of these grants access: the projects-tab view permission, being
						// the change manager, being the change technician, or the combined view
						// check.
						return (projectPermissionUtil.isUserAllowedToViewProjectsTab() || isChangeManager || isChangeOwner || isChangeViewPermitted);
					}
					// A GET under any parent other than "project" or "change" is allowed.
					return true;

			}

			// Operations other than ADD, DELETE and GET are refused for client calls.
			return false;
		} else {
			return true;
		}
	}

	public void validateAndPreprocess(EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Transients are set only when isAuthorized has not already set them, and here both IDs
		// come from the body.
		if(apiRequest.getTransientValue("parentName") == null) {
			apiRequest.setTransientValue("projectID", eob.getEntityBeanObject("project").getId());
			apiRequest.setTransientValue("changeID", eob.getEntityBeanObject("change").getId());
			apiRequest.setTransientValue("parentName", apiRequest.navigationInfo.getParentEntity().getName());
		}
		ProjectChangeAssociationValidator.getInstance().preProcess(eob, apiRequest);
	}

	protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO) throws Exception {
		String parentName = (String) apiRequest.getTransientValue("parentName");
		Long projectID = (Long) apiRequest.getTransientValue("projectID");
		Long changeID = (Long) apiRequest.getTransientValue("changeID");
		// For example, parentName "change" gives "parentChangeAssociation". An empty parentName
		// makes substring throw, and a null one throws NullPointerException.
		String historyType = "parent" + parentName.substring(0, 1).toUpperCase() + parentName.substring(1) + "Association";

		if(isAssociation) {
			// Removal uses "REMOVE_" for the change history but "DELETE_" for the project history.
			handleHistoryOperation(apiRequest, "ADD_" + historyType, "ADD_" + historyType, parentName, projectID, changeID);
		} else {
			handleHistoryOperation(apiRequest, "REMOVE_" + historyType, "DELETE_" + historyType, parentName, projectID, changeID);
		}
	}

	private void handleHistoryOperation(APIRequest apiRequest, String changeOperationName, String projectOperationName,String initiated_by, Long projectID, Long changeID) throws Exception {

		// Change history is written before the project history and its diff.
		ProjectChangeAssociationUtil.getInstance().addToChangeHistory(changeOperationName, changeID, projectID);

		DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName("change").getHandlerInstance();
		// The change is loaded only so its title can be recorded in the diff.
		EntityBeanObject beanObject = handler.getPartialData(changeID);

		List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
		// Both diffs carry a null old value, whether the link is added or removed.
		historyDiffValues.add(new FieldDiff("Changeid", null, changeID));
		historyDiffValues.add(new FieldDiff("AssocChangeTitle", null, beanObject.get("title")));
		JSONObject additionalInfo = new JSONObject();
		// PROJECTID in additionalInfo ties the ProjectHistory row to the project.
		additionalInfo.put("PROJECTID", projectID);
		String historyTable = "ProjectHistory";
		String historyDiffTable = "ProjectHistoryDiff";

		ProjectAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, historyDiffValues, projectOperationName,
				additionalInfo, historyTable, historyDiffTable);
	}
}
