/*
 * Resolves placeholder values for the v3 API entity layer by extending PlaceHolderUtil with more
 * public methods, each keyed by a Field. The Field supplies the module being processed (its entity
 * name) and the referenced entity whose handler or admin utilities are queried. Results are status
 * ids or beans, id arrays, user or role arrays, timestamps and config flags, mostly shaped as JSON
 * objects of the form {"id": ...}. Several methods read the current APIRequest from APIContext
 * (user id, navigation info, input JSON, request path), so they depend on a request being in
 * context. Most methods catch failures, log them and return null or whatever was built so far.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceHolderUtilExt extends PlaceHolderUtil {

private static final Logger LOGGER = Logger.getLogger(PlaceHolderUtilExt.class.getName());

/**
 * Picks the "not finished" statuses per module: for project and milestone it asks the referenced
 * entity's handler for rows whose completed value is false. For task modules, when the task
 * closing rule status is "closed", it delegates to TaskUtil. Any other module gets rows whose
 * in_progress value is true; returns null on failure.
 */
public Object getPendingStatuses(Field field) {
    String module = field.getEntity().getName();
    DefaultEntityHandler handler = null;
    JSONArray returnArr = null;
    try {
        handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
        if ("project".equals(module) || "milestone".equals(module)) {
            returnArr = handler.getPartialData(new Boolean[] {Boolean.FALSE}, "completed");
        } else {
            // The endsWith check matches any module name ending in "task", so every task-like
            // module shares this rule check.
            if (module.endsWith("task") && "closed".equals(TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus())) {
                returnArr = TaskUtil.getInstance().getPendingStatuses(field);
            } else {
                returnArr = handler.getPartialData(new Boolean[] {Boolean.TRUE}, "in_progress");
            }
        }
    } catch(Exception e) {
        LOGGER.severe("Error while fetching Pending statuses");
        e.printStackTrace();
    }
    return returnArr;
}

// Request statuses that are in progress and do not stop the timer.
public Object getAllTimerRunningStatuses(Field field) {

    // The API request may be absent, and the branch below is then skipped, leaving the result
    // null.
    APIRequest apiRequest = APIContext.getAPIRequest();
    String module = field.getEntity().getName();
    JSONArray returnArr = null;
    try {
        // Only a request's status field qualifies; for any other module or reference the method
        // returns null without calling the API.
        if ("request".equals(module) && field.getRefEntity().getName().equals("status") && apiRequest != null) {
            // Builds list_info {"search_criteria":[{in_progress is true, and},{stop_timer is
            // false, and}]}, so only statuses meeting both conditions come back.
            JSONObject listInfo = new JSONObject(); 
            JSONObject inprogressCriteria = new JSONObject();
            JSONObject stopTimerCriteria = new JSONObject();
            JSONArray searchCriteriaArr=new JSONArray();
			inprogressCriteria.put("field", "in_progress");
            inprogressCriteria.put("condition", "is");
            inprogressCriteria.put("value", true);
            inprogressCriteria.put("logical_operator", "and");
			searchCriteriaArr.put(inprogressCriteria);

			stopTimerCriteria.put("field", "stop_timer");
            stopTimerCriteria.put("condition", "is");
            stopTimerCriteria.put("value", false);
            stopTimerCriteria.put("logical_operator", "and");
			searchCriteriaArr.put(stopTimerCriteria);

            listInfo.put("search_criteria",searchCriteriaArr);

            // Runs a list call on the status entity on behalf of the current request's user,
            // reusing the API's own search handling instead of a direct query.
            APIRequest apiStatusRequest = SDPAPIUtil.invokeListAPICall("status", new JSONObject().put("list_info", listInfo), null, null, null,
                        apiRequest.userId, Boolean.FALSE, Boolean.FALSE, null, null, null, Boolean.valueOf(true));
           
            // A failed call yields null here, so the method returns null rather than an empty
            // array.
            JSONObject apiResultJson = SDPAPIUtil.isAPICallSuccessfull(apiStatusRequest) ? apiStatusRequest.result.getResultJSON(EntityOperation.GET) : null;
            if (apiResultJson != null) {
                returnArr = apiResultJson.getJSONArray("statuses"); 
            }
        }
    } catch(Exception e) {
        LOGGER.severe("Error while fetching Pending statuses");
        e.printStackTrace();
    }
    return returnArr;
}

