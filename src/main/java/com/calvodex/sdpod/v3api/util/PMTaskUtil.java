/*
 * Turns a stored scheduled request (a PM task row in SWorkOrder) into a live request.
 * createReqFromSReq fetches the scheduled rows with the query from getSReqSelectQuery and rejects
 * unusable schedules. It then fills a WorkOrder bean from the stored states, assets, additional
 * fields, catalog resources, approvers and attachment source, and submits it through the internal
 * add API as the system user. Additional-field names come from copyAdditionalFieldToWorkorderBean,
 * which uses getColumnAliasesDO, getUdfFieldName and getDynamicFieldName. On success the new
 * request is linked to its schedule in PMTaskToWorkOrder and the template's tasks are created.
 * getModifiedBeanForSReq is an empty hook that runs just before validation and submission.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PMTaskUtil {

    private static Logger logger = Logger.getLogger(PMTaskUtil.class.getName());

    private static int buf_len = 1024;

    //To initialize the class properly
    private static class ObjectHolder
    {
        /**
         * Set once, when ObjectHolder is first initialised; the JVM runs that class initialisation
         * a single time on the first call to getInstance, so the lookup is deferred until then.
         */
        public static PMTaskUtil instance = null;

        static {
            try
            {
                ServiceDeskUtil.getInstance();
                // The object registered under PMTASK_UTIL must be a PMTaskUtil or a subclass,
                // since it is cast here; a ClassCastException is caught below like any other
                // failure. A null lookup result falls back to a plain PMTaskUtil.
                instance = (PMTaskUtil) ServiceDeskUtil.getUtilClassInstance("PMTASK_UTIL", null);
                if(instance == null) {
                    instance = new PMTaskUtil();
                }
            }
            catch(Exception e)
            {
                // Only a log entry is made here, so if the lookup throws, instance stays null and
                // getInstance returns null.
                logger.log(Level.SEVERE, "Unable to instantiate class for PMTaskUtil:", e);
            }
        }
    }

    /**
     * Reads the holder's field, which triggers the holder's one-time initialisation on the first
     * call.
     */
    public static PMTaskUtil getInstance() throws Exception {
        return ObjectHolder.instance;
    }

    /**
     * Returns the id of the new request. When the fetched data lacks SWorkOrder or
     * SWorkOrderStates rows, nothing is created and null is returned. Validation failures throw a
     * ServiceDeskException with codes 10001 to 10005, and a failed add call throws SDPAPIException
     * or Exception.
     */
    public Long createReqFromSReq(Long sReqID) throws Exception {
        logger.log(Level.INFO, "Creating request from PMTask ID: {0}", sReqID);
        Long woID = null;
        // Building the query already runs a small read of the schedule to learn whether it uses a
        // catalog template.
        SelectQuery sq = getSReqSelectQuery(sReqID);
        DataObject sReqDO = DataAccessUtil.getInstance().get(sq);
        // Starts from an empty request bean, which the steps below fill one part at a time before
        // it is submitted.
        WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        // SWorkOrderStates is inner-joined in the fetch query, so both tables are present only
        // when the schedule has a states row.
        if (sReqDO.containsTable("SWorkOrder") && sReqDO.containsTable("SWorkOrderStates")) {
            logger.log(Level.INFO, "Scheduled Request creation started");
            Row sWORow = sReqDO.getFirstRow("SWorkOrder");
            Row sWOSRow = sReqDO.getFirstRow("SWorkOrderStates");
            Long statusID = (Long) sWOSRow.get("STATUSID");
            Long queueID = (Long) sWOSRow.get("QUEUEID");
            Long ownerID = (Long) sWOSRow.get("OWNERID");
            Long siteID = (Long) sWORow.get("SITEID");
            Long serviceID = (Long) sWORow.get("SERVICEID");
            Long reqID = (Long) sWORow.get("REQUESTERID");
            Long sWorkOrderID = (Long) sWORow.get("WORKORDERID");
            boolean isPending = true;
            long schedulereqCtime = System.currentTimeMillis();
            Long reqTemplateID =(Long) sWORow.get("TEMPLATEID");
            // A stored template id of null or 0 both mean no template, so the default template id
            // is used; for example a TEMPLATEID of 0 becomes the default template's id, and that
            // id is what the deleted and disabled checks below test.
            if(reqTemplateID == null || reqTemplateID.equals(0L))
            {
                reqTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
            }
            Boolean isCatalog = (Boolean) sWORow.get("IS_CATALOG_TEMPLATE");
            //catalog is disabled
            if(isCatalog && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))
            {
                // Unlike the checks below, which disable only this schedule's task input, a
                // missing catalog licence toggles scheduled service requests through
                // HdServiceDeskUtil before throwing code 10001.
                HdServiceDeskUtil.getInstance().toggleScheduleServiceRequest();
                ServiceDeskException exception =new ServiceDeskException( "The Service Catalog module is not enabled due to licensing.");
                logger.log(Level.SEVERE, exception.getMessage());
                exception.setErrorCode(10001);
                throw exception;
            }
            //unavailable services
            if(serviceID != null && ServiceCatalogUtil.getInstance().getActiveServiceMap().get(serviceID) == null)
            {
                CalendarScheduler.disableTaskInputForSchedule("ScheduledRequest"+sReqID.toString());
                ServiceDeskException exception = new ServiceDeskException("Service Category used is marked as inactive");
                logger.log(Level.SEVERE, exception.getMessage());
                exception.setErrorCode(10002);
                throw exception;
            }
            //deleted templates
            if(WOTemplateUtil.getInstance().isTemplateDeleted(reqTemplateID)) {
                CalendarScheduler.disableTaskInputForSchedule("ScheduledRequest"+sReqID.toString());
                ServiceDeskException exception = new ServiceDeskException("Template used is marked as inactive");
                logger.log(Level.SEVERE, exception.getMessage());
                exception.setErrorCode(10003);
                throw exception;
            }
            //disabled templates
            if(WOTemplateUtil.getInstance().isTemplateDisabled(reqTemplateID)) {
                CalendarScheduler.disableTaskInputForSchedule("ScheduledRequest"+sReqID.toString());
                ServiceDeskException exception = new ServiceDeskException("Template used is disabled");
                logger.log(Level.SEVERE, exception.getMessage());
                exception.setErrorCode(10004);
                throw exception;
            }
            //requester is not the portal user.
            if(!MDHUsers.getInstance().isPortalUser(reqID)) {
                CalendarScheduler.disableTaskInputForSchedule("ScheduledRequest"+sReqID.toString());
                ServiceDeskException exception = new ServiceDeskException("invalid User is selected as a Requester");
                logger.log(Level.SEVERE, exception.getMessage());
                exception.setErrorCode(10005);
                throw exception;
            }


            //add assets to the request
            if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                // Each CI id is wrapped as an object, so ids 5 and 9 become [{"id":5},{"id":9}];
                // an empty CI list still sets an empty array on the bean.
                Long[] newCIs = WorkOrderToCIUtil.getInstance().getAllCIsFromSReq(sReqDO);
                JSONArray assetsArray = new JSONArray();
                JSONObject assetJson = new JSONObject();
                for(int i=0; i<newCIs.length; i++){
                    assetJson = new JSONObject();
                    assetJson.put("id",newCIs[i]);
                    assetsArray.put(assetJson);
                }
                woBean.setAssets(assetsArray);
            }
            //add requesterID, templateID, siteid to request bean
            woBean.setRequesterID(reqID);
            woBean.setTemplateID(reqTemplateID);
            if(siteID != null){
                woBean.setSiteID(siteID);
            }

            // Field details are read for the technician view of the template; catalog templates
            // come from ServiceTemplateUtil, others from WOTemplateUtil.
            ArrayList<FieldDetail> templateFields = new ArrayList<>();
            if(isCatalog){
                templateFields = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(reqTemplateID, "technician");
            }
            else{
                templateFields = WOTemplateUtil.getInstance().getTemplateFieldDetails(reqTemplateID, "technician");
            }
            WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
            for(int i=0; i< templateFields.size(); i++){
                FieldDetail fd = templateFields.get(i);
                // Fields with position -1 are skipped, so a stored value is copied only for fields
                // whose position is set on the template.
                if(fd.getPosition() != -1){
                    Long modeID = (Long) sWORow.get("MODEID");
                    Long levelID = (Long) sWOSRow.get("LEVELID");
                    Long priorityID = (Long) sWOSRow.get("PRIORITYID");
                    Long categoryID = (Long) sWOSRow.get("CATEGORYID");
                    Long subCategoryID = (Long) sWOSRow.get("SUBCATEGORYID");
                    Long itemID = (Long) sWOSRow.get("ITEMID");
                    Long requestTypeID = (Long) sWOSRow.get("REQUESTTYPEID");
                    Long impactID = (Long) sWOSRow.get("IMPACTID");
                    Long urgencyID = (Long) sWOSRow.get("URGENCYID");
                    // Each lookup-backed id is copied only when it is still a key in the current
                    // definition map or, for the technician, an active user; otherwise the bean
                    // field stays unset. Status is the only case with a fallback.
                    switch(fd.getName())
                    {
                        case "STATUSID":
                            if(statusID != null && woUtil.statusDefinition().containsKey(statusID))
                                woBean.setStatusID(statusID);
                            else{
                                // An unknown or missing status falls back to the id of the status
                                // named Open, so the new request always gets a status when the
                                // template places that field.
                                statusID = HdServiceDeskUtil.getInstance().getStatusID("Open");
                                woBean.setStatusID(statusID);
                            }
                            break;
                        case "MODEID":
                            if(modeID != null && woUtil.modeDefinition().containsKey(modeID))
                                woBean.setModeID(modeID);
                            break;
                        case "LEVELID":
                            if(levelID != null && woUtil.levelDefinition().containsKey(levelID))
                                woBean.setLevelID(levelID);
                            break;
                        case "PRIORITYID":
                            if(priorityID != null && woUtil.priorityDefinition().containsKey(priorityID))
                                woBean.setPriorityID(priorityID);
                            break;
                        case "TECHNICIANID":
                            if(ownerID != null && UserAdminUtil.getInstance().isActiveUser(ownerID))
                                woBean.setTechnicianID(ownerID);
                            break;
                        case "GROUPID":
                            if(queueID != null && woUtil.groupDefinition().containsKey(queueID)) {
                                woBean.setGroupID(queueID);
                            }
                            break;


                        case "CATEGORYID":
                            if(categoryID != null && woUtil.categoryDefinition().containsKey(categoryID))
                                woBean.setCategoryID(categoryID);
                            break;
                        case "SUBCATEGORYID":
                            if(subCategoryID != null && woUtil.subCategoryDefinition().containsKey(subCategoryID)) {
                                woBean.setSubCategoryID(subCategoryID);
                            }
                            break;
                        case "ITEMID":
                            if(itemID != null && woUtil.itemDefinition().containsKey(itemID)) {
                                woBean.setItemID(itemID);
                            }
                            break;
                        case "TITLE":
                            // Title and description are copied as stored, including a null value.
                            woBean.setSubject((String) sWORow.get("TITLE"));
                            break;
                        case "DESCRIPTION":
                            String desc = (String) sWORow.get("DESCRIPTION");
                            woBean.setDescription(desc);
                            break;
                        case "REQUESTTYPEID":
                            if(requestTypeID != null && SDUtil.requestTypeDefinition().containsKey(requestTypeID)) {
                                woBean.setRequestTypeID(requestTypeID);
                            }
                            break;
                        case "SERVICE":
                            if(serviceID != null && SDUtil.serviceDefinition().containsKey(serviceID)) {
                                woBean.setServiceCategoryID(serviceID);
                            }
                            break;
                        case "IMPACTID":
                            // Impact, urgency and impact details are copied only while
                            // ProblemModule is enabled; impact and urgency also need a known id.
                            if(impactID != null && SDUtil.impactDefinition().containsKey(impactID) && ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                                woBean.setImpactID(impactID);
                            }
                            break;
                        case "IMPACTDETAILS":
                            if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                                woBean.setImpactDetails((String) sWOSRow.get("IMPACTDETAILS"));
                            }
                            break;
                        case "URGENCYID":
                            if(urgencyID != null && SDUtil.urgencyDefinition().containsKey(urgencyID) && ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                                woBean.setUrgencyID(urgencyID);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // A null destination table selects the dynamic-field branch of the copy, which names
            // fields through the template's dynamic field map.
            copyAdditionalFieldToWorkorderBean(sReqDO, woBean, MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields"),null);
            copyAdditionalFieldToWorkorderBean(sReqDO, woBean, MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields"),null);

            // Catalog schedules also carry an editor, catalog and service-specific fields, a
            // service SLA and resource answers, so these are copied only here.
            if(isCatalog){
                Long editorID = (Long) sWOSRow.get("EDITORID");
                if(editorID != null)
                {
                    woBean.setEditorID(editorID);
                }
                // The scheduled table is the source and the live table is the destination, whose
                // ColumnAliases rows give the udf_ field names.
                copyAdditionalFieldToWorkorderBean(sReqDO, woBean, MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields"), MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
                // The scheduled copy of a service's field table is named by putting S in front of
                // the live table's name, matching the SServiceCatalog_Fields and
                // ServiceCatalog_Fields pair above.
                copyAdditionalFieldToWorkorderBean(sReqDO, woBean, "S"+serviceTableName,serviceTableName);
                if(sWORow.get("SERVICESLA_ASSOCIATION") != null)
                {
                    woBean.setServiceSLAId((Long)sWORow.get("SERVICESLA_ASSOCIATION"));
                }

                JSONObject resourceObj = new JSONObject();
                // Reads this schedule's resources, joined to their question-answer mapping rows by
                // UID equal to MAPPINGID and, through a left join, to the questions those answers
                // belong to.
                SelectQuery sql = new SelectQueryImpl(Table.getTable("SWO_Resources"));
                Join resouceMapping = new Join("SWO_Resources", "SResourcesQAMapping", new String[]{"UID"}, new String[]{"MAPPINGID"}, Join.INNER_JOIN);
                sql.addJoin(resouceMapping);
                Join questionMapping = new Join("SResourcesQAMapping", "Questions", new String[]{"QUESTIONID"}, new String[]{"QUESTIONID"}, Join.LEFT_JOIN);
                sql.addJoin(questionMapping);
                sql.setCriteria(new Criteria(Column.getColumn("SWO_Resources", "WOID"), sReqID, QueryConstants.EQUAL));
                sql.addSelectColumn(Column.getColumn("SWO_Resources", "*"));
                sql.addSelectColumn(Column.getColumn("SResourcesQAMapping", "*"));
                sql.addSelectColumn(Column.getColumn("Questions", "*"));
                sql.addSortColumn(new SortColumn(Column.getColumn("SResourcesQAMapping", "MAPPINGID"), false));
                DataObject swo_ResourcesDO = ResourcesUtil.getInstance().get(sql);

                if (!swo_ResourcesDO.isEmpty()) {
                    Iterator iter = swo_ResourcesDO.getRows("SWO_Resources");
                    while(iter.hasNext()){
                        Long resourceId = null;
                        JSONObject resourceDetails = new JSONObject();
                        Row swo_Resources_Row = (Row) iter.next();
                        resourceId = (Long) swo_Resources_Row.get("RESOURCEID");

                        // A resource already stored under res_<id> is skipped. A resource whose
                        // answers were all empty was never stored, so a later row for the same
                        // resource is still processed.
                        if(resourceObj.has("res_"+resourceId.toString())){ //res_+id
                            continue;
                        }
                        Long smappingId = (Long) swo_Resources_Row.get("UID");
                        Criteria mappingCr = new Criteria(Column.getColumn("SResourcesQAMapping", "MAPPINGID"),smappingId,QueryConstants.EQUAL);
                        // Only the mapping rows whose MAPPINGID equals this resource row's UID are
                        // read.
                        Iterator resourcesMappingIter = swo_ResourcesDO.getRows("SResourcesQAMapping",mappingCr);
                        Long oldMappingID = null;
                        while(resourcesMappingIter.hasNext()){
                            Row qaMappingRow = (Row) resourcesMappingIter.next();
                            Long questionId = (Long) qaMappingRow.get("QUESTIONID");
                            String answer = (String) qaMappingRow.get("ANSWER");
                            Long newMappingID = (Long) qaMappingRow.get("MAPPINGID");
                            // Reading stops at the first row whose MAPPINGID differs from the
                            // first one seen.
                            if(oldMappingID != null && !newMappingID.equals(oldMappingID)){
                                break;
                            }
                            oldMappingID = newMappingID;

                            // Empty answers and the literal text null are both treated as no
                            // answer, so the question is left out.
                            if(answer != null && !"".equals(answer) && !"null".equals(answer)){ //just an extra null check
                                Row questionsRow = swo_ResourcesDO.getRow("Questions",new Criteria(Column.getColumn("Questions", "QUESTIONID"),questionId,QueryConstants.EQUAL));
                                String type = (String) questionsRow.get("TYPE");
                                JSONObject questionObj = new JSONObject();
                                questionObj.put("name", answer); //question object {"name":"answer"}
                                // Stored checkbox questions are renamed to check, so their key
                                // reads qstn_check_<id>.
                                if("checkbox".equals(type)){
                                    type="check";
                                }
                                // For example, type text and question 7 give the key qstn_text_7.
                                String key = "qstn_"+type+"_"+questionId.toString(); // qstn_text_questionID, qstn_area_questionID, qstn_check_questionID, qstn_option_questionID

                                // Check questions can hold several answers, so answers A and B for
                                // one key collect into [{"name":"A"},{"name":"B"}].
                                if(("check").equals(type)){ // to support multiple values of "check"
                                    JSONArray questionCheckArr = null;
                                    if(!resourceDetails.has(key)){
                                        questionCheckArr = new JSONArray();
                                    }
                                    else{
                                        questionCheckArr = (JSONArray) resourceDetails.get(key);
                                    }
                                    questionCheckArr.put(questionObj);
                                    resourceDetails.put(key, questionCheckArr);
                                }
                                else if(("text").equals(type)){
                                    // Text answers are shaped {"value":answer}; every other type
                                    // uses {"name":answer}.
                                    resourceDetails.put(key, new JSONObject().put("value",answer)); // type{"value":"answer"}
                                }
                                else{
                                    resourceDetails.put(key, questionObj); // other question types
                                }
                            }
                        }

                        // Only resources with at least one answer are added, giving a shape such
                        // as {"res_3":{"qstn_text_7":{"value":"x"}}}.
                        if(resourceDetails.length() > 0){ //['resources':{res_:{qstn_check:[{multiple values}],qstn_option:{}}}]
                            resourceObj.put("res_"+resourceId.toString(), resourceDetails); //res_
                        }
                    }
                    if(resourceObj.length() > 0){
                        woBean.setResources(resourceObj);
                    }
                }
            }


            //service approvers for a new request created from PM Task
            List approverList = WorkOrderUtil.getInstance().getApproversForScheduleRequest(sReqID);

            // Entries containing _orgRoleId are organisation roles with that suffix removed, and
            // all others are user ids; "12_orgRoleId" gives role id "12" and "34" gives user id
            // "34", both stored as strings.
            if(approverList != null){
                JSONArray orgRolesArray = new JSONArray();
                JSONArray usersArray = new JSONArray();
                JSONObject serviceApprovers = new JSONObject();
                for(int i=0; i<approverList.size(); i++){
                    String approver = approverList.get(i).toString();
                    if(approver.contains("_orgRoleId")){
                        approver = approver.replace("_orgRoleId","");
                        orgRolesArray.put(new JSONObject().put("id",approver));
                    }
                    else{
                        usersArray.put(new JSONObject().put("id",approver));
                    }
                }
                if(orgRolesArray.length() > 0){
                    serviceApprovers.put("org_roles",orgRolesArray);
                }
                if(usersArray.length() > 0){
                    serviceApprovers.put("users",usersArray);
                }
                // Approvers are set only when at least one role or user was found, so an empty
                // list leaves the bean's approvers untouched.
                if(serviceApprovers.length() > 0){
                    woBean.setServiceApprovers(serviceApprovers);
                }
            }
            //attachments for a new request created from PM Task
            if(sReqDO.containsTable("SWorkOrderAttachment")){
                woBean.setCopiedFromModule("pm_tasks");
                woBean.setCopiedFromModuleId(sWorkOrderID);
            }

            // Runs after every field is set and before SGT validation and submission, so a
            // subclass override can change any value that is then validated.
            getModifiedBeanForSReq(sReqDO, woBean);
            // These flags, passed to the add call under WORKORDER_TRANSIENT_OBJECT, mark the
            // request as coming from a PM task and switch off mandatory-field, closing-rule and
            // status-comment checks.
            WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
            HashMap transientMap = new HashMap();
            woTransObj.setIsFromPMTask(Boolean.TRUE);
            woTransObj.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);
            woTransObj.setSkipRLCMandatoryValidation(Boolean.TRUE);
            woTransObj.setSkipCheckForClosingRules(Boolean.TRUE);
            woTransObj.setSkipMandatoryStatusChangeComments(Boolean.TRUE);
            woTransObj.setCanResetRLCForInvalidTransition(Boolean.TRUE);
            woTransObj.setCanIncludeTechnicianAsRequester(Boolean.TRUE);
            transientMap.put("WORKORDER_TRANSIENT_OBJECT",woTransObj);

            //Validating SGT
            WorkOrderAPIUtil.getInstance().validateSGT(woBean);

            // Logs site, group and technician as they stand after the validation call.
            logger.log(Level.INFO, "SGT after validation. Site: {0}, Group: {1}, Technician: {2}", new Object[]{woBean.getSiteID(), woBean.getGroupID(), woBean.getTechnicianID()});

            //creating request
            InternalAPICallDetail.InternalAPICallResult internalAPICallResult = ((InternalAPICallDetail.CRUDAPICallBuilder)InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request"), woBean).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).setTrackKeys(Boolean.TRUE).setTransientObj(transientMap)).buildAndInvoke();

            JSONObject resultJson = internalAPICallResult.getResultJSON();

            // On failure the first entry of response_status messages becomes the exception body,
            // or an empty object when there is no result JSON.
            if (!internalAPICallResult.isAPICallSuccessfull()) {
                JSONObject exceptionJson = new JSONObject();
                if (resultJson != null) {
                    JSONObject failureJson = internalAPICallResult.getResultJSON().getJSONObject("response_status");
                    if (failureJson != null) {
                        exceptionJson =failureJson.getJSONArray("messages").getJSONObject(0);
                    }
                }

                JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(internalAPICallResult.getApiRequest());
                logger.log(Level.SEVERE, "Error while adding request via PM Task. {0}", errMsg);
                if (errMsg.has("status_code") && errMsg.optString("status_code") != null) {
                    // The status code arrives as a string, so for example "4000" becomes 4000 for
                    // the SDPAPIException; without a status code a plain Exception is thrown.
                    int errorCode = Integer.parseInt(errMsg.optString("status_code"));
                    throw new SDPAPIException(errorCode, exceptionJson);
                }
                throw new Exception("Request Addition via PM Task is failed");
            }

            // The new id is read from the request object of the response; when that object or its
            // id is absent, woID keeps its null value.
            JSONObject reqResponseJSON = resultJson.optJSONObject("request");
            if (reqResponseJSON != null && reqResponseJSON.has("id")){
                woID = reqResponseJSON.getLong("id");
            }

            // Records which scheduled request produced the new request before its tasks are
            // created.
            DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
            Row pmtaskToWorkorder = new Row("PMTaskToWorkOrder");
            pmtaskToWorkorder.set("WORKORDERID",woID);
            pmtaskToWorkorder.set("SWORKORDERID",sReqID);
            mappingDO.addRow(pmtaskToWorkorder);
            ResourcesUtil.getInstance().add(mappingDO);

            //creating tasks for the new request
            logger.log(Level.INFO, "Creating tasks for new request created from PM Task");
            // Tasks come from the scheduled request and the template actually used, including a
            // substituted default; the request id is passed as a string.
            TemplateTaskReqUtils.getInstance().createScheduleRequestTasks(woID.toString(), sReqID, reqTemplateID);
        }
        return woID;
    }

    /**
     * Copies additional-field values from the first row of sourceUDFTable into the bean and does
     * nothing when that table is absent from sReqDO. The WORKORDERID key column is always skipped.
     * With destUDFTable set, names come from that table's ColumnAliases rows and values are copied
     * without checks. With destUDFTable null, names come from the dynamic field map, and
     * multi-select and pick-list values must pass an allowed-values check.
     */
    private void copyAdditionalFieldToWorkorderBean(DataObject sReqDO, WorkOrder woBean, String sourceUDFTable, String destUDFTable) throws Exception {
        if (sReqDO.containsTable(sourceUDFTable)) {
            if(destUDFTable != null) {
                Row swoUDFRow = sReqDO.getFirstRow(sourceUDFTable);
                List columns = swoUDFRow.getColumns();
                DataObject colAliasesDO = getColumnAliasesDO(destUDFTable);
                for (int i = 0; i < columns.size(); i++) {
                    String column = (String) columns.get(i);
                    if (!column.equals("WORKORDERID")) {
                        String udfFieldName = getUdfFieldName(colAliasesDO, column);
                        Object value = swoUDFRow.get(column);
                        // An empty string is skipped; non-string values are compared to "" only as
                        // objects, so they are always copied.
                        if (value != null && !"".equals(value)) {
                            woBean.setUDFFieldValue(udfFieldName, value);
                        }
                    }
                }
            }
            else
            {
                HashMap dynamicFieldNameMap = WOTemplateUtil.getInstance().getDynamicFieldNameMap();
                Row swoUDFRow = sReqDO.getFirstRow(sourceUDFTable);
                List columns = swoUDFRow.getColumns();
                for(int i=0; i<columns.size(); i++){
                    String column = (String) columns.get(i);
                    if(!column.equals("WORKORDERID")) {
                        String dynamicName = (String) dynamicFieldNameMap.get(column);
                        Object udfValue = (Object) swoUDFRow.get(column);
                        // Here the test uses the value's text, so any value whose string form is
                        // empty is skipped.
                        if(udfValue != null && !("".equals(udfValue.toString())))
                        {
                            Long columnAliasId = WorkOrderAPIUtil.getInstance().getColumnAliasIdFromFieldName(dynamicName);
                            //converting multiselect to jsonarray
                            if ("SWorkOrder_Multi_Fields".equalsIgnoreCase(sourceUDFTable)) {
                                // Stored multi-select values are semicolon-separated, so "a;b"
                                // becomes ["a","b"].
                                JSONArray udfJsonArray = new JSONArray(Arrays.asList(((String)swoUDFRow.get(column)).split(";")));
                                try{
                                    WorkOrderValidationUtil.getInstance().checkUDFAllowedValues(columnAliasId, udfJsonArray);
                                    woBean.setUDFFieldValue(dynamicName,udfJsonArray);
                                }
                                catch(Exception e)
                                {
                                    // A value outside the allowed set is dropped with only a FINE
                                    // log entry, so the request is still created without that
                                    // field.
                                    logger.log(Level.FINE," The value specified in MultiSelectField is not valid",e);
                                }
                            } else if(dynamicName.contains("pick")){
                                try{
                                    WorkOrderValidationUtil.getInstance().checkUDFAllowedValues(columnAliasId, udfValue.toString());
                                    woBean.setUDFFieldValue(dynamicName,udfValue);
                                }
                                catch(Exception e)
                                {
                                    logger.log(Level.FINE," The value specified in PickList field is not valid",e);
                                }
                            } else {
                                woBean.setUDFFieldValue(dynamicName,udfValue);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs a small query to read the schedule's catalog flag and service, then builds and returns,
     * without running, the full fetch query. Only SWorkOrderStates is inner-joined; fields, multi
     * fields, attachments and their desk attachments, and CIs are left joins, so missing rows drop
     * out rather than empty the result.
     */
    public SelectQueryImpl getSReqSelectQuery(Long sReqID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "SERVICEID"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "IS_CATALOG_TEMPLATE"));
        Criteria woCR =new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, QueryConstants.EQUAL);
        sql.setCriteria(woCR);
        DataObject woDO  =ResourcesUtil.getInstance().get(sql);
        Boolean isSCatalogTemplate = (Boolean) woDO.getFirstValue("SWorkOrder", "IS_CATALOG_TEMPLATE");

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "*"));
        sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields"), "*"));
        sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields"), "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderToCI", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderAttachment", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderStates", "*"));
        sq.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, QueryConstants.EQUAL));
        String c1[] = {"WORKORDERID"};
        String c2[] = {"WORKORDERID"};
        Join j1 = new Join("SWorkOrder", "SWorkOrderStates", c1, c2, Join.INNER_JOIN);
        sq.addJoin(j1);
        String c21[] = {"WORKORDERID"};
        String c22[] = {"WORKORDERID"};
        Join j2 = new Join("SWorkOrder", MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields"), c21, c22, Join.LEFT_JOIN);
        sq.addJoin(j2);

        String c31[] = {"WORKORDERID"};
        String c32[] = {"WORKORDERID"};
        Join j3 = new Join("SWorkOrder", "SWorkOrderAttachment", c31, c32, Join.LEFT_JOIN);
        sq.addJoin(j3);

        String c41[] = {"ATTACHMENTID"};
        String c42[] = {"ATTACHMENTID"};
        Join j4 = new Join("SWorkOrderAttachment", "SDeskAttachment", c41, c42, Join.LEFT_JOIN);
        sq.addJoin(j4);

        String c51[] = {"WORKORDERID"};
        String c52[] = {"WORKORDERID"};
        Join j5 = new Join("SWorkOrder", "SWorkOrderToCI", c51, c52, Join.LEFT_JOIN);
        sq.addJoin(j5);

        String c6[] = {"WORKORDERID"};
        // c51 and c6 both hold WORKORDERID, so this joins the multi-field table on WORKORDERID.
        Join j6 = new Join("SWorkOrder", MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields"), c51, c6, Join.LEFT_JOIN);
        sq.addJoin(j6);

        // A null catalog flag counts as false, so only schedules explicitly marked as catalog get
        // the extra catalog joins.
        if(Boolean.TRUE.equals(isSCatalogTemplate))
        {
            sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields"), "*"));

            Join j8 = new Join("SWorkOrder", MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields"), c51, c6, Join.LEFT_JOIN);
            sq.addJoin(j8);

            // The service's own PM-task field table is found from SERVICEID and joined on
            // WORKORDERID.
            String serviceFieldTblName = ServiceCatalogUtil.getInstance().getServicePMTaskTable((Long) woDO.getFirstValue("SWorkOrder", "SERVICEID"));
            sq.addSelectColumn(Column.getColumn(serviceFieldTblName, "*"));
            Join j7 = new Join("SWorkOrder", serviceFieldTblName, c1, c1, Join.LEFT_JOIN);
            sq.addJoin(j7);
        }
        logger.log(Level.FINE, " Scheduled Request SelectQueryImpl :: {0}", sq);
        return sq;
    }

    /**
     * Returns every ColumnAliases row for the given table name, or null after logging if the query
     * throws.
     */
    public DataObject getColumnAliasesDO(String sourceUDFTable)
    {
        try
        {
            SelectQuery columnAliasSQL = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            columnAliasSQL.addSelectColumn(Column.getColumn("ColumnAliases","*"));
            Criteria tableCrit = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), sourceUDFTable, QueryConstants.EQUAL);
            columnAliasSQL.setCriteria(tableCrit);
            DataObject columnAliasesDO = DataAccessUtil.getInstance().get(columnAliasSQL);
            return columnAliasesDO;
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in getColumnAliasesDO {0}", ex);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Finds the alias row whose COLUMNNAME equals the column and builds the field name from its
     * FIELD_TYPE and COLUMNALIASESID.
     */
    public String getUdfFieldName(DataObject colAliasesDO, String column) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"), column, QueryConstants.EQUAL);
        Row r = colAliasesDO.getRow("ColumnAliases", crit);
        String fieldType = (String)r.get("FIELD_TYPE");
        Long columnAliasesId = (Long)r.get("COLUMNALIASESID");
        return getDynamicFieldName(fieldType, columnAliasesId);
    }

    /**
     * The first matching type prefix picks the name; for example type Pick List with id 301 gives
     * udf_pick_301, Radio gives the same pick form, and a type matching no prefix gives udf_301.
     */
    public String getDynamicFieldName(String fieldType, Long columnAliasesId) throws Exception
    {
        String fieldName = "udf_"+columnAliasesId;

        if (fieldType.startsWith("Single Line"))
        {
            fieldName = "udf_sline_"+columnAliasesId;
        }
        else if (fieldType.startsWith("Multi Line"))
        {
            fieldName = "udf_mline_"+columnAliasesId;
        }
        else if (fieldType.startsWith("Pick List") || fieldType.startsWith("Radio"))//Radio has been used as Pick List only
        {
            fieldName = "udf_pick_"+columnAliasesId;
        }
        else if (fieldType.startsWith("MultiSelect") || fieldType.startsWith("CheckBox"))
        {
            fieldName = "udf_multiselect_"+columnAliasesId;
        }
        else if (fieldType.startsWith("Numeric"))
        {
        	fieldName = "udf_long_"+columnAliasesId;
        }
        else if (fieldType.startsWith("Date/Time"))
        {
        	fieldName = "udf_date_"+columnAliasesId;
        }
        else if (fieldType.startsWith("Decimal"))
        {
        	fieldName = "udf_decimal_"+columnAliasesId;
        }

        return fieldName;
    }
    /**
     * Does nothing here, so the bean is submitted unchanged unless a subclass overrides it.
     */
    protected void getModifiedBeanForSReq(DataObject sReqDO, WorkOrder woBean) throws Exception {}
}
