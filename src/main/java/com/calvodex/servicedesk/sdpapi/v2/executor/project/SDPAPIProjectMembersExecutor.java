/*
 * Serves the v2 API for project members. It translates the API operation name into a submit action
 * and declares which fields are mandatory, non-nullable, typed and mapped to server parameter
 * names. performOperation builds a request wrapper from the first entity input map,
 * invokeServerLogic runs it through ProjectMembersUtil and reads back the ProjectMembersForm
 * attribute, and validateAPIResponse decides what goes into the response. Most methods re-derive
 * the submit action from apiForm, so its operation name and entity must be set before any of them
 * is called.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.project;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ProjectMembersForm;
import com.calvodex.servicedesk.project.util.ProjectMembersUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SDPAPIProjectMembersExecutor extends SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIProjectMembersExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public SDPAPIProjectMembersExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    /**
     * For add, user is always required, and projects is required only when apiForm has no parent
     * entity ID. viewAllMembers needs projects. Any other action, including a null one, needs
     * nothing.
     */
    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        String submitAction = getSubmitAction();
        if ("AddMemberByApi".equals(submitAction)) {
            mandatoryFields.add("user");
            if (apiForm.getParentEntityID() == null) {
                mandatoryFields.add("projects");
            }
        } else if ("viewAllMembers".equals(submitAction)) {
            mandatoryFields.add("projects");
        }
        return mandatoryFields;
    }

    public List getNotNullableInputFields() throws Exception {
        List notNullableInputFields = new ArrayList();
        notNullableInputFields.add("user");
        notNullableInputFields.add("project_role");
        return notNullableInputFields;
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType = new HashMap();
        attributeToType.put("id", "Integer");
        attributeToType.put("user", "ReferEntity_User");
        attributeToType.put("project_role", "ReferEntity_ProjecRole");
        attributeToType.put("active_status", "Boolean");
        attributeToType.put("projects", "Entity_Project");
        attributeToType.put("project", "Entity_Project");
                
        return attributeToType;
    }

    @Override
    public Map getClientToServerParamMappings() {
        HashMap clientToServerParamMap = new HashMap();
        clientToServerParamMap.put("id", "memberid");
        clientToServerParamMap.put("user", "userid");
        clientToServerParamMap.put("project_role", "roleid");
        clientToServerParamMap.put("active_status", "isactive");
        clientToServerParamMap.put("projects", "projectid");
        return clientToServerParamMap;
    }
    
    /**
     * Uses the same client names as getClientToServerParamMappings but with upper-case targets,
     * except projects, which stays projectid in both maps.
     */
    public Map getListClientToServerParamMappings() throws Exception{
        HashMap listClientToServerMap = new HashMap();
        listClientToServerMap.put("id", "MEMBERID");
        listClientToServerMap.put("user", "USERID");
        listClientToServerMap.put("project_role", "PROJECTROLEID");
        listClientToServerMap.put("active_status", "ISACTIVE");
        listClientToServerMap.put("projects", "projectid");
        return listClientToServerMap;
    }

    public String[] getDefaultFields() {
        String[] defaultFields = {"id", "user", "project_role", "active_status","projects"};
        return defaultFields;
    }

    public Map getRequestParamMapping() throws Exception{
        Map requestParamMap = new HashMap();
        requestParamMap.put("projectid", "projectid");
        return requestParamMap;
    }
    
    @Override
    public String getSingularModuleName() throws Exception{
        return "project_member";
    }
    
    /**
     * These actions work on one existing member, so they need an entity ID; add and the list
     * action do not.
     */
    public String[] getIDRequiredSubmitAction() throws Exception{
        String[] idRequiredSubmitActions = {"viewMember","UpdateMemberByApi","DeleteMemberViaApi"};
        return idRequiredSubmitActions;
    }
    
    @Override
    public String getSubmitAction() throws Exception {
        Map apiOperationToTaskAction = new HashMap();
        apiOperationToTaskAction.put("add", "AddMemberByApi");
        apiOperationToTaskAction.put("GET", "viewMember");
        apiOperationToTaskAction.put("update", "UpdateMemberByApi");
        apiOperationToTaskAction.put("delete", "DeleteMemberViaApi");
		apiOperationToTaskAction.put("GET_ALL","viewAllMembers");
                // Checked before the map lookup, so GET_ALL on the project_member_newform entity
                // yields project_member_newform instead of viewAllMembers.
                if("GET_ALL".equals(apiForm.getOperationName()) && "project_member_newform".equals(apiForm.getEntity())){
                        return "project_member_newform";
                }
        // An operation name not in the map, for example PUT, returns null.
        return (String) apiOperationToTaskAction.get(apiForm.getOperationName());
    }
    
	 /**
	  * Only the list action has a list view; every other submit action returns null.
	  */
	 public String getListDispatchMapping() throws Exception{
		String submitAction =  getSubmitAction();
			 if("viewAllMembers".equals(submitAction)){
					return "ProjectMembersListView";
			 }
		return null;
	 }
    
    public Object performOperation() throws SDPAPIException, Exception {
        // Only input map 0 is read, so each call handles one member.
        SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
        String submitAction = getSubmitAction();
        if ("DeleteMember".equals(submitAction)) {
            sdRequest.setAttribute("checkbox", apiForm.getEntityID());
        }
        invokeServerLogic(sdRequest);
        return null;
    }
    
    /**
     * ProjectMembersUtil leaves its result form and status message as request attributes. The form
     * is validated first, so the StatusMessage status is added after any status that
     * validateAPIResponse records.
     */
    private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception {
        ProjectMembersUtil.getInstance().commmonExecute(sdRequest);
        ProjectMembersForm projectMemberForm = (ProjectMembersForm) sdRequest.getAttribute("ProjectMembersForm");
        validateAPIResponse(projectMemberForm, apiForm, sdRequest);
        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));

    }
    
    /**
     * A null form means there is no entity to return; for the new-form action, the EditProject
     * permission on the request's projectid decides the outcome.
     */
    private void validateAPIResponse(ProjectMembersForm projectMembersForm,SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception{
         if (projectMembersForm == null) {
             if("project_member_newform".equals(getSubmitAction())){
                // The new form has no list, so list info is turned off before the permission
                // check.
                apiForm.setListInfoRequired(false);
                Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", (Long)sdRequest.getAttribute("projectid"),null,null);
                if(isPermitted){
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
                    apiForm.setAllowedValuesRequired(true);
                    // keep allowed_values in the response for the permitted new form
                    return;
                }else{
                     // A denied new form gets an auth-error status and then falls through to the
                     // allowed_values removal below.
                     apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                }
           }
              // Reached for a null form on any other action, or for a denied new form.
              apiForm.getResponseIncludes().remove("allowed_values");
            return;
        }else{
           // A non-null form is tagged as project_members and added to the output under the same
           // key.
           projectMembersForm.setEntity("project_members");
        }
        apiForm.addOutput("project_members", projectMembersForm);
    }
}
