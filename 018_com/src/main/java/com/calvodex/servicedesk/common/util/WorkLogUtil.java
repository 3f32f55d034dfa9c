/*
 * Records time and charge entries, called work logs, against requests, problems, changes and
 * tasks. Request handlers copy parameters onto a WorkLogForm, fill in and check the technician and
 * time fields, check permissions, escape the description, and persist a ChargesTable row plus one
 * or more entity mapping rows. Reads run the other way: a query joins ChargesTable to every
 * mapping table, and the mapping tables present in the result decide which entity the entry
 * belongs to. The request handlers catch their exceptions and report them on the request through
 * MessageUtil. The static messageUtil and cmAcc fields are set only inside getInstance, so it must
 * run before any instance method that uses them.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used as a lazily created singleton. commonExecute is the entry point for form submissions, and
 * the remaining public methods serve both those submissions and API callers.
 */
public class WorkLogUtil {

    private static Logger logger = Logger.getLogger(WorkLogUtil.class.getName());

	/**
	 * Created on the first getInstance call and reused for the life of the class.
	 */
	private static WorkLogUtil workLogUtil = null;
	/**
	 * Assigned only in getInstance, together with the singleton. A method reached without a prior
	 * getInstance call would find these null.
	 */
	private static MessageUtil messageUtil=null;
	private static AccessTheChange cmAcc=null;
	
    /**
     * The method is synchronized, so concurrent first calls cannot each see null and build
     * separate instances with separately assigned helpers.
     */
    public static synchronized WorkLogUtil getInstance() throws Exception {
        if (workLogUtil == null) {
        	 workLogUtil = new WorkLogUtil();

			 messageUtil=MessageUtil.getInstance();
			 cmAcc=AccessTheChange.getInstance();
        }
        return workLogUtil;
    }
    
    /**
     * Entries are kept in insertion order and passed to SDFormUtil.loadEntityhtmlTOJForm, which
     * copies matching request parameters onto the form. Parameter names and property names differ
     * only in case, except for total_timespent.
     */
    public Map getWorkLoghtmlTOJForm() throws Exception {
    	Map htmlTOJForm = new LinkedHashMap();
    	// request parameter name -> form property name
    	htmlTOJForm.put("chargeid", "Chargeid");
    	htmlTOJForm.put("createdtime", "Createdtime");
    	htmlTOJForm.put("createdby", "Createdby");
    	htmlTOJForm.put("technicianid", "Technicianid");
    	// The timespent typed by the user lands here, but verifyTimeFields replaces it whenever a
    	// start time is given.
    	htmlTOJForm.put("total_timespent", "Timespent");
    	htmlTOJForm.put("tech_charge", "Tech_charge");
    	htmlTOJForm.put("description", "Description");
    	htmlTOJForm.put("other_charge", "Other_charge");
    	htmlTOJForm.put("total_charge", "Total_charge");
    	htmlTOJForm.put("ts_endtime", "Ts_endtime");
    	htmlTOJForm.put("ts_starttime", "Ts_starttime");
    	htmlTOJForm.put("module", "Module");
    	htmlTOJForm.put("associatedEntity", "AssociatedEntity");
    	htmlTOJForm.put("associatedEntityID", "AssociatedEntityID");
    	htmlTOJForm.put("addTimeForLinkedRequests", "AddTimeForLinkedRequests");
    	htmlTOJForm.put("markFirstResponse","MarkFirstResponse");
        return htmlTOJForm;
    }
    
    /**
     * Pairs each ChargesTable column with a WorkLogForm property. The same map drives the
     * form-to-row copy when adding (loadFormToDO) and when updating (updateFormToDO), and the
     * row-to-form copy on reads (updateDOTOForm). The technician, time and charge columns travel
     * both ways with it.
     */
    public Hashtable getWorkLogDBTOJForm() throws Exception{
    	Hashtable dbToJForm = new Hashtable();
    	// "Table:COLUMN" -> form property name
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
		

		// Unlike the entries above, these two are not column mappings: an empty String array and
		// the name of the key column. They travel in the same table, so every consumer of this map
		// receives them too.
		dbToJForm.put("uvhFKList", new String[]{});
		dbToJForm.put("uvhPKColumn", "ChargesTable:CHARGEID");
		
    	return dbToJForm;
    }

