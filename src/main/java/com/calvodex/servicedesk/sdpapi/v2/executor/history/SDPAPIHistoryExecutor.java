/*
 * Serves history listings for tasks, milestones, projects or requests, and a recent-updates
 * listing when the URL has no parent entity. performOperation turns the first input entity into a
 * request wrapper. It refuses the call when no parent id attribute is present, unless the route is
 * recent updates. It then marks the wrapper for JSON and calls invokeServerLogic. That method runs
 * commonExecute, which dispatches on the wrapper's submitaction parameter to a history utility;
 * the values it tests are the same route names getSubmitAction returns. The utility leaves its
 * results as wrapper attributes, which are then copied into apiForm.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.history;

import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Executor class for the history of tasks, milestones, projects and requests under SDP's REST API
 */
public class SDPAPIHistoryExecutor extends SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIHistoryExecutor.class.getName());
    /**
     * Shared singleton used to build the error status messages added to apiForm.
     */
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public SDPAPIHistoryExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    /**
     * act Map of Criteria Attributeand its type
     */
    public Map getFieldTypeMap() throws Exception {
        // The parent names tasks, milestones, projects and requests are the same keys used by
        // getClientToServerParamMappings and getSubmitAction, so adding a parent means updating
        // all three maps.
        Map attributeToType = new HashMap();
        attributeToType.put("id", "Integer");
        attributeToType.put("by", "ReferEntity_User");
        attributeToType.put("time", "DateTime");
        attributeToType.put("projects", "Entity_Project");
        attributeToType.put("milestones", "Entity_Milestone");
        attributeToType.put("tasks", "Entity_Task");
        attributeToType.put("operation", "String");
        attributeToType.put("requests", "Entity_ALL_Request");
        return attributeToType;
    }

    @Override
    public Map getClientToServerParamMappings() {
        // These server names are the exact attributes performOperation tests on the wrapper
        // (TASKID upper case, the rest lower case), so a rename here must be mirrored there.
        HashMap clientToServerParamMap = new HashMap();
        clientToServerParamMap.put("tasks", "TASKID");
        clientToServerParamMap.put("milestones", "milestoneid");
        clientToServerParamMap.put("projects", "projectid");
        clientToServerParamMap.put("requests", "requestid");
        return clientToServerParamMap;
    }

    /**
     * act Array of Default Output Fields
     * return Array of Default Output Fields
     */
    public String[] getDefaultFields() {
        // "diff" is a default output field but has no entry in getFieldTypeMap.
        String[] defaultFields = {"id", "by", "time", "diff", "operation"};
        return defaultFields;
    }

    /**
     * act Singular Name of Module
     * return Singular Name of Module
     */
    @Override
    public String getSingularModuleName() throws Exception {
        return "history";
    }
    /**
     * act Action
     * return Action
     */
    @Override
    public String getSubmitAction()throws Exception{
        // Built on each call. A null parent gives viewRecentUpdates, a parent such as "milestones"
        // gives "viewMilestoneHistory", and any parent name not in the map gives null.
        Map moduleHistoryRoutes = new HashMap();
        moduleHistoryRoutes.put("tasks", "viewTaskHistory");
        moduleHistoryRoutes.put("milestones", "viewMilestoneHistory");
        moduleHistoryRoutes.put("projects", "viewProjectHistory");
        moduleHistoryRoutes.put("requests", "viewRequestHistory");
        if(apiForm.getParentEntity()==null){
            return "viewRecentUpdates";
        }
        return (String)moduleHistoryRoutes.get(apiForm.getParentEntity());
    }

    /**
     * act Common Logical Operation
     * param request Request as {@SDRequestWrapper} Instance
     * return status Message
     * throws        Exception
     */
    public String commonExecute(SDRequestWrapper request) throws Exception{
             // If submitaction matches none of the routes below, nothing is dispatched and
             // "TaskHistory" is returned unchanged.
             String submit = request.getParameter("submitaction");
             String returnTo="TaskHistory";
             if ("viewTaskHistory".equals(submit)) {
                    returnTo = TaskUtils.getInstance().getTaskHistory(request);
                } else if ("viewMilestoneHistory".equals(submit)) {
                    returnTo = MileStoneUtil.getInstance().viewMileStoneHistory(request);
                } else if ("viewProjectHistory".equals(submit)) {
                    returnTo = ProjectUtil.getInstance().viewProjectHistory(request);
                } else if ("viewRecentUpdates".equals(submit)) {
                    returnTo = ProjectHistoryUtils.getInstance().getRecentUpdtesMap(request);
                }else if ("viewRequestHistory".equals(submit)) {
                    // The checks short-circuit in order: role, then presence of requestid, then
                    // per-request access. The null test must come before new Long, which throws
                    // NumberFormatException on a null or non-numeric id.
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")&&request.getParameter("requestid")!=null&&WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(request.getParameter("requestid")))) {
                    returnTo = RequestHistoryUtils.getInstance().viewRequestHistory(request);
                    }else{
                       // On denial only an error status is added, and a flag tells invokeServerLogic
                       // to skip reading the result attributes, which this branch never sets.
                       apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.header.autherror"));
                       request.setAttribute("historyAccessDenied", "true");
                    }
                }
         
         
         
         // invokeServerLogic ignores this return value; results travel only through request
         // attributes.
         return returnTo;
    }
    // Functional Methods

    /**
     * act Initialises the Operation
     * return Operation Status of apiform
     */
    public Object performOperation()throws  SDPAPIException,Exception{
        // Only the entity input at index 0 is used.
        SDRequestWrapper sdRequest=SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0),apiForm);
        // At least one of the four parent id attributes must be present unless the route is recent
        // updates. For example, parent "tasks" without TASKID adds the not-found status and
        // returns before any server logic runs.
        if(sdRequest.getAttribute("TASKID")==null&&sdRequest.getAttribute("milestoneid")==null&&sdRequest.getAttribute("projectid")==null&&sdRequest.getAttribute("requestid")==null&&!"viewRecentUpdates".equals(getSubmitAction())){
             apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error", "sdp.api.history.assocentity.notfound"));
             return null;
        }
        // Set before dispatch so the flag is already on the wrapper when commonExecute hands it to
        // a history utility.
        sdRequest.setAttribute("getAsJson", "true");
        invokeServerLogic(sdRequest);
        
        // The result is carried in apiForm, so null is always returned.
        return null;
    }
    

    /**
     * act Common transition function to invoke Server Core method
     * param request as {@SDRequestWrapper} instance
     * throws        Exception
     */
    private void invokeServerLogic(SDRequestWrapper sdRequest) throws SDPAPIException, Exception {
        commonExecute(sdRequest);
        // Set only by the access-denied branch of commonExecute; returning here keeps that error
        // as the only status and skips reading attributes that were never set.
        if (sdRequest.getAttribute("historyAccessDenied") != null) {
            return;
        }
        // Paging info is optional and copied only when the utility supplied it.
        if(sdRequest.getAttribute("list_info")!=null){
          apiForm.setListInfoJson((JSONObject)sdRequest.getAttribute("list_info"));
        }
        // The StatusMessage attribute is passed through as-is, so it is null if the utility did
        // not set it.
        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage") );
        // A HistoryDetails attribute that is not a JSONArray throws ClassCastException; a missing
        // one is passed on as null.
        JSONArray historyArr = (JSONArray) sdRequest.getAttribute("HistoryDetails");
        apiForm.addOutput("history", historyArr);
    }

}
