/*
 * Manages worklog entries (time and charges) attached to requests, problems, changes and tasks,
 * stored in ChargesTable. Request-driven entry points such as commonExecute fill a WorkLogForm
 * through the html-to-form map, then validate it, complete its times, check permissions and apply
 * timesheet rules. They pass the form to form-based methods, which convert it to a DataObject
 * through the DB-to-form map and write it. List and detail queries join ChargesTable to per-entity
 * mapping tables and a user defined field table, and worklog types are served from cached maps.
 * Shared state is the singleton, the static message and change-access helpers set in getInstance,
 * and several cache entries.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorkLogUtil {

    private static Logger logger = Logger.getLogger(WorkLogUtil.class.getName());
    /**
     * Singleton returned by getInstance; it may be a subclass that ServiceDeskUtil supplies under
     * WORKLOG_UTIL.
     */
    private static WorkLogUtil workLogUtil = null;
    /**
     * Assigned only inside getInstance, so instance methods that build user messages depend on
     * getInstance having run first.
     */
    private static MessageUtil messageUtil = null;
    /**
     * Change access checker used by getChangeModuleAccess; like messageUtil, it is set only in
     * getInstance.
     */
    private static AccessTheChange cmAcc = null;

    /**
     * Creates the singleton lazily under the class lock. ServiceDeskUtil.getInstance is called
     * before ServiceDeskUtil is asked for a registered worklog util, and a plain WorkLogUtil is
     * created when none is returned. The two helpers are fetched in the same block, so they are
     * set once with the instance and are not refreshed on later calls.
     */
    public static synchronized WorkLogUtil getInstance() throws Exception {
        if (workLogUtil == null) {
            ServiceDeskUtil.getInstance();
            workLogUtil = (WorkLogUtil) ServiceDeskUtil.getUtilClassInstance("WORKLOG_UTIL", null);
            if(workLogUtil == null) {
                workLogUtil = new WorkLogUtil();
            }
            messageUtil = MessageUtil.getInstance();
            cmAcc = AccessTheChange.getInstance();
        }
        return workLogUtil;
    }

    /**
     * Returns the mapping of html request parameters to WorkLogForm attributes.
     *
     * @throws java.lang.Exception
     */
    public Map getWorkLoghtmlTOJForm() throws Exception {
        // Keys are request parameter names and values are WorkLogForm attribute names; the
        // LinkedHashMap keeps entries in the order they are put.
        Map htmlTOJForm = new LinkedHashMap();
        htmlTOJForm.put("chargeid", "Chargeid");
        htmlTOJForm.put("createdtime", "Createdtime");
        htmlTOJForm.put("createdby", "Createdby");
        htmlTOJForm.put("technicianid", "Technicianid");
        htmlTOJForm.put("total_timespent", "Timespent");
        htmlTOJForm.put("tech_charge", "Tech_charge");
        htmlTOJForm.put("description", "Description");
        htmlTOJForm.put("other_charge", "Other_charge");
        htmlTOJForm.put("total_charge", "Total_charge");
        htmlTOJForm.put("ts_endtime", "Ts_endtime");
        htmlTOJForm.put("ts_starttime", "Ts_starttime");
        htmlTOJForm.put("module", "Module");
        htmlTOJForm.put("addTimeForLinkedRequests", "AddTimeForLinkedRequests");
        htmlTOJForm.put("markFirstResponse", "MarkFirstResponse");
        htmlTOJForm.put("inc_nonOperationalHours", "Inc_nonOperationalHours");
        htmlTOJForm.put("worklog_type", "Worklogtypeid");//No I18N

        htmlTOJForm.put("associatedEntity", "AssociatedEntity");
        htmlTOJForm.put("associatedEntityID", "AssociatedEntityID");

        // Each entity's ID arrives under a parameter named after the entity itself, the same
        // convention getWorkLogTechAllowedValues uses when it reads the ID from an input map under
        // the entity name.
        htmlTOJForm.put("request", "Requestid");
        htmlTOJForm.put("change", "Changeid");
        htmlTOJForm.put("problem", "Problemid");
        htmlTOJForm.put("task", "Taskid");

        // adding udf fields dynamically
        Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields")); // No I18N
        Iterator iter = udfMap.keySet().iterator();
        while (iter.hasNext()) {
            String udfName = (String) iter.next();
            htmlTOJForm.put(udfName, "UDFValue");
        }
        return htmlTOJForm;
    }

    /**
     * Returns the mapping of DB columns to WorkLogForm attributes.
     *
     * @throws java.lang.Exception
     */
    public Hashtable getWorkLogDBTOJForm() throws Exception {
        // Keys are Table:COLUMN names and values are WorkLogForm attributes; this map drives
        // loadFormToDO, updateFormToDO and updateDOTOForm throughout this class.
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("ChargesTable:CHARGEID", "Chargeid");
        dbToJForm.put("ChargesTable:CREATEDTIME", "Createdtime");
        dbToJForm.put("ChargesTable:CREATEDBY", "Createdby");
        dbToJForm.put("ChargesTable:TECHNICIANID", "Technicianid");
        dbToJForm.put("ChargesTable:TIMESPENT", "Timespent");
        dbToJForm.put("ChargesTable:TECH_CHARGE", "Tech_charge");
        dbToJForm.put("ChargesTable:DESCRIPTION", "Description");
        dbToJForm.put("ChargesTable:OTHER_CHARGE", "Other_charge");
        dbToJForm.put("ChargesTable:TOTAL_CHARGE", "Total_charge");
        dbToJForm.put("ChargesTable:TS_ENDTIME", "Ts_endtime");
        dbToJForm.put("ChargesTable:TS_STARTTIME", "Ts_starttime");
        dbToJForm.put("ChargesTable:INC_NONOPER_HOURS", "Inc_nonOperationalHours");
        // These two entries are not column mappings: uvhFKList holds an empty String array and
        // uvhPKColumn names ChargesTable:CHARGEID.
        dbToJForm.put("uvhFKList", new String[0]);//No I18N
        dbToJForm.put("uvhPKColumn", "ChargesTable:CHARGEID");//No I18N
        dbToJForm.put("ChargesTable:WORKLOGTYPEID", "Worklogtypeid");//No I18N

        // adding udf fields dynamically
        String udfTableName = MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"); // No I18N
        Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(udfTableName); // No I18N
        Iterator iter = udfMap.keySet().iterator();
        while (iter.hasNext()) {
            String udfName = (String) iter.next();
            Map udfValueMap = (Map) udfMap.get(udfName);
            dbToJForm.put(udfTableName + ":" + udfValueMap.get("column_name"), "UDFValue"); // No I18N
        }
        return dbToJForm; // No I18N
    }

    /**
     * Returns the DateTime attributes, including date type udf fields.
     *
     * @throws java.lang.Exception
     */
    private String[] dateTimeAttributes = new String[]{"Ts_endtime", "Ts_starttime",//No I18N
        "Createdtime"//No I18N
    };

    /**
     * Builds on a copy of the fixed array, so adding aliases never alters the shared field. A UDF
     * counts as a date when its key contains the lowercase text date, and its alias, not its key,
     * is added; a key such as udf_date1 contributes its alias, while one spelled Date in capitals
     * does not.
     */
    public List<String> getDateTimeAttributes() throws Exception {
        List<String> dateTimeAttr = new ArrayList<String>(Arrays.asList(dateTimeAttributes));
        Map udfAsMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"));//No I18N

        Iterator itr = udfAsMap.keySet().iterator();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            if (key.contains("date")) {//No I18N
                HashMap udfValues = (HashMap) udfAsMap.get(key);
                dateTimeAttr.add((String) udfValues.get("alias"));//No I18N
            }
        }
        return dateTimeAttr;
    }

    /**
     * Adds the LEFT joins shared by list and detail queries. A null associatedEntity joins all
     * three problem, change and request mapping tables, and a named entity joins only its own. The
     * task mapping join depends only on addTaskJoin. Because the joins are LEFT joins, a worklog
     * stays in the result even when it has no mapping row or UDF row.
     */
    private void addWorkLogSelectQueryJoins(SelectQueryImpl worklogDetailsQuery, Boolean addTaskJoin, String associatedEntity) throws Exception {
        worklogDetailsQuery.addJoin(new Join("ChargesTable", "WorkLogTypeDefinition", new String[]{"WORKLOGTYPEID"},//NO I18N
                new String[]{"WORKLOGTYPEID"}, Join.LEFT_JOIN));
        worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID")); //NO I18N
        // The type name is selected under the alias WORKLOGTYPE.
        worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "NAME", "WORKLOGTYPE")); //NO I18N

        if ("problem".equals(associatedEntity) || associatedEntity == null) {//No I18N
            worklogDetailsQuery.addJoin(new Join("ChargesTable", "ProblemToCharge", new String[]{"CHARGEID"},// No I18N
                new String[]{"CHARGEID"}, Join.LEFT_JOIN));
            worklogDetailsQuery.addSelectColumn(Column.getColumn("ProblemToCharge", "*"));//No I18N
        }
        if ("change".equals(associatedEntity) || associatedEntity == null) {//No I18N
            worklogDetailsQuery.addJoin(new Join("ChargesTable", "ChangeToCharge", new String[]{"CHARGEID"},// No I18N
                new String[]{"CHARGEID"}, Join.LEFT_JOIN));
            worklogDetailsQuery.addSelectColumn(Column.getColumn("ChangeToCharge", "*"));//No I18N
        }
        if ("request".equals(associatedEntity) || associatedEntity == null) {//No I18N
            worklogDetailsQuery.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[]{"CHARGEID"},// No I18N
                new String[]{"CHARGEID"}, Join.LEFT_JOIN));
            worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));//No I18N
        }
        if (addTaskJoin) {
            worklogDetailsQuery.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"},// No I18N
                new String[]{"CHARGEID"}, Join.LEFT_JOIN));
            worklogDetailsQuery.addSelectColumn(Column.getColumn("TaskToCharge", "*"));//No I18N
        }
        // for udf fields
        String udfTableName = MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"); // No I18N
        // The UDF table is linked through its WORKLOGID column to CHARGEID, the same link that
        // addWorkLogToDB and updateWorkLogTODB set before writing.
        worklogDetailsQuery.addJoin(new Join("ChargesTable", udfTableName, new String[]{"CHARGEID"},//No I18N
                new String[]{"WORKLOGID"}, Join.LEFT_JOIN));
        worklogDetailsQuery.addSelectColumn(Column.getColumn(udfTableName, "*"));
    }

    /**
     * Dispatches the worklog action given in the request and returns the view to forward to.
     *
     * @throws java.lang.Exception
     */
    public static String commonExecute(SDRequestWrapper request) throws Exception {
        String submit = request.getParameter("submitaction"); // No I18N
        String returnTo = "WorkLogList"; // No I18N

        // Only one of the add, update, delete or operational-hours branches runs. Delete and
        // operational-hours leave the view at WorkLogList.
        if ("AddNew".equals(submit) || "SaveAndAddNew".equals(submit)) { // No I18N
            returnTo = getInstance().addWorkLog(request);
        } else if ("UpdateWorkLog".equals(submit)) { // No I18N
            returnTo = getInstance().updateWorkLog(request);
        } else if("DeleteWorkLog".equals(submit)) { //No I18N
        	getInstance().deleteWorkLog(request);
        }else if("worklog_timetaken".equals(submit)) {
        	getInstance().getOperationalHours(request);
        }
        // Checked outside the chain above, so it sets the view on its own.
        if ("ViewWorkLog".equals(submit)) { // No I18N
            returnTo = getInstance().viewWorkLog(request);
        }

        String createNew = request.getParameter("createnew"); // No I18N
        // A createnew value of worklog overrides any view chosen above and yields AddWorkLog or
        // AuthError.
        if ("worklog".equals(createNew)) { // No I18N
            returnTo = getInstance().createNewWorkLog(request);
        }
        return returnTo;
    }

    /**
     * ChargesTable query with all columns and no joins, limited by its criteria to a CHARGEID of
     * -1.
     */
    public SelectQuery getRestrictedWorklogListQuery() throws Exception {
        SelectQuery worklogDetailsQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));//No I18N
        worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));//No I18N
        Criteria crit = new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), new Long(-1), QueryConstants.EQUAL);//No I18N
        worklogDetailsQuery.setCriteria(crit);
        return worklogDetailsQuery;
    }

    public SelectQueryImpl getWorkLogSelectQuery() throws Exception {
        // With no entity, all three entity mapping tables are joined as well as the task mapping.
        return getWorkLogSelectQuery(null);
    }

    /**
     * Used by getWorkLogDO for single-worklog lookups. The task join is always added so that
     * loadViewWorkLogForm can recognise a task worklog. CHARGEID is selected twice, once under the
     * alias Chargeid and once through the wildcard.
     */
    public SelectQueryImpl getWorkLogSelectQuery(String associatedEntity) throws Exception {
        SelectQueryImpl worklogDetailsQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));//No I18N
        worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID", "Chargeid"));//No I18N
        worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));//No I18N
        addWorkLogSelectQueryJoins(worklogDetailsQuery, true, associatedEntity);
        return worklogDetailsQuery;
    }

    public SelectQuery getWorkLogListSQL(String associatedEntity, Long associatedEntityID) throws Exception {
        // Adds the task join only when the entity is task.
        return getWorkLogListSQL(associatedEntity, associatedEntityID, false);
    }

    public SelectQuery getWorkLogListSQL(String associatedEntity, Long associatedEntityID, boolean isTaskIDEnabled) throws Exception {
        return getWorkLogListSQL(associatedEntity, associatedEntityID, isTaskIDEnabled, null);
    }

    /**
     * Throws an SD exception carrying the entity name when the user may not view the entity,
     * before any query is built. For entity task the task join is forced on; for other entities it
     * follows isTaskIDEnabled.
     */
    public SelectQuery getWorkLogListSQL(String associatedEntity, Long associatedEntityID, boolean isTaskIDEnabled, String from) throws Exception {

        if (!checkWorkLogListViewPermissions(associatedEntity, associatedEntityID)) {
            List paramsList = new ArrayList();
            paramsList.add(associatedEntity);
            throw messageUtil.constructSDException("sdp.api.worklog.entity.errormessage", paramsList); // No I18N
        }
        SelectQueryImpl worklogDetailsQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));//No I18N
        worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID", "Chargeid"));//No I18N
        worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));//No I18N

        boolean addTaskJoin = "task".equals(associatedEntity) ? true : isTaskIDEnabled;
        addWorkLogSelectQueryJoins(worklogDetailsQuery, addTaskJoin, associatedEntity);
        return getWLogListSQL(associatedEntity, associatedEntityID, worklogDetailsQuery);
    }

    /**
     * Replaces any criteria already on the query with the entity filter, then returns the form of
     * the query rewritten by RelationalAPI.getModifiedQuery.
     */
    public SelectQuery getWLogListSQL(String associatedEntity, Long associatedEntityID, SelectQuery worklogDetailsQuery) throws Exception {
        Criteria crit = getWorkLogListSQLCriteria(associatedEntity, associatedEntityID);
        worklogDetailsQuery.setCriteria(crit);
        worklogDetailsQuery = (SelectQueryImpl) (RelationalAPI.getInstance().getModifiedQuery(worklogDetailsQuery));
        return worklogDetailsQuery;
    }

    /**
     * Filters on the entity column of the entity's mapping table; for example, request 42 gives
     * WorkOrderToCharge.WORKORDERID = 42. A null ID returns null, which leaves the query
     * unfiltered.
     */
    private Criteria getWorkLogListSQLCriteria(String associatedEntity, Long associatedEntityID) throws Exception {
        String[] worklogMappingTableDetails = getWorkLogToEntityMappingTableDetails(associatedEntity);

        if (associatedEntityID != null) {//No I18N
            return new Criteria(Column.getColumn(worklogMappingTableDetails[0], worklogMappingTableDetails[1]), associatedEntityID, QueryConstants.EQUAL);//No I18N
        }
        return null;
    }

    /**
     * Computes the operational-hours time between the submitted start and end for display, without
     * saving anything. The site comes from the parent entity, but for a task the task's own site
     * replaces it, as in getStartTime and getEndTime.
     */
    public void getOperationalHours(SDRequestWrapper request ) throws Exception {
    	WorkLogForm form = new WorkLogForm();
    	SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, this.getWorkLoghtmlTOJForm());
    	Long siteId = TaskScopeUtils.getInstance().getTaskParentEntitySite(form.getAssociatedEntity(), form.getAssociatedEntityID());
    	if ( form.getAssociatedEntity().equals("task") ) {
    		TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(form.getAssociatedEntityID());
    		siteId = taskForm.getSiteid();
    	}
    	String timeSpent = WorkOrderTimerUtil.getInstance().getOperationalHours(form.getTs_starttime(), form.getTs_endtime(), siteId, false, false, false).toString();
    	form.setTimespent(timeSpent);
    	form.setChargeid(1L);
    	messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.worklog.timespent.calculated.successmessage")); //No I18N
    	request.setAttribute("WorkLogForm", form);//No I18N
    }
    
    /**
     * Order matters. The form is first validated and completed (technician, times, type,
     * timesheet), then permissions are checked, then the null-time rule, so the later checks see
     * the filled-in times. A failed step returns WorkLogList, in most cases with a message
     * attached. Exceptions, including the two timesheet ones, go to handleAddWorkLogException.
     */
    public String addWorkLog(SDRequestWrapper request) throws Exception {

        String returnTo = "WorkLogList";
        try {
            WorkLogForm form = getWorkLogForm();
            this.loadHTMLTOJForm(form, request);
            
            if (!validateWorklogFormEntries(form, request, null) ) {
                return returnTo;
            }
            if (!checkWorkLogPermissions(form, "AddNew", request)) {//No I18N
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.noprivilege")); // No I18N
                return returnTo;
            }
			// Runs after verifyTimeFields, which has already turned a sub-minute span into zero,
			// so such an entry is refused here when null time entries are disallowed.
			boolean allowed = allowNullTimeEntry(form);
			if (allowed == false) {
				request.setAttribute("StatusMessage", messageUtil.constructMSGForm("error", "sdp.common.worklog.nulltimeentry")); // No I18N
				return returnTo;
			}

            addWorkLog(form);
            // A responded time on the form after saving tells the view to refresh the request
            // details.
            if( form.getRequestRespondedTime() != null) {
                request.setAttribute("updateWorkorderDetails","true");
            }
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.worklog.addnew.successmessage")); // No I18N
            request.setAttribute("WorkLogForm", form); // No I18N
        } catch (Exception e) {
            handleAddWorkLogException(request, e);
        }
        return returnTo;
    }

    /**
     * Maps the two fixed messages thrown by checkIsAllowedToAddOrUpdateWorklog to user messages.
     * Any other exception is logged with its stack trace and passed to the generic handler.
     */
    public void handleAddWorkLogException(SDRequestWrapper request, Exception e) throws Exception {
        if ("Multiday Worklog Exception".equals(e.getMessage())) { //No I18N
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.msp.worklog.add.multiday")); // No I18N
        }
        else if("Timesheet Approved Exception".equals(e.getMessage())) { //No I18N
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.msp.worklog.add.timesheet.submit")); // No I18N
        }
        else {
            logger.log(Level.SEVERE, "Error Occuered While Adding Worklog" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }

    /**
     * A null ID means no timesheet holds the worklog or technician day, which counts as not
     * submitted or approved.
     */
    public boolean checkIsTimesheetSubmittedOrApproved(Long timesheetId) throws Exception {
        if(timesheetId != null) {
            Long statusId = TimesheetUtil.getInstance().getTimesheetStatus(timesheetId); //No I18N
            if(TimesheetUtil.APPROVED.equals(statusId) || TimesheetUtil.SUBMITTED.equals(statusId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A worklog may be deleted only when its timesheet, if it has one, is neither submitted nor
     * approved.
     */
    public boolean isAllowedToDeleteWorklog(Long worklogId) throws Exception {
        Long timesheetId = TimesheetUtil.getInstance().getWorklogTimesheetId(worklogId);
        return !checkIsTimesheetSubmittedOrApproved(timesheetId);
    }
    
    /**
     * Applies only when both start and end are set. Start and end are compared as calendar days in
     * the JVM default time zone; for example, 23:30 on one day to 00:30 the next differs in DATE
     * and throws unless multiday_worklog_addition is the string true. Unless
     * add_worklog_after_timesheet_approval is true, a worklog on a frozen timesheet can be saved
     * only if its timesheet fields are unchanged. Otherwise the save is blocked when the
     * technician's timesheet for the start date is frozen. Failures throw the fixed messages that
     * the handle methods match.
     */
    public void checkIsAllowedToAddOrUpdateWorklog(WorkLogForm form, DataObject dob) throws Exception {
        Long startDate = form.getTs_starttime();
        Long endDate = form.getTs_endtime();
        Long techId = form.getTechnicianid();
        
        if(startDate != null && endDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startDate);
            int startDay = cal.get(Calendar.DATE);
            int startMonth = cal.get(Calendar.MONTH);
            int startYear = cal.get(Calendar.YEAR);
            cal.setTimeInMillis(endDate);
            int endDay = cal.get(Calendar.DATE);
            int endMonth = cal.get(Calendar.MONTH);
            int endYear = cal.get(Calendar.YEAR);
            
            if(startDay != endDay || startMonth != endMonth || startYear != endYear) {//No I18N
                if(!"true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("multiday_worklog_addition"))) { // No I18N
                    throw new Exception("Multiday Worklog Exception"); // No I18N
                }
            }
            Long chargeId = form.getChargeid();
            Long techTimesheetId = TimesheetUtil.getInstance().getTechnicianTimesheetId(startDate, techId); // No I18N
            Long chargeTimesheetId = null;
            if(chargeId != null) { // No I18N
                chargeTimesheetId = TimesheetUtil.getInstance().getWorklogTimesheetId(chargeId); // No I18N
            }

            // Boolean.parseBoolean returns false for null or any text other than true, so the
            // locking rules below apply unless the setting is explicitly true.
            boolean modifyPostTimesheetSubmissionOrApproval = Boolean.parseBoolean(TimesheetUtil.getInstance().getTimesheetConfigValue("add_worklog_after_timesheet_approval")); // No I18N
            if(!modifyPostTimesheetSubmissionOrApproval) {
                boolean throwTimesheetApprovedEx = false;
                // When the worklog's own timesheet is frozen, the technician's timesheet is not
                // consulted at all; only a change of timesheet fields can then block the save.
                if (checkIsTimesheetSubmittedOrApproved(chargeTimesheetId)) {
                    // update worklog case (need to check if date, technician or time has been changed)
                    if (isTimesheetRelatedFieldsChanged(form, dob)) {
                        throwTimesheetApprovedEx = true;
                    }
                } else if (checkIsTimesheetSubmittedOrApproved(techTimesheetId)) {
                    // add worklog after submit/approval
                    throwTimesheetApprovedEx = true;
                }
                if (throwTimesheetApprovedEx) {
                    throw new Exception("Timesheet Approved Exception"); // No I18N
                }
            }
        }
    }
            
    /**
     * A null or empty DataObject is the add case and returns false, so only updates can trigger
     * the frozen-timesheet rejection through this path. A difference in start, end, technician or
     * time spent counts as a change, and the new time spent comes from an overridable method.
     */
    protected boolean isTimesheetRelatedFieldsChanged(WorkLogForm form, DataObject dob) throws Exception {
    	
    	/*
    	 * if dob is null then its a presumable add worklog and there is no need to further validate for change of fields
    	 */
    	if(dob != null && !dob.isEmpty()) {
    		Long prevStartTime = (Long) dob.getFirstValue("ChargesTable", "TS_STARTTIME"); // No I18N
    		Long prevEndTime = (Long) dob.getFirstValue("ChargesTable", "TS_ENDTIME"); // No I18N
    		Long prevTechTimeSpent = (Long) dob.getFirstValue("ChargesTable", "TIMESPENT"); // No I18N
    		Long prevTech = (Long) dob.getFirstValue("ChargesTable", "TECHNICIANID"); // No I18N
    		Long newTechTimeSpent = this.getNewTechTimeSpentFromForm(form);
    		// compare update worklog case, conditions -
    		if (isLongValueChanged(prevStartTime, form.getTs_starttime()) 
    				|| isLongValueChanged(prevEndTime, form.getTs_endtime()) 
    				|| isLongValueChanged(prevTech, form.getTechnicianid())
    				|| isLongValueChanged(prevTechTimeSpent, newTechTimeSpent)
    				) {// No /I18N
    			return true;
    		}
    	}
        return false;
    }
    
    /**
     * Compares nulls without failing. Both null counts as unchanged, while null against a value in
     * either direction counts as changed; for example, old 5000 and new null gives true. Each
     * change is logged at INFO with both values.
     */
    protected boolean isLongValueChanged(Long oldValue, Long newValue) throws Exception {
    	if(((oldValue == null) && (newValue == null)) || (oldValue != null && oldValue.equals(newValue))) {
    		return false;
    	}
    	logger.log(Level.INFO,"Long value changed from {0} to {1}", new Object[]{oldValue,newValue}); //NO I18N
		return true;
    }

    /**
     * A subclass can override this to supply a different time spent for the change comparison;
     * here it is the form's own value.
     */
    protected Long getNewTechTimeSpentFromForm(WorkLogForm form) throws Exception {
        return form.getTimespent();
    }

    /**
     * Fills the form from request parameters through the html map, including UDF parameters; a
     * subclass can override it.
     */
    protected void loadHTMLTOJForm(WorkLogForm form, SDRequestWrapper request) throws Exception {
        SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, this.getWorkLoghtmlTOJForm()); // No I18N
    }

    /**
     * Other methods here obtain their forms through this method, so a subclass can substitute its
     * own form type.
     */
    protected WorkLogForm getWorkLogForm() throws Exception {
        return new WorkLogForm();
    }

    /**
     * Runs the checks in a fixed order and stops at the first false: technician, then time fields
     * (which also fill in missing times), then type. The timesheet check runs last, only when
     * timesheets are enabled both globally and in the timesheet config, and it reports failure by
     * throwing. dob is null for adds and holds the stored worklog for updates.
     */
    protected Boolean validateWorklogFormEntries(WorkLogForm form, SDRequestWrapper request, DataObject dob) throws Exception {
        if ( !validateWorkLogTech(form, request) ) {
            return false;
        }
        if ( !verifyTimeFields(form, request, dob) ) {
            return false;
        }
        if ( !validateWorkLogType(form, request) ) {
            return false;
        }
        if(ServiceDeskUtil.IS_TIMESHEET_ENABLED) {
            if (Boolean.parseBoolean(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))) { // No I18N
                checkIsAllowedToAddOrUpdateWorklog(form, dob); //No I18N
            }
        }
        return true;
    }

    private Boolean validateWorkLogType(WorkLogForm form, SDRequestWrapper request) throws Exception {
        Long workLogTypeId = form.getWorklogtypeid();
        // Fails only when no type is given and the global Mandate_WorklogType setting is on.
        if(workLogTypeId == null && isWorkLogTypeMandatory()) {
            logger.log(Level.SEVERE, "Cannot create Worklog as Worklog Type has been made mandatory"); //NO I18N
            // A null request skips the user message; addWorkLog(WorkLogForm) calls this way and
            // throws instead.
            if(request != null) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.worklog.worklogtype.mandatory.error"));
            }
            return false;
        }
        return true;
    }

    public Boolean isWorkLogTypeMandatory() throws Exception {
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "Mandate_WorklogType");//NO I18N
    }

    /**
     * The technician must be a key of the allowed-technician map for the form's entity, so a null
     * or empty map rejects every technician.
     */
    private Boolean validateWorkLogTech(WorkLogForm form, SDRequestWrapper request) throws Exception {
        String entity = form.getAssociatedEntity();
        Long entityID = form.getAssociatedEntityID();
        Map useMap = getWorkLogAllowedTechs(entity, entityID);
        if (useMap == null || !useMap.keySet().contains(form.getTechnicianid())) {
            // technician is not allowed for this entity
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.worklog.technicianid.error")); // No I18N
            return false;
        }
        return true;
    }

    /**
     * For a task, the module and scope come from the task itself; for request, problem and change,
     * the entity name is the module and its site is the scope. A failed lookup returns an empty
     * map, which rejects every technician. Any other entity name passes a null module and scope to
     * getTaskUserList.
     */
    public Map getWorkLogAllowedTechs(String entity, Long entityID) throws Exception {
        String module = null;
        Long scopeId = null;
        if (entity.equals("task")) {
            TaskDetailsForm taskForm = null;
            try {
                taskForm = TaskUtils.getInstance().getTaskDetails(entityID);
            } catch (Exception e) {
                return new HashMap();
            }
            module = taskForm.getModule();
            scopeId = taskForm.getScopeid();
        } else if ("request".equals(entity) || "problem".equals(entity) || "change".equals(entity)) {//No I18N

            module = entity;
            try {
                scopeId = TaskScopeUtils.getInstance().getTaskParentEntitySite(module, entityID);
            } catch (Exception e) {
                return new HashMap();
            }
        }
        return CommonUtil.getInstance().getTaskUserList(module, scopeId);
    }

    /**
     * Verifies the time fields of the form and fills in the missing ones.
     * With start and end time given, the time spent is calculated from them;
     * with only one of them and a time spent, the other is calculated; with
     * neither, the current time is used as end time. Operational hours are
     * taken into account unless non operational hours are included. On edit
     * (dob present) an unchanged time spent is ignored.
     *
     * @param form
     * @param request
     * @param dob
     * @return false if the calculated time spent is negative
     */
    protected Boolean verifyTimeFields(WorkLogForm form, SDRequestWrapper request, DataObject dob) throws Exception {
        Long endtime = form.getTs_endtime();
        Long starttime = form.getTs_starttime();
        Long totaltimespent = form.getTimespent();//API
        // A positive time spent under one minute (60,000 ms) is treated as zero; for example,
        // 45,000 ms becomes 0.
        if ((totaltimespent > 0) && (totaltimespent < (60 * 1000))) {
            form.setTimespent(0L);
            totaltimespent = 0L;
        }

        // On edit, the stored values are loaded into a separate form. If the submitted time spent
        // equals the stored one, only the local copy is nulled, and the branches below treat it as
        // not entered. For example, an unchanged 3,600,000 ms with start and end moved two hours
        // apart leads to 7,200,000 ms being calculated and stored.
        if (dob != null) {

            WorkLogForm prevForm = getWorkLogForm();
            SDFormUtil.getInstance().updateDOTOForm(dob, prevForm, getWorkLogDBTOJForm());
            if (Objects.equals(prevForm.getTimespent(), form.getTimespent())) {
                totaltimespent = null;
            }
        }
        Long calctimespent = null;
        Boolean includeNonOperationalHrs = form.getInc_nonOperationalHours();
        // Captured once and used as the end time only when neither start nor end was given.
        Long endtimeToSet = System.currentTimeMillis();
        if (starttime != null && endtime != null) {
            //entering endtime and starttime
            calctimespent = getCalTimeSpent(form);
            
            // A negative span, with end before start, rejects the form without adding any message.
            if(calctimespent < 0) {
                return false;
            }
            
            // A positive entered time that differs from the span moves the end while the start
            // stays fixed. For example, start 09:00, end 12:00 and 2 hours entered, with
            // non-operational hours included, gives end 11:00.
            if (totaltimespent != null && totaltimespent > 0) {
                // the entered time spent takes precedence over the time difference
                if (!totaltimespent.equals(calctimespent)) {
                    form.setTs_endtime(getEndTime(form));
                }
            } else if (calctimespent < (60 * 1000) && resetTimeSpent(form)) {
                form.setTs_endtime(form.getTs_starttime());
                form.setTimespent(0L);
            } else {
                form.setTimespent(calctimespent);
            }


        } else if (starttime == null && endtime == null) {
            //entering timespent/difference
            endtime = endtimeToSet;

            // The end must be written to the form before getStartTime runs, because getStartTime
            // reads the end time from the form.
            form.setTs_endtime(endtime);
            starttime = getStartTime(form);

            form.setTs_starttime(starttime);

        } else if (endtime != null && totaltimespent != null && totaltimespent > 0) {

            //entering timespent and endtime
            starttime = getStartTime(form);
            // Start is derived backwards from the given end by the entered time.
            form.setTs_starttime(starttime);
        } else if (starttime != null && totaltimespent != null && totaltimespent > 0) {
            //entering timespent and starttime
            endtime = getEndTime(form);
            // End is derived forwards from the given start by the entered time.
            form.setTs_endtime(endtime);
        } else {
            // The remaining cases have one time and no positive time spent. Both times are set to
            // the one given and the time spent to zero; for example, only a start of 14:00 gives
            // start and end 14:00 with 0.
            endtime = (starttime != null) ? starttime : endtime;
            form.setTs_endtime(endtime);
            form.setTs_starttime(endtime);
            form.setTimespent(0L);

        }
        return true;
    }

    /**
     * With non-operational hours included, the span is the raw millisecond difference. Otherwise
     * WorkOrderTimerUtil counts operational hours at the parent entity's site; unlike getStartTime
     * and getEndTime, a task's own site is not substituted here.
     */
    public Long getCalTimeSpent(WorkLogForm form) throws Exception {

        Boolean includeNonOperationalHrs = form.getInc_nonOperationalHours();
        Long calctimespent = null;

        if (includeNonOperationalHrs) {
            calctimespent = (form.getTs_endtime() - form.getTs_starttime());
        } else {
            calctimespent = WorkOrderTimerUtil.getInstance().getOperationalHours(form.getTs_starttime(), form.getTs_endtime(), TaskScopeUtils.getInstance().getTaskParentEntitySite(form.getAssociatedEntity(), form.getAssociatedEntityID()), false, false, false);
        }
        return calctimespent;
    }

    /**
     * Works backwards from the end time. When non-operational hours count, it subtracts directly,
     * so end 12:00 minus 3,600,000 ms gives 11:00. Otherwise SLAUtil.findTime moves from the end
     * by the negated time spent at the site, and for a task the task's own site replaces the
     * parent entity's site.
     */
    private Long getStartTime(WorkLogForm form) throws Exception {
        Boolean includeNonOperationalHrs = form.getInc_nonOperationalHours();
        if (includeNonOperationalHrs) {
            return form.getTs_endtime() - form.getTimespent();
        } else {

            Long siteId = TaskScopeUtils.getInstance().getTaskParentEntitySite(form.getAssociatedEntity(), form.getAssociatedEntityID());

            if ( form.getAssociatedEntity().equals("task") ) {
                TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(form.getAssociatedEntityID());
                siteId = taskForm.getSiteid();
            }
            Long starttime = SLAUtil.getInstance().findTime(form.getTs_endtime(), -form.getTimespent(), siteId, false, false, false);
            return starttime;
        }
    }

    /**
     * Mirror of getStartTime. When non-operational hours count it adds directly, so 09:00 plus
     * 7,200,000 ms gives 11:00. Otherwise SLAUtil.findTime moves from the start by the positive
     * time spent at the site, and a task uses its own site.
     */
    public Long getEndTime(WorkLogForm form) throws Exception {
        Boolean includeNonOperationalHrs = form.getInc_nonOperationalHours();
        if (includeNonOperationalHrs) {
            return form.getTs_starttime() + form.getTimespent();
        } else {

        	Long siteId = TaskScopeUtils.getInstance().getTaskParentEntitySite(form.getAssociatedEntity(), form.getAssociatedEntityID());

        	if ( form.getAssociatedEntity().equals("task") ) {
        		TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(form.getAssociatedEntityID());
        		siteId = taskForm.getSiteid();
        	}
            Long endTime = SLAUtil.getInstance().findTime(form.getTs_starttime(), form.getTimespent(), siteId, false, false, false);
            return endTime;
        }
    }

    /**
     * Takes the entity and ID from the bound entity form when there is one, otherwise from the
     * first input map, where the ID sits under a key named after the entity. With neither present,
     * the entity stays the empty string and the ID null.
     */
    public Map getWorkLogTechAllowedValues(SDPAPIForm apiForm) throws Exception {
        Long assocentityID = null;
        String entity = "";
        if (apiForm.getEntityForm() != null) {
            WorkLogForm form = (WorkLogForm) apiForm.getEntityForm();
            entity = form.getAssociatedEntity();
            assocentityID = form.getAssociatedEntityID();
        } else {
            Map inputMap = apiForm.getEntityInputMap(0);
            if (inputMap.get("associatedEntity") != null) {
                entity = (String) inputMap.get("associatedEntity");
                if (inputMap.get(entity) != null) {
                    assocentityID = (Long) inputMap.get(entity);
                }
            }
        }

        return getWorkLogAllowedTechs(entity, assocentityID);
    }

    /**
     * A missing mandatory type throws, because there is no request to carry a message. After the
     * main insert, the same form is reused for each linked request the user may access: the charge
     * ID is cleared so that each insert creates a new row, and the entity ID is switched. The
     * returned ID is captured before that loop, so it is the first worklog's ID, while the form
     * ends with the last linked copy's values.
     */
    public Long addWorkLog(WorkLogForm form) throws Exception {
    	if(!this.validateWorkLogType(form, null)){
    		throw new Exception("Worklog Type is mandatory");
    	}
        addWorkLogToDB(form);
        Long returnID = form.getChargeid();
        // Copies are made only for request worklogs and only when the linked-requests flag is
        // non-null; the flag's value itself is not tested.
        if (form.getAddTimeForLinkedRequests() != null && "request".equals(form.getAssociatedEntity())) {//No I18N
            ArrayList al = WorkOrderUtil.getInstance().getLinkedRequests(form.getAssociatedEntityID());
            al = WorkOrderUtil.getInstance().checkUserPermissionForList(al);
            if (al.size() > 0) {
                for (int i = 0; i < al.size(); i++) {
                    form.setChargeid(null);
                    form.setAssociatedEntityID((Long) al.get(i));
                    addWorkLogToDB(form);
                }
            }
        }
        // After saving, the user's temporary inline image files are deleted by name with directory
        // traversal characters stripped. Failures are only logged and do not affect the saved
        // worklog.
        try {
            if (form.getInlineImages() != null) {
                String inlineImgs[] = form.getInlineImages();
                for (int i = 0; i < inlineImgs.length; i++) {
                    File dirPath = new File(System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "inline" + File.separator + "worklog" + File.separator + ServiceDeskUtil.getInstance().getUserId() + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(inlineImgs[i]));
                    dirPath.delete();
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting inline image from temporary folder " + e.getMessage()); //No I18N
        }
        return returnID;
    }

    protected DataObject getAddWorkLogDO(WorkLogForm form) throws Exception {
        // Builds the insert DataObject from the form through the DB map; a subclass can override
        // it.
        return SDFormUtil.getInstance().loadFormToDO(form, getWorkLogDBTOJForm());
    }

    /**
     * Recomputes charges, builds the DataObject, links it to its entity and inserts it. It then
     * refreshes the form from the inserted DataObject, so the charge ID that addWorkLog reads back
     * reflects what was stored.
     */
    protected void addWorkLogToDB(WorkLogForm form) throws Exception {
        checkWorkLogTech_TotalCharges(form);
        DataObject dob = getAddWorkLogDO(form); // No I18N

        String associatedEntity = form.getAssociatedEntity();
        Long associatedEntityID = form.getAssociatedEntityID();

        String udfTableName = MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"); // No I18N

        // A UDF row, when the form produced one, is tied to the worklog by setting its WORKLOGID
        // to the row's CHARGEID.
        if (dob.containsTable(udfTableName)) {
            dob.set(udfTableName, "WORKLOGID", dob.getFirstValue("ChargesTable", "CHARGEID")); // No I18N
        }

        // One mapping row is added per known entity, chosen by the entity. It copies CHARGEID from
        // the ChargesTable row in the same DataObject, so both rows are written together.
        if ("problem".equals(associatedEntity)) {
            Row row = new Row("ProblemToCharge");
            row.set("CHARGEID", dob.getFirstValue("ChargesTable", "CHARGEID"));
            row.set("PROBLEMID", associatedEntityID);
            dob.addRow(row);
        } else if ("change".equals(associatedEntity)) {
            Row row = new Row("ChangeToCharge");
            row.set("CHARGEID", dob.getFirstValue("ChargesTable", "CHARGEID"));
            row.set("CHANGEID", associatedEntityID);
            dob.addRow(row);
        } else if ("request".equals(associatedEntity)) {
            Row row = new Row("WorkOrderToCharge");
            row.set("CHARGEID", dob.getFirstValue("ChargesTable", "CHARGEID"));
            row.set("WORKORDERID", associatedEntityID);
            dob.addRow(row);
            // Request worklogs also update the request's response time from the form and stamp its
            // last update time; both happen before the insert runs.
            WorkOrderUtil.getInstance().setResponseTimeThroWorkLog(form);
            WorkOrderUtil.getInstance().setLastUpdateTimeInDB(associatedEntityID, WorkOrderUtil.WOAction.TECH_WORKLOG);
        } else if ("task".equals(associatedEntity)) {
            Row row = new Row("TaskToCharge");
            row.set("CHARGEID", dob.getFirstValue("ChargesTable", "CHARGEID"));
            row.set("TASKID", associatedEntityID);
            dob.addRow(row);
            // Task worklogs also get a row linking the charge to the task's parent entity.
            addWorkLogForTaskEntity(form, dob);
        }

        // The DataObject returned by add replaces the local one, and everything below reads from
        // it.
        dob = ResourcesUtil.getInstance().add(dob);
        SDFormUtil.getInstance().updateDOTOForm(dob, form, getWorkLogDBTOJForm());    // Updated WorkLogForm with DO after insert operation.
        CommonUtil.getInstance().updateImageURLInDOB(dob, form, false, false);
        String module = "";
        // For tasks, the task's module prefixes the history key and a task worklog notification
        // job is triggered; this relies on the form already carrying task details.
        if ("task".equals(associatedEntity)) {
            ArrayList notTypes = new ArrayList();
            notTypes.add("Notify_Task_Worklog");
            TaskDetailsForm form1 = (TaskDetailsForm) form.getTaskDetails();
            module += form1.getModule();
            NotifyUtil.getInstance().triggerNotification(form1, "Task", notTypes, JobExecutorEnum.TASK_NOTIFICATION_JOB, form1.getTaskID());
        }

        if(ServiceDeskUtil.IS_TIMESHEET_ENABLED) {
            if ("true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))) { // No I18N
                TimesheetUtil.getInstance().handleAddWorklogForTimesheet(form);
            }
        }
      
        // The history key is module plus entity plus worklog: a task under a change gives
        // changetaskworklog, and a request gives requestworklog.
        HistoryUtil.getInstance().createEntityHistory(null, form, module + form.getAssociatedEntity() + "worklog", "ADD", form.getChargeid());
        
        if( form.getRequestRespondedTime() != null) {
            // A responded time on the form adds a separate requestResponse history entry on the
            // request.
            HistoryUtil.getInstance().createEntityHistory(null, form, "requestResponse", "ADD", form.getAssociatedEntityID());
        }
        
    }

    /**
     * Reads the task's module and, when that module has a mapping table, adds a row linking the
     * task's associated entity to this charge. Index 1 is the entity column and index 2 the charge
     * column. Only release has an index 3, filled with the task's STAGEID from ReleaseToTasks. A
     * module without a mapping table gives null and no row.
     */
    private void addWorkLogForTaskEntity(WorkLogForm formObj, DataObject dob) throws Exception {
        DataObject taskDOB = TaskUtils.getInstance().getTaskDetailsDO(formObj.getAssociatedEntityID(), false);
        TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(formObj.getAssociatedEntityID(), taskDOB, false);
        String[] entityMappingTableDetails = getWorkLogToEntityMappingTableDetails(taskForm.getModule());
        if (entityMappingTableDetails != null) {
            Row row = new Row(entityMappingTableDetails[0]);
            row.set(entityMappingTableDetails[1], taskForm.getAssocentity());
            row.set(entityMappingTableDetails[2], dob.getFirstValue("ChargesTable", "CHARGEID"));
            if (taskForm.getModule().equals("release")) {
                row.set(entityMappingTableDetails[3], taskDOB.getFirstValue("ReleaseToTasks", "STAGEID"));
            }
            dob.addRow(row);
        }
    }

    /**
     * Loads the worklog given in the request for viewing or editing and
     * returns the view to forward to.
     *
     * @param request
     * @throws Exception
     * @return
     */
    public String viewWorkLog(SDRequestWrapper request) throws Exception {
        String returnTo = "WorkLogList";
        String worklogId = (String) request.getParameter("worklogid");
        try {

            // Goes through getInstance, so a registered subclass's loading logic is used.
            WorkLogForm worklogForm = getInstance().viewWorkLog(new Long(worklogId));
            Boolean permission = checkWorkLogViewPermissions(worklogForm);
            // A worklog whose entity the user cannot view raises the technician error, which is
            // handled below like any other failure.
            if (!permission) {
                throw messageUtil.constructSDException("sdp.worklog.technicianid.error");
            }
            request.setAttribute("WorkLogForm", worklogForm);

            String mode = (String) request.getParameter("mode");
            // Only the mode editworklog switches to the edit view; any other mode keeps the list
            // view.
            if (mode != null && mode.equals("editworklog")) {
                returnTo = "EditWorkLog";
            }

            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.worklog.viewworklog.success"));//No I18N
        } catch (Exception e) {
            // Failures, including a missing or non-numeric worklogid, are logged at INFO and
            // turned into a user message; the list view is still returned.
            logger.log(Level.INFO, "Exception while getting worklog details. Message ---> " + e.getMessage());
            messageUtil.handleServiceDeskException(request, e);
        }
        return returnTo;
    }

    public WorkLogForm viewWorkLog(Long worklogId) throws Exception {
        WorkLogForm form = getWorkLogForm();

        DataObject dob = getWorkLogDO(worklogId);

        // The charge ID is set before loading so that the not-found error can name the requested
        // ID.
        form.setChargeid(worklogId);
        this.loadViewWorkLogForm(dob, form);

        return form;
    }

    /**
     * Empty here; updateWorkLog calls it before stored values are loaded, so a subclass can seed
     * the form from the request.
     */
    protected void loadInitialParametersFromRequest(WorkLogForm form, SDRequestWrapper request) throws Exception {
    }

    /**
     * Copies stored columns into the form, then derives the association from the first mapping
     * table found. TaskToCharge is checked first because a task worklog also carries a mapping row
     * for the task's parent entity, added by addWorkLogForTaskEntity, and the task must win. A
     * DataObject without ChargesTable raises a not-found error that names the charge ID when the
     * form has one.
     */
    public void loadViewWorkLogForm(DataObject dob, WorkLogForm form) throws Exception {
        SDFormUtil.getInstance().updateDOTOForm(dob, form, this.getWorkLogDBTOJForm());

        if (!dob.containsTable("ChargesTable")) { //No I18N
            List paramsList = new LinkedList();
            if (form.getChargeid() != null) {
                paramsList.add(form.getChargeid().toString()); //No I18N
            }
            throw messageUtil.constructSDException("sdp.task.worklogid.notfound", paramsList); //No I18N
        }
        if (dob.containsTable("TaskToCharge")) {
            form.setAssociatedEntity("task");
            form.setAssociatedEntityID((Long) dob.getFirstValue("TaskToCharge", "TASKID"));
        } else if (dob.containsTable("ProblemToCharge")) {
            form.setAssociatedEntity("problem");
            form.setAssociatedEntityID((Long) dob.getFirstValue("ProblemToCharge", "PROBLEMID"));
        } else if (dob.containsTable("ChangeToCharge")) {
            form.setAssociatedEntity("change");
            form.setAssociatedEntityID((Long) dob.getFirstValue("ChangeToCharge", "CHANGEID"));
        } else if (dob.containsTable("WorkOrderToCharge")) {
            form.setAssociatedEntity("request");
            form.setAssociatedEntityID((Long) dob.getFirstValue("WorkOrderToCharge", "WORKORDERID"));
        }
    }

    /**
     * Returns the add worklog view if the user may add a worklog to the
     * entity given in the request, otherwise the authorization error view.
     *
     * @param request
     * @throws Exception
     * @return
     */
    public String createNewWorkLog(SDRequestWrapper request) throws Exception {

        String associatedEntity = request.getParameter("associatedEntity"); // No I18N
        String associatedEntityID = request.getParameter("associatedEntityID"); // No I18N

        // Both parameters must be present. The permission check runs without an operation, so task
        // editability or the entity's view and modify rights decide. A non-numeric ID throws to
        // the caller.
        if (associatedEntity != null && associatedEntityID != null && getInstance().checkWorkLogPermissions(associatedEntity, Long.parseLong(associatedEntityID), request, null)) {
            return "AddWorkLog"; // No I18N
        } else {
            // The error text is resolved in the current user's locale.
            Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
            SDResourceBundle bnd = new SDResourceBundle(locale);
            request.setAttribute("ErrorMsg", bnd.getString("sdp.common.noprivilege")); // No I18N
            return "AuthError"; // No I18N
        }
    }

    /**
     * Returns the DO for the worklogid.
     *
     * @param worklogId primary key of the worklog
     * @throws Exception
     * @return returns the DO for the worklogid.
     */
    public DataObject getWorkLogDO(Long worklogId) throws Exception {
        // Uses the detail query with all mapping and task joins, filtered to one CHARGEID. No
        // match gives a DataObject without ChargesTable, which loadViewWorkLogForm reports as not
        // found.
        SelectQueryImpl sql = getWorkLogSelectQuery();
        sql.setCriteria(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), worklogId, QueryConstants.EQUAL));//No I18N
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return dob;
    }

    /**
     * Updates the worklog given in the request and returns the view to
     * forward to, with the success or error message populated.
     *
     * @param request
     * @throws Exception
     * @return
     */
    public String updateWorkLog(SDRequestWrapper request) throws Exception {

        String returnTo = "WorkLogList";
        try {
            WorkLogForm presentForm = getWorkLogForm();
            // The stored worklog is read first; it supplies the previous values for validation and
            // the DataObject that is later updated.
            DataObject dob = getWorkLogDO(new Long(request.getParameter("chargeid")));

            loadInitialParametersFromRequest(presentForm, request);
            loadViewWorkLogForm(dob, presentForm);// loading previous form from the dataobject.
            // The first permission check uses the stored association, technician and creator,
            // before request values can change them.
            if (!checkWorkLogPermissions(presentForm, "Update", request)) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.noprivilege")); // No I18N
                return returnTo;
            }

            
            this.loadHTMLTOJForm(presentForm, request);

            if(!validateWorklogFormEntries(presentForm, request, dob)) {
                return returnTo;
            }
            // Checked again after the request values are merged and the times recalculated, so the
            // submitted association and technician must also be permitted.
            if (!checkWorkLogPermissions(presentForm, "Update", request)) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.noprivilege")); // No I18N
                return returnTo;
            }
            boolean allowed = allowNullTimeEntry(presentForm);
            if (allowed == false) {
                request.setAttribute("StatusMessage", messageUtil.constructMSGForm("error", "sdp.common.worklog.nulltimeentry")); // No I18N
                return returnTo;
            }
                // Moving the worklog to another entity is rejected inside updateWorkLogTODB by an
                // exception.
                updateWorkLogTODB(dob, presentForm);
                if( presentForm.getRequestRespondedTime() != null) {
                    request.setAttribute("updateWorkorderDetails","true");
                    // For updates, the requestResponse history entry is written here instead of in
                    // the DB method, as it is for adds.
                    HistoryUtil.getInstance().createEntityHistory(null, presentForm, "requestResponse", "ADD", presentForm.getAssociatedEntityID());
                }
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.worklog.update.successmessage")); // No I18N
            request.setAttribute("WorkLogForm", presentForm); // No I18N
        } catch (Exception e) {
            handleUpdateWorkLogException(request, e);
        }
        return returnTo;
    }

    /**
     * Same as the add handler, except that the timesheet message refers to the update case.
     */
    public void handleUpdateWorkLogException(SDRequestWrapper request, Exception e) throws Exception {
        if ("Multiday Worklog Exception".equals(e.getMessage())) { //No I18N
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.msp.worklog.add.multiday")); // No I18N
        }
        else if("Timesheet Approved Exception".equals(e.getMessage())) { //No I18N
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.msp.worklog.update.timesheet.submit")); // No I18N
        }
        else {
            logger.log(Level.SEVERE, "Error Occuered While Updating Worklog" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }

    /**
     * Loads the previous state from the DataObject before it is modified, so history and timesheet
     * handling get before and after forms. The entity and ID must match the stored association;
     * otherwise an association-change error is thrown and nothing is written. Charges are
     * recomputed from the new time and technician before the form is copied onto the DataObject.
     */
    public void updateWorkLogTODB(DataObject dob, WorkLogForm presentForm) throws Exception {
        WorkLogForm prevForm = getWorkLogForm();
        loadViewWorkLogForm(dob, prevForm);
        boolean sameAssociation = prevForm.getAssociatedEntity().equals(presentForm.getAssociatedEntity());
        if (sameAssociation && prevForm.getAssociatedEntityID().equals(presentForm.getAssociatedEntityID())) {
            checkWorkLogTech_TotalCharges(presentForm);
            dob = getUpdateWorkLogDO(dob, presentForm); // No I18N

            String udfTableName = MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"); // No I18N
            if (dob.containsTable(udfTableName)) {
                dob.set(udfTableName, "WORKLOGID", dob.getFirstValue("ChargesTable", "CHARGEID")); // No I18N
            }

            dob = ResourcesUtil.getInstance().update(dob);
            CommonUtil.getInstance().updateImageURLInDOB(dob, presentForm, false);
            // The description is read back from the updated DataObject after image URLs are
            // processed, so the form holds the stored text.
            presentForm.setDescription( (String) dob.getFirstValue("ChargesTable", "DESCRIPTION"));
            String module = "";
            if ("task".equals(presentForm.getAssociatedEntity())) {//No I18N
                TaskDetailsForm form1 = (TaskDetailsForm) presentForm.getTaskDetails();
                module += form1.getModule();
            } else if ("request".equals(presentForm.getAssociatedEntity())) {//No I18N
                // Request worklogs refresh the response time and last update time, as they do on
                // add.
                WorkOrderUtil.getInstance().setResponseTimeThroWorkLog(presentForm);
                WorkOrderUtil.getInstance().setLastUpdateTimeInDB(presentForm.getAssociatedEntityID(), WorkOrderUtil.WOAction.TECH_WORKLOG);
            }

            if(ServiceDeskUtil.IS_TIMESHEET_ENABLED) {
                if ("true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))) { // No I18N
                    TimesheetUtil.getInstance().handleWorklogUpdateOrDeleteForTimesheet(presentForm.getChargeid(), false, prevForm, presentForm);
                }
            }

            // The history compares prevForm with presentForm under the module-prefixed key.
            HistoryUtil.getInstance().createEntityHistory(prevForm, presentForm, module + presentForm.getAssociatedEntity() + "worklog", "UPDATE", presentForm.getChargeid());
        } else {
            throw messageUtil.constructSDException("sdp.api.worklog.association.change.failed"); // No I18N
        }
    }

    protected DataObject getUpdateWorkLogDO(DataObject dob, WorkLogForm presentForm) throws Exception {
        // Copies the form onto the stored DataObject with addRow set to true; the three-argument
        // overload lets callers choose this flag.
        return SDFormUtil.getInstance().updateFormToDO(dob, presentForm, this.getWorkLogDBTOJForm(), true);
    }

    protected DataObject getUpdateWorkLogDO(DataObject dob, WorkLogForm presentForm, boolean addRow) throws Exception {
        return SDFormUtil.getInstance().updateFormToDO(dob, presentForm, this.getWorkLogDBTOJForm(), addRow);
    }

    /**
     * Handles each ticked checkbox ID in turn: the worklog is loaded, the user must pass the
     * Delete permission check, and its timesheet must not be frozen. Results are reported as two
     * messages listing successful and failed IDs, for example [101, 102]. An exception on any ID
     * ends the loop and goes to the generic handler, and worklogs already deleted stay deleted.
     */
    public void deleteWorkLog(SDRequestWrapper request) throws Exception {
        try {
            String[] ids = request.getParameterValues("checkbox"); // No I18N
            ArrayList failedList = new ArrayList<>();
            ArrayList successList = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                Long worklogid = new Long(ids[i]);
                WorkLogForm form = viewWorkLog(worklogid);
                if (!checkWorkLogPermissions(form, "Delete", request)) {
                    failedList.add(worklogid);
                }else if(isAllowedToDeleteWorklog(worklogid)) {
                    deleteWorkLog(worklogid, form);
                    successList.add(worklogid);
                } else {
                    failedList.add(worklogid);
                }
            }
            if (successList.size() > 0) {
                String[] tempStr = {successList.toString()};
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.worklog.delete.successmessage", tempStr));
            }
            if (failedList.size() > 0) {
                String[] tempStr = {failedList.toString()};
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.operation.autherror", tempStr));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While Deleting Worklog" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }

    }

    /**
     * Timesheet handling runs before the row is removed. The delete is done by CHARGEID criteria
     * through ResourcesUtil. The history entry uses the form loaded before deletion, with the task
     * module prefix for task worklogs.
     */
    public void deleteWorkLog(Long worklogid, WorkLogForm form) throws Exception {
        
        if(ServiceDeskUtil.IS_TIMESHEET_ENABLED) {
            if ("true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))) { // No I18N
                    TimesheetUtil.getInstance().handleWorklogUpdateOrDeleteForTimesheet(worklogid, true);
            }
        }
        Criteria crit = new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), worklogid, QueryConstants.EQUAL);//No I18N
        ResourcesUtil.getInstance().delete(crit);
        String module = "";
        if ("task".equals(form.getAssociatedEntity())) {
            TaskDetailsForm form1 = (TaskDetailsForm) form.getTaskDetails();
            module += form1.getModule();
        }
        HistoryUtil.getInstance().createEntityHistory(null, form, module + form.getAssociatedEntity() + "worklog", "DELETE", form.getChargeid());

    }

    /**
     * The technician charge is the technician's value from getUserCostMap divided by 60, times
     * whole minutes of time spent. The Long division drops partial minutes: 5,400,000 ms is 90
     * minutes, and a value of 30.0 gives 0.5 x 90 = 45.0, while 90,500 ms counts as 1 minute. The
     * total charge adds the other charge to the technician charge.
     */
    protected void checkWorkLogTech_TotalCharges(WorkLogForm form) throws Exception {
        Long techId = form.getTechnicianid();
        ArrayList tech = new ArrayList();
        tech.add(techId);
        HashMap techMap = CommonUtil.getInstance().getUserCostMap(tech);
        Double tech_charge = (((Double) techMap.get(techId)) / 60) * ((form.getTimespent()) / (1000 * 60));
        Double other_charge = form.getOther_charge();
        form.setTech_charge(tech_charge);
        form.setTotal_charge(tech_charge + other_charge);
    }

    /**
     * Checks if the user has access to perform the operation on the worklog.
     *
     * @param form
     * @param operation
     * @param req
     * @throws Exception
     * @return
     */
    public Boolean checkWorkLogPermissions(WorkLogForm form, String operation, SDRequestWrapper req) throws Exception {
        String associatedEntity = form.getAssociatedEntity();
        Long associatedEntityID = form.getAssociatedEntityID();
        TaskDetailsForm taskForm = (TaskDetailsForm) form.getTaskDetails();
        Boolean hasAccess = checkWorkLogPermissions(associatedEntity, associatedEntityID, req, taskForm, operation, form);
        // For request worklogs, on any operation other than AddNew, access granted above is
        // narrowed to the creator, the worklog's technician, or a user with the
        // DeletingOthersTimeEntry role. For example, another technician who has ModifyRequests but
        // lacks that role is refused.
        if (hasAccess && "request".equals(associatedEntity) && !"AddNew".equals(operation)) {//No I18N
            Long loginUser = ServiceDeskUtil.getInstance().getUserId();
            if (form.getCreatedby().equals(loginUser) || form.getTechnicianid().equals(loginUser) || (req.isUserInRole("DeletingOthersTimeEntry"))) {//No I18N
                hasAccess = true;
            } else {
                hasAccess = false;
            }
        }
        return hasAccess;
    }

    public Boolean checkWorkLogPermissions(String associatedEntity, Long associatedEntityID, SDRequestWrapper req) throws Exception {
        return checkWorkLogPermissions(associatedEntity, associatedEntityID, req, null);
    }

    public Boolean checkWorkLogPermissions(String associatedEntity, Long associatedEntityID, SDRequestWrapper req, TaskDetailsForm taskForm) throws Exception {
        // Without an operation or worklog form, the owner rule for request-module tasks never
        // applies.
        return checkWorkLogPermissions(associatedEntity, associatedEntityID, req, taskForm, null, null);
    }

    /**
     * For a task, the task is loaded if not supplied. A request-module task with an operation
     * other than AddNew follows the same owner-or-role rule as request worklogs; otherwise the
     * task's editable flag decides, and any exception denies access. Request and problem need view
     * access to the entity and then the ModifyRequests or ModifyProblems role. Change asks the
     * change access check for edit and returns at once, so the request attribute is not set on
     * that path. Any other entity is denied.
     */
    public Boolean checkWorkLogPermissions(String associatedEntity, Long associatedEntityID, SDRequestWrapper req, TaskDetailsForm taskForm, String operation, WorkLogForm worklogForm) throws Exception {
        Boolean hasAccess = false;
        if (("task".equals(associatedEntity))) {//No I18N
            try {
                if (taskForm == null) {
                    taskForm = TaskUtils.getInstance().getTaskDetails(associatedEntityID);
                }
                if (operation != null && "request".equals(taskForm.getModule()) && !"AddNew".equals(operation)) {//No I18N
                    Long loginUser = ServiceDeskUtil.getInstance().getUserId();
                    if (worklogForm.getCreatedby().equals(loginUser) || worklogForm.getTechnicianid().equals(loginUser) || (req.isUserInRole("DeletingOthersTimeEntry"))) { //No I18N
                        hasAccess = true;
                    }
                } else {
                    hasAccess = taskForm.isTaskEditable();
                }
            } catch (Exception e) {
                hasAccess = false;
            }
        } else {
            String roleToCheck = "";
            if ("request".equalsIgnoreCase(associatedEntity) || "problem".equalsIgnoreCase(associatedEntity) || "change".equalsIgnoreCase(associatedEntity)) {
                TaskScopeUtils.getInstance();
                hasAccess = TaskScopeUtils.userAllowedToViewEntity(associatedEntity, associatedEntityID);
            }
            if (hasAccess) {
                if ("request".equals(associatedEntity)) {//No I18N
                    roleToCheck = "ModifyRequests";//No I18N
                } else if ("problem".equals(associatedEntity)) {
                    roleToCheck = "ModifyProblems";//No I18N
                } else if ("change".equals(associatedEntity)) {
                    hasAccess = getChangeModuleAccess(associatedEntityID, "edit"); //No I18N
                    return hasAccess;
                }
                if (req.isUserInRole(roleToCheck)) {
                    hasAccess = true;
                } else {
                    hasAccess = false;
                }
            }
        }
        // The first result computed in a request is kept in the WorkLogEditable attribute; later
        // checks in the same request do not overwrite it.
        if (req.getAttribute("WorkLogEditable") == null) {
            req.setAttribute("WorkLogEditable", hasAccess);
        }
        return hasAccess;
    }

    public boolean checkWorkLogViewPermissions(WorkLogForm worklogForm) throws Exception {
        String assocEntity = worklogForm.getAssociatedEntity();
        Long associatedEntityID = worklogForm.getAssociatedEntityID();
        // Viewing a single worklog follows the same rule as viewing its entity's worklog list.
        return checkWorkLogListViewPermissions(assocEntity, associatedEntityID);
    }

    /**
     * A task is viewable when its details load without an exception. Request, problem and change
     * defer to the scope check, and any other entity is not viewable.
     */
    public boolean checkWorkLogListViewPermissions(String entity, Long associatedEntityID) throws Exception {
        Boolean permission = false;
        if (entity.equals("task")) {
            try {
                TaskDetailsForm taskform = TaskUtils.getInstance().getTaskDetails(associatedEntityID);
                permission = true;
            } catch (Exception e) {
                permission = false;
            }
        } else if ("request".equalsIgnoreCase(entity) || "problem".equalsIgnoreCase(entity) || "change".equalsIgnoreCase(entity)) {
            TaskScopeUtils.getInstance();
            permission = TaskScopeUtils.userAllowedToViewEntity(entity, associatedEntityID);
        }
        return permission;
    }

    /**
     * Reads the current user's permissions at the Implementation stage from the change access
     * checker and takes the MAIN table. Edit and view return their flags, and any other operation
     * returns false.
     */
    private static boolean getChangeModuleAccess(Long assocEntityId, String operation) throws Exception {
        boolean allowed = false;
        Long userIdL = ServiceDeskUtil.getInstance().getUserId(); //No I18N
        HashMap<String, Hashtable> authVals = cmAcc.getUIPermissionsWithoutStage(null, null, assocEntityId.toString(), cmAcc.getStageId("Implementation"), userIdL); //No I18N
        Hashtable<String, Boolean> mainVals = authVals.get("MAIN"); //No I18N
        if (operation.equals("edit")) {//No I18N
            allowed = mainVals.get("edit"); //No I18N
        } else if (operation.equals("view")) { //No I18N
            allowed = mainVals.get("view"); //No I18N
        }
        return allowed;
    }

    public CVTableModel getRequestCostCVModel(String assocEntityID) throws Exception {
        return getRequestCostCVModel(assocEntityID, null);
    }

    /**
     * Builds the request's worklog list, which throws if the user cannot view the request. It
     * joins AaaUser on TECHNICIANID for the technician's ID and first name, sorts by CHARGEID
     * ascending and applies Range(1, -1). Errors are printed and rethrown.
     */
    public CVTableModel getRequestCostCVModel(String assocEntityID, String chargeID) throws Exception {
        CVTableModel model = null;
        try {
            SelectQuery sqi = getWorkLogListSQL("request", new Long(assocEntityID));
            String baseTblCol1[] = new String[]{"TECHNICIANID"}; //No I18N
            String refTblCol1[] = new String[]{"USER_ID"};  //No I18N
            Join join1 = new Join("ChargesTable", "AaaUser", baseTblCol1, refTblCol1, Join.LEFT_JOIN); //No I18N
            sqi.addJoin(join1);
            sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "TechnicianID")); //No I18N
            sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "TechnicianName")); //No I18N

            Column col = Column.getColumn("ChargesTable", "CHARGEID");//No I18N
            SortColumn sc = new SortColumn(col, true);
            sqi.addSortColumn(sc);
            Range range = new Range(1, -1);
            sqi.setRange(range);
            // The request criteria is present here because an entity ID is always passed, so and()
            // has a base to extend when a single chargeID is requested.
            Criteria criteria = sqi.getCriteria();
            if (chargeID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeID, QueryConstants.EQUAL)); //No I18N
            }
            sqi.setCriteria(criteria);
            model = HdSelectQueryUtil.getInstance().getTableModel(sqi);
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    public Boolean hasWorkLogForTask(Long taskID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("TaskToCharge", "TASKID"), taskID, QueryConstants.EQUAL);//No I18N
        DataObject dob = (DataObject) DataAccessUtil.getInstance().get("TaskToCharge", crit);
        // True when any TaskToCharge row references the task.
        return dob.containsTable("TaskToCharge");//No I18N

    }

    public boolean isWorklogAddedForEntity(String entity, Long entityID) throws Exception {
        // The entity name is lowercased before lookup, so Request and request behave alike; the
        // result is true when any mapping row references the entity.
        String[] mappingTableDetails = getWorkLogToEntityMappingTableDetails(entity.toLowerCase());
        Criteria mappingEntryCriteria = new Criteria(Column.getColumn(mappingTableDetails[0], mappingTableDetails[1]), entityID, QueryConstants.EQUAL);//No I18N
        DataObject mappingEntryDOB = DataAccessUtil.getInstance().get(mappingTableDetails[0], mappingEntryCriteria);
        return mappingEntryDOB.containsTable(mappingTableDetails[0]);
    }

    /**
     * Each array holds the mapping table, the entity ID column and the charge ID column, and
     * release adds a stage column as a fourth entry. An unknown module returns null.
     */
    private String[] getWorkLogToEntityMappingTableDetails(String module) throws Exception {
        Map worklogMappingTableDetails = new HashMap();
        worklogMappingTableDetails.put("task", new String[]{"TaskToCharge", "TASKID", "CHARGEID"});  //No I18N
        worklogMappingTableDetails.put("change", new String[]{"ChangeToCharge", "CHANGEID", "CHARGEID"});  //No I18N
        worklogMappingTableDetails.put("problem", new String[]{"ProblemToCharge", "PROBLEMID", "CHARGEID"}); //No I18N
        worklogMappingTableDetails.put("request", new String[]{"WorkOrderToCharge", "WORKORDERID", "CHARGEID"}); //No I18N
        worklogMappingTableDetails.put("release", new String[]{"ReleaseToCharge", "RELEASEID", "CHARGEID", "STAGEID"}); //No I18N
        return (String[]) ((String[]) worklogMappingTableDetails.get(module));
    }
    
    public String getWorklogCnt(Long entityId, String module) throws Exception {
        // Request, problem and change count their own worklogs plus those on their tasks through
        // getWorklogCountForHeader; other modules count the rows of the permission-checked list
        // query. Either way the result is a space followed by the count in parentheses, for
        // example (3).
        if("request".equals(module) || "problem".equals(module) || "change".equals(module))//No I18N
        {
            return " (" + getWorklogCountForHeader(entityId, module) + ")";
        }
        else
        {
            SelectQuery sql = getWorkLogListSQL(module, entityId);
            CVTableModel model = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
            return " (" + model.getTotalRecordsCount() + ")";
        }
    }

    /**
     * Runs two COUNT queries on one connection: worklogs attached to the entity's tasks, joined
     * through TaskToCharge and the entity-to-task table, and worklogs mapped directly to the
     * entity. Both queries get the helpdesk criteria first. The task count is skipped when
     * isMSPOrSCP is true, so only direct worklogs are counted there. For example, 2 task worklogs
     * and 3 direct ones give 5. Result sets and the connection are closed in finally, even on
     * failure.
     */
    public int getWorklogCountForHeader(Long entityId, String module) throws Exception {
        HashMap<String, String[]> hash = new HashMap<>();
        // Each array holds the task mapping table, its task column and its entity column, then the
        // charge mapping table, its charge column and its entity column.
        hash.put("request", new String[]{"WorkOrderToTaskDetails", "TASKID", "WORKORDERID", "WorkOrderToCharge", "CHARGEID", "WORKORDERID"});//No I18N
        hash.put("problem", new String[]{"ProblemToTaskDetails", "TASKID", "PROBLEMID", "ProblemToCharge", "CHARGEID", "PROBLEMID"});//No I18N
        hash.put("change", new String[]{"ChangeToTaskDetails", "TASKID", "CHANGEID", "ChangeToCharge", "CHARGEID", "CHANGEID"});//No I18N

        SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));//No I18N
        taskQuery.addSelectColumn((Column.getColumn("ChargesTable", "CHARGEID")).count());//No I18N
        taskQuery.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));//No I18N
        taskQuery.addJoin(new Join("TaskToCharge", hash.get(module)[0], new String[]{"TASKID"}, new String[]{hash.get(module)[1]}, Join.INNER_JOIN));//No I18N
        taskQuery.setCriteria(new Criteria(Column.getColumn(hash.get(module)[0], hash.get(module)[2]), entityId, QueryConstants.EQUAL));//No I18N

        SelectQuery chargesQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));//No I18N
        chargesQuery.addSelectColumn((Column.getColumn("ChargesTable", "CHARGEID")).count());//No I18N
        chargesQuery.addJoin(new Join("ChargesTable", hash.get(module)[3], new String[]{"CHARGEID"}, new String[]{hash.get(module)[4]}, Join.INNER_JOIN));//No I18N
        chargesQuery.setCriteria(new Criteria(Column.getColumn(hash.get(module)[3], hash.get(module)[5]), entityId, QueryConstants.EQUAL));//No I18N

        Connection c = null;
        DataSet taskDS = null, chargesDS = null;
        int count = 0;
        try {
            c = RelationalAPI.getInstance().getConnection();
            MDHSettings.getInstance().updateHelpdeskCriteria(chargesQuery);
            MDHSettings.getInstance().updateHelpdeskCriteria(taskQuery);
            taskDS = RelationalAPI.getInstance().executeQuery(taskQuery, c);
            chargesDS = RelationalAPI.getInstance().executeQuery(chargesQuery, c);
            if(! ServiceDeskUtil.getInstance().isMSPOrSCP()){
                // A COUNT query without grouping returns one row, so the assignment here and the
                // addition below each take that single value.
                while (taskDS.next()) {
                    count = taskDS.getInt(1);
                }
            }
                while (chargesDS.next()) {
                    count = count + chargesDS.getInt(1);
                }
        } finally {
            DBUtilities.closeQuietly(taskDS);
            DBUtilities.closeQuietly(chargesDS);
            DBUtilities.closeQuietly(c);
        }
        return count;
    }

    public HashMap getAllWorkLogTypes() throws Exception{
    	// Returns only active types, since no charge is given.
    	return getAllWorkLogTypes(null);
    }
    
    /**
     * Name-to-ID map, built on first use. generateWorkLogTypeMap fills this entry with every type,
     * including deleted ones.
     */
    public HashMap getAllWorkLogTypesRevMap() throws Exception{
    	HashMap allTypesMap = (HashMap) CacheUtil.getFromCache("ALL_ACTIVE_WORKLOGTYPES_NAME_ID_MAP");
    	if(allTypesMap == null){
    		this.generateWorkLogTypeMap();
        	return  (HashMap) CacheUtil.getFromCache("ALL_ACTIVE_WORKLOGTYPES_NAME_ID_MAP");
    	}
    	return allTypesMap;
    }
    
    /**
     * When a charge is given, its type is looked up so it can be included even if that type has
     * since been deleted.
     */
    public HashMap getAllWorkLogTypes(Long chargeId) throws Exception{
    	Long workLogTypeId = null;
    	if(chargeId != null){
    		workLogTypeId =(Long) DBUtilities.getInstance().getResultObject("ChargesTable", new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeId, QueryConstants.EQUAL), "WORKLOGTYPEID");
    	}
    	return getAllWorkLogTypesIncluding(workLogTypeId);
    }

	/**
	 * Uses the cached active map and builds the caches on a miss. If the given type is not active,
	 * a clone of the cached map gets that type added, so the shared cache entry stays unchanged.
	 * The clone is a LinkedHashMap, like what generateWorkLogTypeMap stores, so name order is kept
	 * with the extra type at the end.
	 */
	private HashMap getAllWorkLogTypesIncluding(Long workLogTypeId) throws Exception{
    	HashMap allTypesMap = (HashMap) CacheUtil.getFromCache("ALL_ACTIVE_WORKLOGTYPES");
    	if(allTypesMap == null){
    		this.generateWorkLogTypeMap();
        	allTypesMap =  (HashMap) CacheUtil.getFromCache("ALL_ACTIVE_WORKLOGTYPES");
    	}
    	if(workLogTypeId != null && !allTypesMap.containsKey(workLogTypeId)){// case where chargeid is present but worklogtypeid is not in the active map
    		allTypesMap = (LinkedHashMap)(allTypesMap.clone());
    		HashMap allActiveMap =  (HashMap) CacheUtil.getFromCache("ALL_WORKLOGTYPES");
    		allTypesMap.put(workLogTypeId, (String) allActiveMap.get(workLogTypeId));
    	}
    	return allTypesMap;
    }
    
    /**
     * Builds three cache entries in one pass over the type rows, sorted by name: ID to name for
     * all types, ID to name for types whose ISDELETED is null or false, and name to ID for all
     * types. Each entry is added with WorkLogTypeDefinition as its table list. With no rows, the
     * same empty map is stored under all three keys, so later reads find an entry rather than
     * null.
     */
    public void generateWorkLogTypeMap() throws Exception {
    	DataObject dObject = getAllWorkLogTypesAsDO();
    	Criteria criteria = new Criteria(Column.getColumn("WorkLogTypeDefinition", "ISDELETED"), true, QueryConstants.NOT_EQUAL);
    	Iterator wLogTypeRows = dObject.getRows("WorkLogTypeDefinition");
    	ArrayList tableNames = new ArrayList();//No I18N
        tableNames.add("WorkLogTypeDefinition");//No I18N
        // Constructing worklogtypeid and its name as hashmap to avoid multiple db operations
        if(wLogTypeRows.hasNext()){
	        HashMap allTypesMap = new LinkedHashMap();
	        HashMap allRevTypesMap = new LinkedHashMap();
	        HashMap allActiveMap = new LinkedHashMap();
        	Long typeId = null ;
        	String typeName = null;
        	Boolean isDeleted;
        	Row typeRow = null;
    		while (wLogTypeRows.hasNext()) {
        		typeRow = (Row) wLogTypeRows.next();
        		typeId = (Long) typeRow.get("WORKLOGTYPEID");
        		typeName = (String) typeRow.get("NAME");        		
        		isDeleted = (Boolean) typeRow.get("ISDELETED");
        		allTypesMap.put(typeId, typeName);
        		allRevTypesMap.put(typeName, typeId);
        		if(isDeleted == null || !isDeleted){
	        		allActiveMap.put(typeId, typeName);
        		}
        	}
        	CacheUtil.addToCache("ALL_WORKLOGTYPES", allTypesMap, tableNames);//No I18N     	
        	CacheUtil.addToCache("ALL_ACTIVE_WORKLOGTYPES", allActiveMap, tableNames);
        	CacheUtil.addToCache("ALL_ACTIVE_WORKLOGTYPES_NAME_ID_MAP", allRevTypesMap, tableNames);
        }else{
        	HashMap allTypesMap = new LinkedHashMap();//No I18N
        	CacheUtil.addToCache("ALL_WORKLOGTYPES", allTypesMap, tableNames);//No I18N     	
        	CacheUtil.addToCache("ALL_ACTIVE_WORKLOGTYPES", allTypesMap, tableNames);
        	CacheUtil.addToCache("ALL_ACTIVE_WORKLOGTYPES_NAME_ID_MAP", allTypesMap, tableNames);
        }
    }
    
    /**
     * Reads every type row sorted by name ascending and caches the DataObject, which gives the
     * derived maps their name order.
     */
    private DataObject getAllWorkLogTypesAsDO() throws Exception {
    	DataObject dObject = (DataObject) CacheUtil.getFromCache("ALL_WORKLOGTYPES_DO");
        if ( dObject == null ) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkLogTypeDefinition"));//No I18N
            Column nameColumn = Column.getColumn("WorkLogTypeDefinition", "NAME");//NO I18N
            query.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "*"));//No I18N
            query.addSortColumn(new SortColumn(nameColumn, true));
            dObject = DataAccessUtil.getInstance().get(query);
            ArrayList tableNames = new ArrayList();//No I18N
            tableNames.add("WorkLogTypeDefinition");//No I18N
            CacheUtil.addToCache("ALL_WORKLOGTYPES_DO", dObject, tableNames);//No I18N
        }
    	return dObject;
    }

    /**
     * Reads the charge's type ID and returns its name from the all-types map, so a deleted type's
     * name is still returned; a charge without a type gives null.
     */
    public String getWorkLogType(Long chargeId) throws Exception {
    	Long workLogTypeId =(Long) DBUtilities.getInstance().getResultObject("ChargesTable", new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeId, QueryConstants.EQUAL), "WORKLOGTYPEID");
		if(workLogTypeId != null){
        	HashMap workLogTypesMap = (HashMap) CacheUtil.getFromCache("ALL_WORKLOGTYPES");
        	if(workLogTypesMap == null){
        		this.generateWorkLogTypeMap();
        		workLogTypesMap = (HashMap) CacheUtil.getFromCache("ALL_WORKLOGTYPES");
        	}
        	return (String) workLogTypesMap.get(workLogTypeId);
		}
        return null;
    }
    
    /**
     * Returns the id and name of a type that is active or passed explicitly, or an empty JSON
     * object when nothing matches; a null ID gives an empty object.
     */
    public JSONObject getWorkLogTypeJson(Long workLogTypeId) throws Exception {
    	logger.log(Level.FINE,"getWorkLogTypeJson() workLogTypeId :: {0}", workLogTypeId); //No I18N
		JSONObject workLogTypeJson =  new JSONObject();
		HashMap hash = getAllWorkLogTypesIncluding(workLogTypeId);
		if(hash != null && !hash.isEmpty()){
			if(hash.get(workLogTypeId) != null){
				workLogTypeJson.put("id",workLogTypeId.toString());
				workLogTypeJson.put("name",hash.get(workLogTypeId).toString());
			}
		}
		logger.log(Level.FINE,"getworkLogTypeJson :: {0}", workLogTypeJson); //No I18N
		return workLogTypeJson;
    }
 
    /**
     * Refuses only when the AllowNullTimeEntry setting is exactly false and the time spent is
     * under one minute. For example, a worklog zeroed by verifyTimeFields is refused under that
     * setting.
     */
    protected boolean allowNullTimeEntry(WorkLogForm form) throws Exception {
		String paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowNullTimeEntry", "Worklog"); // No I18N
		if (paramValue.equals("false") && form.getTimespent() < (60 * 1000)) {
			return false;
		} else {
			return true;
		}
	}	

    public JSONObject getWorklogTypeDetails(Long workLogTypeId) throws Exception{
    	// Deleted types are returned as well, since onlyActive is false.
    	return this.getWorklogTypeDetails(workLogTypeId,false);
    }

    /*
    With onlyActive, a deleted worklog type is treated as not found.
     */
    public JSONObject getWorklogTypeDetails(Long workLogTypeId,boolean onlyActive) throws Exception{
        // A null ID returns an empty object. Otherwise the type row is looked up in a separately
        // cached DataObject; a missing row throws SDPAPIException. The result carries id as a
        // string, name and color_code.
        JSONObject idNameJSON = new JSONObject();
        if(workLogTypeId != null) {
            DataObject dObject = this.getWorklogTypesDO();
            Row row = dObject.getRow("WorkLogTypeDefinition", new Criteria(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"), workLogTypeId, QueryConstants.EQUAL));
            if(row == null || (onlyActive && (Boolean)row.get("ISDELETED"))){
                throw new SDPAPIException("No Worklog type id matched"); //No I18N
            }
            String name = (String) row.get("NAME");
            String colorCode = (String) row.get("COLORCODE");
            idNameJSON.put("id", workLogTypeId+"");
            idNameJSON.put("name",name);
            idNameJSON.put("color_code",colorCode);
        }
        return idNameJSON;
    }
    
    /**
     * Uses the SDCacheUtil entry WorklogTypes, which is a different cache from the CacheUtil
     * entries used above; its rows are not sorted.
     */
    private DataObject getWorklogTypesDO() throws Exception {
        DataObject dObject = (DataObject) SDCacheUtil.getFromCache("WorklogTypes");
        if ( dObject == null ) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkLogTypeDefinition"));//No I18N
            query.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "*"));//No I18N
            dObject = DataAccessUtil.getInstance().get(query);
            List tableNames = new ArrayList();//No I18N
            tableNames.add("WorkLogTypeDefinition");//No I18N
            SDCacheUtil.addToCache("WorklogTypes", dObject, tableNames);//No I18N
        }
        return dObject;
    }

    /**
     * Resolves an active type's ID by exact name; a null or empty name, an unknown name or a
     * deleted type gives null.
     */
    public Long getWorkLogTypeId(String name) throws Exception{

     if(name != null && !"".equals(name)) {//No I18N
         DataObject dObject = this.getWorklogTypesDO();
         Row row = dObject.getRow("WorkLogTypeDefinition",new Criteria(Column.getColumn("WorkLogTypeDefinition", "NAME"),name,QueryConstants.EQUAL));
         if(row == null || ((Boolean)row.get("ISDELETED"))){
             return null;
         }
         return (Long)row.get("WORKLOGTYPEID");
     }
        return null;
    }

    /**
     * True only when the worklog sits on a submitted or approved timesheet; a null worklog ID
     * always gives false.
     */
    public boolean checkTimeSheetFreezed(Long worklogId) throws Exception {
        if(worklogId != null) {
            Long chargeTimesheetId = TimesheetUtil.getInstance().getWorklogTimesheetId(worklogId);
            return  checkIsTimesheetSubmittedOrApproved(chargeTimesheetId);
        }
        return  false;
    }
    
    /**
     * verifyTimeFields calls this when a calculated span is under a minute; returning true here
     * means such a span always collapses to zero unless a subclass overrides it.
     */
    public boolean resetTimeSpent(WorkLogForm form) throws Exception {
        return true;
    }
}
