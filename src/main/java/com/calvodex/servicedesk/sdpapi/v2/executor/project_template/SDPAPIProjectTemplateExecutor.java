/*
 * Serves the v2 API for project templates, including user-defined fields held in the
 * Project_Fields table. getSubmitAction turns the operation name, sophisticated operation and
 * entity on apiForm into a submit action that drives the mandatory fields, the list dispatch and
 * the server call. performOperation builds one request wrapper per entity input, merging UDF
 * values into each map. invokeServerLogic either answers the new-form request directly or passes
 * the wrapper to ProjectTemplateUtil and hands the resulting ProjectTemplateForm to
 * validateAPIResponse. For list views, getManipulatedListViewColumn names the flat
 * udf_fields.<key> columns and setManipulatedColumnValue folds them back into a nested udf_fields
 * object per row.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.project_template;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project_template.form.ProjectTemplateForm;
import com.calvodex.servicedesk.project_template.util.ProjectTemplateUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIProjectTemplateExecutor extends SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIProjectTemplateExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public SDPAPIProjectTemplateExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    /**
     * Fixed fields are typed first and UDF types are added last with putAll, so a UDF key equal to
     * a fixed name would replace its type.
     */
    @Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType = new HashMap();
        attributeToType.put("id", "Integer");
        attributeToType.put("name", "String");
        attributeToType.put("status", "ReferEntity_ProjectStatus");
        attributeToType.put("priority", "ReferEntity_Priority");
        attributeToType.put("estimated_hours", "Integer");
        attributeToType.put("project_type", "ReferEntity_ProjectType");
        attributeToType.put("site", "ReferEntity_Site");
        attributeToType.put("estimated_cost", "Double");
        attributeToType.put("title", "String");
        attributeToType.put("description", "String");
        attributeToType.put("comments", "String");
        attributeToType.put("created_by", "ReferEntity_User");
        attributeToType.put("created_time", "DateTime");
        attributeToType.put("project", "Entity_Project");
        attributeToType.put("task_templates", "Sub_Entity");
        attributeToType.put("milestone_templates", "Sub_Entity");
        attributeToType.putAll(getUDFFieldTypeMap());
        return attributeToType;
    }
    
    /**
     * UDF mappings are merged last here as well, so they override any fixed entry with the same
     * key.
     */
    public Map getListClientToServerParamMappings() throws Exception {
        HashMap listClientToServerMap = new HashMap();
        listClientToServerMap.put("id", "PROJECTTEMPLATEID");
        listClientToServerMap.put("status", "STATUSID");
        listClientToServerMap.put("priority", "PRIORITYID");
        listClientToServerMap.put("estimated_hours", "ESTIMATEDHOURS");
        listClientToServerMap.put("project_type", "PROJECTTYPEID");
        listClientToServerMap.put("site", "SITEID");
        listClientToServerMap.put("estimated_cost", "ESTIMATEDCOST");
        listClientToServerMap.put("title", "TITLE");
        listClientToServerMap.put("name", "TEMPLATENAME");
        listClientToServerMap.put("description", "DESCRIPTION");
        listClientToServerMap.put("created_by", "CREATEDBY");
        listClientToServerMap.put("comments", "COMMENTS");
        listClientToServerMap.put("created_time", "CREATEDTIME");
        listClientToServerMap.putAll(getUDFListClientToServerMap());
        return listClientToServerMap;
    }

    /**
     * Only project is mapped for request parameters.
     */
    @Override
    public Map getClientToServerParamMappings() {
        HashMap clientToServerParamMap = new HashMap();
        clientToServerParamMap.put("project", "project_id");
        return clientToServerParamMap;
    }

    public String[] getDefaultFields() throws Exception {
        String[] defaultFields = {"id", "title", "name", "milestone_templates", "task_templates", "status", "priority", "estimated_hours", "project_type", "site",
            "estimated_cost", "description", "comments", "created_by", "created_time", "udf_fields"};
        return defaultFields;

    }

    /**
     * These fields are listed as non-editable so updates cannot change them.
     */
    public List getNonEditableFields() throws Exception {
        List nonEditableFields = new ArrayList();
        nonEditableFields.add("created_by");
        nonEditableFields.add("created_time");
        return nonEditableFields;
    }

    /**
     * CreateTemplateFromProject needs only name, while AddProjectTemplate needs both name and
     * title.
     */
    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        if ("CreateTemplateFromProject".equals(getSubmitAction())) {
            mandatoryFields.add("name");
        }
        if ("AddProjectTemplate".equals(getSubmitAction())) {
            mandatoryFields.add("name");
            mandatoryFields.add("title");
        }
        return mandatoryFields;
    }

    public String[] getIDRequiredSubmitAction() throws Exception {
        String[] idRequiredSubmitActions = {"ViewProjectTemplate", "UpdateProjectTemplate", "CreateProjectFromTemplate", "DeleteProjectTemplate"};
        return idRequiredSubmitActions;
    }


    /**
     * Delete also appears in getIDRequiredSubmitAction; it accepts several IDs, which
     * invokeServerLogic passes as the ids attribute.
     */
    public String[] getIDsRequiredSubmitAction() throws Exception {
        String[] idRequiredSubmitActions = {"DeleteProjectTemplate"};
        return idRequiredSubmitActions;
    }
    

    /**
     * Each UDF key k becomes a column udf_fields.k. If reading the UDF map fails, the exception is
     * printed and the columns collected so far, possibly none, are returned.
     */
    public ArrayList<String> getManipulatedListViewColumn() {
        ArrayList<String> manipulatedListViewColumnns = new ArrayList<>();
        try {
            Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(getUdfTableName());
            Set<String> keySet = udfMap.keySet();
            for (String key : keySet) {
                manipulatedListViewColumnns.add("udf_fields." + key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manipulatedListViewColumnns;
    }
    
    /**
     * Rows of finalJsonArray and viewData are matched by index, so viewData needs at least as many
     * rows. For each UDF key the client asked for as udf_fields.k, the value at that flat key in
     * row i is copied to key k of a nested object. V2 requests copy it raw, and other requests
     * pass it through validateJsonAttributeValue. Example for V2: fields required
     * [udf_fields.cost] with a row value of 5 gives udf_fields {cost:5}. A missing value adds no
     * entry, because opt returns null and put with null removes the key.
     */
    public void setManipulatedColumnValue(JSONArray viewData, JSONArray finalJsonArray, ArrayList<Long> projectIDList) throws Exception {
        for (int i = 0; i < finalJsonArray.length(); i++) {
            JSONObject listViewJSON = finalJsonArray.getJSONObject(i);
            JSONObject currentJSON = viewData.getJSONObject(i);
            List fieldsRequired = apiForm.getFieldsRequired();
            JSONObject udfJson = new JSONObject();
            Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(getUdfTableName());
            Set<String> keySet = udfMap.keySet();
            for (String key : keySet) {
                if (fieldsRequired.contains("udf_fields." + key)) {
                    if (apiForm.isV2Api()) {
                        udfJson.put(key, currentJSON.opt("udf_fields." + key));
                    } else {
                        udfJson.put(key, SDPAPIV2Util.getInstance().validateJsonAttributeValue(currentJSON.opt("udf_fields." + key)));
                    }
                }
            }
            // The nested object is attached only when at least one UDF was requested, so rows
            // without requested UDFs stay unchanged.
            if (udfJson.length() > 0) {
                listViewJSON.put("udf_fields", udfJson);
            }
        }
    }

    @Override
    public String getSubmitAction() throws Exception {
        String submitaction = null;
        if ("GET".equals(apiForm.getOperationName())) {
            submitaction = "ViewProjectTemplate";
            if ("project_template_overview".equals(apiForm.getSophisticatedOperation())) {
                submitaction = "ProjectTemplateOverview";
            }
        } else if ("add".equals(apiForm.getOperationName())) {
            submitaction = "AddProjectTemplate";
            // The sophisticated operation is checked before the entity, so
            // create_project_from_template wins even when the entity is
            // create_template_from_project.
            if ("create_project_from_template".equals(apiForm.getSophisticatedOperation())) {
                submitaction = "CreateProjectFromTemplate";
            } else if ("create_template_from_project".equals(apiForm.getEntity())){
			submitaction = "CreateTemplateFromProject";
		    }
        } else if ("update".equals(apiForm.getOperationName())) {
            submitaction = "UpdateProjectTemplate";
        } else if ("delete".equals(apiForm.getOperationName())) {
            submitaction = "DeleteProjectTemplate";
        } else  if("GET_ALL".equals(apiForm.getOperationName())){
            submitaction = "ViewAllProjectTemplate";
            // GET_ALL on the new-form entity becomes ProjectTemplateNewForm, which
            // invokeServerLogic answers without calling the server logic.
            if("project_template_newform".equals(apiForm.getEntity())){
                submitaction = "ProjectTemplateNewForm";
            }
        }
        // An operation name matching none of the branches returns null.
        return submitaction;
    }
    
	public String getListDispatchMapping() throws Exception
	{
		// Only ViewAllProjectTemplate has a list view; the new form, though also GET_ALL, returns
		// null.
		if("ViewAllProjectTemplate".equals(getSubmitAction())){
			return "ProjectTemplateListView";
		}
		return null;
	}

    @Override
    public String getSingularModuleName() throws Exception {
        return "project_template";
    }

    public String getUdfTableName() {
        return "Project_Fields";
    }

    public Object performOperation() throws SDPAPIException, Exception {
        JSONArray inputData = apiForm.getEntityInputArray();
        // An empty input array still runs once with input map 0. Otherwise each array element
        // becomes a separate server call that adds its own status.
        if (inputData.length() == 0) {
            Map inputMap = apiForm.getEntityInputMap(0);
            inputMap.putAll(handleUDFFields(inputMap));
            invokeServerLogic(SDPAPIV2Util.getInstance().getInputAsRequestWrapper(inputMap, apiForm));
        } else {
            for (int i = 0; i < inputData.length(); i++) {
                Map inputMap = apiForm.getEntityInputMap(i);
                inputMap.putAll(handleUDFFields(inputMap));
                invokeServerLogic(SDPAPIV2Util.getInstance().getInputAsRequestWrapper(inputMap, apiForm));
            }
        }
        return null;
    }
	
    private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception {
        // The new form skips ProjectTemplateUtil: the template admin permission is checked before
        // allowed values are enabled and success is reported.
        if("ProjectTemplateNewForm".equals(getSubmitAction()))
        {
            apiForm.setListInfoRequired(false);
            ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
            apiForm.setAllowedValuesRequired(true);
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
            return;
		}
        // The derived action travels in the request to the shared commonExecute. Afterwards, the
        // form and the status message are read back from request attributes.
        sdRequest.setAttribute("submitaction", getSubmitAction());
        if("delete".equals(apiForm.getOperationName()))
        sdRequest.setAttribute("ids", apiForm.getEntityIDs());
        ProjectTemplateUtil.getInstance().commonExecute(sdRequest);
        ProjectTemplateForm returnForm = (ProjectTemplateForm) sdRequest.getAttribute("ProjectTemplateForm");
        validateAPIResponse(returnForm);
        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
    }

    /**
     * A null form drops allowed_values from the response. Otherwise the form is output under
     * apiForm's entity name, with only the required fields.
     */
    public void validateAPIResponse(ProjectTemplateForm form) throws Exception {
        if (form == null) {
            apiForm.getResponseIncludes().remove("allowed_values");
            return;
        }
        form.setEntity("project_template");
        apiForm.addOutput(apiForm.getEntity(), form.getFormAsJson(apiForm.getFieldsRequired()));
    }

}
