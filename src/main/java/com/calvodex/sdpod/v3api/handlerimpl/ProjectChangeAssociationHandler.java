/*
 * Guards and records the many-to-many link between projects and changes, reachable from either
 * side. For client requests, isAuthorized works out the project and change ids from the navigation
 * parent and the submitted link. It stores them, with the parent name, as transient values and
 * checks project and change permissions per operation. Imports, skipped authorization and
 * non-client requests pass without these checks. validateAndPreprocess fills the values when
 * authorization did not, then runs the link validator. The history step reads the same values and
 * writes a change history entry, then a project history row naming the change id and title.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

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

    public ProjectChangeAssociationHandler(ManyToManyRelationship relationship) {
        super(relationship);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {

        if(apiRequest.requestPolicy.fromClient)
        {
        	// Returns before any ids are resolved; validateAndPreprocess sets the transient values
        	// below on this path.
        	if(apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization)
        	{
        		return true;
        	}
        		
            Long parentID=apiRequest.navigationInfo.getParentId();
            String parentName = apiRequest.navigationInfo.getParentEntity().getName();
            EntityOperation oper=info.originalEntityOperation;
            Long userId=apiRequest.userId;

            Long projectID=null;
            Long changeID=null;

            if("project".equals(parentName))
            {
                projectID=parentID;
                // On GET only the parent side is known, so from a project changeID stays null and
                // from a change projectID stays null.
                if(oper!=EntityOperation.GET)
                {
                    changeID=eob.getEntityBeanObject("change").getId();
                }
            }
            else
            {
                if(oper!=EntityOperation.GET)
                {
                    projectID=eob.getEntityBeanObject("project").getId();
                }
                changeID=parentID;
            }

            apiRequest.setTransientValue("projectID",projectID);
            apiRequest.setTransientValue("changeID",changeID);
            apiRequest.setTransientValue("parentName",parentName);

            boolean projectAccess=false;
            boolean changeAccess=false;
            ProjectPermissionUtil projectPermissionUtil= ProjectPermissionUtil.getInstance();
            ChangeAdminUtil cmAdmin = ChangeAdminUtil.getInstance();
            CMQueryUtil cmQuery=CMQueryUtil.getInstance();
            AccessTheChange cmAcc = AccessTheChange.getInstance();

            switch (oper) {
                case ADD:
                case DELETE:
                	validateAndPreprocess(eob, apiRequest);
                    // Adding or removing a link needs EditProject on the project. On the change it
                    // also needs either an association with the change or edit permission at a
                    // stage: Submission when working from a project, Implementation when working
                    // from a change.
                    projectAccess=projectPermissionUtil.isUserPermittedTo("EditProject",projectID,null,null);
                    if("project".equals(parentName))
                    {
                        changeAccess = cmAcc.isUserAssociatedToChange(changeID, userId) || cmAcc.isUserHasSpecificPermission(null, changeID.toString(), cmAdmin.getStageId("Submission").toString(), userId.toString(), "edit");
                    }
                    else
                    {
                        changeAccess = cmAcc.isUserAssociatedToChange(changeID, userId) || cmAcc.isUserHasSpecificPermission(null, changeID.toString(), cmAdmin.getStageId("Implementation").toString(), userId.toString(), "edit");
                    }
                    return projectAccess&&changeAccess;
                case GET:
                    // From a project, viewing is allowed for the project owner or with ViewProject.
                    if ("project".equals(parentName)) {
                        return userId.equals(ProjectUtil.getInstance().getProjectOwner(projectID))||projectPermissionUtil.isUserPermittedTo("ViewProject",projectID,null,null);
                    }
                    else if ("change".equals(parentName)) {
                        // From a change, viewing is allowed with the projects tab view right, for
                        // the change manager, or for the owner (TECHNICIANID). It is also allowed
                        // when the user is associated with the change and has view permission at
                        // Implementation. Unlike the edit check, the association and the
                        // permission are both required here.
                        Map changeEntityData = cmQuery.getTrimmedChangeDetailsForProject(changeID);
                        boolean isChangeManager = false;
                        boolean isChangeOwner = false;
                        Boolean isChangeViewPermitted = cmAcc.isUserAssociatedToChange(changeID, userId) && cmAcc.isUserHasSpecificPermission(null, changeID.toString(), cmAdmin.getStageId("Implementation").toString(), userId.toString(), "view");
                        // A missing CHANGEMANAGERID or TECHNICIANID leaves the flag false, since
                        // equals on null returns false.
                        if (userId.equals((Long) changeEntityData.get("CHANGEMANAGERID"))) {
                            isChangeManager = true;
                        }
                        if (userId.equals((Long) changeEntityData.get("TECHNICIANID"))) {
                            isChangeOwner = true;
                        }
                        return projectPermissionUtil.isUserAllowedToViewProjectsTab() || isChangeManager || isChangeOwner || isChangeViewPermitted;
                    }
                    // A GET from any other parent is allowed.
                    return true;
                default:
                    // Any other operation, such as UPDATE, is refused on the client path.
                    return false;
            }
        }
        // Requests not from a client are authorized here with no further check.
        return true;
    }

    /**
     * On the client ADD/DELETE path, isAuthorized has already stored all three values before
     * calling this, so only the validator runs.
     */
    public void validateAndPreprocess(EntityBeanObject eob, APIRequest apiRequest) throws Exception 
	{		
		// A request that isAuthorized passes without resolving the ids (import, skipped
		// authorization, not from a client) takes them from the link itself.
		if(apiRequest.getTransientValue("parentName") == null)
		{
			apiRequest.setTransientValue("projectID", eob.getEntityBeanObject("project").getId());
			apiRequest.setTransientValue("changeID", eob.getEntityBeanObject("change").getId());
			apiRequest.setTransientValue("parentName", apiRequest.navigationInfo.getParentEntity().getName());
		}
		ProjectChangeAssociationValidator.getInstance().preProcess(eob, apiRequest);
	}
    protected void appendAssociationHistory(APIRequest apiRequest,Boolean isAssociation)throws Exception{
                  String parentName = (String)apiRequest.getTransientValue("parentName");
                  Long projectID = (Long)apiRequest.getTransientValue("projectID");
                  Long changeID = (Long)apiRequest.getTransientValue("changeID");
                  // For example, parentName "project" gives "parentProjectAssociation". The change
                  // history uses ADD_/REMOVE_ and the project history uses ADD_/DELETE_. This
                  // needs the parentName set in isAuthorized or validateAndPreprocess.
                  String historyType = "parent"+parentName.substring(0, 1).toUpperCase() + parentName.substring(1)+"Association";

                  if(isAssociation)
                  {
                      handleHistoryOperation(apiRequest, "ADD_"+historyType,"ADD_"+historyType,parentName, projectID, changeID);
                  }
                  else
                  {
                      handleHistoryOperation(apiRequest,"REMOVE_"+historyType,"DELETE_"+historyType, parentName, projectID, changeID);
                  }
    }

                private void handleHistoryOperation(APIRequest apiRequest, String changeOperationName,String projectOperationName, String initiated_by,Long projectID,Long changeID) throws Exception
                {
                    // The change history is written first with the change and project ids. The
                    // change's partial data is then fetched so its title can go into the project
                    // history.
                    ProjectChangeAssociationUtil.getInstance().addToChangeHistory(changeOperationName, changeID, projectID);

                    DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName("change").getHandlerInstance();
                    EntityBeanObject beanObject = handler.getPartialData(changeID);

                    List<FieldDiff> historyDiffValues = new ArrayList<>();
                    // Both diffs have no old value. For example, change 7 titled "DB upgrade"
                    // gives Changeid 7 and AssocChangeTitle "DB upgrade".
                    historyDiffValues.add(new FieldDiff("Changeid", null, changeID));
                    historyDiffValues.add(new FieldDiff("AssocChangeTitle", null, beanObject.get("title")));

                    JSONObject additionalInfo = new JSONObject();
                    // PROJECTID in the additional info ties the row to the project in
                    // ProjectHistory and ProjectHistoryDiff.
                    additionalInfo.put("PROJECTID", projectID);
                    String historyTable = "ProjectHistory";
                    String historyDiffTable = "ProjectHistoryDiff";
                    ProjectAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest,historyDiffValues,projectOperationName,additionalInfo,historyTable,historyDiffTable);
                }
}