/**
 * Mirrors getPendingStatuses with the opposite choice for each module. Project and milestone use
 * completed true. Request and the fallback branch use in_progress false. Change returns the single
 * id of status "Completed" in stage "Close". Task modules under a "closed" closing rule reuse the
 * resolved $(closed_status) placeholder.
 */
@Override
public Object getCompletedStatuses(Field field) {
    String module = field.getEntity().getName();
    JSONArray returnArr = null;
    try {
        DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
        if ("project".equals(module) || "milestone".equals(module)) {
            returnArr = handler.getPartialData(new Boolean[] {Boolean.TRUE}, "completed");
        } else if ("request".equals(module)) {
            returnArr = handler.getPartialData(new Boolean[] {Boolean.FALSE}, "in_progress");
        } else if ("change".equals(module)) {
            // The stage id is looked up first because the status name is resolved within that
            // stage; the result is wrapped as a one-element array [{"id": compID}].
            Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
            JSONObject tempObj = new JSONObject();
            tempObj.put("id", compID);
            returnArr= new JSONArray().put(tempObj);
        } else if (module.endsWith("task") && "closed".equals(TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus())) {
            // Resolves the $(closed_status) placeholder through the API interface for an UPDATE
            // operation and keeps only its id, so completed and closed stay the same status for
            // tasks.
            Object id = ((JSONObject)ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue("$(closed_status)", field, EntityOperation.UPDATE)).get("id");
            returnArr = new JSONArray().put(new JSONObject().put("id", id));
        } else {
            returnArr = handler.getPartialData(new Boolean[] {Boolean.FALSE}, "in_progress");
        }
    } catch(Exception e) {
        LOGGER.severe("Error while fetching Completed statuses");
        e.printStackTrace();
    }
    return returnArr;
}

/**
 * Returns one JSON object rather than an array. For change it is the id of "Canceled" in stage
 * "Close"; for any other module it is the handler's partial data matched on internal_name
 * "Canceled".
 */
public Object getCancelledStatus(Field field) {
    String module = field.getEntity().getName();
    JSONObject returnObj = null;
    try {
        DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
        if("change".equals(module)) {
            Long temp = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
            returnObj = new JSONObject();
            returnObj.put("id", temp);
        } else {
            returnObj = handler.getPartialData("Canceled", "internal_name");
        }
    } catch(Exception e) {
        LOGGER.severe("Error while fetching cancelled statuses");
        e.printStackTrace();
    }
    return returnObj;
}

/**
 * Wraps the approval status id found by the name "Approved" as {"id": val}; the field argument is
 * not read, and a lookup failure returns null.
 */
public Object getApprovedStatus(Field field) {
    JSONObject tempObj = null;
    try {
        Long val = ApprovalUtil.getApprStatusId("Approved");
        tempObj = new JSONObject();
        tempObj.put("id", val);
    } catch(Exception e) {
        LOGGER.severe("Error while fetching Approved status");
        e.printStackTrace();
    }
    return tempObj;
}

/**
 * Same shape as getApprovedStatus, using the approval status named "Pending Approval".
 */
public Object getPendingApprovalStatus(Field field) {
    JSONObject tempObj = null;
    try {
        Long val = ApprovalUtil.getApprStatusId("Pending Approval");
        tempObj = new JSONObject();
        tempObj.put("id", val);
    } catch(Exception e) {
        LOGGER.severe("Error while fetching Pending Approval status");
        e.printStackTrace();
    }
    return tempObj;
}

/**
 * Same shape as getApprovedStatus, using the approval status named "Pending Clarification".
 */
public Object getPendingClarificationStatus(Field field) {
    JSONObject tempObj = null;
    try {
        Long val = ApprovalUtil.getApprStatusId("Pending Clarification");
        tempObj = new JSONObject();
        tempObj.put("id", val);
    } catch(Exception e) {
        LOGGER.severe("Error while fetching Pending Clarification status");
        e.printStackTrace();
    }
    return tempObj;
}

/**
 * The rejected status is looked up under the name "Denied", so callers asking for "rejected"
 * receive the Denied id.
 */
public Object getRejectedStatus(Field field) {
    JSONObject tempObj = null;
    try {
        Long val = ApprovalUtil.getApprStatusId("Denied");
        tempObj = new JSONObject();
        tempObj.put("id", val);
    } catch(Exception e) {
        LOGGER.severe("Error while fetching Denied/Rejected status");
        e.printStackTrace();
    }
    return tempObj;
}

