/*
 * Registers AI training runs and solution-vectorization runs with the scheduling layers. Training
 * jobs get either a periodic or a calendar schedule from a JSON scheduler object, while default
 * and initial training both build a one-off "Once" schedule for the current date, hour and minute.
 * Default training walks every action-enabled module across portals, switching the thread's
 * helpdesk ID for each row and restoring it afterwards. Solution vectorization uses a separate
 * calendar scheduler with a workflow name and one schedule per solution, deleting an older
 * schedule of the same name before adding the new one.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AIConfigUtil {

    /**
     * Created on the first getInstance call and reused afterwards; the static methods here never
     * read it.
     */
    private static AIConfigUtil confUtil = null;
    private static Logger logger = Logger.getLogger(AIConfigUtil.class.getName());


    public static AIConfigUtil getInstance() throws Exception{
        logger.entering("AIConfigUtil", "getInstance()");
        if(confUtil == null){
            confUtil = new AIConfigUtil();
        }
        logger.exiting("AIConfigUtil", "getInstance()");
        return confUtil;
    }

    /**
     * Sends the JSON to periodic scheduling when its "type" is "Periodic" and to calendar
     * scheduling under the name "AITrainingSchedule" for any other type. Every exception,
     * including a missing "type" key, is logged by message only and swallowed, so callers cannot
     * tell whether scheduling worked.
     */
    public static void addTrainingJob(Long jobID, JSONObject jsonObject) {

        try {
            String jobClass = null;

            logger.log(Level.INFO, "scheduler json::"+ jsonObject);
            Object type = jsonObject.get("type");

            if(type.equals("Periodic")){
               TrainingScheduler.handlePeriodicScheduling(jobID,jsonObject);
            }
            else {
                TrainingScheduler.handleCalendarScheduling(jobID, jsonObject, "AITrainingSchedule");
            }

        }catch(Exception ex){
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    public static void addDefaultAITraining() throws Exception {

        Long moduleId = null;
        String action = "";
        // Selects only modules whose ACTION_ENABLED column is true.
        Criteria criteria = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, QueryConstants.EQUAL);

        DataObject moduleDO = AIUtil.getZIAModuleDO().getDataObject("AI_Module", criteria);
        logger.log(Level.FINE,"inside add defaultaitraining::"+moduleDO);

        Long rowCount = null;
        if (!moduleDO.isEmpty()) {
            // Remembers the caller's helpdesk so the finally block can put it back after the loop
            // has switched portals.
            Long helpdeskid = MDHThreadLocal.getHelpdesk();
            try {
                Iterator itr = moduleDO.getRows("AI_Module");
                Row moduleRow = null;
                while (itr.hasNext()) {

                    moduleRow = (Row) itr.next();
                    moduleId = (Long) moduleRow.get("MODULEID");
                    action = (String) moduleRow.get("ACTIONNAME");

                    Long portalID = (Long) moduleRow.get("HELPDESKID");
                    // The license check, model lookup and scheduling later in this iteration all
                    // run under this module's own portal.
                    MDHThreadLocal.setHelpdeskId(portalID);
                    logger.log(Level.INFO, "Training started for portalid::{0}::moduleid::{1}", new Object[]{portalID, moduleId});


                    if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID)) {
                        logger.log(Level.INFO, "Training started for the active portals::{0}", new Object[]{portalID});
                        Long jobId = null;
                        logger.log(Level.INFO, "action::" + action);
                        // Schedules training only when no model exists yet for this action and
                        // module, and only when a training job ID is found; a null job ID is
                        // skipped without logging.
                        if (!AIUtil.modelAvailable(action, moduleId)) {
                            jobId = AIUtil.getTrainingJobID(moduleId);
                            if (jobId != null)
                                addTrainingSchedule(jobId, "AITrainingSchedule");
                        } else
                            logger.log(Level.INFO, "Model already available");

                    } else
                        logger.log(Level.INFO, "Default training is not done for the retired/expired portal::{0}", new Object[]{portalID});


                }
            } finally {
                // Runs even when a row throws, so the thread does not keep another portal's
                // helpdesk ID.
                MDHThreadLocal.setHelpdeskId(helpdeskid);
            }
        }
    }

    /**
     * Builds a "Once" scheduler JSON for right now, with "date" in dd-MM-yyyy form in the default
     * time zone, "hour" from 0 to 23 and "minutes" from 0 to 59, then registers it as a calendar
     * schedule under scheduleName.
     */
    public static void addTrainingSchedule(Long jobId ,String scheduleName) throws Exception{
        JSONObject scheduler = new JSONObject();

        SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
        Calendar calInsta = Calendar.getInstance();
        Date date = calInsta.getTime();
        scheduler.put("type", "Once");
        scheduler.put("date", dateFormater.format(date));
        scheduler.put("hour", date.getHours());
        scheduler.put("minutes", date.getMinutes());

        TrainingScheduler.handleCalendarScheduling(jobId,scheduler,scheduleName);
    }

    public static void addInitialTraining(Long moduleId) throws Exception {

        logger.log(Level.INFO, "inside addinitialtr::");

        // Parsed before the try block, so a missing or non-numeric property throws out of this
        // method instead of being logged.
        Long rowCount = Long.valueOf(AIUtil.getAIProperty("max_limit_create"));
        SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
        Calendar calInsta = Calendar.getInstance();
        // Whether this ID is null decides below between updating the existing job and adding a new
        // one.
        Long jobId = AIUtil.getTrainingJobID(moduleId);
        logger.log(Level.INFO, "jobid ::"+jobId);

        if (moduleId != null) {

            try {
                Long systemUser = HdServiceDeskUtil.getInstance().getSystemUser();
                Date date = calInsta.getTime();
                // The bean carries the module, the default training name, the row limit and a
                // one-off scheduler set to the current minute.
                TrainingJob trainingJob = (TrainingJob) EntityBeanObject.getNewBeanObject(Entity.getByName(AIConstants.ENTITY_TRAINING_JOB));
                trainingJob.setModule(moduleId);
                trainingJob.setName(AIConstants.DEFAULT_TRAINING);
                trainingJob.setRows(rowCount);
                JSONObject scheduler = new JSONObject();
                scheduler.put("type", "Once");
                scheduler.put("date", dateFormater.format(date));
                scheduler.put("hour", date.getHours());
                scheduler.put("minutes", date.getMinutes());
                trainingJob.put("scheduler",scheduler);
                logger.log(Level.INFO, "trainingjob::"+trainingJob);

                // Both the update and the add run as the system user; any failure in this block is
                // logged by message and swallowed.
                if(jobId != null){
                    SDPAPIUtil.invokeAPICall(AIConstants.ENTITY_TRAINING_JOB, jobId, EntityOperation.UPDATE, trainingJob, null, null, true, systemUser, false, null);
                    logger.log(Level.INFO, "training updated successfully::");
                }
                else{
                    SDPAPIUtil.invokeAPICall(AIConstants.ENTITY_TRAINING_JOB, null, EntityOperation.ADD, trainingJob, null, null, true, systemUser, false, null);
                    logger.log(Level.INFO, "training added successfully::");
                }

            }catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }

    /**
     * An empty ID selects the bulk schedule that covers all solutions.
     */
    public static void addVectorSolutionSearchSchedule() {
        addVectorSolutionSearchSchedule("");
    }

    //schedules vectorization of all solutions, or of a single solution when solutionId is given
    public static void addVectorSolutionSearchSchedule(String solutionId) {
            // A null solutionId throws a NullPointerException at the isEmpty check below.
            String scheduleFrequency = "Once";
            //solution ID is appended to the schedule name to map each solution ID with a schedule
		//if solution ID is empty, create bulk schedule, else create schedule for single solution
            String scheduleName = solutionId.isEmpty() ? "ZiaSolVecSearchTask" : "ZiaSolVecSearchTask" + "_" + solutionId;

            SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
            java.util.Calendar calInsta = java.util.Calendar.getInstance();
            // Moves the run one minute ahead; date and time both come from this shifted calendar,
            // so a call at 23:59 gives 00:00 on the following day rather than a mismatched date
            // and time.
            calInsta.add(Calendar.MINUTE, 1);
            java.util.Date date = calInsta.getTime();
            String formattedDate = dateFormater.format(date);

            Properties prop = new Properties();
            prop.put("workflowName", "ZiaSolVecSearchTemplate");
            prop.put("scheduleName", scheduleName);
            prop.put("scheduleType", scheduleFrequency);
            prop.put("timeOfDay", com.adventnet.servicedesk.setup.util.CalendarScheduler.getConvertedTime(calInsta.get(Calendar.HOUR_OF_DAY), calInsta.get(Calendar.MINUTE)));
            // Day, month and year are taken from the dd-MM-yyyy string built above rather than
            // read from the calendar directly.
            prop.put("dateOfMonth", com.adventnet.servicedesk.setup.util.CalendarScheduler.getDayOfDate(formattedDate));
            prop.put("monthOfYear", com.adventnet.servicedesk.setup.util.CalendarScheduler.getMonthOfDate(formattedDate));
            prop.put("yearOfDecade", com.adventnet.servicedesk.setup.util.CalendarScheduler.getYearOfDate(formattedDate));

            logger.log(Level.INFO, "Schedule {0} Properties : {1}", new Object[]{scheduleFrequency, prop});

            com.adventnet.servicedesk.setup.util.CalendarScheduler scheduler = new com.adventnet.servicedesk.setup.util.CalendarScheduler();
            // The bulk name contains no underscore, so only single-solution schedules are deleted
            // here first.
            if(scheduleName.contains("_")){ //remove any existing schedule for this solution before adding it again
                deleteVectorSolutionSearchSchedule(scheduleName);
            }
		scheduler.addSchedule(prop);
    }
    
    /**
     * Deletes calendar schedules under the given name; a failure is logged with its stack trace
     * and swallowed, so a following addSchedule call still goes ahead.
     */
    public static void deleteVectorSolutionSearchSchedule(String scheduleName){
        try{
            logger.log(Level.INFO,"ZIA:: Deleting Schedule : {0}",scheduleName);
            com.adventnet.servicedesk.setup.util.CalendarScheduler scheduler = new com.adventnet.servicedesk.setup.util.CalendarScheduler();
            scheduler.deleteExistingCalendarSchedules(scheduleName);
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"ZIA:: Exception occurred while deleting schedule "+scheduleName,e);
        }
    }
}
