/*
 * Runs the periodic cleanup: it deletes aged or trashed rows from many tables and removes related
 * files on disk. executeCleanupAction is the only entry point and runs every step in a fixed
 * order. Most steps visit each helpdesk by setting MDHThreadLocal to that portal and then
 * restoring the caller's helpdesk, often in a finally block. Large deletes are done in sorted,
 * range-limited batches with a one-second pause between them. Several of these loops stop once an
 * hour has passed since their own method began. Files and media linked to a notification are
 * flagged or removed before its rows are deleted.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state except a lazily created shared instance and the list of portal-based modules, so
 * every caller of getInstance shares that list.
 */
public class CleanupUtil
{
    private static final Logger LOGGER = Logger.getLogger(CleanupUtil.class.getName());
    
    private static CleanupUtil cleanupUtil=null;  
    /**
     * Synchronized so that two threads calling at the same moment cannot each create an instance;
     * the first call creates it and every later call returns the same object.
     */
    public static synchronized CleanupUtil getInstance() throws Exception
    {
        //if already exists we just return the existing object
        if(cleanupUtil != null)
        {
            return cleanupUtil;
        }
        else
        {
            cleanupUtil=new CleanupUtil();
            return cleanupUtil;
        }
    }

    /**
     * Each constant names a table family that handleModuleCleanup removes with a single
     * criteria-based delete. values() returns them in this order, so that is the order they are
     * cleaned in.
     */
    enum Module{
        RECENT_ITEMS,
        TASK_REMINDER_SCHEDULE_ENTRIES,
        ACC_SESSION,
        AUDIT_RECORDS
    };
    
    /*Modules listed here are cleaned up per helpdesk*/
    private List<Module> portalBasedModules =  Arrays.asList();
    
//Runs the module cleanups and cleans trashed entities, script executor files, old notifications, SLA escalations, OH versions and temp logo files.
    public void executeCleanupAction()
    {
        // portalBasedModules is built from an empty Arrays.asList(), so as the list stands each
        // module takes the handleModuleCleanup branch and is cleaned once in the current helpdesk
        // context. A module added to that list would instead be cleaned once per portal.
        for(Module module : Module.values())
        {
            if(portalBasedModules.contains(module))
            {
                handleHelpdeskSpecificModuleCleanup(module);
            }
            else
            {
                handleModuleCleanup(module);
            }
        }
		//Clean Trash WorkOrders
        cleanTrashWorkOrders();
        //Clean Trashed Releases
        ReleaseUtil.getInstance().cleanTrashedReleases();
		//Clean Trashed Changes
        cleanTrashedChanges();
        //Clean Trashed Kbase Solutions and Topics
        try {
            // Both calls share one try, so an exception from the solution cleanup skips the topic
            // cleanup in this run. Later steps still run because the exception is caught here.
            SolutionUtil.getInstance().cleanTrashedSolutions();
            TopicUtil.getInstance().cleanTrashedTopics();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while deleting trashed topics and solutions", e);
        }
        //Clean up Script Executor files 
        delScriptExecutorOutputFiles();
        //Clean Dynamic Notification entries older than 30 days
        cleanDynamicNotificationEntries();
        //clean old Request SLA Escalations
        deleteOldRequestSlaEscalations();
        //Clean closed work orders system generated notifications
        handleClosedSysNotificationDelete();
        //delete old OH version entries 
        removeOldOHVersionEntries();
        // The logo cleanup has its own catch, and the failure is logged at INFO. That catch is the
        // last statement of the method, so nothing runs after it.
        try {
            cleanHeaderLogoTempImages();
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception while deleting temp logo files",e);
        }
    }

    /**
     * Runs the same module cleanup once for each helpdesk listed in MDHSettings, loading that
     * portal's details into the thread before each pass. Afterwards it reloads the helpdesk that
     * was current on entry.
     */
    private void handleHelpdeskSpecificModuleCleanup(Module module){
            Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();

            // handleModuleCleanup catches all of its own exceptions, so one portal's failure does
            // not stop the loop from going on to the next portal.
            for (Long helpdeskId : MDHSettings.getInstance().getHelpdeskDetails().keySet()){
                logMessage(module.name(), "Going to cleanup " + module + " for the portal :: " + helpdeskId);
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                handleModuleCleanup(module);
            }
            // Restores the caller's helpdesk context so that later cleanup steps and the calling
            // thread do not keep running against the last portal visited.
            MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
    }
    
