package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import java.util.LinkedHashMap;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskClosingRulesUtil {

    private static Logger logger = Logger.getLogger(TaskClosingRulesUtil.class.getName());
    private static TaskClosingRulesUtil taskClosingRulesUtil = null;
    private static MessageUtil messageUtil = null;

    /**
     *
     * To create a singleton instance for TaskClosingRulesUtil
     *
     */
    public static synchronized TaskClosingRulesUtil getInstance() {
        if (taskClosingRulesUtil == null) {
            taskClosingRulesUtil = new TaskClosingRulesUtil();
            messageUtil = MessageUtil.getInstance();
        }
        return taskClosingRulesUtil;
    }

    /**
     * returns the DataObject of TaskMandatoryFields. If isEnabled
     * is true returns the DataObject of TaskMandatoryFields whose 'ISENABLED'
     * field is true.
     * 'ISENABLED' value shows whether the field is enabled as task closing rule.
     * If false returns the DataObject of all the fields in TaskMandatoryFields table.
     *
     * @param isEnabled
     * @return
     */
    private DataObject getClosingRulesDOB(boolean isEnabled) throws Exception {
        Criteria crit = (Criteria) null;
        if (isEnabled) {
            crit = new Criteria(Column.getColumn("TaskMandatoryFields", "ISENABLED"), isEnabled, QueryConstants.EQUAL);
        }
        DataObject mandatoryFieldsDOB = DataAccessUtil.getInstance().get("TaskMandatoryFields", crit);
        return mandatoryFieldsDOB;
    }

    /*
     * Map method for fieldName and I18N Key only
     * */
    private Map getMandatoryFieldToI18NKeyMap() throws Exception {
        Map field_I18NMap = new HashMap();
        field_I18NMap.put("group", "sdp.common.queue");
        field_I18NMap.put("owner", "sdp.tasks.Owner");
        field_I18NMap.put("scheduled_start_time", "sdp.tasks.ScheduledStartTime");
        field_I18NMap.put("scheduled_end_time", "sdp.tasks.ScheduledEndTime");
        field_I18NMap.put("actual_start_time", "sdp.tasks.ActualStartTime");
        field_I18NMap.put("actual_end_time", "sdp.tasks.ActualEndTime");
        field_I18NMap.put("priority", "sdp.requests.common.priority");
        field_I18NMap.put("type", "sdp.project.taskattribute.tasktype");
        field_I18NMap.put("additional_cost", "sdp.project.taskattribute.addtionalcost");
        field_I18NMap.put("estimated_effort", "sdp.project.taskattribute.estimatedeffort");
        field_I18NMap.put("comments", "sdp.common.comments");
        field_I18NMap.put("worklogs", "sdp.requests.common.worklog");
        field_I18NMap.put("description", "sdp.tasks.Description");
        field_I18NMap.put("close_as_complete", "sdp.selfservice.task.closedstatus");
        return field_I18NMap;
    }

    /**
     * returns a list of fields selected as mandatory for task close
     * uses getClosingRulesDOB() method to get the closing rules DataObject(dob)
     * iterates through the dob and adds fieldnames to a list and returns it
     *
     * @return {@link List<String>}
     * @throws Exception
     */
    public List<String> getMandatoryFieldsList() throws Exception {
        DataObject mandatoryFieldsDOB = getClosingRulesDOB(true);
        List<String> mandatoryFields = new ArrayList<>();
        if (mandatoryFieldsDOB.containsTable("TaskMandatoryFields")) {
            Iterator iter = mandatoryFieldsDOB.getRows("TaskMandatoryFields");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                mandatoryFields.add((String) row.get("FIELDNAME"));
            }
        }
        mandatoryFields.remove("close_as_complete");
        return mandatoryFields;
    }

    /**
     * returns a list of fields selected as mandatory in I18N values.
     * takes a list of mandatory fields in field names format,
     * gets the corresponding I18N keys for mandatory fields using getMandatoryFieldToI18NKeyMap() from the key in field name format
     * gets the value corresponding to that I18n key and adds it to String List
     *
     * @param mandatoryFieldsList,String List that contains the mandatory fields in FieldNames format
     * @return {@link List<String>}
     * @throws Exception
     */
    public List<String> getMandatoryFieldsI18NedValues(List<String> mandatoryFieldsList, boolean fromProject) throws Exception {
        if (mandatoryFieldsList == null) {
            mandatoryFieldsList = getMandatoryFieldsList();
        }
        List<String> i18NMandatoryFieldsList = new ArrayList<>();
        Map I18NKeysMap = getMandatoryFieldToI18NKeyMap();
        if (fromProject) {
            mandatoryFieldsList.remove("group");
        }
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale userLocale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(userLocale);
        for (String fieldID : mandatoryFieldsList) {
            try {
                i18NMandatoryFieldsList.add(bnd.getString((String) I18NKeysMap.get(fieldID)));
            } catch (Exception e) { //I18N value not available, the key itself is used
                i18NMandatoryFieldsList.add((String) I18NKeysMap.get(fieldID));
            }
        }
        return i18NMandatoryFieldsList;
    }

    /**
     * removes a fieldid from the list fieldsNotFullfilled, if formMethodValue is set
     * (not null, 0, empty string or false), otherwise does not do anything
     *
     * @param formMethodValue, value of field with given ID in the task
     * @param fieldID,fieldID
     * @param fieldsNotFullfilled , String List that contains the mandatory fields in FieldNames format
     * @throws Exception
     */
    public void validateFormMethodValue(Object formMethodValue, String fieldID, List fieldsNotFullfilled) throws Exception {
        if (formMethodValue == null) {
            return;
        }
        if (formMethodValue instanceof Long && new Long(0l).equals(formMethodValue)) {
            return;
        }
        if (formMethodValue instanceof String && "".equals(formMethodValue)) {
            return;
        }
        if (formMethodValue instanceof Double && new Double(0.0).equals(formMethodValue)) {
            return;
        }
        if (formMethodValue instanceof Boolean && (Boolean.FALSE).equals(formMethodValue)) {
            return;
        }

        fieldsNotFullfilled.remove(fieldID);
    }

    /**
     * Used to check if task is completed
     * taskStatus refers to the status id of a task
     * if task completion is by closed status, it checks if the status is the Closed status
     * otherwise it checks if the status is pending; a pending status means that the task is not completed
     *
     * @param taskStatus
     * @return Boolean
     * @throws Exception
     */
    public Boolean isCompletedTask(Long taskStatus) throws Exception {
        if (taskStatus == null) {
            return false;
        }
        String closeAsCompleted = getTaskClosingRulesStatus();
        if (closeAsCompleted != null && ("closed").equals(closeAsCompleted)) {
            Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            return closedStatusID.equals(taskStatus);
        } else {
            return !HdServiceDeskUtil.getInstance().getIsPending(taskStatus);
        }
    }

    /**
     * Used to check if task is completed
     * taskStatus refers to the status id of a task
     * if closeAsCompleted is "closed", it checks if the status is the Closed status
     * otherwise it checks if the status is pending; a pending status means that the task is not completed
     *
     * @param taskStatus
     * @param closeAsCompleted
     * @return Boolean
     * @throws Exception
     */
    public Boolean isCompletedTask(Long taskStatus, String closeAsCompleted) throws Exception {
        if (taskStatus == null) {
            return false;
        }
        if (closeAsCompleted != null && ("closed").equals(closeAsCompleted)) {
            Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            return closedStatusID.equals(taskStatus);
        } else {
            return !HdServiceDeskUtil.getInstance().getIsPending(taskStatus);
        }
    }
    /**
     * Used to check if task is completed
     * checks in the mandatory fields where 'close_as_complete' is selected as mandatory field or not ,
     * if close_as_complete is selected,it returns 'closed'(denoting that status is the CLOSED status) otherwise returns null
     *
     * @return
     */
    public String getTaskClosingRulesStatus() {
        try {
            DataObject taskMandatoryFieldsDO = (DataObject) CacheUtil.getFromCache("TASK_CLOSING_RULES", "TaskMandatoryFields");
            if (taskMandatoryFieldsDO == null) {
                Criteria cri = new Criteria(Column.getColumn("TaskMandatoryFields", "FIELDNAME"), "close_as_complete", QueryConstants.EQUAL);
                taskMandatoryFieldsDO = DataAccessUtil.getInstance().get("TaskMandatoryFields", cri);
                List dependentTables = new ArrayList();
                dependentTables.add("TaskMandatoryFields");
                CacheUtil.addToCache("TASK_CLOSING_RULES", "TaskMandatoryFields", taskMandatoryFieldsDO, dependentTables);
            }
            return ((taskMandatoryFieldsDO.getRow("TaskMandatoryFields").get("ISENABLED")).equals(true) ? "closed" : null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The form properties (TaskDetailsForm getters) that hold each closing rule's field.
     */
    private static final Map<String, String> RULE_FIELD_GETTERS = new HashMap<>();

    static {
        RULE_FIELD_GETTERS.put("priority", "getPriority");
        RULE_FIELD_GETTERS.put("group", "getGroupID");
        RULE_FIELD_GETTERS.put("owner", "getOwnerID");
        RULE_FIELD_GETTERS.put("scheduled_start_time", "getSchedStartTime");
        RULE_FIELD_GETTERS.put("scheduled_end_time", "getSchedEndTime");
        RULE_FIELD_GETTERS.put("actual_start_time", "getActualStartTime");
        RULE_FIELD_GETTERS.put("actual_end_time", "getActualEndTime");
        RULE_FIELD_GETTERS.put("type", "getTaskType");
        RULE_FIELD_GETTERS.put("additional_cost", "getAdditionalCost");
        RULE_FIELD_GETTERS.put("estimated_effort", "getEstimatedEffort");
        RULE_FIELD_GETTERS.put("comments", "getRecentComment");
        RULE_FIELD_GETTERS.put("worklogs", "getHasWorkLog");
        RULE_FIELD_GETTERS.put("description", "getDescription");
    }

    /**
     * Whether the task on the form may be completed: every field that a closing rule asks for holds
     * a value (the group only for tasks of requests, changes and the like; comments sent with the
     * form meet the comments rule). When one does not, the form carries a warning naming them.
     */
    public Boolean canCompleteTask(com.adventnet.servicedesk.tasks.TaskDetailsForm taskForm) throws Exception {
        List<String> mandatoryFields = getMandatoryFieldsList();
        if ("project".equals(taskForm.getModule()) || "milestone".equals(taskForm.getModule()) || "general".equals(taskForm.getModule())) {
            mandatoryFields.remove("group");
        }
        if (taskForm.getComments() != null && !"".equals(taskForm.getComments())) {
            mandatoryFields.remove("comments");
        }
        List<String> notFulfilled = new ArrayList<>(mandatoryFields);
        for (String fieldID : mandatoryFields) {
            String getter = RULE_FIELD_GETTERS.get(fieldID);
            Object value = getter == null ? null : taskForm.getClass().getMethod(getter).invoke(taskForm);
            validateFormMethodValue(value, fieldID, notFulfilled);
        }
        if (notFulfilled.isEmpty()) {
            return true;
        }
        ArrayList params = new ArrayList();
        params.add(getMandatoryFieldsI18NedValues(notFulfilled, false).toString().replace("[", "(").replace("]", ")"));
        taskForm.setStatusMSG(messageUtil.constructMSGForm("warning", "sdp.task.complete.mandatory.notfullfilled", params));
        return false;
    }

    /**
     * A task being completed against its closing rules is taken back to where it was (the form
     * keeps the warning).
     */
    public void handleTaskCompletion(com.adventnet.servicedesk.tasks.TaskDetailsForm taskForm) throws Exception {
        if (Boolean.TRUE.equals(taskForm.isCompleted()) && !canCompleteTask(taskForm)) {
            com.adventnet.servicedesk.tasks.TaskUtils.getInstance().revertTaskCompletionUpdates(null, taskForm);
        }
    }

    // The admin page of the closing rules (TaskClosingRulesAction): the rules shown and saved.

	/**
	 * Each key pairs a TaskMandatoryFields FIELDNAME value with the form property its ISENABLED
	 * flag is synced with. Keep it in step with getClosingRulesHTMLToJForm when adding a field.
	 */
	private Map getDBRowToFormMethodMap() throws Exception
	{
		Map dbRowToFormMethodMap= new HashMap();		
		
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:priority", "ISENABLED:Priority");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:group", "ISENABLED:Group");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:owner", "ISENABLED:Owner");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:scheduled_start_time", "ISENABLED:ScheduledStartTime");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:scheduled_end_time", "ISENABLED:ScheduledEndTime");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:actual_start_time", "ISENABLED:ActualStartTime");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:actual_end_time", "ISENABLED:ActualEndTime");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:type", "ISENABLED:TaskType");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:additional_cost", "ISENABLED:AdditionalCost");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:estimated_effort", "ISENABLED:EstimatedEffort");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:comments", "ISENABLED:Comment");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:worklogs", "ISENABLED:Worklog");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:description", "ISENABLED:Description");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:close_as_complete","ISENABLED:CompletionStatus");
		
		return dbRowToFormMethodMap;
	}
	
	/**
	 * Insertion order matters: addSystemLogEntry lists changed rules in this order.
	 */
	public Map getClosingRulesHTMLToJForm()
    {
        Map htmlToJForm= new LinkedHashMap();
        htmlToJForm.put("priority","Priority");
        htmlToJForm.put("group","Group");
        htmlToJForm.put("owner","Owner");
        htmlToJForm.put("scheduled_start_time","ScheduledStartTime");
        htmlToJForm.put("scheduled_end_time","ScheduledEndTime");
        htmlToJForm.put("actual_start_time","ActualStartTime");
        htmlToJForm.put("actual_end_time","ActualEndTime");
        htmlToJForm.put("type","TaskType");
        htmlToJForm.put("additional_cost","AdditionalCost");
        htmlToJForm.put("estimated_effort","EstimatedEffort");
        htmlToJForm.put("comments","Comment");
        htmlToJForm.put("worklogs","Worklog");
        htmlToJForm.put("description","Description");
        htmlToJForm.put("close_as_complete", "CompletionStatus");
	      
        return htmlToJForm;
    }
	
	/**
	 * Errors are reported on the request and logged, not rethrown, despite the throws clause.
	 */
	public void saveTaskMandatoryFields(SDRequestWrapper request) throws Exception
	{
	    try
	    {
	        // Read before the update so the system log can diff old against new settings.
	        TaskClosingRulesForm prevForm = getMandatoryFields();
	        TaskClosingRulesForm closingRulesForm= new TaskClosingRulesForm();
	        SDFormUtil.getInstance().loadEntityhtmlTOJForm(closingRulesForm,request,getClosingRulesHTMLToJForm());
	        updateMandatoryFieldsInDB(closingRulesForm);
	        request.setAttribute("ClosingRulesForm",closingRulesForm);
	        messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.task.closingrules.update.successmessage"));
	        addSystemLogEntry(prevForm,closingRulesForm);
	    }
	    catch (Exception e)
	    {
	        logger.log(Level.SEVERE, "Error Occuered While updating Task Closing Rules"+e);
	        e.printStackTrace();
	        messageUtil.handleServiceDeskException(request, e);
	    }
	}
	
	private void updateMandatoryFieldsInDB(TaskClosingRulesForm closingRulesForm) throws Exception
	{
		DataObject mandatoryFieldsDOB= getClosingRulesDOB(false);
		SDFormUtil.getInstance().syncDBRowsToFormMethods(mandatoryFieldsDOB,getDBRowToFormMethodMap(),closingRulesForm,false);
		// close_as_complete's flag is set when a completed task takes the closed status (the form's "closed").
		Row closeAsComplete = mandatoryFieldsDOB.getRow("TaskMandatoryFields", new Criteria(Column.getColumn("TaskMandatoryFields", "FIELDNAME"), "close_as_complete", QueryConstants.EQUAL));
		if (closeAsComplete != null)
		{
			closeAsComplete.set("ISENABLED", "closed".equals(closingRulesForm.getCompletionStatus()));
			mandatoryFieldsDOB.updateRow(closeAsComplete);
		}
		ResourcesUtil.getInstance().update(mandatoryFieldsDOB);
	}
	
	public void loadMandatoryFieldsInRequest(SDRequestWrapper request) throws Exception
	{
	    request.setAttribute("ClosingRulesForm",getMandatoryFields());
	}
	
	private TaskClosingRulesForm getMandatoryFields() throws Exception
	{
	    TaskClosingRulesForm closingRulesForm= new TaskClosingRulesForm();
	    DataObject mandatoryFieldsDOB= getClosingRulesDOB(false);
	    SDFormUtil.getInstance().syncDBRowsToFormMethods(mandatoryFieldsDOB,getDBRowToFormMethodMap(),closingRulesForm,true);
	    return closingRulesForm;
	}
	
	private void addSystemLogEntry(TaskClosingRulesForm prevForm, TaskClosingRulesForm currentForm) throws Exception
    {
        Map htmlToJForm= getClosingRulesHTMLToJForm();
        String logString = "Task Closing Rules Updated \n";
        String[] formMethodsArray = new String[htmlToJForm.size()];
        int i = 0;        
        for(Iterator iter = htmlToJForm.keySet().iterator();iter.hasNext();i++)
        {
            String key = (String)iter.next();
            formMethodsArray[i] = (String)htmlToJForm.get(key);
        }
        // A null diff means no rule changed, and then no system log entry is written.
        String diffString = (String)HistoryUtil.getInstance().getDiffRow_From_Form(formMethodsArray,prevForm,currentForm,null,null,"\n");
        if(diffString != null)
        {
            ServiceDeskUtil.getInstance().populateSystemLog("Task", "-", logString+diffString, "-", 2, 2);
        }
    }
	
}
