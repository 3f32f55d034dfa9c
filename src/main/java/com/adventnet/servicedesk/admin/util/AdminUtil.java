/*
 * Manages task-engine schedules for an admin console, removes old backups, and decides which
 * admin-settings keys the current user may open. Schedule state sits in the Schedule, Periodic,
 * TaskEngine_Task and Task_Input tables. Reads go through DataAccessUtil; writes go through
 * ResourcesUtil or through the Scheduler from getScheduler, which switches each Task_Input row's
 * ADMIN_STATUS between 3 and 4. resumeTask is the central path: it updates a schedule's period,
 * creates a missing schedule or task through the schedule methods, then switches existing tasks
 * off and on. The three ZR templates are kept per help desk, with schedule names suffixed by
 * MDHThreadLocal.getHelpdesk(), so those calls depend on the help desk bound to the current
 * thread. getModules filters a fixed catalogue of keys by role, build type and MDH setup, and
 * fills a caller-supplied list with the keys granted to site admins.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Every field is static, so the object returned by getInstance carries no state of its own, and
 * the static helpers need no instance at all.
 */
public class AdminUtil{
	/**
	 * Stays null until the first getInstance call, then holds the one shared object that every
	 * later call returns.
	 */
	private static AdminUtil util;
	private static Logger logger = Logger.getLogger(AdminUtil.class.getName());

	/**
	 * Pool names passed as the last argument of Scheduler.scheduleTask by the schedule methods
	 * below. For example, COMMONACTIVITIES_POOL is used for the ZR, OPToOD and conversation tasks,
	 * and ASSET_POOL for the two workstation tasks.
	 */
	public static final String ASSET_POOL="Asset";

	public static final String ASSET_SCAN_POOL="AssetScan";

	public static final String ASSET_NOTIFICATION_POOL="AssetNotification";

	public static final String COMMONACTIVITIES_POOL="CommonActivities";

	public static final String HELPDESK_POOL="Helpdesk";

	public static final String SERVICEDESK_COMMON_POOL="ServiceDeskCommon";

	public static final String REPORTS="Reports";

	public static final String INTEGRATION_ACTIVITIES_POOL="IntegrationActivities";
	
	public static final String MAILFETCHING_POOL="MailFetching";

	/**
	 * Synchronized so that two threads calling at the same moment cannot both see null and build
	 * separate objects; after the first call the same object is returned every time.
	 */
	public synchronized  static AdminUtil getInstance() throws Exception
	{
		if(util == null){
			util = new AdminUtil();	
		}
		return util;
	}
	
	/**
	 * Reads the FROM_INDEX and TO_INDEX request attributes as decimal strings, for example "26"
	 * and "50", and shows that slice of the model. When FROM_INDEX is absent, the model re-applies
	 * its own current start and end, so a range is always set. When FROM_INDEX is present,
	 * TO_INDEX must also be present and numeric, because new Long on null or on a non-number
	 * throws NumberFormatException.
	 */
	public static void setListViewRange(HttpServletRequest request,CVTableModelImpl model){
		
		String startIndex = (String)request.getAttribute("FROM_INDEX");
		String endIndex = (String)request.getAttribute("TO_INDEX");
		if(startIndex != null){
			model.showRange(new Long(startIndex),new Long(endIndex));
		}else{
			model.showRange(model.getStartIndex(),model.getEndIndex());
		}
	}
	
	/**
	 * Publishes the fixed choices 10 and 25 under "optionsList". setCVToRequest calls this on
	 * every request, even when no model was found.
	 */
	public static void setViewOptionsList(HttpServletRequest request){
		
		
		ArrayList list = new ArrayList();
		
		list.add(new Integer(10));
		list.add(new Integer(25));	

		request.setAttribute("optionsList",list);
	
	}

	/**
	* Checks if the Pre-defined scheduled task exists and is Enabled.
	* @return boolean whether Workstation schedule is ON (true), OFF(false)
	* @throws Exception if Pre-defined task is not available.
	* 
	**/
	public boolean isScheduleEnabled(String taskTemplateName) throws Exception
	{
		
		//Fetching the AdminStatus from Task_Input table 
		//3 - Active; 4- Inactive
		DataObject dObject = getExistingTask(taskTemplateName);			
		// getExistingTask has already thrown if the template is missing from TaskEngine_Task. An
		// empty result here therefore means the template exists but has no Task_Input row yet,
		// which counts as off.
		if(dObject.isEmpty()){
			//Task is not yet added by default.
			return false;
		}
		
		// Only the first Task_Input row decides the answer, even when the task has several
		// instances.
		Row row = dObject.getFirstRow("Task_Input");
		Integer statusId = (Integer)row.get("ADMIN_STATUS");
		
		// Any status other than 3, including 4, gives false.
		if(statusId.intValue() == 3){
			return true;
		}
		
		return false;
	}
	
	/**
	* Checks if Audit schedule is Enabled.
	* @return boolean whether Workstation schedule is ON (true), OFF(false)
	* @throws Exception if Pre-defined task is not available.
	* 
	**/
	public boolean isAuditScheduleEnabled() throws Exception
	{
		
		//Fetching the AdminStatus from Task_Input table 
		//3 - Active; 4- Inactive
		DataObject dObject = getExistingTask("ScheduleWorkstation");
			
		// Same check as isScheduleEnabled, fixed to the ScheduleWorkstation template. A missing
		// template has already raised ServiceDeskException before this point.
		if(dObject.isEmpty()){
			//Task is not yet added by default.
			return false;
		}
		
		Row row = dObject.getFirstRow("Task_Input");
		Integer statusId = (Integer)row.get("ADMIN_STATUS");
		
		if(statusId.intValue() == 3){
			return true;
		}
		
		return false;
	}
	
	/**
	* Checks if Rediscovery of Workstation is Enabled.
	* @return boolean whether Rediscovery schedule is ON (true), OFF(false)
	* @throws Exception if Pre-defined task is not available.
	* 
	**/
	public boolean isRediscoveryEnabled() throws Exception
	{
		
		//Fetching the AdminStatus from Task_Input table 
		//3 - Active; 4- Inactive
		DataObject dObject = getExistingTask("RediscoverWorkstation");
			
		// Same logic for the RediscoverWorkstation template, and again only the first Task_Input
		// row counts.
		if(dObject.isEmpty()){
			//Task is not yet added by default.
			return false;
		}
		
		Row row = dObject.getFirstRow("Task_Input");
		Integer statusId = (Integer)row.get("ADMIN_STATUS");
		
		if(statusId.intValue() == 3){
			return true;
		}
		
		return false;
	}
	
	/**
	* Checks if CleanupAudit is Enabled.
	* @return boolean whether Audit cleanup schedule is ON (true), OFF(false)
	* @throws Exception if Pre-defined task is not available.
	* 
	**/
	public boolean isAuditCleanupEnabled() throws Exception
	{
		
		//Fetching the AdminStatus from Task_Input table 
		//3 - Active; 4- Inactive
		DataObject dObject = getExistingTask("CleanupAudit");
			
		// Same logic for the CleanupAudit template; the cleanup interval itself is kept in
		// AuditConfiguration by resumeAuditCleanupSchedule.
		if(dObject.isEmpty()){
			//Task is not yet added by default.
			return false;
		}
		
		Row row = dObject.getFirstRow("Task_Input");
		Integer statusId = (Integer)row.get("ADMIN_STATUS");
		
		if(statusId.intValue() == 3){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Looks the task up by schedule name instead of template name: first the Schedule row by exact
	 * SCHEDULE_NAME, then Task_Input by that SCHEDULE_ID. Unlike getExistingTask, it never throws
	 * for a missing entry; either lookup coming back empty gives false.
	 */
	public boolean isScheduleEnabled_ScheduleTable(String scheduleName) throws Exception
	{
		
		//3 - Active; 4- Inactive
		
		Criteria c = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL);
		DataObject dObject = DataAccessUtil.getInstance().get("Schedule", c);
		
			
		if(dObject.isEmpty()){
			//Task is not yet added by default.
			return false;
		}
		
		// If several schedules share the name, only the first one's SCHEDULE_ID is followed.
		Row row = dObject.getFirstRow("Schedule");
		Long scheduleID = (Long)row.get("SCHEDULE_ID");

		c = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		dObject = DataAccessUtil.getInstance().get("Task_Input", c);

		if(dObject.isEmpty()){
			//Task is not yet added by default.
			return false;
		}
		
		row = dObject.getFirstRow("Task_Input");
		Integer statusId = (Integer)row.get("ADMIN_STATUS");
	
		if(statusId.intValue() == 3){
			return true;
		}
		
		return false;
	}
	
	/**
	* get TaskEngine entry for the pre-defined tasks.
	**/
	public DataObject getExistingTask(String taskTemplateName) throws Exception
	{
		logger.log(Level.FINE,"in getExistingTask for "+taskTemplateName);
		String table1="TaskEngine_Task";
		// LIKE behaves as an exact match unless the name contains % or _, which the database
		// treats as wildcards.
		Criteria c = new Criteria(Column.getColumn(table1,"TASK_NAME"),taskTemplateName,QueryConstants.LIKE);
		DataObject dObject = DataAccessUtil.getInstance().get(table1, c);
		
		logger.log(Level.FINE,"Existing template : {0}" , dObject);
		
		// A missing template is raised as an error here rather than returned empty. Every status
		// check, suspendTask, resumeTask and resumeAuditCleanupSchedule therefore fail with
		// ServiceDeskException for an unknown name.
		if(dObject.isEmpty()){
			throw new ServiceDeskException("Workstation schedule task entry is not available.");
		}

		// When several tasks match, only the first one's TASK_ID is used.
		Row row = dObject.getFirstRow(table1);
		Long wfId = (Long)row.get("TASK_ID");
		
		String table2="Task_Input";
	
		c = new Criteria(Column.getColumn(table2,"TASK_ID"),wfId,QueryConstants.EQUAL);
		dObject = DataAccessUtil.getInstance().get(table2, c);
		
		// May be empty, because a task can exist without any Task_Input row; callers read that as
		// not yet scheduled.
		return dObject;
	}

/**
 * Returns the Schedule rows that match the name, empty when none do. Callers test isEmpty before
 * handing the result to getExistingTaskInputDO.
 */
public DataObject getExistingScheduleDO(String task) throws Exception
	{

		logger.log(Level.FINE,"in getExistingScheduleDO for "+task);
		Criteria c = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),task,QueryConstants.LIKE);
		DataObject dObject = DataAccessUtil.getInstance().get("Schedule", c);
		
