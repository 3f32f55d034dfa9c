/*
 * Handles worklog (time and charge) records that are attached to a request, problem, change or
 * task. It dispatches web form actions, checks permissions and time fields, computes charges, and
 * persists records through form-to-DataObject key maps. It also builds list and count queries and
 * caches the worklog type lists. Each record is a ChargesTable row, linked to its entity through a
 * mapping table (WorkOrderToCharge, ProblemToCharge, ChangeToCharge or TaskToCharge) and to custom
 * fields through WorkLog_Fields. The static messageUtil and cmAcc are assigned only inside
 * getInstance, so that method must run before any instance method that reports messages or checks
 * change access.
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
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorkLogUtil {


    private static Logger logger = Logger.getLogger(WorkLogUtil.class.getName());
    /**
     * Lazily created shared instance returned by getInstance; it may be whatever object the
     * utility-class registry supplies for the WORKLOG_UTIL key.
     */
    private static WorkLogUtil workLogUtil    = null;
    /**
     * Set only by getInstance; used to build success and error messages and SD exceptions across
     * the request-handling methods.
     */
    private static MessageUtil messageUtil = null;
    /**
     * Change-module access helper, set only by getInstance and read by getChangeModuleAccess.
     */
    private static AccessTheChange cmAcc   = null;
    
    /**
     * Synchronized so that concurrent first calls create one instance and initialise the static
     * helpers once. The registry lookup runs first, and a plain instance is made only when it
     * returns null.
     */
    public static synchronized WorkLogUtil getInstance() throws Exception 
    {
        if (workLogUtil == null) 
        {
        	ServiceDeskUtil.getInstance();
        	workLogUtil = (WorkLogUtil) ServiceDeskUtil.getUtilClassInstance("WORKLOG_UTIL",  null);
            if(workLogUtil == null)
            {
            	workLogUtil = new WorkLogUtil();
            }
            messageUtil = MessageUtil.getInstance();
            cmAcc = AccessTheChange.getInstance();
        }
        return workLogUtil;
    }
    
    /**
     * Maps request parameter names to WorkLogForm property names for
     * SDFormUtil.loadEntityhtmlTOJForm. A LinkedHashMap keeps insertion order, so core fields come
     * first, then custom fields, then the association keys. The total_timespent parameter feeds
     * the Timespent property.
     */
    public Map getWorkLoghtmlTOJForm() throws Exception {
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
        htmlTOJForm.put("module","Module");
        htmlTOJForm.put("addTimeForLinkedRequests","AddTimeForLinkedRequests");
        htmlTOJForm.put("markFirstResponse", "MarkFirstResponse");
        htmlTOJForm.put("inc_nonOperationalHours", "Inc_nonOperationalHours");
        htmlTOJForm.put("worklogtypeid", "Worklogtypeid");
        // Custom worklog fields are inserted here, between the fixed fields and the association
        // keys, so they fill the form before the entity identifiers.
        addAdditionalWorkLoghtmlTOJForm(htmlTOJForm);
		htmlTOJForm.put("associatedEntity", "AssociatedEntity");
		htmlTOJForm.put("associatedEntityID", "AssociatedEntityID");
		htmlTOJForm.put("request", "Requestid");//to get workorderid based on rest api.
		htmlTOJForm.put("change", "Changeid");//to get changeid based on rest api.
        htmlTOJForm.put("problem", "Problemid");//to get problemid based on rest api.
        htmlTOJForm.put("task", "Taskid");//to get taskid based on rest api.         
		return htmlTOJForm;
	}
    
    /**
     * Reads the WorkLog_Fields custom-field definitions. Element 4 holds property names and
     * element 8 holds form names, paired by index. An empty definition vector leaves the map
     * unchanged, and the same map object is returned.
     */
    public Map addAdditionalWorkLoghtmlTOJForm(Map  htmlTOJForm) throws Exception
    {
    	Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFields("WorkLog_Fields");
    	String propName = null;
    	String formName = null;
    	if (udfVector.size() > 0) 
    	{
    	    // Both vectors are walked by the same index, so they must be the same length; an entry
    	    // with the same property name overwrites an earlier one.
    	    Vector udfPropVec = (Vector) udfVector.get(4);
    	    Vector udfFormNameVec = (Vector) udfVector.get(8);
    	    for (int i = 0; i < udfPropVec.size(); i++) 
    	    {
    	        propName = (String) udfPropVec.get(i);
    	        formName = (String) udfFormNameVec.get(i);
    	        htmlTOJForm.put(propName,formName);
    	    }
    	}
		return htmlTOJForm;
    }
    

	/**
	 * Maps "Table:COLUMN" keys to form property names. SDFormUtil uses this map in both
	 * directions: to load a form into a DataObject and to copy a DataObject back into a form.
	 * Hashtable rejects null keys and values, so every entry needs a real value.
	 */
	public Hashtable getWorkLogDBTOJForm() throws Exception {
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
        dbToJForm.put("ChargesTable:INC_NONOPER_HOURS","Inc_nonOperationalHours");
		// These two entries are not column mappings: uvhFKList is an empty array and uvhPKColumn
		// names ChargesTable.CHARGEID as the primary key column for the form utilities.
		dbToJForm.put("uvhFKList", new String [] {});
		dbToJForm.put("uvhPKColumn", "ChargesTable:CHARGEID");
		dbToJForm.put("ChargesTable:WORKLOGTYPEID", "Worklogtypeid");
		addWorkLogDBTOJForm(dbToJForm);
		return dbToJForm;
	}
	
	/**
	 * Adds one "WorkLog_Fields:<column>" entry per custom field, taking column names from element
	 * 3 and form names from element 8 of the definition vector. For example, a custom column
	 * UDF_CHAR1 becomes the key "WorkLog_Fields:UDF_CHAR1".
	 */
	public Hashtable addWorkLogDBTOJForm(Hashtable dbTOJForm) throws Exception {

		Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFields("WorkLog_Fields");
		String tableName = "WorkLog_Fields";
		String columnName = null;
		String formName = null;

		if (udfVector.size() > 0) {
		    // Column names come from index 3 here, while the request map uses index 4 for property
		    // names; both use index 8 for the form name.
		    Vector columnVec = (Vector) udfVector.get(3);
		    Vector udfFormNameVec = (Vector) udfVector.get(8);
		    for (int i = 0; i < columnVec.size(); i++) {
		        columnName = (String) columnVec.get(i);
		        formName = (String) udfFormNameVec.get(i);
		        dbTOJForm.put(tableName + ":" + columnName, formName);
		    }
		}
		return dbTOJForm;
	}

	  /**
	   * Adds the left joins shared by the detail and list queries. Left joins keep worklogs that
	   * have no custom-field row, no type or no mapping row. The type name is selected under the
	   * alias WORKLOGTYPE.
	   */
	  private void addWorkLogSelectQueryJoins(SelectQueryImpl worklogDetailsQuery,Boolean addTaskJoin,String associatedEntity) throws Exception{
		    worklogDetailsQuery.addJoin(new Join("ChargesTable", "WorkLog_Fields", new String[]{"CHARGEID"}, new String[]{"WORKLOGID"}, Join.LEFT_JOIN));
			worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkLog_Fields", "*"));
			
			worklogDetailsQuery.addJoin(new Join("ChargesTable","WorkLogTypeDefinition",new String[]{"WORKLOGTYPEID"},new String[]{"WORKLOGTYPEID"},Join.LEFT_JOIN));
			worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"));
			worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "NAME", "WORKLOGTYPE"));

			// A null associatedEntity joins all three entity mapping tables; a named entity joins
			// only its own table. The task mapping join is controlled by the separate addTaskJoin
			// flag.
			if("problem".equals(associatedEntity) || associatedEntity == null){
				worklogDetailsQuery.addJoin(new Join("ChargesTable", "ProblemToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));	//No I18N
				worklogDetailsQuery.addSelectColumn(Column.getColumn("ProblemToCharge", "*"));
			}
			if("change".equals(associatedEntity) || associatedEntity == null){
				worklogDetailsQuery.addJoin(new Join("ChargesTable", "ChangeToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));	//No I18N
				worklogDetailsQuery.addSelectColumn(Column.getColumn("ChangeToCharge", "*"));
			}
			if("request".equals(associatedEntity) || associatedEntity == null){
				worklogDetailsQuery.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));	//No I18N
				worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
			}
			if(addTaskJoin){
				worklogDetailsQuery.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));	//No I18N
				worklogDetailsQuery.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
			}
	    }
	  /**
	   * Routes a web action by the submitaction parameter and returns the view name, which
	   * defaults to "WorkLogList". The delete and time-taken actions keep that default.
	   */
	  public static String commonExecute(SDRequestWrapper request) throws Exception
    {
		 String submit = request.getParameter("submitaction");	
		 String returnTo = "WorkLogList";
		 if("AddNew".equals(submit) || "SaveAndAddNew".equals(submit))
		 {    	 
			returnTo =  getInstance().addWorkLog(request);
		 }
		 else if("UpdateWorkLog".equals(submit))
		 {
			returnTo = getInstance().updateWorkLog(request);
		 }
		 else if("DeleteWorkLog".equals(submit))
		 {
			getInstance().deleteWorkLog(request);
		 }
		 else if ( "worklog_timetaken".equals(submit) ) 
	 	 {
			getInstance().getOperationalHours(request);
		 }
		 // This check is a separate if rather than part of the else-if chain, although no other
		 // branch can have matched when submitaction is ViewWorkLog.
		 if("ViewWorkLog".equals(submit))
		 {  	 
			returnTo = getInstance().viewWorkLog(request);
		 }
		 // Checked after submitaction, so createnew=worklog overrides any earlier view name. For
		 // example, DeleteWorkLog together with createnew=worklog deletes the records first and
		 // then returns the view chosen by createNewWorkLog.
		 String createNew = request.getParameter("createnew");
		 if("worklog".equals(createNew))
		 {
			 returnTo = getInstance().createNewWorkLog(request);
		 }
		return returnTo;
    }
	