    /**
     * Writes the message both to the Java logger and to the application's system log under the
     * CLEANUP category. A failure while writing the system log is printed and swallowed, so
     * logging can never abort a cleanup step.
     */
    private void logMessage(String module, String message) {
        LOGGER.log(Level.INFO, message);
        try {
            ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", module, message, "", 2, 4);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * All four modules are controlled by the same global flag, CAN_CLEANUP_AUDIT_RECORD under
     * CLEANUP_TASK. Any value other than "true" (compared without regard to case) disables every
     * module at once. The default branch is only reached if a constant is added without a case
     * here.
     */
    private boolean isModuleEnabled(Module module) throws Exception {
        switch (module) {
            case RECENT_ITEMS: // Same config param is applicable for the reminders as well
            case ACC_SESSION:
            case TASK_REMINDER_SCHEDULE_ENTRIES:
            case AUDIT_RECORDS:
                return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("CAN_CLEANUP_AUDIT_RECORD", "CLEANUP_TASK"));
            default:
                throw new EnumConstantNotPresentException(Module.class, module.name());
        }
    }

    /**
     * Builds the one Criteria that handleModuleCleanup passes to DataAccessUtil.delete. Its column
     * decides which table the rows are deleted from. The two time-based modules compare a
     * timestamp with a cutoff taken from getCleanUpLimitFromDB. The reminder module compares
     * against a subquery, and the audit module has no time bound.
     */
    private Criteria getCleanupCriteria(Module module) throws Exception {
        switch (module) {
            case RECENT_ITEMS:
                // The cutoff is the current time minus the capped day limit. For example, a stored
                // limit of 90 becomes 60 days, so the comparison is against the instant 60 days
                // ago.
                return new Criteria(Column.getColumn("RecentItems", "DATE"),
                        DateTime.getMillisBeforeDays(getCleanUpLimitFromDB(module)),
                        7);
            case ACC_SESSION:
                return new Criteria(Column.getColumn("AaaAccSession", "OPENTIME"),
                        DateTime.getMillisBeforeDays(getCleanUpLimitFromDB(module)),
                        7);
            case TASK_REMINDER_SCHEDULE_ENTRIES: {
                // first get the reminders fired
                SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("Task_Input"));
                // The inner query collects SCHEDULE_IDs of Task_Input rows that join to
                // TaskDetailsReminder and whose SCHEDULE_TIME is tested against null. The outer
                // criterion then matches Schedule rows against that list, so the delete runs on
                // the Schedule table.
                Join taskReminderJoin = new Join("Task_Input", "TaskDetailsReminder", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, 1);
                Criteria scheduled_nullCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), null, 0);
                ArrayList customSchedulesList=getCustomSchedulesList();
                // Each exclusion list is added to the criteria only when it has at least one id.
                // With all four lists empty, the subquery filters on the SCHEDULE_TIME test alone.
                if(customSchedulesList.size()>0)
                {
                    Criteria crit =new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), customSchedulesList.toArray(),9);
                    scheduled_nullCriteria=scheduled_nullCriteria.and(crit);
                }
            
                //The below function removes all schedules from cleanup that is on used by the persisted mainteance
                ArrayList maintenanceToScheduleMapping=getMaintenanceToScheduleMappingList();
                if(maintenanceToScheduleMapping.size()>0)
                {
                    Criteria crit =new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), maintenanceToScheduleMapping.toArray(),9);
                    scheduled_nullCriteria=scheduled_nullCriteria.and(crit);
                }
                //This will remove the schedules which are using report and shouldnt clean up them.
                ArrayList reportScheduleIds=getReportScheduleIdsList();
                if(reportScheduleIds.size()>0)
                {
                    Criteria crit =new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),reportScheduleIds.toArray(),9);
                    scheduled_nullCriteria=scheduled_nullCriteria.and(crit);
                }
                ArrayList changeListViewPersonalizationScheduleIds=getChangeListViewPersonalizationMigrationScheduleIdsList();
                if(changeListViewPersonalizationScheduleIds.size()>0)
                {
                    Criteria crit =new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),changeListViewPersonalizationScheduleIds.toArray(),9);
                    scheduled_nullCriteria=scheduled_nullCriteria.and(crit);
                }
                innerQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
                innerQuery.addJoin(taskReminderJoin);
                innerQuery.setCriteria(scheduled_nullCriteria);
                // The four helper lists are read before this subquery is built. Any of them
                // throwing makes the whole reminder cleanup fail, and handleModuleCleanup logs
                // that failure.
                return new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),new DerivedColumn("ScheduleId2", innerQuery),8);
                }
            case AUDIT_RECORDS:
                // No date is involved here, so whenever the module is enabled, every AuditRecord
                // row matching this AUDITID test against null is deleted, whatever its age.
                return new Criteria(Column.getColumn("AuditRecord", "AUDITID"), null, 1);
            default:
                throw new EnumConstantNotPresentException(Module.class, module.name());
        }
    }

    /**
     * Checks the flag, builds the criteria and runs one delete, timing it. The delete and its
     * success message are logged for every run, including runs with the module disabled.
     * Exceptions are caught here, and only the module name is logged, not the exception itself, so
     * that one module's failure does not stop the remaining modules.
     */
    private void handleModuleCleanup(Module module){
        try {
            if (!isModuleEnabled(module)){
                logMessage(module.name(), module + " Cleaning is disabled.");
                return;
            }

            logMessage(module.name(), "Process for cleaning " + module + " data started.");
            long startTime = System.currentTimeMillis();
            // The criteria is built inside the try, so failures from config parsing or from the
            // schedule-list helpers end up in the catch below, just like a failed delete.
            Criteria deleteCriteria = getCleanupCriteria(module);
            LOGGER.log(Level.INFO, "Criteria for cleaning " + module + " is " + deleteCriteria);
            DataAccessUtil.getInstance().delete(deleteCriteria);
            logMessage(module.name(), module + " data cleaned successfully in " + (System.currentTimeMillis() - startTime) + " ms");
        }
        catch (Exception ex){
            logMessage(module.name(), "Exception occurred while cleaning "+ module + " data.");
        }
    }
    
    /**
     * Turns the configured day count into the limit used by the cutoff. A value that
     * Integer.parseInt cannot read throws, and that throw ends the module's cleanup. Only
     * RECENT_ITEMS and ACC_SESSION reach this method from getCleanupCriteria.
     */
    private int getCleanUpLimitFromDB(Module module) throws Exception {
       switch (module) {
           // Days limit is capped at 60
           case RECENT_ITEMS: {
               int ok_limit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLEANUP_RI_LIMIT", "CLEANUP_TASK"));
               // Only an upper bound applies: 30 stays 30 and 90 becomes 60. Zero or negative
               // values pass through unchanged.
               return Math.min(ok_limit, 60);
           }
           case ACC_SESSION: {
               int timeLimitInDays = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLEANUP_ACC_SESSION_LIMIT", "CLEANUP_TASK"));
               if(timeLimitInDays > 0) {
                   // Positive values are clamped into 7..365. For example, 3 becomes 7, 100 stays
                   // 100 and 500 becomes 365.
                   return Math.max(7, Math.min(timeLimitInDays, 365));
               }
               else {
                   // Zero and negative values skip the clamp and are used as they are for the
                   // session cutoff.
                   return timeLimitInDays;
               }
           }
           default:
               throw new UnsupportedOperationException(module.name());
       }
    }
    
 //This method will remove the system generated notification description from storage before the entry is deleted from the database 