		logger.log(Level.FINE,"Existing Schedule : {0}" , dObject);
		
		return dObject;
	}
	
	/**
	 * Reads the first Schedule row without a guard, so callers pass only a non-empty result.
	 * Returns the Task_Input rows of that first schedule, which may be none.
	 */
	public DataObject getExistingTaskInputDO(DataObject scheduleDo) throws Exception{
		Row row = scheduleDo.getFirstRow("Schedule");
		Long scheduleId = (Long)row.get("SCHEDULE_ID");
		
		Criteria c = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("Task_Input", c);
	}
	
	/**
	* Suspend the given scheduled task
	**/
	public void suspendTask(String taskTemplateName) throws Exception
	{
		//Fetching the Task_Input entry
		logger.log(Level.INFO,"Going to suspend workstation schedule : "+taskTemplateName);
		// This runs first even for the ZR templates, so the template must exist in TaskEngine_Task
		// or the method throws before the per-help-desk lookup.
		DataObject dObject = getExistingTask(taskTemplateName);
		
		// Each of the three ZR templates runs one task per help desk, named with a prefix plus the
		// current help desk id; for a help desk id of 3 that gives ZRDataUploadLogReader_3. Their
		// Task_Input rows are found through that schedule, not through the shared template.
		if(taskTemplateName.equalsIgnoreCase("ZRDataUploadLogReaderTemplate") || taskTemplateName.equalsIgnoreCase("ZRCleanUpScheduleTemplate") || taskTemplateName.equalsIgnoreCase("ZRScheduleDataUploaderTemplate")){
			HashMap<String,String> templateToSchedule = new HashMap<String,String>();
			templateToSchedule.put("ZRScheduleDataUploaderTemplate", "ZRScheduleDataUploader_"+MDHThreadLocal.getHelpdesk());
			templateToSchedule.put("ZRDataUploadLogReaderTemplate", "ZRDataUploadLogReader_"+MDHThreadLocal.getHelpdesk());
			templateToSchedule.put("ZRCleanUpScheduleTemplate", "ZRCleanUpSchedule_"+MDHThreadLocal.getHelpdesk());

			dObject = getExistingScheduleDO(templateToSchedule.get(taskTemplateName));
			// If this help desk has no such schedule, dObject stays the empty Schedule result and
			// the method returns below without touching other help desks' tasks.
			if(!dObject.isEmpty()){
					dObject = getExistingTaskInputDO(dObject);
			}
		}
		
		logger.log(Level.FINE,"Existing schedule : {0}",dObject);
		
		if(dObject.isEmpty()){
			//Task is not yet scheduled.
			logger.log(Level.INFO,"{0} schedule task is not currently scheduled.",taskTemplateName);
			return;
		}
			
		// Every Task_Input row of the task is disabled, not just the first; rows already at 4 are
		// only logged.
		Iterator iterator = dObject.getRows("Task_Input");
		while(iterator.hasNext()){
			Row row = (Row)iterator.next();
			Integer opStatus = (Integer)row.get("ADMIN_STATUS");
			if(opStatus.intValue() != 4){
				Long instanceId = (Long)row.get("INSTANCE_ID");
				// The status change goes through the task engine's Scheduler instead of being
				// written to the fetched row.
				getScheduler().setTaskInputAdminStatus(instanceId,4);
				logger.log(Level.INFO , "Unscheduled task : {0}" , row);
			}else
				logger.log(Level.INFO , "The task is already disabled : {0}" , row);
		}
		
	}

	/**
		to get the existing schedule period for a particular task
		@param templateName - taskTemplate Name
		@return DataObject - the data object with schedule period for the given template
	*/ 
	public DataObject getExistingSchedule(String templateName) throws Exception
	{
		
		// Returns each matching Schedule row joined with its Periodic row, for the schedule that
		// the template maps to below.
		logger.log(Level.FINE,"in getExistingSchedule for "+templateName);
		// Built on each call because the three ZR entries embed the current thread's help desk id.
		// A template missing from this map passes null as the name to match.
		HashMap templateToSchedule = new HashMap();
		templateToSchedule.put("RequestAgingTemplate","RequestAgingSchedule");
		templateToSchedule.put("ScheduleWorkstation","WorkstationSchedule");
		templateToSchedule.put("RediscoverWorkstation","WorkstationRediscovery");
		templateToSchedule.put("CleanupAudit","CleanupAuditSchedule");
		templateToSchedule.put("DataArchiveTemplate","DataArchiveSchedule");
		templateToSchedule.put("FosReplicationTemplate","FosSchedule");
		templateToSchedule.put("ZRScheduleDataUploaderTemplate", "ZRScheduleDataUploader_"+MDHThreadLocal.getHelpdesk());
		templateToSchedule.put("ZRDataUploadLogReaderTemplate", "ZRDataUploadLogReader_"+MDHThreadLocal.getHelpdesk());
		templateToSchedule.put("ZRCleanUpScheduleTemplate", "ZRCleanUpSchedule_"+MDHThreadLocal.getHelpdesk());
		templateToSchedule.put("ComplianceCalculationTemplate","ComplianceCalculation");
		
		SelectQuery sq = new SelectQueryImpl (Table.getTable("Schedule"));
		sq.addSelectColumn(Column.getColumn("Schedule","SCHEDULE_ID"));
		sq.addSelectColumn(Column.getColumn("Schedule","SCHEDULE_NAME"));
		sq.addSelectColumn(Column.getColumn("Periodic","SCHEDULE_ID"));
		sq.addSelectColumn(Column.getColumn("Periodic","START_DATE"));
		sq.addSelectColumn(Column.getColumn("Periodic","TIME_PERIOD"));
		sq.addSelectColumn(Column.getColumn("Periodic","UNIT_OF_TIME"));
		
		Criteria c = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),templateToSchedule.get(templateName),QueryConstants.LIKE);
		sq.setCriteria(c);
		// Inner join, so a schedule without a Periodic row drops out entirely; resumeTask sees
		// that as containsTable("Periodic") being false.
		Join joinA = new Join("Schedule", "Periodic", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN);
		sq.addJoin(joinA);

		// The SQL text is built for the message even when FINE logging is off, because the string
		// is concatenated before log is called.
		logger.log(Level.FINE,"Going to get schedule period \nSQL : "+RelationalAPI.getInstance().getSelectSQL(sq) +"\nsq object:{0}",sq);

		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		
		return dObject;
	}
	
	/**
	* Resumes  scheduling
	**/
	public void resumeTask(String taskTemplateName,Long timePeriod,String unit) throws Exception
	{
		// A null start date makes the full resumeTask skip the START_DATE comparison and keep the
		// stored value.
		String startDate = null;
		
		resumeTask(taskTemplateName,startDate,timePeriod,unit);
	}
	
	
	/**
	* Resumes  scheduling with custom values
	**/
	public void resumeTask(String taskTemplateName,String startDateStr,Long timePeriod,String unit) throws Exception
	{
		//Fetching the Task_Input entry
		logger.log(Level.INFO,"Going to resume schedule task : "+taskTemplateName);
		// Throws here if the template is unknown. For the ZR templates this result is replaced
		// further down by the per-help-desk lookup.
		DataObject dObject = getExistingTask(taskTemplateName);
		boolean changed = false;
		// The period is touched only when both timePeriod and unit are given. Otherwise changed
		// stays false, and the final loop only re-enables rows that are at 4.
		if(timePeriod != null && unit != null)
		{
			DataObject pObj = getExistingSchedule(taskTemplateName);		
			if(pObj.containsTable("Periodic"))
			{
				Row periodicRow = pObj.getFirstRow("Periodic");
				Long time = (Long)periodicRow.get("TIME_PERIOD");
				String u = (String)periodicRow.get("UNIT_OF_TIME");
			
				// Example: stored 5 Minutes with a request of 10 Minutes sets changed and rewrites
				// only TIME_PERIOD. A request of 5 Hours rewrites only UNIT_OF_TIME, and 5 Minutes
				// changes neither.
				if(time.longValue() != timePeriod.longValue() || !u.equals(unit))
					changed = true;
			
				if( timePeriod != null && time.longValue() != timePeriod.longValue()){
					periodicRow.set("TIME_PERIOD",timePeriod);
			
				}
				if( unit != null && !u.equals(unit)){
					periodicRow.set("UNIT_OF_TIME",unit);
				}
				// A null or blank start date leaves START_DATE as stored.
				if(!(startDateStr == null ||"".equals(startDateStr.trim()))){
					Date sDate = (Date)periodicRow.get("START_DATE");
					String sDateStr = null;
					if(sDate !=null){
						 sDateStr = sDate.toString();
					}
					// Compared as text against the stored Date's toString. Only an identical
					// string form counts as unchanged; any other form marks changed and is
					// written.
					if(!(startDateStr.equals(sDateStr))){
					logger.log(Level.INFO,"SETTING startDateStr in  periodicRow : {0} ",startDateStr);
					changed = true;
					
					// Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...] and
					// otherwise throws IllegalArgumentException. By then TIME_PERIOD and
					// UNIT_OF_TIME are already set on the row, but nothing has been saved.
					periodicRow.set("START_DATE",Timestamp.valueOf(startDateStr));
					}
				}
				// The row is written back even when nothing differs, so a call with an equal
				// period still issues an update.
				pObj.updateRow(periodicRow);
				logger.log(Level.INFO,"Going to update time period : {0} ",periodicRow);
				ResourcesUtil.getInstance().update(pObj);
			}
			else
			{
				// Reached when the joined query found no Periodic row, for example for a ZR
				// schedule not yet created for this help desk. The requested period is then not
				// saved, and the flow goes on.
				logger.log(Level.SEVERE,"<<<<<< TABLE PERIODIC NOT FOUND IN DATA OBJECT FOR "+ taskTemplateName +" >>>>>>>");
				logger.log(Level.SEVERE,"<<<<<< "+ taskTemplateName +" TASK SCHEDULE PERIOD NOT UPDATED >>>>>");
			}
		
		}
		// For the ZR templates, the per-help-desk schedule is created on first use, then its
		// Task_Input rows replace dObject. If there are none, the task is scheduled fresh and the
		// method returns without the re-enable loop.
		if(taskTemplateName.equalsIgnoreCase("ZRDataUploadLogReaderTemplate")){
			String scheduleName = "ZRDataUploadLogReader_"+MDHThreadLocal.getHelpdesk();
			if(getExistingScheduleDO(scheduleName).isEmpty()){
				// On first creation the schedule gets the fixed period of its branch: 5 Minutes
				// here, 1 Hours or 168 Hours (7 days) below. The requested timePeriod and unit are
				// not used.
				createSchedule(startDateStr,new Long(5), "Minutes", scheduleName);
			}
			// The schedule is fetched again because it may have just been created.
			dObject = getExistingTaskInputDO(getExistingScheduleDO(scheduleName));
			if(!dObject.containsTable("Task_Input")){
				scheduleDataUploadLogReader();
				return;
			}
		}else if(taskTemplateName.equalsIgnoreCase("ZRScheduleDataUploaderTemplate")){
			String scheduleName = "ZRScheduleDataUploader_"+MDHThreadLocal.getHelpdesk();
			if(getExistingScheduleDO(scheduleName).isEmpty()){
				createSchedule(startDateStr,new Long(1), "Hours", scheduleName);
			}
			dObject = getExistingTaskInputDO(getExistingScheduleDO(scheduleName));
			if(!dObject.containsTable("Task_Input")){
				scheduleDataUploader();
				return;
			}
		}else if(taskTemplateName.equalsIgnoreCase("ZRCleanUpScheduleTemplate")){
			String scheduleName = "ZRCleanUpSchedule_"+MDHThreadLocal.getHelpdesk();
			if(getExistingScheduleDO(scheduleName).isEmpty()){
				createSchedule(startDateStr,new Long(168), "Hours", scheduleName);
			}
			dObject = getExistingTaskInputDO(getExistingScheduleDO(scheduleName));
			if(!dObject.containsTable("Task_Input")){
				scheduleZReportsCleanUp();
				return;
			}
		}
		logger.log(Level.FINE,"Current task scheduled : {0}",dObject);
		
		// No Task_Input table means the task was never scheduled, so the matching schedule method
		// creates it. A template not listed here, such as ConversationMigrationTemplate, is left
		// unscheduled, and the method still returns.
		if(!dObject.containsTable("Task_Input")){
			logger.log(Level.INFO,"Going to add new schedule.");
			//Task is not yet scheduled.
			if(taskTemplateName.equalsIgnoreCase("ScheduleWorkstation"))
				scheduleWorkstation();
			else if(taskTemplateName.equalsIgnoreCase("CleanupAudit"))
				scheduleAuditCleanup();
			else if(taskTemplateName.equalsIgnoreCase("RequestAgingTemplate"))
				scheduleRequestAging();
			else if(taskTemplateName.equalsIgnoreCase("RediscoverWorkstation"))
				rediscoverWorkstation();
			else if(taskTemplateName.equalsIgnoreCase("DataArchiveTemplate"))
				scheduleDataArchive();
			else if(taskTemplateName.equalsIgnoreCase("ComplianceCalculationTemplate"))
				scheduleSWCompliance();
			else if(taskTemplateName.equalsIgnoreCase("OPToODZipCreationTemplate"))
				scheduleOPToODZipCreation();
			else if(taskTemplateName.equalsIgnoreCase("OPToODDataUploadTemplate"))
				scheduleOPToODDataUpload();
				
			return;
		}
		
		
		
		
		//Fetching the InstanceId.
		Iterator iterator = dObject.getRows("Task_Input");
		// A row is restarted when the period or start date changed, or when it is at 4. A row
		// already at 3 with nothing changed is left alone, so resuming an active, unchanged task
		// does nothing.
		while(iterator.hasNext()){
			Row row = (Row)iterator.next();
			Integer opStatus = (Integer)row.get("ADMIN_STATUS");
			if(changed || opStatus.intValue() == 4){
				Long instanceId = (Long)row.get("INSTANCE_ID");
				logger.log(Level.INFO,"Going to enable task : {0}" ,row);
				// Both branches send the same pair. Passing through 4 first means a task already
				// at 3 still receives a status change when only its period changed.
				if(taskTemplateName.equalsIgnoreCase("RequestAgingTemplate") || taskTemplateName.equalsIgnoreCase("DataArchiveTemplate") || taskTemplateName.equalsIgnoreCase("ConversationMigrationTemplate") || taskTemplateName.equalsIgnoreCase("OPToODZipCreationTemplate") || taskTemplateName.equalsIgnoreCase("OPToODDataUploadTemplate")) {
					getScheduler().setTaskInputAdminStatus(instanceId,4); 
					getScheduler().setTaskInputAdminStatus(instanceId,3); 
				}
				else {
				getScheduler().setTaskInputAdminStatus(instanceId,4); //disabling it
				getScheduler().setTaskInputAdminStatus(instanceId,3); //enabling it
				}
			}
			
		}
		
	}
	
	/**
	 * Adds a Schedule row named scheduleName and a Periodic row for it. If a Schedule row with
	 * that name already exists, nothing is changed, not even its period.
	 */
	public void createSchedule(String startDateStr,Long timePeriod,String unit,String scheduleName) throws Exception{
		
		Criteria c = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),scheduleName,QueryConstants.LIKE);
		DataObject pObj = DataAccessUtil.getInstance().get("Schedule",c);
		if(!pObj.containsTable("Schedule")){
			Row scheduleRow = new Row("Schedule");
			scheduleRow.set("SCHEDULE_NAME",scheduleName);
			DataObject scheduleDO = ResourcesUtil.getInstance().constructDataObject();				
			scheduleDO.addRow(scheduleRow);	
			// The Schedule row is saved first because the next lines read its SCHEDULE_ID back
			// from scheduleDO; that is how the Periodic row links to the id assigned on insert.
			ResourcesUtil.getInstance().add(scheduleDO);
			Row periodicRow = new Row("Periodic");
			periodicRow.set("SCHEDULE_ID",scheduleDO.getFirstRow("Schedule").get("SCHEDULE_ID"));
			periodicRow.set("TIME_PERIOD",timePeriod);
			periodicRow.set("UNIT_OF_TIME",unit);						
			// A null or blank start date leaves START_DATE unset. A non-blank one in any other
			// form makes Timestamp.valueOf throw after the Schedule row is already stored.
			if(!(startDateStr == null ||"".equals(startDateStr.trim()))){
				periodicRow.set("START_DATE",Timestamp.valueOf(startDateStr));
			}
			DataObject periodicDO = ResourcesUtil.getInstance().constructDataObject();				
			periodicDO.addRow(periodicRow);	
			ResourcesUtil.getInstance().add(periodicDO);

		}						
	}
		
	/**
	 * Returns the task engine from ResourcesUtil on each call; every ADMIN_STATUS change in this
	 * class goes through it.
	 */
	public Scheduler getScheduler() throws Exception{
	  return ResourcesUtil.getInstance().getTaskEngine();

	}
	