/**
 * Maps each group id of the logged-in technician to a temporary bean of the referenced entity. A
 * null group list gives null, while an empty list gives an empty array; an exception part way
 * through still returns the beans added so far.
 */
public Object getGroupsForUser(Field field) {
    JSONArray returnObj = null;
    try {
        Long userId = SDPAPIUtil.getLoggedInUser();
        ArrayList<Long> groupsList = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId);
        if (groupsList != null) {
            returnObj = new JSONArray();
            for(Long id: groupsList) {
                EntityBeanObject bean = EntityBeanUtil.getTempObject(field.getRefEntity(), id);
                returnObj.put(bean);
            }
        }
    } catch(Exception e) {
        LOGGER.severe("Error while fetching groups for the user");
        e.printStackTrace();
    }
    return returnObj;
}

/**
 * Returns the first bean whose internal_name is "Open", or null when none match or the lookup
 * fails. The module-based field name computed first does not feed into the query.
 */
@Override
public Object getOpenStatus(Field field){
    EntityBeanObject beanObject = null;
    String module = field.getEntity().getName();
    String fieldName = "";
    if(module.equals("project") || module.equals("milestone") || module.equals("project_template") || module.equals("milestone_template")) {
        fieldName = "internal_name";
    } else {
        fieldName = "internalname";
    }
    try {
        DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
        JSONArray entityJSONArr = handler.getPartialData(new String[]{"Open"}, "internal_name");
        if(entityJSONArr.length() > 0) {
            beanObject = (EntityBeanObject)entityJSONArr.get(0);
        }
    } catch(Exception e) {
        LOGGER.severe("Error while fetching Open status");
        e.printStackTrace();
    }
    return beanObject;
}

/**
 * Same as getOpenStatus but matches internal_name "Closed"; only the first match is kept if
 * several rows share that name.
 */
public Object getClosedStatus(Field field){
    EntityBeanObject beanObject = null;
    try {
        DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
        JSONArray entityJSONArr = handler.getPartialData(new String[]{"Closed"}, "internal_name");
        if(entityJSONArr.length() > 0) {
            beanObject = (EntityBeanObject)entityJSONArr.get(0);
        }
    } catch(Exception e) {
        LOGGER.severe("Error while fetching Closed status");
        e.printStackTrace();
    }
    return beanObject;
}

/**
 * Returns epoch milliseconds for now minus the configured OLA time period in months, read with
 * "12" passed as the fallback argument. For example, a value of 12 on a date in June gives the
 * same instant in June of the previous year. If reading or parsing fails, time_period stays 0 and
 * the current time is returned.
 */
public Object getOLATimer(Field field){
    Integer time_period = 0;
    try{
        time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
    }
    catch(Exception ex){
        LOGGER.severe("Error while fetching OLA Timer");
        ex.printStackTrace();
    }
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.MONTH, -time_period);
    return calendar.getTimeInMillis();
}

/**
 * Returns the id of the OLA status named "Violated", or null when the lookup throws.
 */
public Object getOLAStatusID(Field field){
    Long OLAStatusId = null;
    try{
        OLAStatusId = HdServiceDeskUtil.getInstance().getOLAStatusId("Violated");
        return OLAStatusId;
    }catch(Exception e){
        LOGGER.severe("Error while fetching OLA statusId");
        e.printStackTrace();
    }
    return null;
}

/**
 * Unlike getOpenStatus, the match column really depends on the module: "internal_name" for
 * request, "internalname" for the others. The handler is obtained through EntityLocator rather
 * than the entity itself.
 */
public Object getOnholdStatus(Field field){
    EntityBeanObject beanObject = null;
    String module = field.getEntity().getName();
    String fieldName = module.equals("request") ? "internal_name":"internalname";
    try {
        DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(field.getRefEntity());
        JSONArray entityJSONArr = handler.getPartialData(new String[]{"Onhold"}, fieldName);
        if(entityJSONArr.length() > 0) {
            beanObject = (EntityBeanObject)entityJSONArr.get(0);
        }
    } catch(Exception e) {
        LOGGER.severe("Error while fetching Onhold status");
        e.printStackTrace();
    }
    return beanObject;
}

/**
 * Only the request module gets a value: a one-element array holding the logged-in user's
 * department id as requester. Other modules return null.
 */