private void clearArchiveNotificationDescFile(SelectQuery selectQuery) throws Exception{
    // Each description file lives at <root>archive/arcNotification/<descFolder(id)>/<id>.html. The
    // sub-folder comes from SDArchiveUtil for each id.
    String rootDir =SDDataManager.getInstance().getRootDir()+"archive"+File.separator+"arcNotification";
    DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
    // Only rows of Arc_Notification are read, so the select passed in must include that table's
    // NOTIFICATIONID column.
    if(!dataObject.isEmpty()){
        Iterator iter=dataObject.getRows("Arc_Notification");
        while(iter.hasNext()){
            Long id = (Long) ((Row)iter.next()).get("NOTIFICATIONID");
            try{
                 // The try is per id, so a missing folder or an I/O error on one file is logged
                 // and the remaining ids are still processed.
                 String subDir= SDArchiveUtil.getInstance().getDescFolder(id);
                 Files.deleteIfExists(Paths.get(rootDir + File.separator + subDir + File.separator + id + ".html"));
           }
            catch (Exception e) {
                LOGGER.log(Level.INFO,"Exception occurred while deleting system generated notification description html file :  Id - {0} .....{1}", new Object[]{id, e});
            }
        }
    }
  }  

  /**
   * Permanently deletes work orders whose delete-history date has passed each portal's trash
   * retention limit. It reads them 1000 at a time and deletes each batch through WorkOrderAPIUtil.
   * The retention limit is read after switching to each portal, so each portal uses its own
   * setting.
   */
  private void cleanTrashWorkOrders() {
        LOGGER.log(Level.INFO, "Clean up WorkOrder started");
        List<Long> woIDs = new ArrayList();
        Long curr_hdId = MDHThreadLocal.getHelpdesk();
        try {
            Set helpdeskIds = MDHSettings.getInstance().getHelpdeskDetails().keySet();
            // The per-portal try inside this loop means an error in one portal is logged and the
            // next portal is still processed. The finally block below restores the caller's
            // helpdesk after the last portal.
            for (Object helpdesk : helpdeskIds) {
                MDHThreadLocal.setHelpdeskId((Long) helpdesk);
                Criteria trashCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "DELETEDDATE"), DateTime.getMillisBeforeDays(WorkOrderUtil.getInstance().getTimeLimitForDeletingTrashedRequests()), 6);
                SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WORKORDERDELETEHISTORY"));
                query.addSelectColumn(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"));
                query.addSelectColumn(Column.getColumn("WORKORDERDELETEHISTORY", "DELETEDDATE"));
                query.setCriteria(trashCriteria);
                SortColumn sortByWorkOrderID = new SortColumn(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), false);
                query.addSortColumn(sortByWorkOrderID);
                // Ranges start at 1 here. Successfully deleted work orders drop out of the history
                // query, so each re-read starting from the same index sees the next unprocessed
                // rows.
                int startIndex = 1;
                Range range = new Range(startIndex, 1000);
                DataAccessUtil.setRangeWithSort(query, range, new SortColumn[0]);
                DataObject trashObject = DataAccessUtil.getInstance().get((SelectQuery) query.clone());
                try {
                    // The loop ends when a read returns no WORKORDERDELETEHISTORY rows. For
                    // example, with 2,500 eligible rows and no failures, it reads 1000, 1000 and
                    // 500, and then an empty result.
                    while (trashObject != null && !trashObject.isEmpty() && trashObject.containsTable("WORKORDERDELETEHISTORY")) {
                        Iterator trashRows = trashObject.getRows("WORKORDERDELETEHISTORY");
                        while (trashRows.hasNext()) {
                            woIDs.add(Long.parseLong(((Row) trashRows.next()).get("WORKORDERID").toString()));
                        }
                        ArrayList failedIds = new ArrayList();
                        if (woIDs.size() > 0) {
                            // woIDs is reused across batches and portals, so it is cleared right
                            // after each delete call. Otherwise ids from the previous batch would
                            // be sent again.
                            failedIds = WorkOrderAPIUtil.getInstance().deleteWorkOrders(woIDs.toArray(new Long[0]), true);
                            woIDs.clear();
                        }
                        // failed rows stay in the history table, so skip past them
                        startIndex += failedIds.size();
                        range = new Range(startIndex, 1000);
                        DataAccessUtil.setRangeWithSort(query, range, new SortColumn[0]);
                        trashObject = DataAccessUtil.getInstance().get((SelectQuery) query.clone());
                    }
                } catch (Exception e) {
                    // Only the portal id is logged here, not the exception. The outer loop then
                    // goes on to the next portal.
                    LOGGER.log(Level.SEVERE, "Exception while deleing trashed requests in portal {0}", new Object[]{helpdesk});
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while cleaning up trash WorkOrder", ex);
            ex.printStackTrace();
        } finally {
            // The finally block runs even when listing the portals fails, so the thread never
            // stays bound to a portal visited by this method.
            MDHThreadLocal.setHelpdeskId(curr_hdId);
        }
        LOGGER.log(Level.INFO, "Clean up WorkOrder ended");
    }
    
    /**
     * Gathers the ids of ChangeDetails rows whose DELETEDTIME is older than a fixed 30 days and
     * removes them in one bulk API call. Unlike the work order cleanup, it neither pages nor
     * switches portals, so it only covers what is visible in the current helpdesk context.
     */
    private void cleanTrashedChanges(){
       List<Long> changeIds = new ArrayList<>();
       try{
           Criteria trashCriteria = new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), DateTime.getMillisBeforeDays(30), 6);
           DataObject trashObject = DataAccessUtil.getInstance().get("ChangeDetails", trashCriteria);
           if (trashObject.containsTable("ChangeDetails")) {
                Iterator trashRows = trashObject.getRows("ChangeDetails");
                while (trashRows.hasNext()) {
                    Row row = (Row) trashRows.next();
                    changeIds.add(row.getLong("CHANGEID"));
               }
               if(changeIds.size() > 0) {
                    // All matching ids go in a single bulk request, so the size of that request
                    // grows with the number of trashed changes.
                    deleteChangesForCleanUp(changeIds.toArray(new Long[0]));
                }
            }
       }
     catch (Exception ex) {
         ex.printStackTrace();
      }
    }
            
    //the below function will go through all the portal and fetch the schedules in the custom_schedule Mapping table
    private ArrayList getCustomSchedulesList() throws Exception
    {
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        ArrayList list=new ArrayList();
        try{
            Map helpdeskMap=MDHSettings.getInstance().getHelpdeskDetails();
            Iterator itr=helpdeskMap.keySet().iterator();
            while(itr.hasNext())
            {
                Long helpdeskID=(Long)itr.next();
                // The context is switched to each portal so Custom_Schedule_Mapping is read per
                // portal. Ids are merged without duplicates, and the finally restores the caller's
                // helpdesk. An exception stops the scan and is passed on to the caller.
                MDHThreadLocal.setHelpdeskId(helpdeskID);

                // A null criteria reads every Custom_Schedule_Mapping row visible in the current
                // portal.
                DataObject customScheduleObj= DataAccessUtil.getInstance().get("Custom_Schedule_Mapping",(Criteria)null);

                Iterator itr1=customScheduleObj.getRows("Custom_Schedule_Mapping");
                while(itr1.hasNext())
                {
                    Row row=(Row)itr1.next();
                    Long scheduleid=(Long)row.getLong("SCHEDULE_ID");
                    if(!list.contains(scheduleid))
                    {
                        list.add(scheduleid);
                    }   
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        }
        return list;
    }

    //The below method will return the corresponding schedule id with maintentance
    private ArrayList getMaintenanceToScheduleMappingList() {
        // Ids are added only when not already present, so each schedule id appears once even if it
        // maps to several maintenance rows.
        ArrayList list=new ArrayList();
        try{
            // This is read only in the current helpdesk context. On error, the exception is
            // passed on to the caller.
            SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("MaintenanceToScheduleMapping"));
            sql.addSelectColumn(Column.getColumn("MaintenanceToScheduleMapping", "*"));
            DataObject dob=DataAccessUtil.getInstance().get(sql);
            Iterator itr=dob.getRows("MaintenanceToScheduleMapping");
            while(itr.hasNext())
            {
                Row row=(Row)itr.next();
                Long scheduleID=(Long)row.getLong("SCHEDULE_ID");
                if(!list.contains(scheduleID))
                {
                    list.add(scheduleID);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // The checked exception is wrapped in a RuntimeException. getCleanupCriteria does not
            // catch it, and handleModuleCleanup's catch then ends the reminder cleanup for this
            // run.
            throw new RuntimeException(e);
        }
        return list;
    }
    
    /**
     * Returns the schedule ids that reports are bound to, so that the reminder cleanup keeps them.
     * The ids are read in the current helpdesk context, and no duplicate check is made.
     */
    private ArrayList<Long> getReportScheduleIdsList() {
        ArrayList<Long> scheduleIds = new ArrayList<>();
        try {
            // When the table has no rows, containsTable is false and an empty list comes back.
            // That empty list leaves the reminder criteria without this exclusion.
            DataObject dataObject = DataAccessUtil.getInstance().get("ReportToScheduleAPIMapping", (Criteria) null);
            if(dataObject.containsTable("ReportToScheduleAPIMapping")){
                Iterator itr = dataObject.getRows("ReportToScheduleAPIMapping");
                while(itr.hasNext()){
                    Row row = (Row) itr.next();
                    scheduleIds.add((Long) row.getLong("SCHEDULE_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return scheduleIds;
    }
    
    /**
     * Finds the schedules named ChangeListViewPersonalizationMigrationTask, so the reminder
     * cleanup leaves that migration task's schedule in place. A read failure is rethrown as a
     * RuntimeException, the same way the other helpers report failures.
     */
    private ArrayList getChangeListViewPersonalizationMigrationScheduleIdsList() {
        ArrayList list = new ArrayList();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Schedule"));
            sql.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
            Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),"ChangeListViewPersonalizationMigrationTask",0);
            sql.setCriteria(crit);
            
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if(dob.containsTable("Schedule")){
                Iterator itr = dob.getRows("Schedule");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long scheduleId = (Long) row.getLong("SCHEDULE_ID");
                    if (!list.contains(scheduleId)) {
                        list.add(scheduleId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return list;
    }
    
    /**
     * Keeps only the script-output folders named for today and the five days before it, and
     * deletes every other sub-folder of the output directory recursively. Plain files in that
     * directory are left alone.
     */
    private void delScriptExecutorOutputFiles(){
        try{
            long startTime = System.currentTimeMillis();
            // Folder names are compared as exact strings, so the pattern and locale here must
            // match the ones used when the folders are created. A folder named in any other format
            // counts as old and is deleted.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",Locale.US);
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            ArrayList dateList = new ArrayList();
            dateList.add(sdf.format(date));
            // Starting from today's name and stepping back one day five times gives six names in
            // total. The Calendar handles month and year boundaries.
            for(int i = 1; i<6; i++){
                cal.add(Calendar.DATE, -1);
                date = cal.getTime();
                dateList.add(sdf.format(date));
            }
            String base_path = SDDataManager.getInstance().getRootDir()+"integration"+File.separator+"custom_scripts";
            String outputPath = base_path + File.separator + "output";
            File folders = new File(outputPath);
            File listOfFiles[] = folders.listFiles();
            for (File folderPath : listOfFiles) {
                if (folderPath.isDirectory()) {
                    String folderName = folderPath.getName();
                    // Any directory whose name is not in the six-name list is removed, including
                    // directories whose names are not dates at all.
                    if (!dateList.contains(folderName)) {
                        FileUtils.deleteDirectory(folderPath);
                    }
                }
            }
            logMessage("Script", "Script executor files deleted successfully in "+(System.currentTimeMillis() - startTime) + " ms");
        }
        catch (Exception e){
            e.printStackTrace();
            logMessage("Script","Exception while deleting the script executor files");
        }
    }
    
    /**
     * Sends the ids to the bulk "change" delete as the system user with fixed flags. It then scans
     * response_status for entries whose status equals "failed", ignoring case, and collects their
     * ids. Failures are only logged, so the same changes are picked up again on a later run if
     * they still match the 30-day criteria.
     */
    private void deleteChangesForCleanUp(Long[] toArray) throws Exception {
        APIRequest apiRequest=SDPAPIUtil.invokeBulkDelete("change",toArray,null,HdServiceDeskUtil.getInstance().getSystemUser(),true,true,false,null,false);
        JSONObject deletedJson=apiRequest.result.getResultJSON(EntityOperation.GET);
        JSONArray responseArray=deletedJson.getJSONArray("response_status");
        List<Long> failedToDeleteList=new ArrayList<Long>();
        // The loop body already does nothing when the array is empty, so this length check does
        // not change the result.
        if(responseArray.length()>0)
        {
            for(int i=0;i<responseArray.length();i++)
            {
              JSONObject responseJson=responseArray.getJSONObject(i);
              if(responseJson!=null)
              {
                String status=responseJson.optString("status");
                // optString returns an empty string, not null, for a missing key, so entries
                // without a status are treated as not failed.
                if (status!=null && status.equalsIgnoreCase("failed")) {
                    failedToDeleteList.add(responseJson.getLong("id"));
                }
              }
            }
        }
        if (failedToDeleteList.size() > 0) {
            LOGGER.log(Level.WARNING, "CleanUpSchedule: The following Change Ids failed to delete from Trash: " + failedToDeleteList);
            ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "The following Change Ids failed to delete from Trash: " + failedToDeleteList, "", 3, 3);
        }
    }
    
    /**
     * Removes DynamicNotifications rows older than 30 days in batches of 5000 ordered by id. If at
     * least one batch was found, it drops the cached notification count so that it is built again
     * from the remaining rows.
     */
    private void cleanDynamicNotificationEntries() {
        LOGGER.log(Level.INFO, "cleanDynamicNotificationEntries starts....");
        boolean isEntryDeleted = false;
        try{
            long startTime = System.currentTimeMillis();
            int noOfRows=5000;
            SelectQuery sql = new SelectQueryImpl(new Table("DynamicNotifications"));
            sql.addSelectColumn(Column.getColumn("DynamicNotifications","DYNAMICNOTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn("DynamicNotifications","NOTIFY_TIME"));
            Criteria crit = new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"),DateTime.getMillisBeforeDays(30),7);
            sql.setCriteria(crit);
            Range range = new Range(0, noOfRows);
            SortColumn sortColumn = new SortColumn(Column.getColumn("DynamicNotifications","DYNAMICNOTIFICATIONID"),true);
            DataAccessUtil.setRangeWithSort(sql, range, new SortColumn[]{sortColumn}); 
            DataObject notifObj = DataAccessUtil.getInstance().get(sql);
            // Every batch is read from offset 0, because the rows from the previous batch are gone
            // once update is applied. The loop ends when a read brings back no
            // DynamicNotifications table, that is, when no old rows are left.
            while (notifObj != null && notifObj.containsTable("DynamicNotifications")) 
            {
                isEntryDeleted = true;
                // The rows are marked deleted in the fetched DataObject, and the next update call
                // writes those deletions to the database.
                notifObj.deleteRows("DynamicNotifications", (Criteria) null);
                DataAccessUtil.getInstance().update(notifObj);
                range = new Range(0, noOfRows);
                DataAccessUtil.setRangeWithSort(sql, range, new SortColumn[]{sortColumn}); 
                notifObj = DataAccessUtil.getInstance().get(sql);
            }
            // The flag is set only inside the loop, so the cache entry is left alone when nothing
            // was old enough. The cache is cleared only when the repository is an
            // SDPCacheRepositoryImpl.
            if (isEntryDeleted) {
                Object cacheRepositoryObj = CacheManager.getCacheRepository();
                SDPCacheRepositoryImpl cacheRepository = null;
                if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                    cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
                    if (cacheRepository != null) {
                        cacheRepository.removeCommonCachedData("USER_NOTIFICATION_COUNT");
                    }
                }
            }
            logMessage("Dynamic Notificaitons", "Dynamic Notifications data cleaned successfully in "+(System.currentTimeMillis()-startTime)+" ms");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        LOGGER.log(Level.INFO, "cleanDynamicNotificationEntries ends....");
    }
    
    /**
     * Deletes historic operational-hour versions added before a cutoff set in years, in batches of
     * 500 ordered by ADDEDTIME. Each portal is bound to the thread in turn. Portals that are
     * retired or have an expired license are skipped, although the thread is still bound to them
     * briefly.
     */
    public void removeOldOHVersionEntries(){
        LOGGER.log(Level.INFO, "Going to delete OH version old entries");
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        try {
            // One hour in milliseconds, that is 60 × 60 × 1000 = 3,600,000. It is measured from
            // the start of this method, so the budget is shared by all portals rather than given
            // to each one.
            long maxExecutionTimeMillis = 60 * 60 * 1000;
            long methodStartTimeMillis = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            // The default is "2", which puts the cutoff two years before now. A value of 5 would
            // keep five years of versions. A non-numeric value throws into the outer catch, and no
            // portal is processed.
            int duration = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("OH_VERSIONS_DELETION_DURATION","OPERATIONAL_HOURS","2"));
            calendar.add(Calendar.YEAR, -duration);
            Long finalDuration = calendar.getTimeInMillis();
            Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
            for (Long helpdeskId : helpdeskDetails.keySet()) {
               MDHThreadLocal.setHelpdeskId(helpdeskId);
               if(!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskId))
               {
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHourVersions"));
                    sql.addSelectColumn(Column.getColumn("OperationalHourVersions","VERSIONID"));
                    sql.addSelectColumn(Column.getColumn("OperationalHourVersions","ADDEDTIME"));
                    sql.addSelectColumn(Column.getColumn("OperationalHourVersions","OPERATIONALHOURSDEFID"));
                    sql.addSelectColumn(Column.getColumn("OperationalHourVersions","IS_CURRENT_VERSION"));
                    sql.addJoin(new Join("OperationalHourVersions","OperationalHoursDef",new String[]{"OPERATIONALHOURSDEFID"},new String[]{"OPERATIONALHOURSDEFID"},2));
                    sql.addSelectColumn(Column.getColumn("OperationalHoursDef","OPERATIONALHOURSDEFID"));
                    Criteria crit=new Criteria(Column.getColumn("OperationalHourVersions","ADDEDTIME"), finalDuration,7);
                    // Only versions not flagged as current are selected, so each definition's
                    // active version is kept however old it is. The join to OperationalHoursDef
                    // limits the rows to versions whose definition row is found by that join.
                    crit=crit.and(new Criteria(Column.getColumn("OperationalHourVersions","IS_CURRENT_VERSION"), false, 0));
                    sql.addSortColumn(new SortColumn("OperationalHourVersions","ADDEDTIME",true));
                    sql.setCriteria(crit);
                    // The range is set once and the same query is reused for every batch. This
                    // works because rows deleted in one batch no longer match the next read.
                    DataAccessUtil.setRangeWithSort(sql, new Range(0, 500), new SortColumn[0]);
                    while (true) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Once the hour has passed, the check only breaks out of this portal's
                        // loop. Each later portal then fails the same check on its first pass and
                        // deletes nothing.
                        if (currentTimeMillis - methodStartTimeMillis >= maxExecutionTimeMillis) {
                            break;
                        }
                        DataObject dObj = DataAccessUtil.getInstance().get((SelectQuery) sql.clone());
                        LOGGER.log(Level.FINE, "DataObject for deleting old version ids are : {0}", new Object[]{dObj});
                        if (dObj.containsTable("OperationalHourVersions")) {
                            ArrayList idArray = new ArrayList();
                            Iterator itr = dObj.get("OperationalHourVersions", "VERSIONID");
                            itr.forEachRemaining(idArray::add);
                            if (idArray.size() > 0) {
                                DeleteQueryImpl deleteQuery = new DeleteQueryImpl("OperationalHourVersions");
                                Criteria deleteCriteria = new Criteria(Column.getColumn("OperationalHourVersions", "VERSIONID"), idArray.toArray(), 8);
                                deleteQuery.setCriteria(deleteCriteria);
                                DeleteUtil.executeDelete(deleteQuery);
                                // The one-second pause after each delete spaces out the batches.
                                // With 500 rows per batch, removing 5,000 versions takes at least
                                // ten seconds.
                                Thread.sleep(1000);
                            }
                        } else {
                            break;
                        }
                    }
               }
            }
            LOGGER.log(Level.INFO, "Old OH entries deleted successfully across all portals");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while trying to delete old OH version entries", e);
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        }
    }
    
    /**
     * Deletes RequestSLAEscalations rows escalated before a cutoff some months back. Only rows
     * tied through WorkOrderStates and WorkOrder to a request of the given portal are selected,
     * and only when that request's status is in that portal's set from getCompletedStatus. It
     * works in batches of 100 under a one-hour budget.
     */
    private void deleteOldRequestSlaEscalations() {
        try{
            LOGGER.log(Level.INFO, "Inside the deleteOldRequestSlaEscalations method");
            long maxExecutionTimeMillis = 60 * 60 * 1000;
            long methodStartTimeMillis = System.currentTimeMillis();

            Calendar calendar=Calendar.getInstance();
            // The default is 12, so the cutoff is one year before now. A setting of 6 moves it to
            // six months back, even though the variable is named lastOneYear.
            int duration = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("SLA_DELETION_DURATION","REQUEST_ESCALATION_CLEANUP","12"));
            calendar.add(Calendar.MONTH,-duration);
            Long lastOneYear=calendar.getTimeInMillis();
            Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
            for (Long helpdeskId : helpdeskDetails.keySet()) {
                // This method never changes the thread's helpdesk. The portal is chosen only by
                // the HELPDESKID criteria in the query and in getCompletedStatus.
                if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskId)) {
                    continue;
                }
                ArrayList<Long> completedStatus = getCompletedStatus(helpdeskId);
                // getCompletedStatus runs once per portal, so the status set used by the query is
                // fixed for all of that portal's batches.
                SelectQuery getIdQuery = getSelectQueryForRequestSLAEscalation(lastOneYear, completedStatus, helpdeskId);
                DataObject reqEscObj;
                while (true) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // When the hour is up, this return ends the whole method, not just the current
                    // portal, so any remaining portals wait for the next run.
                    if (currentTimeMillis - methodStartTimeMillis >= maxExecutionTimeMillis) {
                        return;
                    }
                    reqEscObj = DataAccessUtil.getInstance().get((SelectQuery) getIdQuery.clone());
                    ArrayList idArray = new ArrayList();
                    Iterator itr = reqEscObj.get("RequestSLAEscalations", "ID");
                    itr.forEachRemaining(idArray::add);
                    if (idArray.size() > 0) {
                        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("RequestSLAEscalations");
                        Criteria deleteCriteria = new Criteria(Column.getColumn("RequestSLAEscalations", "ID"), idArray.toArray(), 8);
                        deleteQuery.setCriteria(deleteCriteria);
                        DeleteUtil.executeDelete(deleteQuery);
                        Thread.sleep(1000);
                    } else {
                        break;
                    }
                }
            }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Error occurred in deleteOldRequestSlaEscalations",e);
                e.printStackTrace();
            }
    }    
    
    /**
     * Builds the query for one batch of escalation ids. ITEMID is joined to WorkOrderStates and
     * then to WorkOrder, so the portal and status filters can be applied. Results are sorted by
     * ESCALATIONTIME so that the oldest escalations are removed first.
     */
    private SelectQuery getSelectQueryForRequestSLAEscalation(Long lastOneYear, ArrayList<Long> completedStatus, Long helpDeskID) {
        SelectQueryImpl getIdQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));
        getIdQuery.addSelectColumn(new Column("RequestSLAEscalations","ID"));
        Criteria selectCriteria = new Criteria(Column.getColumn("RequestSLAEscalations","ESCALATIONTIME"),lastOneYear,7);
        getIdQuery.addJoin(new Join("RequestSLAEscalations","WorkOrderStates",new String[]{"ITEMID"},new String[]{"WORKORDERID"},2));
        getIdQuery.addJoin(new Join("WorkOrderStates","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2));
        selectCriteria=selectCriteria.and(new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), helpDeskID, 0));
        // If the portal has no statuses in the set, the id array passed here is empty, and the
        // resulting query depends on how Criteria treats an empty value array.
        selectCriteria=selectCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), completedStatus.toArray(), 8));
        getIdQuery.setCriteria(selectCriteria);
        getIdQuery.addSortColumn(new SortColumn("RequestSLAEscalations","ESCALATIONTIME", true));
        // The range starts at 1 with 100 rows. The start never moves, because each batch is
        // deleted before the query is run again.
        Range range = new Range(1, 100);
        DataAccessUtil.setRangeWithSort(getIdQuery, range, new SortColumn[0]);
        return getIdQuery;
    }
    
    /**
     * Collects the STATUSIDs of the portal's StatusDefinition rows whose ISPENDING and
     * STATUSSTOPCLOCK columns are both tested against false. The result is the status filter used
     * for SLA escalation cleanup.
     */
    public ArrayList<Long> getCompletedStatus(Long helpdeskId) throws Exception {
        ArrayList<Long> completedStatus = new ArrayList<>();
        SelectQuery statusSelectQuery = new SelectQueryImpl(Table.getTable("StatusDefinition"));
        statusSelectQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        Criteria pendingCriteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 0);
        Criteria stopTimerCriteria = pendingCriteria.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0));
        // pendingCriteria is and-ed in a second time. Repeating a condition inside an AND does not
        // change which rows match.
        Criteria finalCriteria = stopTimerCriteria.and(pendingCriteria.and(new Criteria(Column.getColumn("StatusDefinition", "HELPDESKID"),helpdeskId,0)));
        statusSelectQuery.setCriteria(finalCriteria);
        DataObject statusDo = DataAccessUtil.getInstance().get(statusSelectQuery);
        Iterator itr = statusDo.getRows("StatusDefinition");
        while (itr.hasNext()) {
            Row statusRow = (Row) itr.next();
            Long statusId = (Long) statusRow.getLong("STATUSID");
            completedStatus.add(statusId);

        }
        return completedStatus;
    }

    /**
     * For each active portal that has CleanClosedWOSystemNotification enabled, removes system
     * notifications of closed requests completed before a cutoff. Active data is handled before
     * archived data, and both use one shared one-hour budget.
     */
    public void handleClosedSysNotificationDelete() {
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            long maxExecutionTimeMillis = 60 * 60 * 1000;
            long methodStartTimeMillis = System.currentTimeMillis();
            Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
            for (Long helpdeskId : helpdeskDetails.keySet()) {
                if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskId)) {
                    continue;
                }
                MDHThreadLocal.setHelpdeskId(helpdeskId);
                // The enable flag and MonthCriteria are read after the portal is bound to the
                // thread, so each portal uses its own stability settings.
                if (!"true".equalsIgnoreCase(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ISENABLED", "CleanClosedWOSystemNotification"))) {
                    continue;
                }
                // A MonthCriteria that cannot be parsed throws out of the loop into the catch
                // below. Portals after it are then not processed in this run.
                int months = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MonthCriteria", "CleanClosedWOSystemNotification"));
                long criteriaTime = DateTime.getMillisBeforeDays(months * 30); // months taken as 30 days each
                // Both handlers get the same method start time. Time spent on active notifications
                // therefore reduces what remains for archived ones, and for later portals too.
                handleActiveDelete(methodStartTimeMillis, maxExecutionTimeMillis, criteriaTime);
                handleArchNotification(methodStartTimeMillis, maxExecutionTimeMillis, criteriaTime);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in handleClosedSysNotificationDelete", e);
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }
    }
    
    /**
     * Repeatedly reads up to 500 system notifications of requests whose status is the "Closed"
     * status id and whose completion time compares with the cutoff. The oldest completions come
     * first. For each batch, the linked attachments and media are flagged as deleted, then the
     * rows are deleted, and then the batch's old conversation ids may be recorded.
     */
    public void handleActiveDelete(Long methodStartTime, Long maxExecutionTimeMillis, long criteriaTime) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RequestNotification"));
        selectQuery.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
        // OLD_CONV_ID must stay in the select list, because getOldNotificationIds filters the
        // fetched rows on that column.
        selectQuery.addSelectColumn(Column.getColumn("RequestNotification", "OLD_CONV_ID"));
        Join notifyWoJoin = new Join("RequestNotification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        Join workorderJoin = new Join("Notify_WorkOrder", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        Join workorderStatesJoin = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        // The status is looked up by its name "Closed", so only requests in that exact status are
        // matched. Other completed statuses are not.
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), HdServiceDeskUtil.getInstance().getStatusID("Closed"), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification", "IS_SYSTEM_NOTIFICATION"), true, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), criteriaTime, 7));
        selectQuery.addJoin(notifyWoJoin);
        selectQuery.addJoin(workorderJoin);
        selectQuery.addJoin(workorderStatesJoin);
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn("WorkOrder", "COMPLETEDTIME", true));
        Range range = new Range(1, 500);
        DataAccessUtil.setRangeWithSort(selectQuery, range, new SortColumn[0]);
        while (true) {
            // The budget is checked before each batch, so an hour that runs out in the middle of a
            // batch still lets that batch finish.
            if (isTimeLimitExceeded(methodStartTime, maxExecutionTimeMillis)) {
                break;
            }
            DataObject dataObject = DataAccessUtil.getInstance().get((SelectQuery) selectQuery.clone());
            ArrayList<Long> notificationIds = getIds(dataObject, "RequestNotification", "NOTIFICATIONID");
            if (notificationIds.isEmpty()) {
                break;
            }
            Column column = Column.getColumn("RequestNotification", "NOTIFICATIONID");
            Criteria deleteCriteria = new Criteria(column, notificationIds.toArray(), 8);
            // The attachment and media flags are set first, so they read the mapping rows for
            // these ids before the delete on this table runs.
            handleActiveDataAttachmentDeletion(notificationIds);
            handleMediaDetails(notificationIds, "RequestNotificationImages", "MEDIAID", "NOTIFICATIONID");
            DataAccessUtil.getInstance().delete(deleteCriteria);
            // The conversation-deletion status is read again for every batch, so a change made
            // during the run takes effect from the next batch onwards.
            boolean isDeletionDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Data_Deletion", "false"));
            if (!isDeletionDone) {
                try {
                    // The ids are taken from the DataObject fetched before the delete, so they are
                    // still available even though those rows are already gone from the database.
                    ArrayList<Long> oldNotificationIds = getOldNotificationIds(dataObject);
                    if (!oldNotificationIds.isEmpty()) {
                        boolean isMigrationDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Migration", "false"));
                        if (!isMigrationDone) {
                            AttachmentAPIUtil.getInstance().setAttachmentAsDelete(oldNotificationIds, "NotificationToDesc", "ATTACHMENTID", "NOTIFICATIONID");
                        }
                        // The statement built by SDArchiveUtil for these ids is run through
                        // SDQueryExecutor. Any exception in this block is logged at INFO and the
                        // batch loop goes on.
                        String insertQuery = SDArchiveUtil.getInstance().queryBuilder(oldNotificationIds);
                        SDQueryExecutor.execUpdate(insertQuery);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception occurred in inserting data to temp delete table during cleanup", e);
                }
            }
            Thread.sleep(1000);
        }
    }
    
    /**
     * Does the same batched removal for archived notifications. Rows are matched by the closed
     * status name, because Arc_WorkOrder is filtered on STATUSNAME rather than a status id. The
     * sender must be the system user, and the completion time is compared with the cutoff. Each
     * batch has its description files removed and its attachments and media flagged before its
     * rows are deleted.
     */
    public void handleArchNotification(Long methodStartTime, long maxExecutionTimeMillis, long criteriaTime) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Arc_Notification"));
        selectQuery.addSelectColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONID"));
        Join notifyWoJoin = new Join("Arc_Notification", "Arc_Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        Join workorderJoin = new Join("Arc_Notify_WorkOrder", "Arc_WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        // The status id for "Closed" is turned into its stored name through SDUtil, with "Closed"
        // passed as the second argument. The archive rows are then compared against that name.
        Criteria criteria = new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), SDUtil.getStatusName(HdServiceDeskUtil.getInstance().getStatusID("Closed"), "Closed"), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("Arc_Notification", "SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "COMPLETEDTIME"), criteriaTime, 7));
        selectQuery.addJoin(notifyWoJoin);
        selectQuery.addJoin(workorderJoin);
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn("Arc_WorkOrder", "COMPLETEDTIME", true));
        Range range = new Range(1, 500);
        DataAccessUtil.setRangeWithSort(selectQuery, range, new SortColumn[0]);
        while (true) {
            if (isTimeLimitExceeded(methodStartTime, maxExecutionTimeMillis)) {
                break;
            }
            DataObject dataObject = DataAccessUtil.getInstance().get((SelectQuery) selectQuery.clone());
            ArrayList<Long> arcNotificationIds = getIds(dataObject, "Arc_Notification", "NOTIFICATIONID");
            if (arcNotificationIds.isEmpty()) {
                break;
            }
            Column column = Column.getColumn("Arc_Notification", "NOTIFICATIONID");
            Criteria deleteCriteria = new Criteria(column, arcNotificationIds.toArray(), 8);
            // The HTML description files are removed first, one at a time. A failure on one id is
            // only logged, and attachment flagging still runs for the whole batch.
            handleArcNotificationAttachDeletion(arcNotificationIds);
            handleMediaDetails(arcNotificationIds, "Arc_NotificationImages", "MEDIAID", "NOTIFICATIONID");
            DataAccessUtil.getInstance().delete(deleteCriteria);
            Thread.sleep(1000);
        }
    }
    
    /**
     * Returns true once the elapsed time reaches the limit, and logs that at INFO. For example,
     * with a 3,600,000 ms limit, an elapsed time of exactly 3,600,000 counts as exceeded. The Long
     * parameters are unboxed here, so a null argument throws.
     */
    public boolean isTimeLimitExceeded(Long startTime , Long timeLimit){
        long elapsedTime = System.currentTimeMillis() - startTime;
        if (elapsedTime >= timeLimit) {
            LOGGER.log(Level.INFO, "Ending the schedule as time limit exceeded");
            return true;
        }
        return false;
    }
    
    /**
     * Deletes the <id>.html description file of each archived notification under the
     * arcNotification folder. Files that do not exist are skipped without error. It then flags the
     * notifications' rows in Arc_Notify_Attachments as deleted.
     */
    private void handleArcNotificationAttachDeletion(ArrayList<Long> arcNotificationIds) throws Exception {
        String rootDir = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcNotification";
        for (Long id : arcNotificationIds) {
            try {
                String subDir = SDArchiveUtil.getInstance().getDescFolder(id);
                Files.deleteIfExists(Paths.get(rootDir + File.separator + subDir + File.separator + id + ".html"));
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception occurred while deleting system generated notification description html file :  Id - {0} .....{1}", new Object[]{id, e});
            }
        }
        AttachmentAPIUtil.getInstance().setAttachmentAsDelete(arcNotificationIds, "Arc_Notify_Attachments", "ATTACHMENTID", "NOTIFICATIONID");
    }
    
    /**
     * Flags two kinds of attachment for the given active notifications, those mapped in
     * RequestNotify_Attachments and those in RequestNotificationToDesc. The two calls run in that
     * order, so a throw from the first means the second does not run.
     */
    public void handleActiveDataAttachmentDeletion(ArrayList<Long> notificationIds) throws Exception {
        AttachmentAPIUtil.getInstance().setAttachmentAsDelete(notificationIds, "RequestNotify_Attachments", "ATTACHMENTID", "NOTIFICATIONID");
        AttachmentAPIUtil.getInstance().setAttachmentAsDelete(notificationIds, "RequestNotificationToDesc", "ATTACHMENTID", "NOTIFICATIONID");
    }
    
    /**
     * Reads one Long column from every row of the table in the DataObject and skips nulls, so the
     * list can be shorter than the row count. An empty list is what ends the batch loops in both
     * notification handlers.
     */
    public ArrayList<Long> getIds(DataObject dataObject, String tableName, String columnName) throws Exception {
        ArrayList<Long> ids = new ArrayList<>();
        Iterator iterator = dataObject.getRows(tableName);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            if (row.getLong(columnName) != null) {
                ids.add(row.getLong(columnName));
            }
        }
        return ids;
    }
    
    /**
     * Sets ISDELETED on the MediaDetails rows whose MEDIAID appears in the given mapping table for
     * the given entity ids. The media ids come from a subquery, so they are resolved inside the
     * database in a single update. The MediaDetails rows are flagged, not removed.
     */
    public void handleMediaDetails(List<Long> entityIds, String entityToAttachmentMappingTable, String mediaIdColumn, String entityIdColumn) throws Exception{
        UpdateQuery updateQuery = new UpdateQueryImpl("MediaDetails");
        updateQuery.setUpdateColumn("ISDELETED", true);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(entityToAttachmentMappingTable));
        selectQuery.addSelectColumn(Column.getColumn(entityToAttachmentMappingTable, mediaIdColumn));
        // Both notification handlers stop on an empty id list before calling this, so the list
        // passed in has at least one id.
        selectQuery.setCriteria(new Criteria(Column.getColumn(entityToAttachmentMappingTable, entityIdColumn), entityIds.toArray(), 8));
        DerivedColumn column = new DerivedColumn(mediaIdColumn, selectQuery);
        updateQuery.setCriteria(new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), column, 8));
        DataAccessUtil.getInstance().update(updateQuery);
    }
    
    public ArrayList<Long> getOldNotificationIds(DataObject dataObject) throws Exception {
        ArrayList<Long> oldNotificationIds = new ArrayList<>();
        // The criteria is applied in memory to the rows already fetched, keeping only rows whose
        // OLD_CONV_ID passes this test against null. No new database read is made.
        Criteria criteria = new Criteria(Column.getColumn("RequestNotification", "OLD_CONV_ID"), null, 1);
        Iterator iterator = dataObject.getRows("RequestNotification", criteria);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            if (row.getLong("NOTIFICATIONID") != null) {
                oldNotificationIds.add(row.getLong("NOTIFICATIONID"));
            }
        }
        return oldNotificationIds;
    }
    
    /**
     * Deletes header-logo files in the custom/logo folder whose names start with Custom_HeadLogo_
     * and contain "temp", once they are old enough. Finished logos without "temp" in their names
     * are never touched.
     */
    public void cleanHeaderLogoTempImages() {
        LOGGER.log(Level.INFO, "Inside CleanupUtil.cleanHeaderLogoTempImages");
        File logoDirectory = new File(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "logo" + File.separator);
        File[] logoFiles = logoDirectory.listFiles(
                (dir, name) -> name.startsWith("Custom_HeadLogo_") && name.contains("temp")
        );
        // listFiles returns null when the folder does not exist or cannot be read, so this check
        // makes the method do nothing instead of failing.
        if (logoFiles != null) {
            for (File logoFile : logoFiles) {
                // delete temp logos older than 30 minutes
                if (System.currentTimeMillis() - logoFile.lastModified() > 1800000) {
                    logoFile.delete();
                }
            }
        }
    }
}
