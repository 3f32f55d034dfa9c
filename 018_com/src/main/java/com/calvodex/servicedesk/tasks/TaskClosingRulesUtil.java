/*
 * Stores the task closing rules and applies them when a task is completed. The rules are the
 * TaskMandatoryFields rows, whose ISENABLED flag marks a field as required, plus the GlobalConfig
 * TaskCompletionStatus value. They are saved from an admin form and recorded as a before/after
 * diff in the system log. When a task is marked completed, canCompleteTask reads each required
 * field from the task form. Any required field left empty, zero or false reverts the completion
 * and puts a warning naming those fields on the form. The class is a lazily created singleton with
 * no per-call state.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskClosingRulesUtil {

	private static Logger logger = Logger.getLogger(TaskClosingRulesUtil.class.getName());

	private static TaskClosingRulesUtil taskClosingRulesUtil = null;

	private static MessageUtil messageUtil = null;

	public static synchronized TaskClosingRulesUtil getInstance() {
		if (taskClosingRulesUtil == null) {
			taskClosingRulesUtil = new TaskClosingRulesUtil();
			messageUtil = MessageUtil.getInstance();
		}
		return taskClosingRulesUtil;
	}
	
	/**
	 * Keys have the form Table.COLUMN:value and values the form COLUMN:FormProperty.
	 * SDFormUtil.syncDBRowsToFormMethods reads them in both directions: with true when filling a
	 * form from the rows, and with false when writing a form into them.
	 */
	private Map getDBRowToFormMethodMap() throws Exception{
		Map dbRowToFormMethodMap = new HashMap();

		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:taskPriority", "ISENABLED:Priority");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:GROUPID", "ISENABLED:Group");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:OWNERID", "ISENABLED:Owner");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:Task_SCHEDULEDSTARTTIME", "ISENABLED:ScheduledStartTime");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:Task_SCHEDULEDENDTIME", "ISENABLED:ScheduledEndTime");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:Task_ACTUALSTARTTIME", "ISENABLED:ActualStartTime");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:Task_ACTUALENDTIME", "ISENABLED:ActualEndTime");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:taskType", "ISENABLED:TaskType");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:taskAddtionalCost", "ISENABLED:AdditionalCost");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:EstimatedEffort", "ISENABLED:EstimatedEffort");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:COMMENTS", "ISENABLED:Comment");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:Worklog", "ISENABLED:Worklog");
		dbRowToFormMethodMap.put("TaskMandatoryFields.FIELDNAME:DESCRIPTION", "ISENABLED:Description");
		
		dbRowToFormMethodMap.put("GlobalConfig.PARAMETER:TaskCompletionStatus", "PARAMVALUE:CompletionStatus");
		
		return dbRowToFormMethodMap;
	}
	
	/**
	 * A LinkedHashMap so callers that iterate it, such as addSystemLogEntry, see the fields in
	 * this fixed order.
	 */
	public Map getClosingRulesHTMLToJForm(){
		
		Map htmlToJForm = new LinkedHashMap();
		
		htmlToJForm.put("taskPriority", "Priority");
		htmlToJForm.put("GROUPID", "Group");
		htmlToJForm.put("OWNERID", "Owner");
		htmlToJForm.put("Task_SCHEDULEDSTARTTIME", "ScheduledStartTime");
		htmlToJForm.put("Task_SCHEDULEDENDTIME", "ScheduledEndTime");
		htmlToJForm.put("Task_ACTUALSTARTTIME", "ActualStartTime");
		htmlToJForm.put("Task_ACTUALENDTIME", "ActualEndTime");
		htmlToJForm.put("taskType", "TaskType");
		htmlToJForm.put("taskAddtionalCost", "AdditionalCost");
		htmlToJForm.put("EstimatedEffort", "EstimatedEffort");
		htmlToJForm.put("COMMENTS", "Comment");
		htmlToJForm.put("Worklog", "Worklog");
		htmlToJForm.put("DESCRIPTION", "Description");
	
		htmlToJForm.put("TaskCompletionStatus", "CompletionStatus");
		
		return htmlToJForm;
	}
	
	public void saveTaskMandatoryFields(SDRequestWrapper request)throws Exception{
		try {
			// The stored rules are read before the update so the system log can show what changed.
			TaskClosingRulesForm prevForm = getMandatoryFields();
			TaskClosingRulesForm closingRulesForm = new TaskClosingRulesForm();
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(closingRulesForm, request, getClosingRulesHTMLToJForm());
			updateMandatoryFieldsInDB(closingRulesForm);
			request.setAttribute("ClosingRulesForm", closingRulesForm);
			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.task.closingrules.update.successmessage"));
			addSystemLogEntry(prevForm,closingRulesForm);
		}
		catch (Exception exp) {
			logger.log(Level.SEVERE, "Error Occuered While updating Task Closing Rules" + exp);
			exp.printStackTrace();
			// Any failure, including in the update, is turned into an error message on the
			// request, and the success message is skipped.
			messageUtil.handleServiceDeskException(request, exp);
		}
	}
	
	
	/**
	 * Loads every rule row, whether enabled or not, copies the form's values into them, and saves
	 * them in one update.
	 */
	private void updateMandatoryFieldsInDB(TaskClosingRulesForm closingRulesForm)throws Exception{
		DataObject mandatoryFieldsDOB = getClosingRulesDOB(false);
		SDFormUtil.getInstance().syncDBRowsToFormMethods(mandatoryFieldsDOB, getDBRowToFormMethodMap(), closingRulesForm,false);
		DataAccessUtil.getInstance().update(mandatoryFieldsDOB);
	}
	
	public void loadMandatoryFieldsInRequest(SDRequestWrapper request)throws Exception{
		request.setAttribute("ClosingRulesForm",getMandatoryFields());
	}
	
	private TaskClosingRulesForm getMandatoryFields()throws Exception{
		
		TaskClosingRulesForm closingRulesForm = new TaskClosingRulesForm();
		DataObject mandatoryFieldsDOB = getClosingRulesDOB(false);
		SDFormUtil.getInstance().syncDBRowsToFormMethods(mandatoryFieldsDOB, getDBRowToFormMethodMap(), closingRulesForm,true);
		return closingRulesForm;
	}
	
	/**
	 * With isEnabled false there is no criterion, so every TaskMandatoryFields row is returned.
	 * With true only rows whose ISENABLED matches true are returned. The TaskCompletionStatus
	 * GlobalConfig row is merged in either way.
	 */
	private DataObject getClosingRulesDOB(boolean isEnabled)throws Exception{
		Criteria crit = null;
		if (isEnabled) {
			crit = new Criteria(Column.getColumn("TaskMandatoryFields", "ISENABLED"),isEnabled,0);
		}
		DataObject mandatoryFieldsDOB = DataAccessUtil.getInstance().get("TaskMandatoryFields",crit);
		mandatoryFieldsDOB.merge(DataAccessUtil.getInstance().get("GlobalConfig",new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"TaskCompletionStatus",0)));
		return mandatoryFieldsDOB;
	}
	
	/**
	 * Nothing is logged when HistoryUtil returns a null diff.
	 */
	private void addSystemLogEntry(TaskClosingRulesForm prevForm,TaskClosingRulesForm currentForm)throws Exception{
		
		Map htmlToJForm = getClosingRulesHTMLToJForm();
		
		String logString = "Task Closing Rules Updated \n";
		String[] formMethodsArray = new String[htmlToJForm.size()];
		int i=0;
		// Collects the form property names in the map's insertion order, for example "Priority",
		// "Group", "Owner" and so on, as the list of properties to compare.
		for(Iterator iter = htmlToJForm.keySet().iterator();iter.hasNext();i++){
			String key = (String) iter.next();
			formMethodsArray[i] = (String)htmlToJForm.get(key);
		}
		String diffString = (String)HistoryUtil.getInstance().getDiffRow_From_Form(formMethodsArray, prevForm, currentForm, null, null, "\n");
		if (diffString != null) {
			ServiceDeskUtil.getInstance().populateSystemLog(
					"Task", "-", logString + diffString, "-",
					2,
					2);
		}
	}
	
	private Map getMandatoryFieldToI18NKeyMap()throws Exception{
		Map field_I18NMap = new HashMap();
		
		field_I18NMap.put("GROUPID", "sdp.common.queue");
		field_I18NMap.put("OWNERID", "sdp.tasks.Owner");
		field_I18NMap.put("Task_SCHEDULEDSTARTTIME", "sdp.tasks.ScheduledStartTime");
		field_I18NMap.put("Task_SCHEDULEDENDTIME", "sdp.tasks.ScheduledEndTime");
		field_I18NMap.put("Task_ACTUALSTARTTIME", "sdp.tasks.ActualStartTime");
		field_I18NMap.put("Task_ACTUALENDTIME", "sdp.tasks.ActualEndTime");
		field_I18NMap.put("taskPriority", "sdp.requests.common.priority");
		field_I18NMap.put("taskType", "sdp.project.taskattribute.tasktype");
		field_I18NMap.put("taskAddtionalCost", "sdp.project.taskattribute.addtionalcost");
		field_I18NMap.put("EstimatedEffort", "sdp.project.taskattribute.estimatedeffort");
		field_I18NMap.put("COMMENTS", "sdp.common.comments");
		field_I18NMap.put("Worklog", "sdp.requests.common.worklog");
		field_I18NMap.put("DESCRIPTION", "sdp.tasks.Description");
		
		return field_I18NMap;
	}
	
	/**
	 * Uses the task form's html-to-property map, but checks comments through RecentComment and
	 * worklogs through HasWorkLog.
	 */
	private Map getMandatoryFieldsToTaskJForm()throws Exception{
		
		Map htmlToJForm = TaskUtils.getInstance().getTaskhtmlTOJForm();
		htmlToJForm.remove("COMMENTS");
		htmlToJForm.put("COMMENTS", "RecentComment");
		htmlToJForm.put("Worklog", "HasWorkLog");
		
		return htmlToJForm;
	}
	
	/**
	 * Returns the FIELDNAME of each enabled rule, or an empty list when none are enabled.
	 */
	public List<String> getMandatoryFieldsList() throws Exception{
		DataObject mandatoryFieldsDOB = getClosingRulesDOB(true);
		List<String> mandatoryFields = new ArrayList<String>();
		if (mandatoryFieldsDOB.containsTable("TaskMandatoryFields")) {
			for (Iterator iter = mandatoryFieldsDOB.getRows("TaskMandatoryFields"); iter.hasNext();) {
				Row row = (Row) iter.next();
				mandatoryFields.add((String)row.get("FIELDNAME"));
			}
		}
		
		return mandatoryFields;
	}
	
	/**
	 * A null list means all enabled fields. With fromProject, GROUPID is removed from the list
	 * that was passed in, so the caller's list changes too. When a bundle lookup throws, the raw
	 * i18n key is added in place of the text.
	 */
	public List<String> getMandatoryFieldsI18NedValues(List<String> mandatoryFieldsList, boolean fromProject) throws Exception{
		
		if (mandatoryFieldsList == null) {
			mandatoryFieldsList = getMandatoryFieldsList();
		}
		List<String> i18NMandatoryFieldsList = new ArrayList<String>();
		Map I18NKeysMap = getMandatoryFieldToI18NKeyMap();
		if (fromProject) {
			mandatoryFieldsList.remove("GROUPID");
		}
		Long userID = ServiceDeskUtil.getInstance().getUserId();

		Locale userLocale = ResourcesUtil.getInstance().getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(userLocale);
		for(String fieldID:mandatoryFieldsList){
			try {
				i18NMandatoryFieldsList.add(bnd.getString((String) I18NKeysMap.get(fieldID)));
			}
			catch (Exception exp) {
				i18NMandatoryFieldsList.add((String) I18NKeysMap.get(fieldID));
			}
		}
		
		return i18NMandatoryFieldsList;
	}
	
	/**
	 * Does nothing for tasks that are not completed. When the rules are not met, the completion
	 * changes on taskForm are undone, and canCompleteTask has already set the warning.
	 */
	public void handleTaskCompletion(TaskDetailsForm taskForm)throws Exception{
		if (taskForm.isCompleted()) {
			if (!canCompleteTask(taskForm)) {
				TaskUtils.getInstance().revertTaskCompletionUpdates(null, taskForm);
			}
		}
	}
	
	/**
	 * Every required field starts out as unmet, and each one that has a value is taken off the
	 * list. For example, if OWNERID and DESCRIPTION are required and the owner is 5L but the
	 * description is "", then [DESCRIPTION] remains and the result is FALSE.
	 */
	public Boolean canCompleteTask(TaskDetailsForm taskForm)throws Exception{
		List<String> mandatoryFieldsList = getMandatoryFieldsList();
		removeConditionalFields(mandatoryFieldsList, taskForm);
		List<String> fieldsNotFullfilled = new ArrayList<String>(mandatoryFieldsList);
		Map mandatoryFieldsToJForm = getMandatoryFieldsToTaskJForm();
		for(String fieldID:mandatoryFieldsList){
			Object formMethodValue = SDFormUtil.getInstance().getFormMethodReturnValue((String)mandatoryFieldsToJForm.get(fieldID), taskForm);
			validateFormMethodValue(formMethodValue, fieldID, fieldsNotFullfilled);
		}
		if (fieldsNotFullfilled.size() > 0) {
			handleNotFullfilledFields(fieldsNotFullfilled, taskForm);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	private void removeConditionalFields(List<String> mandatoryFieldsList, TaskDetailsForm taskForm)throws Exception{
		
		// A group is not required for project, milestone or general tasks. Comments count as given
		// when getComments() is neither null nor empty.
		if("project".equals(taskForm.getModule()) || "milestone".equals(taskForm.getModule()) || "general".equals(taskForm.getModule())){
			mandatoryFieldsList.remove("GROUPID");
		}
		if (taskForm.getComments() != null && !"".equals(taskForm.getComments())) {
			mandatoryFieldsList.remove("COMMENTS");
		}
	}
	
	/**
	 * Null, 0L, "", 0.0 and Boolean.FALSE all count as not filled, so the field stays in
	 * fieldsNotFullfilled. Any other value removes it.
	 */
	private void validateFormMethodValue(Object formMethodValue,String fieldID,List fieldsNotFullfilled)throws Exception{
		if(formMethodValue == null){
			return ;
		}
		else if(formMethodValue instanceof Long && new Long(0L).equals(formMethodValue)){
			return ;
		}
		else if(formMethodValue instanceof String && "".equals(formMethodValue)){
			return ;
		}
		else if(formMethodValue instanceof Double && new Double(0).equals(formMethodValue)){
			return ;
		}
		else if(formMethodValue instanceof Boolean && Boolean.FALSE.equals(formMethodValue)){
			return ;
		}
		fieldsNotFullfilled.remove(fieldID);
	}
	
	/**
	 * The list's text form "[A, B]" becomes "(A, B)" and is passed as the one parameter of the
	 * warning message set on the task form.
	 */
	private void handleNotFullfilledFields(List<String> fieldsNotFullfilled,TaskDetailsForm taskForm)throws Exception{
		String I18NKeys = getMandatoryFieldsI18NedValues(fieldsNotFullfilled,false).toString();
		I18NKeys = I18NKeys.replace("[", "(");
		I18NKeys= I18NKeys.replace("]", ")");
		ArrayList params = new ArrayList();
		params.add(I18NKeys);
		taskForm.setStatusMSG(messageUtil.constructMSGForm("warning","sdp.task.complete.mandatory.notfullfilled",params));
	}
	
}
