/*
 * Builds, registers and removes rows for a table-driven task scheduler. A Schedule row paired with
 * Calendar, Periodic or Composite rows says when something runs, and a Task_Input row scheduled
 * against a task template says what runs. addSchedule is the main path: it first deletes schedules
 * under the same name or its suffixed variants, then createSchedule turns a Properties bag into
 * Schedule and Calendar rows, joining several calendars into one named union through Composite
 * rows, and finally the task engine schedules a blank Task_Input with a thread pool and timeout
 * picked by template name. Static helpers read or change the ADMIN_STATUS of the Task_Input joined
 * to a named schedule, pass enabling on to ServiceDeskUtil, set up fixed periodic schedules from
 * hash tables, and walk a Composite tree to delete the schedules beneath a root.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * Holds no instance state; the instance methods share only the static logger, so a new instance
 * per call behaves the same as a shared one.
 */
public class CalendarScheduler {
    
    private static Logger logger = Logger.getLogger(CalendarScheduler.class.getName());

    /**
     * Maps three-letter English month abbreviations to zero-based month numbers, the same
     * numbering getMonthOfDate returns.
     */
    private static HashMap monthMap = new HashMap(12);

    static {
        monthMap.put("Jan", 0);
        monthMap.put("Feb", 1);
        monthMap.put("Mar", 2);
        monthMap.put("Apr", 3);
        monthMap.put("May", 4);
        monthMap.put("Jun", 5);
        monthMap.put("Jul", 6);
        monthMap.put("Aug", 7);
        monthMap.put("Sep", 8);
        monthMap.put("Oct", 9);
        monthMap.put("Nov", 10);
        monthMap.put("Dec", 11);
    }

    /**
     * Returns hours times 3600 plus minutes times 60 as a decimal string of seconds; for example
     * hour 2 and minutes 30 give 7200 + 1800 = "9000", the kind of seconds value createSchedule
     * parses from timeOfDay. A null argument throws a NullPointerException when it is unboxed.
     */
    public static String getConvertedTime(Integer hour, Integer minutes) {
        int hr = hour.intValue();
        int mnt = minutes.intValue();
        long lmnt = mnt * 60;
        long lhr = hr * 60 * 60;
        long ltime = lmnt + lhr;
        return String.valueOf(ltime);
    }

    /**
     * Parses the first two characters as the day, so a leading zero is dropped ("07" becomes "7");
     * a non-numeric pair or a string shorter than two characters throws.
     */
    public static String getDayOfDate(String date) {
        int day = (new Integer(date.substring(0, 2))).intValue();
        return String.valueOf(day);
    }

    /**
     * Takes characters 3 and 4 as a one-based month and returns it zero-based, so "03" gives "2"
     * and "12" gives "11", matching the numbering in monthMap.
     */
    public static String getMonthOfDate(String date) {
        String month = date.substring(3, 5);
        return (new Integer(new Integer(month).intValue() - 1)).toString();
    }

    /**
     * Takes characters 6 through 9 as the year, so the string needs at least ten characters;
     * positions 2 and 5 are skipped by all three date helpers, whatever separator they hold.
     */
    public static String getYearOfDate(String date) {
        int year = (new Integer(date.substring(6, 10))).intValue();
        return String.valueOf(year);
    }