public Object getRequesterDepartment(Field field){
    String module = field.getEntity().getName();
    JSONArray returnArr = null;
    try {
        if("request".equals(module)) {
        Long userId = SDPAPIUtil.getLoggedInUser();
        Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
        JSONObject tempObj = new JSONObject();
        tempObj.put("id", deptID);
        returnArr = new JSONArray().put(tempObj);
        }
    } catch(Exception e) {
        LOGGER.severe("Error while fetching requester departmentid");
        e.printStackTrace();
    }
    return returnArr;
}

/**
 * Chains two lookups, user to department to site, and returns the site id as [{"id": siteID}];
 * non-request modules return null.
 */
public Object getRequesterSite(Field field){
    String module = field.getEntity().getName();
    JSONArray returnArr = null;
    try {
        if("request".equals(module)) {
        Long userId = SDPAPIUtil.getLoggedInUser();
        Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
        Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
        JSONObject tempObj = new JSONObject();
        tempObj.put("id", siteID);
        returnArr = new JSONArray().put(tempObj);
        }
    } catch(Exception e) {
        LOGGER.severe("Error while fetching requester siteid");
        e.printStackTrace();
    }
    return returnArr;
}

/**
 * Selects CHANGEID from ChangeDetails under the criteria CMQueryUtil builds for changes associated
 * with the user. It returns each id as {"id": ...}. The array is created up front, so no rows or
 * an error both give an empty array, never null.
 */
public Object getMyChanges(Field field){
    JSONArray returnObj = new JSONArray();
    try {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Criteria roleCrit = CMQueryUtil.getInstance().getCritieriaForChangeIdsAssociatedWithUser(null, null, null, Boolean.valueOf(false));
        sql.setCriteria(roleCrit);
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Iterator<Row> itr = dObj.getRows("ChangeDetails");
        while(itr.hasNext()) {
		JSONObject obj = new JSONObject();
	        obj.put("id", itr.next().get("CHANGEID"));
	        returnObj.put(obj);
	    }
    } catch(Exception e) {
        LOGGER.severe("Error while fetching My Changes");
        e.printStackTrace();
    }
    return returnObj;
}

/**
 * Only change and release have a default stage; any other entity name returns null. Errors are
 * caught only on the release path.
 */
public JSONObject getDefaultStage(Field field){
    String entityName = field.getEntity().getName();
    JSONObject stageObj = null;
    if(entityName.equals("change")){
        stageObj = (JSONObject) ChangeAdminODAPIUtil.getInstance().getDefaultStage(field);
    }
    else if(entityName.equals("release")){
        try{
            stageObj = ReleaseAdminUtil.getInstance().getDefaultStage();
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error while fetching Release Stage", e.getMessage());
            e.printStackTrace();
        }
    }
    return stageObj;
}

/**
 * Same split as getDefaultStage, returning the default status for change or release and null
 * otherwise.
 */
public JSONObject getDefaultStatus(Field field){
    String entityName = field.getEntity().getName();
    JSONObject statusObj = null;
    if(entityName.equals("change")){
        statusObj = (JSONObject) ChangeAdminODAPIUtil.getInstance().getDefaultStatus(field);
    }
    else if(entityName.equals("release")){
        try{
            statusObj = ReleaseAdminUtil.getInstance().getDefaultStatus();
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error while fetching Release Status", e.getMessage());
            e.printStackTrace();
        }
    }
    return statusObj;
}

/**
 * Finds the site of the parent record for a nested request and normalises it through
 * getReferedSiteID. A missing site becomes -1. The request context is read before the try block,
 * so it must be present.
 */
public Long getParentSite(Field field){
    Long siteId = null;
    APIRequest apiRequest = APIContext.getAPIRequest();
    NavigationInfo parentInfo = apiRequest.navigationInfo;
    // For allowed_values calls and paths ending in "replies", the direct parent is one level too
    // close, so the grandparent's navigation info is used instead.
    if("allowed_values".equals(apiRequest.convenienceOperationName) || (apiRequest.reqPath != null && apiRequest.reqPath.endsWith("replies"))) {
    	parentInfo = apiRequest.navigationInfo.getGrandParentInfo();
    }
    EntityBeanObject parentBean = parentInfo.getParentBean();
    try {
	    // Prefers the site already in the parent bean; a "site" key whose value is not a JSON
	    // object yields a null id before normalising.
	    if(parentBean != null && parentBean.has("site")) {
	    	JSONObject siteObj = parentBean.optJSONObject("site");
	    	siteId = (siteObj != null) ? siteObj.getLong("id") : null;
	    } else {
	    	// Without a usable bean, reads the parent's table by its identifier column and the
	    	// parent id from the path, then takes the site column of the first row.
	    	Entity parentEntity = parentInfo.getParentEntity();
	    	Field idField = parentEntity.getIdentifierField();
	    	String tableName = idField.getTableName();
	    	DataObject dob = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, idField.getColumnName()), parentInfo.getEntityIdInPath(parentEntity.getName()), 0));
	    	if(dob.containsTable(tableName)) {
	    		siteId = (Long)dob.getFirstValue(tableName, parentEntity.getFieldByName("site").getColumnName());
			}
	    } 
	    siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4);
	    // Turning null into -1 lets callers tell "looked up, no site" apart from a failure, which
	    // leaves siteId as it was before the exception.
	    siteId = (siteId == null) ? new Long(-1) : siteId;
    } catch(Exception e) { 
    	LOGGER.log(Level.SEVERE, "Error while fetching Parent Site ID");
    }
    return siteId;
}

