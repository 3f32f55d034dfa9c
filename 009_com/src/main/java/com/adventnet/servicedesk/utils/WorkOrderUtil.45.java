package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    private HdServiceDeskUtil sdUtil = null;

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    private static com.calvodex.zrmeinteg.modeler.DataModeler tableModeler = null;
    
    /**
     * Maps a field alias to its internal column name. When a service template is given, only
     * common work order fields and that service's fields are searched. Returns the alias unchanged
     * when nothing matches or any step fails.
     */
    public String getUDFInternalName(String aliasName,Long serviceTempID) {
        try {
            String udfName = null;
            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
            ArrayList tableNames = new ArrayList(2);
            tableNames.add("WorkOrder_Fields");
            tableNames.add("WorkOrder_Multi_Fields");
            Criteria udfCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), tableNames.toArray(new String[0]), QueryConstants.IN);
            if (serviceTempID != null) {
                DataObject servDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
                Criteria sercrit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),serviceTempID,QueryConstants.EQUAL);
                Long serviceId = (Long)servDO.getRow("RequestTemplate_List", sercrit).get("PARENT_SERVICE");
                String serviceTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
                ArrayList servTableNames = new ArrayList(2);
                servTableNames.add("ServiceCatalog_Fields");
                if (serviceTable != null) {
                    servTableNames.add(serviceTable);
                }
                Criteria udfServCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), servTableNames.toArray(new String[0]), QueryConstants.IN);
                // Builds (work order field tables AND common fields) OR the service's own tables.
                // The alias filter added next applies to this whole expression.
                udfCriteria = udfCriteria.and(new Criteria(Column.getColumn("ColumnAliases","IS_COMMON"),true,QueryConstants.EQUAL));
                udfCriteria = udfCriteria.or(udfServCriteria);                
            }
            udfCriteria = udfCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, QueryConstants.EQUAL));
            if (udfDO != null) {
                udfName = (String) udfDO.getValue("ColumnAliases", "COLUMNNAME", udfCriteria);
            }
            if (udfName == null) {
                return aliasName;
            } else {
                return udfName;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getUDFInternalName : {0}", ex);
            ex.printStackTrace();
        }
        return aliasName;
    }
    /**
     * Formats a stored date value for display. A null value gives the "none" label; a digits-only
     * value is read as epoch milliseconds; anything else is parsed with the text pattern below. On
     * failure the value is returned as it stood.
     */
    public String resolveUDFDateValue(SDResourceBundle bundle,String value){
    try{
    if (value == null)
        return (bundle.getString("sdp.admin.requesterDef.none"));
    else if(value.matches("\\d+"))
        value = ServiceDeskUtil.getInstance().getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long(value), bundle.getString("sdp.common.na"));
    else
    {                Long longTime = ServiceDeskUtil.getInstance().getDateStringAsLong(null, value, "EEE, MMM d HH:mm:ss z yyyy");
                    value = ServiceDeskUtil.getInstance().getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), longTime, bundle.getString("sdp.common.na"));}
    }
    catch(Exception ex)
    {
        logger.log(Level.SEVERE, "Exception in resolveUDFDateValue : {0}", ex);
        ex.printStackTrace();
    }
    return value;
    }
    
    private Long getLatestOnHoldStartTime(Long woId) throws Exception {
        // Get the latest onhold entry for this woId
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
        sq.addSelectColumn(Column.getColumn("RequestOnHold", "*"));
        Criteria cri = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), woId, QueryConstants.EQUAL);
        // An ENDTIME of 0 marks an on-hold period that has not ended yet.
        cri = cri.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), new Long(0), QueryConstants.EQUAL));
        sq.setCriteria(cri);
        DataObject onHoldDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.INFO, "Request On-Hold DataObject {0} ", new Object[]{onHoldDO});
        if (onHoldDO.containsTable("RequestOnHold")) {
            Row onHoldRow = onHoldDO.getFirstRow("RequestOnHold");
            return (Long) onHoldRow.get("STARTTIME");
        }
        // -1 signals that no open on-hold entry exists.
        return -1l;
    }


    /**
     * Assign Tech using Escalated action for Scheduled
     * SLA Escalation. The technician of the active escalation
     * whose escalation time has passed by the last schedule run
     * (or by the on-hold start time when the status stops the clock)
     * is assigned to the request.
     *
     * @param slaID
     * @param fr_dueTime
     * @param dueTime
     * @param siteID
     * @param woId
     */
    private void assginTechUsingEscalatedAction(Long slaID, Long fr_dueTime, Long dueTime, Long siteID, Long woId) throws Exception {
        try {
        	// Escalation-based assignment runs only when the request's template has an OWNERID
        	// (technician) field; otherwise the request is left untouched.
        	if (!RequestOperationUtil.getInstance().getTemplateFields(woId.toString()).containsKey("OWNERID")) {
                      return;
             }
            Long scheduleTime = getLastSLAEscalationScheduleTime();
            //findingOut the status of Request
            Long statusID = (Long) getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");
            // While a pending status stops the SLA clock, escalations are measured up to the start
            // of the open on-hold period, not up to the last schedule run. The value is -1 when no
            // open on-hold row exists.
            if(HdServiceDeskUtil.getInstance().getIsPending(statusID) && HdServiceDeskUtil.getInstance().getStatusStopClock(statusID))
            {
                    scheduleTime = getLatestOnHoldStartTime(woId);
            }
           Long diffTime = scheduleTime; //Initializing diffTime
            boolean isResponseTime = true; //FR_SLA or Resolution Time Breach
            // Initialize With Schedule Start Time
            Long techAssignedTime = scheduleTime;
            Long groupAssignedTime = scheduleTime;
            Long ownerid = null;
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SLAEscalation"));
            Join j = new Join("SLAEscalation", "SLA_WOStates", new String[]{"ESCALATIONID"}, new String[]{"ESCALATIONID"}, 2);
            sq.addJoin(j);
            sq.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
            sq.addSelectColumn(Column.getColumn("SLA_WOStates", "*"));
            //Considering only active escalations
            Criteria crit = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("SLAEscalation", "STATUS"), true, QueryConstants.EQUAL));
            sq.setCriteria(crit);
            DataObject escalationDO = DataAccessUtil.getInstance().get(sq);
            if (escalationDO.containsTable("SLAEscalation")) {
                Iterator it = escalationDO.getRows("SLAEscalation");
                escalationDO.getRows("SLA_WOStates");
                while (it.hasNext()) {
                    boolean isTechAssigned = false, isGroupAssigned = false;
                    Row row = (Row) it.next();
                    Long escalationID = (Long) row.get("ESCALATIONID");
                    Long escAfterDays = (Long) row.get("ESCAFTERDAYS");
                    Long escAfterHrs = (Long) row.get("ESCAFTERHOURS");
                    Long escAfterMins = (Long) row.get("ESCAFTERMINUTES");
                    String escType = (String) row.get("ESCALATION_TYPE");
                    crit = new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationID, QueryConstants.EQUAL);
                    Row wostates_Row = escalationDO.getRow("SLA_WOStates",crit);
                    Object groupId = wostates_Row.get("QUEUEID");
                    Object technicianId = wostates_Row.get("TECHNICIANID");
                    // The escalation's group is re-resolved by name within the request's site. The
                    // string "null" returned for an unknown name means no such group exists there,
                    // so the group is not assigned.
                    if (groupId != null) {
                        String groupName = QueueUtil.getInstance().getQueueName((Long) groupId, null);
                        groupId = QueueUtil.getInstance().getQueueID(groupName, siteID);
                        if (("null").equals(groupId)) {
                            groupId = null;
                        } else {
                            isGroupAssigned = true;
                        }
                    }
                    if (technicianId != null) {
                        // A technician counts only if they are listed for the request's site.
                        if (ServiceDeskUtil.getInstance().getTechniciansForSite(siteID).containsKey(technicianId)) {
                            isTechAssigned = true;
                        }
                    }
                    if (isGroupAssigned || isTechAssigned) {
                        //Start- Finding Out Escalation Time
                        Long escalateAfterConfigured = ((escAfterDays * 24 * 60 * 60) + (escAfterHrs * 60 * 60) + (escAfterMins * 60)) * 1000;
                        if ("FR_SLA".equals(escType)) {
                            escalateAfterConfigured = escalateAfterConfigured + fr_dueTime;
                        } else {
                            escalateAfterConfigured = escalateAfterConfigured + dueTime;
                        }
                        // End- Escalation time has been set
                        //finding diff value between the above set escalation time and schedule time
                        if (escalateAfterConfigured <= scheduleTime) { //if sla escalation time is less than or equal to schedule time, the escalation is considered

                            Long deltaTime = scheduleTime - escalateAfterConfigured;
                            if (isGroupAssigned && groupAssignedTime > deltaTime) {
                                groupAssignedTime = deltaTime;
                            }
                            // isResponseTime becomes false once an FR_SLA escalation supplies the
                            // chosen technician, and it is never reset by a later winner. When it
                            // stays true, the first-response due time is passed to the
                            // backup-technician lookup.
                            if (isTechAssigned) {
                                if (techAssignedTime > deltaTime) {
                                    techAssignedTime = deltaTime;
                                    ownerid = (Long) technicianId;
                                    if ("FR_SLA".equals(escType)) {
                                        isResponseTime = false;
                                    }
                                }
                            }
                            if (diffTime > deltaTime) {
                                diffTime = deltaTime;
                            }
                        }
                    }
                }
                if (ownerid != null) {
                    if (isResponseTime) {
                        dueTime = fr_dueTime;
                    }
                    ownerid = getBackupTechnician(dueTime, ownerid);
                    WorkOrderForm wof = new WorkOrderForm();
                    wof.setWorkOrderID(woId.toString());
                    wof.setSpotEdit(true);
                    Object oldGroupId = getRequestValue("WorkOrder_Queue", "QUEUEID", woId, "WORKORDERID");
                    // The technician's escalation passed at least as recently as the group's. The
                    // current group is kept only if the technician belongs to it; otherwise the
                    // group is set to "0".
                    if (techAssignedTime <= groupAssignedTime) {
                        if (oldGroupId != null) {
                            if (checkGroupTechMap(oldGroupId.toString(), ownerid.toString())) {
                                wof.setGroup(oldGroupId.toString());
                            }else{
                                wof.setGroup("0");
                        }
                        } 
                        wof.setTechnician(ownerid.toString());
                    } else if (checkGroupTechMap(oldGroupId.toString(), ownerid.toString())) {
                        wof.setTechnician(ownerid.toString());
                        
                    }                                                            
                    updateRequest(woId.toString(), wof, (HttpServletRequest)null,false);
                }
            }
        } catch (ServiceDeskException sde) {
            // Error code 80000 is treated as the system denying the update. Its reason is written
            // to the system log; other ServiceDeskExceptions end here without logging.
            if (sde.getErrorCode() == 80000) {
                String negateComments = (String) sde.getResultObj().getAttribute("REASON");
                String actionDetails = (String) sde.getResultObj().getAttribute("ACTION_INFO");
                String sysMessage = "Negate action : Assging Tech Using Escalated Action SLAID : " + slaID + " for WorkOrderID : " + woId + " is Denied by System. Reason : " + negateComments;
                logger.log(Level.INFO, sysMessage);
                ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMessage, actionDetails, 1, 2);
            }
        }
    }
    /**
     * To get the last execution start time of the SLA escalation schedule
     */
    public Long getLastSLAEscalationScheduleTime() {
        // Returns the execution start time (epoch ms) recorded for the schedule named
        // SLAEscalationSchedule. Returns null when no such row is found or the lookup fails.
        SelectQuery sqlImpl = new SelectQueryImpl(new Table("Schedule"));
        sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
        sqlImpl.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
        sqlImpl.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "SLAEscalationSchedule", QueryConstants.EQUAL));
        try {
            DataObject taskDO = ResourcesUtil.getInstance().get(sqlImpl);
            Row taskRow = taskDO.getRow("Task_Input");
            Date fetchedDate = (Date) taskRow.get("EXECUTION_START_TIME");
            return fetchedDate.getTime();
        } catch (Exception ex) {
            logger.log(Level.INFO, "No rows found for SLA Escalation Schedule in the table TASK_INPUT..." + ex);
        }
        return null;
    }
    
   
  
    /**
     * Adds an UPDATE RESOURCES history row and, for each resource in newDO, one diff row per
     * question whose answers changed. Resources present only in oldDO are not compared. Any
     * exception is swallowed, so historyDO may be left partly filled.
     */
    public void updateResourceHistory(DataObject oldDO, DataObject newDO, DataObject historyDO) {
        try {
            Long operationOwnerID = HdServiceDeskUtil.getInstance().getUserId();
            if (operationOwnerID == null) {
                // Operations with no logged-in user are recorded under the system user.
                operationOwnerID = HdServiceDeskUtil.getInstance().getSystemUser();
            }
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", oldDO.getRow("WorkOrder").get("WORKORDERID"));
            historyRow.set("OPERATIONOWNERID", operationOwnerID);
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            historyRow.set("OPERATION", "UPDATE RESOURCES");
            historyDO.addRow(historyRow);
            Iterator newWO_Resources = newDO.getRows("WO_Resources");
            // To get all the questions under the resources and stored temporarily
            HashMap res_qn_map = new HashMap();
            while(newWO_Resources.hasNext())
            {
                Row wo_resource_row = (Row)newWO_Resources.next();
                Long mappingID = (Long)wo_resource_row.get("UID");
                Iterator resourcesQAIter = newDO.getRows("ResourcesQAMapping",new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"),mappingID, QueryConstants.EQUAL));
                Set questionIds = new HashSet();
                while(resourcesQAIter.hasNext())
                {
                     Row newResourcesQARow = (Row)resourcesQAIter.next();
                     Long questionID = (Long)newResourcesQARow.get("QUESTIONID");
                     questionIds.add(questionID);
                }
                Set oldQuestionsList = new HashSet();
                Iterator oldResourcesQAIter = oldDO.getRows("ResourcesQAMapping",new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"),mappingID, QueryConstants.EQUAL));
                while(oldResourcesQAIter.hasNext())
                {
                    Row oldResourcesQARow = (Row)oldResourcesQAIter.next();
                    Long questionID = (Long)oldResourcesQARow.get("QUESTIONID");
                    oldQuestionsList.add(questionID);
                }
                // Together with the next line, this forms the union of old and new question IDs.
                // Questions removed in the update are still compared, so they show as changed.
                oldQuestionsList.removeAll(questionIds);
                questionIds.addAll(oldQuestionsList);
                res_qn_map.put(mappingID, questionIds);
            }
            Iterator mappingIter = res_qn_map.keySet().iterator();
            while(mappingIter.hasNext())
            {
                Long mappingID = (Long)mappingIter.next();
                HashSet questionIds = (HashSet)res_qn_map.get(mappingID);
                Iterator questionsIter = questionIds.iterator();
                while(questionsIter.hasNext())
                { 
                    Long questionID = (Long)questionsIter.next();
                    Criteria answerCriteria = new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"),mappingID, QueryConstants.EQUAL);
                    answerCriteria = answerCriteria.and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"),questionID, QueryConstants.EQUAL));
                    JSONObject questionJSON = ServiceCatalogUtil.getInstance().getQuestionDetails(questionID);
                    Vector oldAnswers = getAnswersVectorFromDO(oldDO,questionJSON,answerCriteria);
                    Vector newAnswers = getAnswersVectorFromDO(newDO,questionJSON,answerCriteria);
                    // Answers are treated as unchanged when both lists have the same size and
                    // every new answer is among the old ones.
                    if(oldAnswers.size() != newAnswers.size() || (!oldAnswers.containsAll(newAnswers)))
                    {
                        Row historyDiffRow = new Row("WorkOrderHistoryDiff");
                        // The diff row is linked to this operation's history row through its
                        // HISTORYID.
                        historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                        historyDiffRow.set("COLUMNNAME", (String) questionJSON.get("question"));
                        historyDiffRow.set("PREV_VALUE", StringUtil.getInstance().makeString(oldAnswers));
                        historyDiffRow.set("CURRENT_VALUE", StringUtil.getInstance().makeString(newAnswers));
                        historyDO.addRow(historyDiffRow); 
                    }
                }
            }
            
        } catch (Exception ex) {
			ex.printStackTrace();
        }
    }
    /**
     * Returns the answers matching answerCriteria in display form. When referenceBy is "0", raw
     * answers are returned. Otherwise each answer is an option key mapped to its label through the
     * [key, label] pairs in "options". Answers matching no key are dropped.
     */
    public Vector getAnswersVectorFromDO(DataObject woDO, JSONObject questionJSON,Criteria answerCriteria) throws Exception{
         JSONArray allowedOptions = (JSONArray) questionJSON.get("options");
         String referenced = (String) questionJSON.get("referenceBy");
                                Vector answersVector = new Vector();
                                Iterator resourcesQAIter = woDO.getRows("ResourcesQAMapping",answerCriteria);
                                while(resourcesQAIter.hasNext())
                                {
                                     Row resourcesQARow = (Row)resourcesQAIter.next();
                                     String answer = (String)resourcesQARow.get("ANSWER");
                                     // Answers not referenced by option key are stored as they are
                                     if(referenced.equals("0"))
                                     {
                                        answersVector.add(answer);
                                        continue;
                                     }
                                     for(int j=0;j<allowedOptions.length();j++)
                                     {
                                        JSONArray options  = (JSONArray)allowedOptions.get(j);
                                        String key = (String)options.get(0);
                                        if(answer.equals(key))
                                        {
                                            answersVector.add(options.get(1));
                                            break;
                                        }
                                     }
                                }
                return answersVector;
    }
    /**
      * To update the additional fields details in ZR Side if Zoho Reports is integrated
      *
      */
    public void updateZRAdditionalFields(String tableName, String colName, String aliasName, boolean isCommon, String dataType, String operation) throws Exception {
       String moduleName = sdUtil.getZRModuleName(tableName);
       String parentTable = null;
       // Common work order fields belong to the Request module.
       if((tableName.equalsIgnoreCase("WorkOrder_Fields") || tableName.equalsIgnoreCase("WorkOrder_Multi_Fields")) && isCommon){
           parentTable = "WorkOrder";
           moduleName = "Request";
           }
       com.calvodex.zrmeinteg.modeler.DataModeler tableModeler = WorkOrderUtil.tableModeler;
       HashMap integratedModules = com.calvodex.zrmeinteg.modeler.DataModeler.getIntegModules();
       // Change and WorkLog field tables are remapped only when those modules are already
       // integrated.
       if(integratedModules.get("Change") != null && "Change_Fields".equalsIgnoreCase(tableName)){
           parentTable = "ChangeDetails";
           moduleName = "Change";
       }
       if(integratedModules.get("WorkLog") != null && "WorkLog_Fields".equalsIgnoreCase(tableName)){
           parentTable = "ChargesTable";
           moduleName = "WorkLog";
       }
        // Only date-type fields carry an explicit reporting type. Every other type is added
        // without one.
        if (!("Date".equalsIgnoreCase(dataType) || "Date/Time Field".equalsIgnoreCase(dataType) || "Date/Time".equalsIgnoreCase(dataType))) {
            dataType = null;
        } else {
            dataType = TableModeler.getInstance().getZRDataType(dataType);
        }
        if (moduleName != null && "delete".equalsIgnoreCase(operation)) {
            tableModeler.removeColumn(moduleName, tableName, aliasName);
        } else if (moduleName != null && "add".equalsIgnoreCase(operation)) {
            // checking the module exists already in integrated modules
            if (tableModeler.isModuleExists(moduleName)) {
                if (dataType == null) {
                    tableModeler.addNewColumn(moduleName, tableName, aliasName, colName);
                } else {
                    tableModeler.addNewColumn(moduleName, tableName, aliasName, colName, dataType);
                }
            } else {
                JSONObject column = new JSONObject();
                column.put("alias", aliasName);
                column.put("name", colName);
                if (dataType != null) {
                    column.put("type", dataType);
                }
                JSONArray columnList = new JSONArray();
                columnList.put(column);
                addNewModule(moduleName, tableName, columnList);
            }
        }
    }
    /**
     * To add new module into ZR
     * @param moduleName
     * @param tableName
     * @param columnList
     * @throws Exception
     */
    public void addNewModule(String moduleName, String tableName, JSONArray columnList) throws Exception {
        HashMap tableDetails = sdUtil.loadDynamicTableList();
        String srTableName = tableName;
        // All ServiceReq_ tables share one entry in the dynamic table list, stored under the
        // "ServiceReq_" key.
        if (tableName.startsWith("ServiceReq_")) {
            srTableName = "ServiceReq_";
        }
        HashMap details = (HashMap) tableDetails.get(srTableName);
        JSONObject module = new JSONObject();
        module.put("name", moduleName);
        JSONArray tableArray = new JSONArray();
        module.put("tables", tableArray);
        JSONObject table = new JSONObject();
        table.put("name", tableName);
        table.put("pkColumn", details.get("pkColumn"));
        table.put("parentModule", details.get("parentModule"));
        table.put("regularSyncCriteria", details.get("regularSyncCriteria"));
        table.put("description", details.get("description"));
        table.put("createdTime", details.get("createdTime"));
        table.put("fullSyncCriteria", details.get("fullSyncCriteria"));
        JSONObject pkcolumn = new JSONObject();
        pkcolumn.put("alias", details.get("pkColumn"));
        pkcolumn.put("name", "WORKORDERID");
        // The primary key column is appended to the caller's columnList, so that array is changed
        // by this call.
        columnList.put(pkcolumn);
        table.put("columns", columnList);
        tableArray.put(table);
        /**
         * Add reference columns of service table
         */
       if (moduleName != null && !isIgnoredSRList(tableName)) {
            // Service tables and work order field tables get a hidden reference to
            // WorkOrder.CREATEDTIME so reports can filter by request creation time.
            if(tableName.startsWith("ServiceReq_") || "WorkOrder_Fields".equalsIgnoreCase(tableName) || "WorkOrder_Multi_Fields".equalsIgnoreCase(tableName)){
            JSONObject column1 = new JSONObject();
            column1.put("alias", "Request Created Time");
            column1.put("name", "CREATEDTIME");
            column1.put("type", "date");
            column1.put("hide", "yes");
           JSONArray columnArray1 = new JSONArray();
            columnArray1.put(column1);
            JSONObject table1 = new JSONObject();
            table1.put("name", "WorkOrder");
            table1.put("parenttable", tableName);
            table1.put("columns", columnArray1);
            tableArray.put(table1);
            }
            com.calvodex.zrmeinteg.modeler.DataModeler.getInstance().addNewModule(module);
        }
    }

}