    //Checks whether the configured schedule is currently enabled or not.
	public static boolean isScheduleEnabled(Object scheduleName) throws Exception{
        logger.log(Level.INFO, "The Compare Object in isScheduleEnabled  is {0}",scheduleName);
		String scheduleTable 		= 	"Schedule";
		String taskInputTable   	=   "Task_Input";     
        // Joins Schedule to Task_Input on SCHEDULE_ID with an inner join, so a schedule without a
        // task input gives an empty result and false. The name is matched with LIKE, unlike
        // disableTaskInputForSchedule, which uses EQUAL, and scheduleName goes into the criterion
        // as the Object it was given.
        SelectQuery sq = new SelectQueryImpl(Table.getTable(scheduleTable));
		sq.addSelectColumn(Column.getColumn(scheduleTable, "*"));  
		sq.addSelectColumn(Column.getColumn(taskInputTable, "*"));
			 
        Criteria c = new Criteria(Column.getColumn(scheduleTable,"SCHEDULE_NAME"),scheduleName,QueryConstants.LIKE);
        sq.setCriteria(c);
		 
        String []joinColumns = {"SCHEDULE_ID"};
        Join join = new Join(scheduleTable,taskInputTable,joinColumns,joinColumns,Join.INNER_JOIN);
        sq.addJoin(join);
   	logger.log(Level.INFO, "The SelectQuery in isScheduleEnabled  is {0}",sq);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
    logger.log(Level.INFO, "The DataObject in isScheduleEnabled  is {0}",dObject);
    
        if(!dObject.isEmpty()) 
        {
         // Only the first Task_Input row is examined; if the LIKE criterion matches several
         // schedules, the answer depends on whichever row comes first.
         Row row = dObject.getFirstRow(taskInputTable);
         if(row!=null) 
         {
                 // The result is true only when ADMIN_STATUS equals 3, the value
                 // disableTaskInputForSchedule checks before changing it to 4; any other status
                 // gives false. The column must hold an Integer for the cast.
                 Integer opStatus = (Integer) row.get("ADMIN_STATUS");
             logger.log(Level.INFO, "OPSTATUS in isScheduleEnabled for schedule name {0}",opStatus);
             Integer enabled = new Integer(3);
                     logger.log(Level.INFO, "ENABLED in isScheduleEnabled for schedule name {0}",enabled);
                 if (opStatus.equals(enabled)) {
                         logger.log(Level.INFO, "Returning boolean true in isScheduleEnabled for schedule name {0}",scheduleName);
                         return true;
                     
                 }
                 else {
                         logger.log(Level.INFO, "Returning boolean false in isScheduleEnabled for schedule name {0}",scheduleName);
                         return false;
                 }
         }
        }
        logger.log(Level.INFO, "Returning boolean false in isScheduleEnabled for schedule name {0}",scheduleName);
        return false;
	 
	}
        /**
         * Looks up the bean named Scheduler again on each call rather than caching it; other
         * methods here get the engine through ResourcesUtil or their own lookup instead.
         */
        public static Scheduler getScheduler() throws Exception
        {
            return ((Scheduler)BeanUtil.lookup("Scheduler"));
        }
		
	
        public static void disableTaskInputForSchedule(String scheduleName) throws Exception
	{
		logger.log(Level.INFO, "disable::The schedule name is {0}",scheduleName); 
		String scheduleTable        = "Schedule";
                String taskInputTable   =   "Task_Input";     
                SelectQuery sq = new SelectQueryImpl(Table.getTable(scheduleTable));
                sq.addSelectColumn(Column.getColumn(scheduleTable, "*"));  
                sq.addSelectColumn(Column.getColumn(taskInputTable, "*"));
                // Uses an exact EQUAL match on the name, so the suffixed sub-schedules
                // createSchedule builds are not selected; the join and columns otherwise mirror
                // isScheduleEnabled.
                Criteria c = new Criteria(Column.getColumn(scheduleTable,"SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL);
                sq.setCriteria(c);

                String []joinColumns = {"SCHEDULE_ID"};
                Join join = new Join(scheduleTable,taskInputTable,joinColumns,joinColumns,Join.INNER_JOIN);
                sq.addJoin(join);
		//ensure not disabled already..
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
                // Acts only on the first Task_Input row and only when its ADMIN_STATUS is 3, so a
                // schedule that is missing or already at another status is left as it is. The
                // change goes through the scheduler by INSTANCE_ID, not by updating the fetched
                // row.
                if(!dObject.isEmpty())
                {
		Row row = dObject.getFirstRow(taskInputTable);
		if(row!=null) 
		{
		 	Integer opStatus = (Integer) row.get("ADMIN_STATUS");
			Integer enabled = new Integer(3);
			if (opStatus.equals(enabled)) {
			Long instanceId = (Long) row.get("INSTANCE_ID");
			logger.log(Level.INFO, "disable::Going to disable task instanceId is {0}",instanceId); 
			getScheduler().setTaskInputAdminStatus(instanceId,4);
			} 
		 
		}
		}	
	}
	/**
	 * A critical task input differs from the others only in the thread pool it runs on, so it is
	 * disabled as they are.
	 */
	public static void disableCriticalTaskInputForSchedule(String scheduleName) throws Exception
	{
		// Delegates with no extra step, so any change to disableTaskInputForSchedule applies here
		// as well.
		disableTaskInputForSchedule(scheduleName);
	}

	/**
	 * Passes straight through to ServiceDeskUtil; the returned DataObject is whatever that call
	 * yields.
	 */
	public static DataObject enableTaskInputForSchedule(String scheduleName,String templateName) throws Exception
	{
		return ServiceDeskUtil.enableTaskInputForSchedule(scheduleName,templateName);
	}
	
    /**
     * Same pass-through, with the thread pool name added as a third argument.
     */
    public static DataObject enableTaskInputForSchedule(String scheduleName,String templateName,String threadPool) throws Exception
	{
		return ServiceDeskUtil.enableTaskInputForSchedule(scheduleName,templateName,threadPool);
	}
	
	/**
	 * Like the other enable and schedule helpers here, this forwards unchanged to ServiceDeskUtil
	 * and adds no checks of its own.
	 */
	public static void scheduleTask(String scheduleName,String templateName) throws Exception
	{
		 ServiceDeskUtil.scheduleTask(scheduleName,templateName);
	}
	
	public static DataObject enableCriticalTaskInputForSchedule(String scheduleName,String templateName) throws Exception
	{
		return ServiceDeskUtil.enableCriticalTaskInputForSchedule(scheduleName,templateName);
	}
	
	public static void scheduleCriticalTask(String scheduleName,String templateName) throws Exception
	{
		ServiceDeskUtil.scheduleCriticalTask(scheduleName,templateName);
	}
    
    /**
     * Replaces any schedule of the same name, builds the new one from prop, then schedules the
     * task template named by the workflowName property against it. prop must carry scheduleName,
     * workflowName, scheduleType and the fields createSchedule reads for that type. Every
     * exception is logged and swallowed, so failure shows only as a null return.
     */
    public DataObject addSchedule(Properties prop) {
    	logger.log(Level.INFO,"CalendarScheduler addSchedule called");
        logger.log(Level.INFO,"The props in addSchedule are "+prop); 
        DataObject schDo=null;
        try {
            String scheduleName = prop.getProperty("scheduleName");
            String taskName = prop.getProperty("workflowName");
            // Deletion runs before creation so the exact name and its underscore-suffixed
            // sub-schedules from an earlier call do not clash with the rows about to be built.
            // createSchedule catches its own failures and returns null, and its result is not
            // checked here, so the task is still scheduled after a failed creation.
            deleteExistingCalendarSchedules(scheduleName);
            createSchedule(scheduleName,prop);

            logger.log(Level.INFO, "Schedule added ");

            prop.put("scheduleName",scheduleName);
            Scheduler sch = ResourcesUtil.getInstance().getTaskEngine();
            String threadPoolName = null;
            // The timeout starts at 18000 and becomes -1 when isTransactionRequired is stored as
            // the Boolean false; equals(false) compares against Boolean.FALSE, so a String "false"
            // leaves it at 18000. The template branches below may override it again.
            int tranactionTimeOut = 18000;
            if(prop.get("isTransactionRequired") != null && prop.get("isTransactionRequired").equals(false)){
                tranactionTimeOut = -1;
            }
            // Template names choose the thread pool and may force the timeout to -1. For example
            // ScheduledReportTemplate with no isTransactionRequired entry gives pool Reports and
            // timeout 18000, while ScheduledTaskReminderTemplate gives CommonActivities and -1
            // whatever that entry holds. A template not listed leaves the pool null.
            if ("ScheduledReportTemplate".equals(taskName)) {
                threadPoolName = "Reports";
            } else if ("ScheduledBackupTemplate".equals(taskName)) {
                threadPoolName = "AssetNotification";
            } else if ("ScheduledTaskReminderTemplate".equals(taskName)) {
                threadPoolName = "CommonActivities";
                tranactionTimeOut = -1;
            }
            else if ("ScheduledReminderTemplate".equals(taskName)) {
                threadPoolName = "CommonActivities";
            }
            else if ("AITrainingTemplate".equals(taskName) || "AIAccuracyTemplate".equals(taskName) || "AIUpdateTemplate".equals(taskName)) {
                threadPoolName = "CommonActivities";
                tranactionTimeOut = -1;
            }
            else if ("ScheduleWorkstation".equals(taskName)) {
                threadPoolName = "Asset";
                tranactionTimeOut = -1;
            } else if ("CleanSoftwareCIsTemplate".equals(taskName)) {
                threadPoolName = "AssetNotification";
                tranactionTimeOut = -1;
            } else if ("ScheduledRequestTemplate".equals(taskName)) {
                threadPoolName = "CommonActivities";
                tranactionTimeOut = -1;
            } 
            else if ("MigrateStateHistoryTemplate".equals(taskName)) {
            	threadPoolName = "AssetNotification";
            	tranactionTimeOut = -1;
            }
            else if ("MigrateAssetOwnerTask".equals(taskName)) {
            	threadPoolName = "AssetNotification";
            	tranactionTimeOut = -1;
            } 
            else if("SccmScheduleTemplate".equals(taskName)){
            	tranactionTimeOut = -1;
            }
            ResourcesUtil persistenceAPI = ResourcesUtil.getInstance();
            // The task input is a single Task_Input row with no columns set, so the scheduled task
            // gets no input beyond its template.
            DataObject taskInputDO = persistenceAPI.constructDataObject();
            Row newTaskRow = new Row("Task_Input");
            taskInputDO.addRow(newTaskRow);
            // The six-argument overload is used when no pool was chosen; the arguments 2 and 100
            // are the same on both paths.
            if(threadPoolName!=null)
            {
            schDo = sch.scheduleTask(scheduleName, taskName, taskInputDO, 2, 100, tranactionTimeOut, threadPoolName);
                
            }
            else
            {
             schDo= sch.scheduleTask(scheduleName, taskName, taskInputDO, 2, 100, tranactionTimeOut);
            }
            logger.log(Level.INFO,"CalendarScheduler Schedule added");
        } catch (DataAccessException daex) {
            logger.log(Level.INFO,"Unable to add schedule ", daex);
        } catch (NamingException naex) {
            logger.log(Level.INFO,"Unable to add schedule ", naex);
	} catch(Exception ex){
            logger.log(Level.INFO, "Unable to add schedule ",ex);
			}
            return schDo;
        }

    /**
     * Turns the scheduleType property into rows in one DataObject, hands it to the Scheduler
     * bean's createSchedule and returns it. An unknown or missing type adds no rows, yet the empty
     * DataObject is still passed on. Any exception, including a NumberFormatException from a
     * missing or non-numeric property, is logged and null is returned.
     */
    private DataObject createSchedule(String scheduleName, Properties prop) throws com.adventnet.persistence.DataAccessException {
        try {
            logger.log(Level.INFO,"CalendarScheduler creating schedule for "+prop);
            ResourcesUtil persistenceAPI = ResourcesUtil.getInstance();
            DataObject scheduleDO = persistenceAPI.constructDataObject();
            String rectype = prop.getProperty("scheduleType");
            logger.log(Level.INFO,"RECTPE:::: {0} ",rectype);
            if ("Daily".equals(rectype)){
                logger.log(Level.INFO,"CREATING  ::: DAILY SCHEDULE ");
                Row scheduleRow = new Row("Schedule");
                Row calScheduleRow = new Row("Calendar");
                scheduleRow.set("SCHEDULE_NAME", scheduleName);
                // The Calendar row copies SCHEDULE_ID from the Schedule row built just above,
                // linking the pair inside this DataObject; the same pattern links each Calendar,
                // Periodic and Composite row below.
                calScheduleRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                calScheduleRow.set("REPEAT_FREQUENCY", rectype);
                String timeOfDay = prop.getProperty("timeOfDay");
                // timeOfDay is a count of seconds, as getConvertedTime produces; Daily also needs
                // dateOfMonth, monthOfYear and yearOfDecade as integer strings.
                long timeInSeconds = Long.parseLong(timeOfDay);
                calScheduleRow.set("TIME_OF_DAY", new Long(timeInSeconds));
                calScheduleRow.set("UNIT_OF_TIME", "seconds");
                calScheduleRow.set("DATE_OF_MONTH", new Integer(prop.getProperty("dateOfMonth")));
                calScheduleRow.set("MONTH_OF_YEAR", new Integer(prop.getProperty("monthOfYear")));
                calScheduleRow.set("YEAR_OF_DECADE", new Integer(prop.getProperty("yearOfDecade")));
                scheduleDO.addRow(scheduleRow);
                scheduleDO.addRow(calScheduleRow);

            }
            //Divide it into Multiple Rows if day of week is more than 1
            else if("Weekly".equals(rectype)) {
                logger.log(Level.INFO,"CREATING  ::: WEEKLY SCHEDULE ");
                // daysOfWeek must be an ArrayList of Strings, each parsed as an Integer for
                // DAY_OF_WEEK. With more than one day each schedule gets an _index suffix; with
                // one day the plain name is used and no union is built; an empty list adds no
                // rows.
                ArrayList listOfDays = (ArrayList)prop.get("daysOfWeek");
                int size = listOfDays.size();
                for(int i = 0;i<size;i++) {

                            Row scheduleRow = new Row("Schedule");
                            Row calScheduleRow = new Row("Calendar");
                            if(size > 1)
                            scheduleRow.set("SCHEDULE_NAME", scheduleName+"_"+i);
                            else
                            scheduleRow.set("SCHEDULE_NAME", scheduleName);
                            calScheduleRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                            calScheduleRow.set("REPEAT_FREQUENCY", rectype);
                            String timeOfDay = prop.getProperty("timeOfDay");
                            long timeInSeconds = Long.parseLong(timeOfDay);
                            calScheduleRow.set("TIME_OF_DAY", new Long(timeInSeconds));
                            calScheduleRow.set("UNIT_OF_TIME", "seconds");
                            calScheduleRow.set("DAY_OF_WEEK", new Integer((String)listOfDays.get(i)));
                            // Unlike Daily, the date, month and year fields here are fixed at -1
                            // rather than read from prop.
                            calScheduleRow.set("DATE_OF_MONTH", new Integer(-1));
                            calScheduleRow.set("MONTH_OF_YEAR", new Integer(-1));
                            calScheduleRow.set("YEAR_OF_DECADE", new Integer(-1));
                            scheduleDO.addRow(scheduleRow);
                            scheduleDO.addRow(calScheduleRow);

                }
                // Folds the per-day calendars into a chain of union Composite rows, each under a
                // new Schedule row named from an existing Schedule row plus a running counter.
                // With Calendar rows C0, C1 and C2, the first pass builds U1 = C0 union C1, the
                // second builds U2 = U1 union C2, and the rename after the loop gives U2's
                // schedule the plain name, which is the name the task is scheduled under.
                if(size > 1){
                            Iterator iter = scheduleDO.getRows("Calendar");
                            Iterator iterSchedule = scheduleDO.getRows("Schedule");
                            
                            Row previousRow = (Row)iter.next();
                            Row scheduleRow = null;
                            int j = 0;
                            while(iter.hasNext())
                            {
                            Row currentRow = (Row)iter.next();
                            Row schRow = (Row) iterSchedule.next();
                            scheduleRow = new Row("Schedule");
                            
                            
                            scheduleRow.set("SCHEDULE_NAME", schRow.get("SCHEDULE_NAME")+"_"+ j++);
                            Row compositeRow = new Row("Composite");
                            
                            compositeRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                            compositeRow.set("SUB_SCHEDULE_ID1", previousRow.get("SCHEDULE_ID"));
                            compositeRow.set("OPERATOR", "union");
                            compositeRow.set("SUB_SCHEDULE_ID2", currentRow.get("SCHEDULE_ID"));
                            scheduleDO.addRow(scheduleRow);
                            scheduleDO.addRow(compositeRow);
                            // Carrying the composite forward as previousRow makes each new union
                            // take the previous union as its first operand.
                            previousRow = compositeRow;
                            }
                      // Only the last-created composite schedule is renamed to the plain name, so
                      // it is the root that addSchedule schedules and that deleteAllRelSchedules
                      // can walk down from.
                      scheduleRow.set("SCHEDULE_NAME", scheduleName);

                        
                    }
                } else if ("Monthly".equals(rectype) || "Yearly".equals(rectype)){
                             logger.log(Level.INFO,"CREATING  ::: MONTHLY SCHEDULE "+ rectype);
                             // Monthly and Yearly share one path and both store REPEAT_FREQUENCY
                             // as Yearly, with separate calendars for each entry of monthsList, an
                             // ArrayList whose elements become MONTH_OF_YEAR through toString. A
                             // non-null dayOfWeek selects the weekday form; otherwise dateOfMonth
                             // is required.
                             String dayOfWeek = prop.getProperty("dayOfWeek");
                             String dateOfMonth = prop.getProperty("dateOfMonth");
                             ArrayList monthsList = (ArrayList) prop.get("monthsList");
                             int monthsSize = monthsList.size();
                             //Multiple rows
                             for(int i = 0;i<monthsSize;i++) {
                                 if(dayOfWeek!=null){
                                 // Creates one calendar for each WEEK from 1 to 5 with the same
                                 // weekday, so a single month gives five calendars named name_1
                                 // through name_5, and several months add the month index, as
                                 // name_j_i.
                                 for(int j=1;j<=5;j++)
                                 {
                                 Row scheduleRow = new Row("Schedule");
                                 if(monthsSize>1)
                                 scheduleRow.set("SCHEDULE_NAME", scheduleName+ "_"+j+"_"+i);
                                 else
                                     scheduleRow.set("SCHEDULE_NAME", scheduleName+ "_"+j);
                                 String timeOfDay = prop.getProperty("timeOfDay");
                                 long timeInSeconds = Long.parseLong(timeOfDay);
                                 Row calScheduleRow = new Row("Calendar");
                                 calScheduleRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                                 calScheduleRow.set("TIME_OF_DAY", new Long(timeInSeconds));
                                 calScheduleRow.set("UNIT_OF_TIME", "seconds");
                                 calScheduleRow.set("REPEAT_FREQUENCY", "Yearly");
                                 calScheduleRow.set("DAY_OF_WEEK", new Integer(dayOfWeek));
                                 calScheduleRow.set("WEEK",j);
                                 calScheduleRow.set("MONTH_OF_YEAR", new Integer(monthsList.get(i).toString()));
                                 calScheduleRow.set("YEAR_OF_DECADE", -1);
                                 calScheduleRow.set("DATE_OF_MONTH", new Integer(-1));
                                 logger.log(Level.INFO,"calScheduleRow :: "+calScheduleRow);
				 logger.log(Level.INFO,"scheduleRow :: "+scheduleRow);
                                 scheduleDO.addRow(calScheduleRow);
                                 scheduleDO.addRow(scheduleRow);
                                 
                                 }
                                 }
                                 else{
                                 Row scheduleRow = new Row("Schedule");
                                 if(monthsSize>1)
                                 scheduleRow.set("SCHEDULE_NAME", scheduleName+ "_"+i);
                                 else
                                     scheduleRow.set("SCHEDULE_NAME", scheduleName);
                                 String timeOfDay = prop.getProperty("timeOfDay");
                                 long timeInSeconds = Long.parseLong(timeOfDay);
                                 Row calScheduleRow = new Row("Calendar");
                                 calScheduleRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                                 calScheduleRow.set("TIME_OF_DAY", new Long(timeInSeconds));
                                 calScheduleRow.set("UNIT_OF_TIME", "seconds");
                                 calScheduleRow.set("REPEAT_FREQUENCY", "Yearly");
                                 String month = monthsList.get(i).toString();
                                 // A date of 31 in any month, or above 28 when the month value is
                                 // "1" (Feb in monthMap's zero-based numbering), is stored as
                                 // DATE_OF_MONTH 1 with USE_DATE_IN_REVERSE set instead of the
                                 // given date. For example dateOfMonth 30 takes this form for
                                 // month "1" but is stored as 30 for month "3".
                                 if(Integer.parseInt(dateOfMonth)==31 || (month.equals("1") && Integer.parseInt(dateOfMonth)>28)) {
                                        calScheduleRow.set("USE_DATE_IN_REVERSE", true);
                                        calScheduleRow.set("DATE_OF_MONTH", 1);
                                    }
                                 else
                                 calScheduleRow.set("DATE_OF_MONTH", new Integer(dateOfMonth));
                                 calScheduleRow.set("MONTH_OF_YEAR", new Integer(monthsList.get(i).toString()));

                                 scheduleDO.addRow(calScheduleRow);
                                 scheduleDO.addRow(scheduleRow);}

                             }
                             // The second test catches a single month in weekday form, which
                             // already has five calendars; one such month gives four union steps
                             // over its five calendars, while a single month by date gives one
                             // calendar and no union. The chaining and final rename work as in the
                             // Weekly branch.
                             if(monthsSize > 1 || scheduleDO.size("Calendar") > 1){
                                 Iterator iter = scheduleDO.getRows("Calendar");
                                 Iterator iterSchedule = scheduleDO.getRows("Schedule");
                                 Row previousRow = (Row)iter.next();
                                 Row scheduleRow = null;
                                 int j = 0;
                                 while(iter.hasNext())
                                 {
                                 Row currentRow = (Row)iter.next();
                                 Row schRow = (Row) iterSchedule.next();
                                 scheduleRow = new Row("Schedule");
                                 scheduleRow.set("SCHEDULE_NAME", schRow.get("SCHEDULE_NAME")+"_"+ j++);
                                 Row compositeRow = new Row("Composite");
                                 compositeRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                                 compositeRow.set("SUB_SCHEDULE_ID1", previousRow.get("SCHEDULE_ID"));
                                 compositeRow.set("OPERATOR", "union");
                                 compositeRow.set("SUB_SCHEDULE_ID2", currentRow.get("SCHEDULE_ID"));
                                 scheduleDO.addRow(scheduleRow);
                                 scheduleDO.addRow(compositeRow);
                                 previousRow = compositeRow;
                                 }
                           scheduleRow.set("SCHEDULE_NAME", scheduleName);
                                 
                             }
                         }
                else if ("Once".equals(rectype))
                {
                logger.log(Level.INFO,"CREATING  ::: ONCE SCHEDULE ");
                Row scheduleRow = new Row("Schedule");
                Row calScheduleRow = new Row("Calendar");
                scheduleRow.set("SCHEDULE_NAME", scheduleName);
                calScheduleRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                // Once stores REPEAT_FREQUENCY as NONE with the date taken from dateOfMonth,
                // monthOfYear and yearOfDecade, and otherwise matches the Daily rows.
                calScheduleRow.set("REPEAT_FREQUENCY", "NONE");
                String timeOfDay = prop.getProperty("timeOfDay");
                long timeInSeconds = Long.parseLong(timeOfDay);
                calScheduleRow.set("TIME_OF_DAY", new Long(timeInSeconds));
                calScheduleRow.set("UNIT_OF_TIME", "seconds");
                calScheduleRow.set("DATE_OF_MONTH", new Integer(prop.getProperty("dateOfMonth")));
                calScheduleRow.set("MONTH_OF_YEAR", new Integer(prop.getProperty("monthOfYear")));
                calScheduleRow.set("YEAR_OF_DECADE", new Integer(prop.getProperty("yearOfDecade")));
                scheduleDO.addRow(scheduleRow);
                scheduleDO.addRow(calScheduleRow);

                }
                else if ("Hourly".equals(rectype)) {
                // Hourly uses a Periodic row instead of a Calendar: startDate is parsed as epoch
                // milliseconds into a Timestamp and timePeriod as a Long count of hours.
                Row scheduleRow = new Row("Schedule");
                Row perScheduleRow = new Row("Periodic");
                scheduleRow.set("SCHEDULE_NAME", scheduleName);
                perScheduleRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
                perScheduleRow.set("START_DATE", new Timestamp(new Long(prop.getProperty("startDate")).longValue()));
                perScheduleRow.set("TIME_PERIOD", new Long(prop.getProperty("timePeriod")));
                perScheduleRow.set("UNIT_OF_TIME", "hours");

                scheduleDO.addRow(scheduleRow);
                scheduleDO.addRow(perScheduleRow);

                }
                // The rows are registered through a direct lookup of the Scheduler bean, not
                // through getScheduler or ResourcesUtil.
                Scheduler sc = (Scheduler)BeanUtil.lookup("Scheduler");
                
                sc.createSchedule(scheduleDO);
                
                return scheduleDO;


        } catch (Exception ex) {
            logger.log(Level.INFO,"Unable to add schedule ",ex);
	}
            return null;
        }
    
    /**
     * Deletes Schedule rows matching scheduleName through a LIKE criterion; unlike
     * deleteExistingCalendarSchedules it adds no suffix pattern. Failures are logged, not thrown.
     */
    public static void deleteSchedule(String scheduleName)    {
        try {
            logger.log(Level.INFO,"Into  delete calendar schedules part");
            ResourcesUtil persistenceAPI = ResourcesUtil.getInstance();
            Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.LIKE);
            logger.log(Level.INFO,"Into  delete calendar schedules part criteria  is {0}",c);
            persistenceAPI.delete(c);
        } catch (Exception ex) {
            logger.log(Level.INFO,"Unable to add schedule ",ex);
        }
    }

    public void deleteExistingCalendarSchedules(String scheduleName)
    {
        try{
            logger.log(Level.INFO,"Into  delete calendar schedules part");
            ResourcesUtil persistenceAPI = ResourcesUtil.getInstance();
            // Matches the exact name or the LIKE pattern of the name followed by "_*", the shape
            // of the suffixed per-day, per-month and composite names createSchedule builds, so an
            // earlier set can be removed before addSchedule recreates it. Failures are logged and
            // swallowed, so addSchedule continues even when deletion fails.
            Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
            Criteria c1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName+"_*", QueryConstants.LIKE);
            c = c.or(c1);
            logger.log(Level.INFO,"Into  delete calendar schedules part criteria  is {0}",c);
            persistenceAPI.delete(c);
        }catch (Exception ex) {
           logger.log(Level.INFO,"Unable to add schedule ",ex);
        }
    }
	 
