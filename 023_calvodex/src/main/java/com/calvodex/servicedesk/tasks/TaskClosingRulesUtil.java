/*
 * Keeps the admin list of task fields that must be filled before a task may be completed, stored
 * as TaskMandatoryFields rows that pair a FIELDNAME value with an ISENABLED flag. Saving reads the
 * current settings, binds request parameters into a TaskClosingRulesForm, writes the flags back
 * and records the differences in the system log. Completion checks load the enabled field names,
 * drop those that do not apply to the task, and read each from the TaskDetailsForm through a
 * getter name. Missing fields become a localized warning on the form, and handleTaskCompletion
 * then reverts the completion. The shared messageUtil is assigned only inside getInstance, so
 * methods that use it rely on the instance having been obtained there.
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

public class TaskClosingRulesUtil 
{
	private static Logger logger = Logger.getLogger(TaskClosingRulesUtil.class.getName());
	
	/**
	 * Lazily created single instance, handed out only through getInstance.
	 */
	private static TaskClosingRulesUtil taskClosingRulesUtil= null;
	
	private static MessageUtil messageUtil= null;
	
	/**
	 * Synchronized so concurrent first calls cannot create two instances or leave messageUtil
	 * unset while the instance is already visible.
	 */
	public static synchronized TaskClosingRulesUtil getInstance()
	{
		if(taskClosingRulesUtil == null)
		{
			taskClosingRulesUtil = new TaskClosingRulesUtil();
			messageUtil= MessageUtil.getInstance();
		}
		return taskClosingRulesUtil;
	}
	
	/**
	 * Each key names a TaskMandatoryFields row by its FIELDNAME value, and each value pairs the
	 * ISENABLED column with a TaskClosingRulesForm property suffix.
	 * SDFormUtil.syncDBRowsToFormMethods interprets both sides, so any new field needs an entry
	 * here and in the two maps below.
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
	 * Keys are request parameter names and values are TaskClosingRulesForm property suffixes. The
	 * LinkedHashMap insertion order also fixes the order in which addSystemLogEntry compares and
	 * lists fields.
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
	 * Values are getter suffixes on TaskDetailsForm used by canCompleteTask. close_as_complete has
	 * no entry here, which works only because both getMandatoryFieldsList and
	 * removeConditionalFields strip that field before any lookup.
	 */
	public Map getClosingRulesFieldToJForm() 
	{
		Map fieldToJForm = new LinkedHashMap();
		fieldToJForm.put("priority", "Priority");
        fieldToJForm.put("group", "GroupID");
        fieldToJForm.put("owner", "OwnerID");
        fieldToJForm.put("scheduled_start_time", "SchedStartTime");
        fieldToJForm.put("scheduled_end_time", "SchedEndTime");
        fieldToJForm.put("actual_start_time", "ActualStartTime");
        fieldToJForm.put("actual_end_time", "ActualEndTime");
        fieldToJForm.put("type", "TaskType");
        fieldToJForm.put("additional_cost", "AdditionalCost");
        fieldToJForm.put("estimated_effort", "EstimatedEffort");
        fieldToJForm.put("comments", "RecentComment");
        fieldToJForm.put("worklogs", "HasWorkLog");
        fieldToJForm.put("description", "Description");
		
		return fieldToJForm;
	}
	
	public void saveTaskMandatoryFields(SDRequestWrapper request) throws Exception
	{
	    try
	    {
	        // The old settings are read before anything is written, so the system log can show the
	        // before and after values.
	        TaskClosingRulesForm prevForm = getMandatoryFields();
	        TaskClosingRulesForm closingRulesForm= new TaskClosingRulesForm();
	        SDFormUtil.getInstance().loadEntityhtmlTOJForm(closingRulesForm,request,getClosingRulesHTMLToJForm());
	        updateMandatoryFieldsInDB(closingRulesForm);
	        request.setAttribute("ClosingRulesForm",closingRulesForm);
	        // The success message is queued before the log entry is written, so a failure in
	        // addSystemLogEntry still reaches the catch block below after the rows were already
	        // saved.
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
		// Passing false loads every row, enabled or not, so each flag can be overwritten from the
		// submitted form. The rows are synced with the last flag false, unlike getMandatoryFields,
		// and then persisted.
		DataObject mandatoryFieldsDOB= getClosingRulesDOB(false);
		SDFormUtil.getInstance().syncDBRowsToFormMethods(mandatoryFieldsDOB,getDBRowToFormMethodMap(),closingRulesForm,false);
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
	    // Same row set and mapping as the update path, but with the last flag true.
	    SDFormUtil.getInstance().syncDBRowsToFormMethods(mandatoryFieldsDOB,getDBRowToFormMethodMap(),closingRulesForm,true);
	    return closingRulesForm;
	}
	
	/**
	 * A criteria on ISENABLED is built only when isEnabled is true. When it is false, a null
	 * criteria is passed to DataAccessUtil.get.
	 */
	private DataObject getClosingRulesDOB(boolean isEnabled) throws Exception
	{
	    Criteria crit = null;
	    if(isEnabled)
        {
	        crit= new Criteria(Column.getColumn("TaskMandatoryFields","ISENABLED"),Boolean.valueOf(isEnabled),0);
        }
	    DataObject mandatoryFieldsDOB= DataAccessUtil.getInstance().get("TaskMandatoryFields",crit);
	    return mandatoryFieldsDOB;
	}
	
	/**
	 * Compares the form properties named in getClosingRulesHTMLToJForm, joined by newlines. No
	 * system log entry is written when getDiffRow_From_Form returns null.
	 */
	private void addSystemLogEntry(TaskClosingRulesForm prevForm, TaskClosingRulesForm currentForm) throws Exception
    {
        Map htmlToJForm= getClosingRulesHTMLToJForm();
        String logString = "Task Closing Rules Updated \n";
        String[] formMethodsArray = new String[htmlToJForm.size()];
        int i = 0;        
        // The counter advances in the loop header, so each property name lands at the index
        // matching the map's iteration order, and the array is sized to the map exactly.
        for(Iterator iter = htmlToJForm.keySet().iterator();iter.hasNext();i++)
        {
            String key = (String)iter.next();
            formMethodsArray[i] = (String)htmlToJForm.get(key);
        }
        String diffString = (String)HistoryUtil.getInstance().getDiffRow_From_Form(formMethodsArray,prevForm,currentForm,null,null,"\n");
        if(diffString != null)
        {
            ServiceDeskUtil.getInstance().populateSystemLog("Task", "-", logString+diffString, "-", 2, 2);
        }
    }
	
	/**
	 * Maps field names to resource-bundle keys for the labels shown in the warning message. A
	 * field missing from this map yields a null key.
	 */
	private Map getMandatoryFieldToI18NKeyMap() throws Exception
	{
	    Map field_I18NMap= new HashMap();
	    field_I18NMap.put("group", "sdp.common.queue");
	    field_I18NMap.put("owner", "sdp.tasks.Owner");
	    field_I18NMap.put("scheduled_start_time", "sdp.tasks.ScheduledStartTime");
	    field_I18NMap.put("scheduled_end_time", "sdp.tasks.ScheduledEndTime");
	    field_I18NMap.put("actual_start_time", "sdp.tasks.ActualStartTime");
	    field_I18NMap.put("actual_end_time", "sdp.tasks.ActualEndTime");
	    field_I18NMap.put("priority", "sdp.requests.common.priority");
	    field_I18NMap.put("type", "sdp.project.taskattribute.tasktype");
	    field_I18NMap.put("additional_cost","sdp.project.taskattribute.addtionalcost");
	    field_I18NMap.put("estimated_effort","sdp.project.taskattribute.estimatedeffort");
	    field_I18NMap.put("comments","sdp.common.comments");
	    field_I18NMap.put("worklogs","sdp.requests.common.worklog");
	    field_I18NMap.put("description","sdp.tasks.Description");
	    field_I18NMap.put("close_as_complete","sdp.selfservice.task.closedstatus");
	    return field_I18NMap;
	}
	
	/**
	 * Starts from the task form's HTML mapping and points comments at RecentComment and worklogs
	 * at HasWorkLog, changing the map returned by TaskUtils in place.
	 */
	private Map getMandatoryFieldsToTaskJForm() throws Exception
	{
		Map htmlToJForm= TaskUtils.getInstance().getTaskhtmlTOJForm();
		htmlToJForm.remove("comments");
		htmlToJForm.put("comments", "RecentComment");
        htmlToJForm.put("worklogs", "HasWorkLog");
		return htmlToJForm;
	}
	
	/**
	 * Returns the FIELDNAME of each enabled row. An empty lookup yields an empty list, because
	 * rows are read only when the table is present in the result.
	 */
	public List<String> getMandatoryFieldsList() throws Exception
	{
	    DataObject mandatoryFieldsDOB= getClosingRulesDOB(true);
	    List<String>mandatoryFields= new ArrayList<String>();
	    if(mandatoryFieldsDOB.containsTable("TaskMandatoryFields"))
	    {
    	    for(Iterator iter=mandatoryFieldsDOB.getRows("TaskMandatoryFields");iter.hasNext();)
    	    {
    	        Row row= (Row)iter.next();
    	        mandatoryFields.add((String)row.get("FIELDNAME"));
    	    }
	    }
	    // close_as_complete is never returned, even when it is enabled. List.remove drops only its
	    // first occurrence.
	    mandatoryFields.remove("close_as_complete");
	    
	    return mandatoryFields;
	}
	
	/**
	 * A null list means all enabled fields. A passed-in list is modified in place when fromProject
	 * is true. For example, a list of group and owner with fromProject true returns only the owner
	 * label, and group is also gone from the caller's list.
	 */
	public List<String> getMandatoryFieldsI18NedValues(List<String> mandatoryFieldsList, boolean fromProject) throws Exception
	{
	    if(mandatoryFieldsList == null)
	    {
	        mandatoryFieldsList= getMandatoryFieldsList();
	    }
	    List<String> i18NMandatoryFieldsList= new ArrayList<String>();
	    Map I18NKeysMap= getMandatoryFieldToI18NKeyMap();
	    if(fromProject)
	    {
	        mandatoryFieldsList.remove("group");
	    }
	    Long userID= ServiceDeskUtil.getInstance().getUserId();
	    // Labels use the locale stored for the current user, not a request locale.
	    Locale userLocale=  ResourcesUtil.getInstance().getLocale(userID);
	    SDResourceBundle bnd= new SDResourceBundle(userLocale);
	    for(String fieldID : mandatoryFieldsList)
	    {
	        try
	        {
                i18NMandatoryFieldsList.add(bnd.getString((String)I18NKeysMap.get(fieldID)));
            }
	        catch (Exception e) 
            {
	            // If the bundle lookup throws, the raw resource key is shown in place of the
	            // label.
	            i18NMandatoryFieldsList.add((String)I18NKeysMap.get(fieldID));
            }
	    }
	    return i18NMandatoryFieldsList;
	}
	
	/**
	 * Only tasks already marked completed are checked. When the rules fail, canCompleteTask has
	 * already put the warning on taskForm before the completion updates are reverted.
	 */
	public void handleTaskCompletion(TaskDetailsForm taskForm) throws Exception
	{
	    if(!taskForm.isCompleted())
	    {
	        return;
	    }
	    if( !canCompleteTask(taskForm))
	    {
	        TaskUtils.getInstance().revertTaskCompletionUpdates(null,taskForm);
	    }
	}
	
	/**
	 * Every remaining field starts as unfulfilled, and validateFormMethodValue removes each one
	 * whose getter returns a filled value. For example, with owner and priority required, OwnerID
	 * returning 0L and Priority returning a name leaves only owner, so a warning is set and false
	 * is returned.
	 */
	public Boolean canCompleteTask(TaskDetailsForm taskForm) throws Exception
	{
	    List<String> mandatoryFieldsList= getMandatoryFieldsList();
	    // The list must be pruned before the loop, because a field with no entry in
	    // getClosingRulesFieldToJForm would pass a null getter name.
	    removeConditionalFields(mandatoryFieldsList,taskForm);
	    List<String> fieldsNotFullfilled= new ArrayList<String>(mandatoryFieldsList);
	    Map mandatoryFieldsToJForm= getClosingRulesFieldToJForm();
	    for(String fieldID: mandatoryFieldsList)
	    {
	        Object formMethodValue= SDFormUtil.getInstance().getFormMethodReturnValue((String)mandatoryFieldsToJForm.get(fieldID),taskForm);
	        validateFormMethodValue(formMethodValue,fieldID,fieldsNotFullfilled); 
	    }
	    if(fieldsNotFullfilled.size() > 0)
	    {
	        handleNotFullfilledFields(fieldsNotFullfilled,taskForm);
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Group is not required for project, milestone or general tasks. A non-empty comment typed on
	 * the form satisfies the comments rule without reading RecentComment.
	 */
	private void removeConditionalFields(List<String>mandatoryFieldsList, TaskDetailsForm taskForm) throws Exception
	{
        if("project".equals(taskForm.getModule()) || "milestone".equals(taskForm.getModule()) || "general".equals(taskForm.getModule()))
        {
            mandatoryFieldsList.remove("group");
        }
	    if(taskForm.getComments()!=null && !"".equals(taskForm.getComments()))
	    {
	        mandatoryFieldsList.remove("comments");
	    }
	    mandatoryFieldsList.remove("close_as_complete");
	}
	
	/**
	 * Null, 0L, an empty string, 0.0 and Boolean.FALSE all count as empty. Any other value,
	 * including a whitespace string or an Integer zero, counts as filled and removes the field
	 * from fieldsNotFullfilled.
	 */
	public void validateFormMethodValue(Object formMethodValue, String fieldID, List fieldsNotFullfilled) throws Exception
	{
	    if(formMethodValue==null)
	    {
	        return;
	    }
	    else if(formMethodValue instanceof Long && (new Long(0L).equals(formMethodValue)))
	    {
	        return;
	    }
	    else if(formMethodValue instanceof String && ("").equals(formMethodValue))
	    {
	        return;
	    }
	    else if(formMethodValue instanceof Double && (new Double(0.0D)).equals(formMethodValue))
	    {
	        return;
	    }
	    else if(formMethodValue instanceof Boolean && (Boolean.FALSE).equals(formMethodValue))
	    {
	        return;
	    }
	    fieldsNotFullfilled.remove(fieldID);	    
	}
	
	private void handleNotFullfilledFields(List<String> fieldsNotFullfilled,TaskDetailsForm taskForm) throws Exception
	{
	    // The list's toString gives a form like [Owner, Priority], which becomes (Owner, Priority)
	    // and is passed as a single message parameter. Brackets inside labels are replaced as
	    // well.
	    String I18NKeys= getMandatoryFieldsI18NedValues(fieldsNotFullfilled,false).toString();
	    I18NKeys= I18NKeys.replace("[", "(");
	    I18NKeys= I18NKeys.replace("]", ")");
	    ArrayList params= new ArrayList();
	    params.add(I18NKeys);
	    taskForm.setStatusMSG(messageUtil.constructMSGForm("warning", "sdp.task.complete.mandatory.notfullfilled",params));
	}
}
