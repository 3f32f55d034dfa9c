/*
 * Adapts solution-to-request association API calls onto the shared solution association logic.
 * Most hooks here (mandatory fields, module name, list dispatch) branch on getSubmitAction, which
 * derives an action from the API operation and entity name each time it is called instead of
 * storing it. performOperation wraps the first entity input, tags it with that action, runs
 * SolutionAssociationUtil.commonExecute, then copies the resulting form and status message back
 * into apiForm. For list views, setManipulatedColumnValue rebuilds the solution and request
 * columns from raw view data as nested objects.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.solutiontorequest;

import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPISolutiontoRequestExecutor extends SDPAPIV2ModuleExecutor {

    public SDPAPISolutiontoRequestExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        // The association_type tag ends in "Solution_Request_Assoctype", which is the attribute
        // name getAllowedValues answers for.
        Map attributeToType = new HashMap();
        attributeToType.put("id", "Integer");
        attributeToType.put("solution", "Entity_Solution");
        attributeToType.put("request", "Entity_Request");
        attributeToType.put("association_type", "AllowedValues_Solution_Request_Assoctype");
        attributeToType.put("comments", "String");
        attributeToType.put("associated_by", "ReferEntity_User");
        attributeToType.put("associated_time", "DateTime");
        attributeToType.put("title", "String");
        attributeToType.put("public", "Boolean");
        attributeToType.put("topic", "ReferEntity_SolutionTopic");
        attributeToType.put("trimmeddescription", "String");
        attributeToType.put("solutions", "Entity_Solution");
        attributeToType.put("requests", "Entity_Request");


        return attributeToType;
    }

    /**
     * WorkOrderTitle, SolutionTitle and SolutionDesc map to themselves; these are the raw keys
     * setManipulatedColumnValue reads from each view data row.
     */
    public Map getListClientToServerParamMappings() throws Exception {
        Map clientToServerMap = new HashMap();
        clientToServerMap.put("id", "MAPPINGID");
        clientToServerMap.put("solution", "SOLUTIONID");
        clientToServerMap.put("request", "REQUESTID");
        clientToServerMap.put("association_type", "ASSOCIATIONTYPE");
        clientToServerMap.put("comments", "COMMENTS");
        clientToServerMap.put("associated_by", "ASSOCIATEDBY");
        clientToServerMap.put("associated_time", "ASSOCIATEDTIME");
        clientToServerMap.put("WorkOrderTitle", "WorkOrderTitle");
        clientToServerMap.put("SolutionTitle", "SolutionTitle");
        clientToServerMap.put("SolutionDesc", "SolutionDesc");
        return clientToServerMap;
    }

    /**
     * For association input, only request and solution are renamed, to the parameter names
     * requestID and solutionID.
     */
    public Map getClientToServerParamMappings() {
        HashMap clientToServerParamMap = new HashMap();
        clientToServerParamMap.put("request", "requestID");
        clientToServerParamMap.put("solution", "solutionID");

        return clientToServerParamMap;
    }

    /**
     * The plural list filters map to the same parameter names as the singular fields, so a list
     * call filtered by "requests" arrives under requestID.
     */
    public Map getRequestParamMapping() throws Exception {
        Map requestParamMap = new HashMap();
        requestParamMap.put("topic", "TopicId");
        requestParamMap.put("requests", "requestID");
        requestParamMap.put("solutions", "solutionID");

        return requestParamMap;
    }


    /**
     * Example: operation "add" gives associateSolution, which requires solution and request;
     * GET_ALL on associated_solutions gives associatedSolutions, which requires requests. Actions
     * not named here, such as dissociateSolution, get an empty list.
     */
    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        String submitAction = getSubmitAction();

        if ("associateSolution".equals(submitAction)) {
            mandatoryFields.add("solution");
            mandatoryFields.add("request");
        } else if ("associatedSolutions".equals(submitAction) || "suggestedSolutions".equals(submitAction)) {
            mandatoryFields.add("requests");
        } else if ("associatedRequests".equals(submitAction)) {
            mandatoryFields.add("solutions");
        } else if ("associatedArcRequests".equals(submitAction)) {
            mandatoryFields.add("solutions");
        }

        return mandatoryFields;
    }


    public List getNonEditableFields() throws Exception {
        List nonEditableFields = new ArrayList();
        nonEditableFields.add("associated_by");
        nonEditableFields.add("associated_time");
        return nonEditableFields;
    }

    /**
     * Suggested solutions are reported under "solutions", matching their dispatch to
     * SolutionsListView; every other action uses "solution_to_request".
     */
    public String getSingularModuleName() throws Exception {
        if ("suggestedSolutions".equals(getSubmitAction())) {
            return "solutions";
        } else {
            return "solution_to_request";
        }
    }

    public String[] getDefaultFields() {
        String[] defaultFields = {"id",
                "solution",
                "request",
                "title",
                "comments",
                "association_type",
                "associated_by",
                "associated_time"
        };
        return defaultFields;
    }

    /**
     * The delete and update operations map to these two actions in getSubmitAction.
     */
    public String[] getIDRequiredSubmitAction() throws Exception {
        String[] idRequiredSubmitActions = {"dissociateSolution", "updateSolutionToRequest"};
        return idRequiredSubmitActions;
    }

    /**
     * Any attribute other than Solution_Request_Assoctype yields an empty array; a null attribute
     * throws, since equals is called on it.
     */
    public JSONArray getAllowedValues(String attribute) throws Exception {
        JSONArray allowedValues = new JSONArray();
        if (attribute.equals("Solution_Request_Assoctype")) {
            allowedValues.put("tried");
            allowedValues.put("applied");
            allowedValues.put("solution_to_request");
        }
        return allowedValues;
    }

    /**
     * These two columns are the ones setManipulatedColumnValue replaces with nested objects.
     */
    public ArrayList<String> getManipulatedListViewColumn() {
        ArrayList<String> manipulatedListViewColumnns = new ArrayList<String>();
        manipulatedListViewColumnns.add("solution");
        manipulatedListViewColumnns.add("request");
        return manipulatedListViewColumnns;
    }

    /**
     * Rows are paired by index, so viewData must hold at least as many rows as finalJsonArray, in
     * the same order.
     */
    public void setManipulatedColumnValue(JSONArray viewData, JSONArray finalJsonArray, ArrayList<Long> associationIDList) throws Exception {
        List fieldsRequired = apiForm.getFieldsRequired();
        for (int i = 0; i < finalJsonArray.length(); i++) {
            JSONObject listViewJSON = finalJsonArray.getJSONObject(i);
            JSONObject viewDataJSON = viewData.getJSONObject(i);
            // If the row lacks the solution id or SolutionTitle, an empty object still goes
            // through validateJsonAttributeValue and is written to the column.
            if (fieldsRequired.contains("solution")) {
                JSONObject solutionJson = new JSONObject();
                if (viewDataJSON.has("solution") && viewDataJSON.has("SolutionTitle")) {
                    // The casts expect a Long id and a String title; other stored types throw
                    // ClassCastException.
                    solutionJson.put("id", (Long) viewDataJSON.get("solution"));
                    solutionJson.put("title", (String) viewDataJSON.get("SolutionTitle"));
                    String solutionDesc = "";
                    // A literal "null" string counts as no description; otherwise the text passes
                    // through getUnHTMLTrimmedString with a limit of 200, and the description
                    // defaults to an empty string.
                    if (viewDataJSON.has("SolutionDesc") && !"null".equals(viewDataJSON.get("SolutionDesc"))) {
                        solutionDesc = (String) viewDataJSON.get("SolutionDesc");
                        solutionDesc = StringUtil.getInstance().getUnHTMLTrimmedString(solutionDesc, 200);
                    }
                    solutionJson.put("description", solutionDesc);
                }
                listViewJSON.put("solution", SDPAPIV2Util.getInstance().validateJsonAttributeValue(solutionJson));
            }
            // Same pattern as the solution column, with no description.
            if (fieldsRequired.contains("request")) {
                JSONObject requestJson = new JSONObject();
                if (viewDataJSON.has("request") && viewDataJSON.has("WorkOrderTitle")) {
                    requestJson.put("id", (Long) viewDataJSON.get("request"));
                    requestJson.put("title", (String) viewDataJSON.get("WorkOrderTitle"));
                }
                listViewJSON.put("request", SDPAPIV2Util.getInstance().validateJsonAttributeValue(requestJson));
            }
        }
    }

    @Override
    public String getSubmitAction() throws Exception {
        String apiOperation = apiForm.getOperationName();
        // The lookup map is rebuilt on every call, and callers invoke this method repeatedly.
        Map apiOperationForAssociation = new HashMap();
        apiOperationForAssociation.put("add", "associateSolution");
        apiOperationForAssociation.put("delete", "dissociateSolution");
        apiOperationForAssociation.put("update", "updateSolutionToRequest");
        // Example: GET_ALL on associated_requests returns associatedRequests; GET_ALL on any
        // entity not listed falls through to the map, which has no GET_ALL key, so the result is
        // null.
        if ("GET_ALL".equals(apiOperation) && "associated_solutions".equals(apiForm.getEntity())) {
            return "associatedSolutions";
        } else if ("GET_ALL".equals(apiOperation) && "suggest_solutions".equals(apiForm.getEntity())) {
            return "suggestedSolutions";
        } else if ("GET_ALL".equals(apiOperation) && "associated_requests".equals(apiForm.getEntity())) {
            return "associatedRequests";
        } else if ("GET_ALL".equals(apiOperation) && "associated_arcrequests".equals(apiForm.getEntity())) {
            return "associatedArcRequests";
        }
        return (String) apiOperationForAssociation.get(apiOperation);
    }

    /**
     * The three association lists share one dispatch target; non-list actions return null.
     */
    public String getListDispatchMapping() throws Exception {
        String submitAction = getSubmitAction();
        if ("associatedSolutions".equals(submitAction) ||
                "associatedRequests".equals(submitAction) ||
                "associatedArcRequests".equals(submitAction)) return "SolutionToRequestListViewAPI";
        else if ("suggestedSolutions".equals(submitAction)) return "SolutionsListView";
        else return null;
    }


    public Object performOperation() throws SDPAPIException, Exception {
        // Only entity input 0 is read, so a batch of inputs is not processed beyond the first.
        SDRequestWrapper requestWrapper = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
        String submitAction = getSubmitAction();
        // Set before invokeServerLogic so the action is on the wrapper when commonExecute receives
        // it.
        requestWrapper.setAttribute("submitaction", submitAction);
        invokeServerLogic(requestWrapper);
        // Results reach the caller through apiForm's outputs and status, not through this return
        // value.
        return null;
    }

    private void invokeServerLogic(SDRequestWrapper requestWrapper) throws Exception {

        // commonExecute reports back through wrapper attributes: the form under
        // "SolutionAssociationForm" and the message under "StatusMessage".
        SolutionAssociationUtil.getInstance().commonExecute(requestWrapper);
        SolutionAssociationForm returnForm = (SolutionAssociationForm) requestWrapper.getAttribute("SolutionAssociationForm");

        validateAPIResponse(returnForm);
        // Status "0" is added whether or not a form came back.
        apiForm.addOperationStatus("0", requestWrapper.getAttribute("StatusMessage"));
    }

    private void validateAPIResponse(SolutionAssociationForm assocForm) throws Exception {
        // With no form, "allowed_values" is dropped from the response includes and no output is
        // added.
        if (assocForm == null) {
            apiForm.getResponseIncludes().remove("allowed_values");
            return;
        }

        // The entity is set before conversion, then the JSON holds only the required fields and is
        // stored under apiForm's entity name.
        assocForm.setEntity("solution_to_request");
        apiForm.addOutput(apiForm.getEntity(), assocForm.getFormAsJson(apiForm.getFieldsRequired()));
    }
}