/**
 * Returns every role holding the ViewAllProjects permission as an array, or null on failure.
 */
public Object[] getRolesWithViewAllProjects(Field field) {
    try{
        return PermissionUtil.getInstance().getRolesWithPermission("ViewAllProjects").toArray();
    }
    catch(Exception e){
        LOGGER.log(Level.SEVERE, "Error while fetching View All Project Roles");
        return null;
    }
}

/**
 * The project id comes from the "project" segment of the request path; returns members holding the
 * ViewProject role, or null on failure.
 */
public Object[] getViewProjectUsers(Field field) {
    try{
        NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
        Long projectId = navInfo.getEntityIdInPath("project");
        return ProjectPermissionUtil.getInstance().getMembersWithRole(projectId, "ViewProject").toArray();
    }
    catch(Exception e){
        LOGGER.log(Level.SEVERE, "Error while fetching View Project Users");
        return null;
    }
}

/**
 * Returns only the current user when they may view associated tasks on the project, otherwise the
 * members holding ViewProjectTask. The list starts empty and is never null, so a failure yields an
 * empty array rather than null as in the sibling methods.
 */
public Object[] getViewProjectTaskUsers(Field field) {
    ArrayList resultList = new ArrayList();
    APIRequest apiRequest = APIContext.getAPIRequest();
    Long projectId = apiRequest.navigationInfo.getEntityIdInPath("project");
    try{
        if(ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks", projectId, null, null)) {
            resultList.add(apiRequest.userId);
        }
        else {
            resultList = ProjectPermissionUtil.getInstance().getMembersWithRole(projectId, "ViewProjectTask");
        }
    }
    catch(Exception e){
        LOGGER.log(Level.SEVERE, "Error while fetching View Project Task Users");
    }
    return resultList.toArray();
}

/**
 * Same lookup as the else branch of getViewProjectTaskUsers, without the permission check, and
 * null on failure.
 */
public Object[] getProjectMembers(Field field) {
    try{
        NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
        Long projectId = navInfo.getEntityIdInPath("project");
        return ProjectPermissionUtil.getInstance().getMembersWithRole(projectId, "ViewProjectTask").toArray();
    }
    catch(Exception e){
        LOGGER.log(Level.SEVERE, "Error while fetching project members");
        return null;
    }
}

/**
 * Visibility defaults to public; only a comment object in the request body with an explicit
 * is_public overrides it. For example, {"comment":{"is_public":false}} asks for the users allowed
 * on non-public solutions.
 */
public Object[] getViewAllSolutionsUsers(Field field) {
    try{
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        boolean isPublic = true;
        if(inputJSON != null && inputJSON.has("comment")) {
            JSONObject comment = inputJSON.getJSONObject("comment");
            if(comment.has("is_public")) {
                isPublic = comment.getBoolean("is_public");
            }
        }
        return SolutionUtil.getInstance().getAllowedUsers(isPublic).toArray();
    }
    catch(Exception e){
        LOGGER.log(Level.SEVERE, "Error while fetching View All Solutions users");
        return null;
    }
}

/**
 * Checks whether include_nonoperational_hours is supported for worklogs under the parent entity
 * named in the path, and answers false if anything fails.
 */
public Object getWorklogIncludeNonOperationalHrs(Field field) {
    try{
     NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
     String parentName = navInfo.getParentEntity().getName();
     return WorklogUtil.getInstance().isConfigSupported("include_nonoperational_hours", parentName, "worklogs");
    }
    catch(Exception e){
        LOGGER.severe("Exception while fetching Include_non_operational_hours from Golbal Config");
        return false;
    }
}

}