/**
 * Selects every ChargesTable column with no joins. The criteria limits the rows to a CHARGEID of
 * -1.
 */
public SelectQuery getRestrictedWorklogListQuery() throws Exception
    {
		SelectQuery worklogDetailsQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
    	worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));
    	Criteria crit = new Criteria(Column.getColumn("ChargesTable","CHARGEID"),new Long("-1"),QueryConstants.EQUAL);	//No I18N
		worklogDetailsQuery.setCriteria(crit);
    	return worklogDetailsQuery;
    }
    
	public SelectQueryImpl getWorkLogSelectQuery() throws Exception {
		return getWorkLogSelectQuery(null);//No I18N
	}
	/**
	 * CHARGEID is selected twice: once under the alias Chargeid and once through the table
	 * wildcard. The task mapping join is always added here, whatever the entity.
	 */
	public SelectQueryImpl getWorkLogSelectQuery(String associatedEntity) throws Exception
    {
		 SelectQueryImpl  worklogDetailsQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));		
		 worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID","Chargeid"));
		 worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		 addWorkLogSelectQueryJoins(worklogDetailsQuery,true,associatedEntity);
    	return worklogDetailsQuery;
    }


    public SelectQuery getWorkLogListSQL(String associatedEntity, Long associatedEntityID) throws Exception {
        return getWorkLogListSQL(associatedEntity, associatedEntityID, false);
    }

    /**
     * Throws an SD exception, with the entity name as its parameter, when the user may not view
     * the entity; no query is built in that case.
     */
    public SelectQuery getWorkLogListSQL(String associatedEntity, Long associatedEntityID, boolean isTaskIDEnabled) throws Exception {
        if (!checkWorkLogListViewPermissions(associatedEntity, associatedEntityID)) {
            List paramsList = new ArrayList();
            paramsList.add(associatedEntity);
            throw messageUtil.constructSDException("sdp.api.worklog.entity.errormessage", paramsList);//No I18N
        }
        SelectQueryImpl worklogDetailsQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
        worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID", "Chargeid"));//No I18N
        worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));//No I18N

        // For "task" the task join is forced on, because getWLogListSQL filters on
        // TaskToCharge.TASKID and that table must be part of the query.
        boolean addTaskJoin = ("task".equals(associatedEntity)) ? true : isTaskIDEnabled;
        addWorkLogSelectQueryJoins(worklogDetailsQuery, addTaskJoin, associatedEntity);

        return getWLogListSQL(associatedEntity, associatedEntityID, worklogDetailsQuery);
    }

    /**
     * The criteria replaces any criteria already on the query. The query then goes through
     * RelationalAPI.getModifiedQuery, and its result is cast to SelectQueryImpl and returned in
     * place of the input query.
     */
    public SelectQuery getWLogListSQL(String associatedEntity, Long associatedEntityID, SelectQuery worklogDetailsQuery) throws Exception {
        Criteria crit = getWorkLogListSQLCriteria(associatedEntity, associatedEntityID);
        worklogDetailsQuery.setCriteria(crit);
        worklogDetailsQuery = (SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(worklogDetailsQuery);

        return worklogDetailsQuery;
    }

    /**
     * Filters on the entity column of the mapping table. For example, "change" with 42 becomes
     * ChangeToCharge.CHANGEID = 42, so that mapping table must already be joined into the query.
     */
    private Criteria getWorkLogListSQLCriteria(String associatedEntity, Long associatedEntityID) throws Exception {
        String[] worklogMappingTableDetails = getWorkLogToEntityMappingTableDetails(associatedEntity);
        return new Criteria(Column.getColumn(worklogMappingTableDetails[0], worklogMappingTableDetails[1]), associatedEntityID, QueryConstants.EQUAL);//No I18N
    }

    //the request.getParameter would have vals as:
    //"ts_starttime":<time in millis>
    //"ts_endtime":<time in millis> --as per GMT
    // the calculated time spent is set on the form
    public void getOperationalHours(SDRequestWrapper request) throws Exception
    {
    	// The form is filled straight from the request map, with no permission or field
    	// validation, and is used only to compute and return the time.
    	WorkLogForm form=new WorkLogForm();
    	SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, getWorkLoghtmlTOJForm());
    	Long siteId = TaskScopeUtils.getInstance().getTaskParentEntitySite(form.getAssociatedEntity(), form.getAssociatedEntityID());
		
		// For tasks, the task's own site replaces the parent-entity site, so operational hours
		// follow the task's site.
		if(form.getAssociatedEntity().equals("task")){
			TaskDetailsForm taskForm = com.adventnet.servicedesk.tasks.TaskUtils.getInstance().getTaskDetails(form.getAssociatedEntityID());
			siteId = taskForm.getSiteid();
		}
 
        String timeSpent =WorkOrderTimerUtil.getInstance().getOperationalHours(form.getTs_starttime(), form.getTs_endtime(), siteId, false,false,false).toString();
    	//set value
        form.setTimespent(timeSpent);
        form.setChargeid(1L);
        messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.worklog.timespent.calculated.successmessage"));
        // The result reaches the caller only through this request attribute, together with the
        // success message appended above.
        request.setAttribute("WorkLogForm", form);        
        //Actual return will happen in setattribute
        return;
    }
    
    /**
     * Flow: build the form, fill it from the request, validate it (each validator appends its own
     * error), check add permission, then persist. Every path, including failures, returns
     * "WorkLogList"; results and errors travel through request attributes and messages.
     */
    public String addWorkLog(SDRequestWrapper request) throws Exception
    {    	
		 String returnTo = "WorkLogList";
		 try{
			WorkLogForm form = getWorkLogForm();
			loadHTMLTOJForm(form, request);
			
		 	// Validation also normalises the form's start, end and time-spent values, so it must
		 	// run before addWorkLog(form) computes charges from them.
		 	if (!validateWorklogFormEntries(form, request, null)) {
                return returnTo;
            }
		 	
			if(!checkWorkLogPermissions(form,"AddNew",request))
            {
            	 messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.noprivilege"));
            	 return returnTo;
 		    }
			
			addWorkLog(form);
			
			// A set responded time means saving this worklog recorded the request's first
			// response, so the request details view is flagged for refresh.
			if(form.getRequestRespondedTime() != null)
			{
				request.setAttribute("updateWorkorderDetails","true");
			}
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.worklog.addnew.successmessage"));
			request.setAttribute("WorkLogForm",form);
		 }catch(Exception e) {
			 // Any exception from validation, the permission check or persistence is logged and
			 // turned into a request message instead of propagating.
			 handleAddWorkLogException(request,  e);		 	
        }
	   	return returnTo;
    }
    
    public void handleAddWorkLogException(SDRequestWrapper request, Exception e)throws Exception {
    	logger.log(Level.SEVERE, "Error Occuered While Adding Worklog" + e);
        e.printStackTrace();
        messageUtil.handleServiceDeskException(request, e);
    }
    
    protected void loadHTMLTOJForm(WorkLogForm form, SDRequestWrapper request) throws Exception {
        SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, getWorkLoghtmlTOJForm());
    }
    
    protected WorkLogForm getWorkLogForm() throws Exception {
        return new WorkLogForm();
    }

    //if dob is null then means it is an addnew form, loading worklog utils would have populate the empty form with required properties.
    protected Boolean validateWorklogFormEntries(WorkLogForm form, SDRequestWrapper request, DataObject dob) throws Exception {
        // Checks run in order (technician, time fields, type) and stop at the first failure. The
        // time check may rewrite the form's times, so the later checks and the save see the
        // adjusted values.
        if (!validateWorkLogTech(form, request)) {
            return false;
        }
        if (!verifyTimeFields(form, request, dob)) {
            return false;
        }
        if (!validateWorkLogType(form, request)) {
            return false;
        }
        return true;
    }
    
    /**
     * Fails only when no type is chosen and the global Worklog/Mandate_WorklogType setting is
     * true.
     */
    private Boolean validateWorkLogType(WorkLogForm form, SDRequestWrapper request) throws Exception
	  {
		  Long workLogTypeId = form.getWorklogtypeid();
		  if(workLogTypeId == null && isWorkLogTypeMandatory())
		  {
			  logger.log(Level.SEVERE,"Cannot create Worklog as Worklog Type has been made mandatory");
			  // A null request is how addWorkLog(form) calls this check: no message is appended,
			  // and that caller throws instead.
			  if(request !=  null)
			  {
				   messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.worklog.worklogtype.mandatory.error"));
			  }
			  return false;
		  }
		  return true;
	  }
    
    public Boolean isWorkLogTypeMandatory() throws Exception 
    {
    	return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "Mandate_WorklogType");
    }
    
    /**
     * The technician must be a key of the allowed-user map for the entity. An empty map, which is
     * returned when the entity lookup fails, rejects every technician.
     */
    private Boolean validateWorkLogTech(WorkLogForm form, SDRequestWrapper request)throws Exception
    {
    	String entity=form.getAssociatedEntity();
    	Long entityid=form.getAssociatedEntityID();
    	Map useMap=getWorkLogAllowedTechs(entity,entityid);
    	if(useMap!=null && useMap.keySet().contains(form.getTechnicianid()))
    	{
    		return true;
    	}
    	else{
    		messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.worklog.technicianid.error"));
    		return false;
    	}

    }
    
	/**
	 * Works out the module and scope for the allowed-user lookup. A task uses its own module and
	 * scope id; a request, problem or change uses itself as the module and its parent-entity site
	 * as the scope. Any other entity passes null for both.
	 */
	private Map getWorkLogAllowedTechs(String entity, Long entityID)throws Exception {
    	String module = null;
    	Long scopeId = null;
    	if(entity.equals("task")){
    		TaskDetailsForm taskForm = null;
       		try
       		{
       			taskForm = TaskUtils.getInstance().getTaskDetails(entityID);
       		}
       		catch(Exception ex)
       		{
       			// A task that cannot be loaded yields an empty map, so the technician check fails
       			// with its error message and no exception propagates.
       			return new HashMap();
       		}
    		module = taskForm.getModule();
    		scopeId = taskForm.getScopeid();
    	}
        else if ("request".equals(entity) || "problem".equals(entity) || "change".equals(entity)) {
        	module = entity;
        	try
        	{
       		scopeId = TaskScopeUtils.getInstance().getTaskParentEntitySite(module, entityID);
        	}
        	catch(Exception ex)
        	{
        		return new HashMap();
        	}
       }
    	
        return CommonUtil.getInstance().getTaskUserList(module, scopeId);
    }
    
    /**
     * Fills in whichever of start, end and time spent are missing. All values are milliseconds.
     * Returns false only when the computed span is negative, and no message is appended in that
     * case.
     */
    private Boolean verifyTimeFields(WorkLogForm form, SDRequestWrapper request,DataObject dob) throws Exception{
    	Long endtime = form.getTs_endtime();
    	Long starttime= form.getTs_starttime();
    	Long totaltimespent = form.getTimespent();
		
		// When editing, an unchanged time spent is treated as absent, so edited start and end
		// times recompute the time spent instead of the end time being moved to fit the old value.
		if(dob!=null) 
		{
			WorkLogForm prevForm = getWorkLogForm();
			SDFormUtil.getInstance().updateDOTOForm(dob,prevForm, getWorkLogDBTOJForm());
			if(prevForm.getTimespent().equals(form.getTimespent()))
				totaltimespent = null;
		}		
		
		Long calctimespent=null;
		Boolean includeNonOperationalHrs = form.getInc_nonOperationalHours();
		Long endtimeToSet = System.currentTimeMillis();
		// With both times given, a positive time spent that differs from the span moves the end
		// time; otherwise the span becomes the time spent. Example with non-operational hours
		// included: start 1,000,000 and end 4,600,000 give 3,600,000. An entered 1,800,000 instead
		// moves the end to 2,800,000.
		if((starttime!=null) && (endtime!=null)) 
    	{
			calctimespent = getCalTimeSpent(form);
    		// A negative span means the end time is before the start time.
    		if( calctimespent < 0L){ //invalid starttime and endtime setting
    			return false;
    		}
			if( (totaltimespent != null) && (totaltimespent > 0L) )                                 
			{                                                               
				if( !(totaltimespent.equals(calctimespent)) )                   
				{                                                               
					form.setTs_endtime(getEndTime(form));                                           
				}                                                               
			}                                                               
			else
			{                                                               
				form.setTimespent(calctimespent);                                           
			}                                                               
    	}
		else if((starttime == null) && (endtime == null)) 
		{
			// With no times given, the worklog ends now and its start is derived backwards from
			// the time spent.
			form.setTs_endtime(endtimeToSet);
			form.setTs_starttime(getStartTime(form));
			
		}
		
		else if( (endtime != null) && (totaltimespent != null) && (totaltimespent > 0L) )
    	{
			// End time plus a positive time spent: the start is derived backwards from the end.
			form.setTs_starttime(getStartTime(form));
    	}

	
    	else if( (starttime != null) && (totaltimespent != null) && (totaltimespent > 0L) )
    	{
        	// Start time plus a positive time spent: the end is derived forwards from the start.
        	form.setTs_endtime(getEndTime(form));
    	}

    	else // form had only when timespent is entered or start/endtime + start/endtime with timespent = null
    	{
    		// Reached when exactly one time is given and the time spent is null or not positive.
    		// Both times collapse to that instant and the time spent becomes zero; the start wins
    		// if present.
    		endtime = (starttime != null) ? starttime : endtime;
    		form.setTs_endtime(endtime);
        	form.setTs_starttime(endtime);
        	form.setTimespent(0L);
    		
    	}
    	return true;
    }

	/**
	 * With non-operational hours included, the result is the plain difference, so start 0 and end
	 * 7,200,000 give 7,200,000. Otherwise only the operational time of the parent entity's site is
	 * counted. The Boolean flag is unboxed, so it must be set on the form.
	 */
	public Long getCalTimeSpent(WorkLogForm form) throws Exception
	{
		Boolean includeNonOperationalHrs = form.getInc_nonOperationalHours();
		Long calctimespent = null;
		if(includeNonOperationalHrs)
		{
    		 calctimespent = form.getTs_endtime() - form.getTs_starttime();
    	}
		else
		{
			calctimespent = WorkOrderTimerUtil.getInstance().getOperationalHours(form.getTs_starttime(), form.getTs_endtime(), TaskScopeUtils.getInstance().getTaskParentEntitySite(form.getAssociatedEntity(), form.getAssociatedEntityID()),false,false,false);
    	}
		return calctimespent;
	}
        
    /**
     * Counts the time spent back from the end time. Including non-operational hours, end
     * 10,000,000 minus 3,600,000 gives 6,400,000. Otherwise the timer utility steps back through
     * the site's operational hours, so the result can be earlier than the plain subtraction.
     */
    private Long getStartTime(WorkLogForm form) throws Exception {
		
    	Boolean includeNonOperationalHrs = form.getInc_nonOperationalHours(); 
    			if (includeNonOperationalHrs){
    				return (form.getTs_endtime() - form.getTimespent());				
    			}
    	Long siteId = TaskScopeUtils.getInstance().getTaskParentEntitySite(form.getAssociatedEntity(), form.getAssociatedEntityID());
		
		// A task uses its own site, not the site of the parent entity.
		if(form.getAssociatedEntity().equals("task")){
			TaskDetailsForm taskForm = com.adventnet.servicedesk.tasks.TaskUtils.getInstance().getTaskDetails(form.getAssociatedEntityID());
			siteId = taskForm.getSiteid();
		}
    			
    	Long starttime=WorkOrderTimerUtil.getInstance().getStartTimeAfterUpdatingDelta(form.getTs_endtime(), siteId,form.getTimespent(),false,false);
    	return starttime;
    }
        
    /**
     * Counts the time spent forward from the start time: a plain sum when non-operational hours
     * are included, otherwise through the site's operational hours.
     */
    public Long getEndTime(WorkLogForm form) throws Exception {
    	
    	Boolean includeNonOperationalHrs = form.getInc_nonOperationalHours();
    	if(includeNonOperationalHrs)
        {
        	return(form.getTs_starttime()+form.getTimespent());
        }    	
    	Long siteId = TaskScopeUtils.getInstance().getTaskParentEntitySite(form.getAssociatedEntity(), form.getAssociatedEntityID());
    	
    	if(form.getAssociatedEntity().equals("task")){
			TaskDetailsForm taskForm = com.adventnet.servicedesk.tasks.TaskUtils.getInstance().getTaskDetails(form.getAssociatedEntityID());
			siteId = taskForm.getSiteid();
		}
            
       	// The site's time zone and that day's operational details, taken from the start time,
       	// drive the forward step through operational hours.
       	TimeZone timeZone=ServiceDeskUtil.getInstance().getTimeZone(siteId);
        HashMap operationalDetails=WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, form.getTs_starttime(),false,siteId);
        Long endTime=WorkOrderTimerUtil.getInstance().getEndTimeAfterUpdatingDelta(operationalDetails,form.getTs_starttime(),siteId,form.getTimespent());
        return endTime;
    }
    
    /**
     * Used by the API to list the technicians allowed for a worklog. It reads the entity from a
     * typed WorkLogForm if present, otherwise from the first input map, where the entity name is
     * read only when an id was given.
     */
    public Map getWorkLogTechAllowedValues(SDPAPIForm apiForm)throws Exception
    {
    	Long assocentityID = null;
    	String entity = "";
    	if(apiForm.getEntityForm()!=null)
    	{
    		WorkLogForm form=(WorkLogForm) apiForm.getEntityForm();
    		entity = form.getAssociatedEntity();
    		assocentityID = form.getAssociatedEntityID();
    	}
    	else
    	{
    		Map inputMap=apiForm.getEntityInputMap(0);
	    	if(inputMap.get("associatedEntityID")!=null)
	    	{
	    		assocentityID=new Long((String)inputMap.get("associatedEntityID"));
	    	}
	    	if(assocentityID!=null && inputMap.get("associatedEntity")!=null)
	    	{
	    		entity = (String)inputMap.get("associatedEntity");
	    	}
    	}
    	return getWorkLogAllowedTechs(entity,assocentityID);
    }
    
    /**
     * Saves one worklog and returns its charge id. For a request with AddTimeForLinkedRequests set
     * to any non-null value, it also saves a copy against every linked request the user may
     * access. Afterwards the form holds the last copy's entity id and charge id, not the first
     * record's.
     */
    public Long addWorkLog(WorkLogForm form)throws Exception{ 
    	
    	if(!validateWorkLogType(form, null)) {
    		throw new Exception("Worklog Type is mandatory");
    	}
    	
    	addWorkLogToDB(form);
		Long returnID = form.getChargeid();
    	// The copies are made only for the "request" entity; other entities ignore the
    	// linked-request flag.
    	if((form.getAddTimeForLinkedRequests()!= null) && ("request".equals(form.getAssociatedEntity())))
    	{
    		ArrayList al = WorkOrderUtil.getInstance().getLinkedRequests(form.getAssociatedEntityID());
            al = WorkOrderUtil.getInstance().checkUserPermissionForList(al);
    		if(al.size() > 0){
    			for (int i= 0 ; i < al.size() ; i++){
    				// Clearing the charge id makes each save create a new ChargesTable row instead
    				// of reusing the id just generated.
    				form.setChargeid(null);
    				form.setAssociatedEntityID(al.get(i));
    				addWorkLogToDB(form);
    			}
    		}
    	}
    	
        return returnID;
        
    }
    
    protected DataObject getAddWorkLogDO(WorkLogForm form) throws Exception {
        return SDFormUtil.getInstance().loadFormToDO(form, getWorkLogDBTOJForm());
    }
    
    /**
     * Recomputes charges, builds the DataObject, links the custom-field row and the entity mapping
     * row, and adds it all in one persistence call. It then copies the stored row back into the
     * form so that the form holds the generated charge id.
     */
    protected void addWorkLogToDB(WorkLogForm form)throws Exception
    {
    	checkWorkLogTech_TotalCharges(form);
		DataObject dob = getAddWorkLogDO(form);
		String associatedEntity = form.getAssociatedEntity();
		Long associatedEntityID = form.getAssociatedEntityID();
		// The custom-field row is keyed by the charge id taken from the ChargesTable row of the
		// same DataObject, which links both rows before they are added.
		if(dob.containsTable("WorkLog_Fields"))
		{
			dob.set("WorkLog_Fields",1,dob.getFirstValue("ChargesTable","CHARGEID"));
		}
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
	        // For requests, the response time and the last-update time are written before the
	        // worklog itself is persisted below.
	        WorkOrderUtil.getInstance().setResponseTimeThroWorkLog(form);
            WorkOrderUtil.getInstance().setLastUpdateTimeInDB(associatedEntityID,WorkOrderUtil.WOAction.TECH_WORKLOG);
	    } else if ("task".equals(associatedEntity)) {
	        Row row = new Row("TaskToCharge");
	        row.set("CHARGEID", dob.getFirstValue("ChargesTable", "CHARGEID"));
	        row.set("TASKID", associatedEntityID);
	        dob.addRow(row);
	        // A task worklog also gets a mapping row to the task's parent entity, so it shows up
	        // in that entity's worklogs as well.
	        addWorkLogForTaskEntity(form, dob);
	    }
		// The DataObject returned by the add replaces the local one, so the form refresh that
		// follows sees the stored values.
		dob = ResourcesUtil.getInstance().add(dob);
		SDFormUtil.getInstance().updateDOTOForm(dob, form, getWorkLogDBTOJForm());
        String module = "";
		
	    // Only task worklogs send the Notify_Task_Worklog notification and add the task's module
	    // to the history key.
	    if((associatedEntity != null) && ("task".equals(associatedEntity)))
	    {
            ArrayList notTypes = new ArrayList();
            notTypes.add("Notify_Task_Worklog");
            TaskDetailsForm taskDetails = form.getTaskDetails();
            module = module+taskDetails.getModule();
            NotifyUtil.getInstance().sendNotification(taskDetails, notTypes);
	    }
		// The history key is module + entity + "worklog". For example, a task under a request
		// gives "requesttaskworklog", and a plain problem worklog gives "problemworklog".
		HistoryUtil.getInstance().createEntityHistory(null, form,  module+form.getAssociatedEntity()+"worklog", "ADD", form.getChargeid());
    	if(form.getRequestRespondedTime() != null)
    	{
    		 HistoryUtil.getInstance().createEntityHistory(null, form,  "requestResponse", "ADD", form.getAssociatedEntityID());
    	}
    }

    /**
     * Looks up the mapping table for the task's module and adds a row linking the task's
     * associated entity id to the new charge id. For example, a task under change 55 adds a
     * ChangeToCharge row with CHANGEID 55. A module with no mapping adds nothing.
     */
    private void addWorkLogForTaskEntity(WorkLogForm formObj, DataObject dob) throws Exception {
        //updating the relation for the task properly
        DataObject taskDOB = com.adventnet.servicedesk.tasks.TaskUtils.getInstance().getTaskDetailsDO(formObj.getAssociatedEntityID(), false);
        TaskDetailsForm taskForm = com.adventnet.servicedesk.tasks.TaskUtils.getInstance().getTaskDetails(formObj.getAssociatedEntityID(), taskDOB, false);
        String[] entityMappingTableDetails = getWorkLogToEntityMappingTableDetails(taskForm.getModule());
        if (entityMappingTableDetails != null) {
            Row row = new Row(entityMappingTableDetails[0]);
            row.set(entityMappingTableDetails[1], taskForm.getAssocentity());
            row.set(entityMappingTableDetails[2], dob.getFirstValue("ChargesTable", "CHARGEID"));
            dob.addRow(row);
        }
    }
    
    /**
     * Loads one worklog by the worklogid parameter and checks view permission for its entity. In
     * edit mode it returns "EditWorkLog", otherwise "WorkLogList". A denial or a missing record is
     * logged at INFO and becomes a request message.
     */
    public String viewWorkLog(SDRequestWrapper request)throws Exception
    {
    	String returnTo = "WorkLogList";
	   	String worklogId = request.getParameter("worklogid");
		try{
			WorkLogForm worklogForm = getInstance().viewWorkLog(new Long(worklogId));
			Boolean permission = checkWorkLogViewPermissions(worklogForm);
			if(permission){
				request.setAttribute("WorkLogForm", worklogForm);
				String mode = request.getParameter("mode");	
				if((mode != null) && (mode.equals("editworklog"))){
					returnTo = "EditWorkLog";
				}
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.worklog.viewworklog.success"));
			}else{
				// Thrown so that a denial goes through the same catch as lookup failures.
				throw messageUtil.constructSDException("sdp.worklog.technicianid.error");
			}
			
			
         }
         catch(Exception e){
        	 logger.log(Level.INFO,"Exception while getting worklog details. Message ---> "+e.getMessage());
        	 messageUtil.handleServiceDeskException(request, e);
         }
    	return returnTo;
    }
    
    /**
     * The charge id is set before loading so that the not-found error can include it.
     */
    public WorkLogForm viewWorkLog(Long worklogId) throws Exception {
    	WorkLogForm form = getWorkLogForm();
        DataObject dob = getWorkLogDO(worklogId);
        form.setChargeid(worklogId);
        loadViewWorkLogForm(dob, form);
        return form;
    }
    
    protected void loadInitialParametersFromRequest(WorkLogForm form, SDRequestWrapper request) throws Exception {
    }
    
    /**
     * Copies the stored columns into the form, then derives the association from which mapping
     * table is present. Task is checked first because a task worklog also has a mapping row to its
     * parent entity, and that row must not hide the task.
     */
    public void loadViewWorkLogForm(DataObject dob, WorkLogForm form) throws Exception {
    	
    	SDFormUtil.getInstance().updateDOTOForm(dob, form, getWorkLogDBTOJForm());
    	
    	// Runs after the copy, so a missing record still fails here with the charge id (when
    	// known) as the message parameter.
    	if(!dob.containsTable("ChargesTable")) {
            List paramsList = new LinkedList();
            if (form.getChargeid() != null) {
                paramsList.add(form.getChargeid().toString());
            }
            throw messageUtil.constructSDException("sdp.task.worklogid.notfound", paramsList);//No I18N
        }
    	
    	if(dob.containsTable("TaskToCharge"))   {
        	form.setAssociatedEntity("task");
    		form.setAssociatedEntityID((Long) dob.getFirstValue("TaskToCharge","TASKID"));
    	}else if(dob.containsTable("ProblemToCharge"))  {
        	form.setAssociatedEntity("problem");
    		form.setAssociatedEntityID((Long) dob.getFirstValue("ProblemToCharge","PROBLEMID"));
    	}else if(dob.containsTable("ChangeToCharge"))   {
        	form.setAssociatedEntity("change");
    		form.setAssociatedEntityID((Long) dob.getFirstValue("ChangeToCharge","CHANGEID"));
    	}else if(dob.containsTable("WorkOrderToCharge"))    {
        	form.setAssociatedEntity("request");
        	form.setAssociatedEntityID((Long) dob.getFirstValue("WorkOrderToCharge","WORKORDERID"));
    	}
    }

    /**
     * Returns "AddWorkLog" only when both parameters are present and the user may log work on that
     * entity. Otherwise it sets a localized no-privilege message and returns "AuthError". A
     * non-numeric id makes Long.parseLong throw.
     */
    public String createNewWorkLog(SDRequestWrapper request) throws Exception {
        String associatedEntity = request.getParameter("associatedEntity");//No I18N
        String associatedEntityID = request.getParameter("associatedEntityID");//No I18N
        if (associatedEntity != null && associatedEntityID != null && getInstance().checkWorkLogPermissions(associatedEntity, Long.parseLong(associatedEntityID), request)) {
            return "AddWorkLog";//No I18N
        }
        Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
        SDResourceBundle bnd = new SDResourceBundle(locale);
        request.setAttribute("ErrorMsg", bnd.getString("sdp.common.noprivilege"));//No I18N
        return "AuthError";//No I18N
    }
    
    /**
     * Uses the full detail query (every join, including the task join) restricted to one CHARGEID,
     * so the result carries all mapping and custom-field tables.
     */
    public DataObject getWorkLogDO(Long worklogId) throws Exception {
    	SelectQueryImpl sql = getWorkLogSelectQuery();
        sql.setCriteria(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), worklogId, QueryConstants.EQUAL));		//No I18N
        return DataAccessUtil.getInstance().get(sql);
    }
    
    /**
     * Order matters: the stored record is loaded and checked first, then the submitted values are
     * laid over it, validated against the stored record, and checked again. The second check
     * covers request values that change the technician or entity.
     */
    public String updateWorkLog(SDRequestWrapper request) throws Exception
    {
   		String returnTo = "WorkLogList";
   		try{
			WorkLogForm presentForm = getWorkLogForm();
	        // The id comes from the chargeid parameter; a missing or non-numeric value throws and
	        // ends in the catch below.
	        DataObject dob = getWorkLogDO(new Long(request.getParameter("chargeid")));//No I18N
	        loadInitialParametersFromRequest(presentForm, request);
	    	loadViewWorkLogForm(dob, presentForm);
	   		if(!checkWorkLogPermissions(presentForm,"Update",request))
            {
           	 	messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.noprivilege"));
           	 	return returnTo;
		    }
	   		// Submitted parameters are applied only after the stored values are loaded, so fields
	   		// absent from the request keep their stored values.
	   		loadHTMLTOJForm(presentForm, request);
	   		
	   		if (!validateWorklogFormEntries(presentForm, request, dob)) {
	   			return returnTo;
	        }
	   		if(!checkWorkLogPermissions(presentForm,"Update",request))
            {
           	 	messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.noprivilege"));
           	 	return returnTo;
		    }
	   		updateWorkLogTODB(dob,presentForm);
	   		if(presentForm.getRequestRespondedTime() != null)
	   		{
	   			  request.setAttribute("updateWorkorderDetails","true");
	   	    	  HistoryUtil.getInstance().createEntityHistory(null, presentForm,  "requestResponse", "ADD", presentForm.getAssociatedEntityID());
	   	    }
	   	    messageUtil.appendMessageForm(request,  messageUtil.constructMSGForm("success", "sdp.worklog.update.successmessage"));
	   		request.setAttribute("WorkLogForm",presentForm);
   		} catch(Exception e) {
        	logger.log(Level.SEVERE, "Error Occuered While Updating Worklog"+e);
        	e.printStackTrace();
        	 messageUtil.handleServiceDeskException(request, e);
        }
   		return returnTo;
    }
         
    /**
     * Rejects any change of the associated entity or its id. It then recomputes charges, writes
     * the form into the existing DataObject and updates it. Before and after forms are recorded in
     * history.
     */
    public void updateWorkLogTODB(DataObject dob,WorkLogForm presentForm)throws Exception
    {
    	WorkLogForm prevForm = getWorkLogForm();
		// The previous form must be read before getUpdateWorkLogDO changes the DataObject, or the
		// history and the association check would see the new values.
		loadViewWorkLogForm(dob, prevForm);
		
		boolean sameAssociation = prevForm.getAssociatedEntity().equals(presentForm.getAssociatedEntity());
		boolean sameAssociationID = sameAssociation && prevForm.getAssociatedEntityID().equals(presentForm.getAssociatedEntityID());
		if(!(sameAssociation && sameAssociationID))
		{
			throw messageUtil.constructSDException("sdp.api.worklog.association.change.failed");
		}
		// Charges are recomputed from the possibly changed technician and time spent before the
		// form is copied into the DataObject.
		checkWorkLogTech_TotalCharges(presentForm);
		dob = getUpdateWorkLogDO(dob, presentForm);
		if(dob.containsTable("WorkLog_Fields"))
		{
			dob.set("WorkLog_Fields",1,dob.getFirstValue("ChargesTable","CHARGEID"));
		}
		dob = ResourcesUtil.getInstance().update(dob);
		
		String module = "";
        if(presentForm.getAssociatedEntity().equals("task")){
            TaskDetailsForm taskDetails = presentForm.getTaskDetails();
            module = module+taskDetails.getModule();
        }
		else if(presentForm.getAssociatedEntity().equals("request")){
	            WorkOrderUtil.getInstance().setResponseTimeThroWorkLog(presentForm);
	            WorkOrderUtil.getInstance().setLastUpdateTimeInDB(presentForm.getAssociatedEntityID(), WorkOrderUtil.WOAction.TECH_WORKLOG);
		 }
        HistoryUtil.getInstance().createEntityHistory(prevForm, presentForm, module+presentForm.getAssociatedEntity()+"worklog", "UPDATE", presentForm.getChargeid());
	    
    }
    
    /**
     * Default overload: passes true as the addRow flag to SDFormUtil.updateFormToDO.
     */
    protected DataObject getUpdateWorkLogDO(DataObject dob, WorkLogForm presentForm) throws Exception {
        return SDFormUtil.getInstance().updateFormToDO(dob, presentForm, getWorkLogDBTOJForm(), true);
    }

    protected DataObject getUpdateWorkLogDO(DataObject dob, WorkLogForm presentForm, boolean addRow) throws Exception {
        return SDFormUtil.getInstance().updateFormToDO(dob, presentForm, getWorkLogDBTOJForm(), addRow);
    }
    
    /**
     * Deletes every worklog id in the checkbox parameter one at a time, checking Delete permission
     * for each. Successes and denials are reported together, e.g. "[101, 102]". An exception stops
     * the loop, and deletions already done remain.
     */
    public void deleteWorkLog(SDRequestWrapper request)throws Exception
    {
	 try{
	        String[] ids = request.getParameterValues("checkbox");//No I18N
	        ArrayList failedList = new ArrayList();
		    ArrayList successList = new ArrayList();
		    for(int i = 0; i<ids.length; i++)
		    {
		    	Long worklogid = new Long(ids[i]);
		    	WorkLogForm form = viewWorkLog(worklogid);
		    	if(!(checkWorkLogPermissions(form,"Delete",request)))
	            {
	    		    	failedList.add(worklogid);
	    	    }
	        	else
	           	{
	    	    	deleteWorkLog(worklogid, form);
	    	    	successList.add(worklogid);
	           	}
		    }
	    
	        if(successList.size() > 0)
	        {
	        	String[] tempStr = {successList.toString()};
	    		messageUtil.appendMessageForm(request,  messageUtil.constructMSGForm("success", "sdp.worklog.delete.successmessage",tempStr));
	    	}
	    
	        if(failedList.size() > 0 )
	        {
	    		String[] tempStr = {failedList.toString()};
	    		messageUtil.appendMessageForm(request,  messageUtil.constructMSGForm("error", "sdp.common.operation.autherror",tempStr));
	    	}
        }
        catch(Exception e)
        {
        	logger.log(Level.SEVERE, "Error Occuered While Deleting Worklog"+e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }

    /**
     * The form passed in must have been loaded before the delete, because the history entry and
     * the task module lookup come from it.
     */
    public void deleteWorkLog(Long worklogid, WorkLogForm form)throws Exception{
    	Criteria crit = new Criteria(Column.getColumn("ChargesTable","CHARGEID"),worklogid,QueryConstants.EQUAL);
    	ResourcesUtil.getInstance().delete(crit);
		
    	String module = "";
        if("task".equals(form.getAssociatedEntity())){
            TaskDetailsForm taskDetails = form.getTaskDetails();
            module = module+taskDetails.getModule();
        }
    	HistoryUtil.getInstance().createEntityHistory(null, form,  module+form.getAssociatedEntity()+"worklog", "DELETE", form.getChargeid()); 	
    }
        
   /**
    * Computes the technician charge from the user's cost map value and the time spent, then total
    * = tech charge + other charge. Time spent divided by 60000L is long division, so partial
    * minutes are dropped: 5,430,000 ms gives 90 minutes, and a cost of 120.0 gives 2.0 × 90 =
    * 180.0.
    */
   protected void checkWorkLogTech_TotalCharges(WorkLogForm form)throws Exception
    {
    	Long techId = form.getTechnicianid();
    	ArrayList tech = new ArrayList();
    	tech.add(techId);
    	HashMap techMap = CommonUtil.getInstance().getUserCostMap(tech);
    	Double tech_charge = (((Double)techMap.get(techId)).doubleValue()/60)*(form.getTimespent()/60000L);
    	Double other_charge = form.getOther_charge();
    	form.setTech_charge(tech_charge);
        form.setTotal_charge(tech_charge+other_charge);
    }
    
    /**
     * Starts from entity-level access. For request worklogs, every operation other than AddNew
     * also requires the user to be the creator, the technician, or to hold the
     * DeletingOthersTimeEntry role.
     */
    public Boolean checkWorkLogPermissions(WorkLogForm form, String operation,SDRequestWrapper req)throws Exception
    {
    	String associatedEntity = form.getAssociatedEntity();
	    Long associatedEntityID = form.getAssociatedEntityID();
	    TaskDetailsForm taskForm = form.getTaskDetails();//passed on so the task details need not be fetched again
	    Boolean hasAccess = checkWorkLogPermissions(associatedEntity, associatedEntityID, req, taskForm);
	    if(hasAccess){
			if("request".equals(associatedEntity) && !("AddNew".equals(operation))){ 
				Long loginUser = ServiceDeskUtil.getInstance().getUserId();
				if(form.getCreatedby().equals(loginUser) || form.getTechnicianid().equals(loginUser) || (req.isUserInRole("DeletingOthersTimeEntry")))
				{
					hasAccess=true;
				}
				else{
					hasAccess=false;
				}
			}
    	}
	    return hasAccess;
    }
        
    public Boolean checkWorkLogPermissions(String associatedEntity, Long associatedEntityID, SDRequestWrapper req) throws Exception {
        return checkWorkLogPermissions(associatedEntity, associatedEntityID, req, null);
    }
    
    /**
     * A task grants access when it can be loaded and is editable. A request, problem or change
     * needs view scope plus its modify right: a role for requests and problems, change-module edit
     * access for changes. Any other entity gets false.
     */
    public Boolean checkWorkLogPermissions(String associatedEntity, Long associatedEntityID, SDRequestWrapper req, TaskDetailsForm taskForm) throws Exception {
        Boolean hasAccess = false;
        if ("task".equals(associatedEntity)) {
        	try
        	{	
        		if(taskForm == null)
        		{
        			taskForm = TaskUtils.getInstance().getTaskDetails(associatedEntityID);
        		}
            hasAccess = taskForm.isTaskEditable();	
        	}
        	catch(Exception e)
            {
            	hasAccess = false;
            }
        }
        else {
            String roleToCheck = "";
            if ("request".equalsIgnoreCase(associatedEntity) || "problem".equalsIgnoreCase(associatedEntity) || "change".equalsIgnoreCase(associatedEntity)) {
		//If a request/module has been linked to a site which is out of the technician scope/restricted category, then the user will not be able to log work for these requests/modules
                hasAccess = TaskScopeUtils.getInstance().userAllowedToViewEntity(associatedEntity,associatedEntityID);
            }
        	if(hasAccess) {
        		if("request".equals(associatedEntity)){
        			hasAccess = req.isUserInRole("ModifyRequests");
        		}
        		else if("problem".equals(associatedEntity)){
        			hasAccess = req.isUserInRole("ModifyProblems");
        		}
        		else if("change".equals(associatedEntity)){
        			hasAccess = getChangeModuleAccess(associatedEntityID,"edit");
        		}
            }
        }
        // Only the first check in a request sets WorkLogEditable, so later checks for other
        // operations do not overwrite it.
        if (req.getAttribute("WorkLogEditable") == null) {
            req.setAttribute("WorkLogEditable", hasAccess);
        }
        return hasAccess;
    }
    
    /**
     * Checks view permission for a worklog using the permissions of the entity it is associated with,
     * e.g. a problem worklog uses problem permissions.
     */
    public boolean checkWorkLogViewPermissions(WorkLogForm worklogForm)
            throws Exception {
        String assocEntity = worklogForm.getAssociatedEntity();
        Long associatedEntityID = worklogForm.getAssociatedEntityID();
        return checkWorkLogListViewPermissions(assocEntity, associatedEntityID);
    }

    /**
     * A task is viewable when its details load without an exception. A request, problem or change
     * goes through the scope check. Any other entity gives false, and a null entity throws.
     */
    public boolean checkWorkLogListViewPermissions(String entity , Long associatedEntityID) throws Exception {
        Boolean permission = false;
        if(entity.equals("task")){
            try{
                TaskDetailsForm taskForm = com.adventnet.servicedesk.tasks.TaskUtils.getInstance().getTaskDetails(associatedEntityID);
                permission = true;
            }catch(Exception e){
                permission = false;
            }
        }else if("request".equalsIgnoreCase(entity) || "problem".equalsIgnoreCase(entity) || "change".equalsIgnoreCase(entity)){
            permission = TaskScopeUtils.getInstance().userAllowedToViewEntity(entity,associatedEntityID);
        }
        return permission;
    }


    // to prevent duplicate check/code for module.Change
    private static boolean getChangeModuleAccess(Long assocEntityId, String operation) throws Exception{
    	// Asks for the change's UI permissions at the Implementation stage and reads the "edit" or
    	// "view" flag from the MAIN table; any other operation gives false.
    	Long userIdL= ServiceDeskUtil.getInstance().getUserId();
		HashMap<String, Hashtable> authVals = cmAcc.getUIPermissionsWithoutStage(null,null,assocEntityId.toString(),cmAcc.getStageId("Implementation"),userIdL);
		Hashtable<String,Boolean> mainVals = authVals.get("MAIN");
		boolean allowed = false;
		if(operation.equals("edit"))
		{
			allowed = mainVals.get("edit");	
		}
		else if(operation.equals("view"))
		{
			allowed = mainVals.get("view");	
		}
		return allowed;
    }
    
    public CVTableModel getRequestCostCVModel(String assocEntityID)throws Exception{
    	return getRequestCostCVModel(assocEntityID, null);
    }

    /**
     * Builds the request's worklog list query, adds the technician's user id and first name, and
     * sorts it ascending by charge id. When a chargeID is given, the result is narrowed to that
     * one worklog. Errors are printed and rethrown.
     */
    public CVTableModel getRequestCostCVModel(String assocEntityID,String chargeID)throws Exception{
        CVTableModel model = null;
        try{
            SelectQuery sqi = getWorkLogListSQL("request",new Long(assocEntityID));
            String[] baseTblCol1 = {"TECHNICIANID"};//No I18N
            String[] refTblCol1 = {"USER_ID"};//No I18N
            Join join1 = new Join("ChargesTable", "AaaUser", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
            sqi.addJoin(join1);
            sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "TechnicianID"));//No I18N
            sqi.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","TechnicianName"));//No I18N
            Column col = Column.getColumn("ChargesTable", "CHARGEID");//No I18N
            SortColumn sc = new SortColumn(col, true);
            sqi.addSortColumn(sc);
            Range range = new Range(1, 0);
            sqi.setRange(range);
            Criteria criteria = sqi.getCriteria();
            // The charge filter is ANDed onto the entity criteria that the list query already set.
            if(chargeID != null){
            	criteria = criteria.and(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeID, QueryConstants.EQUAL));	//No I18N	
            }
            sqi.setCriteria(criteria);
            model = HdSelectQueryUtil.getInstance().getTableModel(sqi);
            return model;
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }
 
 
    /**
     * True when at least one TaskToCharge row exists for the task.
     */
    public Boolean hasWorkLogForTask(Long taskID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("TaskToCharge", "TASKID"), taskID , QueryConstants.EQUAL);	//No I18N
        DataObject dob = DataAccessUtil.getInstance().get("TaskToCharge",crit);//No I18N
        return dob.containsTable("TaskToCharge");
    }
    
    /**
     * The entity name is lowercased before the lookup, so "Request" and "request" match the same
     * mapping table.
     */
    public boolean isWorklogAddedForEntity (String entity,Long entityID) throws Exception{
    	String[] mappingTableDetails = getWorkLogToEntityMappingTableDetails(entity.toLowerCase());
    	Criteria mappingEntryCriteria = new Criteria(Column.getColumn(mappingTableDetails[0], mappingTableDetails[1]), entityID, QueryConstants.EQUAL);
    	DataObject mappingEntryDOB = DataAccessUtil.getInstance().get(mappingTableDetails[0], mappingEntryCriteria);
        return mappingEntryDOB.containsTable(mappingTableDetails[0]);
    }
    
    /**
     * Each entry is {mapping table, entity id column, charge id column}. The map is rebuilt on
     * every call, and an unknown module returns null.
     */
    public String[] getWorkLogToEntityMappingTableDetails(String module) throws Exception {
        Map worklogMappingTableDetails = new HashMap();
        worklogMappingTableDetails.put("task", new String[]{"TaskToCharge", "TASKID", "CHARGEID"});//No I18N
        worklogMappingTableDetails.put("change", new String[]{"ChangeToCharge", "CHANGEID", "CHARGEID"});//No I18N
        worklogMappingTableDetails.put("problem", new String[]{"ProblemToCharge", "PROBLEMID", "CHARGEID"});//No I18N
        worklogMappingTableDetails.put("request", new String[]{"WorkOrderToCharge", "WORKORDERID", "CHARGEID"});//No I18N
        return (String[]) worklogMappingTableDetails.get(module);
    }
    
    /**
     * Returns the count formatted for a header, e.g. " (7)". Request, problem and change use the
     * combined count; any other module counts the rows of its list query.
     */
    public String getWorklogCnt(Long entityId, String  module) throws Exception {
    	
    	if("request".equals(module) || "problem".equals(module) || "change".equals(module))
    	{
    		return " (" + getWorklogCountForHeader(entityId, module) +")";
    	}
    	else
    	{
    		SelectQuery sql= this.getWorkLogListSQL(module,entityId);		
    		CVTableModel model = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
    		return " ("+ model.getTotalRecordsCount() +")";
    	}
    }
    
    /**
     * Adds the count of worklogs on the entity's tasks to the count of worklogs mapped directly to
     * the entity. For example, 3 task worklogs plus 4 direct ones give 7.
     */
    public int getWorklogCountForHeader(Long entityId,String module) throws Exception{
    	HashMap<String, String[]> hash = new HashMap<String, String[]>();
		// Array layout: task mapping table, its task column, its entity column, charge mapping
		// table, its charge column, its entity column.
		hash.put("request", new String[] {"WorkOrderToTaskDetails","TASKID","WORKORDERID","WorkOrderToCharge","CHARGEID","WORKORDERID"});
		hash.put("problem", new String[] {"ProblemToTaskDetails","TASKID","PROBLEMID","ProblemToCharge","CHARGEID","PROBLEMID"});
		hash.put("change", new String[] {"ChangeToTaskDetails","TASKID","CHANGEID","ChangeToCharge","CHARGEID","CHANGEID"});

    	// Task worklog count is not included for MSP license
		SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
		// Joins worklogs to their tasks, then the tasks to the entity, counting charge ids for the
		// given entity.
		taskQuery.addSelectColumn(Column.getColumn("ChargesTable","CHARGEID").count());
		taskQuery.addJoin(new Join("ChargesTable","TaskToCharge",new String[] {"CHARGEID"},new String[] {"CHARGEID"},Join.INNER_JOIN));
		taskQuery.addJoin(new Join("TaskToCharge",hash.get(module)[0],new String[] {"TASKID"},new String[] {hash.get(module)[1]},Join.INNER_JOIN));
		taskQuery.setCriteria(new Criteria(Column.getColumn(hash.get(module)[0],hash.get(module)[2]),entityId,QueryConstants.EQUAL));

		SelectQuery chargesQuery=new SelectQueryImpl(Table.getTable("ChargesTable"));
		chargesQuery.addSelectColumn(Column.getColumn("ChargesTable","CHARGEID").count());
		chargesQuery.addJoin(new Join("ChargesTable",hash.get(module)[3],new String[] {"CHARGEID"},new String[] {hash.get(module)[4]},Join.INNER_JOIN));
		chargesQuery.setCriteria(new Criteria(Column.getColumn(hash.get(module)[3],hash.get(module)[5]),entityId,QueryConstants.EQUAL));

		// Both count queries share one connection, and the finally block closes both data sets and
		// the connection even when a query fails.
		Connection c = null;
		DataSet taskDS = null;
		DataSet chargesDS = null;
		int count = 0;
		try{
			c = RelationalAPI.getInstance().getConnection();
			taskDS = RelationalAPI.getInstance().executeQuery(taskQuery,c);
			chargesDS = RelationalAPI.getInstance().executeQuery(chargesQuery,c);
			 	ServiceDeskUtil.getInstance();
				if(!ServiceDeskUtil.isMSPLicense()){
					while(taskDS.next()){
						count = taskDS.getInt(1);
					}
				}
			// The direct count is added to whatever the task count set, which is zero when the
			// task count is skipped.
			while(chargesDS.next()){
				count+=chargesDS.getInt(1);
			}
		}finally{
			if(taskDS != null) taskDS.close();
			if(chargesDS != null) chargesDS.close();
			if(c != null) c.close();
		}
		return count;
   }
    
    
 // ------------------------------ WORKLOG TYPES --------------- 
    
 public HashMap getAllWorkLogTypes() throws Exception 
 {
  return getAllWorkLogTypes(null);
 }
 
 /**
  * Returns the name-to-id map and builds the type caches on first use.
  */
 public HashMap getAllWorkLogTypesRevMap() throws Exception{
     HashMap allTypesMap = (HashMap)CacheUtil.getFromCache("ALL_ACTIVE_WORKLOGTYPES_NAME_ID_MAP");
     if (allTypesMap == null) {
         generateWorkLogTypeMap();
         return (HashMap) CacheUtil.getFromCache("ALL_ACTIVE_WORKLOGTYPES_NAME_ID_MAP");
     }
     return allTypesMap;
 }
 
 /**
  * With a charge id, the worklog's current type is looked up so the result includes it even if
  * that type is no longer active.
  */
 public HashMap getAllWorkLogTypes(Long chargeId) throws Exception
 {
  Long workLogTypeId = null;
     if(chargeId != null){
         workLogTypeId = (Long)DBUtilities.getInstance().getResultObject("ChargesTable", new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeId, QueryConstants.EQUAL), "WORKLOGTYPEID");
     }
     return getAllWorkLogTypesIncluding(workLogTypeId);
 }

    /**
     * Returns the cached active-type map. An id missing from it is added to a clone, so the shared
     * cached map is never changed; the name comes from the full-type cache.
     */
    private HashMap getAllWorkLogTypesIncluding(Long workLogTypeId) throws Exception {
        HashMap allTypesMap = (HashMap)CacheUtil.getFromCache("ALL_ACTIVE_WORKLOGTYPES");
        if (allTypesMap == null) {
            generateWorkLogTypeMap();
            allTypesMap = (HashMap) CacheUtil.getFromCache("ALL_ACTIVE_WORKLOGTYPES");
        }
        
        if(workLogTypeId != null && !allTypesMap.containsKey(workLogTypeId)){
            allTypesMap = (LinkedHashMap) allTypesMap.clone();
            HashMap allActiveMap = (HashMap) CacheUtil.getFromCache("ALL_WORKLOGTYPES");
            allTypesMap.put(workLogTypeId, allActiveMap.get(workLogTypeId));
        }
        return allTypesMap;
    }
 
    /**
     * Builds three maps from the type rows, which are already sorted by name, and caches them
     * against the WorkLogTypeDefinition table. The id-to-name map holds every type, the active map
     * skips deleted types, and the name-to-id map holds every type.
     */
    public void generateWorkLogTypeMap() throws Exception{
        
        DataObject dObject = getAllWorkLogTypesAsDO();
        Criteria crit = new Criteria(Column.getColumn("WorkLogTypeDefinition","ISDELETED"),true,QueryConstants.NOT_EQUAL);
        Iterator wLogTypeRows = dObject.getRows("WorkLogTypeDefinition");
        ArrayList tableNames = new ArrayList();
        tableNames.add("WorkLogTypeDefinition");
        
        if (wLogTypeRows.hasNext()) {
            HashMap allTypesMap = new LinkedHashMap();
            HashMap allRevTypesMap = new LinkedHashMap();
            HashMap allActiveMap = new LinkedHashMap();
            Long typeId = null;
            String typeName = null;
            Row typeRow = null;
            
            while (wLogTypeRows.hasNext()) {
                typeRow = (Row) wLogTypeRows.next();
                typeId = (Long) typeRow.get("WORKLOGTYPEID");
                typeName = (String) typeRow.get("NAME");
                Boolean isDeleted = (Boolean) typeRow.get("ISDELETED");
                allTypesMap.put(typeId, typeName);
                // This entry is added before the deleted check, so deleted types stay in the
                // name-to-id map; with duplicate names, the later row's id wins.
                allRevTypesMap.put(typeName, typeId);
                if(isDeleted != null && isDeleted)
                	continue;
                allActiveMap.put(typeId, typeName);
            }
            CacheUtil.addToCache("ALL_WORKLOGTYPES", allTypesMap, tableNames);
            CacheUtil.addToCache("ALL_ACTIVE_WORKLOGTYPES", allActiveMap, tableNames);
            CacheUtil.addToCache("ALL_ACTIVE_WORKLOGTYPES_NAME_ID_MAP", allRevTypesMap, tableNames);
        }
        else{
            // With no type rows, one empty map is cached under all three keys.
            HashMap allTypesMap = new LinkedHashMap();
            CacheUtil.addToCache("ALL_WORKLOGTYPES", allTypesMap, tableNames);
            CacheUtil.addToCache("ALL_ACTIVE_WORKLOGTYPES", allTypesMap, tableNames);
            CacheUtil.addToCache("ALL_ACTIVE_WORKLOGTYPES_NAME_ID_MAP", allTypesMap, tableNames);
        }
    }

    /**
     * Caches the full type table as a DataObject, sorted ascending by name, which fixes the order
     * of the maps built from it.
     */
    private DataObject getAllWorkLogTypesAsDO() throws Exception
    {
        DataObject dObject = (DataObject)CacheUtil.getFromCache("ALL_WORKLOGTYPES_DO");
        if (dObject == null)
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkLogTypeDefinition"));
            Column nameColumn = Column.getColumn("WorkLogTypeDefinition", "NAME");
            query.addSelectColumn(Column.getColumn("WorkLogTypeDefinition","*"));
            query.addSortColumn(new SortColumn(nameColumn, true));
            dObject = DataAccessUtil.getInstance().get(query);
            ArrayList tableNames = new ArrayList();
            tableNames.add("WorkLogTypeDefinition");
            CacheUtil.addToCache("ALL_WORKLOGTYPES_DO", dObject, tableNames);
        }
        return dObject;
    }
 
    /**
     * Returns the type name of the worklog, or null when it has no type; the type cache is built
     * on first use.
     */
    public String getWorkLogType(Long chargeId) throws Exception {
    	Long workLogTypeId = (Long)DBUtilities.getInstance().getResultObject("ChargesTable", new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeId, QueryConstants.EQUAL), "WORKLOGTYPEID");
    	if(workLogTypeId != null){
    		HashMap workLogTypesMap = (HashMap) CacheUtil.getFromCache("ALL_WORKLOGTYPES");
    		if(workLogTypesMap == null){
    			this.generateWorkLogTypeMap();
    			workLogTypesMap = (HashMap) CacheUtil.getFromCache("ALL_WORKLOGTYPES");
    		}
    		return (String)workLogTypesMap.get(workLogTypeId);
    	}
    	return null;  	
    }
    
    /**
     * Returns {"id", "name"} as strings, or an empty object when the id is null or has no name in
     * the type maps.
     */
    public JSONObject getWorkLogTypeJson(Long workLogTypeId) throws Exception {

        logger.log(Level.FINE, "getWorkLogTypeJson() workLogTypeId :: {0}", new Object[]{workLogTypeId});
        JSONObject workLogTypeJson = new JSONObject();
    	HashMap hash = this.getAllWorkLogTypesIncluding(workLogTypeId);
    	if(hash != null && !hash.isEmpty() && hash.get(workLogTypeId) != null ) {
    		workLogTypeJson.put("id", workLogTypeId.toString());
    		workLogTypeJson.put("name", hash.get(workLogTypeId).toString());
    	}        
        logger.log(Level.FINE, "getworkLogTypeJson :: {0}", new Object[]{workLogTypeJson});
        return workLogTypeJson;
    }
    
    
}