	/**
	 * Joins ChargesTable on CHARGEID to each entity mapping table and selects all of their
	 * columns. The fetched DataObject therefore carries whichever mapping rows exist, and
	 * loadViewWorkLogForm reads them to work out the owning entity. Only the TaskToCharge join is
	 * optional.
	 */
	private void addWorkLogSelectQueryJoins(SelectQueryImpl worklogDetailsQuery, Boolean addTaskJoin) throws Exception {
		worklogDetailsQuery.addJoin(new Join("ChargesTable", "ProblemToCharge",new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ProblemToCharge", "*"));
		
		worklogDetailsQuery.addJoin(new Join("ChargesTable", "ChangeToCharge",new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ChangeToCharge", "*"));

		worklogDetailsQuery.addJoin(new Join("ChargesTable", "WorkOrderToCharge",new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
		
		if(addTaskJoin){
			worklogDetailsQuery.addJoin(new Join("ChargesTable", "TaskToCharge",new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
			worklogDetailsQuery.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
		}
	}
    
    /**
     * Each submitaction value matches at most one branch, and an unknown or missing value falls
     * through to WorkLogList. A delete keeps that default target. createnew=worklog is checked
     * last, so it overrides any target chosen above, including one from a failed add.
     */
    public static String commonExecute(SDRequestWrapper request) throws Exception{
    	String  submit = request.getParameter("submitaction");
        String returnTo = "WorkLogList";
    	if("AddNew".equals(submit) || "SaveAndAddNew".equals(submit)){
    		returnTo = getInstance().addWorkLog(request);
        }
        if("UpdateWorkLog".equals(submit)){
        	returnTo = getInstance().updateWorkLog(request);
        }
        if("DeleteWorkLog".equals(submit)){
        	getInstance().deleteWorkLog(request);
        }
        if("ViewWorkLog".equals(submit)){
        	returnTo = getInstance().viewWorkLog(request);
        }
        
        String createNew = request.getParameter("createnew");
        if("worklog".equals(createNew)){
			returnTo = "AddWorkLog";
		}
         
        return returnTo;
    }
    
    /**
     * Has no criteria and no permission check; getWorkLogDO adds the CHARGEID filter, and callers
     * decide whether the user may see the result.
     */
    public SelectQueryImpl getWorkLogSelectQuery() throws Exception{
		SelectQueryImpl worklogDetailsQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable","CHARGEID","Chargeid"));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		addWorkLogSelectQueryJoins(worklogDetailsQuery, true);
		return worklogDetailsQuery;
    }
    
	/**
	 * Adds the TaskToCharge join only when the entity itself is "task".
	 */
	public SelectQuery getWorkLogListSQL(String associatedEntity, Long associatedEntityID) throws Exception {
		return getWorkLogListSQL(associatedEntity, associatedEntityID, false);
	}
	
	/**
	 * Checks list-view permission first and throws a service desk exception, with the entity name
	 * as its message parameter, when it fails. An entity outside the four known ones also fails
	 * that check, so it never reaches the mapping lookup in getWorkLogListSQLCriteria. The
	 * returned query has already been passed through RelationalAPI.getModifiedQuery.
	 */
	public SelectQuery getWorkLogListSQL(String associatedEntity, Long associatedEntityID, boolean isTaskIDEnabled) throws Exception {
		
		if (!checkWorkLogListViewPermissions(associatedEntity, associatedEntityID)) {
			
			List paramsList = new ArrayList();

			paramsList.add(associatedEntity);

			throw messageUtil.constructSDException("sdp.api.worklog.entity.errormessage", paramsList);
		}
		
		SelectQueryImpl worklogDetailsQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable","CHARGEID","Chargeid"));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));		
		// For example, ("task", 7, false) still joins TaskToCharge, because the criteria below
		// filter on TaskToCharge.TASKID. ("request", 7, true) also adds the join, so the task
		// mapping columns are selected.
		boolean addTaskJoin = "task".equals(associatedEntity) ? true : isTaskIDEnabled;
		addWorkLogSelectQueryJoins(worklogDetailsQuery, addTaskJoin);
		Criteria crit = getWorkLogListSQLCriteria(associatedEntity, associatedEntityID);
		worklogDetailsQuery.setCriteria(crit);
		worklogDetailsQuery = (SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(worklogDetailsQuery);
		return worklogDetailsQuery;
	}

	/**
	 * Filters on the entity-ID column of that entity's mapping table. For "change" that is
	 * ChangeToCharge.CHANGEID, so a change's list also holds task work logs linked to the change
	 * by addWorkLogForTaskEntity.
	 */
	private Criteria getWorkLogListSQLCriteria(String associatedEntity, Long associatedEntityID) throws Exception{
		String[] worklogMappingTableDetails = getWorkLogToEntityMappingTableDetails(associatedEntity);
		
		return new Criteria(Column.getColumn(worklogMappingTableDetails[0], worklogMappingTableDetails[1]), associatedEntityID, 0);
	}
    
    /**
     * Steps run in this order: load the request parameters, validate, check permission, escape the
     * description, then persist. Validation comes before the permission check and fills in the
     * missing time fields on the form. Every failure, including exceptions, ends with a message on
     * the request and the same WorkLogList target.
     */
    public String addWorkLog(SDRequestWrapper request) throws Exception{
    	String returnTo = "WorkLogList";
    	try{
    		WorkLogForm form = new WorkLogForm();
    		SDFormUtil.getInstance().loadEntityhtmlTOJForm(form,request,getWorkLoghtmlTOJForm());

			if (!validateWorklogFormEntries(form, request)) {
				return returnTo;
			}
			
    		if(!checkWorkLogPermissions(form, "AddNew", request)){
    			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.common.noprivilege"));	
				return returnTo;
    		}
    		
     		if(form.getDescription()!=null){
           		// Ampersands must be escaped first, or the "&" in "&lt;" and "&gt;" would be
           		// escaped again. Newlines become <br> before carriage returns are removed, so
           		// "a\r\nb" becomes "a<br>b".
           		form.setDescription(StringUtil.getInstance().replaceSomeString(form.getDescription(),"&","&amp;"));
        		form.setDescription(StringUtil.getInstance().replaceSomeString(form.getDescription(),"<","&lt;"));
        		form.setDescription(StringUtil.getInstance().replaceSomeString(form.getDescription(),">","&gt;"));
        		form.setDescription(StringUtil.getInstance().replaceSomeString(form.getDescription(),"\n","<br>"));
        		form.setDescription(StringUtil.getInstance().replaceSomeString(form.getDescription(),"\r",""));
    		}
    	    
    		// Persists the entry and may also copy it onto linked requests. Afterwards the form
    		// holds the values that were written back from the database.
    		addWorkLog(form);
			if (form.getRequestRespondedTime() != null) {	//setting in first-response if time needs to be marked as first-response
				request.setAttribute("updateWorkorderDetails", "true");
			}

    		messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.worklog.addnew.successmessage"));
    		// The form exposed here has been through addWorkLog(form). When copies were added to
    		// linked requests, it carries the last copy's IDs rather than the first.
    		request.setAttribute("WorkLogForm", form);
    	}
    	catch(Exception e){
			logger.log(Level.SEVERE,"Error Occuered While Adding Worklog" +e);
			e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
    	}
    	return returnTo;
    }
    
	/**
	 * Stops at the first failing check. Each check appends its own error message, so the user sees
	 * at most one of them per submit.
	 */
	private Boolean validateWorklogFormEntries(WorkLogForm form,
			SDRequestWrapper request) throws Exception {
		
		if (!validateWorkLogTech(form,  request)) {
			return false;
		}
		
		if (!verifyTimeFields(form,  request)) {
			return false;
		}
		
		return true;
	}

	/**
	 * The technician must be a key of the allowed-user map for the entity's module and site. An
	 * empty map, which getWorkLogAllowedTechs returns when the lookup fails, rejects every
	 * technician.
	 */
	private Boolean validateWorkLogTech(WorkLogForm form,
			SDRequestWrapper request) throws Exception {
		String entity = (String)form.getAssociatedEntity();
		Long entityID = (Long)form.getAssociatedEntityID();
		Map useMap = getWorkLogAllowedTechs(entity, entityID);
		if (useMap == null
				|| !useMap.keySet()
						.contains(form.getTechnicianid())) {
			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error",
					"sdp.worklog.technicianid.error"));
			return false;
		}
		return true;
	}
	
	/**
	 * For a task, the module and scope come from the task's details. For a request, problem or
	 * change, the module is the entity name and the scope is the entity's site. Any other entity
	 * string leaves both null, and they are passed on as they are. A failed lookup returns an
	 * empty map instead of throwing. A null entity throws at the first comparison.
	 */
	private Map getWorkLogAllowedTechs(String entity, Long entityID)
			throws Exception {
		String module = null;
		Long scopeId = null;
		if (entity.equals("task")) {
			TaskDetailsForm taskForm = null;
			try{
				taskForm = TaskUtils.getInstance().getTaskDetails(entityID);	
			} catch(Exception e) {
				return new HashMap();
			}
			
			module = taskForm.getModule();
			scopeId = taskForm.getScopeid();
		} else if ("request".equals(entity) || "problem".equals(entity) || "change".equals(entity)) {
			module = entity;
			try{
				scopeId = TaskScopeUtils.getInstance().getTaskParentEntitySite(module, entityID);	
			} catch(Exception e) {
				return new HashMap();
			}
		}
		
		return CommonUtil.getInstance().getTaskUserList(module, scopeId);
	}
    
    /**
     * All times are millisecond values, matching System.currentTimeMillis. When both ends are
     * known, timespent is recomputed from them and any typed value is replaced. For example, start
     * 1,000 with end 4,000 gives timespent 3,000, while end 1,000 before start 4,000 gives a time
     * error.
     */
    private Boolean verifyTimeFields(WorkLogForm form, SDRequestWrapper request) throws Exception{
    	Long endtimeToSet = null;
    	Long endtime = form.getTs_endtime();
    	Long calctimespent = null;
    	Long starttime = form.getTs_starttime();
    	Long totaltimespent = form.getTimespent();
    	// With no end time, start 1,000 and timespent 500 give end 1,500, and start 1,000 alone
    	// gives end 1,000 and therefore timespent 0. With neither start nor end, the end becomes
    	// the current time.
    	if(endtime == null){
    		endtimeToSet = System.currentTimeMillis();
    		if(starttime != null){
    			if(totaltimespent != null){
        			form.setTs_endtime(starttime + totaltimespent);
        		}
    			else{
    				form.setTs_endtime(starttime);
    			}
    		}
    		else{
    			form.setTs_endtime(endtimeToSet);
    		}
    	}
    	endtime = form.getTs_endtime();
    	if(starttime != null){
    		calctimespent = endtime - starttime;
    		if(calctimespent < 0){
    			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.worklog.addnew.timeerror"));
    			return false;
    		}
    		form.setTimespent(calctimespent);
    	}
   		totaltimespent = form.getTimespent();
    	// With no start time, the start is derived backwards from the end. For example, end
    	// 36,000,000 and timespent 1,800,000 give start 34,200,000. Without a timespent, nothing
    	// can be derived and the entry is rejected.
    	if(starttime == null){
    		if(totaltimespent == null){
    			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.worklog.addnew.timeerror"));
    			return false;
    		}
    		form.setTs_starttime(endtime - totaltimespent);
    	}
    	return true;
    }
    
    /**
     * Takes the entity from the first output form when one exists, and otherwise from the input
     * attributes. The entity attribute is read only when an ID was supplied. With neither source,
     * the entity is "" and the ID null, so the allowed-user lookup gets a null module and scope. A
     * non-numeric ID string throws NumberFormatException.
     */
    public Map getWorkLogTechAllowedValues(SDPAPIForm apiForm) throws Exception{
        List outputList = (List) apiForm.getIOWrapper().getOutputList();
        Long assocentityID = null;
        String entity ="";
        if (outputList.size() > 0 && outputList.get(0) != null) {
            WorkLogForm form = (WorkLogForm)((outputList.get(0)));
            entity =form.getAssociatedEntity();
            assocentityID=form.getAssociatedEntityID();
        } else {
        if (apiForm.getIOWrapper().getInputAttribute("associatedEntityID") != null) {
            assocentityID = new Long((String)apiForm.getIOWrapper().getInputAttribute("associatedEntityID"));
        }
        if (assocentityID != null && apiForm.getIOWrapper().getInputAttribute("associatedEntity") != null) {
            entity = (String)apiForm.getIOWrapper().getInputAttribute("associatedEntity");
        }
        }
        return getWorkLogAllowedTechs(entity, assocentityID);
    }
    
    /**
     * Returns the ID of the first entry added. When the flag is present for a request, the same
     * form is reused for each linked request the user may view. Clearing Chargeid makes each pass
     * write a new ChargesTable row, and on return the form describes the last linked request, not
     * the original one.
     */
    public Long addWorkLog(WorkLogForm form) throws Exception{
    	addWorkLogToDB(form);
		Long returnID = form.getChargeid(); //returning first added workorder-worklog
		if(form.getAddTimeForLinkedRequests()!=null && "request".equals(form.getAssociatedEntity())){
			ArrayList al = WorkOrderUtil.getInstance().getLinkedRequests(form.getAssociatedEntityID());
			al = WorkOrderUtil.getInstance().checkUserPermissionForList(al); // to check whether the logged in user has view permission for all the linked requests.
			if(al.size()>0){
				for (int i = 0; i < al.size(); i++) {
					form.setChargeid(null);
					form.setAssociatedEntityID((Long)al.get(i));
					addWorkLogToDB(form);
				}
			}
		}
		return returnID;
    }
    
    /**
     * Charges are computed before the row is built so that it stores them. Each mapping row takes
     * CHARGEID from the ChargesTable row in the same DataObject, and ResourcesUtil.add writes them
     * together. The stored values are then copied back onto the form, so the history entry and
     * callers see its Chargeid.
     */
    private void addWorkLogToDB(WorkLogForm form) throws Exception{
    	checkWorkLogTech_TotalCharges(form);    	
    	DataObject dob = SDFormUtil.getInstance().loadFormToDO(form,getWorkLogDBTOJForm());
    	String associatedEntity = form.getAssociatedEntity();
    	Long associatedEntityID = form.getAssociatedEntityID();
    	if("problem".equals(associatedEntity)){
    		Row row = new Row("ProblemToCharge");
    		row.set("CHARGEID", dob.getFirstValue("ChargesTable","CHARGEID"));
    		row.set("PROBLEMID",associatedEntityID);
    		dob.addRow(row);
    	}
    	else if("change".equals(associatedEntity)){
    		Row row = new Row("ChangeToCharge");
    		row.set("CHARGEID", dob.getFirstValue("ChargesTable","CHARGEID"));
    		row.set("CHANGEID", associatedEntityID);
    		dob.addRow(row);
    	}
    	else if("request".equals(associatedEntity)){
    		Row row = new Row("WorkOrderToCharge");
    		row.set("CHARGEID", dob.getFirstValue("ChargesTable","CHARGEID"));
    		row.set("WORKORDERID", associatedEntityID);
    		dob.addRow(row);
    		WorkOrderUtil.getInstance().setResponseTimeThroWorkLog(form);
    	}
    	else if("task".equals(associatedEntity)){
    		Row row = new Row("TaskToCharge");
    		row.set("CHARGEID", dob.getFirstValue("ChargesTable","CHARGEID"));
    		row.set("TASKID", associatedEntityID);
    		dob.addRow(row);
    		addWorkLogForTaskEntity(form, dob);
    	}
    	
    	dob = ResourcesUtil.getInstance().add(dob);
    	SDFormUtil.getInstance().updateDOTOForm(dob, form, getWorkLogDBTOJForm());
    	String module="";
    	// The history type joins the module, the entity and "worklog". A plain request entry gives
    	// "requestworklog", and a task under a request gives "requesttaskworklog", assuming the
    	// task's module is "request".
    	if("task".equals(associatedEntity)){
    		ArrayList notTypes = new ArrayList();
    		notTypes.add("Notify_Task_Worklog");
    		TaskDetailsForm taskDetails = form.getTaskDetails();
    		module += taskDetails.getModule();
    		NotifyUtil.getInstance().sendNotification(taskDetails, notTypes);
    	}
    	
		HistoryUtil.getInstance().createEntityHistory(null, form,module+form.getAssociatedEntity()+"worklog","ADD",form.getChargeid());
    	if(form.getRequestRespondedTime()!=null){
			HistoryUtil.getInstance().createEntityHistory(null,form,"requestResponse","ADD",form.getAssociatedEntityID());
    	}
    }
    
   
    /**
     * A task work log also gets a mapping row to the task's parent entity, so it shows up in that
     * entity's list too. For example, a task on change 42 adds a ChangeToCharge row with CHANGEID
     * 42 and the new CHARGEID. A module with no mapping table adds nothing beyond the TaskToCharge
     * row.
     */
    private void addWorkLogForTaskEntity(WorkLogForm formObj, DataObject dob) throws Exception{	
    	DataObject taskDOB = TaskUtils.getInstance().getTaskDetailsDO(formObj.getAssociatedEntityID(), false);
    	TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(formObj.getAssociatedEntityID(), taskDOB, false);
    	String[] entityMappingTableDetails = getWorkLogToEntityMappingTableDetails(taskForm.getModule());
    	
    	if(entityMappingTableDetails != null){
    		Row row = new Row(entityMappingTableDetails[0]);
    		row.set(entityMappingTableDetails[1], taskForm.getAssocentity());
    		row.set(entityMappingTableDetails[2], dob.getFirstValue("ChargesTable","CHARGEID"));
    		dob.addRow(row);
    	}
    }
    
    /**
     * Loads the entry by the worklogid parameter and refuses it when the user cannot view its
     * owning entity. Unlike add and update, exceptions are not caught here. A missing or
     * non-numeric ID throws NumberFormatException out to the caller.
     */
    public String viewWorkLog(SDRequestWrapper request) throws Exception{
    	String returnTo="WorkLogList";
    	String worklogId = request.getParameter("worklogid");
    	WorkLogForm worklogForm = getInstance().viewWorkLog(new Long(worklogId));
    	Boolean permission = checkWorkLogViewPermissions(worklogForm);
    	if(!permission){
    		messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.worklog.technicianid.error"));
    		return returnTo;
    	}
    	request.setAttribute("WorkLogForm", worklogForm);
    	String mode = request.getParameter("mode");
    	if(mode!=null && mode.equals("editworklog")){
    		returnTo = "EditWorkLog";
    	}
    	return returnTo;
    }
    
    public WorkLogForm viewWorkLog(Long worklogId) throws Exception{
    	WorkLogForm form = new WorkLogForm();
    	DataObject dob = getWorkLogDO(worklogId);
    	loadViewWorkLogForm(dob,form);
    	return form;
    }
    
    /**
     * The form is filled before the presence check, so the check only decides whether to throw. A
     * missing ChargesTable row surfaces as a no-privilege message. TaskToCharge is tested first
     * because a task work log also has its parent entity's mapping row, and without that order it
     * would be reported as belonging to the parent.
     */
    public void loadViewWorkLogForm(DataObject dob, WorkLogForm form) throws Exception{
    	SDFormUtil.getInstance().updateDOTOForm(dob,form,getWorkLogDBTOJForm());
    	if(!dob.containsTable("ChargesTable")){
    		ServiceDeskException sde = new ServiceDeskException("worklogid not found");
	    	sde.setStatusMessageForm( messageUtil.constructMSGForm("error", "sdp.common.noprivilege"));
			throw sde;
    	}
    	if(dob.containsTable("TaskToCharge")){
    		form.setAssociatedEntity("task");
    		form.setAssociatedEntityID((Long)dob.getFirstValue("TaskToCharge","TASKID"));
    	}
    	else if(dob.containsTable("ProblemToCharge")){
    		form.setAssociatedEntity("problem");
    		form.setAssociatedEntityID((Long)dob.getFirstValue("ProblemToCharge","PROBLEMID"));
    	}
    	else if(dob.containsTable("ChangeToCharge")){
    		form.setAssociatedEntity("change");
    		form.setAssociatedEntityID((Long)dob.getFirstValue("ChangeToCharge","CHANGEID"));
    	}
    	else if(dob.containsTable("WorkOrderToCharge")){
    		form.setAssociatedEntity("request");
    		form.setAssociatedEntityID((Long)dob.getFirstValue("WorkOrderToCharge","WORKORDERID"));
    	}
    }
    
    /**
     * Returns every joined mapping row for the charge, with no permission check; the callers apply
     * their own.
     */
    public DataObject getWorkLogDO(Long worklogId) throws Exception{
		SelectQueryImpl sql = getWorkLogSelectQuery();
		sql.setCriteria(new Criteria(Column.getColumn("ChargesTable","CHARGEID"),worklogId,0));
		return DataAccessUtil.getInstance().get(sql);
    }
    
    /**
     * Both forms are loaded from one fetch. presentForm is then overlaid with the request
     * parameters, while storedForm keeps the database values. The entity and ID are forced back
     * from storedForm, so a submitted value cannot move the entry to another record. The
     * permission check uses the stored creator and technician, so a user cannot pass it by editing
     * them.
     */
    public String updateWorkLog(SDRequestWrapper request) throws Exception{
    	String returnTo = "WorkLogList";
    	try{
    		WorkLogForm presentForm = new WorkLogForm();
    		DataObject dob = getWorkLogDO(new Long(request.getParameter("chargeid"))); //Mostly should be only one.
    		loadViewWorkLogForm(dob,presentForm);
    		WorkLogForm storedForm = new WorkLogForm();
    		loadViewWorkLogForm(dob,storedForm);
    		SDFormUtil.getInstance().loadEntityhtmlTOJForm(presentForm,request,getWorkLoghtmlTOJForm());
    		presentForm.setAssociatedEntity(storedForm.getAssociatedEntity());
    		presentForm.setAssociatedEntityID(storedForm.getAssociatedEntityID());
			
    		if (!validateWorklogFormEntries(presentForm, request)) {
				return returnTo;
			}
    		
    		if(!checkWorkLogPermissions(storedForm, "Update", request)){
    			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.common.noprivilege"));
				return returnTo;
    		}
    		
    		if(presentForm.getDescription()!=null){
        		presentForm.setDescription(StringUtil.getInstance().replaceSomeString(presentForm.getDescription(),"&","&amp;"));
        		presentForm.setDescription(StringUtil.getInstance().replaceSomeString(presentForm.getDescription(),"<","&lt;"));
        		presentForm.setDescription(StringUtil.getInstance().replaceSomeString(presentForm.getDescription(),">","&gt;"));
        		presentForm.setDescription(StringUtil.getInstance().replaceSomeString(presentForm.getDescription(),"\n","<br>"));
        		presentForm.setDescription(StringUtil.getInstance().replaceSomeString(presentForm.getDescription(),"\r",""));
    		}

    		// updateWorkLogTODB writes no requestResponse history, unlike addWorkLogToDB, so that
    		// history entry is created here.
    		updateWorkLogTODB(dob,presentForm);
			if(presentForm.getRequestRespondedTime()!=null){ //setting in first-response if time needs to be marked as first-response
				request.setAttribute("updateWorkorderDetails", "true");
				HistoryUtil.getInstance().createEntityHistory(null,presentForm,"requestResponse","ADD",presentForm.getAssociatedEntityID());
			}
    		messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.worklog.update.successmessage"));
    		request.setAttribute("WorkLogForm", presentForm);
    	}
    	catch(Exception e){
			logger.log(Level.SEVERE,"Error Occuered While Updating Worklog" +e);
			e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
    	}
    	return returnTo;
    }
    
    /**
     * prevForm is taken from the DataObject before the new values are copied into it, which gives
     * the history entry its before-and-after pair. For requests, setResponseTimeThroWorkLog runs
     * after the row is written here, whereas addWorkLogToDB calls it before writing.
     */
    public void updateWorkLogTODB(DataObject dob, WorkLogForm presentForm) throws Exception{
		WorkLogForm prevForm = new WorkLogForm();
		loadViewWorkLogForm(dob, prevForm);
		checkWorkLogTech_TotalCharges(presentForm);
		dob = SDFormUtil.getInstance().updateFormToDO(dob, presentForm, getWorkLogDBTOJForm());
		dob = ResourcesUtil.getInstance().update(dob);
		String module = "";
		if("task".equals(presentForm.getAssociatedEntity())){
			TaskDetailsForm taskDetails = presentForm.getTaskDetails();
			module += taskDetails.getModule();
		}
		else if("request".equals(presentForm.getAssociatedEntity())){
			WorkOrderUtil.getInstance().setResponseTimeThroWorkLog(presentForm);
		}
		HistoryUtil.getInstance().createEntityHistory(prevForm, presentForm, module+presentForm.getAssociatedEntity()+"worklog","UPDATE",presentForm.getChargeid());
    }
    
    /**
     * Each checked ID is loaded, checked and deleted on its own. IDs the user may not delete are
     * collected, and ArrayList.toString formats them into the message, for example "[101, 102]".
     * No checkbox parameter, or an exception partway through, ends in the catch block. Deletes
     * already done stay done, and their success message is not added.
     */
    public void deleteWorkLog(SDRequestWrapper request) throws Exception{
    	try{
    		String[] ids = request.getParameterValues("checkbox");
    		ArrayList failedList = new ArrayList();
    		ArrayList successList = new ArrayList();
    		for(int i=0;i<ids.length;i++){
    			Long worklogid = new Long(ids[i]);
    			WorkLogForm form = viewWorkLog(worklogid);
    			if(!checkWorkLogPermissions(form, "Delete", request)){
    				failedList.add(worklogid);
    				continue;
    			}
        		deleteWorkLog(worklogid, form);	
        		successList.add(worklogid);
        		request.setAttribute("WorkLogForm", form);
    		}
    		if(successList.size()>0){
    			String [] tempStr = {successList.toString()};
    			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.worklog.delete.successmessage", tempStr));
    		}
    		if(failedList.size()>0){
    			String [] tempStr = {failedList.toString()};
    			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "sdp.common.operation.autherror", tempStr));
    		}
    	}
    	catch(Exception e){
			logger.log(Level.SEVERE,"Error Occuered While Deleting Worklog" +e);
			e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
    	}
    }
    
    /**
     * The form must be loaded before this call, because the history entry is built from it after
     * the row is gone.
     */
    public void deleteWorkLog(Long worklogid, WorkLogForm form) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("ChargesTable","CHARGEID"), worklogid, 0);
		ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
		String module = "";
		if("task".equals(form.getAssociatedEntity())){
			TaskDetailsForm taskDetails = form.getTaskDetails();
			module += taskDetails.getModule();
		}
		HistoryUtil.getInstance().createEntityHistory(null, form,module+form.getAssociatedEntity()+"worklog","DELETE",form.getChargeid());
    }
    
    /**
     * The technician's cost is divided by 60, then multiplied by whole minutes; the integer
     * division drops partial minutes. For example, a cost of 120 and a timespent of 5,430,000 ms
     * give 2.0 × 90 = 180.0. The total adds Other_charge, and a null there, or a technician
     * missing from the cost map, fails when unboxing.
     */
    private void checkWorkLogTech_TotalCharges(WorkLogForm form) throws Exception{
    	Long techId = form.getTechnicianid();
    	ArrayList tech = new ArrayList();
    	tech.add(techId);
    	HashMap techMap = CommonUtil.getInstance().getUserCostMap(tech);
    	
    	Double tech_charge = ((Double)techMap.get(techId)/60) * (form.getTimespent()/(1000*60));
    	Double other_charge = form.getOther_charge();
    	form.setTech_charge(tech_charge);
    	form.setTotal_charge(tech_charge + other_charge);
    }
    
    /**
     * Starts from the entity-level check. For requests, every operation except AddNew further
     * requires the user to be the creator or the technician, or to hold the
     * DeletingOthersTimeEntry role. The form's task details are passed along, so a task check can
     * skip reloading the task.
     */
    public Boolean checkWorkLogPermissions(WorkLogForm form, String operation, SDRequestWrapper req) throws Exception{
		String associatedEntity = (String) form.getAssociatedEntity();
		Long associatedEntityID = (Long) form.getAssociatedEntityID();
		TaskDetailsForm taskForm = form.getTaskDetails();
		Boolean hasAccess = checkWorkLogPermissions(associatedEntity, associatedEntityID, req, taskForm);
		if (hasAccess && "request".equals(associatedEntity) && !"AddNew".equals(operation)) {
				Long loginUser = ServiceDeskUtil.getInstance().getUserId();
				if(form.getCreatedby().equals(loginUser) || form.getTechnicianid().equals(loginUser) || req.isUserInRole("DeletingOthersTimeEntry")){
					hasAccess = true;
				}
				else{
					hasAccess = false;
				}
		}
		return hasAccess;
	}
    
    public Boolean checkWorkLogPermissions(String associatedEntity,
			Long associatedEntityID, SDRequestWrapper req) throws Exception {
    	return checkWorkLogPermissions(associatedEntity, associatedEntityID, req, null);
    }
    
	/**
	 * A task is allowed when its details load and it is editable. Requests, problems and changes
	 * first need view access, and then the ModifyRequests or ModifyProblems role, or edit access
	 * in the change module. Any other entity is refused. The first call on a request records its
	 * result as WorkLogEditable and later calls leave it unchanged. The change branch returns
	 * before that step.
	 */
	public Boolean checkWorkLogPermissions(String associatedEntity,
			Long associatedEntityID, SDRequestWrapper req, TaskDetailsForm taskForm) throws Exception {
		Boolean hasAccess = false;
		if ("task".equals(associatedEntity)) {
			try {
				if(taskForm == null){//if taskForm is already there will not make db call else will make a db call
					taskForm = TaskUtils.getInstance().getTaskDetails(
						associatedEntityID);
				}
				hasAccess = taskForm.isTaskEditable();
			} catch (Exception e) {
				hasAccess = false;
			}
		}
		
		String roleToCheck = "";
		if("request".equalsIgnoreCase(associatedEntity) || 
				"problem".equalsIgnoreCase(associatedEntity) || 
				"change".equalsIgnoreCase(associatedEntity) )
		{
			hasAccess = TaskScopeUtils.getInstance().userAllowedToViewEntity(associatedEntity,associatedEntityID);
		}
		
		if(hasAccess){
			
			if("request".equals(associatedEntity)){
				roleToCheck = "ModifyRequests";
			}

			else if("problem".equals(associatedEntity)){
				roleToCheck = "ModifyProblems";
			}
			
			else if("change".equals(associatedEntity)){
				hasAccess = getChangeModuleAccess(associatedEntityID, "edit");				
				return hasAccess;
			}
			if(!"".equals(roleToCheck)){
				hasAccess = req.isUserInRole(roleToCheck);
			}
		}
		
		if(req.getAttribute("WorkLogEditable") == null){
			req.setAttribute("WorkLogEditable", hasAccess);
		}
		
		return hasAccess;
	}
    
    public boolean checkWorkLogViewPermissions(WorkLogForm worklogForm) throws Exception{
    	String assocEntity = worklogForm.getAssociatedEntity();
    	Long associatedEntityID = worklogForm.getAssociatedEntityID();
    	return checkWorkLogListViewPermissions(assocEntity, associatedEntityID);
    }
    
	/**
	 * A task is viewable when its details can be loaded. Any other entity outside the three parent
	 * types is refused. A null entity throws at the first comparison.
	 */
	public boolean checkWorkLogListViewPermissions(String entity, Long associatedEntityID) throws Exception {
		Boolean permission = false;
		
		if (entity.equals("task")) {
			try{
				TaskUtils.getInstance().getTaskDetails(associatedEntityID);
				permission = true;
			} catch(Exception e) {
				permission = false;
			}
		}
		else if("request".equalsIgnoreCase(entity) || 
				"problem".equalsIgnoreCase(entity) || 
				"change".equalsIgnoreCase(entity) ){
			permission = TaskScopeUtils.getInstance().userAllowedToViewEntity(entity,associatedEntityID);
		}
		
		return permission;
	}
    
	/**
	 * Reads the MAIN group of the user's change permissions, requested with the Implementation
	 * stage ID. Only "edit" and "view" are looked up; any other operation returns false.
	 */
	private static boolean getChangeModuleAccess(Long assocEntityId,String operation) throws Exception{
				
		Long userIdL = ServiceDeskUtil.getInstance().getUserId();
		HashMap<String, Hashtable> authVals = cmAcc.getUIPermissionsWithoutStage(null, null, assocEntityId.toString(), cmAcc.getStageId("Implementation"), userIdL);
		Hashtable<String, Boolean> mainVals = authVals.get("MAIN");
		
		boolean allowed=false;
		
		if(operation.equals("edit"))
		allowed = mainVals.get("edit");
		else if(operation.equals("view"))
		allowed = mainVals.get("view");
			
		return allowed;
	}
	
	public CVTableModel getRequestCostCVModel(String assocEntityID) throws Exception{
		return getRequestCostCVModel(assocEntityID, null);
	}
	
	/**
	 * Runs the request work log query, so the request view check applies and can throw. It then
	 * joins AaaUser on TECHNICIANID to add the technician's ID and first name and sorts by
	 * CHARGEID. A non-null chargeID narrows the result to that single entry. A non-numeric
	 * assocEntityID throws NumberFormatException.
	 */
	public CVTableModel getRequestCostCVModel(String assocEntityID, String chargeID) throws Exception{
		CVTableModel model=null;
		try 
		{
		    SelectQuery sqi=getWorkLogListSQL("request",new Long(assocEntityID));
		
		   String [] baseTableColumns = {"TECHNICIANID"};
		   String [] referenceTableColumns = {"USER_ID"};
		   Join aaaUserJoin = new Join("ChargesTable","AaaUser",baseTableColumns, referenceTableColumns, 1);
		   sqi.addJoin(aaaUserJoin);
		   
		   sqi.addSelectColumn(Column.getColumn("AaaUser","USER_ID", "TechnicianID"));
		   sqi.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME", "TechnicianName"));
		   
		   Column col=Column.getColumn("ChargesTable","CHARGEID");
		   SortColumn sc=new SortColumn(col,true);
		   sqi.addSortColumn(sc);
		   
		   Range range=new Range(1, 0);
		   sqi.setRange(range);
		   
		   Criteria criteria = sqi.getCriteria();
		   if(chargeID!=null){
			   criteria = criteria.and(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeID, 0));
		   }
		   sqi.setCriteria(criteria);
		   
		   model=HdSelectQueryUtil.getInstance().getTableModel(sqi);
		}
		catch(Exception e) {
		    e.printStackTrace();
		    throw e;
		}

		return model;
	}
    
    //for task entity
    public Boolean hasWorkLogForTask(Long taskID) throws Exception {
    	// containsTable is false when no TaskToCharge row references the task, so a task with no
    	// entries returns false.
    	Criteria crit = new Criteria(Column.getColumn("TaskToCharge", "TASKID"), taskID, 0);
    	DataObject dob = DataAccessUtil.getInstance().get("TaskToCharge", crit);
    	return dob.containsTable("TaskToCharge");
    }
    
	/**
	 * The entity is lowercased, so "Request" and "request" give the same answer. An entity outside
	 * the four known ones finds no mapping and fails on the array access.
	 */
	public boolean isWorklogAddedForEntity(String entity, Long entityID) throws Exception{
		String[] mappingTableDetails = getWorkLogToEntityMappingTableDetails(entity.toLowerCase());
		Criteria mappingEntryCriteria = new Criteria(Column.getColumn(mappingTableDetails[0], mappingTableDetails[1]), entityID, 0);
		DataObject mappingEntryDOB = DataAccessUtil.getInstance().get(mappingTableDetails[0], mappingEntryCriteria);
		return mappingEntryDOB.containsTable(mappingTableDetails[0]);
	}

	/**
	 * Each array holds the mapping table, its entity-ID column and its charge-ID column, in that
	 * order. The query and criteria code reads the first two, and addWorkLogForTaskEntity also
	 * reads the third. Unknown modules return null. The map is rebuilt on every call.
	 */
	private String[] getWorkLogToEntityMappingTableDetails(String module) throws Exception{
		Map worklogMappingTableDetails = new HashMap();
		worklogMappingTableDetails.put("task", new String[]{"TaskToCharge", "TASKID", "CHARGEID"});
		worklogMappingTableDetails.put("change", new String[]{"ChangeToCharge", "CHANGEID", "CHARGEID"});
		worklogMappingTableDetails.put("problem", new String[]{"ProblemToCharge", "PROBLEMID", "CHARGEID"});
		worklogMappingTableDetails.put("request", new String[]{"WorkOrderToCharge", "WORKORDERID", "CHARGEID"});
		
		return (String[]) worklogMappingTableDetails.get(module);
	}

    /**
     * The name of the work log type (deleted types too); null for none.
     */
    public String getWorkLogType(Long workLogTypeId) throws Exception {
        if (workLogTypeId == null) {
            return null;
        }
        DataObject types = DataAccessUtil.getInstance().get("WorkLogTypeDefinition", new Criteria(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"), workLogTypeId, 0));
        // When several rows match, only the first row's NAME is returned.
        return types.containsTable("WorkLogTypeDefinition") ? (String) types.getFirstValue("WorkLogTypeDefinition", "NAME") : null;
    }
}