	/**
	 * Stores a Periodic schedule in hours from the hash keys schedule_name, START_DATE and
	 * schedule_interval, then schedules ScheduledBackupTemplate against it on the CommonActivities
	 * pool with timeout -1. A missing schedule_name throws a NullPointerException at the first
	 * toString.
	 */
	public static void HandleBackupScheduling(Hashtable hash)throws Exception{
		System.out.println(" schedule_name = "+hash.get("schedule_name").toString());
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		Row sRow = new Row("Schedule");
		sRow.set("SCHEDULE_NAME",hash.get("schedule_name").toString());
		dObject.addRow(sRow);
		Row periodicRow = new Row("Periodic");
		periodicRow.set("SCHEDULE_ID",sRow.get("SCHEDULE_ID"));
		periodicRow.set("START_DATE",hash.get("START_DATE"));
		periodicRow.set("TIME_PERIOD",hash.get("schedule_interval"));
		periodicRow.set("UNIT_OF_TIME","Hours");		
		dObject.addRow(periodicRow);
		ResourcesUtil.getInstance().add(dObject);
		
		// This lookup uses the fixed name BackupSchedule, whatever schedule_name was stored above.
		Criteria cr = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),"BackupSchedule",QueryConstants.LIKE);
		DataObject dObj = DataAccessUtil.getInstance().get("Schedule",cr);
		Long sid = (Long)dObj.getRow("Schedule").get("SCHEDULE_ID");
		
		//Start Scheduling
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		Scheduler sc = ResourcesUtil.getInstance().getTaskEngine();
		// addSchedule places this same template on the AssetNotification pool, while this path
		// uses CommonActivities.
		sc.scheduleTask(hash.get("schedule_name").toString(),"ScheduledBackupTemplate",spTaskInput,3, 500, -1,"CommonActivities");
		System.out.println("OBJ = "+spTaskInput);
	}
        
        /**
         * Updates an existing schedule DataObject: most schedules take the new interval and start
         * date from hash, while ADDeltaUserSyncSchedule keeps its interval, moves START_DATE to
         * its Task_Input's EXECUTION_FINISH_TIME when oldDO holds one, and passes 2 instead of 1
         * as executionTime. After the update, a missing Task_Input means a new task is scheduled
         * on the AssetNotification pool; otherwise the existing task's admin status is set to 4
         * and then to 3.
         */
        public static void handleADScheduling(HashMap hash, DataObject oldDO )throws Exception{
                String scheduleName = hash.get("schedule_name").toString();
                String taskTemplateName = hash.get("taskTemplateName").toString();
                int executionTime = 1;
                if(!"ADDeltaUserSyncSchedule".equals(scheduleName)){
                        oldDO.set("Periodic", "TIME_PERIOD", hash.get("schedule_interval"));
                        oldDO.set("Periodic", "START_DATE", hash.get("START_DATE"));
                    }
                else {
                    if(oldDO.containsTable("Task_Input")){
                        // getFirstValue reads the first Task_Input row, so with several rows only
                        // the first finish time is used.
                        oldDO.set("Periodic", "START_DATE", (Timestamp)oldDO.getFirstValue("Task_Input", "EXECUTION_FINISH_TIME"));
                    }
                    executionTime = 2;
                }
                ResourcesUtil.getInstance().update(oldDO);
                Scheduler sc = ResourcesUtil.getInstance().getTaskEngine();
                if(!oldDO.containsTable("Task_Input")) {
                    DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                    Row taskInputRow = new Row("Task_Input");
                    spTaskInput.addRow(taskInputRow);
                    sc.scheduleTask(scheduleName,hash.get("taskTemplateName").toString(),spTaskInput,executionTime, 500, -1,"AssetNotification");
                    // Only ADFullUserSyncSchedule gets its audit status set to true, and only when
                    // its task is newly scheduled here.
                    if("ADFullUserSyncSchedule".equals(scheduleName)){
                        sc.setScheduledTaskAuditStatus(scheduleName, hash.get("taskTemplateName").toString(), Boolean.TRUE);
                    }
                }
                else {
                    // The two calls run in this order so the task ends at status 3, the value
                    // isScheduleEnabled reports as true.
                    sc.setScheduledTaskAdminStatus(scheduleName, taskTemplateName, 4);
                    sc.setScheduledTaskAdminStatus(scheduleName, taskTemplateName, 3);
                }
            }

	/**
	 * Follows the same steps as HandleBackupScheduling, but looks up the fixed name
	 * RemoteDataProcessorSchedule and schedules RemoteDataProcessorTemplate on the Asset pool with
	 * arguments 1 and 500 and timeout 18000.
	 */
	public static void handleDistributedScanScheduling(Hashtable hash)throws Exception{
		System.out.println(" schedule_name = "+hash.get("schedule_name").toString());
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		Row sRow = new Row("Schedule");
		sRow.set("SCHEDULE_NAME",hash.get("schedule_name").toString());
		dObject.addRow(sRow);
		Row periodicRow = new Row("Periodic");
		periodicRow.set("SCHEDULE_ID",sRow.get("SCHEDULE_ID"));
		periodicRow.set("START_DATE",hash.get("START_DATE"));
		periodicRow.set("TIME_PERIOD",hash.get("schedule_interval"));
		periodicRow.set("UNIT_OF_TIME","Hours");		
		dObject.addRow(periodicRow);
		ResourcesUtil.getInstance().add(dObject);
		
		Criteria cr = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),"RemoteDataProcessorSchedule",QueryConstants.LIKE);
		DataObject dObj = DataAccessUtil.getInstance().get("Schedule",cr);
		Long sid = (Long)dObj.getRow("Schedule").get("SCHEDULE_ID");
		
		//Start Scheduling
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		Scheduler sc = ResourcesUtil.getInstance().getTaskEngine();
		sc.scheduleTask(hash.get("schedule_name").toString(),"RemoteDataProcessorTemplate",spTaskInput,1, 500, 18000,"Asset");
		System.out.println("OBJ = "+spTaskInput);
	}
	 	
	/**
         * This method will delete all the schedules which are related to the given
         * schedule
         *
         * @param sc_id The Schedule id whichis to be deleted
         */
        public void deleteAllRelSchedules(Long sc_id) throws Exception {
            // scheduleVec collects the ids to delete and starts with the root; vec only supplies
            // the root's id to the Composite lookup below.
            Vector scheduleVec = new Vector();
            scheduleVec.add(sc_id);
            Vector vec = new Vector();
            vec.add(sc_id);
            logger.log(Level.INFO, " sc_id " + sc_id);
            Criteria c = new Criteria(Column.getColumn("Composite", "SCHEDULE_ID"), (Long)vec.get(0), QueryConstants.EQUAL);
            DataObject comDO = DataAccessUtil.getInstance().get("Composite", c);
            logger.log(Level.FINE, " comDO " + comDO);
            logger.log(Level.FINE, " c " + c);
            // If the root is a Composite, both operands are added without a duplicate check, so
            // equal operand ids appear twice, which the IN criterion accepts.
            if (comDO.containsTable("Composite")) {
                Row row = comDO.getFirstRow("Composite");
                scheduleVec.add((Long)row.get("SUB_SCHEDULE_ID1"));
                scheduleVec.add((Long)row.get("SUB_SCHEDULE_ID2"));
               logger.log(Level.FINE, " scheduleVec " + scheduleVec);
            }
            logger.log(Level.FINE, " vec " + vec);
            logger.log(Level.FINE, " scheduleVec " + scheduleVec);
            // Passing scheduleVec as both arguments makes the walk loop over the same Vector it
            // appends to. For a Weekly root X = Y union C2 with Y = C0 union C1, the list grows to
            // [X, Y, C2], visiting Y adds C0 and C1, and the later entries add nothing, so one IN
            // criterion deletes all five schedules.
            scheduleVec = getRelatedSchedules(scheduleVec, scheduleVec);
            // A root that is not a Composite leaves only its own id, so only that schedule is
            // deleted.
            Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleVec.toArray(), QueryConstants.IN);
            logger.log(Level.FINE, " criteria " + criteria);
            ResourcesUtil.getInstance().delete(criteria);
                 
    	}
        
    	/**
    	 * A one-element vec performs a single Composite lookup and appends that row's two operands
    	 * when they are not already present; only the first Composite row per id is read. A longer
    	 * vec visits each entry through a one-element vector, so the recursion goes only one level
    	 * deep, and because vec is the same object as scheduleVec when called from
    	 * deleteAllRelSchedules, newly found operands are visited as well.
    	 */
    	private Vector getRelatedSchedules(Vector vec, Vector scheduleVec) throws Exception {
            logger.log(Level.INFO, " Inside getRelatedSchedules ");
            logger.log(Level.FINE, " vec " + vec);
            logger.log(Level.FINE, " scheduleVec " + scheduleVec);
            if (vec.size() == 1) {
                Criteria criteria = new Criteria(Column.getColumn("Composite", "SCHEDULE_ID"), (Long)vec.get(0), QueryConstants.EQUAL);
                DataObject dObject = DataAccessUtil.getInstance().get("Composite", criteria);
                
        if (dObject.containsTable("Composite")) 
        {
        Row row = dObject.getFirstRow("Composite");
        Long l1 = (Long)row.get("SUB_SCHEDULE_ID1");
        if(!scheduleVec.contains(l1))
        {
        scheduleVec.add(l1);
        }
        
        Long l2 = (Long)row.get("SUB_SCHEDULE_ID2");
        if(!scheduleVec.contains(l2))
        {
        scheduleVec.add(l2);
        }
       
                }
                logger.log(Level.FINE, " 11111111111111111111 ");
                logger.log(Level.FINE, " vec " + vec);
                logger.log(Level.FINE, " scheduleVec " + scheduleVec);
                return scheduleVec;
            }
                // vec.size() is read again on every pass, which lets ids appended during the walk
                // be visited; reading it once before the loop would stop at the first level.
                for (int i = 0; i < vec.size(); i++) {
                    Vector tempVec = new Vector();
                    tempVec.add((Long)vec.get(i));
                    logger.log(Level.FINE, " 22222222222222222222 ");
                    logger.log(Level.FINE, " vec " + vec);
                    logger.log(Level.FINE, " tempVec " + tempVec);
                    logger.log(Level.FINE, " scheduleVec " + scheduleVec);
                    // The recursive call adds to and returns the same scheduleVec object, so the
                    // reassignment keeps it aliased with vec.
                    scheduleVec = getRelatedSchedules(tempVec, scheduleVec);
                    
                }
                logger.log(Level.INFO, " scheduleVec final " + scheduleVec);
                return scheduleVec;
            
            }
            
        }