/**
 * Schedules the ZR uploader for the current help desk under ZRScheduleDataUploader_ plus the help
 * desk id, with a blank Task_Input row as input. It then records the new INSTANCE_ID with
 * HELPDESKID in ZRScheduleInfo. resumeTask creates the schedule of that name before calling this.
 */
public void scheduleDataUploader() throws Exception
	{
		logger.log(Level.INFO,"----->>>>> Going to schedule ZRScheduleDataUploaderTemplate");
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO,"----->>>>> Task Input added : " +spTaskInput);
		logger.log(Level.INFO,"----->>>>> Going to schedule task : ZR Data Uploader ");
		// The returned DataObject carries the Task_Input row with the INSTANCE_ID the engine
		// assigned, which the next lines read.
		DataObject taskInputDO = ResourcesUtil.getInstance().getTaskEngine().scheduleTask("ZRScheduleDataUploader_"+MDHThreadLocal.getHelpdesk(),"ZRScheduleDataUploaderTemplate",spTaskInput,2,500,-1,COMMONACTIVITIES_POOL);
		Row zrScheduleInfoRow=new Row("ZRScheduleInfo");
		zrScheduleInfoRow.set("INSTANCEID",taskInputDO.getRow("Task_Input").get("INSTANCE_ID"));
		zrScheduleInfoRow.set("HELPDESKID",MDHThreadLocal.getHelpdesk());
		DataObject zrScheduleInfoDo=ResourcesUtil.getInstance().constructDataObject();
		zrScheduleInfoDo.addRow(zrScheduleInfoRow);
		ResourcesUtil.getInstance().add(zrScheduleInfoDo);
		logger.log(Level.INFO,"----->>>>> Task added : " +spTaskInput);
	}

	/**
	 * Same steps as scheduleDataUploader for the log reader, under ZRDataUploadLogReader_ plus the
	 * help desk id. It also ties the instance to the help desk in ZRScheduleInfo.
	 */
	public void scheduleDataUploadLogReader() throws Exception
	{
		logger.log(Level.INFO,"----->>>>> Going to schedule ZRDataUploadLogReaderTemplate");
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO,"----->>>>> Task Input added : " +spTaskInput);
		logger.log(Level.INFO,"----->>>>> Going to schedule task : ZR Data Upload log Reader ");
		DataObject taskInputDO = ResourcesUtil.getInstance().getTaskEngine().scheduleTask("ZRDataUploadLogReader_"+MDHThreadLocal.getHelpdesk(),"ZRDataUploadLogReaderTemplate",spTaskInput,2,500,-1,COMMONACTIVITIES_POOL);
		Row zrScheduleInfoRow=new Row("ZRScheduleInfo");
		zrScheduleInfoRow.set("INSTANCEID",taskInputDO.getRow("Task_Input").get("INSTANCE_ID"));
		zrScheduleInfoRow.set("HELPDESKID",MDHThreadLocal.getHelpdesk());
		DataObject zrScheduleInfoDo=ResourcesUtil.getInstance().constructDataObject();
		zrScheduleInfoDo.addRow(zrScheduleInfoRow);
		ResourcesUtil.getInstance().add(zrScheduleInfoDo);
		logger.log(Level.INFO,"----->>>>> Task added : " +spTaskInput);
	}
	/**
	 * Schedules the compliance task under the fixed name ComplianceCalculation, the name
	 * getExistingSchedule maps ComplianceCalculationTemplate to, in ASSET_NOTIFICATION_POOL. No
	 * ZRScheduleInfo row is written for it.
	 */
	public void scheduleSWCompliance() throws Exception
	{
		logger.log(Level.INFO,"----->>>>> Going to schedule ComplianceCalculationTemplate");
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO,"----->>>>> Task Input added : " +spTaskInput);
		Scheduler sc = ResourcesUtil.getInstance().getTaskEngine();
		sc.scheduleTask("ComplianceCalculation","ComplianceCalculationTemplate",spTaskInput,2,500,0,ASSET_NOTIFICATION_POOL);
		logger.log(Level.INFO,"----->>>>> Task added : " +spTaskInput);
	}
	
	/**
	 * Schedules the ZR clean-up for the current help desk under ZRCleanUpSchedule_ plus the help
	 * desk id, and records its instance in ZRScheduleInfo. Unlike the other two ZR tasks, it
	 * passes 0 instead of -1 as the sixth argument.
	 */
	public void scheduleZReportsCleanUp() throws Exception
	{
		logger.log(Level.INFO,"----->>>>> Going to schedule ZRCleanUpScheduleTemplate");
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO,"----->>>>> Task Input added : " +spTaskInput);
		logger.log(Level.INFO,"----->>>>> Going to schedule task : Cleanup in Zoho reports ");
		DataObject taskInputDO= ResourcesUtil.getInstance().getTaskEngine().scheduleTask("ZRCleanUpSchedule_"+MDHThreadLocal.getHelpdesk(),"ZRCleanUpScheduleTemplate",spTaskInput,2,500,0,COMMONACTIVITIES_POOL);
		Row zrScheduleInfoRow=new Row("ZRScheduleInfo");
		zrScheduleInfoRow.set("INSTANCEID",taskInputDO.getRow("Task_Input").get("INSTANCE_ID"));
		zrScheduleInfoRow.set("HELPDESKID",MDHThreadLocal.getHelpdesk());
		DataObject zrScheduleInfoDo=ResourcesUtil.getInstance().constructDataObject();
		zrScheduleInfoDo.addRow(zrScheduleInfoRow);
		ResourcesUtil.getInstance().add(zrScheduleInfoDo);
		logger.log(Level.INFO,"----->>>>> Task added : " +spTaskInput);
	}
	/**
	 * Schedules RequestAgingTemplate under RequestAgingSchedule, the pair listed in
	 * getExistingSchedule, in SERVICEDESK_COMMON_POOL.
	 */
	public void scheduleRequestAging() throws Exception
	{
		logger.log(Level.INFO,"----->>>>> Going to schedule RequestAging");
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO,"----->>>>> Task Input added : " +spTaskInput);
		logger.log(Level.INFO,"----->>>>> Going to schedule task : RequestAging ");
		ResourcesUtil.getInstance().getTaskEngine().scheduleTask("RequestAgingSchedule","RequestAgingTemplate",spTaskInput,2,500,-1,SERVICEDESK_COMMON_POOL);
		logger.log(Level.INFO,"----->>>>> Task added : " +spTaskInput);
	}
	
	/**
	 * Schedules ScheduleWorkstation under WorkstationSchedule in ASSET_POOL; the input is a blank
	 * Task_Input row, as in every schedule method here.
	 */
	public void scheduleWorkstation() throws Exception
	{
		logger.log(Level.INFO,"Going to schedule workstations.");
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO,"Task Input added : {0} " , spTaskInput);
		logger.log(Level.INFO,"Going to schedule task : ");
		ResourcesUtil.getInstance().getTaskEngine().scheduleTask("WorkstationSchedule","ScheduleWorkstation",spTaskInput,2,500,0,ASSET_POOL);
		logger.log(Level.INFO,"Task added : {0}" , spTaskInput);
	}
	
	/**
	 * Schedules DataArchiveTemplate under DataArchiveSchedule. It is the only schedule call in
	 * this class that passes 1 as the fourth argument instead of 2.
	 */
	public void scheduleDataArchive() throws Exception
	{
		logger.log(Level.INFO,"Going to schedule Data Archive.");
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO,"Task Input to be added : {0} " , spTaskInput);
		logger.log(Level.INFO,"Going to schedule rediscovery task : ");
		ResourcesUtil.getInstance().getTaskEngine().scheduleTask("DataArchiveSchedule","DataArchiveTemplate",spTaskInput,1,500,-1,SERVICEDESK_COMMON_POOL);
		logger.log(Level.INFO,"Task added : {0}" , spTaskInput);
	}

	/**
	 * Schedules RediscoverWorkstation under WorkstationRediscovery, the schedule name
	 * getExistingSchedule maps that template to, in ASSET_POOL.
	 */
	public void rediscoverWorkstation() throws Exception
	{
		logger.log(Level.INFO,"Going to schedule rediscovery of workstations.");
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO,"Task Input added : {0} " , spTaskInput);
		logger.log(Level.INFO,"Going to schedule rediscovery task : ");
		ResourcesUtil.getInstance().getTaskEngine().scheduleTask("WorkstationRediscovery","RediscoverWorkstation",spTaskInput,2,500,-1,ASSET_POOL);
		logger.log(Level.INFO,"Task added : {0}" , spTaskInput);
	}
	
	
	/**
	 * Schedules CleanupAudit under CleanupAuditSchedule in ASSET_NOTIFICATION_POOL. It is called
	 * from resumeTask and from resumeAuditCleanupSchedule when the task has no Task_Input row.
	 */
	public void scheduleAuditCleanup() throws Exception
	{
		logger.log(Level.INFO,"Going to schedule rediscovery of workstations.");
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO,"Task Input added : {0} " , spTaskInput);
		logger.log(Level.INFO,"Going to schedule rediscovery task : ");
		ResourcesUtil.getInstance().getTaskEngine().scheduleTask("CleanupAuditSchedule","CleanupAudit",spTaskInput,2,500,-1,ASSET_NOTIFICATION_POOL);
		logger.log(Level.INFO,"Task added : {0}" , spTaskInput);
	}
	
	
	/**
	 * Schedules OPToODZipCreationTemplate under OPToODZipCreationSchedule. getExistingSchedule has
	 * no map entry for this template, although resumeTask does restart it.
	 */
	public void scheduleOPToODZipCreation() throws Exception
	{
		logger.log(Level.INFO,"Going to schedule OPToODZipCreation task");
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO,"Task Input added : {0} " , spTaskInput);
		logger.log(Level.INFO,"Going to schedule  OPToODZipCreation task : ");
		ResourcesUtil.getInstance().getTaskEngine().scheduleTask("OPToODZipCreationSchedule","OPToODZipCreationTemplate",spTaskInput,2,500,-1,COMMONACTIVITIES_POOL);
		logger.log(Level.INFO,"Task added : {0}" , spTaskInput);
	}
	
	/**
	 * Schedules OPToODDataUploadTemplate under OPToODDataUploadSchedule in COMMONACTIVITIES_POOL.
	 * Like the zip task, it has no entry in getExistingSchedule's map.
	 */
	public void scheduleOPToODDataUpload() throws Exception
	{
		logger.log(Level.INFO,"Going to schedule OPToODDataUpload task");
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO,"Task Input added : {0} " , spTaskInput);
		logger.log(Level.INFO,"Going to schedule  OPToODDataUpload task : ");
		ResourcesUtil.getInstance().getTaskEngine().scheduleTask("OPToODDataUploadSchedule","OPToODDataUploadTemplate",spTaskInput,2,500,-1,COMMONACTIVITIES_POOL);
		logger.log(Level.INFO,"Task added : {0}" , spTaskInput);
	}

	/**
	 * Puts the named list-view model on the request as the name plus "Model", so "Site" becomes
	 * "SiteModel", and applies its visible range. It then always adds the view options.
	 */
	public void setCVToRequest(String modelName,HttpServletRequest request) throws Exception
	
	{
		logger.log(Level.FINE, "Inside setCVToRequest ... modelName : {0}" ,modelName);

		CVTableModelImpl model = null;
		model = (CVTableModelImpl)AdminSelectQueryUtil.getInstance().getCVModel(modelName);				
		// The suffix is added after the lookup, so getCVModel receives the bare name.
		modelName = modelName + "Model";
		
		logger.log(Level.FINE, " modelName : {0}" ,modelName);
		logger.log(Level.FINE, " model : {0}" ,model);

		if(model != null){
			request.setAttribute(modelName,model);
			setListViewRange(request,model);
		}
		
		setViewOptionsList(request);

	}
	
	
	/**
	* get Audit cleanup period
	**/
	public DataObject getExistingAuditCleanupSchedule() throws Exception
	{
		// Passes no criteria and returns the AuditConfiguration rows as fetched;
		// resumeAuditCleanupSchedule reads only the first row.
		Criteria c = null;
		DataObject dObject = DataAccessUtil.getInstance().get("AuditConfiguration", c);
		
		return dObject;
	}
	
	/**
	* Resumes audit cleanup scheduling. (Update time period if the value is different from existing.)
	**/
	public void resumeAuditCleanupSchedule(Long timePeriod) throws Exception
	{
		//Fetching the Task_Input entry
		logger.log(Level.INFO,"Going to resume audit cleanup task : ");
		DataObject dObject = getExistingAuditCleanupSchedule();
		logger.log(Level.INFO,"Existing cleanup period : {0}" , dObject);
		
		String table1="AuditConfiguration";
		
		boolean changed = false;
		// Example: a stored CLEANUPINTERVAL of 30 and a timePeriod of 60 writes 60 and sets
		// changed, while 30 again changes nothing. timePeriod must not be null, since longValue is
		// called on it.
		if(!dObject.isEmpty()){
			Row row = dObject.getFirstRow(table1);
			Long currentTimePeriod = (Long)row.get("CLEANUPINTERVAL");
			if(currentTimePeriod.longValue() != timePeriod.longValue()){
				changed = true;
				row.set("CLEANUPINTERVAL",timePeriod);
				dObject.updateRow(row);
				ResourcesUtil.getInstance().update(dObject);
			
			}
		}else{
			// With no row yet, one is inserted, and changed forces the restart below.
			changed = true;
			Row row = new Row(table1);
			row.set("CLEANUPINTERVAL",timePeriod);
			dObject.addRow(row);
			ResourcesUtil.getInstance().add(dObject);

		}
		
		String table2="Task_Input";

		// Throws if the CleanupAudit template is missing; an empty result means the task was never
		// scheduled.
		dObject = getExistingTask("CleanupAudit");
		logger.log(Level.INFO,"Current task scheduled : {0}" ,dObject);

		if(dObject.isEmpty()){
			logger.log(Level.INFO,"Going to add new audit cleanup task.");
			//Task is not yet scheduled.
			scheduleAuditCleanup();
			return;
		}
		
		
		
		
		//Fetching the InstanceId.
		Iterator iterator = dObject.getRows(table2);
		while(iterator.hasNext()){
			Row row = (Row)iterator.next();
			Integer opStatus = (Integer)row.get("ADMIN_STATUS");
			// Same restart rule as resumeTask: switch to 4 and then 3 when the interval changed or
			// the task is at 4.
			if(changed || opStatus.intValue() == 4){
				Long instanceId = (Long)row.get("INSTANCE_ID");
				logger.log(Level.INFO,"Going to enable task : {0}" ,row);
				getScheduler().setTaskInputAdminStatus(instanceId,4); //disabling it
				getScheduler().setTaskInputAdminStatus(instanceId,3); //enabling it
			}
		}
		
	}
	/**
	 * Schedules ConversationMigrationTemplate under ConversationMigrationSchedule, with 100 and
	 * 46800 as the fifth and sixth arguments instead of the 500 and -1 or 0 used elsewhere.
	 * resumeTask's add-new dispatch does not list this template, so only a direct call creates it,
	 * though resumeTask restarts it once it exists.
	 */
	public void scheduleConversationMigration() throws Exception
	{
		logger.log(Level.INFO,"Going to schedule conversation migration.");
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO,"Task Input to be added : {0} " , spTaskInput);
		logger.log(Level.INFO,"Going to schedule rediscovery task : ");
		ResourcesUtil.getInstance().getTaskEngine().scheduleTask("ConversationMigrationSchedule","ConversationMigrationTemplate",spTaskInput,2,100,46800,COMMONACTIVITIES_POOL);
		logger.log(Level.INFO,"Task added : {0}" , spTaskInput);
	}
	/**
	 * Reads the backup retention from the cached GlobalConfig rows with category BACKUPSCHEDULE
	 * and parameter CLEANUP, and only the first matching row counts. No row or a blank value does
	 * nothing. A non-integer such as "7d" is logged and skipped, and any integer, even 0 or a
	 * negative one, is passed to deleteBackupData(int).
	 */
	public void deleteBackupData() throws Exception
	{
		 DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		 Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"BACKUPSCHEDULE",QueryConstants.LIKE,false);
		 Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"CLEANUP",QueryConstants.LIKE,false);
		 c1 = c1.and(c2);
		 Iterator iter = dobj.getRows("GlobalConfig",c1);
		 if(iter.hasNext()){
			 Row row = (Row)iter.next();
			 String cleanupStr = (String)row.get("PARAMVALUE");
			 if(!(cleanupStr == null || "".equals(cleanupStr.trim()))){
				 int days = 0;
				 try{
					days = Integer.parseInt(cleanupStr);
				 }catch(Exception e){
					logger.log(Level.SEVERE,"Invalid entry for backup schedule : {0}.  Going to skip deleting backup data.",cleanupStr);
					return;
				 }
				deleteBackupData(days);
			 }
		 }
	
	}
	/**
	 * Deletes every BackupSchedule entry created more than the given number of days ago; a value
	 * of 0 or less is only logged.
	 */
	public void deleteBackupData(int days) throws Exception
	{
		if((days > 0)){
			 
			// The 24L keeps the product in long. For days=7 it is 604,800,000 ms; for days=25, int
			// arithmetic would reach 2,160,000,000 and overflow past 2,147,483,647.
			long timevalue = days * 24L * 60 * 60 * 1000;
			long currentTime = System.currentTimeMillis();
			long tobedeleted = currentTime - timevalue;
			 
			SelectQuery sq = new SelectQueryImpl (new Table("BackupSchedule"));
			sq.addSelectColumn(Column.getColumn("BackupSchedule","BACKUPID"));
			sq.addSelectColumn(Column.getColumn("BackupSchedule","BACKUPFILEPATH"));
			 
			// CREATEDDATE is compared as epoch milliseconds, so only entries strictly older than
			// now minus the window are selected; an entry created exactly at the cutoff stays.
			Criteria c1 = new Criteria(Column.getColumn("BackupSchedule","CREATEDDATE"),Long.valueOf(tobedeleted),QueryConstants.LESS_THAN);
			sq.setCriteria(c1);
			 
			DataObject dobj = ResourcesUtil.getInstance().get(sq);
			 
			logger.log(Level.INFO,"Backup data to be deleted : {0}",dobj);
			if(!dobj.isEmpty()){
				 		 
				Iterator rows = dobj.getRows("BackupSchedule"); 
				while(rows.hasNext()){
	  				 Row row = (Row)rows.next();
	  				 String filePath = (String)row.get("BACKUPFILEPATH");
	  				 Long backupId = (Long)row.get("BACKUPID");
	  				 try{
	  					 // Each backup id goes to deleteBackup on its own. A false result is only
	  					 // logged; an exception is logged and written to the system log; the loop
	  					 // continues in both cases.
	  					 if(deleteBackup(String.valueOf(backupId))){
	  						logger.log(Level.INFO,"Successfully deleted the Backup file : {0}",filePath);
	  					 }else{
	  						 logger.log(Level.INFO,"Error while deleting Backup file :{0}",filePath);
	  					 }
	  				 }catch(Exception e){
	  						String delStr = "Exception while deleting the backup file : "+filePath;
	  						logger.log(Level.SEVERE,delStr);
	  						logger.log(Level.SEVERE,"Exception is : ",e);
	  						ServiceDeskUtil.getInstance().populateSystemLog("Admin","Backup",delStr,"",2,3);
	  				 }
				 }
		 	}
			 
		 }else{
			 logger.log(Level.INFO,"Backup data clean up schedule value : {0} : seem to be invalid.",Integer.valueOf(days));
		 }
		 
	}
	/**
	 * Deletes the files and the BackupSchedule rows for a comma-separated id list such as "12,15".
	 * Returns true unless an exception escapes the query, the logging or the row deletion. File
	 * removal failures are caught per entry, and the database rows are still deleted afterwards.
	 */
	public boolean deleteBackup(String backup_ids){
		boolean deleteStatus;
		try{ 	
    		
    		// Set on the thread for the length of the call and cleared in the finally block,
    		// whether or not deletion succeeds.
    		MDHThreadLocal.setAdditionalInfo("isCommonNotification","true");
    		 
	    	 SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("BackupSchedule"));
			   sqi.addSelectColumn(Column.getColumn("BackupSchedule","*"));
			   // Split on commas into an IN list, so "12,15" selects BACKUPID 12 and 15. The same
			   // criteria is reused for the row deletion further down.
			   Criteria c = new Criteria(Column.getColumn("BackupSchedule","BACKUPID"),(Object[])backup_ids.split(","),QueryConstants.IN);
			   sqi.setCriteria(c);
			   
			   DataObject dObject = DataAccessUtil.getInstance().get(sqi);
	    		
	    		if(dObject.containsTable("BackupSchedule")){
	    			
	    			Iterator it=dObject.getRows("BackupSchedule");
		    		while(it.hasNext()){
		    			Row userRow=(Row)it.next();
		    			String file_path= (String)userRow.get("BACKUPFILEPATH");
		    			
		    			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Backup","Going to delete backups "+file_path,"",2,3);
		    			// BACKUPFILEPATH holds a directory followed by comma-separated file names:
		    			// "/b/run1/a.zip,b.zip" gives directory "/b/run1" and files a.zip and
		    			// b.zip. A path without File.separator makes lastIndexOf return -1 and
		    			// substring throw, which the outer catch turns into false.
		    			String file_path1 = file_path.substring(0,file_path.lastIndexOf(File.separator));
		    			String allfilenames = file_path.substring(file_path.lastIndexOf(File.separator)+1);
		    			String[] files = allfilenames.split(",");
		    		    try{
			    			// An already empty directory is removed at once. Otherwise only the
			    			// listed files that exist are deleted, and the directory goes only if
			    			// nothing else remains. list() returns null when the directory is
			    			// missing; the resulting exception is caught below, and the row is
			    			// still deleted.
			    			if( new File(file_path1).list().length==0){
			    				new File(file_path1).delete();
			    			}else{
			    			for(int k=0;k<files.length;k++){
			    				if(new File(file_path1+File.separator+files[k]).exists()){
			    					new File(file_path1+File.separator+files[k]).delete();
			    				}
				    		}
			    			//Remove the parent directory once it is empty.
			    			if(new File(file_path1).list().length==0){
			    				new File(file_path1).delete();
			    			}
		    		    }	
		    		}catch(Exception e){
		    					logger.log(Level.INFO,"Error when deleting the backup file {0}. Entry in the db is deleted.",file_path);
		    					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Backup","Error while deleting "+file_path,"",2,3);
						 	    e.printStackTrace();
	    			}
		    		}
		    		
	    			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Backup","Going to delete entry in db "+backup_ids,"",2,3);
	    			 // Removes every row matched by the IN criteria in one step, after all of
	    			 // their files were handled.
	    			 ResourcesUtil.getInstance().delete(c);
	    			
	    		}
		    		 
		 }
		 catch(Exception e){
				e.printStackTrace(); 
				deleteStatus = false;
				return deleteStatus;
		 }finally{
			 MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
		 }
		 deleteStatus = true;
		 return deleteStatus;
	 }

	
	/**
	 * Builds the ordered list of admin-settings keys shown to the current user, with each role
	 * flag read once from ServiceDeskUtil.getRole. siteAdminPermitted is an output list that
	 * receives the keys granted through site-admin permissions.
	 */
	public Vector getModules(String wizardName, ArrayList siteAdminPermitted) throws Exception{
		Vector moduleVec = new Vector();
		List roles = ServiceDeskUtil.getInstance().getRole();
		boolean isSDAdmin = roles.contains("SDAdmin");
		boolean isSDSiteAdmin =  roles.contains("SDSiteAdmin");
		boolean isHelpdeskConfig =  roles.contains("HelpdeskConfig");
		boolean isCSIConfig = roles.contains("CSIConfig");
		boolean isStatusConfig = roles.contains("StatusConfig");
		boolean isLevelConfig = roles.contains("LevelConfig");
		boolean isModeConfig = roles.contains("ModeConfig");
		boolean isImpactConfig = roles.contains("ImpactConfig");
		boolean isUrgencyConfig = roles.contains("UrgencyConfig");
		boolean isPriorityConfig = roles.contains("PriorityConfig");
		boolean isPriorityMatrixConfig = roles.contains("PriorityMatrixConfig");
		boolean isCommonRequestConfig = roles.contains("CommonRequestConfig");
		boolean isWorkLogConfig = roles.contains("WorkLogConfig");
		boolean isIncidentRequestConfig = roles.contains("IncidentRequestConfig");
		boolean isTaskConfig = roles.contains("TaskConfig");
		boolean isIncidentBusinessRuleConfig = roles.contains("IncidentBusinessRuleConfig");
		boolean isSLAConfig = roles.contains("ServiceLevelAgreementConfig");
		boolean isPreventiveMaintenanceConfig = roles.contains("PreventiveMaintenanceTaskConfig");
		boolean isTechnicianAutoAssignConfig = roles.contains("TechnicianAutoAssignConfig");
		boolean isDataArchiveConfig = roles.contains("DataArchiveConfig");
		boolean isServiceRequestConfig = roles.contains("ServiceRequestConfig");
		boolean isRLCConfig = roles.contains("RLCConfig");
		
		// Integer codes of the settings a site admin may manage; this method checks codes 1, 2, 4,
		// 5 and 6.
		HashSet permittedConfigs = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();

		// Treated as a multi-help-desk setup either when MDHSettings says so or when the user can
		// reach more than one portal.
		boolean is_mdh_setup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1;
		boolean isITHelpDesk = MDHSettings.getInstance().isITHelpdesk();
		MDHSettings.getInstance().isMDHSetup();
		MDHSettings.getInstance().isOrganizationAdmin();
		
		// Non-asset builds take the full catalogue below; asset builds use the shorter list in the
		// else branch.
		if(!ServiceDeskUtil.getInstance().isAssetBuild())
		{
			// A wizardName of "reqFromCustom" skips the instance, organisation, user and
			// integration blocks, which leaves mainly the request-configuration keys gated by
			// role.
			if(is_mdh_setup && (wizardName == null || !wizardName.equals("reqFromCustom")))
			{
				if(MDHSettings.getInstance().isPortalOwner())
				{
					moduleVec.add("instancesettings");	
				}
				
				// A site admin sees site and department only when getSites returns at least one
				// site for the header.
				if(isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty()))
				{
					moduleVec.add("site");
				}
				if(isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(1))))
				{
					moduleVec.add("ophours");
					siteAdminPermitted.add("ophours");
				}
				if(isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(2))))
				{
					moduleVec.add("holidays");
					siteAdminPermitted.add("holidays");
				}
				if(isSDAdmin)
				{
					moduleVec.add("leaveType");
				}
				if(isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty()))
				{
					moduleVec.add("department");
				}
				// This rule entry, and the sla entry below, are for site admins without
				// HelpdeskConfig. Admins and HelpdeskConfig holders get them later, in the block
				// before the problem settings.
				if(!isHelpdeskConfig && isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(5)) && isIncidentBusinessRuleConfig)
				{
					moduleVec.add("rule");
					siteAdminPermitted.add("rule");
				}
				if(!isHelpdeskConfig && isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(6)) && isSLAConfig)
				{
					moduleVec.add("sla");
					siteAdminPermitted.add("sla");
				}
				if(isSDAdmin)
				{
					moduleVec.add("email");
					moduleVec.add("sms_configurations");
				}
			}
			
			// Single-help-desk counterpart of the block above. It adds orgdetails, location and
			// orgroles for admins, and leaveType is added further down in this case.
			if(!is_mdh_setup && (wizardName == null || !wizardName.equals("reqFromCustom")))
			{
				if(isSDAdmin)
				{
					moduleVec.add("orgdetails");
					moduleVec.add("email");
					moduleVec.add("sms_configurations");
					moduleVec.add("location");
				}
				if(isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty()))
				{
					moduleVec.add("site");
				}
				if(isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(1))))
				{
					moduleVec.add("ophours");
					siteAdminPermitted.add("ophours");
				}
				if(isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(2))))
				{
					moduleVec.add("holidays");
					siteAdminPermitted.add("holidays");
				}
				if(isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty()))
				{
					moduleVec.add("department");
				}
				if(!isHelpdeskConfig && isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(5)) && isIncidentBusinessRuleConfig)
				{
					moduleVec.add("rule");
					siteAdminPermitted.add("rule");
				}
				if(!isHelpdeskConfig && isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(6)) && isSLAConfig)
				{
					moduleVec.add("sla");
					siteAdminPermitted.add("sla");
				}
				if(isSDAdmin)
				{
					moduleVec.add("orgroles");
				}
			}
			
			// Example: a site admin who is not SDAdmin, with permitted codes {1}, sites available
			// and no wizard, has so far received site, ophours and department. This block adds
			// requester and technician but not queues, which needs code 4.
			if(wizardName == null || !wizardName.equals("reqFromCustom")){
			if (!(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")))
			{
				if(isSDAdmin)
				{
					moduleVec.add("domain");
				}
			}
			if(isSDAdmin)
			{
				moduleVec.add("role");
				moduleVec.add("requesterUDF");
			}
			if(isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty()))
			{	
				moduleVec.add("requester");
				moduleVec.add("technician");
			}
			if(isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(4))))
			{
				moduleVec.add("queues");
				siteAdminPermitted.add("queues");
			}
			if(isSDAdmin)
			{
				moduleVec.add("userGroupsDef");
				// Directory-service and SAML entries need ServiceDeskUtil.isIT360 to be false and
				// a single-help-desk setup.
				if(!ServiceDeskUtil.isIT360 && !is_mdh_setup)
				{
					moduleVec.add("activeDirectory");
					moduleVec.add("LDAP");
					moduleVec.add("Saml");
				}
				if(!is_mdh_setup)
				{
					moduleVec.add("leaveType");
				}
			}
			if(isTechnicianAutoAssignConfig)
			{
				moduleVec.add("technicianautoassign");
			}
			}
			// The blocks from here are gated only by role and module flags, so they apply for
			// reqFromCustom as well.
			if(isCSIConfig)
			{
				moduleVec.add("category");
			}
			if(isStatusConfig)
			{
				moduleVec.add("status");
			}
			if(isLevelConfig)
			{
				moduleVec.add("level");
			}
			if(isModeConfig)
			{
				moduleVec.add("mode");
			}
			// impact and urgency need either the problem or the change module enabled;
			// priorityMatrix needs the problem module specifically.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
			{
				if(isImpactConfig)
				{
					moduleVec.add("impact");
				}
				if(isUrgencyConfig)
				{
					moduleVec.add("urgency");
				}
			}
			if(isPriorityConfig)
			{
				moduleVec.add("priority");
			}
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && isPriorityMatrixConfig)
			{
				moduleVec.add("priorityMatrix");
			}
			
			if(isCommonRequestConfig)
			{
				moduleVec.add("requestType");
			}
			if(isWorkLogConfig)
			{
				moduleVec.add("worklogType");
			}
			if(isTaskConfig)
			{
				moduleVec.add("tasktypes");
				moduleVec.add("task-templates");
				moduleVec.add("TaskClosingRules");
				moduleVec.add("taskautoaction");	
			}
			if(isWorkLogConfig) {
				moduleVec.add("workLogUDF");
			}
			if((wizardName == null || !wizardName.equals("reqFromCustom")) && (isSDAdmin || isHelpdeskConfig)) {
				moduleVec.add("notDefconfig");
			}
			// checklists is added for every user of a non-asset build, with no role check.
			moduleVec.add("checklists");
			if(isSDAdmin || isHelpdeskConfig) {
				
				moduleVec.add("announcement-types");
			}
			if(isIncidentRequestConfig)
			{
				moduleVec.add("incident-templates");
				moduleVec.add("fafr-incident-templates");
				moduleVec.add("reqUDF");
			}
			if(isCommonRequestConfig)
			{
				moduleVec.add("requestclosurecode");
				moduleVec.add("closerequestfilter");
			}
			if(isCommonRequestConfig)
			{
				moduleVec.add("ResolutionTemplate");
				moduleVec.add("ReplyTemplate");
			}
			// service and the service-catalog keys further down exclude each other: the first
			// needs ServiceCatalog disabled, the others need it enabled.
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && isServiceRequestConfig)
			{
				moduleVec.add("service");
			}
			if(isCommonRequestConfig)
			{
				moduleVec.add("externalMenuAction");
				moduleVec.add("externalAutoAction");
			}
			if(isHelpdeskConfig)
			{
				moduleVec.add("rcf");
			}
			if(isSDAdmin)
			{
				moduleVec.add("chats/settings");
			}
			if(isRLCConfig)
			{
				moduleVec.add("rlc");
			}
			
			if(wizardName == null || !wizardName.equals("reqFromCustom")) {
				if(isPreventiveMaintenanceConfig) {
					moduleVec.add("scheduleReq");
				}
				// && binds tighter than ||, so this reads as (SDAdmin with code 5) or
				// HelpdeskConfig, with IncidentBusinessRuleConfig required either way.
				if((isSDAdmin&&permittedConfigs.contains(Integer.valueOf(5)) || isHelpdeskConfig) && isIncidentBusinessRuleConfig)
					{
					moduleVec.add("rule");
					siteAdminPermitted.add("rule");
					}
				if((isSDAdmin&&permittedConfigs.contains(Integer.valueOf(6)) || isHelpdeskConfig) && isSLAConfig)
					{
					moduleVec.add("sla");
					siteAdminPermitted.add("sla");
					}
			}
			if(wizardName == null || !wizardName.equals("reqFromCustom")) {
				if(isSDAdmin)
				{
					if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))
					{
						moduleVec.add("problemudf");
						moduleVec.add("problemmanclose");
					}
					if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
					{
						moduleVec.add("changetype");
						moduleVec.add("risk");
						moduleVec.add("reasonforchange");
						moduleVec.add("cab");
						moduleVec.add("changeroles");
						moduleVec.add("changestage");
						moduleVec.add("stageandstatus");
						moduleVec.add("changeworkflow");
						moduleVec.add("cwf");
						moduleVec.add("changeudf");
						moduleVec.add("changetemplate");
						moduleVec.add("changeclosurecode");
						moduleVec.add("changemanclose");
						moduleVec.add("changeslalistview");
						moduleVec.add("changeautoaction");
						moduleVec.add("ccf");
					}
					
				}
				if(isServiceRequestConfig && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))
				{
					moduleVec.add("servicecategorylist");
					moduleVec.add("modules/servicecatalog");
					moduleVec.add("fafr-service-templates");
					moduleVec.add("servicecatalogudf");
					moduleVec.add("modules/resource-questions");
					moduleVec.add("modules/resource-sections");
					moduleVec.add("servicecatalogsla");
					moduleVec.add("servicecatalogbrules");
				}
				
				if(isSDAdmin)
				{
					if(ServiceDeskUtil.getInstance().isModuleEnabled("Projects"))
					{
						moduleVec.add("projecttypes");
						moduleVec.add("projectroles");
						moduleVec.add("projectstatus");
						moduleVec.add("projectudf");
						moduleVec.add("project-templates");
						moduleVec.add("projectautoaction");
					}
					// Asset-module keys. The discovery and agent entries also need an IT help desk
					// according to MDHSettings.
					if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
					{
						if(MDHSettings.getInstance().isITHelpdesk())
						{
							moduleVec.add("agentsettings");
							moduleVec.add("credentials");
							moduleVec.add("domain");
							moduleVec.add("network");
							moduleVec.add("netDefconfig");
							moduleVec.add("ExportImport");
							moduleVec.add("rcSettings");							
							moduleVec.add("aesettings");
							moduleVec.add("sccmsettings");
							moduleVec.add("snmpConfigurations");
							moduleVec.add("dcinteg");
						}
						moduleVec.add("productType");
						moduleVec.add("product");
						moduleVec.add("vendor");
						if(MDHSettings.getInstance().isITHelpdesk()) {
							moduleVec.add("wsUDF");
						}
						moduleVec.add("assetUDF");
						moduleVec.add("resourceStateView");
	        			// CI type entries need a local asset installation and CMDB enabled for
	        			// these roles.
	        			if(!checkIfAssetInstallationIsRemote() && ServiceDeskUtil.getInstance().isCMDBEnabled(roles))
	        			{
							moduleVec.add("ciType");
							moduleVec.add("relationshipType");
						}
						if(MDHSettings.getInstance().isITHelpdesk())
						{
							moduleVec.add("softwareTypeView");
							moduleVec.add("softwareCategoryView");
							moduleVec.add("licenseudf");
							moduleVec.add("licenseTypes");
							moduleVec.add("agreementudf");
							moduleVec.add("importswlicenses");
						}
						moduleVec.add("purchaseudf");
						if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled())
						{
							moduleVec.add("prsettings");
							moduleVec.add("purchaserequestudf");
						}
						moduleVec.add("purDefconfig");
						moduleVec.add("show_cost_center");
						moduleVec.add("show_gl_codes");
						if(!is_mdh_setup)
						{
							moduleVec.add("currencyConfig");
						}
						moduleVec.add("vendorServices");
						moduleVec.add("contractTypeView");
						moduleVec.add("contractsUDF");
					}
				}
				if(isSDAdmin){
					moduleVec.add("surveyconfig");
					moduleVec.add("surveyglobalrules");
					moduleVec.add("emailsettings");
					moduleVec.add("surveyreports");
					
					moduleVec.add("settings");
					
					moduleVec.add("securitysettings");
					// importssl needs a single-help-desk setup and the GlobalConfig value for
					// "enabled" and "importssl" to be exactly "true"; any other value, or none,
					// hides it.
					if(!is_mdh_setup && "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "importssl")))
					{
						moduleVec.add("importssl");
					}
					moduleVec.add("themes");
					if(!is_mdh_setup)
					{
						moduleVec.add("two-factor-auth");
						moduleVec.add("backupschedule");
					}
				}
				if(isDataArchiveConfig)
				{
					moduleVec.add("archive");
				}
				if(isSDAdmin)
				{	
					moduleVec.add("custom-schedules");
					moduleVec.add("csf");
					moduleVec.add("cbf");
					moduleVec.add("api");
		        	
		        	// Shown only when that GlobalConfig value is exactly the string "true".
		        	if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "OPtoODMigration"))) {
		        		moduleVec.add("optood");
		        	}
					
					if(!is_mdh_setup)
					{
						moduleVec.add("ProxySettings");
					}
					moduleVec.add("PrivacySettings");
					if(!is_mdh_setup)
					{
						moduleVec.add("PerformanceSettings");
					}
					
					
					// os.name is checked by prefix, so any Windows version qualifies; the IT help
					// desk flag must also be set.
					if ((System.getProperty("os.name").startsWith("Windows")) && (isITHelpDesk)) {
						moduleVec.add("s247settings");
					}
					moduleVec.add("translations");
					moduleVec.add("pagescripts");
					if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
						moduleVec.add("ziaconfigurations");
						moduleVec.add("zia-bot");
					}
					// Reads as: single-help-desk setups, or multi-help-desk setups that are IT
					// help desks.
					if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk))
				  	{
						moduleVec.add("admanagerplus");
						moduleVec.add("adselfserviceplus");
						moduleVec.add("zrconfig");
						moduleVec.add("desktopcentral");
						moduleVec.add("mobiledevicemanagerplus");
						moduleVec.add("opmanager");
						moduleVec.add("passwordmanagerpro");
						moduleVec.add("microsoftteams");
						moduleVec.add("outlookoffice");
						moduleVec.add("mscalendar");
						moduleVec.add("integrationkey");
						if(ServiceDeskUtil.getInstance().isCTIEnabled())
						{
							moduleVec.add("telephony");
						}
				  	}
					moduleVec.add("custom-link");
					if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk))
				  	{
						moduleVec.add("jira");
				  	}
				}
			
			}
			
		}
		else
		{
			// Asset builds: a remote asset installation gets a fixed list with no role checks;
			// otherwise most keys need SDAdmin.
			if(checkIfAssetInstallationIsRemote()){
				moduleVec.add("email");
				moduleVec.add("notification");
				moduleVec.add("requester");
				moduleVec.add("technician");
				if(!ServiceDeskUtil.isIT360)
				{
					moduleVec.add("activeDirectory");
					moduleVec.add("LDAP");
					moduleVec.add("Saml");
				}
				moduleVec.add("agentsettings");
				moduleVec.add("credentials");
				moduleVec.add("domain");
				moduleVec.add("network");
				moduleVec.add("netDefconfig");
				moduleVec.add("ExportImport");
				moduleVec.add("rcSettings");
				moduleVec.add("aesettings");
				moduleVec.add("sccmsettings");
				moduleVec.add("snmpConfigurations");
				moduleVec.add("dcinteg");
				moduleVec.add("productType");
				moduleVec.add("securitysettings");
				
			}
			else{
				if(isSDAdmin) 
				{
					moduleVec.add("orgdetails");
					moduleVec.add("email");
					moduleVec.add("location");
				}
				// In asset builds, site, department, requester and technician are also recorded in
				// siteAdminPermitted, unlike the non-asset path.
				if(isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty()))
				{
					moduleVec.add("site");
					siteAdminPermitted.add("site");
					moduleVec.add("department");
					siteAdminPermitted.add("department");
				}
				if(isSDAdmin)
				{
					moduleVec.add("notification");
					moduleVec.add("role");
					moduleVec.add("requesterUDF");
				}
				if(isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty()))
				{	
					moduleVec.add("requester");
					siteAdminPermitted.add("requester");
					moduleVec.add("technician");
					siteAdminPermitted.add("technician");
				}
				if(isSDAdmin){
					if(!ServiceDeskUtil.isIT360)
					{
						moduleVec.add("activeDirectory");
						moduleVec.add("LDAP");
						moduleVec.add("Saml");
					}
					moduleVec.add("agentsettings");
					moduleVec.add("credentials");
					moduleVec.add("domain");
					moduleVec.add("network");
					moduleVec.add("netDefconfig");
					moduleVec.add("ExportImport");
					moduleVec.add("rcSettings");
					moduleVec.add("aesettings");
					moduleVec.add("sccmsettings");
					moduleVec.add("snmpConfigurations");
					moduleVec.add("dcinteg");
					moduleVec.add("productType");
					moduleVec.add("product");
					moduleVec.add("vendor");
					moduleVec.add("wsUDF");
					moduleVec.add("assetUDF");
					moduleVec.add("resourceStateView");
					moduleVec.add("service");
					if(!checkIfAssetInstallationIsRemote())
					{
	        			// Here the CMDB keys also include impact and ciImport, which the non-asset
	        			// path does not add at this point.
	        			if(ServiceDeskUtil.getInstance().isCMDBEnabled(roles))
	        			{
	        				moduleVec.add("ciType");
							moduleVec.add("relationshipType");
							moduleVec.add("impact");
							moduleVec.add("ciImport");
	        			}
					}
					moduleVec.add("softwareTypeView");
					moduleVec.add("softwareCategoryView");
					moduleVec.add("licenseudf");
					moduleVec.add("licenseTypes");
					moduleVec.add("agreementudf");
					moduleVec.add("importswlicenses");
					moduleVec.add("purchaseudf");
					if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled())
					{
						moduleVec.add("prsettings");
						moduleVec.add("purchaserequestudf");
					}
					moduleVec.add("purDefconfig");
					moduleVec.add("show_cost_center");
					moduleVec.add("show_gl_codes");
					moduleVec.add("currencyConfig");
					moduleVec.add("vendorServices");
					moduleVec.add("contractTypeView");
					moduleVec.add("contractsUDF");
					moduleVec.add("securitysettings");
					moduleVec.add("importssl");
					moduleVec.add("themes");
					moduleVec.add("two-factor-auth");
					moduleVec.add("backupschedule");
					moduleVec.add("apisettings");
					moduleVec.add("privacy-settings");
					moduleVec.add("PerformanceSettings");
				}
			}
		}

		// Keys keep their insertion order, so callers see them in the order the blocks above add
		// them.
		return moduleVec;
	}
	
	 /**
	  * Fetches GlobalConfig without criteria, then picks the first row with CATEGORY
	  * IsRemoteServer from the result. Its PARAMVALUE must be exactly "true", case-sensitive; a
	  * missing table, a missing row or any other value gives false.
	  */
	 public boolean checkIfAssetInstallationIsRemote() throws Exception  { //Remote Asset

		Criteria criteria= null;
		DataObject dataobject=DataAccessUtil.getInstance().get("GlobalConfig",criteria);
		if(dataobject.containsTable("GlobalConfig")) {
			criteria= new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "IsRemoteServer", QueryConstants.EQUAL);
			Row globalConfigRow = dataobject.getRow("GlobalConfig",criteria);
			if (globalConfigRow !=null) {
				String isRemote= (String)globalConfigRow.get("PARAMVALUE");
				if (isRemote.equals("true")) {
					return true;
				}
				else {
					return false;
				}
			}
		}
		return false;
	}
	
}
